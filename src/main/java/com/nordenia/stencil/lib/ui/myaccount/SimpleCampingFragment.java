/*
 * Builds a screen with one checkbox per affiliate, taken from a JSON list cached in default shared
 * preferences. Boxes whose realm matches one of the user's clearances from AuthenticatorService
 * start checked. A running count of checked boxes is kept by the checkbox listener and tested on
 * save against a minimum of one and a configured maximum. Saving starts SubscribeTask, which on a
 * worker thread turns every checkbox into an Assign or Remove clearance entry, updates
 * selectedAffiliatesResponse to match and sends the array to setupClearances. Success pops the
 * fragment off the back stack, and failure shows an error dialog.
 */
package com.nordenia.stencil.lib.ui.myaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.shopfactor.data.AffiliateResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

/**
 * The fragment is its own checked-change listener, so one counter serves every checkbox it adds.
 */
public class SimpleCampingFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Replaced in onViewCreated, and kept in the same order as the checkboxes, so child i of the
     * layout always stands for affiliates.get(i).
     */
    public List<Affiliate> affiliates = new ArrayList<Affiliate>();
    private final static String EMAIL = "ARG_EMAIL";
    private final static String NAME = "ARG_NAME";
    private String subscriberEmail;
    private String subscriberName;
    private LinearLayout simpleCampaingLinearLayout;
    /**
     * Count of checked boxes: seeded by the pre-check loop, then moved by onCheckedChanged.
     */
    private int selectedLanguages = 0;
    private int maxLanguages;
    /**
     * Starts as the affiliates derived from current clearances and is edited in place while the
     * clearance JSON is built.
     */
    private AffiliateResponse selectedAffiliatesResponse;
    @Inject private AuthenticatorService mAuthenticatorService;
    /**
     * Email and name go into the arguments bundle so the framework keeps them across fragment
     * recreation; onCreate reads them back under the same keys.
     */
    public static SimpleCampingFragment createInstance(String subscriberEmail, String subscriberName) {
        SimpleCampingFragment fragment = new SimpleCampingFragment();

        // supply the construction arguments
        Bundle args = new Bundle();
        args.putString(EMAIL, subscriberEmail);
        args.putString(NAME, subscriberName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle args = getArguments();
        subscriberEmail = args.getString(EMAIL);
        subscriberName = args.getString(NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_myaccount_simple_camaping, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getActivity();
        ClearanceLevelVOList clearances = new ClearanceLevelVOList();
        try {
            // If this throws, clearances stays the empty list made above, so no box is
            // pre-checked, but the screen is still built after the error dialog.
            clearances =  mAuthenticatorService.getClearances();
        } catch (Exception e) {
            e.printStackTrace();
            showDialogOnTop(MyAlertDialogFragment.newInstance(e, getString(R.string.stencil__dialog_alert_title), getString(android.R.string.ok)));
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the cached list under CAMPAIGN_LIST_JSON with the inherited gson; "{}" is parsed
        // when nothing is stored.
        affiliates = gson.fromJson(pref.getString("CAMPAIGN_LIST_JSON", "{}"), AffiliateResponse.class).Affiliates;
        selectedAffiliatesResponse = new AffiliateResponse();
        selectedAffiliatesResponse.Affiliates = mAuthenticatorService.getAffiliatesFromClearances();
        maxLanguages =  getResources().getInteger(R.integer.STENCIL_MAX_CAMPAING);

        TextView titleView = (TextView) view.findViewById(R.id.stencil__campaing_title);
        simpleCampaingLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__simple_campaing_layout);

        int indexQuantity = 1;
        for (Affiliate affiliate : affiliates) {
            CheckBox langCheckbox = (CheckBox) LayoutInflater.from(context).inflate(R.layout.stencil__checkbox_campaing, null);

            langCheckbox.setText(affiliate.Name);
            // Adds 5dp of left padding converted to pixels: at density 2.0 it is (int)(5*2+0.5) =
            // 10 px, and the +0.5 rounds to the nearest pixel.
            final float scale = getResources().getDisplayMetrics().density;
            langCheckbox.setPadding(langCheckbox.getPaddingLeft() + (int) (5.0f * scale + 0.5f),
                    langCheckbox.getPaddingTop(),
                    langCheckbox.getPaddingRight(),
                    langCheckbox.getPaddingBottom());

            // Matching is by realm string; the break makes duplicate clearances for one realm
            // count only once.
            for (ClearanceLevelVO clearance : clearances) {
                if (clearance.realm.equals(affiliate.Realm)) {
                    langCheckbox.setChecked(true);
                    selectedLanguages++;
                    break;
                }
            }
            // The listener is attached after setChecked, so pre-checking does not also fire
            // onCheckedChanged and count the box twice.
            langCheckbox.setOnCheckedChangeListener(this);
            simpleCampaingLinearLayout.addView(langCheckbox);
            indexQuantity++;
        }

        Button cancelBtn = (Button) view.findViewById(R.id.stencil__campaing_cancel_button);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //remove self
                getFragmentManager().popBackStack();
            }
        });

        Button saveBtn = (Button) view.findViewById(R.id.stencil__campaing_save_button);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no box checked, an error dialog is shown and nothing is sent.
                if(selectedLanguages<1){
                    String messageError = getResources().getString(R.string.stencil__myaccount_causes_error_one);
                    MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0,MyAlertDialogFragment.ARG_DIALOG_ERROR,
                            getResources().getString(R.string.stencil__dialog_Error),messageError,
                            getString(android.R.string.ok),null,null);
                    showDialogOnTop(myAlertDialogFragment);
                }else {
                    // With a maximum of 3 and four boxes checked, this fails and the message is
                    // formatted with the 3.
                    if (!validQuantityLanguage()) {
                        String messageError = getResources().getString(R.string.stencil__myaccount_campaing_selection, maxLanguages);
                        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0,MyAlertDialogFragment.ARG_DIALOG_ERROR,
                                getResources().getString(R.string.stencil__dialog_Error),messageError,
                                getString(android.R.string.ok),null,null);
                        showDialogOnTop(myAlertDialogFragment);
                    } else {
                        // The task's constructor submits itself to an executor, so creating it is
                        // enough to start it.
                        new SubscribeTask(context);
                    }
                }
            }
        });
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedLanguages++;
        } else {
            // The guard keeps the counter from going below zero.
            if(selectedLanguages>0) {
                selectedLanguages--;
            }
        }
    }
    private boolean validQuantityLanguage(){
        // The bound is inclusive: a count equal to maxLanguages passes.
        return (selectedLanguages <= maxLanguages)?true:false;
    }
    /**
     * Every child is cast to CheckBox and paired with the affiliate at the same index, so the
     * layout must hold only the boxes added in onViewCreated. Each entry carries Realm, Ring "0"
     * and Action Assign or Remove.
     */
    private JSONArray createClarencesJsonArray() throws JSONException{
        JSONArray jsonClearances = new JSONArray();

        for(int i=0;i<simpleCampaingLinearLayout.getChildCount();i++){
            CheckBox cb = (CheckBox) simpleCampaingLinearLayout.getChildAt(i);
            JSONObject jsonClearance = new JSONObject();
            jsonClearance.put("Realm", affiliates.get(i).Realm);
            jsonClearance.put("Ring", "0");
            if(cb.isChecked()) {
                jsonClearance.put("Action", "Assign");
                //validating campaign already signing
                if(!existCampaing(affiliates.get(i))){
                    selectedAffiliatesResponse.Affiliates.add(affiliates.get(i));
                }
            }else{
                jsonClearance.put("Action", "Remove");
                //validating campaign already signing
                if(existCampaing(affiliates.get(i))){
                    deleteCampaing(affiliates.get(i));
                }
            }
            jsonClearances.put(jsonClearance);
        }
        return jsonClearances;
    }
    /**
     * Compares by Realm string, not by object identity, because the two lists come from separate
     * sources.
     */
    private boolean existCampaing(Affiliate affiliateSelect){
        boolean exist = false;
        for(Affiliate affiliate : selectedAffiliatesResponse.Affiliates) {
            if (affiliateSelect.Realm.equals(affiliate.Realm)) {
                exist=true;
                break;
            }
        }
        return exist;
    }
    /**
     * Walks the list by index and removes each entry whose realm equals the given affiliate's.
     */
    private boolean deleteCampaing(Affiliate affiliateDelete){
        boolean exist = false;
        for(int index=0;index<selectedAffiliatesResponse.Affiliates.size();index++) {
            if (affiliateDelete.Realm.equals(selectedAffiliatesResponse.Affiliates.get(index).Realm)) {
                selectedAffiliatesResponse.Affiliates.remove(index);
            }
        }
        return exist;
    }
    /**
     * Gives the index of the first checked child in the given layout, or -1 when none is checked.
     */
    private int getPositionHomeFilter(LinearLayout langagesLinearLayout,int initIndex){
        int position = -1;
        for(int i=0;i<langagesLinearLayout.getChildCount();i++){
            CheckBox cb = (CheckBox) langagesLinearLayout.getChildAt(i);
            if(cb.isChecked()) {
                position = i;
                break;
            }
        }
        return position;
    }
    /**
     * Runs the clearance update off the main thread, while its progress and result callbacks drive
     * the dialogs and navigation.
     */
    private class SubscribeTask extends RoboAsyncTask<String> {
        private DialogFragment progress;

        public SubscribeTask(Context context) {
            super(context);
            // A single-thread executor runs the task's future; shutdown lets that thread end after
            // the one job without cancelling it.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(future());
            executor.shutdown();
        }

        @Override
        public String call() throws Exception
        {
            // Runs on the executor thread; the JSON is built here from the current checkbox
            // states, which also updates selectedAffiliatesResponse before the request is made.
            mAuthenticatorService.setupClearances(subscriberEmail,subscriberName,createClarencesJsonArray());
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // The progress dialog shown here is dismissed by both onSuccess and onException, so it
            // does not stay open whatever the outcome.
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected void onSuccess(String msg)
        {
            dismissDialogOnTop(progress);
            // Returns to the previous screen once the clearances are saved.
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onException(Exception exception)
        {
            dismissDialogOnTop(progress);
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            // The alert is built from the exception itself, with a generic title and an OK button.
            DialogFragment dialog = MyAlertDialogFragment.newInstance(exception, errorTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        }
    }
}
