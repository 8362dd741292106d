/*
 * Time field that never takes typed input: gaining focus or a tap opens a time picker fragment,
 * and the chosen time is written back as 12-hour text such as 1:05 PM. enableInput and
 * disableInput swap in and out a filter that blocks every edit, so only the picker's own setText
 * gets through. isDialogVisible keeps focus and touch from opening a second picker.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.TintContextWrapper;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TimePicker;

import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class PopupEditTime extends PopupEditText {

  /**
   * True from showDialog until the set or cancel listener runs.
   */
  private boolean isDialogVisible;
  /**
   * Passed to each new picker, so it takes effect on the next one shown.
   */
  private int minHour;
  private int selectedHour;
  private InputFilter[] emptyInputFilter;
  /**
   * Non-null means the blocking filter is not installed and is parked here; null means it is
   * installed.
   */
  private InputFilter[] savedInputFilters;
  private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      // Input is unblocked first because setText passes through the installed filters, which would
      // otherwise drop the new time.
      enableInput();
      selectedHour = hourOfDay;
      String strMinutes;
      if (minute < 10) {
        strMinutes = "0" + String.valueOf(minute);
      } else {
        strMinutes = String.valueOf(minute);
      }
      String amPm;
      if (hourOfDay >= 12) {
        amPm = "PM";
      } else {
        amPm = "AM";
      }
      //midnight is shown as 12 in the 12-hour format
      String strHour = String.valueOf(hourOfDay == 0 ? 12 : (hourOfDay > 12 ? hourOfDay - 12 : hourOfDay));
      // Traced: 0:05 gives 12:05 AM, 12:30 gives 12:30 PM, 13:30 gives 1:30 PM.
      String selectedTime = strHour + ":" + strMinutes + " " + amPm;
      PopupEditTime.this.setText(selectedTime);
      disableInput();
      isDialogVisible = false;
    }
  };
  /**
   * Given to the picker as its cancel listener; it re-blocks input and allows the next picker.
   */
  private TimePickerDialog.OnTimeSetListener onCancelListener = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      disableInput();
      isDialogVisible = false;
    }
  };

  public PopupEditTime(Context context) {
    super(context);
    minHour = 0;
    selectedHour = 0;
    emptyInputFilter = new InputFilter[0];
    savedInputFilters = new InputFilter[]{new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Typing "5" returns "" so nothing is inserted; a deletion has empty source and returns
        // the removed span, which undoes it.
        return (source.length() < 1) ? dest.subSequence(dstart, dend) : "";
      }
    }};
  }

  public PopupEditTime(Context context, AttributeSet attrs) {
    super(context, attrs);
    minHour = 0;
    selectedHour = 0;
    emptyInputFilter = new InputFilter[0];
    savedInputFilters = new InputFilter[]{new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return (source.length() < 1) ? dest.subSequence(dstart, dend) : "";
      }
    }};
  }

  public PopupEditTime(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    minHour = 0;
    selectedHour = 0;
    emptyInputFilter = new InputFilter[0];
    savedInputFilters = new InputFilter[]{new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return (source.length() < 1) ? dest.subSequence(dstart, dend) : "";
      }
    }};
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (focused) {
      disableInput();
      showDialog();
    } else {
      enableInput();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
      requestFocus();
      showDialog();
    }
    return true;
  }

  @Override
  protected boolean hasClearButton() {
    return false;
  }

  private void showDialog() {
    if (!isDialogVisible) {
      hideKeyBoard();
      isDialogVisible = true;
      TimePickerFragment timeDialog = TimePickerFragment.newInstance(onTimeSetListener, minHour);
      timeDialog.setCancelListener(onCancelListener);
      Context context = getContext();
      // AppCompat may wrap the context; the unwrapped context must be a BaseFragmentActivity or
      // the cast throws.
      if (context instanceof TintContextWrapper) {
        context = ((TintContextWrapper) context).getBaseContext();
      }
      timeDialog.show(((BaseFragmentActivity) context).getSupportFragmentManager(), "DateDialog");
    }
  }

  private void hideKeyBoard() {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getWindowToken(), 0);
  }

  private void disableInput() {
    if (savedInputFilters != null) {
      setFilters(savedInputFilters);
      savedInputFilters = null;
    }
  }

  private void enableInput() {
    if (savedInputFilters == null) {
      savedInputFilters = getFilters();
      setFilters(emptyInputFilter);
    }
  }

  public void setMinHour(int minHour) {
    this.minHour = minHour;
  }

  public int getSelectedHour() {
    return selectedHour;
  }
}
