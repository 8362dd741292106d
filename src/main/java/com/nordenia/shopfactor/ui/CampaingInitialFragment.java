/*
 * Lets the user pick a school (an Affiliate) from a remote list, then either hands its id to the
 * next wizard fragment or stores it and moves on to FirstTimeActivity. loadSchools fetches the
 * list through Volley. updateData swaps state ids for descriptions using the states that
 * loadSetting parses, and the result feeds a filterable adapter. The list stays hidden until the
 * user runs a search. Tapping a row stores it in dato, shows the selected panel and enables
 * continue. onClick then branches on isInWizard, which onViewCreated sets when the arguments carry
 * a next-fragment name. A failed load is retried once automatically, then a retry/cancel dialog is
 * shown.
 */
package com.nordenia.shopfactor.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.level.app.ui.FirstTimeActivity;
import com.nordenia.networkbuilder.core.common.entity.WizardPojo;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.shopfactor.data.AffiliateResponse;
import com.nordenia.shopfactor.data.SchoolResponse;
import com.nordenia.shopfactor.settings.PinDialogFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.shopfactor.ui.adapter.CampaingAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaingInitialFragment extends BaseFragment implements View.OnClickListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener,
        PinDialogFragment.PinDialogListener,
        PinDialogFragment.ForgotPinDialogListener
    {
    /**
     * Parameter for organization unit or next fragment
     */
    public static final String PARAM_ORG_UNIT = "org_unit";
    /**
     * Fully qualified class name of the fragment to open on continue. Its presence in the
     * arguments switches the screen into wizard mode.
     */
    public static final String PARAM_NEXT_FRAGMENT = "next_fragment";
    private boolean isInWizard = false;
    private String nextFragment = null;
    private ListView listView;
    private SchoolResponse schoolResponse;
    private PopupEditText filterShool;
    private RelativeLayout layoutCampaingSelected;
    private TextView selectTv;
    private Button continueBtn;
    private ImageView deleteCampaingSelect;
    @Inject
    private SettingsManager sm;
    /**
     * Authenticator service
     */
    @Inject
    private AuthenticatorService authenticatorService;
    /**
     * Commons module manager
     */
    @Inject
    private CommonsService commonModuleManager;
    /**
     * Mobile Library Manager
     */
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * State id/description pairs filled by loadSetting. The list is cleared on every load, so
     * repeated fetches do not pile up duplicates.
     */
    private final ArrayList<State> states = new ArrayList<State>();
    /**
     * Affiliate the user last tapped in the list. It is null until a row is chosen.
     */
    private Affiliate dato;

    private CampaingAdapter adapter;
    /**
     * Permits one silent retry of loadSchools after a failed request; onErrorResponse consumes it.
     */
    private boolean autoRetry;
    /**
     * Created lazily in loadSchools and shared by every retry, then stopped and released in
     * onDestroy.
     */
    private RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.shopfactor__fragment_campaing, null);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Wizard mode needs a non-null next-fragment string, so whenever isInWizard is true the
        // arguments bundle exists; onClick relies on that.
        if (args != null && args.getString(PARAM_NEXT_FRAGMENT) != null) {
            nextFragment = args.getString(PARAM_NEXT_FRAGMENT);
            isInWizard = true;
        }

        final TextView selectedSchool = (TextView)view.findViewById(R.id.shopfactor__schools_name_selected);
        layoutCampaingSelected = (RelativeLayout)view.findViewById(R.id.layout_campaing_selected);
        listView = (ListView)view.findViewById(R.id.shopfactor__schools_list);
        listView.setTextFilterEnabled(true);
        // A tap stores the row's Affiliate, swaps the list for the selected-school panel and hides
        // the filter. filterShool is assigned further down, which works because clicks only arrive
        // after this method has returned.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView lv = (ListView) parent;
                dato = ((Affiliate) lv.getAdapter().getItem(position));
                continueBtn.setEnabled(true);
                listView.setVisibility(View.INVISIBLE);
                layoutCampaingSelected.setVisibility(View.VISIBLE);
                selectedSchool.setText(dato.Name);
                filterShool.setVisibility(View.GONE);
            }
        });
        // The list starts hidden and only a non-empty search makes it visible.
        listView.setVisibility(View.INVISIBLE);
        autoRetry = true;
        continueBtn = (Button) view.findViewById(R.id.shopfactor__schools_continue_button);
        continueBtn.setOnClickListener(this);

        deleteCampaingSelect = (ImageView)view.findViewById(R.id.shopfactor__campaing_delete);
        // Visually undoes a selection: continue is disabled and the filter comes back, while the
        // list stays hidden until the next search.
        deleteCampaingSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueBtn.setEnabled(false);
                layoutCampaingSelected.setVisibility(View.GONE);
                filterShool.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }
        });

        // initialize action bar properly
        if (isInWizard) {
            // In wizard mode the action bar gets a title and a "next" label, with this fragment
            // passed in as its listener.
            ActionBarCustomizationUtil.makeActionBar(
                    getString(R.string.shopfactor__select_school),
                    getString(R.string.stencil__next),
                    this,
                    getActivity());
            String json = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("jsondata", "{}");

            WizardPojo wp = gson.fromJson(json, WizardPojo.class);
        }

        filterShool = (PopupEditText) view.findViewById(R.id.shopfactor__schools_filter);
        // The search key with non-empty text runs the search and consumes the event. An empty
        // query returns false, so the editor handles the action itself.
        filterShool.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    String query = filterShool.getText().toString();
                    if(!query.isEmpty()) {
                        performSearch(query);
                        return true;
                    }
                }
                return false;
            }
        });
        // Hide the list when the filter is cleared
        filterShool.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Only clearing the text reacts here; typed text does not filter until search is
                // pressed.
                if(arg0.toString().isEmpty()) {
                    performSearch("");
                }
            }
        });

        // Loading comes last so every view and listener the response callbacks touch is already
        // set up.
        loadSchools();

    }

    @Override
    public void onDestroy() {
        // Stopping halts the queue's dispatchers, so pending requests are no longer processed.
        // Nulling it makes a later loadSchools build a fresh queue.
        if (queue != null) {
            queue.stop();
            queue = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // RESULT_CANCELED sends the host home. The cast requires the fragment to be hosted by a
        // MainActivity.
        switch (resultCode) {
            case Activity.RESULT_CANCELED: {
                ((MainActivity) getActivity()).goHome();
            }
            default:
                break;
        }
    }

    /**
     * Fetches the school list with an LFAuth header and replaces state ids with their
     * descriptions. It then fills the adapter and caches the list in default prefs as
     * CAMPAIGN_LIST_JSON. All calls share one Volley queue.
     */
    private void loadSchools() {

        StringRequest stringRequest =new StringRequest(Request.Method.GET, getString(R.string.SHOPFACTOR_CAMPAIGN_URL),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // response
                        Log.i("onResponse", response);
                        schoolResponse = gson.fromJson(response,SchoolResponse.class);
                        // updateData must run before the adapter and the cache are built, so both
                        // carry state descriptions instead of ids.
                        updateData();
                        adapter = new CampaingAdapter(getActivity(),schoolResponse.getData());
                        listView.setAdapter(adapter);

                        SharedPreferences.Editor prefEditor = PreferenceManager
                                .getDefaultSharedPreferences(getContext()).edit();

                        // The list is wrapped as AffiliateResponse.Affiliates, so the cached JSON
                        // is an object holding that list rather than a bare array.
                        AffiliateResponse affiliateResponseResponse = new AffiliateResponse();
                        affiliateResponseResponse.Affiliates=schoolResponse.getData();

                        prefEditor.putString("CAMPAIGN_LIST_JSON",gson.toJson(affiliateResponseResponse));

                        // commit writes synchronously, so the cache is stored before this callback
                        // returns.
                        prefEditor.commit();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On the first failure autoRetry turns false and the request is sent once
                        // more. A second failure opens dialog id 1. Retry there calls loadSchools
                        // again, and because autoRetry stays false, any further failure goes
                        // straight back to the dialog.
                        if(autoRetry){
                            autoRetry=false;
                            loadSchools();
                        }else{
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                    CampaingInitialFragment.this,
                                    1,
                                    MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                                    getString(R.string.stencil__dialog_Error),
                                    getString(R.string.shopfactor__school_error),
                                    getString(R.string.party_planning__error_capture_retry),
                                    getString(android.R.string.cancel),
                                    null);

                            CampaingInitialFragment.this.showDialogOnTop(dialog);

                        }
                    }
                }){
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Every request, retries included, carries the LFAuth header, whose value comes
                // from a string resource.
                headers.put("LFAuth", getString(R.string.shopfactor__school_auth_header));
                return headers;
            }
        };

        // Reuses the queue across retries; a new one is made only on first use or after onDestroy
        // cleared it.
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }
        queue.add(stringRequest);
    }

    /**
     * Perform a lookup for the presented query
     * @param query     String to find schools for
     */
    private void performSearch(String query) {
            // An empty query only hides the list; the adapter keeps whatever filter it last
            // applied.
            if (query.isEmpty()) {
                listView.setVisibility(View.INVISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                // Make sure the adapter is not null (schools may not be loaded yet)
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }
                // The keyboard is hidden even when no adapter exists yet.
                Utils.hideKeyboard(filterShool);
            }
    }

    /**
     * Rewrites each affiliate's Custom1 in place, from a state id to that state's description,
     * keeping list order. Ids with no matching state stay unchanged. For example, with states
     * holding {id "A", description "Alpha"}, an affiliate whose Custom1 is "A" ends with "Alpha",
     * while one with "B" keeps "B".
     */
    private void updateData() {
        // States are reloaded on each call, so changed settings apply to every fetch.
        loadSetting();

        List<Affiliate> updateData = new ArrayList<>();

        for (Affiliate affiliate : schoolResponse.getData()) {
            for (State state : states) {
                // Replace the state abbreviation with its description
                if (state.id.equals(affiliate.Custom1)) {
                    affiliate.Custom1 = state.description;
                    // Stops at the first match, so with duplicate ids the earlier state wins.
                    break;
                }
            }
            updateData.add(affiliate);
        }

        schoolResponse.setData(updateData);
    }


    /**
     * Fills states from the first setting keyed "States_en", or from the SETTINGS_STATES_DEFAULT
     * string when no such setting exists. The value must be a JSON array of objects with string
     * "id" and "description" fields.
     */
    private void loadSetting() {
        // Load the states list
        List<Setting> settings = commonModuleManager.getSettings();
        String value = null;
        states.clear();

        // Look for the states in the settings
        for (int i=0; i<settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.key.equals("States_en")) {
                value = setting.value;
                break;
            }
        }

        // no states? fall back to the default ones
        if (value == null) {
            value = getActivity().getString(R.string.SETTINGS_STATES_DEFAULT);
        }

        // parse it
        JSONObject jsonObj;
        try {
            JSONArray jsonArray = new JSONArray(value);
            for (int i=0; i<jsonArray.length(); i++) {
                jsonObj = jsonArray.getJSONObject(i);
                State st = new State();
                st.id = jsonObj.getString("id");
                st.description = jsonObj.getString("description");
                states.add(st);
            }
        } catch (JSONException e) {
            // On a parse error the loop stops. states keeps the entries read before the bad one,
            // and the error is only printed.
            e.printStackTrace();
        }
    }


    /**
     * Saves the chosen affiliate's Realm and Name in default preferences under SCHOOL_DATA_REALM
     * and SCHOOL_DATA_NAME. commit writes them before FirstTimeActivity is started.
     */
    public void setJsonData(Affiliate dato) {

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this.getContext());

        SharedPreferences.Editor prefEditor = prefs.edit();

        prefEditor.putString("SCHOOL_DATA_REALM", dato.Realm);
        prefEditor.putString("SCHOOL_DATA_NAME", dato.Name);

        prefEditor.commit();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // In wizard mode it only moves on while the result list is hidden, that is after a
        // selection or before any search.
        if (isInWizard) {
            if (listView.getVisibility()!= View.VISIBLE) {
                try {
                    // The next fragment is built by reflection, so nextFragment must name a
                    // Fragment subclass with a public no-argument constructor. On failure the
                    // error is printed and no navigation happens.
                    Class<?> fragmentClass = Class.forName(nextFragment);
                    Fragment fragment = (Fragment) fragmentClass.newInstance();
                    // The same arguments bundle is passed on with PARAM_ORG_UNIT added. With no
                    // selection the org unit is an empty string.
                    Bundle args = getArguments();
                    args.putString(PARAM_ORG_UNIT, dato == null?"":dato.Id);
                    fragment.setArguments(args);
                    ((MainActivity)getActivity()).addFragment(fragment);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Outside the wizard nothing happens until a row has been tapped. Then the choice is
            // saved, FirstTimeActivity opens and the host finishes, so back does not return here.
            if (dato != null) {
                setJsonData(dato);

                Intent firstTimeIntent = new Intent(getActivity(), FirstTimeActivity.class);
                startActivity(firstTimeIntent);

                getActivity().finish();
            }
        }
    }



        @Override
        public void onPositiveClick(int dialogId) {

            // Retry on the load-error dialog fetches again. autoRetry is already false, so the
            // next failure reopens the dialog.
            loadSchools();
        }

        @Override
        public void onNegativeClick(int dialogId) {
            // Cancel on the load-error dialog closes the host activity.
            getActivity().finish();
        }

        /**
         * The PIN and help dialog callbacks are implemented as no-ops.
         */
        @Override
        public void onForgotPinSuccessful() {
        }

        @Override
        public void onForgotPinError(String errorMessage) {
        }

        @Override
        public void onHelpClick(int dialogId) {

        }

        @Override
        public void onConfirmationCode(String code) {
        }
    }
