/*
 * Gson-mapped autoship order. It carries schedule fields (day, type, period, start date, next
 * run), customer and contact details, autoship and billing addresses, cards and order items. It
 * also holds totals, specials, shipping methods, additional and custom data, and the response
 * status and warning. When Gson is built to honour @Expose, only the annotated fields are read and
 * written.
 */
package com.nordenia.networkbuilder.core.enroll.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.networkbuilder.core.common.entity.AdditionalData;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.CustomResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.core.common.entity.Warning;
import com.nordenia.partyplanning.core.entity.ShippingMethod;

import java.util.ArrayList;
import java.util.List;

public class AutoshipOrder {

    @Expose
    public String AutoshipDay;
    @Expose
    public String AutoshipType;
    @Expose
    public String CartID;
    @Expose
    public String CustomerID;
    @Expose
    public String PeriodType;
    @Expose
    public String StartDate;
    @Expose
    public String MiddleName;
    @Expose
    public String LastName;
    @Expose
    public String Phone;
    @Expose
    public String Phone2;
    @Expose
    public String Fax;
    @Expose
    public String Mobile;
    @Expose
    public boolean IsActive;
    @Expose
    public Address AutoshipAddress;
    @Expose
    public List<Card> Cards;
    @Expose
    public String CorporateID;
    @Expose
    public String OrderType;
    @Expose
    public String OrgUnitID;
    @Expose
    public String NextRun;
    @Expose
    public String OrderID;
    @Expose
    public String PriceType;
    @Expose
    public String FirstName;
    @Expose
    public List<OrderItem> OrderItems;
    @Expose
    public String Email;
    @Expose
    public String SponsorID;
    @Expose
    public String ShipMethod;
    @Expose
    public OrderTotal OrderTotal;
    @Expose
    public List<Special> Specials;
    @Expose
    public List<ShippingMethod> ShippingMethods;
    @Expose
    public ResponseStatus ResponseStatus;
    @Expose
    public Warning Warning;
    @Expose
    public Address BillingAddress;
    @Expose
    public List<AdditionalData> AdditionalData;
    @Expose
    public List<CustomResponse> CustomResponse;

    public String currency;

    /**
     * Every list starts as an empty ArrayList, so callers can iterate or add without null checks.
     * Gson keeps an empty list when the payload omits the field but stores null when the payload
     * sends an explicit null. Addresses, totals, status and warning stay null until set.
     */
    public AutoshipOrder() {
        Cards = new ArrayList<>();
        ShippingMethods = new ArrayList<>();
        OrderItems = new ArrayList<>();
        Specials = new ArrayList<>();
        AdditionalData = new ArrayList<>();
        CustomResponse = new ArrayList<>();
    }
}
