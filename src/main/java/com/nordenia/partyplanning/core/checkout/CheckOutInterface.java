/*
 * Contract for a checkout details form that shares one CheckOutPojo through setData and getData,
 * fills host, shipping and billing fields from server entities, and manages zip-block lookups,
 * booking state and error visibility. It can also build a member search request as JSON, which may
 * throw JSONException.
 */
package com.nordenia.partyplanning.core.checkout;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;

import org.json.JSONException;
import org.json.JSONObject;

public interface CheckOutInterface {

    void setData(CheckOutPojo data);

    void onViewCreated(View view, Bundle savedInstanceState);

    void clearFields();

    void fillHost(Consumer hostCloseIO);

    void fillShipAddress(Address shipAddress);

    void fillBillAddress(Address billAddress);

    void setBillingZipBlockData(ZipBlock zipData);

    void setShippingZipBlockData(ZipBlock zipData);

    /**
     * Takes two booking strings that the form shows as already created.
     */
    void setAllReadyCreate(String booking, String bookingExit);

    void editableField(boolean isEnabled);

    String getShippingZip();

    String getBillingZip();

    void clearBillingZip();

    void clearShippingZip();

    void setEnableFields(boolean enable);

    boolean getShowError();

    void setShowError(boolean isVisible);

    CheckOutPojo getData();

    void setBooking();

    void clearError();

    JSONObject getSearchMemberJson() throws JSONException;
}
