/*
 * Steps through sampler-order screens listed by fully qualified class name in a string resource
 * and creates each one by reflection. next and prev find the current fragment by its class name
 * and instantiate the neighbouring entry. The flow's shared JSON is kept in default shared
 * preferences under one fixed key.
 */
package com.nordenia.partyplanning.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PartySamplerOrderNavigationManager {
    private Context context;
    private ArrayList<String> fragmentList;
    private ArrayList<String> fragmentTitlesList;
    private static final String JSON_DATA_KEY = "jsondatasampler";

    /**
     * The two arrays are paired by index, so each title must sit at the same position as its
     * screen's class name.
     */
    public PartySamplerOrderNavigationManager(Context context) {
        this.context = context;
        String[] fragmentArray = this.context.getResources().getStringArray(R.array.partyplanning_sampler_order_fragments);
        String[] fragmentTitlesArray = this.context.getResources().getStringArray(R.array.partyplanning_sampler_order_fragments_titles);
        fragmentList = new ArrayList<>(Arrays.asList(fragmentArray));
        fragmentTitlesList = new ArrayList<>(Arrays.asList(fragmentTitlesArray));
    }


    public Fragment next(Fragment currentFragment) {
        // A null current fragment starts the flow at the first screen. For a current screen at
        // index 2, next returns a new instance of index 3, or null past the end.
        int nextIndex = 0;
        if (currentFragment != null) {
            int indexOfCurrent = fragmentList.indexOf(currentFragment.getClass().getName());
            // A class that is not listed gives null rather than the first screen.
            if (indexOfCurrent == -1) {
                return null;
            }
            nextIndex = indexOfCurrent + 1;
        }
        if (fragmentList.size() > nextIndex) {
            String fragmentName = fragmentList.get(nextIndex);
            try {
                Class<?> fragmentClass = Class.forName(fragmentName);
                // newInstance needs a public no-argument constructor. Any reflection failure is
                // printed, and the method then returns null.
                return (Fragment) fragmentClass.newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public Fragment prev(Fragment currentFragment) {
        // prev(null) also returns the first screen. From index 0, prevIndex becomes -1 and the
        // method returns null.
        int prevIndex = 0;
        if (currentFragment != null) {
            int indexOfCurrent = fragmentList.indexOf(currentFragment.getClass().getName());
            if (indexOfCurrent == -1) {
                return null;
            }
            prevIndex = indexOfCurrent - 1;
        }
        if (prevIndex >= 0) {
            String fragmentName = fragmentList.get(prevIndex);
            try {
                Class<?> fragmentClass = Class.forName(fragmentName);
                return (Fragment) fragmentClass.newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getJsonData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty JSON object when nothing has been stored yet.
        return prefs.getString(JSON_DATA_KEY, "{}");
    }

    public void setJsonData(String jsonData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(JSON_DATA_KEY, jsonData);
        // commit writes synchronously and blocks until the value is saved.
        prefEditor.commit();
    }

    /**
     * currentFragment must be non-null, and an unlisted class gives null.
     */
    public String getFragmentTitle(Fragment currentFragment) {
        int indexOfCurrent = fragmentList.indexOf(currentFragment.getClass().getName());
        if (indexOfCurrent == -1) {
            return null;
        }
        return fragmentTitlesList.get(indexOfCurrent);
    }
}
