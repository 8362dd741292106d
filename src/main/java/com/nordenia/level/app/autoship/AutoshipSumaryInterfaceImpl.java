/*
 * Backs the autoship summary screen with two popup pickers: a delivery-day list parsed from a JSON
 * settings entry, and a starting-month list holding the next two calendar months. onViewCreated
 * must run first, because it looks up both pickers and fills them. The getters then read the
 * picked ids back into Frequency and Starting objects, caching the last non-null id in mDayId and
 * mMonthId. setAutoshipInfo preselects both pickers from a saved order.
 */
package com.nordenia.level.app.autoship;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.level.R;
import com.nordenia.level.app.entity.AutoShipOrder;
import com.nordenia.networkbuilder.core.autoship.AutoshipSumaryInterface;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Frequency;
import com.nordenia.networkbuilder.core.enroll.entity.Starting;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AutoshipSumaryInterfaceImpl implements AutoshipSumaryInterface, PopupEditAdapter.OnPopUpItemClickListener {

    private Context mContext;

    /**
     * Injected, and must be set before onViewCreated, which reads the settings through it.
     */
    @Inject
    private CommonsService commonModuleManager;
    private PopupEditAdapter mAdapterDay;
    private PopupEditAdapter mAdapterMonth;

    private String mDayId;
    private String mMonthId;


    @Override
    public void onViewCreated(View view) {
        mContext = view.getContext();
        mAdapterDay = (PopupEditAdapter) view.findViewById(R.id.stencil__txt_adapter_autoship_day);
        mAdapterMonth = (PopupEditAdapter) view.findViewById(R.id.stencil__txt_adapter_autoship_month);
        // Runs after both lookups because it fills both pickers.
        setSettings();
        mAdapterDay.setFocusable(true);
        mAdapterMonth.setFocusable(true);
    }

    private void setSettings() {
        List<Setting> settings = commonModuleManager.getSettings();
        String orderValue = null;
        // When the key appears more than once, the last match wins.
        for (Setting s : settings) {
            if (s.key.equals("AutoShipFrequency_en")) {
                orderValue = s.value;
            }
        }
        try {
            AutoShipOrder[] mListOrder = new Gson().fromJson(orderValue, AutoShipOrder[].class);
            mAdapterDay.setPopUpMenu(mListOrder);
            mAdapterDay.setOnPopUpItemClickListener(this);
            // This sits inside the try, so a malformed JSON value leaves the month picker unfilled
            // as well.
            getOptionByDay(mListOrder);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }


    }

    @Override
    public String getAutoshipShippingMethod() {
        return "";
    }

    @Override
    public void setAutoshipShippingMethod(int shippingMethod) {

    }

    @Override
    public Object getAutoshipFrecuency() {
        Frequency frequency = new Frequency();
        // Falls back to the id cached by an earlier call when the picker reports none.
        if (mAdapterDay.getIdPopUp() != null) {
            frequency.id = mAdapterDay.getIdPopUp();
            mDayId = frequency.id;
        } else {
            frequency.id = mDayId;
        }
        frequency.description = mAdapterDay.getText().toString();
        return frequency;
    }

    @Override
    public Object getAutoshipStarting() {
        Starting starting = new Starting();
        starting.id = mAdapterMonth.getIdPopUp();
        int selectedMonth = 0;
        if (mAdapterMonth.getIdPopUp() != null) {
            // Picker ids are 0-based Calendar months, so the stored id is made 1-based;
            // Integer.valueOf throws NumberFormatException on a non-numeric id.
            selectedMonth = Integer.valueOf(mAdapterMonth.getIdPopUp());
            starting.id = String.valueOf(selectedMonth + 1);
            mMonthId = starting.id;
        } else if (mMonthId != null) {
            selectedMonth = Integer.valueOf(mMonthId);
            starting.id = mMonthId;
        }
        starting.description = mAdapterMonth.getText().toString();
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        // A month earlier in the year than today belongs to next year: in November (10), picking
        // January id "0" gives 0 < 10, so the year is year + 1 and the id is "1".
        if (selectedMonth < month) {
            starting.year = year + 1;
        } else {
            starting.year = year;
        }

        return starting;
    }

    @Override
    public void setAutoshipInfo(AutoshipOrder data) {
        // Both pickers are set only when a day is saved; StartDate is looked up as a month picker
        // id.
        if (data.AutoshipDay != null) {
            mAdapterDay.setItemById(data.AutoshipDay);
            mAdapterMonth.setItemById(data.StartDate);
        }
    }

    private int getOptionByDay(final AutoShipOrder[] listOrders) {
        final Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        // Pin the day so changing the month never rolls over into the next one
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int position = -1;
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM", Locale.getDefault());
        //OFFSET
        month = month + 1;
        cal.set(Calendar.MONTH, month);
        int OFFSET_MONTH = 2;
        AutoShipOrder[] listMonth = new AutoShipOrder[OFFSET_MONTH];
        // With two slots, i = 1 adds exactly one month, and the modulo wraps December to January:
        // in November, month becomes 11 ("December") and then 12, which wraps to 0 ("January").
        for (int i = 0; i < OFFSET_MONTH; i++) {
            if (i != 0) {
                month = month + i;
            }
            if (month >= 12) {
                month = month % 12;
            }
            cal.set(Calendar.MONTH, month);

            AutoShipOrder autoShip = new AutoShipOrder();
            autoShip.id = String.valueOf(month);
            // Only the month name is formatted, so the year the calendar lands in does not affect
            // the label.
            autoShip.description = month_date.format(cal.getTime());
            listMonth[i] = autoShip;
        }
        mAdapterMonth.setPopUpMenu(listMonth);
        // position is never changed, so the result is always -1.
        return position;
    }

    @Override
    public void onPopUpItemClick(View view, PopUpMenuItem menuItem, int postion) {
    }
}
