/*
 * Steps through a checkout flow whose screens are Fragment class names listed in a string array
 * resource, and shares JSON data between those screens through the default shared preferences.
 * mCurrentPosition is a 1-based step counter: nextFragment and backFragment move it, push it to a
 * ProgressView and notify a listener with the 0-based index and whether the step is the first or
 * the last. setProgressViewCheckout must be called before either move method, because setProgress
 * uses the view without a null check.
 */
package com.nordenia.partyplanning.ui.checkout;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.ProgressView;

import java.util.ArrayList;
import java.util.Arrays;

class HostCartCheckOutNavigationManager {

    public static final String JSON_DATA_KEY = "json_data";
    public static final String EXTRA_DATA = "extraData";
    private ArrayList<String> mFragmentList;
    private ArrayList<String> mFragmentTittleList;
    /**
     * Starts at 1 so the progress view shows the first step; subtract 1 to get an index into the
     * fragment lists.
     */
    private int mCurrentPosition = 1;
    private ProgressView mProgressViewCheckout;
    private Context mContext;

    private OnProgressChangedListener onProgressChangedListener;

    HostCartCheckOutNavigationManager(Context mContext) {
        this.mContext = mContext;
        // Each entry must be a fully qualified Fragment class name, because getFragmentPosition
        // loads it by reflection.
        String[] arrayFragments = mContext.getResources().getStringArray(R.array.partyplanning_party_checkout_fragments);
        String[] arrayFragmentsTitles = mContext.getResources().getStringArray(R.array.partyplanning_party_closing_fragments_titles);
        mFragmentList = new ArrayList<>(Arrays.asList(arrayFragments));
        mFragmentTittleList = new ArrayList<>(Arrays.asList(arrayFragmentsTitles));
    }

    void setProgressViewCheckout(ProgressView progressViewCheckout) {
        mProgressViewCheckout = progressViewCheckout;
        mProgressViewCheckout.setProgress(mCurrentPosition);
    }

    void setOnProgressChangedListener(OnProgressChangedListener onProgressChangedListener) {
        this.onProgressChangedListener = onProgressChangedListener;
    }

    public String getJsonData() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns an empty JSON object when nothing has been stored yet.
        return defaultSharedPreferences.getString(JSON_DATA_KEY, "{}");
    }

    public void setJsonData(String data) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefEditor = defaultSharedPreferences.edit();
        prefEditor.putString(JSON_DATA_KEY, data);
        // apply() writes to disk in the background; a getJsonData call right after still sees the
        // new value in memory.
        prefEditor.apply();
    }

    public String getFragmentTitle(int currentPosition){
        return mFragmentTittleList.get(currentPosition);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Fragment getFragmentPosition(int position) {
        Fragment fragment = null;

        String fragmentName = mFragmentList.get(position);
        try {
            Class<?> fClass = Class.forName(fragmentName);
            fragment = (Fragment) fClass.newInstance();

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    public void nextFragment() {
        // No bound check here: the counter can move past the list size or below 1 if callers do
        // not use the flags passed to the listener.
        mCurrentPosition++;
        setProgress();
    }

    void backFragment() {
        mCurrentPosition--;
        setProgress();
    }

    private void setProgress() {
        mProgressViewCheckout.setProgress(mCurrentPosition);
        mProgressViewCheckout.invalidate();
        if (onProgressChangedListener != null) {
            // Example with three fragments: after two nextFragment calls the counter is 3, so the
            // listener gets index 2, last true and first false.
            onProgressChangedListener.onProgressChanged(mCurrentPosition - 1, isLastFragment(), isFirstFragment());
        }
    }

    private boolean isLastFragment() {
        return mFragmentList.size() == mCurrentPosition;
    }

    private boolean isFirstFragment() {
        return (mCurrentPosition - 1) == 0;
    }

    interface OnProgressChangedListener {
        void onProgressChanged(int currentPosition, boolean isLastFragment, boolean isFirstFragment);
    }


}
