package com.nordenia.partyplanning.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.ui.checkout.PartyCartUtils;
import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Walks the party-closing screens in the order of a string array of fragment class names; the
 * titles array uses the same order. The closing data travels between the screens as JSON in the
 * default preferences.
 */
public class PartyClosingNavigationManager {
    private Context context;
    private ArrayList<String> fragmentList;
    private ArrayList<String> fragmentTitlesList;
    private static final String JSON_DATA_KEY = "jsondataclosing";

    public PartyClosingNavigationManager(Context context) {
        this.context = context;
        fragmentList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.partyplanning_party_closing_fragments)));
        fragmentTitlesList = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.partyplanning_party_closing_fragments_titles)));
    }

    /**
     * A null fragment yields the first screen; the last screen, or a fragment not in the list,
     * yields null.
     */
    public Fragment next(Fragment currentFragment) {
        int nextIndex = 0;
        if (currentFragment != null) {
            int indexOfCurrent = fragmentList.indexOf(currentFragment.getClass().getName());
            if (indexOfCurrent == -1) {
                return null;
            }
            nextIndex = indexOfCurrent + 1;
        }
        if (fragmentList.size() > nextIndex) {
            try {
                return (Fragment) Class.forName(fragmentList.get(nextIndex)).newInstance();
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

    /**
     * Starts the closing data of a party from what the device holds: the host and host cart its
     * party row names (the first screen reads both), and for a closed party the checkout data its
     * host cart keeps.
     */
    public void start(long partyId, boolean partyClosed, MobileLibraryManager mobileLibraryManager) {
        String subscriberId = "";
        try {
            subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        Consumer host = PartyCartUtils.getHostData(String.valueOf(partyId), "0", subscriberId, context);
        CheckOutPojo data = partyClosed ? PartyCartUtils.getPartyClosedData(context, host.cartId) : new CheckOutPojo();
        data.cartId = host.cartId;
        data.party.HostOrder.Customer = host;
        setJsonData(new Gson().toJson(data));
    }

    public String getJsonData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(JSON_DATA_KEY, "{}");
    }

    public void setJsonData(String jsonData) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(JSON_DATA_KEY, jsonData).commit();
    }

    public String getFragmentTitle(Fragment currentFragment) {
        int indexOfCurrent = fragmentList.indexOf(currentFragment.getClass().getName());
        if (indexOfCurrent == -1) {
            return null;
        }
        return fragmentTitlesList.get(indexOfCurrent);
    }
}
