/*
 * A dialog fragment around the DatePicker in the date_dialog layout. It reads the initial date,
 * the min and max limits and an option to hide the day column from fragment arguments in
 * onViewCreated. The done button reports the picked date with a 1-based month through the listener
 * given to setDateListener. The close button reports -1 for year, month and day through the
 * listener given to cancelDateListener. Both listeners are called without a null check, so each
 * must be set before its button is pressed. onResume sizes the window to half the screen width in
 * landscape and 80% in portrait.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.nordenia.stencil.lib.R;

import java.lang.reflect.Field;

public class DialogDatePicker extends DialogFragment {
    private static final String TAG = DialogDatePicker.class.getName();

    private DatePicker mDatePicker;
    /**
     * The month is held 0-based, as DatePicker expects.
     */
    private int day, month, year;
    private DatePickerDialog.OnDateSetListener setDateListener, cancelDateListener;
    /**
     * minimum seleccionable
     */
    private long minDate;
    /**
     * maximun seleccionable
     */
    private long maxDate;

    private View.OnClickListener setDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int day = mDatePicker.getDayOfMonth();
            // Converts the picker's 0-based month to 1-based; March arrives as 2 and is reported
            // as 3.
            int month = mDatePicker.getMonth() + 1;
            int year = mDatePicker.getYear();

            setDateListener.onDateSet(mDatePicker, year, month, day);
            dismiss();
        }
    };

    private View.OnClickListener cancelDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The value -1 in all three fields marks a cancel, so one listener type can serve both
            // buttons.
            cancelDateListener.onDateSet(mDatePicker, -1, -1, -1);
            dismiss();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the two buttons close the dialog; touching outside it does not.
        getDialog().setCanceledOnTouchOutside(false);

        mDatePicker = (DatePicker) view.findViewById(R.id.dlgDatePicker);
        if (getArguments() != null) {

            boolean hideDay = getArguments().getBoolean("HIDE_DAY_FIELD");

            if (hideDay) {

                try {
                    // Hides the day column by looking up the picker's private fields by name; any
                    // failure is logged and the dialog still shows a full date picker.
                    Field f[] = mDatePicker.getClass().getDeclaredFields();
                    for (Field field : f) {
                        if (field.getName().equals("mDaySpinner")
                                || field.getName().equals("mDayPicker")) {
                            field.setAccessible(true);
                            Object dayPicker = new Object();
                            dayPicker = field.get(mDatePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onViewCreated()", ex);
                }

                // On API 21 and above, the day spinner is also looked up by the system id "day";
                // an id of 0 means the lookup failed, and nothing is hidden.
                if (Build.VERSION.SDK_INT >= 21) {
                    int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
                    if (daySpinnerId != 0) {
                        View daySpinner = mDatePicker.findViewById(daySpinnerId);
                        if (daySpinner != null) {
                            daySpinner.setVisibility(View.GONE);
                        }
                    }
                }
            }

            day = getArguments().getInt("DAY");
            // The MONTH argument is 1-based. A missing key reads as 0 for each of these values.
            month = getArguments().getInt("MONTH") - 1;
            year = getArguments().getInt("YEAR");
            minDate = getArguments().getLong("MIN_DATE");
            // Se suma un dia a la fecha maxima recibida
            maxDate = getArguments().getLong("MAX_DATE") + 24 * 60 * 60 * 1000;

            // maxDate is the MAX_DATE argument plus 86,400,000 ms.
            mDatePicker.setMaxDate(maxDate);
            mDatePicker.setMinDate(minDate);

            mDatePicker.updateDate(year, month, day);
        }
        view.findViewById(R.id.dlgDatePickerBtnDone).setOnClickListener(setDate);

        view.findViewById(R.id.dlgDatePickerBtnClose).setOnClickListener(cancelDate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.date_dialog, container, false);
        // The title feature is requested here, before DialogFragment installs the returned view as
        // the dialog content, because window features must be requested before content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        // Store dimensions of the screen in `size`
        display.getSize(size);
        int width = size.x;
        int hight = size.y;

        // For example, a 1920×1080 landscape screen gives a width of 960, and a 1080×1920 portrait
        // screen gives 864.
        if (width > hight) {
            window.setLayout((int) (width * 0.5), WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            window.setLayout((int) (width * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        window.setGravity(Gravity.CENTER);
    }

    public void setDateListener(DatePickerDialog.OnDateSetListener listener) {
        setDateListener = listener;

    }

    public void cancelDateListener(DatePickerDialog.OnDateSetListener listener) {
        cancelDateListener = listener;
    }

}
