/*
 * Lets the user pick which affiliates they belong to and saves the choice as clearance
 * assignments. When the view is created, the offered affiliates are read from the
 * CAMPAIGN_LIST_JSON preference. Those whose realm already has a clearance are put in the selected
 * list and flagged before the adapter is built. Taps add to the selection up to a configured
 * maximum, and the adapter's delete callback removes entries by realm. The save button runs
 * SubscribeTask, which sends Assign or Remove for every offered affiliate and then updates the
 * stored home campaign. Realm strings serve as identity throughout, and anonymous unidentified
 * users may be sent to SettingsActivity first.
 */
package com.nordenia.shopfactor.settings;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.shopfactor.data.AffiliateResponse;
import com.nordenia.shopfactor.ui.adapter.CampaingSeveralAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

public class CampaingFragment extends BaseFragment {

    private static final int REQUEST_CODE = 12345;

    /**
     * Every affiliate offered on screen; it is replaced in onViewCreated by the list parsed from
     * preferences, and the adapter is built on that same list.
     */
    public List<Affiliate> affiliates = new ArrayList<Affiliate>();

    private ListView campaingsListView;

    @Inject
    private Application application;

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private SettingsManager sm;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private AccountService myAccountModule;

    @Inject(optional = true)
    private LFCampaignData campaignData;

    /**
     * Affiliates chosen so far, compared only by Realm; it starts from the authenticator's
     * clearances and is what SubscribeTask submits.
     */
    private AffiliateResponse selectedAffiliatesResponse;

    private CampaingSeveralAdapter campaingAdapter;
    /**
     * Upper limit on selections, read from the STENCIL_MAX_CAMPAING integer resource.
     */
    private int maxCampaing;
    private Button saveBtn;
    /**
     * The first affiliate the user adds on this screen, cleared when that realm is deleted;
     * SubscribeTask makes it the home campaign when it is set.
     */
    private Affiliate fisrtAffiliate;

