/*
 * Stored payment method as the gateway returns it: ids, card type, name, expiry, number parts,
 * cipher, verification and billing address.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class PaymentMethod {
    @Expose
    public String CID;

    @Expose
    public String Id;

    @Expose
    public int PaymentMethodId;

    @Expose
    public int OrderId;

    @Expose
    public int UserID;

    @Expose
    public String CardType;

    @Expose
    public String NameOnCard;

    @Expose
    public String Expiration;

    @Expose
    public String CreditCardNumber;

    @Expose
    public String SecurityCode;

    @Expose
    public String SettingsCipher;

    @Expose
    public String Last4;

    @Expose
    public String Verified;

    @Expose
    public String Message;

    /**
     * Uses this package's Address type.
     */
    @Expose
    public Address BillAddress;
}
