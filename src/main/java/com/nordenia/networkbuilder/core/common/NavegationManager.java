/*
 * Keeps an ordered list of fragment class names and a matching list of titles, loaded from two
 * string-array resources, and builds the next fragment in that sequence by reflection. Each
 * fragment it builds receives this manager in its arguments under ARG_KEY, so whatever reads those
 * arguments gets the same sequence back. The manager travels as a Parcelable by writing and
 * reading both lists in the same order. JSON form data is kept in the default SharedPreferences,
 * not in the parcel.
 */
package com.nordenia.networkbuilder.core.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;

public class NavegationManager implements Parcelable {

	public final static String ARG_KEY = "NavegationManager_ARG_KEY";

	private ArrayList<String> fragmentList;
	private ArrayList<String> fragmentTitlesList;

	public NavegationManager(Context context, int fragmentsArrayId,
			int titlesArrayId) {

		String[] fragmentArray = context.getResources().getStringArray(
				fragmentsArrayId);
		String[] fragmentTitlesArray = context.getResources().getStringArray(
				titlesArrayId);
		// Index i of the titles array is the title of fragment i, and getFragmentTitle depends on
		// that alignment.
		this.fragmentList = new ArrayList<String>(Arrays.asList(fragmentArray));
		this.fragmentTitlesList = new ArrayList<String>(
				Arrays.asList(fragmentTitlesArray));
	}

	protected NavegationManager(Parcel in) {
		// Reads the lists in the order writeToParcel writes them; changing one side without the
		// other would swap fragments and titles.
		fragmentList = in.createStringArrayList();
		fragmentTitlesList = in.createStringArrayList();
	}

	public Fragment next(Fragment current, Bundle extras) {

		// A null current starts the flow at index 0; otherwise the next index is one past the
		// current class name. Example: with list [A, B, C] and current B, index 1 gives 2, so C is
		// built; current C gives 3, which fails the size check and returns null.
		int nextIndex = 0;
		if (current != null) {
			int indexOfCurrent = fragmentList.indexOf(current.getClass()
					.getName());
			// A fragment whose class is not in the list yields null instead of restarting the
			// sequence.
			if (indexOfCurrent == -1)
				return null;
			else {
				nextIndex = indexOfCurrent + 1;
			}
		}

		if (fragmentList.size() > nextIndex) {
			
			try {
				
				String fragmentName = fragmentList.get(nextIndex);
				// newInstance needs a public no-argument constructor. A missing class, a class
				// that is not a Fragment, or a null extras bundle ends in the catch, and the
				// method returns null.
				Class<?> fragmentClass = Class.forName(fragmentName);
				Fragment fragment = (Fragment) fragmentClass.newInstance();

				extras.putParcelable(ARG_KEY, this);
				fragment.setArguments(extras);

				return fragment;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public int getTotalElementInFragmentList(){
		
		return fragmentList.size();
	}
	/**
	 * Builds the fragment at an index the caller chooses. An index at or past the end returns
	 * null, and a negative index throws inside the try and also returns null.
	 */
	public Fragment next(Fragment current, int nextIndex, Bundle extras) {

		if (fragmentList.size() > nextIndex) {
			
			try {
				
				String fragmentName = fragmentList.get(nextIndex);
				Class<?> fragmentClass = Class.forName(fragmentName);
				Fragment fragment = (Fragment) fragmentClass.newInstance();

				extras.putParcelable(ARG_KEY, this);
				fragment.setArguments(extras);

				return fragment;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private final static String JSON_DATA_KEY = "jsondata";

	/**
	 * Returns "{}" when nothing has been saved, so callers get an empty JSON object instead of
	 * null.
	 */
	public String getJsonData(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				JSON_DATA_KEY, "{}");
	}

	public void setJsonData(Context context, String jsonData) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString(JSON_DATA_KEY, jsonData);
		// commit writes the value to storage synchronously before returning.
		prefEditor.commit();
	}

	public String getFragmentTitle(Fragment current) {
		// An unknown fragment gives null. A known fragment needs a title at the same index, or get
		// throws.
		int indexOfCurrent = fragmentList.indexOf(current.getClass().getName());
		if (indexOfCurrent == -1)
			return null;
		return fragmentTitlesList.get(indexOfCurrent);
	}

	public static final Parcelable.Creator<NavegationManager> CREATOR = new Parcelable.Creator<NavegationManager>() {
		@Override
		public NavegationManager createFromParcel(Parcel in) {
			return new NavegationManager(in);
		}

		@Override
		public NavegationManager[] newArray(int size) {
			return new NavegationManager[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeStringList(fragmentList);
		parcel.writeStringList(fragmentTitlesList);
	}
}
