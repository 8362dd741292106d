/*
 * PaymentTask shows the progress fragment through onDialogShow. On success or failure it first
 * dismisses that same fragment, and it calls onResponse only on success.
 */
package com.nordenia.gateway.payment.listener;

import android.support.v4.app.DialogFragment;

import com.nordenia.gateway.payment.PaymentResponse;

public interface PaymentListener {
	
	public void onResponse(PaymentResponse response);
	public void onDialogShow(DialogFragment progress);
	public void onDialogDismis(DialogFragment progress);
}
