/*
 * Declares the address form of a sampler order. Zip strings are read and ZipBlock data is written
 * back separately for shipping and billing. Fields can be filled, cleared or locked.
 * getSamplerOrder takes a SamplerOrder argument and returns a SamplerOrder.
 */
package com.nordenia.partyplanning.core.interfaces;

import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;

public interface SamplerOrderInfoInterface {
    String getShippingZip();
    String getBillingZip();
    void setShippingZipBlockData(ZipBlock zipBlock);
    void setBillingZipBlockData(ZipBlock zipBlock);
    void fillAddress();
    void fillShipAddress(final Address address);
    void fillBillAddress(final Address address);
    void clearShippingZip();
    void clearBillingZip();
    void editableField(boolean editable);
    void onViewCreated(View view, Bundle savedInstanceState);
    SamplerOrder getSamplerOrder(SamplerOrder samplerOrder);
    void showDifferentAddressBlock();
    boolean isSameAddreessSelected();
}
