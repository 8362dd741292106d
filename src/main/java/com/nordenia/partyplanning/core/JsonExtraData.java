/*
 * Builds JSON request bodies from enrollment, sampler-order and checkout state by copying selected
 * fields into request entities and serializing them with a new Gson per call. The address methods
 * wrap a ship and bill address pair in a VerifyAddresses envelope. The checkout methods fill a
 * ConciliateOrder or PartyTotals mostly from the party's host order and the current order. The
 * methods read deep field chains directly, so every intermediate object must already be populated.
 */
package com.nordenia.partyplanning.core;

import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Addresses;
import com.nordenia.partyplanning.core.entity.ConciliateOrder;
import com.nordenia.partyplanning.core.entity.PartyTotals;
import com.nordenia.partyplanning.core.entity.VerifyAddresses;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrderPojo;

import java.util.ArrayList;
import java.util.List;

public class JsonExtraData {

    /**
     * Takes both addresses from the consultant record of the validated enrollee. The result is
     * only the serialized envelope; nothing is sent.
     */
    public static String getJsonAddress(EnrollPojo enrollPojo) {
        VerifyAddresses addresses = new VerifyAddresses();
        addresses.Addresses = new Addresses();
        addresses.Addresses.ShipAddress = enrollPojo.validateEnrollee.Consultant.ShipAddress;
        addresses.Addresses.BillAddress = enrollPojo.validateEnrollee.Consultant.BillAddress;
        return new Gson().toJson(addresses);
    }

    /**
     * Builds the same envelope as the enrollment overload, but from the sampler order's own ship
     * and bill addresses.
     */
    public static String getJsonAddress(SamplerOrderPojo enrollPojo) {
        VerifyAddresses addresses = new VerifyAddresses();
        addresses.Addresses = new Addresses();
        addresses.Addresses.ShipAddress = enrollPojo.samplerOrder.SamplerShipAddress;
        addresses.Addresses.BillAddress = enrollPojo.samplerOrder.SamplerBillAddress;
        return new Gson().toJson(addresses);
    }

    public static String getJsonConciliateOrder(CheckOutPojo checkOutPojo) {
        ConciliateOrder conciliateOrder = new ConciliateOrder();
        conciliateOrder.OrderId = checkOutPojo.party.HostOrder.OrderId;
        conciliateOrder.CorporateId = checkOutPojo.party.CorporateId;
        // The order type is fixed here, whereas getJsonTotals copies it from the host order.
        conciliateOrder.OrderType = "PartyOrder";
        conciliateOrder.PartyId = checkOutPojo.partyId;
        conciliateOrder.CustomerId = checkOutPojo.party.HostOrder.Customer.MemberId;
        conciliateOrder.ShipMethod = checkOutPojo.party.HostOrder.ShipMethod;
        conciliateOrder.PriceType = checkOutPojo.party.HostOrder.PriceType;
        conciliateOrder.BillAddress = checkOutPojo.party.HostOrder.BillAddress;
        conciliateOrder.ShipAddress = checkOutPojo.party.HostOrder.ShipAddress;
        // Copies only items priced at zero or more into a new list, so the source list is left
        // unchanged. For item prices 5.0, -2.0 and 0.0, the request carries the first and the
        // last.
        List<OrderItem> orderItems = new ArrayList<>();
        for (OrderItem orderItem : checkOutPojo.Order.OrderItems) {
            if (orderItem.Price >= 0) {
                orderItems.add(orderItem);
            }
        }
        conciliateOrder.Items = orderItems;
        conciliateOrder.Specials = checkOutPojo.Order.Specials;
        conciliateOrder.Rewards = checkOutPojo.Order.Rewards;
        conciliateOrder.OrgUnit = checkOutPojo.Order.OrgUnit;
        return new Gson().toJson(conciliateOrder);
    }

    public static String getJsonTotals(CheckOutPojo checkOutPojo) {
        PartyTotals partyTotals = new PartyTotals();
        partyTotals.OrderId = checkOutPojo.party.HostOrder.OrderId;
        partyTotals.CorporateId = checkOutPojo.party.CorporateId;
        partyTotals.OrderType = checkOutPojo.party.HostOrder.OrderType;
        partyTotals.PartyId = checkOutPojo.partyId;
        partyTotals.HostId = checkOutPojo.party.HostOrder.Customer.MemberId;
        partyTotals.ShipMethod = checkOutPojo.party.HostOrder.ShipMethod;
        partyTotals.PriceType = checkOutPojo.party.HostOrder.PriceType;
        partyTotals.Customer = checkOutPojo.party.HostOrder.Customer;
        partyTotals.BillAddress = checkOutPojo.party.HostOrder.BillAddress;
        partyTotals.ShipAddress = checkOutPojo.party.HostOrder.ShipAddress;
        // All items are sent here, including the negatively priced ones that the conciliate
        // request drops.
        partyTotals.Items = checkOutPojo.Order.OrderItems;
        partyTotals.Rewards = checkOutPojo.Order.Rewards;
        // Specials come from the host order here, while the conciliate request takes them from the
        // current order.
        partyTotals.Specials = checkOutPojo.party.HostOrder.Specials;
        // A single extra key marks the request as a host order.
        partyTotals.AdditionalData = new ArrayMap<>();
        partyTotals.AdditionalData.put("HostOrder", "true");
        partyTotals.Donations = checkOutPojo.Donations;
        return new Gson().toJson(partyTotals);
    }

}