    /**
     * When true, an anonymous user without identification may still choose affiliates instead of
     * being sent to SettingsActivity.
     */
    private boolean allowCampaignOnAnonymousUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        allowCampaignOnAnonymousUser = getResources().getBoolean(R.bool.STENCIL_ALLOW_ANONYMOUS_AFFILIATES);
        return inflater.inflate(R.layout.shopfactor__fragment_settings_campaign, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getActivity();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        selectedAffiliatesResponse = new AffiliateResponse(); // select by user
        // Realms the account already holds clearances for seed the selection before the user
        // touches anything.
        selectedAffiliatesResponse.Affiliates = authenticatorService.getAffiliatesFromClearances(); // selected by clearances
        String campaingJson = pref.getString("CAMPAIGN_LIST_JSON", "{}");
        affiliates = gson.fromJson(campaingJson, AffiliateResponse.class).Affiliates;
        maxCampaing = application.getResources().getInteger(R.integer.STENCIL_MAX_CAMPAING);

        fisrtAffiliate = null;

        campaingsListView = (ListView) view.findViewById(R.id.shopfactor__campaing_list);
        // loadClearance fills the selection that mergeAffiliates reads, so their order matters,
        // and both finish before the adapter sees the list.
        loadClearance();
        mergeAffiliates();

        campaingAdapter = new CampaingSeveralAdapter(getActivity(), R.layout.shopfactor__schools_item, android.R.id.text1, affiliates);
        campaingAdapter.setOnDeleteCampaingListener(onDeleteCampaingListener);
        campaingsListView.setAdapter(campaingAdapter);
        campaingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listViewSelect = (ListView) parent;
                Affiliate affiliateSelect = ((CampaingSeveralAdapter) listViewSelect.getAdapter()).getItem(position);

                // A second tap on a selected row does not unselect it; removal happens only
                // through the adapter's delete callback.
                if (!existCampaing(affiliateSelect)) {

                    //validate if campaing can or can't selected
                    int quantitySelectCampaing = selectedAffiliatesResponse.Affiliates.size();

                    if (quantitySelectCampaing == 0){
                        saveBtn.setEnabled(false);
                    }else{
                        saveBtn.setEnabled(true);
                    }

                    if (quantitySelectCampaing >= maxCampaing) {

                        String messageError = getResources().getString(R.string.stencil__myaccount_campaing_selection, Utils.numberToWord(maxCampaing));
                        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error), messageError, getString(android.R.string.ok), null, null);
                        showDialogOnTop(myAlertDialogFragment);

                    } else {
                        // Adding to the selection, enabling save and toggling the row happen
                        // together so the list, the button and the selection stay in step.
                        selectedAffiliatesResponse.Affiliates.add(affiliateSelect);
                        saveBtn.setEnabled(true);
                        ((CampaingSeveralAdapter) listViewSelect.getAdapter()).toogleSelected(position);
                        ((CampaingSeveralAdapter) listViewSelect.getAdapter()).notifyDataSetChanged();

                        // Only the first pick is remembered; later additions do not replace it.
                        if(fisrtAffiliate ==null) {
                            fisrtAffiliate = affiliateSelect;
                        }
                    }


                } else {
                    Toast.makeText(getActivity(), getString(R.string.stencil__school_selected), Toast.LENGTH_LONG).show();
                }

            }
        });

        // The item listener reads saveBtn only when a row is tapped, and by then this assignment
        // has run.
        saveBtn = (Button) view.findViewById(R.id.stencil__campaing_save_button);



       // Save starts disabled when the clearances gave no selection.
       if (selectedAffiliatesResponse.Affiliates.size() == 0){
           saveBtn.setEnabled(false);
       }else{
           saveBtn.setEnabled(true);
       }

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save is refused with an alert when nothing is selected, which can happen after
                // deletions.
                if (selectedAffiliatesResponse.Affiliates.size() < 1) {

                    String messageError = getResources().getString(R.string.stencil__myaccount_campaing_error_one);
                    MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error), messageError, getString(android.R.string.ok), null, null);
                    showDialogOnTop(myAlertDialogFragment);

                } else {
                    // Constructing SubscribeTask starts it, so no separate execute call follows.
                    new SubscribeTask(context);
                }
            }
        });


        // Identification is forced only when the user is anonymous, has no stored anonymous info,
        // has no AnonymousUserInfo extension on the current profile, and anonymous affiliates are
        // not allowed.
        final String userInfo = sm.getAnonymousUserInfo();

        if(authenticatorService.isAnonymousUser() && userInfo == null){

            ExtensionVO anonymousUserInfoExtension = null;
            // A failed profile lookup leaves the extension null, which counts the same as a
            // missing one.
            try {
                final Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
                anonymousUserInfoExtension= authenticatorService.getExtension(profile, "AnonymousUserInfo");

            } catch (LeapException e) {
                e.printStackTrace();
            }

            if(anonymousUserInfoExtension == null && !allowCampaignOnAnonymousUser){
                //Forcing the user to be identified
                final Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any canceled result, whatever the request code, pops this fragment, so leaving
        // SettingsActivity without identifying also leaves this screen.
        if(resultCode == Activity.RESULT_CANCELED){
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        String title = getResources().getString(R.string.stencil__item_brand);
        // The back arrow in the custom action bar pops this fragment without saving anything.
        ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, "", R.drawable.ic_previous, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        }, getActivity());
    }

    /**
     * Adds each offered affiliate whose realm appears among the account's clearances, skipping
     * realms already selected. For example, clearances for realms A and C, offered A, B, C, and an
     * empty selection give a selection of A and C. If reading clearances throws, the empty list
     * built above is used and nothing is added.
     */
    private void loadClearance() {
        ClearanceLevelVOList clearances = new ClearanceLevelVOList();
        try {
            clearances = authenticatorService.getClearances();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (Affiliate affiliate : affiliates) {
            for (ClearanceLevelVO clearance : clearances) {
                if (clearance.realm.equals(affiliate.Realm)) {
                    boolean exitAffiliate = false;
                    for (Affiliate selectAffiliate : selectedAffiliatesResponse.Affiliates) {
                        if (selectAffiliate.Realm.equals(affiliate.Realm)) {
                            exitAffiliate = true;
                            break;
                        }
                    }
                    if (!exitAffiliate) {
                        selectedAffiliatesResponse.Affiliates.add(affiliate);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the selected flag on each offered affiliate whose realm is in the selection; this
     * method only sets flags and never clears them.
     */
    private void mergeAffiliates() {
        for (Affiliate affiliate : affiliates) {
            for (Affiliate selectAffiliate : selectedAffiliatesResponse.Affiliates) {
                if (selectAffiliate.Realm.equals(affiliate.Realm)) {
                    affiliate.selected = true;
                }
            }
        }
    }

    /**
     * A delete removes the realm from the selection and forgets the first pick if it had that
     * realm; the alert callback shows the select-brand error.
     */
    CampaingSeveralAdapter.OnDeleteCampaingListener onDeleteCampaingListener = new CampaingSeveralAdapter.OnDeleteCampaingListener() {
        @Override
        public void onCampaingDelete(Affiliate affiliateDelete) {
            deleteCampaing(affiliateDelete);
            if (fisrtAffiliate != null && fisrtAffiliate.Realm.equals(affiliateDelete.Realm)) {
                fisrtAffiliate = null;
            }
        }

        @Override
        public void showDialogAlert() {
            String messageError = getResources().getString(R.string.stencil__dialog_select_brand);
            MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error), messageError, getString(android.R.string.ok), null, null);
            showDialogOnTop(myAlertDialogFragment);

        }
    };

    /**
     * Builds one entry per offered affiliate, not only the selected ones, so unselected realms are
     * explicitly removed. With A, B, C offered and B selected, the result is A Remove, B Assign, C
     * Remove, each with Ring "0".
     */
    private JSONArray createClarencesJsonArray() throws JSONException {

        JSONArray jsonClearances = new JSONArray();

        for (Affiliate allAffiliate : affiliates) {
            boolean selectAffiliate = false;
            for (Affiliate affiliate : selectedAffiliatesResponse.Affiliates) {
                if (allAffiliate.Realm.equals(affiliate.Realm)) {
                    selectAffiliate = true;
                    break;
                }
            }

            JSONObject jsonClearance = new JSONObject();
            jsonClearance.put("Realm", allAffiliate.Realm);
            jsonClearance.put("Ring", "0");
            if (selectAffiliate) {
                jsonClearance.put("Action", "Assign");
            } else {
                jsonClearance.put("Action", "Remove");
            }
            jsonClearances.put(jsonClearance);
        }

        return jsonClearances;
    }

    /**
     * Matches by Realm rather than object identity, since the selection also holds objects
     * returned by the authenticator.
     */
    private boolean existCampaing(Affiliate affiliateSelect) {
        boolean exist = false;

        for (Affiliate affiliate : selectedAffiliatesResponse.Affiliates) {
            if (affiliateSelect.Realm.equals(affiliate.Realm)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * Removes selected entries whose realm matches the given affiliate.
     */
    private boolean deleteCampaing(Affiliate affiliateDelete) {
        boolean exist = false;

        for (int index = 0; index < selectedAffiliatesResponse.Affiliates.size(); index++) {
            if (affiliateDelete.Realm.equals(selectedAffiliatesResponse.Affiliates.get(index).Realm)) {
                selectedAffiliatesResponse.Affiliates.remove(index);
            }
        }
        return exist;
    }

    /**
     * Saves the selection on a background thread and, on success, updates the home campaign before
     * leaving the screen.
     */
    private class SubscribeTask extends RoboAsyncTask<String> {
        private DialogFragment progress;

        public SubscribeTask(Context context) {
            super(context);
            // Creating the task runs its future on a fresh single-thread executor; shutdown only
            // stops new submissions, so the submitted run still completes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(future());
            executor.shutdown();
        }

        @Override
        public String call() throws Exception {
            MyData response;
            // The account's e-mail and its first and last name, joined by one space, are sent
            // along with the clearance array.
            response = myAccountModule.getMyData();
            authenticatorService.setupClearances(response.email, response.firstName + " " + response.lastName, createClarencesJsonArray());
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown before call runs and is dismissed in both outcome
            // callbacks.
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);

        }

        @Override
        protected void onSuccess(String msg) {


            // A first pick made on this screen always becomes the home campaign, stored both as
            // the CAMPAIGN_HOME realm and as campaign JSON.
            if (fisrtAffiliate != null) {

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sharedPrefs.edit().putString("CAMPAIGN_HOME", fisrtAffiliate.Realm).commit();
                campaignData.saveCampaignJson(gson.toJson(fisrtAffiliate));


            } else {
                // Without a new pick, the stored home campaign is kept if its realm is still
                // selected; otherwise the first selected affiliate replaces it. For example,
                // stored realm B with selection A, C makes A the home. An empty stored realm
                // leaves things unchanged, and any exception here is printed and ignored.
                boolean existAffiliateSelect = false;

                try {
                    String campaingSelect = campaignData.getCampaignValue("Realm");

                    if (!campaingSelect.isEmpty()) {
                        for (Affiliate sAffiliate : selectedAffiliatesResponse.Affiliates) {
                            if (sAffiliate.Realm.equals(campaingSelect)) {
                                existAffiliateSelect = true;
                                break;
                            }
                        }

                        if (!existAffiliateSelect) {
                            Affiliate affiliate = selectedAffiliatesResponse.Affiliates.get(0);

                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            sharedPrefs.edit().putString("CAMPAIGN_HOME", affiliate.Realm).commit();
                            campaignData.saveCampaignJson(gson.toJson(affiliate));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            dismissDialogOnTop(progress);
            // The screen is left only after a successful save.
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onException(Exception exception) {

            dismissDialogOnTop(progress);

            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            // The alert is built from the exception with this fragment as its target, and the
            // screen stays open so the user can retry.
            DialogFragment dialog = MyAlertDialogFragment.newInstance(CampaingFragment.this, 1, exception, errorTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        }
    }

}
