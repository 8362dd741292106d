/*
 * Builds the account settings screen: it wires buttons to dialogs and child screens, shows the app
 * version and the languages the member holds clearances for, and keeps the inactivity unlock
 * choice in the default shared preferences. On each resume it refreshes the remember-me section
 * and the language line, and when the network is reachable it loads the chat privacy switch from
 * the remote contact data. Three chat service calls (contact data 108, privacy change 109, data
 * removal 110) share the progress field and the retriedAfterRefresh flag. Each call clears the
 * flag, and on a 401 it goes through updateTokenExpired, which refreshes the token and repeats the
 * call once. Confirmed alert dialogs come back through onPositiveClick, which dispatches on the
 * alert id.
 */
package com.nordenia.level.app.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.level.R;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.chatsupport.utils.AuthUser;
import com.nordenia.level.app.ui.LoginActivity;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.entity.TimeUnlock;
import com.nordenia.shopfactor.ui.MyAccountDetailFragment;
import com.nordenia.shopfactor.ui.SupportFragment;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.MyData;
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
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.myaccount.LanguagesFragment;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.models.services.AuthTokenResponse;
import com.twilio.twiliochat.models.services.GetContactDataResponse;
import com.twilio.twiliochat.models.services.GetUserPreferencesUpdatedResponse;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class MyAccountFragment extends BaseFragment implements View.OnClickListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener, CompoundButton.OnCheckedChangeListener {

    private Button helpBtn;
    private Button resetTipsBtn;
    private Button countToZeroBtn;
    private Button languageBtn;
    private TextView languageText;
    private Button myAccountDetail;
    private Button supportBtn;
    private SwitchCompat cloudChatPrivacySC;
    private RelativeLayout containerCloudChatPrivacy;
    private RelativeLayout containerRemoveData;
    private TextView cloudChatPrivacyTitle;
    private TextView removeDataTitle;
    private TextView tvDescriptionCheckRememberMe;
    private TextView tvDescriptionNever;
    private TextView tvAfterInactivityTitle;
    private TextView tvInactivityTitle;

    /**
     * Inactivity time picker, filled from a JSON array in loadTimeUnlockData and hidden by
     * verifyTimeUnlock when remember-me with a PIN is active.
     */
    private PopupEditAdapter timeUnlockAdapter;

    /**
     * Progress dialog shared by the chat service calls; each response callback dismisses whichever
     * instance this field holds at that moment.
     */
    private DialogFragment progress;

    /**
     * Set when the request in flight is the retry after a token refresh, so a second 401 is not
     * refreshed again. Each request clears it when it starts.
     */
    private boolean retriedAfterRefresh;

    /**
     * Alert ids passed to MyAlertDialogFragment and handed back to onPositiveClick, which uses
     * them to pick the action for the confirmed dialog.
     */
    private final static int ALERT_LOGOUT = 1;
    private final static int ALERT_RESET_BADGES = 3;
    private final static int ALERT_RESET_HELP = 4;
    private final static int ALERT_REMOVE_INFORMATION = 5;

    @Inject
    private CommonsService commonsModule;

    @Inject
    private ResourcesService resourceService;

    @Inject
    private MessagesService messagesService;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private TTAHelper ttaService;

    @Inject
    private AccountService myAccountModule;

    @Inject
    private Application application;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * Chat client taken from the application in onViewCreated; when it is null, all three chat
     * requests return without doing anything.
     */
    private BasicChatClient basicChatClient;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the views are looked up in onViewCreated once the view exists.
        return inflater.inflate(R.layout.stencil__fragment_myaccount_myaccount, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetched here rather than injected, so it reflects the client the application holds when
        // the view is built.
        basicChatClient = LevelApplication.get().getBasicClient();
        containerCloudChatPrivacy = view.findViewById(R.id.stencil__cloud_chat_privacy_container);
        containerCloudChatPrivacy.setOnClickListener(this);

        cloudChatPrivacyTitle = view.findViewById(R.id.stencil__cloud_chat_privacy_title);

        cloudChatPrivacySC = view.findViewById(R.id.stencil__cloud_chat_sc);
        cloudChatPrivacySC.setOnCheckedChangeListener(this);

        containerRemoveData = view.findViewById(R.id.stencil__remove_data_container);
        containerRemoveData.setOnClickListener(this);

        removeDataTitle = view.findViewById(R.id.stencil__remove_data_title);

        TextView tvVersion = view
                .findViewById(R.id.stencil__myaccount_version);
        helpBtn = view
                .findViewById(R.id.stencil__myaccount_help_button);

        resetTipsBtn = view
                .findViewById(R.id.stencil__myaccount_reset_tips_button);

        countToZeroBtn = view
                .findViewById(R.id.stencil__myaccount_reset_badges_button);

        languageBtn = view
                .findViewById(R.id.stencil__myaccount_language_button);
        languageText = view
                .findViewById(R.id.stencil__myaccount_language_tv);
        tvDescriptionCheckRememberMe = view.findViewById(R.id.stencil__myaccount_logout_uncheck);
        tvDescriptionNever = view.findViewById(R.id.stencil__remember_me_never);
        tvAfterInactivityTitle = view.findViewById(R.id.stencil__time_after_inactivity_title);
        timeUnlockAdapter = view.findViewById(R.id.stencil__time_inactivity);
        tvInactivityTitle = view.findViewById(R.id.stencil__time_inactivity_title);

        supportBtn = view
                .findViewById(R.id.stencil__my_account_support_button);
        supportBtn.setOnClickListener(this);

        // Tablets show an image in the action bar and phones show the screen title as text.
        if (isTablet()) {
            loadImageBar();
        } else {
            String title = getString(R.string.stencil__item_myaccount);
            ActionBarCustomizationUtil.makeActionBar(title, getActivity());
        }

        helpBtn.setOnClickListener(this);
        countToZeroBtn.setOnClickListener(this);
        // These views are null-checked before use, unlike helpBtn and countToZeroBtn, so a layout
        // without them still works.
        if (resetTipsBtn != null)
            resetTipsBtn.setOnClickListener(this);
        if (languageBtn != null)
            languageBtn.setOnClickListener(this);
        // The version line reads versionName from this app's own package info; a
        // NameNotFoundException is only printed and leaves the text unchanged.
        try {

            if (tvVersion != null && getActivity() != null) {
                PackageInfo pInfo = getActivity()
                        .getPackageManager().getPackageInfo(
                                getActivity().getPackageName(), 0);
                String version = pInfo.versionName;
                tvVersion.setText(getString(R.string.stencil__myaccount_version, version));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        myAccountDetail = view.findViewById(R.id.stencil__myaccount_button);
        if (myAccountDetail != null) {
            myAccountDetail.setOnClickListener(this);
        }

        // Runs once per view creation, while verifyTimeUnlock in onResume only toggles the
        // visibility of the picker built here.
        loadTimeUnlockData();

    }

    /**
     * Builds the action bar image from the brand feed: the feed id comes from FEED_PREFIX plus
     * "_Brand", and the image key comes from STENCIL_IMAGE_ACTIONBAR.
     */
    private void loadImageBar() {
        String feedPrefix = application.getString(R.string.FEED_PREFIX);
        String feedId = FeedUtil.name2Id(feedPrefix + "_Brand");
        String stencilImageActionbar = application.getString(R.string.STENCIL_IMAGE_ACTIONBAR);

        String path = commonsModule.getImagePath(feedId, stencilImageActionbar);
        Drawable drawable = null;
        // When a path is returned but no file exists there, drawable stays null and the bar is
        // built without an image; the bundled logo is used only when no path comes back.
        if (path != null) {
            File image = new File(path);
            if (image.exists()) {
                drawable = Drawable.createFromPath(image.getAbsolutePath());
            }
        } else {
            drawable = getResources().getDrawable(R.drawable.stencil__menu_logo);
        }
        ActionBarCustomizationUtil.makeActionBar("", getActivity(), drawable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order matters for the last step: verifyConnectivity may start a network request with
        // a progress dialog on every resume, after the local views are already updated.
        verifyTimeUnlock();
        loadLanguage();
        verifyConnectivity();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // While offline the toggle is not sent, so the switch keeps the state the user gave it
        // until verifyDataUser reloads it.
        if (DeviceConnection.networkReachable()) {
            // The switch is shown inverted from the remote in-app messaging flag, so the value
            // sent is the inverse of its checked state.
            changeChatPrivacyStateByUser(!cloudChatPrivacySC.isChecked());
        }
    }

    /**
     * Shows the remember-me descriptions in place of the inactivity picker only when automatic
     * login is configured, a profile is logged in and the "rememberMePin" preference is true;
     * otherwise the picker is shown.
     */
    private void verifyTimeUnlock() {
        try {
            boolean isLoginAutomatic = application.getResources().getBoolean(R.bool.LOGIN_AUTOMATIC);
            boolean isLogged = mobileLibraryManager.getProfileService().isLogged();
            boolean rememberMePin = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("rememberMePin", false);
            // Example: LOGIN_AUTOMATIC true, logged in, rememberMePin false takes the else branch,
            // which shows the picker.
            if (isLoginAutomatic && isLogged && rememberMePin) {
                tvDescriptionCheckRememberMe.setVisibility(View.VISIBLE);
                tvDescriptionNever.setVisibility(View.VISIBLE);
                tvAfterInactivityTitle.setVisibility(View.GONE);
                timeUnlockAdapter.setVisibility(View.GONE);
                tvInactivityTitle.setVisibility(View.GONE);
            } else {
                tvDescriptionCheckRememberMe.setVisibility(View.GONE);
                tvDescriptionNever.setVisibility(View.GONE);
                tvAfterInactivityTitle.setVisibility(View.VISIBLE);
                timeUnlockAdapter.setVisibility(View.VISIBLE);
                timeUnlockAdapter.setVisibilityClean(false);
                tvInactivityTitle.setVisibility(View.VISIBLE);
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline disables both chat rows and the switch and greys the two titles; online enables them
     * again and asks the server for the current privacy state.
     */
    private void verifyConnectivity() {
        if (!DeviceConnection.networkReachable()) {
            containerCloudChatPrivacy.setEnabled(false);
            containerRemoveData.setEnabled(false);
            cloudChatPrivacyTitle.setTextColor(getResources().getColor(R.color.stencil_color_desactive_dark_text));
            removeDataTitle.setTextColor(getResources().getColor(R.color.stencil_color_desactive_dark_text));
            cloudChatPrivacySC.setEnabled(false);
        } else {
            containerCloudChatPrivacy.setEnabled(true);
            containerRemoveData.setEnabled(true);
            cloudChatPrivacySC.setEnabled(true);
            verifyDataUser();
        }
    }

    /**
     * Fetches the contact data (service type 108) and sets the switch from it. The progress dialog
     * is created once and then reused across resumes.
     */
    private void verifyDataUser() {
        retriedAfterRefresh = false;
        if (basicChatClient != null) {
            if (progress == null) {
                progress = MyProgressDialogFragment.newInstance("");
            }
            showDialogOnTop(progress);
            basicChatClient.getContactData(getToken(), getMemberId(), 108, new BasicChatClient.OnResponseListener<GetContactDataResponse>() {
                @Override
                public void onResponseSuccess(int typeService, GetContactDataResponse response) {
                    dismissDialogOnTop(progress);
                    // The switch is checked when in-app messaging is disabled remotely, so true
                    // from the server gives an unchecked switch.
                    boolean isCheckedRemote = response.getResult().getEnableInAppMessaging();
                    cloudChatPrivacySC.setChecked(!isCheckedRemote);
                }

                @Override
                public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                    dismissDialogOnTop(progress);
                    // A 401 means the token has expired; updateTokenExpired refreshes it and calls
                    // this method again at most once.
                    if (errorCode == 401) {
                        updateTokenExpired(108);
                    } else {
                        errorDialog(getString(R.string.stencil__error_level_request));
                    }
                }
            });
        }
    }


    @Override
    public void onClick(View v) {


        // Views are matched by identity against the fields set in onViewCreated, and a click on
        // any other view does nothing.
        if (v == helpBtn) {
            // The help page is loaded from the network, so it is blocked with an error dialog
            // while offline.
            if (!DeviceConnection.networkReachable()) {
                showError(getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION));
                return;
            }
            String configRequestAccessURL;

            configRequestAccessURL = getString(R.string.HelpDeskUrl);

            Intent intent = new Intent(getActivity(), ViewerActivity.class);
            Uri data = Uri.parse(configRequestAccessURL);
            intent.setData(data);
            startActivity(intent);
        } else if (v == countToZeroBtn) {
            // The reset badges and reset tips dialogs share one title and differ in message and
            // id, so onPositiveClick can tell them apart.
            DialogFragment d = MyAlertDialogFragment.newInstance(this, ALERT_RESET_BADGES, MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__myaccount_reset_badges_dialog_title), getString(R.string.stencil__myaccount_reset_badges_dialog), getString(android.R.string.ok), getString(android.R.string.cancel), null);
            showDialogOnTop(d);
        } else if (v == resetTipsBtn) {
            DialogFragment d = MyAlertDialogFragment.newInstance(this, ALERT_RESET_HELP, MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__myaccount_reset_badges_dialog_title), getString(R.string.stencil__myaccount_reset_help_dialog), getString(android.R.string.ok), getString(android.R.string.cancel), null);
            showDialogOnTop(d);
        } else if (v == myAccountDetail) {
            MainActivity act = (MainActivity) getActivity();
            // getActivity returns null once the fragment is detached, and the detail screen is
            // then not opened.
            if (act != null) {
                MyAccountDetailFragment myAccountFragment = new MyAccountDetailFragment();
                ((BaseFragmentActivity) getActivity()).addFragment(myAccountFragment);
            }
        } else if (v == languageBtn) {
            // The language dialog is keyed by the member's email and full name. If reading the
            // account data fails, the dialog does not open and an error is shown.
            try {
                MyData myData = myAccountModule.getMyData();
                LanguagesFragment languagesFragment = LanguagesFragment.createInstance(myData.email, myData.firstName + " " + myData.lastName);
                languagesFragment.setListener(onLanguageListener);
                showDialogOnTop(languagesFragment);
            } catch (LeapException e) {
                e.printStackTrace();
                showDialogOnTop(MyAlertDialogFragment.newInstance(e, getString(R.string.stencil__dialog_alert_title), getString(android.R.string.ok)));
            }
        } else if (v == supportBtn) {

            MainActivity activity = (MainActivity) getActivity();
            // SupportFragment is created with a null argument and added through addFragment2 of
            // MainActivity.
            if (activity != null) {
                SupportFragment supportFragment = SupportFragment.newInstance(null);
                activity.addFragment2(supportFragment);
            }

        } else if (v == containerRemoveData) {
            // This alert-type dialog adds a sub-message, and its positive button is the remove
            // label; only that button leads to removePersonalInformation.
            DialogFragment d = MyAlertDialogFragment.newInstance(this, ALERT_REMOVE_INFORMATION, MyAlertDialogFragment.ARG_DIALOG_ALERT, getString(R.string.level_remove_data_database_dialog_title), getString(R.string.level_remove_data_database_dialog_subtitle),
                    getString(R.string.level_remove_data_database_submessage), getString(R.string.level_remove_data_database_remove), getString(android.R.string.cancel), null);
            showDialogOnTop(d);
        }

    }

    /**
     * Called back by the language dialog so the language line is rebuilt after a change.
     */
    private final LanguagesFragment.OnLanguageListener onLanguageListener = this::loadLanguage;

    /**
     * Removes the member's personal data from the chat service (service type 110). It runs only
     * after the user confirms the ALERT_REMOVE_INFORMATION dialog. Success is only logged. A 401
     * refreshes the token and retries. Any other failure closes the progress dialog and shows the
     * generic request error.
     */
    private void removePersonalInformation() {
        // The flag is cleared at the start so a first 401 on this call can trigger one token
        // refresh.
        retriedAfterRefresh = false;
        if (basicChatClient != null) {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
            // The member id is read the same way as getMemberId.
            String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
            basicChatClient.removePersonalInformationUser(getToken(), memberId, 110, new BasicChatClient.OnResponseListener<GetUserPreferencesUpdatedResponse>() {
                @Override
                public void onResponseSuccess(int typeService, GetUserPreferencesUpdatedResponse response) {
                    dismissDialogOnTop(progress);
                    Log.d("ChatService", "Remove Personal Information: " + response);
                }

                @Override
                public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                    dismissDialogOnTop(progress);
                    if (errorCode == 401) {
                        updateTokenExpired(110);
                    } else {
                        errorDialog(getString(R.string.stencil__error_level_request));
                    }
                }
            });
        }
    }

    /**
     * Sends the privacy choice (service type 109) without a progress dialog; a success or a 204
     * response leaves the screen as it is.
     */
    private void changeChatPrivacyStateByUser(boolean enablePrivacy) {
        retriedAfterRefresh = false;
        if (basicChatClient != null) {
            progress = MyProgressDialogFragment.newInstance("");
            basicChatClient.changeChatPrivacyStateByUser(getToken(), getMemberId(), enablePrivacy, 109, new BasicChatClient.OnResponseListener<String>() {
                @Override
                public void onResponseSuccess(int typeService, String response) {
                }

                @Override
                public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                    switch (errorCode) {
                        case 204:
                            break;
                        case 401:
                            // enablePrivacy is passed through so the retry after the refresh sends
                            // the same choice.
                            updateTokenExpired(109, enablePrivacy);
                            break;
                        default:
                            errorDialog(getString(R.string.stencil__error_level_request));
                    }
                }
            });
        }
    }

    /**
     * For types 108 and 110, which ignore the privacy flag.
     */
    private void updateTokenExpired(int type) {
        updateTokenExpired(type, false);
    }

    /**
     * Refreshes the chat auth token, then repeats the call that failed, picked by its service type
     * code: 108 contact data, 109 privacy change, 110 data removal. Only 109 uses enablePrivacy.
     * The one-argument overload passes false, which no other type reads. A call that fails again
     * after its retry shows the generic request error instead of refreshing once more.
     */
    private void updateTokenExpired(int type, boolean enablePrivacy) {
        // A second 401 on a request that is already a retry shows the error instead of refreshing
        // again.
        if (retriedAfterRefresh) {
            errorDialog(getString(R.string.stencil__error_level_request));
            return;
        }
        AuthUser.updateToken(mobileLibraryManager, authenticatorService, basicChatClient, new BasicChatClient.OnResponseListener<AuthTokenResponse>() {
            @Override
            public void onResponseSuccess(int typeService, AuthTokenResponse response) {
                // Retry the call that failed with an expired token
                switch (type) {
                    case 110:
                        removePersonalInformation();
                        break;
                    case 108:
                        verifyDataUser();
                        break;
                    case 109:
                        changeChatPrivacyStateByUser(enablePrivacy);
                        break;
                }
                // Set after the retry has started, because each request clears the flag at its
                // start; this leaves it true while the retried request is in flight, so its own
                // 401 stops at the check above.
                retriedAfterRefresh = true;
            }

            @Override
            public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                // If the token refresh fails, the original call is not repeated and the generic
                // error is shown.
                Log.d("ChatService", errorMessage);
                errorDialog(getString(R.string.stencil__error_level_request));
            }
        });
    }

    /**
     * Builds the language line from STENCIL_LANGUAGE_CODES, keeping each code whose English
     * display name equals the realm of some clearance.
     */
    private void loadLanguage() {

        // Starts with an empty list so that, if reading the clearances throws, the loop finds no
        // match and the line shows no languages.
        ClearanceLevelVOList clearances = new ClearanceLevelVOList();
        StringBuilder sb = new StringBuilder();
        try {
            clearances = authenticatorService.getClearances();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String[] languageList = getResources().getStringArray(
                R.array.STENCIL_LANGUAGE_CODES);
        for (String displayLanguage : languageList) {

            String displayName;
            String displayNameAux;
            Locale loc = new Locale(displayLanguage);
            // "EN_US" passed to Locale would be taken as a whole language code, so English is
            // looked up with "EN" and " USA" is appended. For example the match key becomes
            // "English USA".
            if (displayLanguage.equals("EN_US")) {
                Locale central = new Locale("EN");
                displayName = central.getDisplayName() + " USA";
                displayNameAux = central.getDisplayName(Locale.US) + " USA";
            } else {
                // displayName uses the device locale for what is shown, and displayNameAux uses
                // Locale.US for matching the realm. For example, for "es" on a Spanish device it
                // shows "Español" and matches "Spanish".
                displayName = loc.getDisplayName();
                displayNameAux = loc.getDisplayName(Locale.US);
            }
            displayName = displayName.substring(0, 1).toUpperCase()
                    + displayName.substring(1);
            for (ClearanceLevelVO clearance : clearances) {
                if (clearance.realm.equals(displayNameAux)) {
                    // Each match is padded with a space on both sides, so two matches give "
                    // English USA  Spanish " with a double space between.
                    sb.append(" " + displayName + " ");
                    // Stops after the first matching clearance so a language is listed once even
                    // when several clearances share its realm.
                    break;
                }
            }
        }
        String detailLanguage = sb.toString();
        String languageTxt = getResources().getString(R.string.stencil__myaccount_language_text, detailLanguage);
        languageText.setText(languageTxt);
    }

    /**
     * Error dialog with id 0 and no listener, so its buttons reach none of the handlers below.
     */
    private void showError(String message) {
        DialogFragment d = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null, null);
        showDialogOnTop(d);
    }

    @Override
    public void onPositiveClick(int id) {
        if (id == ALERT_LOGOUT) {
            logout();
        } else if (id == ALERT_RESET_BADGES) {
            // Runs the badge reset off the main thread, because it walks every resource and
            // message.
            new ResetBadgesTask().execute();
        } else if (id == ALERT_RESET_HELP) {
            // Clears the stored help tips for the current member only, since HelpManager is built
            // with that member's id.
            String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
            HelpManager helpManager = new HelpManager(getActivity(), memberId);
            helpManager.clearPreferences();
        } else if (id == ALERT_REMOVE_INFORMATION) {
            removePersonalInformation();
        }
    }

    @Override
    public void onNegativeClick(int id) {
    }

    @Override
    public void onHelpClick(int id) {
    }

    /**
     * Marks every document, video and mixed resource, and then every message, as read, with a
     * progress dialog shown while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private class ResetBadgesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Its own progress dialog, separate from the fragment's shared progress field, so a chat
         * request cannot dismiss it.
         */
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_reset_badges));
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Each resource type is fetched and marked with its own Type, so an asset is marked
            // once per category list it appears in.
            List<Category> categories = resourceService.getCategories(Type.DOCUMENT);
            List<Resource> resources;
            for (Category cat : categories) {
                resources = cat.getResources();
                for (Resource r : resources) {
                    resourceService.setAsReaded(Type.DOCUMENT,
                            r.getContent().assetId);
                }
            }

            categories = resourceService.getCategories(Type.VIDEO);
            for (Category cat : categories) {
                resources = cat.getResources();
                for (Resource r : resources) {
                    resourceService.setAsReaded(Type.VIDEO,
                            r.getContent().assetId);
                }
            }

            categories = resourceService.getCategories(Type.DOCUMENT_AND_VIDEO);
            for (Category cat : categories) {
                resources = cat.getResources();
                for (Resource r : resources) {
                    resourceService.setAsReaded(Type.DOCUMENT_AND_VIDEO,
                            r.getContent().assetId);
                }
            }

            List<Messages> messages = messagesService.getMessages();
            for (Messages m : messages) {
                messagesService.setAsReaded(m.getId());
                try {
                    // Waits 100 ms after each message, so 20 messages add at least 2 seconds to
                    // the task; an interrupt only skips the rest of that one wait.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Runs on the main thread. It replaces the progress dialog with a success notice, which is
         * dropped when the user has left the screen, as getString needs an attached fragment.
         */
        @Override
        protected void onPostExecute(Void result) {
            dismissDialogOnTop(progress);
            if (!isAdded()) {
                return;
            }
            DialogFragment d = MyAlertDialogFragment.newInstance(null, 0, MyAlertDialogFragment.ARG_DIALOG_INFO, getString(R.string.stencil__myaccount_reset_badges), getString(R.string.stencil__myaccount_reset_badges_success), getString(android.R.string.ok), null, null);
            showDialogOnTop(d);
        }
    }

    /**
     * Logs out, then opens the login screen named by the "com.nordenia.stencil.LoginClass"
     * metadata, or LoginActivity when that is absent. It then finishes the current activity so
     * Back does not return here. If logout throws, it stays on this screen.
     */
    private void logout() {
        // The activity is read before logout so the login intent can be built from it.
        BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
        try {
            ProfileService profileService = MobileLibraryFactory.getInstance().getProfileService();
            profileService.logout();
            Intent loginIntent = BaseFragmentActivity.loadActivityFromMetadata(act, "com.nordenia.stencil.LoginClass");
            if (loginIntent == null) {
                loginIntent = new Intent(act, LoginActivity.class);
            }
            startActivity(loginIntent);

            if (getActivity() != null) {
                getActivity().finish();
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the inactivity picker from the SETTINGS_TIME_UNLOCK JSON array and selects an entry,
     * either the stored "rememberMeQuantityTime" or the first default one.
     */
    private void loadTimeUnlockData() {
        String timeUnlockValue = "";
        if (getActivity() != null) {
            timeUnlockValue = getActivity().getString(R.string.SETTINGS_TIME_UNLOCK);
        }
        TimeUnlock[] timeUnlocks = new Gson().fromJson(timeUnlockValue, TimeUnlock[].class);
        timeUnlockAdapter.setPopUpMenu(timeUnlocks);
        timeUnlockAdapter.setOnPopUpItemClickListener(onPopUpItemClickListener);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // -1 means nothing has been stored yet.
        long rememberMeQuantityTime = prefs.getLong("rememberMeQuantityTime", -1);
        if (rememberMeQuantityTime != -1) {
            for (int index = 0; index < timeUnlocks.length; index++) {
                // Example: stored 300 with entry ids "60" and "300" selects index 1. A stored
                // value that matches no id leaves the picker without a selection, and nothing is
                // written.
                if (rememberMeQuantityTime == Long.valueOf(timeUnlocks[index].id)) {
                    timeUnlockAdapter.setItemPopUpMenu(index);
                    return;
                }
            }
        } else {
            // First run: the first entry flagged isDefault is selected and its id is stored, so
            // later calls take the branch above.
            for (int index = 0; index < timeUnlocks.length; index++) {
                if (timeUnlocks[index].isDefault) {
                    timeUnlockAdapter.setItemPopUpMenu(index);
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putLong("rememberMeQuantityTime", Long.valueOf(timeUnlocks[index].getId()));
                    prefEditor.apply();
                    break;
                }
            }
        }
    }

    private final PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = new PopupEditAdapter.OnPopUpItemClickListener() {
        @Override
        public void onPopUpItemClick(View v, PopUpMenuItem item, int position) {
            // Only picks made in the inactivity picker are stored; the item id is parsed as a long
            // and saved under the same key that loadTimeUnlockData reads.
            if (v.getId() == R.id.stencil__time_inactivity) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putLong("rememberMeQuantityTime", Long.valueOf(item.getId()));
                prefEditor.apply();
            }
        }
    };

    @NonNull
    private String getMemberId() {
        return Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
    }

    @NonNull
    private String getToken() {
        return AuthUser.getAuthToken(mobileLibraryManager, authenticatorService, basicChatClient);
    }

}
