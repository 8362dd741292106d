/*
 * Fetches order tracking data on a background task and hands it to an OrderTrackingTaskListener.
 * call() takes one of two paths, fixed by which constructor was used. The cart path reads a cached
 * response from the cart's extra data and refetches only when the cache is missing or expired,
 * then writes the fresh response back to the cart row. The sampler-order path always fetches and
 * stores nothing. onPreExecute creates the progress dialog that onSuccess and onException later
 * pass back to the listener to dismiss, so both callbacks depend on that field being set first.
 */
package com.nordenia.partyplanning.core.task;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.OrderTrackingRequest;
import com.nordenia.partyplanning.core.entity.responses.OrderTrackingResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;

import roboguice.util.RoboAsyncTask;

public class OrderTrackingTask extends RoboAsyncTask<OrderTrackingResponse> {

	/*
	 * PROJECT DEPENDENCIES
	 */
	private final StencilContentUri stencilContent;

	/*
	 * THIRD PARTY DEPENDENCIES
	 */
	@Inject private MobileLibraryManager mobileLibraryManager;

	/*
	 * GLOBAL VARS
	 */
	private final Gson gson;
	private final OrderTrackingTaskListener mListener;
	private final View parentView;
	private final Cart mCart;
	/**
	 * Cache lifetime in minutes, read from an integer resource; trackCart converts it to
	 * milliseconds before comparing it with the cached response's age.
	 */
	private final int ttlInMinutes;
	private DialogFragment progress;
	private final boolean isSamplerOrder;
	private final String mSamplerOrderId;

	/**
	 * Cart mode: the cart's extraData must hold the checkout JSON, and its id selects the row that
	 * is updated after a refetch.
	 */
	public OrderTrackingTask(Context context, Cart cart, View caller, OrderTrackingTaskListener listener) {
		super(context);
		gson = new Gson();
		parentView = caller;
		mCart = cart;
		ttlInMinutes = context.getResources().getInteger(R.integer.TRACKING_INFO_TTL_IN_MINUTES);
		mListener = listener;

		stencilContent = new StencilContentUri(context);

		isSamplerOrder = false;
		mSamplerOrderId = null;
	}

	/**
	 * Sampler mode: only the given order id is queried, and no cart is involved.
	 */
	public OrderTrackingTask(Context context, String samplerOrderId, View caller, OrderTrackingTaskListener listener) {
		super(context);
		gson = new Gson();
		parentView = caller;
		mCart = null;
		ttlInMinutes = context.getResources().getInteger(R.integer.TRACKING_INFO_TTL_IN_MINUTES);
		mListener = listener;

		stencilContent = new StencilContentUri(context);

		isSamplerOrder = true;
		mSamplerOrderId = samplerOrderId;
	}

	@Override
	public OrderTrackingResponse call() throws Exception {
		if(isSamplerOrder) {
			return trackSamplerOrder();
		}
		else {
			return trackCart();
		}
	}

	private OrderTrackingResponse trackCart() throws Exception {
		OrderTrackingRequest orderTrackingRequest = new OrderTrackingRequest();
		orderTrackingRequest.corporateId = Utils.getCurrentMemberId(getContext(), mobileLibraryManager);

		CheckOutPojo checkOutPojo = gson.fromJson(mCart.extraData, CheckOutPojo.class);
		OrderTrackingResponse trackingResponse = checkOutPojo.orderTrackingResponse;

		// With a TTL of 30 the limit is 30*60*1000 = 1,800,000 ms, so a response stamped 31
		// minutes ago is refetched and one stamped 10 minutes ago is returned unchanged.
		if (trackingResponse==null || (System.currentTimeMillis() - trackingResponse.time) > ttlInMinutes*60*1000) { // the tracking data is older than TTL or does not exist
			// set the order id of the tracking request from the host order first

			if (checkOutPojo.party.HostOrder.OrderId != null) {
				orderTrackingRequest.orderId = checkOutPojo.party.HostOrder.OrderId;
			}

			if (checkOutPojo.Order.OrderID != null) {
				// This must be set after host order id so it takes precedence
				orderTrackingRequest.orderId = checkOutPojo.Order.OrderID;
			}


			String requestJson = gson.toJson(orderTrackingRequest);

			String msg = MessengerTask.syncExecute(getContext(), requestJson, "PPOrderTracking");

			// The response's time is stamped locally after parsing, so the TTL counts from when
			// this device received it, not from any server time.
			trackingResponse = gson.fromJson(msg, OrderTrackingResponse.class);
			trackingResponse.time = System.currentTimeMillis();

			// saving the data in cart
			checkOutPojo.orderTrackingResponse = trackingResponse;

			ContentValues cartValues = new ContentValues();
			cartValues.put("extra_data", gson.toJson(checkOutPojo));
			// The whole checkout object is reserialised with the new response inside it, so the
			// next run within the TTL finds the cache through trackCart's first parse.
			getContext().getContentResolver().update(
					stencilContent.getCartsUri(), cartValues,
					"party_id=? AND cart_id=?",
					new String[]{checkOutPojo.partyId, String.valueOf(mCart.id)});

		}

		return trackingResponse;
	}

	/**
	 * No TTL check, time stamp or persistence here, so every run of a sampler task makes a network
	 * call.
	 */
	private OrderTrackingResponse trackSamplerOrder() throws Exception {
		OrderTrackingRequest orderTrackingRequest = new OrderTrackingRequest();
		orderTrackingRequest.corporateId = Utils.getCurrentMemberId(getContext(), mobileLibraryManager);

		orderTrackingRequest.orderId = mSamplerOrderId;
		String requestJson = gson.toJson(orderTrackingRequest);
		String msg = MessengerTask.syncExecute(getContext(), requestJson, "PPOrderTracking");
		OrderTrackingResponse trackingResponse = gson.fromJson(msg, OrderTrackingResponse.class);

		return trackingResponse;
	}

	@Override
	protected void onPreExecute() {
		progress = MyProgressDialogFragment.newInstance("");
		// The listener is responsible for showing the dialog; the task only creates it and keeps
		// the reference.
		mListener.onDialogShow(progress);

	}

	@Override
	protected void onSuccess(OrderTrackingResponse response) {
		// The dialog is dismissed before the response is delivered, and onException does the same,
		// so the dialog closes whether the call succeeds or throws.
		mListener.onDialogDismis(progress);

		mListener.onResponse(parentView, response);
	}

	@Override
	protected void onException(Exception e) {
		e.printStackTrace();
		mListener.onDialogDismis(progress);
		// The error is reported under the same message name that the request uses.
		mListener.onError("PPOrderTracking", e);
	}
}
