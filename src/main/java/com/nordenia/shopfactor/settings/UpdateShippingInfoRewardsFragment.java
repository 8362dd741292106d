/*
 * Lets the user enter or edit a shipping address, and then either store it with the anonymous user
 * info kept by SettingsManager or submit a points order with it. onViewCreated loads the state
 * options from settings and prefills the form from the stored info. It then picks one of two modes
 * from the navigation JSON. With a "SubmitOrder" key, the action bar Finish button builds the
 * order and sends it through MessengerTask, and the reply comes back in onResponse. Otherwise the
 * update button saves the address: a first address goes through saveData and
 * AnonymousUserInfoTask, which also update the profile extension, while an edit goes through
 * saveDataLocal, behind a PIN dialog when security is on.
 */
package com.nordenia.shopfactor.settings;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.SubscribedAccountVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Point;
import com.nordenia.partyplanning.core.entity.responses.SubmitOrderResponse;
import com.nordenia.shopfactor.checkout.CheckoutActivity;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the alert, PIN and TaskListener callbacks so that dialog clicks, PIN results and
 * MessengerTask replies all come back to this fragment.
 */
public class UpdateShippingInfoRewardsFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, PinDialogFragment.PinDialogListener, PinDialogFragment.ForgotPinDialogListener, TaskListener {

    /**
     * Log tag used by onError.
     */
    public static final String TAG_DEBUG = "UShippingInfoFragment";

    /**
     * Bound at the end of onViewCreated and filled by calculateTotals.
     */
    protected TotalsView mTotalsView;
    protected Button totalsBtn;

    private PopupEditText shopfactorUpdateShippingAddress1;
    private PopupEditText shopfactorUpdateShippingAddress2;
    private PopupEditText shopfactorUpdateShippingCity;
    private PopupEditText shopfactorUpdateShippingState;
    /**
     * Drop-down alternative to shopfactorUpdateShippingState; loadSettingsData makes exactly one
     * of the two visible, and the save and submit code reads whichever is shown.
     */
    private PopupEditAdapter shopfactorUpdateShippingStateAdapter;
    private PopupEditText shopfactorUpdateShippingZip;


    private Button btnSave;

    /**
     * Parsed by loadSettingsData from the language-specific states setting; the drop-down's option
     * index is a position in this list.
     */
    private List<State> states;
    private ArrayAdapter<State> adapterStates;

    /**
     * Rebuilt from scratch on every getSubmitOrderData call.
     */
    private CheckOutPojo mCheckOutPojo;

    @Inject
    private AuthenticatorService authenticatorModule;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private Application application;

    /**
     * Read from resources in onViewCreated; the account code selects the subscribed account whose
     * corporate id goes into the order.
     */
    String configAccountCode;
    String configApplicationCode;

    /**
     * Optional injection, so this field stays null when no binding exists.
     */
    @Inject(optional = true)
    private LFCampaignData campaignData;

    /**
     * Last user-info JSON produced by the save methods or the background task before it is written
     * to settings.
     */
    private String jsonUserInfo;
    @Inject
    private SettingsManager sm;

    /**
     * True when the stored user info already has a shipping address; it decides between the
     * first-save path and the edit path in the update button handler.
     */
    private boolean hasInfoAddress;

    /**
     * Profile extension key under which the anonymous user info JSON is stored.
     */
    final String EXTENSION_ANONYMOUS_USERINFO = "AnonymousUserInfo";

    private String aId;

    private String fullName;

    /**
     * Navigation JSON captured in onViewCreated; getSubmitOrderData reads order items from it and
     * calculateTotals reads totals from it.
     */
    private String jsonData = null;

