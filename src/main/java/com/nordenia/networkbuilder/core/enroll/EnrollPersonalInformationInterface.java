/*
 * Declares what the personal-information step of enrollment must offer. It is created from a view,
 * a sponsor id and a VTO flag. It is filled from an EnrollPojo, a Lead or a SubmitEnroll, plus
 * shipping and mailing addresses and zip blocks. It is read back as an EnrollPojo, a JSON object,
 * zips, the sponsor id or a SubmitEnroll.
 */
package com.nordenia.networkbuilder.core.enroll;

import android.view.View;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.Lead;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;

import org.json.JSONException;
import org.json.JSONObject;

public interface EnrollPersonalInformationInterface {

    /**
     * The EnrollPojo overload of setData takes an EnrollPojo and also returns one.
     */
    EnrollPojo setData(EnrollPojo enrollPojo);

    boolean hasValidPassword();

    /**
     * Reading the form back through getData or getEnrollJson declares LeapException, and the JSON
     * form also declares JSONException, so callers must handle failure on either path.
     */
    EnrollPojo getData() throws LeapException;

    void onViewCreated(View view, String sponsorId, boolean isFromVTO);

    JSONObject getEnrollJson() throws LeapException, JSONException;

    void onFocusChange(View view, boolean hasFocus);

    void setLeadData(Lead lead);

    void fillShipAddress(Address address);

    void fillMailAddress(Address billAddress);

    void clearFields();

    /**
     * Retorna el SponsorID
     * @return String
     */
    String getSponsorId();

    void clearMailingZip();

    void setMailingZipBlockData(ZipBlock mailingZipData);
    String getMailingZip();

    void clearShippingZip();

    void setShippingZipBlockData(ZipBlock shippingZipBlockData);
    String getShippingZip();

    void fillAddress();

    /**
     * This overload of setData fills the form from a SubmitEnroll and returns nothing, unlike the
     * EnrollPojo overload.
     */
    void setData(SubmitEnroll submitEnroll);

    SubmitEnroll getSubmitEnroll(SubmitEnroll submitEnroll);
}
