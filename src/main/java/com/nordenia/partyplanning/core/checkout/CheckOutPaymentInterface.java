/*
 * Contract for the payment part of checkout, set up through onViewCreated with the editable flag
 * and the checkout data. It covers the card list and the selected card, the billing address and
 * zip, enabling card input, card validation, the total amount, and getSubmitOrder, which returns
 * the order built from a CheckOutPojo as a string.
 */
package com.nordenia.partyplanning.core.checkout;

import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;

import java.util.List;

public interface CheckOutPaymentInterface {
    void onViewCreated(final View view, final boolean editableOrder, CheckOutPojo submitOrder);

    List<Card> getCards();

    String getBillingZip();

    void clearCard();

    void clearBillingZip();

    void fillCards(List<Card> addresses);

    void fillCard(Card selectedAddress);

    Card getCard();

    List<Card> getSelectedCards();

    Card getSelectedCard();

    void fillBillAddress(Address billAddress);

    void setBillingZipBlockData(ZipBlock zipData);

    boolean isCardInfoEnabled();

    void setCardInfoEnabled(boolean cardInfoEnabled);

    boolean validateCard();

    String getSubmitOrder(CheckOutPojo data);

    void setTotalAmount(double total);

    void editableOrder(boolean editableOrder);
}
