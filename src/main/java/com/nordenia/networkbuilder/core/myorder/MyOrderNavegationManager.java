package com.nordenia.networkbuilder.core.myorder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.stencil.lib.R;

import org.json.JSONException;

/**
 * Steps of the My Order flow, listed in R.array.myorder_fragments. next declares the same
 * exceptions as AutoshipNavegationManager.next, which its callers catch. The JSON data is the
 * shared "jsondata" preference of NavegationManager.
 */
public class MyOrderNavegationManager extends NavegationManager {

	private final Context context;

	public MyOrderNavegationManager(Context context) {
		super(context, R.array.myorder_fragments, R.array.myorder_fragments_titles);
		this.context = context;
	}

	/** A null current gives the first step; null comes back after the last or an unlisted one. */
	public Fragment next(Fragment current) throws ClassNotFoundException, InstantiationException, IllegalAccessException, JSONException {
		return next(current, new Bundle());
	}

	public String getJsonData() {
		return getJsonData(context);
	}

	public void setJsonData(String jsonData) {
		setJsonData(context, jsonData);
	}
}
