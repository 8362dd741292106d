package com.nordenia.partyplanning.core.checkout;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the checkout steps from two string-array resources, fragment class names and titles,
 * matched by index. Both arrays need the same order and length.
 */
public class CheckOutNavigationManager {
    private ArrayList<String> mFragmentList;
    private ArrayList<String> mFragmentTittleList;
    private Context mContext;

    /**
     * Checkout JSON is shared between steps through default SharedPreferences under this key.
     */
    private static final String JSON_DATA_KEY = "jsondata";

    public CheckOutNavigationManager(Context context) {

        mContext = context;

        String[] fragmentArray = context.getResources().getStringArray(R.array.cashcarry_check_out_fragments);
        String[] fragmentTitlesArray = context.getResources().getStringArray(R.array.cashcarry_check_out_fragments_titles);

        mFragmentList = new ArrayList<String>(Arrays.asList(fragmentArray));
        mFragmentTittleList = new ArrayList<String>(Arrays.asList(fragmentTitlesArray));
    }

    /**
     * Get json data
     *
     * @return json data
     */
    public String getJsonData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns "{}" when nothing is stored, so callers always get a JSON object to parse.
        return prefs.getString(JSON_DATA_KEY, "{}");
    }

    /**
     * Set json data
     *
     * @param jsonData json data
     */
    public void setJsonData(String jsonData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_DATA_KEY, jsonData);
        // apply() writes to disk in the background; reads in the same process see the new value at
        // once.
        prefEditor.apply();
    }

    /**
     * Get the set title of the fragment corresponding to this step
     *
     * @param currentPosition - current step
     * @return the set title of the current fragment
     */
    public String getFragmentTitle(int currentPosition) {
        // Positions outside the titles array throw IndexOutOfBoundsException.
        return mFragmentTittleList.get(currentPosition);
    }

    /**
     * Get the fragment at the given position
     *
     * @return a new instance of the fragment, or null if it cannot be instantiated
     */
    Fragment getFragmentPosition(int position) {

        String fragmentName = mFragmentList.get(position);

        try {
            // Each entry must be the fully qualified name of a Fragment with a public no-argument
            // constructor. Otherwise the stack trace is printed and null is returned.
            Class<?> fragmentClass = Class.forName(fragmentName);
            return (Fragment) fragmentClass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Check if this is the last fragment
     *
     * @param position - current step
     * @return true if current fragment is last on the list
     */
    boolean isLastFragment(int position) {
        // Valid positions run 0 to size-1, so this is true only when position is one past the last
        // step.
        return mFragmentList.size() == position;
    }

    /**
     * Get the number of steps
     *
     * @return the number of step to complete the order process
     */
    public int size() {
        return mFragmentList.size();
    }
}
