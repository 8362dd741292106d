/*
 * A DatePickerDialog that takes its date bounds as Calendar objects.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * A date picker dialog whose range callers set with calendars.
 */
public class BirthDateDialog extends DatePickerDialog {

    public BirthDateDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
    }

    public void setMinDate(Calendar min) {
        // The DatePicker takes its bounds as epoch milliseconds, so each calendar is turned into
        // its time in millis.
        getDatePicker().setMinDate(min.getTimeInMillis());
    }

    public void setMaxDate(Calendar max) {
        getDatePicker().setMaxDate(max.getTimeInMillis());
    }
}
