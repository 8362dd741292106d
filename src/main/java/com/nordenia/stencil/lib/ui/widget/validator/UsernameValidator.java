/*
 * Rejects a blank value with the empty message, and otherwise defers to
 * ValidatorUtils.isValidStringUserName on the trimmed text. The error text is shown on the field
 * only when paint is true, so callers can test silently.
 */
package com.nordenia.stencil.lib.ui.widget.validator;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class UsernameValidator implements PopupEditText.PopupEditValidator {

    private String emptyMessage, invalidMessage;

    public UsernameValidator(Resources res, int rEmptyId, int rInvalidId) {
        this.emptyMessage = res.getString(rEmptyId);
        this.invalidMessage = res.getString(rInvalidId);
    }

    @Override
    public boolean validate(PopupEditText editText, String value, boolean paint) {
        boolean valid;
        String trimValue = value.trim();

        if (trimValue.length() == 0){
            valid = false;
            if(paint) editText.setError(this.emptyMessage);
        } else {
            // The rule receives the trimmed value, so leading and trailing whitespace is ignored
            // rather than rejected.
            if (!ValidatorUtils.isValidStringUserName(trimValue)) {
                valid = false;
                if(paint) editText.setError(this.invalidMessage);
            } else {
                valid = true;
            }
        }

        return valid;
    }
}
