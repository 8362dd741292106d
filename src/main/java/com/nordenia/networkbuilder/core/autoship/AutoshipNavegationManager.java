/*
 * Moves through a chain of fragments whose order and titles come from two parallel string-array
 * resources. It also keeps the wizard's JSON state in the default shared preferences. next finds
 * the current fragment's class name in the list and creates the following class by reflection.
 * getFragmentTitle reads the title at the same index.
 */
package com.nordenia.networkbuilder.core.autoship;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class AutoshipNavegationManager {

    private static final String JSON_DATA_KEY = "jsondata";

    public static final String AUTOSHIP_ORDERS_TAG = "AUTOSHIP_ORDERS_TAG";
    public static final String PLACE_AUTOSHIP_TAG = "PLACE_AUTOSHIP_TAG";
    public static final String PLACE_AUTOSHIP_TOTALS_TAG = "TOTALS";

    private Context context;
    private ArrayList<String> fragmentList;
    private ArrayList<String> fragmentTitlesList;

    public AutoshipNavegationManager(Context context) {
        this.context = context;
        // The two arrays are matched by index. Each fragment class name needs a title at the same
        // position.
        String[] fragmentArray = this.context.getResources().getStringArray(R.array.autoship_fragments);
        String[] fragmentTitlesArray = this.context.getResources().getStringArray(R.array.autoship_fragments_titles);;
        this.fragmentList = new ArrayList<String>(Arrays.asList(fragmentArray));
        this.fragmentTitlesList = new ArrayList<String>(Arrays.asList(fragmentTitlesArray));
    }

    public Fragment next(Fragment current)  throws ClassNotFoundException, InstantiationException, IllegalAccessException, JSONException {
        Fragment fragment = null;
        int i = 0;
        if (current != null) {
            // The lookup compares fully qualified class names, so a subclass or renamed class is
            // not found.
            i = fragmentList.indexOf(current.getClass().getName());
            if(i==-1) {
                return fragment;
            }
            i++;
        }
        // A null current fragment starts at index 0. With three entries, current at index 2 gives
        // i = 3, and since 3 is not less than the size, the result is null, which ends the chain.
        if(fragmentList.size() > i) {
            String fragmentName = fragmentList.get(i);
            Class<?> fragmentClass = Class.forName(fragmentName);
            // The class needs an accessible no-argument constructor. Reflection failures reach the
            // caller as the declared exceptions.
            fragment = (Fragment)fragmentClass.newInstance();
        }
        return fragment;
    }

    public String getJsonData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "{}" when no JSON has been stored yet.
        return prefs.getString(JSON_DATA_KEY,"{}");
    }

    public void setJsonData(String jsondata) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_DATA_KEY,jsondata);
        // commit writes synchronously and blocks the calling thread until the write finishes.
        prefEditor.commit();
    }

    public String getFragmentTitle(Fragment current) {
        // current must be non-null. A class not in the list returns null instead of a title.
        int i = fragmentList.indexOf(current.getClass().getName());;
        if(i==-1) {
            return null;
        }
        return fragmentTitlesList.get(i);
    }
}
