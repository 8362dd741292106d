package com.nordenia.networkbuilder.ui.validators;

import android.content.res.Resources;

import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

/** The name on a card: required, and checked as a person's name. */
public class CardNameValidator extends NameValidator {

	public CardNameValidator(Resources res, int rEmptyId, int rInvalidId) {
		super(res, rEmptyId, rInvalidId);
	}
}
