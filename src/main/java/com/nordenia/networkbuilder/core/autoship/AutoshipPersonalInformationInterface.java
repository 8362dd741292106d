/*
 * Contract for a view-backed step that collects an autoship order's personal details and shipping
 * address. It is attached once its view exists, filled from an AutoshipOrder, then read back.
 */
package com.nordenia.networkbuilder.core.autoship;

import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;

public interface AutoshipPersonalInformationInterface {

    void onViewCreated(View view);

    String getFirstName();
    String getLastName();
    String getPhone();

    Address getShippingAddress();
    void setData(AutoshipOrder autoshipOrder, String oid, boolean b);
    void fillShipAddress(Address address);

}
