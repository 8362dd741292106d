/*
 * Lets an anonymous shopper set up or edit their name, email and mobile phone and, when security
 * is on, change their PIN. onResume fills the form from the locally stored user info, or else from
 * a cached Facebook profile, and sets hasInfo, which picks the save path. Without stored info the
 * form goes to the server, and onResponse decides whether to adopt the returned anonymous id
 * through AnonymousUserInfoTask. With stored info the form is saved locally, after a PIN
 * confirmation when security is on. A new PIN is hashed and held in pendingPinHash until
 * onConfirmationCode reports the current PIN as confirmed; AnonymousSecuritySetterTask then writes
 * it.
 */
package com.nordenia.shopfactor.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.SHA2;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.shopfactor.checkout.CheckoutActivity;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.MasqueradeTextWatcher;
import com.nordenia.stencil.lib.ui.widget.PinView;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Acts as the listener for its own buttons and PIN views, for alert and PIN dialogs, and for
 * MessengerTask replies, so every result of the account flow returns to this fragment.
 */
public class UpdateAccountFragment extends BaseFragment
        implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener, PinView.OnFullPinListener, View.OnClickListener,
        PinDialogFragment.PinDialogListener, PinDialogFragment.ForgotPinDialogListener {

    /**
     * Extension keys are package-visible; only the user-info key is read here, by
     * AnonymousUserInfoTask, to fetch the server copy of the user info after login.
     */
    static final String EXTENSION_ANONYMOUS_USERINFO = "AnonymousUserInfo";
    static final String EXTENSION_ANONYMOUS_PIN = "AnonymousPin";
    static final String EXTENSION_ANONYMOUS_SECURITY = "AnonymousSecurity";



    /**
     * Holds the new-PIN and confirm-PIN views; onResume hides it when security is off.
     */
    private LinearLayout changePinLinearLayout;

    private Button btnSave;
    private PinView pvNewPin;
    private PinView pvConfNewPin;

    private PopupEditText shopfactorUpdateAccountFirstname;
    private PopupEditText shopfactorUpdateAccountLastname;
    private PopupEditText shopfactorUpdateAccountEmail;
    private PopupEditText shopfactorUpdateAccountMobilePhone;
    private Button setUpdateBtn;
    /**
     * Trimmed "first last" name built in onResponse and later passed to AnonymousUserInfoTask for
     * clearance setup.
     */
    private String fullName;


    /**
     * JSON of the last form submission; saveData sets it and AnonymousUserInfoTask rewrites its
     * AnonymousId when the server returns a different id.
     */
    private  String jsonUserInfo;


    /**
     * True when locally stored user info existed at the last onResume; it selects local save
     * versus server registration and the action bar title.
     */
    private boolean hasInfo;

    /**
     * Subscriber id read before an id switch; while it stays empty, AnonymousUserInfoTask skips
     * moving carts.
     */
    private String currentSubscriber="";
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private AuthenticatorService authenticatorModule;
    @Inject
    private SettingsManager sm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are dropped; the ScrollView
        // branch sets MATCH_PARENT params explicitly.
        View view = inflater.inflate(R.layout.shopfactor__fragment_update_account, null);

        View result;
        // The PIN section stays visible only when security is on (see onResume), and only then is
        // the form wrapped in a scrolling container with the form background color.
        if (sm.isSecurityOn()) {
            ScrollView scrollView = new ScrollView(container.getContext());
            result = scrollView;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            scrollView.setLayoutParams(params);
            scrollView.addView(view);
            scrollView.setBackgroundResource(R.color.stencil_color_form);
        } else {
            result = view;
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        changePinLinearLayout = (LinearLayout) view.findViewById(R.id.shopfactor_change_pin_layput);

        pvNewPin = (PinView) view.findViewById(R.id.shopfactor_chenge_pin);
        pvConfNewPin = (PinView) view.findViewById(R.id.shopfactor_change_pin_conf);
        // Both PIN views report to onFullPin, which moves focus from new PIN to confirmation to
        // the save button.
        pvNewPin.setOnFullPinListener(this);
        pvConfNewPin.setOnFullPinListener(this);

        btnSave = (Button) view.findViewById(R.id.shopfactor__chenge_pin_save);
        btnSave.setOnClickListener(this);

        shopfactorUpdateAccountFirstname = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_firstname);
        shopfactorUpdateAccountLastname = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_lastname);
        shopfactorUpdateAccountEmail = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_email);
        shopfactorUpdateAccountMobilePhone = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_mobile_phone);
        // The mask gives the same "(###)###-####" shape that putMaskPhone produces when the field
        // is filled from stored info.
        MasqueradeTextWatcher Watcher = new MasqueradeTextWatcher(shopfactorUpdateAccountMobilePhone);
        Watcher.setMask("(###)###-####");
        setUpdateBtn = (Button) view.findViewById(R.id.shopfactor__button_update);
        setUpdateBtn.setOnClickListener(this);



    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset on every resume so the save path and title follow the current stored state rather
        // than an earlier visit.
        hasInfo = false;

        if (!sm.isSecurityOn()) {
            changePinLinearLayout.setVisibility(View.GONE);
        }

        String aUserInfo = sm.getAnonymousUserInfo();
        // Stored info takes priority over the Facebook profile; its email is locked because the
        // account already exists.
        if (aUserInfo != null) {
            hasInfo = true;
            AnonymousUserInfo userInfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);
            shopfactorUpdateAccountFirstname.setText(userInfo.FirstName);
            shopfactorUpdateAccountLastname.setText(userInfo.LastName);
            shopfactorUpdateAccountEmail.setText(userInfo.Email);
            // The stored mobile is reduced to digits and re-masked; putMaskPhone needs at least
            // six digits, and an empty or shorter value throws here.
            shopfactorUpdateAccountMobilePhone.setText( putMaskPhone(( userInfo.Mobile.replaceAll("[^0-9]", ""))));
            shopfactorUpdateAccountEmail.setEnabled(false);
        } else {
            // Fallback prefill from a cached Facebook profile in the "Session" preferences; the
            // phone stays empty.
            SharedPreferences sPrefs = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
            String value = sPrefs.getString("facebookProfileJson", null);

            if (value != null) {
                FacebookProfile fbProfile = gson.fromJson(value, FacebookProfile.class);
                shopfactorUpdateAccountEmail.setText(fbProfile.email);
                // Takes the first and last space-separated tokens, so "Ana Maria Cruz" gives "Ana"
                // and "Cruz", and a single word "Ana" fills both fields.
                String[] splitName = fbProfile.name.split(" ");
                shopfactorUpdateAccountFirstname.setText(splitName[0]);
                shopfactorUpdateAccountLastname.setText((splitName[splitName.length - 1]));
            }
        }

        // Without stored info the button finishes account setup, so it shows the done label.
        if (!hasInfo) {
            setUpdateBtn.setText(R.string.stencil__done);
        }

        drawActionBar();
    }

    //make Phone format
    public static String putMaskPhone(String number){
        number = number.replaceAll("[^0-9]", "");
        double amounValue = Double.valueOf(number);
        char[] cArr = new char[number.length()];
        Arrays.fill(cArr, '0');
        DecimalFormat df = new DecimalFormat(new String(cArr));
        String str = df.format(amounValue);
        MessageFormat mfrmt = new MessageFormat("({0}){1}-{2}");
        // Digits beyond ten all go into the last group; fewer than six digits make substring
        // throw, and an empty string already fails in Double.valueOf.
        Object[] numArr = {str.substring(0,3), str.substring(3,6), str.substring(6)};
        return mfrmt.format(numArr);
    }


    @Override
    public String getSectionId() {
        return "AccountUpdate";
    }

    private void drawActionBar() {
        // The title reads "update account" when stored info exists and "account setup" otherwise;
        // the back arrow either closes the settings activity or pops this fragment.
        ActionBarCustomizationUtil.makeActionBar(
                hasInfo ? getString(R.string.shopfactor__settings_update_account) : getString(R.string.shopfactor__settings_account_setup),
                null,  0, null, "",
                R.drawable.ic_previous,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Activity activity = getActivity();
                        // In SettingsActivity this fragment is the whole screen, so finishing is
                        // the way back; elsewhere it sits on a back stack.
                        if (activity instanceof SettingsActivity) {
                            activity.finish();
                        } else {
                            Utils.hideKeyboard(view);
                            getFragmentManager().popBackStack();
                        }
                    }
                }, getActivity());

    }

    @Override
    public void onFullPin(View v, String pin) {
        // A completed new PIN moves focus to the confirmation; a completed confirmation moves
        // focus to save and closes the keyboard.
        if (v == pvNewPin) {
            pvConfNewPin.requestFocus();
        } else if (v == pvConfNewPin) {
            btnSave.requestFocus();
            Utils.hideKeyboard(v);
        }
    }

    @Override
    public void onClick(View v) {
        if (btnSave == v) {
            boolean showError = false;
            String errorMessage = "";

            // Trimmed so input made only of spaces counts as empty and fails the first check.
            String newPin = pvNewPin.getPin().trim();
            String confNewPin = pvConfNewPin.getPin().trim();

            // Emptiness is checked before equality, so two empty PINs report "enter a valid PIN"
            // rather than passing as equal.
            if (newPin.length() == 0 || confNewPin.length() == 0) {
                showError = true;
                errorMessage = "Please, enter a valid PIN.";
            } else if (!newPin.equals(confNewPin)) {
                showError = true;
                errorMessage = "PIN and confirm Pin values does not match.";
            }

            if (showError) {
                String messageError =errorMessage;
                MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error),
                        messageError, getString(android.R.string.ok), null, null);

                showDialogOnTop(myAlertDialogFragment);
            } else {
                try {
                    // Only the SHA2 hash is kept in pendingPinHash, never the plain PIN; a hashing
                    // failure is only logged, and no dialog opens.
                    newPin = SHA2.createHash(newPin);
                    // The new PIN is stored only after the current PIN is confirmed.
                    pendingPinHash = newPin;
                    // The PIN dialog asks for the current PIN; its outcome arrives in
                    // onConfirmationCode, which writes the pending hash.
                    PinDialogFragment pinDialogFragment = PinDialogFragment.newInstance();
                    pinDialogFragment.setListenerPIN(this);
                    pinDialogFragment.setListenerForgotPIN(this);
                    pinDialogFragment.show(getFragmentManager(), "fragment_pin");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v == setUpdateBtn) {


            // No stored info means the account is not registered yet, so the form goes to the
            // server through saveData.
            if (!hasInfo) {

                try {
                    saveData();
                } catch (LeapException leapException) {
                    String errorTitle = getString(R.string.stencil__dialog_alert_title);
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException, errorTitle, getString(android.R.string.ok));
                    showDialogOnTop(dialog);
                }

            } else {
                // With security on, pendingPinHash is cleared before the PIN dialog opens, so
                // confirmation saves the profile and does not apply a PIN change left from an
                // earlier, unconfirmed save.
                if(sm.isSecurityOn()) {

                    //call new Fragment for pin
                    pendingPinHash = null;

                    FragmentManager fm = getFragmentManager();
                    PinDialogFragment signDialogFragment = PinDialogFragment.newInstance();
                    signDialogFragment.setListenerPIN(this);
                    signDialogFragment.setListenerForgotPIN(this);
                    signDialogFragment.show(fm, "fragment_pin");
                }else{
                    try {
                        // With security off, edits to an existing account are saved locally at
                        // once, without a PIN.
                        saveDataLocal();
                    } catch (LeapException leapException) {
                        String errorTitle = getString(R.string.stencil__dialog_alert_title);
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException, errorTitle, getString(android.R.string.ok));
                        showDialogOnTop(dialog);
                    }

                }
            }

        }
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        // Child dialogs route through the base fragment's dialog stacking helpers.
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }


    @Override
    public void onResponse(String messageType, String msg) {

        try {
            JSONObject response = new JSONObject(msg);
            AnonymousUserInfo  responseInfo = gson.fromJson(msg, AnonymousUserInfo.class);
            aId = responseInfo.AnonymousId;
            String name  =responseInfo.FirstName;
            String  lastName=responseInfo.LastName;
            // Trimmed so a missing part drops the separator: "Ana" and "" give "Ana".
            fullName = (name +" "+lastName).trim();
            // A server error is shown only when it has a message and its code is not "202"; a
            // "202" reply falls through to the id handling below.
            if (responseInfo.error!= null&&!responseInfo.error.ErrorCode.equals("202") &&responseInfo.error.Message!= null&&responseInfo.error.Message.length()>0) {
                String messageError =responseInfo.error.Message;
                MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error),
                        messageError, getString(android.R.string.ok), null, null);

                showDialogOnTop(myAlertDialogFragment);

            } else {
                // The literal string "null" is rejected as well as null and empty, since the id
                // can arrive serialized that way.
                if (aId != null && !aId.equals("null") && aId.length()>0) {

                    Profile profile =mobileLibraryManager.getProfileService().getCurrentProfile();
                    // The subscriber id is captured before any id switch so AnonymousUserInfoTask
                    // can move carts from it to the new subscriber.
                    currentSubscriber = profile.subscriberId;

                    // A different id means the email or phone matched another anonymous account on
                    // the server.
                    if(!profile.anonymousId.equals(aId))
                    {

                        // Matching first and last names are taken as the same person and the id is
                        // adopted at once; otherwise AreYouDialogFragment asks the user, receiving
                        // name, id, email and old subscriber.
                        if(name.equals(profile.firstName)&&lastName.equals(profile.lastName))
                        {
                            new AnonymousUserInfoTask().execute(aId,fullName);

                        }else
                        {
                            Bundle areYouFragmentBundle = new Bundle();
                            areYouFragmentBundle.putString("FullName", fullName);
                            areYouFragmentBundle.putString("AId",aId );
                            areYouFragmentBundle.putString("Email",shopfactorUpdateAccountEmail.getText().toString() );
                            areYouFragmentBundle.putString("CurrentSubscriber",currentSubscriber);
                            FragmentManager fm = getFragmentManager();
                            AreYouDialogFragment pinDialogFragment = AreYouDialogFragment.newInstance();
                            pinDialogFragment.setArguments(areYouFragmentBundle);
                            pinDialogFragment.show(fm, "fragment_are_you");

                        }
                    }else
                    {       new AnonymousUserInfoTask().execute(aId,fullName);                        
                    }
                } else {
                    // Reached when no usable id came back; a missing "Error" object throws and is
                    // reported by the catch below.
                    JSONObject error = response.getJSONObject("Error");
                    // An empty error code shows nothing, leaving the form as it was.
                    String errorCode = error.getString("ErrorCode");
                    if (errorCode.length() > 0) { // Has Error
                        com.nordenia.partyplanning.core.entity.Error errorEntity = new com.nordenia.partyplanning.core.entity.Error();
                        errorEntity.ErrorCode = errorCode;
                        errorEntity.Message = error.getString("Message");

                        String errorTitle = getString(R.string.stencil__dialog_alert_title);
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(errorEntity, errorTitle, getString(android.R.string.ok));
                        showDialogOnTop(dialog);
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure or null field in the reply ends here with a generic error dialog.
            e.printStackTrace();
            MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error),
                    getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
            showDialogOnTop(myAlertDialogFragment);
        }

    }

    /**
     * Anonymous id from the last server reply; onPositiveClick and onResponse pass it to
     * AnonymousUserInfoTask.
     */
    private String aId;

    /**
     * Hash of a new PIN waiting for confirmation of the current PIN; null means the next
     * confirmation saves the profile instead.
     */
    private String pendingPinHash;



    @Override
    public void onPositiveClick(int id) {

        // A positive alert answer adopts the id from the last reply, using the name stored with
        // it.
        new AnonymousUserInfoTask().execute(aId,fullName);
    }

    @Override
    public void onNegativeClick(int id) {
        // A negative answer clears email and phone so the user must enter details that do not
        // match the other account.
        shopfactorUpdateAccountEmail.setText("");
        shopfactorUpdateAccountMobilePhone.setText("");
        String  messageError = "Please, provide a different email address and phone.";
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error),
                messageError, getString(android.R.string.ok), null, null);

        showDialogOnTop(myAlertDialogFragment);
    }

    @Override
    public void onHelpClick(int id) {

    }
    @Override
    public void onForgotPinSuccessful() {

    }

    @Override
    public void onForgotPinError(String error) {

    }


    @Override
    public void onError(String messageType, Exception e) {

    }

    @Override
    public void onConfirmationCode(String result) {
        // Only "OK" proceeds; any other result leaves form and stored data unchanged.
        if(result.equals("OK"))
        {
            if (pendingPinHash != null) {
                String pinHash = pendingPinHash;
                // The hash is cleared before the task starts, so a later confirmation cannot write
                // the same PIN again.
                pendingPinHash = null;
                new AnonymousSecuritySetterTask().execute(pinHash);
                return;
            }
            try {
                // No pending PIN means this confirmation was for saving the edited profile.
                saveDataLocal();
            } catch (LeapException leapException) {
                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }

        }
    }

    private void saveData() throws LeapException {
        // Nothing is sent unless check(true) passes.
        if (check(true)) {
            UserDataUtil userUtil = new UserDataUtil(getContext().getApplicationContext());
            userUtil.getGuid();
            //set data to userInfo and send to API

            AnonymousUserInfo userInfo = new AnonymousUserInfo();
            Profile profile =mobileLibraryManager.getProfileService().getCurrentProfile();
            userInfo.FirstName = shopfactorUpdateAccountFirstname.getText().toString();
            userInfo.LastName = shopfactorUpdateAccountLastname.getText().toString();
            userInfo.Email = shopfactorUpdateAccountEmail.getText().toString();
            // The phone is stored as digits only; putMaskPhone re-adds the mask for display.
            userInfo.Mobile = shopfactorUpdateAccountMobilePhone.getText().toString().replaceAll("[^0-9]", "");
            // The current profile's anonymous id goes with the request; onResponse compares it
            // with the id the server returns.
            userInfo.AnonymousId = profile.anonymousId;

            jsonUserInfo = gson.toJson(userInfo);

            // The reply arrives asynchronously in onResponse, or in onError.
            MessengerTask.execute(getActivity(), this, jsonUserInfo, "AnonymousNamed");

        }
    }

    private void saveDataLocal() throws LeapException {
        if (check(true)) {
            AnonymousUserInfo userInfo = new AnonymousUserInfo();

            String aUserInfo = sm.getAnonymousUserInfo();

            // Starting from the stored object keeps fields this form does not edit, such as the
            // anonymous id's companions in the stored JSON.
            if (aUserInfo != null) {

                userInfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);
            }

            Profile profile =mobileLibraryManager.getProfileService().getCurrentProfile();

            userInfo.FirstName = shopfactorUpdateAccountFirstname.getText().toString();
            userInfo.LastName = shopfactorUpdateAccountLastname.getText().toString();
            userInfo.Email = shopfactorUpdateAccountEmail.getText().toString();
            userInfo.Mobile = shopfactorUpdateAccountMobilePhone.getText().toString().replaceAll("[^0-9]", "");
            userInfo.AnonymousId = profile.anonymousId;

            jsonUserInfo = gson.toJson(userInfo);

            // The fragment leaves only after the info is stored; a check failure keeps the user on
            // the form.
            sm.setAnonymousInfo(jsonUserInfo);
            getFragmentManager().popBackStack();
        }
    }
    /**
     * Reassigns locally stored carts from the old subscriber id to the new one so items survive
     * the account switch.
     */
    private void updateSubscriberIdCart(String oldSubscriber, String currentSubscriber)
    {
        ContentUriCarts contentUriCarts = new ContentUriCarts(this.getContext());
        contentUriCarts.updateSubscriberCartById(oldSubscriber,currentSubscriber);
    }

    /**
     * Adopts an anonymous id in the background: on an id change it updates the saved id, logs in
     * and sets up clearances, then refreshes the profile and copies its user-info extension into
     * local settings.
     */
    private class AnonymousUserInfoTask extends AsyncTask<String, Void, Void> {
        private Exception exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            this.exception = null;
            // The progress dialog is shown on the UI thread and dismissed in onPostExecute
            // whatever the outcome.
            this.progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(this.progress);
        }

        @Override
        protected Void doInBackground(String... params) {

            try {

                // Parameters are expected in the order id, then full name, as every caller passes
                // them.
                String aId = params[0];
                String fullName =params[1];

                final ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();

                Profile profile =profileService.getCurrentProfile();

                // The login steps run only when the id really changes; with the same id only the
                // profile refresh below runs.
                if(!profile.anonymousId.equals(aId))
                {
                    Gson gson = new Gson();
                    // The submitted JSON is rewritten with the adopted id so later uses of
                    // jsonUserInfo carry it.
                    AnonymousUserInfo aui = gson.fromJson(jsonUserInfo, AnonymousUserInfo.class);
                    aui.AnonymousId = aId;
                    jsonUserInfo = gson.toJson(aui);


                    UserDataUtil userUtil = new UserDataUtil(getContext().getApplicationContext());
                    // The id is saved and set on the profile before logging in, so the login uses
                    // the new identity.
                    userUtil.saveGuid(aId);
                    profile.anonymousId = aId;
                    // A first anonymous login happens only when nobody is logged in, and clearance
                    // setup only when none exist; clearance failures are logged and do not stop
                    // the flow.
                    if(!authenticatorModule.isLogged()){
                        authenticatorModule.anonymousLogin(aId,getContext().getResources().getString(R.string.app_anonymous_def_pin), true);
                    }
                    if(!authenticatorModule.hasClearances())
                    {
                        try {
                            authenticatorModule.setupClearances(aId,fullName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A second login with notification follows in every id-change case, after
                    // clearances have been attempted.
                    authenticatorModule.anonymousLoginAndNotify(aId,getContext().getResources().getString(R.string.app_anonymous_def_pin), true);
                }

                try {


                    // The profile is fetched again so the extension and subscriber id come from
                    // the server after the switch.
                    profileService.retrieveProfile();
                    Profile currentProfile = profileService.getCurrentProfile();

                    ExtensionVO extensionVO = authenticatorModule.getExtension(currentProfile, EXTENSION_ANONYMOUS_USERINFO);
                    if (extensionVO != null) {
                        // Carts move only when onResponse recorded an old subscriber; the stored
                        // info is replaced only when the extension exists.
                        if(!currentSubscriber.isEmpty())
                        {
                        updateSubscriberIdCart(currentSubscriber,currentProfile.subscriberId);
                        }
                        sm.setAnonymousInfo(extensionVO.getValue());
                    }
                } catch (LeapException e) {
                    this.exception = e;
                }


            } catch (Exception e) {
                // Failures are kept for onPostExecute, which runs on the UI thread and shows them
                // there.
                this.exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The progress dialog is dismissed before any navigation or error dialog.
            dismissDialogOnTop(this.progress);

            if (this.exception == null) {
                // The host must be a BaseFragmentActivity; otherwise the cast throws.
                BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
                if (act instanceof SettingsActivity) {
                    act.setResult(Activity.RESULT_OK);
                    act.finish();
                } else if (act instanceof CheckoutActivity) {
                    // In checkout the flow continues to the next checkout fragment, built from the
                    // cart data in the intent's "CART_EXTRAS" extra, which must exist.
                    NavegationManager onm = new NavegationManager(act, R.array.shopfactor_checkout_fragments, R.array.shopfactor_checkout_fragments_titles);
                    onm.setJsonData(act, act.getIntent().getExtras().getString("CART_EXTRAS"));
                    act.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, onm.next(null, new Bundle()), "CheckOut").commit();
                } else {
                    ((MainActivity)getActivity()).reloadMenuHeader();
                    ((MainActivity)getActivity()).reloadMenuItems();
                    // Outside settings and checkout the host is cast to MainActivity, and this
                    // branch needs non-null fragment arguments; "CLOSE_WHEN_FINISH" chooses
                    // between finishing with RESULT_OK and popping back.
                    if(getArguments().getBoolean("CLOSE_WHEN_FINISH")){
                        act.setResult(Activity.RESULT_OK);
                        act.finish();
                    } else {
                        act.getSupportFragmentManager().popBackStackImmediate();
                    }
                }
            } else {
                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(exception, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Writes a confirmed PIN hash in the background and then reports success or the failure in a
     * dialog.
     */
    private class AnonymousSecuritySetterTask extends AsyncTask<String, Void, Void> {
        private Exception exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            this.exception = null;
            this.progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(this.progress);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // The parameter is the SHA2 hash taken from pendingPinHash, never the plain PIN.
                sm.setAnonymousPin(params[0]);
            } catch (LeapException e) {
                this.exception = e;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            dismissDialogOnTop(this.progress);

            // Success reuses the error-style alert layout with the change-PIN title and a success
            // message.
            if (this.exception == null) {
                String title = getString(R.string.stencil__myaccount_changepin);
                String messageError =getString(R.string.stencil__authenticator_reset_pin_successful);
                MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR,title,
                        messageError, getString(android.R.string.ok), null, null);

                showDialogOnTop(myAlertDialogFragment);
            } else {
                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(exception, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }
        }
    }
}
