/*
 * A DatePickerDialog that hides its day column by reflection and keeps the picked date between
 * optional minimum and maximum Calendars. updateDate and onDateChanged both pass the date through
 * checkLimits. They replace the fields only when the clamped year or month differs, so a clamp
 * that changes only the day within the same month is not applied. The limits affect only dates set
 * or changed after setMinDate or setMaxDate is called.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ExpDateDialog extends DatePickerDialog {
    private Calendar minDate, maxDate;

    public ExpDateDialog(Context context, DatePickerDialog.OnDateSetListener mDateListener,
                         int year, int monthOfYear,
                         int dayOfMonth) {
        super(context, mDateListener, year, monthOfYear,
                dayOfMonth);

        try {

            // Looks up the picker's private day fields by name and hides them; any reflection
            // failure is logged and the day column stays visible.
            Field f[] = getDatePicker().getClass().getDeclaredFields();
            for (Field field : f) {
                if (field.getName().equals("mDaySpinner")
                        || field.getName().equals("mDayPicker")) {
                    field.setAccessible(true);
                    Object dayPicker = new Object();
                    dayPicker = field.get(getDatePicker());
                    ((View) dayPicker).setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            Log.e("PopupEditExpDate", "onViewCreated()", ex);
        }

    }

    /**
     * Returns the min or max object itself, not a copy, when the date falls outside it. A null
     * bound is ignored. For example, January 2020 with a minimum of March 2020 returns the
     * minimum.
     */
    private static Calendar checkLimits(Calendar day,
                                        Calendar min, Calendar max) {
        Calendar fixDay = day;
        if (min != null && day.before(min)) {
            fixDay = min;
        } else if (max != null && day.after(max)) {
            fixDay = max;
        }
        return fixDay;
    }

    public void setMaxDate(Calendar calendar) {
        maxDate = calendar;
    }

    public void setMinDate(Calendar calendar) {
        minDate = calendar;
    }

    @Override
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        Calendar fixdate = checkLimits(date, minDate, maxDate);
        // Only year and month are compared. For example, a minimum of 15 March 2020 with a date of
        // 10 March 2020 clamps to the 15th, but the month matches, so the 10th is kept.
        if (fixdate.get(Calendar.YEAR) != date.get(Calendar.YEAR)
                || fixdate.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
            year = fixdate.get(Calendar.YEAR);
            monthOfYear = fixdate.get(Calendar.MONTH);
            dayOfMonth = fixdate.get(Calendar.DAY_OF_MONTH);
        }
        super.updateDate(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        Calendar date = new GregorianCalendar(year, month, day);
        Calendar fixdate = checkLimits(date, minDate, maxDate);
        if (fixdate.get(Calendar.YEAR) != date.get(Calendar.YEAR)
                || fixdate.get(Calendar.MONTH) != date.get(Calendar.MONTH)) {
            year = fixdate.get(Calendar.YEAR);
            month = fixdate.get(Calendar.MONTH);
            day = fixdate.get(Calendar.DAY_OF_MONTH);
            // Pushes the corrected date back into the picker so the spinners show it, then reports
            // the corrected values to the superclass.
            view.updateDate(year, month, day);
        }
        super.onDateChanged(view, year, month, day);
    }

}