    /**
     * Totals model shown by mTotalsView; calculateTotals refills it.
     */
    protected Totals mTotals = new Totals();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not resolved against the
        // container.
        return inflater.inflate(R.layout.shopfactor__fragment_update_shipping_info, null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getArguments();

        // Navigation manager for the order flow; its JSON is kept in jsonData for submitting and
        // totals.
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
        jsonData = enm.getJsonData();

        configAccountCode = application.getString(R.string.ACCOUNT_CODE);
        configApplicationCode = application.getString(R.string.APPLICATION_CODE);

        shopfactorUpdateShippingAddress1 = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_address1);
        shopfactorUpdateShippingAddress2 = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_address2);
        shopfactorUpdateShippingCity = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_city);

        shopfactorUpdateShippingState = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_state);
        shopfactorUpdateShippingStateAdapter = (PopupEditAdapter) view.findViewById(R.id.shopfactor__update_account_state_adapter);

        shopfactorUpdateShippingZip = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_zip);

        // Update button; its label and visibility are set further down, depending on the mode.
        Button setUpdateBtn = (Button) view.findViewById(R.id.shopfactor__button_update);
        setUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No stored address yet: saveData stores it locally and starts the profile update
                // task. A LeapException is shown as an alert.
                if (!hasInfoAddress) {
                    try {
                        saveData();
                    } catch (LeapException leapException) {
                        String errorTitle = getString(R.string.stencil__dialog_alert_title);
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                leapException,
                                errorTitle,
                                getString(android.R.string.ok));
                        showDialogOnTop(dialog);
                    }
                } else {

                    // Editing an existing address: with security on, a PIN dialog comes first and
                    // its result arrives in onConfirmationCode, which runs saveDataLocal; without
                    // security the address is saved locally right away.
                    if (sm.isSecurityOn()) {

                        FragmentManager fm = getFragmentManager();
                        PinDialogFragment signDialogFragment = PinDialogFragment.newInstance();
                        signDialogFragment.setListenerPIN(UpdateShippingInfoRewardsFragment.this);
                        signDialogFragment.setListenerForgotPIN(UpdateShippingInfoRewardsFragment.this);
                        signDialogFragment.show(fm, "fragment_pin");
                    } else {

                        try {
                            saveDataLocal();
                        } catch (LeapException leapException) {
                            String errorTitle = getString(R.string.stencil__dialog_alert_title);
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                    leapException,
                                    errorTitle,
                                    getString(android.R.string.ok));
                            showDialogOnTop(dialog);
                        }
                    }
                }
            }
        });

        // Must run before the prefill below, which checks which state widget is visible and
        // searches the states list.
        loadSettingsData();

        // mode add address
        hasInfoAddress = false;

        String aUserInfo = sm.getAnonymousUserInfo();

        if (aUserInfo != null) {

            // Stored user info is JSON; only its ShippingAddress part is used to prefill the form.
            AnonymousUserInfo userInfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);

            if (userInfo.ShippingAddress != null) { // edit address
                hasInfoAddress = true;
                shopfactorUpdateShippingAddress1.setText(userInfo.ShippingAddress.Address1);
                shopfactorUpdateShippingAddress2.setText(userInfo.ShippingAddress.Address2);
                shopfactorUpdateShippingCity.setText(userInfo.ShippingAddress.City);

                // The visible widget decides the form: the text field gets the stored state code,
                // and the drop-down gets the index of the state with that id, or -1 when none
                // matches.
                if (shopfactorUpdateShippingState.getVisibility() == View.VISIBLE) {
                    shopfactorUpdateShippingState.setText(userInfo.ShippingAddress.State);
                } else {
                    shopfactorUpdateShippingStateAdapter.setOption(getStateFromCode(userInfo.ShippingAddress.State));
                }

                shopfactorUpdateShippingZip.setText(userInfo.ShippingAddress.Zip);
            }
        }

        // First-address mode labels the button Done instead of the layout's default text.
        if (!hasInfoAddress) {
            setUpdateBtn.setText(R.string.stencil__done);
        }

        // Any exception while parsing the navigation JSON leaves jsonObj null, which selects the
        // plain address mode below.
        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(enm.getJsonData());
        } catch (Exception e) {
        }

        // Order mode: the update button is hidden, Finish sends the order and Back pops this
        // fragment.
        if (jsonObj != null && jsonObj.has("SubmitOrder")) {

            setUpdateBtn.setVisibility(View.GONE);

            ActionBarCustomizationUtil.makeActionBar(hasInfoAddress ? getString(R.string.stencil__shipping_info_title) : getString(R.string.stencil__shipping_info_setup_title), getString(R.string.stencil__finish), 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendSubmitOrder();
                        }
                    },
                    getString(R.string.stencil__back), 0, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // go back
                            getFragmentManager().popBackStack();
                        }
                    },
                    getActivity());

        } else {

            // Address mode: the update button saves, and the action bar has only a Cancel button
            // that pops this fragment.
            setUpdateBtn.setVisibility(View.VISIBLE);

            ActionBarCustomizationUtil.makeActionBar(
                    (hasInfoAddress ? getString(R.string.stencil__shipping_info_title) : getString(R.string.stencil__shipping_info_setup_title)),//  title
                    null, 0,
                    null,
                    getString(R.string.stencil__cancel), 0, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // go back
                            getFragmentManager().popBackStack();
                        }
                    },
                    getActivity());

        }

        // Totals are computed last, from the TOTALS entry of jsonData.
        totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
        calculateTotals();

    }

    /**
     * Looks up the setting named "States_" plus the device language, for example "States_es" on a
     * Spanish device. When there is none, the free-text state field is shown. Otherwise the
     * drop-down is shown and filled from a JSON array of objects that each have "id" and
     * "description".
     */
    private void loadSettingsData() {

        String statesValue = null;
        // Lowercasing with Locale.ENGLISH keeps the key independent of the device locale's case
        // rules, such as the Turkish dotless i.
        String language = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);

        String statesKeyName = "States_" + language;

        List<Setting> settings = commonModuleManager.getSettings();
        // The loop does not stop at a match, so when several settings share the key, the last one
        // wins.
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.key.equals(statesKeyName)) {
                statesValue = setting.value;
            }
        }

        if (statesValue == null) {
            shopfactorUpdateShippingStateAdapter.setVisibility(View.GONE);
            shopfactorUpdateShippingState.setVisibility(View.VISIBLE);
        } else {
            shopfactorUpdateShippingStateAdapter.setVisibility(View.VISIBLE);
            shopfactorUpdateShippingState.setVisibility(View.GONE);
            if (statesValue != null) {
                try {
                    JSONArray statesJs = new JSONArray(statesValue);

                    // getString throws JSONException when an entry lacks "id" or "description";
                    // that exception is caught below and only logged.
                    states = new ArrayList<State>();
                    for (int i = 0; i < statesJs.length(); i++) {
                        JSONObject stateObj = statesJs.getJSONObject(i);
                        State state = new State();
                        state.id = stateObj.getString("id");
                        state.description = stateObj.getString("description");
                        states.add(state);
                    }
                    adapterStates = new ArrayAdapter<State>(getActivity(), R.layout.popup_item, states);

                    shopfactorUpdateShippingStateAdapter.setAdapter(adapterStates);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * A null request means a profile error has already been shown, so nothing is sent.
     */
    private void sendSubmitOrder() {

        String request = getSubmitOrderData();
        if (request == null) {
            return;
        }

        // send data
        MessengerTask.execute(getActivity(), this, request, "PPSubmitOrder");
    }

    /**
     * Builds the submit order JSON from the form fields, the order items in jsonData and the
     * current profile. Failures while reading items are swallowed. A profile service error is
     * shown to the user and null is returned.
     */
    private String getSubmitOrderData() {

        mCheckOutPojo = new CheckOutPojo();

        Address shippingAddress = Address.createEmpty();
        shippingAddress.Address1 = shopfactorUpdateShippingAddress1.getText().toString();
        shippingAddress.Address2 = shopfactorUpdateShippingAddress2.getText().toString();
        shippingAddress.Address3 = "";
        shippingAddress.City = shopfactorUpdateShippingCity.getText().toString();

        // isShown is true only when the text field and its ancestors are visible. Otherwise the
        // drop-down index maps to a state id, e.g. option 2 gives states.get(2).id, and -1 (no
        // selection) gives "".
        if (shopfactorUpdateShippingState.isShown()) {

            shippingAddress.State = shopfactorUpdateShippingState.getText().toString();

        } else {

            int ssSelected = shopfactorUpdateShippingStateAdapter.getOption();
            shippingAddress.State = (ssSelected > -1 ? states.get(ssSelected).id : "");
        }

        shippingAddress.Zip = shopfactorUpdateShippingZip.getText().toString();
        shippingAddress.County = "";
        shippingAddress.Phone = "";
        // County and Phone are sent blank and the country is always "US".
        shippingAddress.Country = "US";

        mCheckOutPojo.submitOrder.ShipAddress = shippingAddress;

        List<OrderItem> items = new ArrayList<OrderItem>();

        try {
            // Expects jsonData shaped like {"SubmitOrder":{"OrderItems":[...]}}; each array
            // element is parsed by Gson as an OrderItem. On a JSONException, Items keeps the value
            // it had in the new CheckOutPojo.
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject != null) {
                JSONObject json = jsonObject.getJSONObject("SubmitOrder");
                JSONArray jItems = json.getJSONArray("OrderItems");

                for (int j = 0; j < jItems.length(); j++) {
                    OrderItem item = gson.fromJson(jItems.getString(j), OrderItem.class);
                    items.add(item);
                }
            }

            mCheckOutPojo.submitOrder.Items = items;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fixed order type and org unit sent with every order.
        mCheckOutPojo.submitOrder.OrderType = "SingleOrderPoints";
        mCheckOutPojo.submitOrder.OrgUnit = "EAON3102";

        // Makes sure a Customer exists before the profile block writes its fields.
        if (mCheckOutPojo.submitOrder.Customer == null) {
            mCheckOutPojo.submitOrder.Customer = new Consumer();
        }

        try {
            ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
            Profile currentProfile = profileService.getCurrentProfile();
            ExtensionVO extensionVO = authenticatorModule.getExtension(currentProfile, EXTENSION_ANONYMOUS_USERINFO);

            // Customer details are filled only when the profile has the user-info extension;
            // without it, the customer keeps only what the new Consumer starts with.
            if (extensionVO != null) {
                String jsonData = extensionVO.getValue();
                // The campaign "Id" value becomes the customer's OrgUnit.
                String campaignId = campaignData.getCampaignValue("Id");

                AnonymousUserInfo userInfo = gson.fromJson(jsonData, AnonymousUserInfo.class);
                mCheckOutPojo.submitOrder.Customer.ShipAddress = shippingAddress;
                mCheckOutPojo.submitOrder.Customer.FirstName = userInfo.FirstName;
                mCheckOutPojo.submitOrder.Customer.LastName = userInfo.LastName;
                mCheckOutPojo.submitOrder.Customer.Mobile = userInfo.Mobile;
                mCheckOutPojo.submitOrder.Customer.Email = userInfo.Email;
                mCheckOutPojo.submitOrder.Customer.OrgUnit = campaignId;

                SubscribedAccountVO subscribedAccountVO = null;
                // Searches the subscribed accounts for configAccountCode. The variable is reset to
                // null after each miss, so it is null after the loop unless an account matched,
                // and CorporateId is then null.
                for (int i = 0, size = currentProfile.subscribedAccounts.size(); i < size; i++) {
                    subscribedAccountVO = currentProfile.subscribedAccounts.get(i);
                    if (subscribedAccountVO.getAccountCode().equals(configAccountCode)) {
                        break;
                    }
                    subscribedAccountVO = null;
                }
                mCheckOutPojo.submitOrder.CorporateId = (subscribedAccountVO != null ? subscribedAccountVO.getCorporateId() : null);
            }
        } catch (LeapException e) {
            showDialogOnTop(MyAlertDialogFragment.newInstance(
                    e,
                    getString(R.string.stencil__dialog_alert_title),
                    getString(android.R.string.ok)));
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fixed order amount and points amount; Payment and its Points are created when missing so
        // the amount can be set.
        mCheckOutPojo.submitOrder.OrderAmount = 1.2;
        if (mCheckOutPojo.submitOrder.Payment == null) {
            mCheckOutPojo.submitOrder.Payment = new Payment();
        }
        if (mCheckOutPojo.submitOrder.Payment.Points == null) {
            mCheckOutPojo.submitOrder.Payment.Points = new Point();
        }
        mCheckOutPojo.submitOrder.Payment.Points.Amount = 100;

        // Only submitOrder is serialized as the request body, not the whole CheckOutPojo.
        Gson gson = new Gson();
        String request = gson.toJson(mCheckOutPojo.submitOrder);

        return request;
    }

    /**
     * Id 4 is the success dialog created in onResponse, and a positive click on it moves the host
     * to position 6. The cast requires the host activity to be a MainActivity. Id 3, the error
     * dialog of onResponse, only closes. Any other id runs AnonymousUserInfoTask.
     */
    @Override
    public void onPositiveClick(int id) {
        if (id == 4) {
            ((MainActivity) getActivity()).goPos(6);
        } else if (id != 3) {
            new AnonymousUserInfoTask().execute(new String[]{aId, fullName});
        }
    }

    /**
     * Every negative click, whatever its id, shows the same fixed error asking for a different
     * email and phone, under dialog id 0.
     */
    @Override
    public void onNegativeClick(int id) {
        String messageError = "Please, provide a different email address and phone.";

        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(
                0,
                MyAlertDialogFragment.ARG_DIALOG_ERROR,
                getResources().getString(R.string.stencil__dialog_Error), messageError,
                getString(android.R.string.ok),
                null,
                null);

        showDialogOnTop(myAlertDialogFragment);
    }

    /**
     * Help clicks are ignored.
     */
    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Only an exact "OK" from the PIN dialog saves the form; any other result does nothing.
     */
    @Override
    public void onConfirmationCode(String result) {
        if (result.equals("OK")) {
            try {
                saveDataLocal();
            } catch (LeapException leapException) {
                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        leapException,
                        errorTitle,
                        getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * First-address save, done only when check(true) passes. It builds the address the same way
     * getSubmitOrderData does, writes the updated user info to settings, then starts
     * AnonymousUserInfoTask to push it into the profile.
     */
    private void saveData() throws LeapException {

        if (check(true)) {

            String aUserInfo = sm.getAnonymousUserInfo();
            // Starts from the stored user info so that fields other than ShippingAddress are kept.
            AnonymousUserInfo userInfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);

            Address shippingAddress = Address.createEmpty();
            shippingAddress.Address1 = shopfactorUpdateShippingAddress1.getText().toString();
            shippingAddress.Address2 = shopfactorUpdateShippingAddress2.getText().toString();
            shippingAddress.Address3 = "";
            shippingAddress.City = shopfactorUpdateShippingCity.getText().toString();

            if (shopfactorUpdateShippingState.isShown()) {

                shippingAddress.State = shopfactorUpdateShippingState.getText().toString();

            } else {

                int ssSelected = shopfactorUpdateShippingStateAdapter.getOption();
                shippingAddress.State = (ssSelected > -1 ? states.get(ssSelected).id : "");
            }

            shippingAddress.Zip = shopfactorUpdateShippingZip.getText().toString();
            shippingAddress.County = "";
            shippingAddress.Phone = "";
            shippingAddress.Country = "US";

            userInfo.ShippingAddress = shippingAddress;
            jsonUserInfo = gson.toJson(userInfo);

                // Settings are written before the background task starts, so they hold the new
                // address even when the profile update fails.
                sm.setAnonymousInfo(jsonUserInfo);

                // Array order must match doInBackground's params[0] to params[5]: guid, address1,
                // address2, city, state, zip.
                new AnonymousUserInfoTask().execute(new String[]{aId, userInfo.ShippingAddress.Address1, userInfo.ShippingAddress.Address2,
                        userInfo.ShippingAddress.City, userInfo.ShippingAddress.State, userInfo.ShippingAddress.Zip});
        }
    }

    /**
     * Edit save: same form-to-address steps as saveData, but it only writes settings and does not
     * touch the profile extension.
     */
    private void saveDataLocal() throws LeapException {

        if (check(true)) {
            String aUserInfo = sm.getAnonymousUserInfo();
            AnonymousUserInfo userInfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);

            Address shippingAddress = Address.createEmpty();
            shippingAddress.Address1 = shopfactorUpdateShippingAddress1.getText().toString();
            shippingAddress.Address2 = shopfactorUpdateShippingAddress2.getText().toString();
            shippingAddress.Address3 = "";
            shippingAddress.City = shopfactorUpdateShippingCity.getText().toString();

            if (shopfactorUpdateShippingState.isShown()) {

                shippingAddress.State = shopfactorUpdateShippingState.getText().toString();

            } else {

                int ssSelected = shopfactorUpdateShippingStateAdapter.getOption();
                shippingAddress.State = (ssSelected > -1 ? states.get(ssSelected).id : "");
            }

            shippingAddress.Zip = shopfactorUpdateShippingZip.getText().toString();
            shippingAddress.County = "";
            shippingAddress.Phone = "";
            shippingAddress.Country = "US";

            userInfo.ShippingAddress = shippingAddress;

            jsonUserInfo = gson.toJson(userInfo);

                sm.setAnonymousInfo(jsonUserInfo);
                // Returns to the previous screen once the address is stored.
                getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onForgotPinSuccessful() {

    }

    @Override
    public void onForgotPinError(String error) {

    }

    /**
     * Forwards dialog show and dismiss requests from tasks to the base fragment's helpers.
     */
    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    /**
     * A reply without Error shows a success dialog with id 4 and an error reply shows Error in a
     * dialog with id 3. This fragment is the listener for both, so onPositiveClick tells them
     * apart by those ids.
     */
    @Override
    public void onResponse(String messageType, String msg) {

        SubmitOrderResponse respSubmitOrder = gson.fromJson(msg, SubmitOrderResponse.class);
        if (respSubmitOrder.Error == null) {

            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    this,
                    4,
                    MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL,
                    getString(R.string.stencil__enroll_payment_credit_submit),
                    getString(R.string.stencil__order_success),
                    getString(android.R.string.ok),
                    null,
                    null);

            showDialogOnTop(dialog);

        } else {
            String errorTitle = getString(R.string.stencil__dialog_alert_title);

            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    this,
                    3,
                    respSubmitOrder.Error,
                    errorTitle,
                    getString(android.R.string.ok));
            showDialogOnTop(dialog);
        }
    }

    /**
     * Transport errors are only logged; the user is not shown a dialog.
     */
    @Override
    public void onError(String messageType, Exception e) {
        Log.d(TAG_DEBUG, "Message type: " + messageType + "  error: " + e.getMessage());
    }

    /**
     * Linear search returning the index of the first state whose id equals code, or -1. For
     * example, with ids ["01", "02"], code "02" gives 1.
     */
    private int getStateFromCode(String code) {

        for (int i = 0; i < states.size(); i++) {
            State state = states.get(i);
            if (state.id.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Subtotal and PV are zeroed first, so mTotals holds zeros if the JSON cannot be read. The
     * "TOTALS" value of jsonData is itself a JSON string parsed by Gson into Totals. Only its
     * subtotal and PV are copied before calculate() derives the rest and the view shows it in
     * ORDER mode. On a JSONException the view is not updated.
     */
    public void calculateTotals() {
        mTotals.initialOrderTotals.SubtotalAmount = 0.0;
        mTotals.initialOrderTotals.TotalPV = 0.0;
        try {
            JSONObject jsonObject  = new JSONObject(jsonData);
            Totals total = gson.fromJson(jsonObject.getString("TOTALS"), Totals.class);
            mTotals.initialOrderTotals.SubtotalAmount = total.initialOrderTotals.SubtotalAmount;
            mTotals.initialOrderTotals.TotalPV = total.initialOrderTotals.TotalPV;
            mTotals.calculate();
            mTotalsView.setTotals(mTotals, TotalsView.ORDER);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the shipping address into the profile's user-info extension on a background thread
     * behind a progress dialog, then navigates on the UI thread or shows the stored exception.
     */
    private class AnonymousUserInfoTask extends AsyncTask<String, Void, Void> {

        private Exception exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            // Cleared before the run so that onPostExecute sees only a failure from this run.
            exception = null;
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                // Parameters are read by position: guid, then the five address parts.
                String guid = params[0];

                String address1 = params[1];
                String address2 = params[2];
                String city = params[3];
                String state = params[4];
                String zip = params[5];

                Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
                ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                // The extension is rewritten only when the profile's anonymousId differs from the
                // guid passed in and the extension exists. Otherwise nothing is written, and
                // onPostExecute still treats the run as a success.
                if (!profile.anonymousId.equals(guid)) {
                    ExtensionVO extensionVO = authenticatorModule.getExtension(profile, EXTENSION_ANONYMOUS_USERINFO);
                    if (extensionVO != null) {
                        String jsonData = extensionVO.getValue();
                        AnonymousUserInfo userInfo = gson.fromJson(jsonData, AnonymousUserInfo.class);

                        Address shippingAddress = Address.createEmpty();
                        shippingAddress.Address1 = address1;
                        shippingAddress.Address2 = address2;
                        shippingAddress.Address3 = "";
                        shippingAddress.City = city;
                        shippingAddress.State = state;
                        shippingAddress.Zip = zip;
                        shippingAddress.County = "";
                        shippingAddress.Phone = "";
                        shippingAddress.Country = "US";

                        userInfo.ShippingAddress = shippingAddress;
                        jsonUserInfo = gson.toJson(userInfo);
                        extensionVO.setValue(jsonUserInfo);
                        // The new JSON goes into the extension, then the profile is saved through
                        // the service, then the same JSON is stored in settings.
                        profile.writeExtension((Extension) extensionVO);
                        profileService.updateProfile(profile);
                        sm.setAnonymousInfo(jsonUserInfo);
                    }
                }
            } catch (Exception ex) {
                exception = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The progress dialog is closed before any navigation or error dialog.
            dismissDialogOnTop(progress);

            BaseFragmentActivity act = (BaseFragmentActivity) getActivity();

            if (exception == null) {

                // Inside the checkout flow, a navigation manager over the checkout fragment arrays
                // is seeded with the launching intent's CART_EXTRAS and its next fragment replaces
                // the content under the tag "CheckOut". Anywhere else the back stack is popped
                // immediately.
                if(act instanceof CheckoutActivity) {
                    NavegationManager onm = new NavegationManager(
                            act,
                            R.array.shopfactor_checkout_fragments, R.array.shopfactor_checkout_fragments_titles);

                    onm.setJsonData(act, act.getIntent().getExtras().getString("CART_EXTRAS"));

                    act.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, onm.next(null, new Bundle()), "CheckOut")
                            .commit();
                } else {
                    act.getSupportFragmentManager().popBackStackImmediate();
                }

            } else {


                // A failed profile update is shown as an alert, and the user stays on this screen.
                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        exception,
                        errorTitle,
                        getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }
        }
    }

}
