/*
 * Shows the signed-in user's account details and runs the account actions offered on this screen.
 * On view creation it reads profile data, username, distributor code and app version from the
 * injected services and fills the views. Name edits re-enable the update button through a shared
 * text watcher. Updates and PIN changes run as background tasks that show a progress dialog and
 * report success or failure. Logout, reconcile, badge reset and help reset first show a
 * confirmation dialog, and onPositiveClick dispatches on the alert id. The `myData` field carries
 * the edited values from doUpdatePersonalInformation to the update task.
 */
package com.nordenia.shopfactor.ui;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.networkbuilder.ui.cashcarry.account.MerchantAccountRequestFragment;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.entity.TimeUnlock;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.account.entity.MyDataInformation;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.LeapErrorUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PinView;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fragment is its own click, full-PIN and alert listener, so each callback tells its source
 * apart by comparing the view reference or the alert id.
 */
public class MyAccountDetailFragment extends BaseFragment implements  View.OnClickListener, PinView.OnFullPinListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    static private final Logger LOG = LoggerFactory.getLogger(MyAccountDetailFragment.class);

    @Inject
    private AccountService myAccountModule;

    @Inject
    private AuthenticatorService authenticatorModule;

    @Inject
    private CommonsService commonsModule;

    @Inject
    private Application application;

    @Inject
    private ResourcesService resourceService;

    @Inject
    private MessagesService messagesService;

    /**
     * Built fresh by doUpdatePersonalInformation just before UpdatePersonalInformation is
     * executed; the task's background step sends whatever this holds at that moment.
     */
    private MyDataInformation myData;

    private PopupEditText firstNameEdit;
    private PopupEditText lastNameEdit;
    private PopupEditText eMailEdit;
    private Button update1Btn;
    private Button resetBtn;
    private Button countToZeroBtn;
    /**
     * Read from the HIDE_LASTNAME boolean resource; it decides whether the last-name field is
     * shown, which fields are validated, and what is sent as the last name.
     */
    private boolean isHideLastName;
    private Button reconciliateBtn;


    private Button requestMerchantAccountBtn;

    private Button resetHelpBtn;
    private PinView pinView;
    private PinView confirmPinView;

    /**
     * Alert ids passed to MyAlertDialogFragment and matched again in onPositiveClick; each
     * confirmation dialog needs a distinct value.
     */
    private static final int ALERT_LOGOUT = 1;
    private static final int ALERT_RECONCILE = 2;
    private static final int ALERT_RESET_BADGES = 3;
    private static final int ALERT_RESET_HELP = 4;
    private TextView tvLogout;
    private PopupEditText tvUsername;
    @Inject
    TTAHelper ttaService;
    private Button helpBtn;
    private TextView tvDescriptionNever;
    private TextView tvAfterInactivitiTitle;
    /**
     * A view looked up by id; loadTimeUnlockData fills it with the remember-me time options.
     */
    private PopupEditAdapter timeUnlockAdapter;
    private TextView tvInactivitiTitle;
    private TextView tvDescriptionCheckRememberMe;
    @Inject private MobileLibraryManager mobileLibraryModule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.stencil__fragment_myaccount_myaccountdetail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isHideLastName = getResources().getBoolean(R.bool.HIDE_LASTNAME);
        TextView tvVersion = view.findViewById(R.id.stencil__myaccount_version);
        firstNameEdit = view.findViewById(R.id.stencil__myaccount_first_name_edit);
        lastNameEdit = view.findViewById(R.id.stencil__myaccount_last_name_edit);
        Space spaceView = view.findViewById(R.id.stencil__myaccount_space);
        eMailEdit = view.findViewById(R.id.stencil__myaccount_email_edit);
        pinView = view.findViewById(R.id.stencil__pin);
        confirmPinView = view.findViewById(R.id.stencil__confirmpin);
        update1Btn = view.findViewById(R.id.stencil__myaccount_update1_button);
        update1Btn.setOnClickListener(this);
        resetBtn = view.findViewById(R.id.stencil__myaccount_reset_button);
        helpBtn = view.findViewById(R.id.stencil__myaccount_help_button);
        countToZeroBtn = view.findViewById(R.id.stencil__myaccount_reset_badges_button);
        reconciliateBtn = view.findViewById(R.id.stencil__myaccount_reconcilite_button);
        resetHelpBtn = view.findViewById(R.id.stencil__myaccount_reset_help_button);
        TextView tvCodeDistributorTitle = view.findViewById(R.id.stencil__myaccount_code_distr_title);
        TextView tvCodeDistributor = view.findViewById(R.id.stencil__myaccount_code_distr);
        // getDistributor returns an empty string when no subscribed account matches, so the field
        // is blank rather than failing.
        tvCodeDistributor.setText(getDistributor());

        tvDescriptionCheckRememberMe = view.findViewById(R.id.stencil__myaccount_logout_uncheck);
        tvDescriptionNever = view.findViewById(R.id.stencil__remember_me_never);

        tvAfterInactivitiTitle = view.findViewById(R.id.stencil__time_after_inactivity_title);
        timeUnlockAdapter = view.findViewById(R.id.stencil__time_inactivity);

        tvInactivitiTitle = view.findViewById(R.id.stencil__time_inactivity_title);
        tvUsername = view.findViewById(R.id.stencil__myaccount_username);

        String title = getString(R.string.stencil__item_myaccount);

        // The back caption's listener pops the fragment back stack, returning to the previous
        // screen.
        ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, getString(R.string.stencil__back), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        }, getActivity());


        // Both PIN views report to onFullPin, which moves focus from the first to the confirmation
        // view and then enables the reset button.
        pinView.setOnFullPinListener(this);
        confirmPinView.setOnFullPinListener(this);

        // These buttons are null-checked before use, so a layout without them does not crash here.
        if (resetBtn != null) {
            resetBtn.setOnClickListener(this);
        }
        if (resetHelpBtn != null) {
            resetHelpBtn.setOnClickListener(this);
        }


        // If the package lookup throws NameNotFoundException, the stack trace is printed and the
        // version view keeps its layout text.
        if (tvVersion != null) {
            // in title place the app version
            String versionName;
            try {
                versionName = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName;
                tvVersion.setText(getString(R.string.stencil__myaccount_version, versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (tvLogout != null) {
            tvLogout.setOnClickListener(this);
        }

        // loadMyData fills the name fields before the text watchers are attached below, so loading
        // the stored names does not trigger updatePersonalInformationButton.
        loadMyData();

        // On tablets the last-name field turns INVISIBLE and a Space is shown so the row keeps its
        // shape; on phones it is GONE and the layout collapses.
        if (isHideLastName) {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                lastNameEdit.setVisibility(View.INVISIBLE);
                spaceView.setVisibility(View.VISIBLE);
            } else {
                lastNameEdit.setVisibility(View.GONE);
            }
        }

        //Hide button from cash and carry layout for those brands who do not enable it.
        boolean isCashCarry = getResources().getBoolean(R.bool.cashCarry);
        // Both the cashCarry and verify_merchant_account flags must be true; otherwise
        // requestMerchantAccountBtn is never assigned and stays null.
        if (isCashCarry && getResources().getBoolean(R.bool.verify_merchant_account)) {
            requestMerchantAccountBtn = view.findViewById(R.id.stencil__myaccount_req_merch_acc_button);
            requestMerchantAccountBtn.setVisibility(View.VISIBLE);
            requestMerchantAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MerchantAccountRequestFragment merchantAccountRequestFragment = new MerchantAccountRequestFragment();
                    Bundle args = new Bundle();
                    // The request screen receives from_main=false when opened from here.
                    args.putBoolean("from_main", false);
                    merchantAccountRequestFragment.setArguments(args);
                    ((MainActivity) getActivity()).addFragment(merchantAccountRequestFragment);
                }
            });
        }

        // An existing merchant-account request extension disables the button, but only when the
        // button was set up above and isShown reports it as visible.
        if (existMerchantAccount()) {
            if(requestMerchantAccountBtn != null && requestMerchantAccountBtn.isShown()){
                requestMerchantAccountBtn.setEnabled(false);
            }
        }

        // The last-name field gets the watcher only when it is visible, matching the fields that
        // updatePersonalInformationButton validates.
        firstNameEdit.addTextChangedListener(personalInformationWatcher);

        if (!isHideLastName)
            lastNameEdit.addTextChangedListener(personalInformationWatcher);
    }

    /**
     * Builds the brand feed id from FEED_PREFIX plus "_Brand" and asks commonsModule for the
     * action-bar image path. A null path falls back to the bundled menu logo. A path whose file
     * does not exist leaves icon null, and the action bar is then built with no icon.
     */
    private void loadImageBar() {

        Drawable icon = null;

        String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
        String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");
        String nameFile = application.getString(R.string.STENCIL_IMAGE_ACTIONBAR);

        String path;
        path = commonsModule.getImagePath(brandFeedId, nameFile);

        if (path != null) {
            File dest = new File(path);

            if (dest.exists()) {
                icon = Drawable.createFromPath(dest.getAbsolutePath());
            }

        } else {
            icon = getResources().getDrawable(R.drawable.stencil__menu_logo);
        }


        ActionBarCustomizationUtil.makeActionBar("", getActivity(), icon);


    }

    /**
     * Each keystroke in a watched name field re-runs the button validation; the before and after
     * callbacks do nothing.
     */
    private final TextWatcher personalInformationWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updatePersonalInformationButton();
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * ValidatorUtils.check returns true when a field fails, as doUpdatePersonalInformation also
     * treats it, so the button is enabled only when every listed field passes. With the last name
     * hidden, the email field is checked in its place.
     */
    private void updatePersonalInformationButton() {
        if (isHideLastName)
            update1Btn.setEnabled(!ValidatorUtils.check(new PopupEditText[]{firstNameEdit, eMailEdit}, false));
        else
            update1Btn.setEnabled(!ValidatorUtils.check(new PopupEditText[]{firstNameEdit, lastNameEdit}, false));
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Runs getMyData on the calling thread, which here is the UI thread during onViewCreated. On a
     * LeapException it shows an alert instead of filling the fields.
     */
    private void loadMyData() {
        LOG.info("loadMyData");
        try {

            MyData response = this.myAccountModule.getMyData();
            LOG.info("getMyDataSuccessful");

            String email;
            if (this.isHideLastName) {
                firstNameEdit.setText(response.firstName);
            } else {
                firstNameEdit.setText(response.firstName);
                lastNameEdit.setText(response.lastName);
            }

            email = response.email;

            if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
                int index = email.indexOf("@");
                if (index != -1)
                    email = email.substring(0, index);
            }

            // The username from the profile's PromoterInfo extension takes priority; an empty
            // result from getUsername falls back to the processed email.
            String username = getUsername();
            if (username != null && !username.isEmpty())
                tvUsername.setText(username);
            else
                tvUsername.setText(email);

            // Username and email are shown read-only, so only the name fields can be edited on
            // this screen.
            tvUsername.setEnabled(false);
            eMailEdit.setPoputEditEnabled(false);
            eMailEdit.setText(email);
            eMailEdit.setPoputEditEnabled(false);

        } catch (LeapException exception) {

            LOG.error("getMyDataFailed: {}", exception);
            String message = exception.description;
            // Only library-domain errors are remapped: code 6 gets the username-in-use text, and
            // errors recognised as coming from Leap Central get their own message. Any other error
            // keeps its description.
            if (exception.domain.equals("LeapMobileLibrary")) {

                if (exception.code == 6)
                    message = getString(R.string.stencil__myaccount_usernameinuse);
                else if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {

                    message = LeapErrorUtil.getErrorFromLeapCentral(getActivity(), exception);
                }
            }

            DialogFragment dialog = MyAlertDialogFragment.newInstance(getResources(),
                    message);
            showDialogOnTop(dialog);
        }
    }

    /**
     * Reads the PromoterInfo extension value as JSON and takes its "Username" entry. Any
     * exception, including a missing key or invalid JSON, is printed and leaves the empty default,
     * and a missing extension also returns "".
     */
    private String getUsername() {

        String username = "";
        try {

            Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();

            ExtensionVO userNameExt = authenticatorModule.getExtension(profile, "PromoterInfo");
            if (userNameExt != null) {
                JSONObject extensionValue = new JSONObject(userNameExt.getValue());
                username = extensionValue.getString("Username");
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return username;
    }

    /******* MY ACCOUNT ACTIONS ***********/

    ////
    // OnClickListener methods
    ////
    public void onClick(View v) {
        // Dispatch is by view identity, so a click from a view not assigned to one of these fields
        // falls through and does nothing.
        if (v == update1Btn) { // Just Update Personal Information

            doUpdatePersonalInformation();

        } else if (v == resetBtn) {

            doResetPin();

        } else if (v == tvLogout) {

            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ALERT_LOGOUT, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                    null, getString(R.string.stencil__myaccount_logout_dialog),
                    getString(android.R.string.ok), getString(android.R.string.cancel), null);
            showDialogOnTop(dialog);

        } else if (v == helpBtn) {

            // With no network the help page is not opened and an error dialog is shown; otherwise
            // the HelpDeskUrl string is loaded in ViewerActivity as the intent data.
            if (!DeviceConnection.networkReachable()) {
                showError(getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION));
                return;
            } else {

                String HelpDeskUrl = getString(R.string.HelpDeskUrl);
                //Start ViewerActivity with requested access url
                Intent intent = new Intent(getActivity(), ViewerActivity.class);
                Uri u = Uri.parse(HelpDeskUrl);
                intent.setData(u);
                startActivity(intent);
            }

        } else if (v == countToZeroBtn) {

            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ALERT_RESET_BADGES, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                    getString(R.string.stencil__myaccount_reset_badges_dialog_title), getString(R.string.stencil__myaccount_reset_badges_dialog),
                    getString(android.R.string.ok), getString(android.R.string.cancel), null);

            showDialogOnTop(dialog);

        } else if (v == reconciliateBtn) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ALERT_RECONCILE, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                    null, getString(R.string.stencil__myaccount_reconcile_dialog),
                    getString(android.R.string.ok), getString(android.R.string.cancel), null);
            showDialogOnTop(dialog);
        } else if (v == resetHelpBtn) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ALERT_RESET_HELP, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                    getString(R.string.stencil__myaccount_reset_badges_dialog_title), getString(R.string.stencil__myaccount_reset_help_dialog),
                    getString(android.R.string.ok), getString(android.R.string.cancel), null);

            showDialogOnTop(dialog);
        }
    }

    /**
     * Runs reconciliate synchronously on the UI thread; a LeapException is shown as an alert built
     * from the exception.
     */
    private void reconciliate() {
        try {
            this.commonsModule.reconciliate();
        } catch (LeapException leapException) {
            String title = getString(R.string.stencil__dialog_alert_title);
            String buttonCaption = getString(android.R.string.ok);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException,
                    title, buttonCaption);
            showDialogOnTop(dialog);
        }
    }

    /**
     * Filling the first PIN moves focus to the confirmation view; filling the confirmation view
     * enables the reset button, focuses it and hides the keyboard. Whether the two PINs match is
     * left to changePassword.
     */
    public void onFullPin(View v, String pin) {
        if (v == pinView) {
            confirmPinView.requestFocus();
        } else if (v == confirmPinView) {
            resetBtn.setEnabled(true);
            resetBtn.requestFocus();
            Utils.hideKeyboard(v);
        }
    }


    /**
     * Sends myData in the background. A LeapException is stored rather than thrown, so
     * onPostExecute can show it on the UI thread.
     */
    private class UpdatePersonalInformation extends AsyncTask<Void, Void, Void> {

        private DialogFragment progress;
        private LeapException exception;

        /**
         * onPreExecute runs on the UI thread before doInBackground, so the progress dialog is
         * shown before the network call starts.
         */
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_updating));
            showDialogOnTop(progress);
        }


        protected Void doInBackground(Void... v) {
            try {
                myAccountModule.updateMyInformationData(myData);
                LOG.info("updateMyDataSuccessful");
            } catch (LeapException e) {
                LOG.error("updateMyInformationData", e);
                exception = e;

            }
            return null;
        }

        /**
         * The progress dialog is dismissed first in both outcomes so the result dialog is not
         * hidden behind it.
         */
        protected void onPostExecute(Void v) {
            dismissDialogOnTop(progress);

            if (exception != null) {
                String title = getString(R.string.stencil__dialog_alert_title);
                String buttonCaption = getString(android.R.string.ok);
                DialogFragment dialog = MyAlertDialogFragment
                        .newInstance(exception, title, buttonCaption);
                showDialogOnTop(dialog);

                // Only errors recognised as coming from Leap Central are also sent to ttaService
                // as an "Error" log.
                if (LeapErrorUtil.isErrorFromLeapCentral(exception))
                    ttaService.sendLog("Error", exception.description, "", "", "", "");

            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                        getString(R.string.stencil__myaccount_updated_title),
                        getString(R.string.stencil__myaccount_updated),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
                // After a successful save the button is disabled until the next name edit
                // re-validates through the watcher.
                update1Btn.setEnabled(false);
            }
        }
    }


    /**
     * Expects exactly two parameters, the new PIN then its confirmation, as passed by doResetPin;
     * fewer would throw ArrayIndexOutOfBoundsException in doInBackground.
     */
    private class ResetPinTask extends AsyncTask<String, Void, Void> {

        private DialogFragment progress;
        private LeapException exception;

        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(
                    getString(R.string.stencil__myaccount_resetpin_updating));
            showDialogOnTop(progress);
        }

        protected Void doInBackground(String... param) {

            String newpassword = param[0];
            String confirmpassword = param[1];

            try {
                authenticatorModule.changePassword(newpassword, confirmpassword);
            } catch (LeapException e) {
                exception = e;
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            dismissDialogOnTop(progress);

            if (exception == null) {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                        getString(R.string.stencil__myaccount_resetpin_title),
                        getString(R.string.stencil__myaccount_resetpin_reset),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            } else {
                String title = getString(R.string.stencil__dialog_alert_title);
                String buttonCaption = getString(android.R.string.ok);
                DialogFragment dialog = MyAlertDialogFragment
                        .newInstance(exception, title, buttonCaption);
                showDialogOnTop(dialog);

                if (LeapErrorUtil.isErrorFromLeapCentral(exception))
                    ttaService.sendLog("Error", exception.description, "", "", "", "");
            }

            // Both PIN views are cleared and focus returns to the first one whether the change
            // succeeded or failed, so the user always starts again from empty.
            pinView.clearPin();
            confirmPinView.clearPin();
            pinView.requestFocus();
        }
    }

    /**
     * Marks every resource in each category of the DOCUMENT, VIDEO and DOCUMENT_AND_VIDEO types,
     * and then every message, as read, and finally shows a success dialog.
     */
    private class ResetBadgesTask extends AsyncTask<Void, Void, Void> {

        private DialogFragment progress;

        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(
                    getString(R.string.stencil__myaccount_reset_badges));
            showDialogOnTop(progress);
        }

        /**
         * The three resource passes call setAsReaded with their own Type, so an asset listed under
         * several types is marked once per type.
         */
        protected Void doInBackground(Void... v) {

            // Mark all documents as read
            List<Category> categories = resourceService.getCategories(Type.DOCUMENT);
            for (Category category : categories) {
                List<Resource> resources = category.getResources();
                for (Resource resource : resources) {
                    resourceService.setAsReaded(Type.DOCUMENT, resource.getContent().assetId);
                }
            }


            // Mark all videos as read
            categories = resourceService.getCategories(Type.VIDEO);
            for (Category category : categories) {
                List<Resource> resources = category.getResources();
                for (Resource resource : resources) {
                    resourceService.setAsReaded(Type.VIDEO, resource.getContent().assetId);
                }
            }

            categories = resourceService.getCategories(Type.DOCUMENT_AND_VIDEO);
            for (Category category : categories) {
                List<Resource> resources = category.getResources();
                for (Resource resource : resources) {
                    resourceService.setAsReaded(Type.DOCUMENT_AND_VIDEO, resource.getContent().assetId);
                }
            }


            // Mark all messages as read
            List<Messages> messages = messagesService.getMessages();
            // Each message waits 100 ms after being marked, so 30 messages add at least 3 seconds
            // while the progress dialog stays up.
            for (Messages message : messages) {
                messagesService.setAsReaded(message.getId());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * The success dialog is shown on every completion, because doInBackground catches no
         * exceptions of its own apart from the interrupted sleep.
         */
        protected void onPostExecute(Void v) {
            dismissDialogOnTop(progress);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(null,
                    0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                    getString(R.string.stencil__myaccount_reset_badges),
                    getString(R.string.stencil__myaccount_reset_badges_success),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }

    }


    /***** UI AUXILIARY METHODS *****/

    private void doUpdatePersonalInformation() {
        // Just check the name and last name.

        if (isHideLastName) {
            // check returns true when a field fails; with the last name hidden only the first name
            // is validated, otherwise both names are.
            if (ValidatorUtils.check(new PopupEditText[]{firstNameEdit}, true)) {
                showError(getString(R.string.stencil__myaccount_myaccount_errors));
                return;
            }
        } else {
            if (ValidatorUtils.check(new PopupEditText[]{firstNameEdit, lastNameEdit}, true)) {
                showError(getString(R.string.stencil__myaccount_myaccount_errors));
                return;
            }
        }


        myData = new MyDataInformation();

        // With the last name hidden the first name is sent as both first and last name, so the
        // stored last name is never left stale.
        if (isHideLastName) {
            myData.firstName = firstNameEdit.getText().toString();
            myData.lastName = firstNameEdit.getText().toString();
        } else {
            myData.firstName = firstNameEdit.getText().toString();
            myData.lastName = lastNameEdit.getText().toString();
        }

        myData.email = eMailEdit.getText().toString();

        // In firstPartOfEmail mode the field holds only the local part, so a value without '@'
        // gets the LOGIN_EMAILSUFIX resource appended before sending. A value that already
        // contains '@' is rejected with an error dialog and no update runs.
        if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
            int index = myData.email.indexOf("@");
            if (index == -1) {
                String sufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                myData.email = myData.email.concat(sufix);
                new UpdatePersonalInformation().execute();
            } else {

                DialogFragment dialog = MyAlertDialogFragment.newInstance(0,
                        MyAlertDialogFragment.ARG_DIALOG_ERROR,
                        getString(R.string.stencil__dialog_Error),
                        getString(R.string.stencil__authenticator_error),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        } else {
            new UpdatePersonalInformation().execute();
        }
    }

    /**
     * Both PINs are trimmed before being passed, in the order ResetPinTask reads them: new first,
     * confirmation second.
     */
    private void doResetPin() {
        LOG.info("onClickResetPinButton");
        new ResetPinTask().execute(pinView.getPin().trim(), confirmPinView.getPin().trim());
    }


    /**
     * Shared error dialog with the generic error title and a single OK button.
     */
    private void showError(String value) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(0,
                MyAlertDialogFragment.ARG_DIALOG_ERROR,
                getString(R.string.stencil__dialog_Error),
                value,
                getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);

    }

    /**
     * Called when the user confirms one of the alerts; the id selects the action, and unknown ids
     * do nothing.
     */
    public void onPositiveClick(int alertId) {

        switch (alertId) {
            case ALERT_LOGOUT: {
                logout();
                break;
            }
            case ALERT_RECONCILE: {
                reconciliate();
                // The reconcile button is disabled after the attempt whether or not reconciliate
                // reported an error.
                reconciliateBtn.setEnabled(false);
                break;
            }
            case ALERT_RESET_BADGES: {
                new ResetBadgesTask().execute();
                break;
            }
            case ALERT_RESET_HELP: {
                // Help preferences are cleared for the current member id only, as HelpManager is
                // built with that id.
                String mId = Utils.getCurrentMemberId(getActivity(), mobileLibraryModule);
                HelpManager helpManager = new HelpManager(getActivity(), mId);
                helpManager.clearPreferences();
                break;
            }
        }

    }

    /**
     * Cancel needs no action because each action runs only on a positive click.
     */
    public void onNegativeClick(int alertId) {

        // Nothing to do here
    }

    public void onHelpClick(int alertId) {

        // Nothing to do here
    }

    /*****
     * LOGIN AND LOGOUT METHODS *****/

    private void logout() {

        // Logs out through the library's profile service, opens the login screen and finishes the
        // hosting activity. The cast requires the host activity to be a BaseFragmentActivity.
        BaseFragmentActivity act = (BaseFragmentActivity) getActivity();

        try {
            // Logout from the library
            ProfileService profileModule = MobileLibraryFactory.getInstance().getProfileService();
            profileModule.logout();

            // Go to the Login page
            Intent loginIntent = BaseFragmentActivity.loadActivityFromMetadata(act, "com.nordenia.stencil.LoginClass");
            // A login class declared under the com.nordenia.stencil.LoginClass metadata key is
            // preferred; when none is found the default LoginActivity is used.
            if (loginIntent == null)
                loginIntent = new Intent(act, LoginActivity.class);

            startActivity(loginIntent);

            // The current activity is finished so Back from the login screen does not return to
            // the logged-out account pages.
            getActivity().finish();

        } catch (LeapException e) {

            // On a LeapException only the error is logged; the user stays on this screen still
            // logged in.
            LOG.error("logout()", e);
        }
    }

    /**
     * A request counts as existing whenever the HasBeenRequestedMerchantAccount extension is
     * present, whatever its value; a LeapException is swallowed and read as no request.
     */
    private boolean existMerchantAccount() {
        boolean exist = false;
        try {
            final String EXTENSION_REQUEST_MERCHANT_ACCOUNT = "HasBeenRequestedMerchantAccount";
            Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();
            ExtensionVO requestMerchantAccountExtension = authenticatorModule.getExtension(profile, EXTENSION_REQUEST_MERCHANT_ACCOUNT);
            if (requestMerchantAccountExtension != null)
                exist = true;
        } catch (LeapException exception) {
        }

        return exist;

    }

    /**
     * Scans the profile's subscribed accounts for the one whose accountCode equals the profile's
     * own and returns its corporateId. With no match the result is "", and if several match the
     * last one wins.
     */
    private String getDistributor() {
        String codeDistributor = "";
        try {

            Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();
            List<SubscribedAccount> list = profile.subscribedAccounts;

            for (SubscribedAccount sAccount : list) {
                if (sAccount.accountCode.equals(profile.accountCode)) {
                    codeDistributor = sAccount.corporateId;
                }
            }
        } catch (LeapException ex) {
            ex.printStackTrace();
        }

        return codeDistributor;
    }

    /**
     * Only selections from the inactivity-time view are stored; the chosen item's id is converted
     * with Long.valueOf and saved under rememberMeQuantityTime.
     */
    private final PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = new PopupEditAdapter.OnPopUpItemClickListener() {
        @Override
        public void onPopUpItemClick(View v, PopUpMenuItem popUpMenuItem, int position) {

            int idView = v.getId();

            if (idView == R.id.stencil__time_inactivity) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putLong("rememberMeQuantityTime", Long.valueOf(popUpMenuItem.getId()));
                editor.apply();
            }
        }
    };

    /**
     * Parses the SETTINGS_TIME_UNLOCK string resource as a JSON array of TimeUnlock with Gson and
     * loads it into the inactivity-time popup. It then selects the saved time, or the default
     * option when nothing is saved yet.
     */
    private void loadTimeUnlockData() {
        String gsonTimeUnlock = getActivity().getString(R.string.SETTINGS_TIME_UNLOCK);
        Gson gson = new Gson();

        TimeUnlock[] timeUnlocks = gson.fromJson(gsonTimeUnlock, TimeUnlock[].class);

        timeUnlockAdapter.setPopUpMenu(timeUnlocks);
        timeUnlockAdapter.setOnPopUpItemClickListener(onPopUpItemClickListener);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        // -1 marks "no saved choice"; a saved value that matches no option id leaves nothing
        // selected and writes nothing.
        long remeberMeQuantityTime = preferences.getLong("rememberMeQuantityTime", -1);

        if (remeberMeQuantityTime != -1) {
            for (int i = 0; i < timeUnlocks.length; i++) {
                if (remeberMeQuantityTime == Long.valueOf(timeUnlocks[i].id)) {
                    timeUnlockAdapter.setItemPopUpMenu(i);
                    break;
                }
            }
        } else {
            // The first option flagged isDefault is selected and also saved, so later loads take
            // the saved-value branch; if no option is flagged, nothing is selected or stored.
            for (int i = 0; i < timeUnlocks.length; i++) {
                if (timeUnlocks[i].isDefault) {
                    timeUnlockAdapter.setItemPopUpMenu(i);
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putLong("rememberMeQuantityTime", Long.valueOf(timeUnlocks[i].getId()));
                    editor.apply();
                    break;
                }
            }
        }
    }
}
