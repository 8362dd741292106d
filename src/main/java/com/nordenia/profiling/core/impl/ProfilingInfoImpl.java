/*
 * Converts profiling data between three forms: the comma-separated "name=value" text reported by
 * the page, the ProfilingDetail object, and the outgoing URL query string or Gson JSON request.
 * getProfilingDetails is the parser that getCustomProfileJson reuses, and append builds the query
 * string pair by pair. setPopupMenu must run before onProfilingButtonClick, because the click
 * reads the context and profile name it stores. Classification strings are matched
 * case-insensitively to pick a details page, which in turn picks a colour badge.
 */
package com.nordenia.profiling.core.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.google.gson.Gson;
import com.nordenia.profiling.core.entity.CustomProfile;
import com.nordenia.profiling.core.entity.Preference;
import com.nordenia.profiling.core.entity.ProfilingDetail;
import com.nordenia.profiling.core.entity.responses.CustomProfileResponse;
import com.nordenia.profiling.core.interfaces.ProfilingInfoInterface;
import com.nordenia.profiling.ui.fragment.ProfilingFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

import java.util.Locale;
import java.util.Map;

/**
 * Profiling (taste profile) helpers. The profiling page reports a profile as comma-separated
 * "name=value" pairs: profileId and email, Classification and Aspiration, and the answered
 * preferences. The profile button offers to view or to redo the profile of the user or of a cart.
 */
public class ProfilingInfoImpl implements ProfilingInfoInterface {
    private static final String KEY_PROFILE_ID = "profileId";
    private static final String KEY_EMAIL = "email";

    private Context context;
    private String profileName;

    @Override
    public void setPopupMenu(Context context, String profileName, boolean useCurrentProfile) {
        this.context = context;
        // A null profileName stands for the current user's profile; it reaches ProfilingFragment
        // both as the "has a name" flag and as the name itself.
        this.profileName = useCurrentProfile ? null : profileName;
    }

    @Override
    public void onProfilingButtonClick(View view) {
        PopupMenu menu = new PopupMenu(context, view);
        menu.getMenu().add(0, 1, 0, R.string.profiling__view_profile);
        menu.getMenu().add(0, 2, 1, R.string.profiling__edit_profile);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Item id 1 is the view entry, so the first argument is true for viewing and false
                // for redoing. context must be a BaseFragmentActivity, or the cast throws
                // ClassCastException.
                ProfilingFragment fragment = ProfilingFragment.newInstance(item.getItemId() == 1, profileName != null, false, profileName);
                ((BaseFragmentActivity) context).addFragment2(fragment);
                return true;
            }
        });
        menu.show();
    }

    /** The details page of a known classification (lower case), else null. */
    @Override
    public String getProfileClassification(String classification) {
        if (classification == null) {
            return null;
        }
        // Upper-casing lets any mix of case match the constants, and the match comes back
        // lower-cased. Locale.US keeps the case mapping independent of the device language; a
        // Turkish locale, for instance, maps "i" to a dotted capital.
        String upper = classification.toUpperCase(Locale.US);
        if (upper.equals(CLASSIFICATION_SWEET) || upper.equals(CLASSIFICATION_HYPERSENSITIVE)
                || upper.equals(CLASSIFICATION_TOLERANT) || upper.equals(CLASSIFICATION_SENSITIVE)) {
            return upper.toLowerCase(Locale.US);
        }
        return null;
    }

    /** Each classification has its colour badge; no classification shows grey. */
    @Override
    public Drawable getProfileClassificationIcon(Context context, String classification) {
        String page = getProfileClassification(classification);
        // Grey stays when getProfileClassification returns null, that is for a null or unknown
        // classification, because no branch then matches.
        int color = Color.GRAY;
        if ("sweet".equals(page)) {
            color = Color.rgb(233, 30, 99);
        } else if ("hypersensitive".equals(page)) {
            color = Color.rgb(244, 67, 54);
        } else if ("tolerant".equals(page)) {
            color = Color.rgb(76, 175, 80);
        } else if ("sensitive".equals(page)) {
            color = Color.rgb(255, 152, 0);
        }
        return new ColorDrawable(color);
    }

    @Override
    public String getProfilingURLParameters(ProfilingDetail profilingDetail) {
        StringBuilder parameters = new StringBuilder();
        // Email comes first, then profileId, then the preferences in the map's iteration order.
        // The profile map (Classification, Aspiration) is not sent. With email "a b" and id "7"
        // this gives "email=a%20b&profileId=7".
        append(parameters, KEY_EMAIL, profilingDetail.email);
        append(parameters, KEY_PROFILE_ID, profilingDetail.profileId);
        for (Map.Entry<String, String> preference : profilingDetail.preferences.entrySet()) {
            append(parameters, preference.getKey(), preference.getValue());
        }
        return parameters.toString();
    }

    @Override
    public ProfilingDetail getProfilingDetails(String profilingDetails) {
        ProfilingDetail detail = new ProfilingDetail();
        // Each comma-separated piece is one pair. A piece with no '=', or starting with '=', has
        // no name and is skipped. Only the first '=' splits, so "note=a=b" yields the value "a=b".
        for (String pair : profilingDetails.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            // Names and values are trimmed, so " profileId = 12" parses as profileId "12".
            String name = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (name.equals(KEY_PROFILE_ID)) {
                detail.profileId = value;
            } else if (name.equals(KEY_EMAIL)) {
                detail.email = value;
            } else if (name.equals(KEY_CLASSIFICATION) || name.equals(KEY_ASPIRATION)) {
                detail.profile.put(name, value);
            } else {
                detail.preferences.put(name, value);
            }
        }
        return detail;
    }

    /** The PPCustomizeProfile request for a profile reported by the page. */
    @Override
    public String getCustomProfileJson(String profileId) {
        // The argument is the full page text, not a bare id. It is parsed, and only profileId,
        // email and the preferences reach the request.
        ProfilingDetail detail = getProfilingDetails(profileId);
        CustomProfile customProfile = new CustomProfile();
        customProfile.ProfileId = detail.profileId;
        customProfile.Email = detail.email;
        for (Map.Entry<String, String> preference : detail.preferences.entrySet()) {
            customProfile.Preferences.add(new Preference(preference.getKey(), preference.getValue()));
        }
        return new Gson().toJson(customProfile);
    }

    @Override
    public ProfilingDetail getProfilingDetal(CustomProfileResponse customProfileResponse, String email) {
        ProfilingDetail detail = new ProfilingDetail();
        detail.profileId = customProfileResponse.ProfileId;
        detail.email = email;
        for (Preference preference : customProfileResponse.Preferences) {
            detail.preferences.put(preference.Name, preference.Value);
        }
        // Uses the same keys the parser uses, so details built from a server answer and from page
        // text look alike to callers; the email comes from the caller.
        detail.profile.put(KEY_CLASSIFICATION, customProfileResponse.Classification);
        detail.profile.put(KEY_ASPIRATION, customProfileResponse.Aspiration);
        return detail;
    }

    private static void append(StringBuilder parameters, String name, String value) {
        if (value == null) {
            return;
        }
        // The separator goes only between kept pairs, so the first kept pair has no leading '&'
        // even when earlier values were null and skipped.
        if (parameters.length() > 0) {
            parameters.append('&');
        }
        parameters.append(Uri.encode(name)).append('=').append(Uri.encode(value));
    }
}
