/*
 * Walks through checkout fragments in the order given by a string-array resource of class names,
 * with a matching titles array indexed the same way. The checkout JSON is kept in default shared
 * preferences so it survives between steps.
 */
package com.nordenia.shopfactor.checkout;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

class CheckoutNavegationManager1 {

	private SharedPreferences prefs;

	private ArrayList<String> fragmentList;
	private ArrayList<String> fragmentTitlesList;
	private static final String JSON_DATA_KEY = "jsondata";

	public CheckoutNavegationManager1(Context context) {

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String[] fragmentArray = context.getResources().getStringArray(
				R.array.shopfactor_checkout_fragments);
		String[] fragmentTitlesArray = context.getResources().getStringArray(
				R.array.shopfactor_checkout_fragments_titles);

		fragmentList = new ArrayList<String>(Arrays.asList(fragmentArray));
		fragmentTitlesList = new ArrayList<String>(Arrays
				.asList(fragmentTitlesArray));
	}

	/**
	 * With a null current, returns the first entry. Otherwise it returns the entry after the
	 * current fragment's class name. It returns null when the current class is not listed, when
	 * the list is at its end, or when reflection fails.
	 */
	public Fragment next(Fragment current) {

		int nextIndex = 0;

		if (current != null) {
			int indexOfCurrent = fragmentList.indexOf(current.getClass()
					.getName());

			if (indexOfCurrent == -1)
				return null;
			else
				nextIndex = indexOfCurrent + 1;
		}
		Fragment next = null;

		if (fragmentList.size() > nextIndex) {

			try {
				String fragmentName = fragmentList.get(nextIndex);
				Class<?> fragmentClass = Class.forName(fragmentName);
				// newInstance needs a public no-argument constructor; any failure is logged and
				// leaves next null.
				next = (Fragment) fragmentClass.newInstance();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return next;
	}

	public String getJsonData() {
		// Returns "{}" until setJsonData has stored something.
		return prefs.getString(JSON_DATA_KEY, "{}");
	}

	public void setJsonData(String jsonData) {

		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString(JSON_DATA_KEY, jsonData);
		// commit writes synchronously, so a following getJsonData sees the value.
		prefEditor.commit();
	}

	public String getFragmentTitle(Fragment current) {

		// Titles are found by the fragment's index, so both arrays must list steps in the same
		// order.
		int indexOfCurrent = fragmentList.indexOf(current.getClass().getName());

		if (indexOfCurrent == -1)
			return null;
		else
			return fragmentTitlesList.get(indexOfCurrent);
	}
}
