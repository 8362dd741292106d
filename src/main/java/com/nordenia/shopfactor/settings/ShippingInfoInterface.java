/*
 * Contract for a helper that sets up a shipping address form, fills, reads and clears an Address
 * and zip, and receives ZIP block data.
 */
package com.nordenia.shopfactor.settings;

import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;

public interface ShippingInfoInterface {

    void onViewCreated(View view, boolean showAutoComplete);

    void setZipBlockData(ZipBlock zipBlockVO);

    void fillAddress(Address monkeyAddress);

    Address getAddress();

    String getZip();

    void clearAddress();

    void clearZip();
}
