/*
 * Builds the address verification JSON for an enrollment. It takes the consultant's ship and bill
 * addresses from the EnrollPojo and serialises them with Gson in the same VerifyAddresses shape as
 * the my-order version.
 */
package com.nordenia.partyplanning.core.samplerorder;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.partyplanning.core.entity.Addresses;
import com.nordenia.partyplanning.core.entity.VerifyAddresses;

public class JsonExtraData {

    public static String getJsonAddress(EnrollPojo enrollPojo) {
        VerifyAddresses verifyAddresses = new VerifyAddresses();

        verifyAddresses.Addresses = new Addresses();
        // validateEnrollee and its Consultant must both be non-null, or this line throws
        // NullPointerException.
        verifyAddresses.Addresses.ShipAddress = enrollPojo.validateEnrollee.Consultant.ShipAddress;
        verifyAddresses.Addresses.BillAddress = enrollPojo.validateEnrollee.Consultant.BillAddress;

        return new Gson().toJson(verifyAddresses);
    }
}
