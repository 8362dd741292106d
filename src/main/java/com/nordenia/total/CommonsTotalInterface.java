/*
 * Contract for a totals display: implementers get the context and view in onViewCreated, then
 * receive order totals, promotions, a checked-change listener, a warning toggle and section keys
 * naming fields to hide.
 */
package com.nordenia.total;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.promotion.entity.Promotion;

import java.util.List;

public interface CommonsTotalInterface {

    String SECTION_PAYMENT = "payment";
    String SECTION_SUMMARY = "summary";
    /**
     * Holds the same string as SECTION_INFO, so comparing by value cannot tell the two apart.
     */
    String SECTION_TABLET_PRODUCT = "info";
    String SECTION_INFO = "info";

    void onViewCreated(Context context, View view, boolean isDialogFlow);
    void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener);
    void showProp64Warning(boolean isShown);
    void setTotals(OrderTotal totals);
    void hideFields(String SECTION_INFO);
    void setPromotions(List<Promotion> promotions);
}
