/*
 * Builds the Gson request bodies for the my-order flow: address verification, order submit and
 * price calculation. The submit and calculation bodies both read the SubmitOrder held in an
 * OrderPojo, so it must be filled before either is called. The submit body always has its order
 * type forced to ORDER_TYPE_MYORDER, whatever the stored order holds.
 */
package com.nordenia.partyplanning.core.myorder;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrder;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrderItem;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrderPOJO;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.partyplanning.core.entity.Addresses;
import com.nordenia.partyplanning.core.entity.VerifyAddresses;
import com.nordenia.partyplanning.core.myorder.entity.OrderPojo;

import java.util.ArrayList;
import java.util.List;

public class JsonExtraData {
    public static final String ORDER_TYPE_MYORDER = "MyOrder";

    /**
     * The first argument is the ship address and an optional second one the bill address; any
     * further arguments are ignored. At least one is required, since calling with none throws
     * ArrayIndexOutOfBoundsException at addresses[0].
     */
    public static String getJsonAddress(Address... addresses) {
        VerifyAddresses verifyAddresses = new VerifyAddresses();
        verifyAddresses.Addresses = new Addresses();
        verifyAddresses.Addresses.ShipAddress = addresses[0];

        // With a single argument BillAddress stays null, and a plain new Gson() omits null fields,
        // so the JSON then has no BillAddress key.
        verifyAddresses.Addresses.BillAddress = (addresses.length > 1) ? addresses[1] : null;

        return new Gson().toJson(verifyAddresses);
    }

    /**
     * Builds a fresh SubmitOrder with only the fields set below, so anything else on the stored
     * SubmitOrder is left out of the JSON.
     */
    public static String getJsonTotals(OrderPojo newOrderPojo) {
        SubmitOrder sub = new SubmitOrder();
        sub.CartId = newOrderPojo.submitOrder.CartId;
        sub.CorporateId = newOrderPojo.submitOrder.CorporateId;
        sub.OrderType = ORDER_TYPE_MYORDER;
        sub.ShipMethod = newOrderPojo.submitOrder.ShipMethod;
        sub.PriceType = newOrderPojo.submitOrder.PriceType;
        sub.Customer = newOrderPojo.submitOrder.Customer;
        sub.BillAddress = newOrderPojo.submitOrder.BillAddress;
        sub.ShipAddress = newOrderPojo.submitOrder.ShipAddress;
        sub.Items = newOrderPojo.submitOrder.Items;
        return new Gson().toJson(sub);
    }

    /**
     * Customer on the stored SubmitOrder must be non-null, because its first and last names are
     * read directly. Items pass through getOrderItems before they are wrapped in a
     * CalculateOrderPOJO.
     */
    public static String getJsonCalculateOrder(OrderPojo newOrderPojo) {
        CalculateOrderPOJO c = new CalculateOrderPOJO();

        CalculateOrder calculateOrder = new CalculateOrder();
        calculateOrder.orderItems = getOrderItems(newOrderPojo.submitOrder.Items);
        calculateOrder.shippingAddress = newOrderPojo.submitOrder.ShipAddress;
        calculateOrder.shipMethod = newOrderPojo.submitOrder.ShipMethod;
        calculateOrder.CorporateID = newOrderPojo.submitOrder.CorporateId;
        calculateOrder.FirstName = newOrderPojo.submitOrder.Customer.FirstName;
        calculateOrder.LastName = newOrderPojo.submitOrder.Customer.LastName;
        calculateOrder.PriceType = newOrderPojo.submitOrder.PriceType;

        c.setOrder(calculateOrder);
        return new Gson().toJson(c);
    }

    public static List<CalculateOrderItem> getOrderItems(List<OrderItem> orderItems){
        List<CalculateOrderItem> calculateOrderItems = new ArrayList<>();
        // Only lines with a positive Qty are kept: quantities 2, 0 and 1 give two entries. A null
        // list throws NullPointerException here.
        for (OrderItem orderItem: orderItems) {
            if(orderItem.Qty > 0) {
                CalculateOrderItem calculateOrderItem = new CalculateOrderItem();
                calculateOrderItem.sku = orderItem.Sku;
                calculateOrderItem.qty = orderItem.Qty;
                calculateOrderItems.add(calculateOrderItem);
            }
        }
        return calculateOrderItems;
    }
}
