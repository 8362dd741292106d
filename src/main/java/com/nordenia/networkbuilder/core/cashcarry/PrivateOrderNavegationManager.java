package com.nordenia.networkbuilder.core.cashcarry;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.stencil.lib.R;

/**
 * Steps of a merchant's (private) cash-and-carry order, listed in
 * R.array.cashcarry_private_order_fragments. The JSON data is the shared "jsondata" preference of
 * NavegationManager.
 */
public class PrivateOrderNavegationManager extends NavegationManager {

	private final Context context;

	public PrivateOrderNavegationManager(Context context) {
		super(context, R.array.cashcarry_private_order_fragments, R.array.cashcarry_private_order_fragments_titles);
		this.context = context;
	}

	/** A null current gives the first step; null comes back after the last or an unlisted one. */
	public Fragment next(Fragment current) {
		return next(current, new Bundle());
	}

	public String getJsonData() {
		return getJsonData(context);
	}

	public void setJsonData(String jsonData) {
		setJsonData(context, jsonData);
	}
}
