/*
 * Declares what a party details form offers its callers. It gets or replaces a whole PartyPojo and
 * reads the shipping and billing zip strings. ZipBlock data goes back to each zip separately.
 * Fields can be cleared or made editable or read-only. Ship address, bill address and host can be
 * filled from Address and Consumer objects.
 */
package com.nordenia.partyplanning.core.interfaces;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.entity.PartyPojo;

public interface PartyInfoInterface {

    PartyPojo getData();
    void setData(final PartyPojo party);

    String getShippingZip();

    String getBillingZip();

    void setShippingZipBlockData(ZipBlock zipBlock);

    void setBillingZipBlockData(ZipBlock zipBlock);

    void clearShippingZip();

    void clearBillingZip();

    void editableField(boolean editable);

    void setOfflineParty();

    boolean verifyExistData();

    /**
     * isFull picks between two kinds of clear; the interface itself leaves what each one resets to
     * the implementation.
     */
    void clearFields(boolean isFull);

    void fillShipAddress(final Address address);

    void fillBillAddress(final Address address);

    void fillHost(final Consumer host);

    void onViewCreated(View viewRoot, Bundle savedInstanceState);

    void showSendHost(boolean show);
}
