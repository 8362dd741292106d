/*
 * Runs a payment off the UI thread through the injected PaymentInterface. call() hands the
 * interface whichever entity the constructor stored, or the newCard flag when none was stored,
 * then processes mCard and returns the PaymentResponse. Progress is shown through the
 * PaymentListener before the work starts, and the same stored fragment is dismissed afterwards.
 * Dismissal is followed by onResponse on success or by an error alert with the exception message
 * on failure.
 */
package com.nordenia.gateway.payment.task;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.google.inject.Inject;
import com.nordenia.gateway.payment.PaymentInterface;
import com.nordenia.gateway.payment.PaymentResponse;
import com.nordenia.gateway.payment.listener.PaymentListener;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import roboguice.util.RoboAsyncTask;

public class PaymentTask extends RoboAsyncTask<PaymentResponse> {

	/**
	 * These operation names are passed unchanged to init as its operation argument; this task
	 * never compares them itself.
	 */
	public static final String OPERATION_CAPTURE = "capture";
	public static final String OPERATION_ADDCARD = "add_card";
	public static final String OPERATION_VOID = "void";
	public static final String OPERATION_SALE = "sale";

	private boolean mNewCard;

	private Card mCard;

	private PaymentListener mPaymentListener;

	private DialogFragment progress;

	private Context mContext;

	private String mOperation;

	@Inject private AuthenticatorService authenticatorService;
	@Inject private CommonsService commonModuleManager;
	@Inject private MobileLibraryManager mobileLibraryManager;
	/**
	 * Supplied by RoboGuice injection, so which back end runs depends on the binding for
	 * PaymentInterface.
	 */
	@Inject private PaymentInterface paymentInterface;

	private OrderPojo mOrderPojo;

	private CheckOutPojo mCheckOutPojo;

	private EnrollPojo mEnrollPojo;

	/**
	 * Only this constructor sets mNewCard. The entity constructors leave it false, and each of
	 * them sets a single entity field.
	 */
	public PaymentTask(Context context, PaymentListener paymentListener,
			boolean newCard, Card card, String operation) {
		super(context);
		this.mContext = context;
		this.mPaymentListener = paymentListener;
		this.mNewCard = newCard;
		this.mCard = card;
		this.mOperation = operation;
	}

	public PaymentTask(Context context, PaymentListener paymentListener,
			CheckOutPojo checkOutPojo, Card card, String operation) {
		super(context);
		this.mContext = context;
		this.mPaymentListener = paymentListener;
		this.mCheckOutPojo = checkOutPojo;
		this.mCard = card;
		this.mOperation = operation;
	}

	public PaymentTask(Context context, PaymentListener paymentListener,
			EnrollPojo enrollPojo, Card card, String operation) {
		super(context);
		this.mContext = context;
		this.mPaymentListener = paymentListener;
		this.mEnrollPojo = enrollPojo;
		this.mCard = card;
		this.mOperation = operation;
	}

	public PaymentTask(Context context, PaymentListener paymentListener,
			OrderPojo orderPojo, Card card, String operation) {
		super(context);
		this.mContext = context;
		this.mPaymentListener = paymentListener;
		this.mOrderPojo = orderPojo;
		this.mCard = card;
		this.mOperation = operation;
	}

	@Override
	public PaymentResponse call() throws Exception {
		// The entities are checked in order: order, then checkout, then enrollment. If a
		// constructor was given a null entity, the task falls through to the last branch; for
		// example, a null OrderPojo leads to init(context, false, operation).
		if (mOrderPojo != null) {
			paymentInterface.init(mContext, mOrderPojo, mOperation);
		} else if (mCheckOutPojo != null) {
			paymentInterface.init(mContext, mCheckOutPojo, mOperation);
		} else if (mEnrollPojo != null) {
			paymentInterface.init(mContext, mEnrollPojo, mOperation);
		} else {
			paymentInterface.init(mContext, mNewCard, mOperation);
		}

		// Runs on the background thread. Anything it throws skips onSuccess and is reported
		// through onException.
		return paymentInterface.proccessPayment(mCard);
	}

	@Override
	protected void onPreExecute() {
		progress = MyProgressDialogFragment.newInstance("");
		mPaymentListener.onDialogShow(progress);
	}

	@Override
	protected void onSuccess(PaymentResponse responseGateway) {
		mPaymentListener.onDialogDismis(progress);
		mPaymentListener.onResponse(responseGateway);
	}

	@Override
	protected void onException(Exception e) {
		// Dismissing first keeps the progress fragment from staying on screen behind the alert.
		mPaymentListener.onDialogDismis(progress);

		new AlertDialog.Builder(getContext())
				.setMessage(e.getMessage())
				.setTitle(R.string.stencil__dialog_Error)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
