/*
 * Declares the payment step of a sampler order. Cards go in through fillCards and come back
 * through getCards. A single card can be filled, cleared and checked with validateCard. The
 * billing zip has its own read, clear and ZipBlock methods. Unlike the other form interfaces,
 * onViewCreated takes the editable flag directly.
 */
package com.nordenia.partyplanning.core.interfaces;

import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;

import java.util.List;

public interface SamplerOrderPaymentInfoInterface {
    void onViewCreated(View viewRoot, boolean editable);

    void fillCards(List<Card> cardList);

    void editableField(boolean editable);

    void fillBillAddress(final Address address);

    void setTotalAmount(double totalAmount);

    void clearBillingZip();
    void setBillingZipBlockData(ZipBlock zipBlock);
    String getBillingZip();

    List<Card> getCards();

    void clearCard();

    void fillCard(final Card card);

    boolean validateCard();

    /**
     * Takes both an order and a Card and returns a SamplerOrder.
     */
    SamplerOrder getSamplerOrderJson(SamplerOrder order, Card card);
}
