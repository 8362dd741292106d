/*
 * Builds the settings screen with entries for account, payments, shipping, PIN security, help,
 * support and campaigns, and hides most of them when no anonymous user info is stored. Button
 * clicks push new fragments onto the host activity, which is cast to WSHMainActivity. Turning the
 * security switch on sends a confirmation-code request through MessengerTask, and the reply
 * arrives in onResponse or onError. When security is on, turning the switch off asks for the PIN,
 * and an OK result in onConfirmationCode clears security on a background AsyncTask. On each
 * onResume, loadData resyncs the switch from SettingsManager, and failed requests flip the switch
 * back.
 */
package com.nordenia.shopfactor.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.shopfactor.data.AffiliateResponse;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.ui.LoginBackOfficeActivity;
import com.nordenia.shopfactor.ui.SupportFragment;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import org.json.JSONObject;

/**
 * Acts as its own listener for the messenger task, the PIN dialog and alert dialogs, so the
 * callbacks below are how requests and dialogs report back to this screen.
 */
public class SettingsFragment extends BaseFragment implements TaskListener, PinDialogFragment.ForgotPinDialogListener,
        PinDialogFragment.PinDialogListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    private Button updateAccountBtn;
    private Button paymentsBtn;
    private Button shippingInfo;
    private Switch shopfactorSwitchActiveSecurity;
    private Button helpButton;
    private Button contactSupportBtn;
    private View helpLineSeparator;
    private View paymentLineSeparator;
    private View shippingLineSeparator;
    private View activatePinLineSeparator;
    private View accountLineSeparator;
    private TextView textActivatePin;
    /**
     * JSON text of the stored anonymous user, read once in onViewCreated. Null hides payment,
     * shipping and the security switch in loadData, and sends the account button to back-office
     * login when that is enabled.
     */
    private String aUserInfo;
    /**
     * Set false on each view creation and true when a confirmation-code reply carries an error
     * code.
     */
    private boolean fromFail;
    /**
     * Collects extras for ConfirmationCodeFragment: the switch listener stores NotificationType,
     * and onResponse adds the code and sender. It is replaced with an empty Bundle near the end of
     * onViewCreated, so it starts empty each time the view is built.
     */
    private Bundle confCodeFragmentBundle = new Bundle();

    /**
     * Read in onCreateView. The campaign row is shown only when this is true and either a user is
     * stored or allowCampaignOnAnonymousUser is true.
     */
    private boolean hasCampaign;
    private boolean allowCampaignOnAnonymousUser;
    private Button resetHelpBtn;

    @Inject
    private SettingsManager sm;

    @Inject
    private AuthenticatorService authenticatorModule;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * Request ids passed to alert dialogs and handed back to onPositiveClick, which acts only on
     * ALERT_RESET_HELP.
     */
    private static final int ALERT_SIMPLE = 1;
    private static final int ALERT_RESET_HELP = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // These flags are read here because onCreateView runs before onViewCreated, which tests
        // them for the campaign row.
        hasCampaign = getResources().getBoolean(R.bool.STENCIL_USE_AFFILIATES);
        allowCampaignOnAnonymousUser = getResources().getBoolean(R.bool.STENCIL_ALLOW_ANONYMOUS_AFFILIATES);

        return inflater.inflate(R.layout.shopfactor__fragment_settings, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        ValidatorUtils.getAllPopupEditTextFromView(view);

        // Cached here and used by loadData and the account button; the security switch listener
        // reads the value again when tapped.
        aUserInfo = sm.getAnonymousUserInfo();
        updateAccountBtn = (Button) view.findViewById(R.id.shopfactor__button_update_account);
        accountLineSeparator = view.findViewById(R.id.shopfactor__button_update_account);
        contactSupportBtn = (Button) view.findViewById(R.id.shopfactor__button_contact_support);
        contactSupportBtn.setOnClickListener((v) -> {
            SupportFragment supportFragment = SupportFragment.newInstance(null);
            addFragmentWithAnimation(supportFragment);
        });
        updateAccountBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no stored user and back-office login enabled, the button opens
                // LoginBackOfficeActivity with three flags. Otherwise it pushes
                // UpdateAccountFragment with an empty argument bundle.
                if (aUserInfo == null && getContext().getResources().getBoolean(R.bool.LOGIN_BACK_OFFICE)) {

                	Intent intent = new Intent(getActivity(), LoginBackOfficeActivity.class);
                	Bundle bundle = new Bundle();
    				bundle.putBoolean("fromFirstTime", true);
    				bundle.putBoolean("fromMenu", true);
    				bundle.putBoolean("from_settings", true);
    				intent.putExtras(bundle);
    				startActivity(intent);
                }
                else {
                	BaseFragment fragment = new UpdateAccountFragment();
                	Bundle bundle = new Bundle();
                	fragment.setArguments(bundle);
                	((WSHMainActivity) getActivity()).addFragment(fragment);
                }
            }
        });

        // The payment and shipping buttons each push their own fragment with an empty argument
        // bundle; loadData decides whether they are visible.
        paymentsBtn = (Button) view.findViewById(R.id.shopfactor__button_payment_method);
        paymentLineSeparator = view.findViewById(R.id.shopfactor__button_update_payment_lineseparator);
        paymentsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	BaseFragment fragment = new PaymentMethodsFragment();
            	Bundle bundle = new Bundle();
            	fragment.setArguments(bundle);
                ((WSHMainActivity) getActivity()).addFragment(fragment);
            }
        });

        shippingInfo = (Button) view.findViewById(R.id.shopfactor__button_shipping_info);
        shippingLineSeparator = view.findViewById(R.id.shopfactor__button_update_shipping_lineseparator);
        shippingInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	BaseFragment fragment = new UpdateShippingInfoFragment();
            	Bundle bundle = new Bundle();
            	fragment.setArguments(bundle);
                ((WSHMainActivity) getActivity()).addFragment(fragment);
            }
        });

        shopfactorSwitchActiveSecurity = (Switch) view.findViewById(R.id.shopfactor__switch_active_security);
        activatePinLineSeparator = view.findViewById(R.id.shopfactor__button_update_activatepin_lineseparator);
        textActivatePin = (TextView) view.findViewById(R.id.shopfactor__textview_activate_pin);
        shopfactorSwitchActiveSecurity.setOnCheckedChangeListener(null);
        shopfactorSwitchActiveSecurity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed tells a user tap apart from setChecked calls made by loadData,
                // onResponse, onError, onConfirmationCode and the background task. Only taps start
                // requests or open dialogs.
                if (buttonView.isPressed()){
                    if (isChecked) {
                        // Reads the stored user again. If it is null, switching on does nothing
                        // further and the switch stays checked until the next programmatic change.
                        String aUserInfo = sm.getAnonymousUserInfo();
                        if (aUserInfo != null){
                            AnonymousUserInfo anonymousUserInfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);
                            String mobile = anonymousUserInfo.Mobile;
                            String email = anonymousUserInfo.Email;
                            // An empty mobile number cannot receive the SMS code, so the switch is
                            // turned back off and an error alert is shown instead.
                            if (!mobile.isEmpty()){
                                confCodeFragmentBundle.putString("NotificationType", "SMS");
                                String sr = "{\"Email\": " + JSONObject.quote(String.valueOf(email)) + ",\"Mobile\": " + JSONObject.quote(mobile) + ",\"NotificationType\": \"SMS\" }";
                                // The reply comes back to onResponse or onError of this fragment.
                                MessengerTask.execute(getActivity(), SettingsFragment.this, sr, "ConfirmationCode");
                            }else{
                                //Can't set anonymous security without a fulfilled phone number in the settings form. Turn off toggle.
                                shopfactorSwitchActiveSecurity.setChecked(false);
                                String message = "Please, provide a valid mobile phone.";
                                MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null, null);
                                showDialogOnTop(myAlertDialogFragment);
                            }
                        }
                    }
                    else{
                        // Switching off asks for the PIN only while security is on. The dialog
                        // reports back to this fragment through the PIN listener callbacks below.
                        if(sm.isSecurityOn()){
                            FragmentManager fm = getFragmentManager();

                            PinDialogFragment f = PinDialogFragment.newInstance();
                            f.setListenerPIN(SettingsFragment.this);
                            f.setListenerForgotPIN(SettingsFragment.this);
                            f.show(fm, "fragment_pin");
                        }
                    }
                }
                else{
                    // After a programmatic change, the switch is forced off whenever
                    // SettingsManager reports security off. So it can show on only while security
                    // is on, even after onConfirmationCode or the task re-check it.
                    if (!sm.isSecurityOn()){
                        shopfactorSwitchActiveSecurity.setChecked(false);
                    }
                }
            }
        });

        helpButton = (Button) view.findViewById(R.id.stencil__myaccount_help_button);
        helpLineSeparator = view.findViewById(R.id.shopfactor__button_update_help_lineseparator);
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With no network, the help page is not opened and a no-connection alert is shown
                // instead.
                if (DeviceConnection.networkReachable()) {
                    Intent intent = new Intent(getActivity(),
                            ViewerActivity.class);
                    String url = "http://helpdocs.example/jQueryAJAXBuilder.html";
                    Uri path = Uri.parse(url);
                    intent.setData(path);
                    startActivity(intent);
                } else {
                    // ALERT_SIMPLE carries no action in onPositiveClick, so this alert only
                    // informs.
                    DialogFragment dialog = MyAlertDialogFragment
                            .newInstance(
                                    ALERT_SIMPLE,
                                    3,
                                    getString(R.string.stencil__dialog_Error),
                                    getString(R.string.stencil__no_internet_connection),
                                    getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            }
        });

        fromFail = false;
        View languageView = view.findViewById(R.id.stencil__myaccount_language_layout);
        if (hasCampaign && (aUserInfo != null || allowCampaignOnAnonymousUser)) {
            StringBuilder detailLanguageSb = new StringBuilder();
            ClearanceLevelVOList clearances = new ClearanceLevelVOList();
            try {
                // On failure the empty list created above is kept, so no campaign name matches and
                // only the label is shown.
                clearances = authenticatorModule.getClearances();
            } catch (Exception e1) {

                e1.printStackTrace();
            }
            // Displays the campaigns selected
            PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            AffiliateResponse affiliateResponse = new AffiliateResponse();
            affiliateResponse.Affiliates = authenticatorModule.getAffiliatesFromClearances();
            // Adds each affiliate once, because of the break, when its realm matches any clearance
            // realm. Example: affiliates A (realm r1) and B (realm r2) with only clearance r1 give
            // " A<br>".
            for (Affiliate campaign : affiliateResponse.Affiliates) {
                for (ClearanceLevelVO clearance : clearances) {
                    if (campaign.Realm.equals(clearance.realm)) {
                        detailLanguageSb.append(" ").append(campaign.Name)
                                .append("<br>");
                        break;
                    }
                }
            }

            TextView campaignSelected = (TextView) view
                    .findViewById(R.id.stencil__myaccount_language_tv);
            // Shows the label followed by the matched names in grey bold, parsed as HTML so the
            // <br> separators become line breaks.
            campaignSelected.setText(Html.fromHtml(getString(R.string.stencil__myaccount_language_text)+ "<font color=grey>"+" "+"<b>"+detailLanguageSb
                            .toString()+"</font>"+"</b>"));

            // The campaign button opens CampaingFragment to change the selection; the list here is
            // rebuilt only when the view is recreated.
            Button campaignButton = (Button) view
                    .findViewById(R.id.stencil__myaccount_language_button);
            campaignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WSHMainActivity) getActivity())
                            .addFragment(new CampaingFragment());
                }
            });

        } else {
            // Hides the whole language/campaign layout, including its button, when campaigns are
            // off or an anonymous user is not allowed them.
            languageView.setVisibility(View.GONE);
        }

        confCodeFragmentBundle = new Bundle();

        resetHelpBtn = (Button) view.findViewById(R.id.stencil__myaccount_reset_help_button);
        // The reset-help button may be missing from the layout, hence the null check. A positive
        // click on its dialog reaches onPositiveClick with ALERT_RESET_HELP.
        if (resetHelpBtn != null) {
            resetHelpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(SettingsFragment.this,
                            ALERT_RESET_HELP, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                                    getString(R.string.stencil__myaccount_reset_badges_dialog_title),
                                    getString(R.string.stencil__myaccount_reset_help_dialog),
                                    getString(android.R.string.ok),
                                    getString(android.R.string.cancel),
                                    null);
                    showDialogOnTop(dialog);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBarCustomizationUtil.makeActionBar(getString(R.string.stencil__item_setting), getActivity());

        // Runs on every resume, so the switch and visibility reflect SettingsManager again after
        // returning from the confirmation or PIN screens.
        loadData();
    }

    /**
     * Syncs the switch with SettingsManager and shows or hides entries. These setChecked calls are
     * not presses, so the listener only applies its force-off rule.
     */
    private void loadData() {
        // Active Security
        if (sm.isSecurityOn()) {
            shopfactorSwitchActiveSecurity.setChecked(true);
        } else {
            shopfactorSwitchActiveSecurity.setChecked(false);
        }

        // No stored user hides the security switch, payment and shipping entries and their
        // separators. The separators are null-checked because the layout may lack them.
        if (aUserInfo == null) {
        	shopfactorSwitchActiveSecurity.setVisibility(View.GONE);
            if (activatePinLineSeparator != null)
                activatePinLineSeparator.setVisibility(View.GONE);
            textActivatePin.setVisibility(View.GONE);
            paymentsBtn.setVisibility(View.GONE);
            if (paymentLineSeparator != null)
                paymentLineSeparator.setVisibility(View.GONE);
            shippingInfo.setVisibility(View.GONE);
            if (shippingLineSeparator != null)
                shippingLineSeparator.setVisibility(View.GONE);
        } else {
            // With a stored user, the security switch and its label appear only when the
            // SETTINGS_SHOPFACTOR_HAS_SECURITY_PIN resource is true.
            shopfactorSwitchActiveSecurity.setVisibility(getResources().getBoolean(R.bool.SETTINGS_SHOPFACTOR_HAS_SECURITY_PIN) ? View.VISIBLE : View.GONE);
            textActivatePin.setVisibility(getResources().getBoolean(R.bool.SETTINGS_SHOPFACTOR_HAS_SECURITY_PIN) ? View.VISIBLE : View.GONE);
            paymentsBtn.setVisibility(View.VISIBLE);
            shippingInfo.setVisibility(View.VISIBLE);
            updateAccountBtn.setText(R.string.shopfactor__settings_update_account);
        }

        // Applied last, so this flag hides payments even when a user is stored.
        boolean hidePaymentMethods = getResources().getBoolean(R.bool.SETTINGS_HIDE_PAYMENT_METHODS);

        if (hidePaymentMethods) {
            paymentsBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public String getSectionId() {
        return "SettingsList";
    }

    /**
     * Dialog show and dismiss requests are routed through the base fragment's top-dialog helpers.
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
     * Reads ConfirmationCode, SentBy and an Error object from the reply. A missing key makes
     * org.json throw JSONException, which is only logged, leaving the switch checked and no screen
     * opened.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        try {
            JSONObject fault = null;
            JSONObject issueSettingsResponse = new JSONObject(msg);
            String confirmationCode = issueSettingsResponse.getString("ConfirmationCode");
            String sentBy = issueSettingsResponse.getString("SentBy");
            fault = issueSettingsResponse.getJSONObject("Error");
            String errorCode = fault.getString("ErrorCode");
            // A non-empty ErrorCode means failure: an alert built from the Error object is shown
            // and the switch is turned off. An empty code opens ConfirmationCodeFragment with the
            // collected bundle.
            if (errorCode.length() > 0) {
                fromFail = true;
                com.nordenia.partyplanning.core.entity.Error responseError = new com.nordenia.partyplanning.core.entity.Error();
                responseError.ErrorCode = errorCode;
                responseError.Message = fault.getString("Message");

                String title = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                        0, fault, title, getString(android.R.string.ok));
                showDialogOnTop(dialog);
                shopfactorSwitchActiveSecurity.setChecked(false);
            }
            else{
                BaseFragment fragment = new ConfirmationCodeFragment();
                confCodeFragmentBundle.putString("ConfirmationCode", confirmationCode);
                confCodeFragmentBundle.putString("SentBy", sentBy);
                confCodeFragmentBundle.putBoolean("FromAreYou", false);
                fragment.setArguments(confCodeFragmentBundle);
                ((WSHMainActivity) getActivity()).addFragment(fragment);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Any task failure turns the switch off and shows the exception message, or a generic error
     * text when there is none.
     */
    @Override
    public void onError(String messageType, Exception e) {
        shopfactorSwitchActiveSecurity.setChecked(false);
        String message = (e != null && e.getMessage() != null) ? e.getMessage() : getString(R.string.stencil__dialog_Error);
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null, null);
        showDialogOnTop(myAlertDialogFragment);
    }

    @Override
    public void onForgotPinSuccessful() {

    }

    @Override
    public void onForgotPinError(String error) {

    }

    /**
     * Result of the PIN dialog. OK clears anonymous security in the background by sending NO. Any
     * other result re-checks the switch, and the listener keeps it on only while security is still
     * on.
     */
    @Override
    public void onConfirmationCode(String result) {
        if (result.equals("OK")){
            new AnonymousSecuritySetterTask().execute("NO");
        }
        else{
            if (!shopfactorSwitchActiveSecurity.isChecked()) {
                shopfactorSwitchActiveSecurity.setChecked(true);
            }
        }
    }

    /**
     * Reset-help confirmation clears the help preferences stored for the current member, whose id
     * Utils gets through the library manager.
     */
    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case SettingsFragment.ALERT_RESET_HELP: {
                String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
                HelpManager pm = new HelpManager(getActivity(), memberId);
                pm.clearPreferences();
            }
                break;

        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Calls setAnonymousSecurity off the main thread, showing a progress dialog before and
     * dismissing it after. A LeapException is kept in exception and reported in onPostExecute on
     * the UI thread.
     */
    private class AnonymousSecuritySetterTask extends AsyncTask<String, Void, Void> {

        private Exception exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            exception = null;
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(String... params){
            try {
                // params[0] is the value passed to SettingsManager; onConfirmationCode passes NO
                // to switch security off.
                sm.setAnonymousSecurity(params[0]);
            }
            catch (LeapException e){
                exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            dismissDialogOnTop(progress);
            // Success needs no action, since the switch was already off. On failure security was
            // not cleared, so the switch is put back on and the error is shown.
            if (exception == null) {
            } else {
                shopfactorSwitchActiveSecurity.setChecked(true);
                String message = exception.getMessage() != null ? exception.getMessage() : getString(R.string.stencil__dialog_Error);
                MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null, null);
                showDialogOnTop(myAlertDialogFragment);
            }
        }
    }
}
