/*
 * Turns a text field into a date picker field. Focusing or tapping it opens a date dialog instead
 * of taking typed input, and the chosen date is stored as a Calendar and written as text in a
 * layout set by the date type. The type comes from the DateType attribute or from the setters, and
 * it also sets the range the dialog allows. disableInput and enableInput swap in and out a filter
 * that rejects every edit, and onDateSet lifts that filter only long enough to write the text.
 * isDialogVisible keeps focus and touch from opening two dialogs at once.
 */
package com.nordenia.networkbuilder.ui.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.BirthDateDialog;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Calendar;
import java.util.Locale;

public class PopupEditDate extends PopupEditText {
	
	/**
	 * Compared with the DATE_FORMAT integer resource; when the two match, birthdays and party
	 * dates use slashes with the month first.
	 */
	public static int DATE_FORMAT_MMDDYYYY = 1;
	private int mDateFormat;
	
	private Calendar date;
	
	private boolean isDialogVisible;
	private boolean isBirthday;
	private boolean isExpirationDate;
	private boolean isGSTExpirationDate;
	private boolean isPartyDate;
	
	private Dialog mCurrentDialog;
		
	private InputFilter[] emptyInputFilter = new InputFilter[0];
	/**
	 * Holds the blocking filter while it is not installed, and null means it is on the field. The
	 * filter drops any inserted text, and for a deletion it returns the replaced text so that text
	 * stays, so no edit gets through.
	 */
	private InputFilter[] savedInputFilters = new InputFilter[]{
	    new InputFilter() {
	         @Override
	         public CharSequence filter(CharSequence src, int start,
	                                    int end, Spanned dst, int dstart, int dend) {
	             if(src.length() < 1){
	                 return dst.subSequence(dstart, dend);
	             }
	             return "";
	         }
	     }
	};
	
	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public PopupEditDate(Context context) {
		super(context);
		initView(context, null);
	}

	public PopupEditDate(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public PopupEditDate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs){
		mDateFormat = context.getResources().getInteger(R.integer.DATE_FORMAT);
		isBirthday = false;
		isExpirationDate = false;
		isGSTExpirationDate = false;
		isPartyDate = false;
		//read attribute values
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PopupEditDate);
		// Any value other than 1 to 4, including the default 0, leaves every type flag false, and
		// a picked date then writes empty text.
		int type = typedArray.getInt(R.styleable.PopupEditDate_DateType, 0);
		typedArray.recycle();
		
