/*
 * Checks a PopupEditText that holds a month and year. After trimming, empty text fails, and so
 * does text that is not seven characters with a hyphen at index 2; when paint is true, the
 * matching error is shown on the field.
 */
package com.nordenia.networkbuilder.ui.validators;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class ExpDateValidator implements PopupEditText.PopupEditValidator{

	
	private String emptyMessage;
	private String invalidMessage;
	
	public ExpDateValidator(Resources res, int emptyMessageId, int invalidMessageId){
		this.emptyMessage = res.getString(emptyMessageId);
		this.invalidMessage = res.getString(invalidMessageId);
	}
	
	@Override
	public boolean validate(PopupEditText v, String text, boolean paint) {
		boolean result = false;
		text = text.trim();
		
		if (text.length() == 0){
			if(paint)
				v.setError(emptyMessage);
			return result;
		}

		// This is the shape PopupEditDate writes for expiration dates: a two-digit month, a
		// hyphen, then a four-digit year.
		if (text.length()==7 && text.indexOf("-") == 2){
			result = true;
		}else{
			if(paint)
				v.setError(invalidMessage);
			return result;
		}
		return result;
	}
	
	
}
