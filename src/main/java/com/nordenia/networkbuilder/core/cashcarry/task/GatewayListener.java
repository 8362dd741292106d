package com.nordenia.networkbuilder.core.cashcarry.task;

import android.support.v4.app.DialogFragment;

import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;

public interface GatewayListener {

	void onDialogShow(DialogFragment dialog);

	void onDialogDismis(DialogFragment dialog);

	/** responseGateway is null when the gateway could not be reached or its reply not read. */
	void onResponse(String typeMessage, ResponseGateway responseGateway);
}
