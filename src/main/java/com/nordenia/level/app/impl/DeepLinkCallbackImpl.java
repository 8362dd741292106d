/*
 * Turns a shared campaign link into a beneficiary record on the current profile. processContent
 * saves the link's originator, with any OriginatorExtraInfo, as JSON in default shared
 * preferences. A later ShareApp action in requestAction reads that JSON back and passes it, with
 * the action's own extra info, to processBeneficiaries. That method keeps a map of beneficiaries
 * keyed by corporateId in the profile's ShopfactorBeneficiaries extension and adds the originator
 * if it is absent. It then writes the extension and sends the profile update on a background task.
 * requestAction can find an originator only after processContent has stored one.
 */
package com.nordenia.level.app.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.deeplink.DeepLinkCallback;
import com.nordenia.deeplink.entity.Action;
import com.nordenia.deeplink.entity.Beneficiaries;
import com.nordenia.deeplink.entity.Beneficiary;
import com.nordenia.deeplink.entity.Content;
import com.nordenia.deeplink.entity.Originator;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkCallbackImpl implements DeepLinkCallback {

    @Inject
    private Context context;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private MobileLibraryManager mobileLibraryManager;


    @Override
    public void requestActions(List<Action> actions) {
        Log.d("CAMPAIGN", "requestActions");
        for (Action action : actions){

            if (action.action.equals("ShareApp")) {
                break;
            }
        }
    }

    /**
     * Acts only on ShareApp actions. The anonymous and signed-in branches do the same work, and
     * the anonymous one only logs more. A missing or empty OriginatorExtraInfo returns without
     * change. A LeapException or JSONException is printed and then rethrown to the caller.
     */
    @Override
    public void requestAction(Action action) throws Exception {
        Log.d("CAMPAIGN", "requestAction "+ context.toString());
        if (action.action.equals("ShareApp")) {

            Log.d("CAMPAIGN", "requestAction ShareApp");

            try {
                Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
                boolean isAnonymous = profile.anonymousId != null && !profile.anonymousId.equals("");

                if (isAnonymous) {
                    String extraInfo = (String) action.parameters.get("OriginatorExtraInfo");

                    if (extraInfo == null || extraInfo.isEmpty()) {
                        return;
                    }

                    Log.d("CAMPAIGN", "requestAction ShareApp OriginatorExtraInfo " + extraInfo);


                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    // This is null when processContent has stored no originator. Gson then returns
                    // a null Originator, and processBeneficiaries changes nothing.
                    String json = settings.getString("LINK_ORIGINATOR_JSON", null);

                    Log.d("CAMPAIGN", "requestAction ShareApp originatorJson "+json);

                    Gson g = new Gson();
                    Originator o = g.fromJson(json, Originator.class);
                    this.processBeneficiaries(o, extraInfo);

                } else {
                    String extraInfo = (String) action.parameters.get("OriginatorExtraInfo");

                    if (extraInfo == null || extraInfo.isEmpty()) {
                        return;
                    }
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String json = settings.getString("LINK_ORIGINATOR_JSON", null);

                    Gson g = new Gson();
                    Originator o = g.fromJson(json, Originator.class);
                    this.processBeneficiaries(o, extraInfo);
                }
            } catch (LeapException ex) {
                ex.printStackTrace();
                throw ex;
            } catch (JSONException e) {
                e.printStackTrace();
                throw e;
            }

            Log.d("CAMPAIGN", "requestAction ShareApp Done!");
        }
    }

    @Override
    public void processError(String error) {

    }

    /**
     * For each ShareApp action, copies its OriginatorExtraInfo into the originator and saves the
     * originator as JSON under LINK_ORIGINATOR_JSON, replacing any earlier one. commit() writes
     * synchronously, so the value is stored before this method returns.
     */
    @Override
    public void processContent(Content content) {

        Log.d("CAMPAIGN", "processContent "+ context.toString());

        for (Action action : content.actions){

            if (action.action.equals("ShareApp")) {

                Log.d("CAMPAIGN", "processContent action ShareApp");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                Log.d("CAMPAIGN", "processContent action ShareApp "+ prefs.getString("LINK_ORIGINATOR_JSON", null));

                Gson g = new Gson();
                if(action.parameters.containsKey("OriginatorExtraInfo")){
                    // The parameter is stored through toString(), so requestAction can later read
                    // it back as the extra info string.
                    content.originator.extras = action.parameters.get("OriginatorExtraInfo").toString();
                }

                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString("LINK_ORIGINATOR_JSON", g.toJson(content.originator));
                prefEditor.commit();

                Log.d("CAMPAIGN", "processContent action ShareApp Done! "+ prefs.getString("LINK_ORIGINATOR_JSON", null));
            }
        }
    }




    /**
     * Adds each originator only once. An existing beneficiary under the same corporateId leaves
     * the profile untouched, and a null originator does nothing at all.
     */
    private void processBeneficiaries(Originator originator, String extraInfoAsJson ) throws LeapException, JSONException {
        Gson g = new Gson();

        ProfileServiceImpl profileService = (ProfileServiceImpl)mobileLibraryManager.getProfileService();
        Profile profile = profileService.getCurrentProfile();

        // Get beneficiaries from profile and add this one if its not there.

        ExtensionVO ve = this.authenticatorService.getExtension(profile, "ShopfactorBeneficiaries");
        if (ve == null) {
            // A missing extension is created with a null value, which leads to an empty map below.
            ve = authenticatorService.createExtension("ShopfactorBeneficiaries", "String", null);
        }
        if (ve != null) {
            String beneficiariesJson = ve.getValue();
            HashMap<String, Beneficiary> beneficiaries;
            if (beneficiariesJson == null) {
                beneficiaries = new HashMap<>();
            } else {
                beneficiaries = g.fromJson(beneficiariesJson, Beneficiaries.class);
            }

            Beneficiary beneficiary = null;
            if (originator != null) {
                beneficiary = beneficiaries.get(originator.corporateId);
            }
            if (beneficiary == null && originator != null) {
                beneficiary = new Beneficiary();

                // extraInfoAsJson must be a JSON object that holds Username and Type, since
                // getString throws JSONException when a key is missing. The Customer type also
                // needs SponsorUserName, SponsorId and SponsorFullName.
                JSONObject jsonOriginator = new JSONObject(extraInfoAsJson);

                beneficiary.corporateId = originator.corporateId;
                beneficiary.firstName = originator.firstName;
                beneficiary.lastName = originator.lastName;
                beneficiary.email = originator.email;
                beneficiary.username = jsonOriginator.getString("Username");
                beneficiary.type = jsonOriginator.getString("Type");
                if (beneficiary.type.equals("Customer")) {
                    beneficiary.sponsorUserName = jsonOriginator.getString("SponsorUserName");
                    beneficiary.sponsorId = jsonOriginator.getString("SponsorId");
                    beneficiary.sponsorFullName = jsonOriginator.getString("SponsorFullName");
                    // The arrival time is recorded only for Customer beneficiaries, as
                    // Date.toString text in the device's default time zone.
                    beneficiary.dateLinkArrived = new Date().toString();
                }

                beneficiaries.put(originator.corporateId, beneficiary);

                // Save beneficiaries
                ve = this.authenticatorService.createExtension("ShopfactorBeneficiaries", "String", g.toJson(beneficiaries));
                profile.writeExtension((Extension) ve);

                UpdateShopfactorBeneficiariesTask updateShopfactorBeneficiariesTask = new UpdateShopfactorBeneficiariesTask();
                updateShopfactorBeneficiariesTask.execute(profile);
            }
        }
    }

    /**
     * Sends the updated profile off the main thread. A LeapException is kept rather than thrown,
     * and onPostExecute prints it on the main thread.
     */
    private class UpdateShopfactorBeneficiariesTask extends AsyncTask<Profile, Void, Void> {
        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            exception = null;
        }

        @Override
        protected Void doInBackground(Profile... params) {

            try {
                // Update profile
                ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                profileService.updateProfile(params[0]);

            } catch (LeapException ex) {
                this.exception = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (this.exception != null) {
                this.exception.printStackTrace();
            }
        }
    }
}
