/*
 * Declares what a payment step of the enrollment flow must offer. It is set up from a created view
 * with an Amex flag. It is then filled with a billing address, card, zip block and total, and can
 * be validated. Finally it is read back as card data, a billing zip, a ProPay request or a
 * completed SubmitEnroll.
 */
package com.nordenia.networkbuilder.core.enroll;

import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;

public interface EnrollPaymentInformationInterface {


    boolean isCardInfoEnabled();

    Card getCardData();

    void onViewCreated(View view, boolean isAmex);

    void fillBillAddress(Address address);

    void setTotalAmount(double totalAmount);

    void clearBillingZip();

    String getBillingZip();


    /**
     * Receives the SubmitEnroll under construction along with the payment and card, and hands back
     * a SubmitEnroll; whether that is the same instance is left to the implementation.
     */
    SubmitEnroll getSubmitEnrollJson(SubmitEnroll submitEnroll, Payment payment, Card card);

    void setBillingZipBlockData(ZipBlock zipBlockData);

    void fillCard(Card card);

    boolean validateCard();

    PropayRequest getPropayRequest();

}
