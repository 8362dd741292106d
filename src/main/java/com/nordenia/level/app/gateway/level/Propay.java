/*
 * Gson model of card payment details. It holds the cardholder name, card number, expiry month and
 * year, billing address, CID, payment type ID and a settings cipher, all kept as strings.
 */
package com.nordenia.level.app.gateway.level;

import com.google.gson.annotations.Expose;

public class Propay {


    @Expose
    public String CardHolderName;

    @Expose
    public String CardNumber;

    @Expose
    public String ExpMonth;

    @Expose
    public String ExpYear;

    @Expose
    public String Address1;

    @Expose
    public String Address2;

    @Expose
    public String Address3;

    @Expose
    public String City;

    @Expose
    public String State;

    @Expose
    public String PostalCode;

    @Expose
    public String Country;

    @Expose
    public String CID;

    @Expose
    public String PaymentTypeId;

    @Expose
    public String SettingsCipher;

}
