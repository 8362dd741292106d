/*
 * Shows a 12-hour TimePickerDialog and passes a chosen time to the listener supplied to
 * newInstance. If the dialog is dismissed without a time being set, it calls the optional cancel
 * listener instead with a null view and -1 for both hour and minute. The mTimeSet flag, raised in
 * the dialog callback, is what onDismiss checks to tell the two cases apart.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener mOnTimeSetListener;
    private TimePickerDialog.OnTimeSetListener mOnCancelListener;
    private int minHour = 0;
    /**
     * Stays false until the dialog's own callback fires, and it is never reset afterwards.
     */
    private boolean mTimeSet = false;

    public static TimePickerFragment newInstance(TimePickerDialog.OnTimeSetListener mTimeListener, int minHour) {
        TimePickerFragment tF = new TimePickerFragment();
        tF.mOnTimeSetListener = mTimeListener;
        tF.minHour = minHour;
        return tF;
    }

    public void setCancelListener(TimePickerDialog.OnTimeSetListener cancelListener) {
        this.mOnCancelListener = cancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour, minute;
        Calendar c = Calendar.getInstance();

        // A nonzero minHour opens the dialog one hour past it, so 14 starts at 15. Zero means the
        // current hour. The minute is always the current minute.
        if (minHour != 0) {
            hour = minHour + 1;
        } else {
            hour = c.get(Calendar.HOUR_OF_DAY);
        }

        minute = c.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(),
                TimePickerDialog.THEME_DEVICE_DEFAULT_DARK,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mTimeSet = true;
                        // Assumes newInstance supplied a listener; this field is only assigned
                        // there.
                        mOnTimeSetListener.onTimeSet(view, hourOfDay, minute);
                    }
                }, hour, minute, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // the cancel listener is reported with -1 for hour and minute
        if (mOnCancelListener != null && !mTimeSet) {
            // This runs on every dismissal where no time was set.
            mOnCancelListener.onTimeSet(null, -1, -1);
        }
        super.onDismiss(dialog);
    }

}
