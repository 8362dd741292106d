package com.nordenia.gateway.ipayment.task;

import android.support.v4.app.DialogFragment;

import com.nordenia.gateway.ipayment.entity.ResponseIPayment;

public interface IPGatewayListener {

	void onDialogShow(DialogFragment dialog);

	void onDialogDismis(DialogFragment dialog);

	/** responseGateway is null when the gateway could not be reached or its reply not read. */
	void onResponse(String typeMessage, ResponseIPayment responseGateway);
}
