/*
 * Declares what the personal-information step of the my-order flow must offer. It is filled from a
 * consumer, a JSON object, an Order or a SubmitOrder, and handles shipping, mailing and billing
 * addresses with their zip blocks. It supports clearing and enabling fields. It is read back as
 * zips, addresses, member-search JSON or a SubmitOrder.
 */
package com.nordenia.networkbuilder.core.myorder;

import android.view.View;
import android.widget.Button;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;

import org.json.JSONException;
import org.json.JSONObject;

public interface MyOrderPersonalInformationInterface {


    void setShippingZipBlockData(ZipBlock mailingZipData);

    void fillConsumer(Consumer consumer);

    /**
     * fillData has overloads for a JSONObject, an Order and a SubmitOrder, and only the JSON
     * overload declares JSONException.
     */
    void fillData(JSONObject orderData) throws JSONException;

    void onViewCreated(View view, String privilegeAutoshipのMyOrder);

    void fillData (Order data);

    void fillAddress();

    void fillData (SubmitOrder submitOrder);

    void fillMailAddress (Address shippingAddress);

    void fillShipAddress(Address billingAddres);

    void fillBillAddress(Address billingAddress);
    void setBillingZipBlockData(ZipBlock billingZipData);

    void clearShippingZip();

    void clearBillingZip();

    void clearAllField();

    /**
     * Toggles whether the form fields can be edited as a group; clearAllField instead empties
     * them.
     */
    void setEnableFields(boolean enable);

    JSONObject getSearchMemberJson() throws JSONException;

    /**
     * Takes a SubmitOrder and returns one with this step's data, mirroring getSubmitEnroll in
     * enrollment.
     */
    SubmitOrder getSubmitOrder(SubmitOrder nor);

    String getBillingZip();

    String getShippingZip();

    Address getBillingAddress();

    Address getShippingAddress();

    void setButtonShipping(Button button);
}
