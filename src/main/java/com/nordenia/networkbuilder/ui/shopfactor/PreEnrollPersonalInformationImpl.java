/*
 * Binds the four text fields of the pre-enrollment form, reads them into a new PreEnrollRequest
 * and clears them. onViewCreated must run before the other two methods, which use the fields it
 * sets.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.nordenia.networkbuilder.core.enroll.entity.PreEnrollRequest;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

/**
 * The lead's name, email and phone on the pre-enrollment form.
 */
public class PreEnrollPersonalInformationImpl implements PreEnrollPersonalInformationInterface {

	private PopupEditText firstName, lastName, email, phone;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		firstName = (PopupEditText) view.findViewById(R.id.networkbuilder__pre_enroll_first_name);
		lastName = (PopupEditText) view.findViewById(R.id.networkbuilder__pre_enroll_last_name);
		email = (PopupEditText) view.findViewById(R.id.networkbuilder__pre_enroll_email);
		phone = (PopupEditText) view.findViewById(R.id.networkbuilder__pre_enroll_phone);
		Resources res = view.getResources();
		// First and last name must be non-empty and the email must be a valid address; phone gets
		// no validator.
		firstName.setValidator(new EmptyValidator(res, R.string.stencil__enroll_first_name_required));
		lastName.setValidator(new EmptyValidator(res, R.string.stencil__enroll_last_name_required));
		email.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required,
				R.string.stencil__authenticator_email_invalid));
	}

	@Override
	public PreEnrollRequest getPreEnrollRequest() {
		PreEnrollRequest request = new PreEnrollRequest();
		// Each value is trimmed, and the request holds only these four personal fields.
		request.FirstName = firstName.getText().toString().trim();
		request.LastName = lastName.getText().toString().trim();
		request.Email = email.getText().toString().trim();
		request.Phone = phone.getText().toString().trim();
		return request;
	}

	@Override
	public void clearForm() {
		// All four fields are emptied, phone included.
		firstName.setText("");
		lastName.setText("");
		email.setText("");
		phone.setText("");
	}
}
