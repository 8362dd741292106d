/*
 * Contract for an autoship summary view. It is attached once its view exists, filled from an
 * AutoshipOrder, and queried for frequency, start and shipping method.
 */
package com.nordenia.networkbuilder.core.autoship;

import android.view.View;

import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;

public interface AutoshipSumaryInterface {

    void onViewCreated(View view);

    void setAutoshipInfo(AutoshipOrder autoshipOrder);
    Object getAutoshipFrecuency();
    Object getAutoshipStarting();
    void setAutoshipShippingMethod(int shipMethodId);
    String getAutoshipShippingMethod();
}