		//set date type: 1 birthday, 2 expiration, 3 GST expiration, 4 party date
		if(type == 1){
			isBirthday = true;
		}else if(type == 2){
			isExpirationDate = true;
		}else if(type == 3){
			isGSTExpirationDate = true;
		}else if(type == 4){
			isPartyDate = true;
		}
	}
	
	
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		// Gaining focus blocks typing and opens the dialog; losing focus lifts the block.
		if(focused){
			disableInput();			
			showDialog();
		}else{
			enableInput();
		}
		

	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(this.isEnabled()){
			if(event.getAction() == MotionEvent.ACTION_UP){
				requestFocus();
		        showDialog();		        
			}
		}
		// Every touch is consumed and the superclass's touch handling never runs. On release, an
		// enabled field takes focus and opens the dialog, and showDialog's flag stops the focus
		// change from opening a second dialog.
		return true;
	}
	
	private void hideKeyBoard(){
		InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {			
			Calendar cal = Calendar.getInstance();
			// set keeps the current time of day. monthOfYear is zero-based and is raised by one
			// below, so monthOfYear 2 and dayOfMonth 5 become "03" and "05".
			cal.set(year, monthOfYear, dayOfMonth);
			setDate(cal);
			// Filters also apply to setText, so the blocking filter is lifted before the text is
			// written and put back afterwards.
			enableInput();
			String text = "";
			  Locale locale = Locale.getDefault();
		      String lang =  locale.getLanguage().toUpperCase(Locale.ENGLISH);
			
			  if(isBirthday){
					String smonth = (monthOfYear+1) < 10 ? "0"+(monthOfYear+1) : String.valueOf((monthOfYear+1));
					String sdayOfMonth = dayOfMonth < 10 ? "0"+String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
					
					// Birthdays use MM/DD/YYYY when the format resource matches. Otherwise they
					// are day first with hyphens when the default language is Spanish, and year
					// first with hyphens in every other case.
					if (mDateFormat == DATE_FORMAT_MMDDYYYY) {
						text = smonth + "/" + sdayOfMonth + "/" + year;
					} else if (lang.equals("ES")) {
						text = sdayOfMonth + "-" + smonth + "-" + year ;
					} else {
						text = year + "-" + smonth + "-" + sdayOfMonth;
					}
					
			  } else if(isExpirationDate){
					String smonth = (monthOfYear+1) < 10 ? "0"+(monthOfYear+1) : String.valueOf((monthOfYear+1));
					// Gives seven characters, month then year, which is the shape ExpDateValidator
					// accepts.
					text = smonth + "-" + year;
			  }else if(isGSTExpirationDate){					
					String smonth = (monthOfYear+1) < 10 ? "0"+(monthOfYear+1) : String.valueOf((monthOfYear+1));
					String sdayOfMonth = dayOfMonth < 10 ? "0"+String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
						
					text = year + "-" + smonth + "-" + sdayOfMonth;	
								 
			  } else if(isPartyDate){
				  String smonth = (monthOfYear+1) < 10 ? "0"+(monthOfYear+1) : String.valueOf((monthOfYear+1));
				  String sdayOfMonth = (dayOfMonth) < 10 ? "0"+(dayOfMonth) : String.valueOf((dayOfMonth));
				  
				  
				  // Party dates always put the month first, with slashes or hyphens chosen by the
				  // format resource.
				  if(mDateFormat == DATE_FORMAT_MMDDYYYY) {
					  text = smonth + "/" + sdayOfMonth + "/" + year;
				  }else{
					  text = smonth + "-" + sdayOfMonth + "-" + year;
				  }
			  }
			  
			setText(text);
			validate();
			setText(text);
			disableInput();
			isDialogVisible = false;
		}
	};
	
	private DatePickerDialog.OnDateSetListener dateCancelListener = new DatePickerDialog.OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {			
			disableInput();
			isDialogVisible = false;
		}
	};
	
	private void showDialog(){
		// Only the dismiss listener or a date being set clears the flag, so a repeated call while
		// a dialog is up does nothing.
		if(!isDialogVisible){
			
			hideKeyBoard();
    		
			isDialogVisible = true;
			
    		showDialogPreLollipop();
    		
		}
	}
	
	/**
	 * Closes the last dialog shown, but only while it is still marked visible; its dismiss
	 * listener then clears the flag.
	 */
	public void dismiss(){
		if(mCurrentDialog != null && isDialogVisible){
			mCurrentDialog.dismiss();
		}
	}
	
	private void showDialogPreLollipop() {
    	
    	int day;
    	int month;
    	int year;
    	// The dialog opens on the stored date, or on today when no date has been picked.
    	if(date != null){
    		day = date.get(Calendar.DAY_OF_MONTH);
    		month = date.get(Calendar.MONTH);
    		year = date.get(Calendar.YEAR);    		    		
    	}else{
    		day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    		month = Calendar.getInstance().get(Calendar.MONTH);
    		year = Calendar.getInstance().get(Calendar.YEAR);
    	}
    	
    	BirthDateDialog dateD = new BirthDateDialog(this.getContext(), dateSetListener, year, month, day);
    	
    	// Birthdays allow dates from 110 years before now up to 18 years before now; the maximum
    	// is set on the picker as well as on the dialog.
    	if(isBirthday){
	    	Calendar min = Calendar.getInstance();
	    	min.add(Calendar.YEAR, -110);
	    	
	    	Calendar max = Calendar.getInstance();
	    	max.add(Calendar.YEAR, -18);
	    	
	    	dateD.setMinDate(min);
	    	dateD.setMaxDate(max);
	    	dateD.getDatePicker().setMaxDate(max.getTimeInMillis());	    	
    	}else if(isExpirationDate){
    		
    		//hide the day spinner, only month and year are needed
    		DatePicker dp = dateD.getDatePicker();
    		// The day spinner is found by its platform id name; if that lookup returns null, the
    		// day stays visible.
    		View v = dp.findViewById(this.getResources().getIdentifier("day", "id", "android"));
			if (v != null) {
				v.setVisibility(View.GONE);
			}
    	} else if (isGSTExpirationDate || isPartyDate){

	    	// GST expiration and party dates run from now to 20 years ahead.
	    	Calendar min = Calendar.getInstance();
	    	
	    	Calendar max = Calendar.getInstance();
	    	max.add(Calendar.YEAR, 20);	    	
	    	
	    	dateD.setMinDate(min);
	    	dateD.setMaxDate(max);
	    	dateD.getDatePicker().setMaxDate(max.getTimeInMillis());
    	}
    	
    	dateD.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				disableInput();
				isDialogVisible = false;
			}
		});
    	
    	// With cancelling off, back presses and outside taps leave the dialog open.
    	dateD.setCancelable(false);
    	
    	dateD.show();
    	// Kept so that dismiss can close this dialog later.
    	mCurrentDialog = dateD;
	}
	
	
	/**
	 * Installs the blocking filter only while it is held aside, so a repeated call changes
	 * nothing.
	 */
	private void disableInput(){
		if(savedInputFilters != null){
            setFilters(savedInputFilters);
            savedInputFilters = null;
        }
	}
	
	/**
	 * Sets aside whatever filters are installed, normally the blocking one, and clears them so the
	 * text can change; a second call does nothing while savedInputFilters is non-null.
	 */
	private void enableInput(){
		if(savedInputFilters == null){
            savedInputFilters = getFilters();
            setFilters(emptyInputFilter);
        }
	}
	
	/**
	 * The setters do not clear the other flags. When several are true, the first in the order
	 * birthday, expiration, GST expiration, party decides both the dialog and the text.
	 */
	public void setBirthday(boolean isBirthday){
		this.isBirthday = isBirthday;
	}
	
	public void setExpirationDate(boolean isExpirationDate){
		this.isExpirationDate = isExpirationDate;
	}
	
	public void setGSTExpirationDate(boolean isGSTExpirationDate){
		this.isGSTExpirationDate = isGSTExpirationDate;
	}
	
	public void setPartyDate(boolean isPartyDate){
		this.isPartyDate = isPartyDate;
	}		
}
