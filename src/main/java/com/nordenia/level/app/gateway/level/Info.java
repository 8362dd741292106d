/*
 * Order details of an autoship order, read from responses and sent back as shipping info when
 * editing.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class Info {
    @Expose
    public int OrderID;

    /**
     * Nested address object, held alongside the flat Ship and Bill fields below, which repeat
     * address parts as separate strings.
     */
    @Expose
    public Address Address;

    @Expose
    public double ShippingCost;

    @Expose
    public String PaymentMethodLast4;

    @Expose
    public String PaymentMethodExpiration;

    @Expose
    public String FirstName;

    @Expose
    public String LastName;

    @Expose
    public String ShipMethod;

    @Expose
    public String PaymentMethodNameONCard;

    @Expose
    public String PaymentMethodId;

    /**
     * Ship fields hold the shipping address line by line.
     */
    @Expose
    public String ShipStreet1; //AS: Shipping Address

    @Expose
    public String ShipStreet2; //AS: Shipping Address

    @Expose
    public String ShipStreet3;

    @Expose
    public String ShipCity;     //AS: Shipping Address

    @Expose
    public String ShipState; //AS: Shipping Address

    @Expose
    public String ShipPostalCode; //AS: Shipping Address

    @Expose
    public String ShipCountry; //AS: Shipping Address

    @Expose
    public String ShipTown;

    @Expose
    public String NextRunDate;

    @Expose
    public double OrderTotal;

    @Expose
    public int OrderVolume;

    @Expose
    public boolean IsActive;

    @Expose
    public double TaxCost;

    @Expose
    public boolean UseRewards;

    @Expose
    public String CompanyName;

    /**
     * Bill fields hold the billing address in the same layout as the Ship fields.
     */
    @Expose
    public String BillStreet1; //AS: Billing Address

    @Expose
    public String BillStreet2; //AS: Billing Address

    @Expose
    public String BillStreet3;

    @Expose
    public String BillCountry; //AS: Billing Address

    @Expose
    public String BillCity; //AS: Billing Address

    @Expose
    public String BillState; //AS: Billing Address

    @Expose
    public String BillPostalCode; //AS: Billing Address

    /**
     * Status and StatusEnum are both plain ints; the code here gives neither a meaning.
     */
    @Expose
    public int Status;

    @Expose
    public int StatusEnum;

    @Expose
    public String CartType;

    @Expose
    public String NameOnCard;

    /**
     * EXP and PAN sit beside the PaymentMethod fields above.
     */
    @Expose
    public String EXP;

    @Expose
    public String PAN;

    /**
     * AllowEdits and ShowEditsAffectNextMonthMessage are flags from the server that callers read
     * before letting the order change.
     */
    @Expose
    public boolean AllowEdits;

    @Expose
    public double NetPrice;

    @Expose
    public boolean ShowEditsAffectNextMonthMessage;
}
