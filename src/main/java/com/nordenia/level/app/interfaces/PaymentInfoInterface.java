/*
 * Declares a payment screen's contract: after onViewCreated binds the root view and fragment,
 * callers feed card, payer and address data in, and read the card, saved cards, current country
 * and enabled state back.
 */
package com.nordenia.level.app.interfaces;

import android.support.v4.app.Fragment;
import android.view.View;

import com.nordenia.level.app.entity.PayerInfo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;

import java.util.List;

public interface PaymentInfoInterface {
    void onViewCreated(View rootView, Fragment mCurrentFragment);
    Card getCard();
    void setDataReadedCard(Card card);
    void setDataSavedCard(Card card);
    void setDataCard(Card card);
    void setPayerInfo(PayerInfo payerInfo);
    List<Card> getCards();
    void fillAddress(Address shippingAddress);
    String getCurrentCountry();
    boolean isCardInfoEnabled();
    void showProp64Warning(boolean visible);
}
