/*
 * Declares what the payment step of the my-order flow must offer. It is set up from a created view
 * with a ProPay flag, then filled with a billing address, zip block, card and total, and can be
 * validated. It is read back as a billing zip, a ProPay request or submit-order output.
 */
package com.nordenia.networkbuilder.core.myorder;

import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;

import org.json.JSONObject;

public interface MyOrderPaymentInformationInterface {

    void onViewCreated(View view, boolean isPropay);

    void fillBillAddress(Address billingAddres);

    void clearBillingZip();

    void setBillingZipBlockData(ZipBlock billingZipData);

    void fillCardInformation (Card card);

    void setTotalAmount(double totalAmount);

    boolean validateCard();

    String getBillingZip();

    PropayRequest getPropayRequest();

    /**
     * There are two ways to produce the submission. The SubmitOrder form returns an object, while
     * getSubmitOrderJson takes a JSONObject and returns a String.
     */
    SubmitOrder getPPSubmitOrderJson(SubmitOrder sb, Payment payment, Card card);

    String getSubmitOrderJson(JSONObject json, Payment payment, Card card);
}
