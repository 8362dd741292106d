/*
 * Builds the account settings screen: it shows the app version, an action bar, the languages the
 * user is cleared for, and an inactivity-timeout picker whose choice is kept in the default
 * SharedPreferences under "rememberMeQuantityTime". Every click goes through onClick. Logout,
 * reconcile, badge reset and help reset first open a MyAlertDialogFragment tagged with an int id,
 * and onPositiveClick does the action that matches that id. Personal data updates, PIN resets and
 * badge resets run in inner AsyncTasks: each shows a progress dialog, keeps any LeapException from
 * its background work, and reports the result on the UI thread. onViewCreated must bind the views
 * before onResume runs verifyTimeUnlock and loadLanguage, because both use those views.
 */
package com.nordenia.shopfactor.ui;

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
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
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
import com.nordenia.stencil.lib.ui.myaccount.LanguagesFragment;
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
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the listener for its own buttons, for PinView completion and for confirmation dialogs;
 * the dialog callbacks receive the id that was passed to MyAlertDialogFragment.newInstance.
 */
public class MyAccountFragment extends BaseFragment
        implements View.OnClickListener, PinView.OnFullPinListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

  private static final Logger LOG = LoggerFactory.getLogger(MyAccountFragment.class);

  @Inject
  protected AccountService myAccountModule;

  @Inject
  protected MobileLibraryManager mobileLibraryModule;

  @Inject
  protected AuthenticatorService authenticatorModule;

  @Inject
  protected CommonsService commonsModule;

  @Inject
  protected Application application;

  @Inject
  protected ResourcesService resourceService;

  @Inject
  protected MessagesService messagesService;

  @Inject
  protected TTAHelper ttaService;

  /**
   * Built fresh by doUpdatePersonalInformation just before UpdatePersonalInformation starts, then
   * read by that task's background thread.
   */
  private MyDataInformation myData;

  private Button myAccountDetail;

  private Button resetBtn;

  private Button helpBtn;

  private Button update1Btn;

  private Button resetTipsBtn;

  private Button countToZeroBtn;

  private Button reconciliateBtn;

  private Button languageBtn;

  private Button requestMerchantAccountBtn;

  private TextView tvUsername;

  private TextView tvLogout;

  private PopupEditText firstNameEdit;

  private PopupEditText lastNameEdit;

  private PopupEditText eMailEdit;

  private TextView languageText;

  private PinView pinView;

  private PinView confirmPinView;

  /**
   * Decides which fields are validated and whether the stored last name is taken from the
   * first-name field.
   */
  private boolean isHideLastName;

  /**
   * The four dialog ids must stay distinct, since onPositiveClick picks its action by id alone; a
   * new confirmation needs a new value and a branch there.
   */
  private static final int ALERT_LOGOUT = 1;

  private static final int ALERT_RECONCILE = 2;

  private static final int ALERT_RESET_BADGES = 3;

  private static final int ALERT_RESET_HELP = 4;

  private Button supportBtn;

  /** TimeoutLock */
  private TextView tvDescriptionCheckRememberMe;

  /**
   * With tvDescriptionCheckRememberMe, shown only in the automatic-login remember-me case;
   * verifyTimeUnlock toggles it.
   */
  private TextView tvDescriptionNever;

  private TextView tvAfterInactivitiTitle;

  /**
   * Found as a view and used as a popup picker; it holds the TimeUnlock options parsed in
   * loadTimeUnlockData.
   */
  private PopupEditAdapter timeUnlockAdapter;

  private TextView tvInactivitiTitle;

  private Button resetHelpBtn;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // attachToRoot is false because the fragment framework attaches the returned view to the
    // container itself.
    return inflater.inflate(R.layout.stencil__fragment_myaccount_myaccount, container, false);
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // tvVersion, resetTipsBtn, languageBtn and myAccountDetail are null-checked, so the layout may
    // leave them out; helpBtn, countToZeroBtn, supportBtn and the timeout views are used unchecked
    // and must exist in it.
    TextView tvVersion = (TextView) view.findViewById(R.id.stencil__myaccount_version);
    resetBtn = (Button) view.findViewById(R.id.stencil__myaccount_reset_button);
    helpBtn = (Button) view.findViewById(R.id.stencil__myaccount_help_button);
    resetTipsBtn = (Button) view.findViewById(R.id.stencil__myaccount_reset_tips_button);
    countToZeroBtn = (Button) view.findViewById(R.id.stencil__myaccount_reset_badges_button);
    languageBtn = (Button) view.findViewById(R.id.stencil__myaccount_language_button);
    languageText = (TextView) view.findViewById(R.id.stencil__myaccount_language_tv);

    /** TimeoutLock */
    tvDescriptionCheckRememberMe =
        (TextView) view.findViewById(R.id.stencil__myaccount_logout_uncheck);
    tvDescriptionNever = (TextView) view.findViewById(R.id.stencil__remember_me_never);
    tvAfterInactivitiTitle =
        (TextView) view.findViewById(R.id.stencil__time_after_inactivity_title);
    timeUnlockAdapter = (PopupEditAdapter) view.findViewById(R.id.stencil__time_inactivity);
    tvInactivitiTitle = (TextView) view.findViewById(R.id.stencil__time_inactivity_title);
    supportBtn = (Button) view.findViewById(R.id.stencil__my_account_support_button);
    supportBtn.setOnClickListener(this);

    // Tablets get a branded image action bar, and phones get a titled one.
    if (isTablet()) {
      loadImageBar();
    } else {
      String title = getString(R.string.stencil__item_myaccount);
      ActionBarCustomizationUtil.makeActionBar(title, getActivity());
    }

    helpBtn.setOnClickListener(this);
    countToZeroBtn.setOnClickListener(this);
    if (resetTipsBtn != null) {
      resetTipsBtn.setOnClickListener(this);
    }
    if (languageBtn != null) {
      languageBtn.setOnClickListener(this);
    }
    // Reads versionName from PackageManager for this package; NameNotFoundException is only
    // printed, so the label keeps its layout text.
    if (tvVersion != null) {
      PackageManager manager = getActivity().getPackageManager();
      try {
        PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
        String versionName = info.versionName;
        tvVersion.setText(getString(R.string.stencil__myaccount_version, versionName));
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    myAccountDetail = (Button) view.findViewById(R.id.stencil__myaccount_button);
    if (myAccountDetail != null) {
      myAccountDetail.setOnClickListener(this);
    }

    // Runs after timeUnlockAdapter has been found, since it fills and selects that picker.
    loadTimeUnlockData();
  }

  /**
   * Finds the brand image by turning FEED_PREFIX + "_Brand" into a feed id with FeedUtil.name2Id
   * and asking commonsModule for the STENCIL_IMAGE_ACTIONBAR file path. The bundled logo is used
   * only when that path is null; if a path is returned but no file exists there, drawable1 stays
   * null and the action bar gets no image.
   */
  private void loadImageBar() {
    String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
    String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");
    String nameFile = application.getString(R.string.STENCIL_IMAGE_ACTIONBAR);
    String path = commonsModule.getImagePath(brandFeedId, nameFile);
    Drawable drawable1 = null;
    if (path != null) {
      File image = new File(path);
      if (image.exists()) {
        drawable1 = Drawable.createFromPath(image.getAbsolutePath());
      }

    } else {
      drawable1 = getResources().getDrawable(R.drawable.stencil__menu_logo);

    }

    ActionBarCustomizationUtil.makeActionBar("", getActivity(), drawable1);
  }

  /**
   * Enables the update button only when ValidatorUtils.check finds no error; it passes false here,
   * while the save path in doUpdatePersonalInformation passes true.
   */
  private void updatePersonalInformationButton() {
    if (isHideLastName) {
      PopupEditText[] views = {firstNameEdit, eMailEdit};
      boolean error = ValidatorUtils.check(views, false);
      update1Btn.setEnabled(!error);
    } else {
      PopupEditText[] views = {firstNameEdit, lastNameEdit};
      boolean error = ValidatorUtils.check(views, false);
      update1Btn.setEnabled(!error);
    }
  }

  /**
   * Only onTextChanged acts, so the update button's state is recomputed on every keystroke in a
   * watched field.
   */
  private final TextWatcher personalInformationWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      // Do nothing
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      updatePersonalInformationButton();
    }
  };

  /**
   * Re-runs both checks each time the fragment returns, so login state, the rememberMePin flag and
   * granted languages are read fresh rather than kept from creation.
   */
  @Override
  public void onResume() {
    super.onResume();
    verifyTimeUnlock();
    loadLanguage();

  }

  /**
   * The picker is hidden only when all three hold: LOGIN_AUTOMATIC is true, a profile is logged
   * in, and "rememberMePin" is true; then the two remember-me descriptions are shown instead. For
   * example, automatic login and logged in but rememberMePin false shows the picker. A
   * LeapException from isLogged leaves visibility as it was.
   */
  private void verifyTimeUnlock() {
    try {
      boolean isLoginAutomatic = application.getResources().getBoolean(R.bool.LOGIN_AUTOMATIC);
      boolean isLogged = mobileLibraryModule.getProfileService().isLogged();
      boolean rememberMePin = PreferenceManager.getDefaultSharedPreferences(application)
          .getBoolean("rememberMePin", false);

      if (isLoginAutomatic && isLogged && rememberMePin) {
        tvDescriptionCheckRememberMe.setVisibility(View.VISIBLE);
        tvDescriptionNever.setVisibility(View.VISIBLE);
        tvAfterInactivitiTitle.setVisibility(View.GONE);
        timeUnlockAdapter.setVisibility(View.GONE);
        tvInactivitiTitle.setVisibility(View.GONE);
      } else {
        tvDescriptionCheckRememberMe.setVisibility(View.GONE);
        tvDescriptionNever.setVisibility(View.GONE);
        tvAfterInactivitiTitle.setVisibility(View.VISIBLE);
        timeUnlockAdapter.setVisibility(View.VISIBLE);
        timeUnlockAdapter.setVisibilityClean(false);
        tvInactivitiTitle.setVisibility(View.VISIBLE);
      }
    } catch (LeapException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the profile's "PromoterInfo" extension as JSON and returns its "Username" value; an
   * absent extension, a missing key or any other exception gives "".
   */
  private String getUsername() {
    try {
      Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();
      ExtensionVO extensionVO = authenticatorModule.getExtension(profile, "PromoterInfo");
      if (extensionVO != null) {
        return new JSONObject(extensionVO.getValue()).getString("Username");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  @Override
  public void onClick(View v) {
    if (v == update1Btn) {
      doUpdatePersonalInformation();
    } else if (v == resetBtn) {
      doResetPin();
    } else if (v == tvLogout) {
      // Logout is only confirmed here; the actual logout runs in onPositiveClick for ALERT_LOGOUT.
      DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ALERT_LOGOUT,
          MyAlertDialogFragment.ARG_DIALOG_GENERAL, null,
          getString(R.string.stencil__myaccount_logout_dialog), getString(android.R.string.ok),
          getString(android.R.string.cancel), null);
      showDialogOnTop(dialog);
    } else if (v == helpBtn) {
      // The help desk page needs the network, so without a connection an error is shown and no
      // activity starts; otherwise HelpDeskUrl is passed to ViewerActivity as the intent data.
      if (!DeviceConnection.networkReachable()) {
        showError(getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION));
        return;
      }
      String configRequestAccessURL = getString(R.string.HelpDeskUrl);
      Intent intent = new Intent(getActivity(), ViewerActivity.class);
      Uri path = Uri.parse(configRequestAccessURL);
      intent.setData(path);
      startActivity(intent);
    } else if (v == countToZeroBtn) {
      DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ALERT_RESET_BADGES,
          MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__myaccount_reset_badges_dialog_title),
          getString(R.string.stencil__myaccount_reset_badges_dialog), getString(android.R.string.ok),
          getString(android.R.string.cancel), null);
      showDialogOnTop(dialog);
    } else if (v == reconciliateBtn) {
      DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ALERT_RECONCILE,
          MyAlertDialogFragment.ARG_DIALOG_GENERAL, null,
          getString(R.string.stencil__myaccount_reconcile_dialog), getString(android.R.string.ok),
          getString(android.R.string.cancel), null);
      showDialogOnTop(dialog);
    }
    /**
     * HELP RESET
     */
    else if (v == resetTipsBtn) {
      DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ALERT_RESET_HELP,
          MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__myaccount_reset_badges_dialog_title),
          getString(R.string.stencil__myaccount_reset_help_dialog), getString(android.R.string.ok),
          getString(android.R.string.cancel), null);
      showDialogOnTop(dialog);
    }
    else if (v == myAccountDetail) {
      // The host must be a MainActivity for this cast and addFragment to work, as in the support
      // branch below.
      MainActivity act = (MainActivity) getActivity();
      MyAccountDetailFragment myAccountFragment = new MyAccountDetailFragment();
      act.addFragment(myAccountFragment);
    } else if (v == languageBtn) {
      // getMyData runs synchronously here; its email and "first last" name seed the languages
      // dialog, and a LeapException shows an alert instead of the dialog.
      try {
        MyData response = myAccountModule.getMyData();
        LanguagesFragment languagesFragment = LanguagesFragment.createInstance(response.email, response.firstName + " " + response.lastName);
        languagesFragment.setListener(onLanguageListener);
        showDialogOnTop(languagesFragment);
      } catch (LeapException e) {
        e.printStackTrace();
        showDialogOnTop(MyAlertDialogFragment.newInstance(e, getString(R.string.stencil__dialog_alert_title),
            getString(android.R.string.ok)));
      }
    } else if (v == supportBtn) {
      MainActivity act = (MainActivity) getActivity();
      SupportFragment supportFragment = SupportFragment.newInstance(null);
      act.addFragment(supportFragment);
    }
  }

  /**
   * When the languages dialog reports back, the language label is rebuilt from fresh clearances.
   */
  LanguagesFragment.OnLanguageListener onLanguageListener =
      this::loadLanguage;

  /**
   * Builds the label from each code in STENCIL_LANGUAGE_CODES: dn is the display name in the
   * device locale, and dnAux is the US-English name that is compared with each clearance realm.
   * Each code with a matching realm is appended once, wrapped in spaces. For example, "es" gives
   * dnAux "Spanish", and a realm equal to "Spanish" appends its dn with the first letter
   * capitalised. If getClearances fails, the empty list stays and no language is listed.
   */
  private void loadLanguage() {
    ClearanceLevelVOList clearances = new ClearanceLevelVOList();
    StringBuilder sb = new StringBuilder();

    try {
      clearances = authenticatorModule.getClearances();
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    String[] languages = getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
    for (String iso : languages) {
      Locale locale = new Locale(iso);
      String dn, dnAux;
      // "EN_US" is built from Locale("EN") plus " USA", so its realm must read "English USA" to
      // match.
      if (iso.equals("EN_US")) {
        Locale locale1 = new Locale("EN");
        dn = locale1.getDisplayName() + " USA";
        dnAux = locale1.getDisplayName(Locale.US) + " USA";
      } else {
        dn = locale.getDisplayName();
        dnAux = locale.getDisplayName(Locale.US);
      }
      dn = dn.substring(0, 1).toUpperCase() + dn.substring(1);
      for (ClearanceLevelVO clearance : clearances) {
        if (clearance.realm.equals(dnAux)) {
          sb.append(' ').append(dn).append(' ');
          break;
        }
      }
    }
    String detailLanguage = sb.toString();
    languageText.setText(
        getResources().getString(R.string.stencil__myaccount_language_text, detailLanguage));
  }

  /**
   * Runs on the calling thread, which is the UI thread when it comes from onPositiveClick;
   * failures appear as an alert rather than being thrown.
   */
  private void reconciliate() {
    try {
      commonsModule.reconciliate();
    } catch (LeapException leapException) {

      String errorTitle = getString(R.string.stencil__dialog_alert_title);
      DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException, errorTitle,
          getString(android.R.string.ok));
      showDialogOnTop(dialog);
    }
  }

  /**
   * A full first PIN moves focus to the confirmation; a full confirmation enables reset, focuses
   * it and hides the keyboard.
   */
  @Override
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
   * Validates with ValidatorUtils.check(views, true) and stops with an error dialog on failure.
   * Only then does it build myData and, depending on LOGIN_FIELD, start UpdatePersonalInformation.
   */
  private void doUpdatePersonalInformation() {
    // check if the fields are ok
    boolean error;
    if (isHideLastName) {
      PopupEditText[] views = {firstNameEdit};
      error = ValidatorUtils.check(views, true);
      if (error) {
        showError(getString(R.string.stencil__myaccount_myaccount_errors));
        return;
      }
    } else {
      PopupEditText[] views = {firstNameEdit, lastNameEdit};
      error = ValidatorUtils.check(views, true);
      if (error) {
        showError(getString(R.string.stencil__myaccount_myaccount_errors));
        return;
      }
    }

    myData = new MyDataInformation();
    // When the last name is hidden, both name fields are filled from the first-name input.
    if (isHideLastName) {
      myData.firstName = firstNameEdit.getText().toString();
      myData.lastName = firstNameEdit.getText().toString();
    } else {
      myData.firstName = firstNameEdit.getText().toString();
      myData.lastName = lastNameEdit.getText().toString();
    }
    myData.email = eMailEdit.getText().toString();
    // In "firstPartOfEmail" mode the field must hold only the part before "@": an input of "user"
    // becomes "user" + LOGIN_EMAILSUFIX and the update starts, while any input containing "@"
    // shows an error and nothing is sent.
    if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
      if (myData.email.indexOf("@") == -1) {
        String loginEmailSuffix = application.getString(R.string.LOGIN_EMAILSUFIX);
        myData.email = myData.email.concat(loginEmailSuffix);
        new UpdatePersonalInformation().execute();
      } else {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR,
            getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_error),
            getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
      }
    } else {
      new UpdatePersonalInformation().execute();
    }
  }

  /**
   * The task is an inner class so it can call fragment methods such as getString and
   * showDialogOnTop; the annotation silences the lint warning about holding that reference.
   */
  @SuppressLint("StaticFieldLeak")
  private class UpdatePersonalInformation extends AsyncTask<Void, Void, Void> {
    private DialogFragment progress;
    /**
     * Carries a failure from doInBackground to onPostExecute, since only the latter may touch the
     * UI.
     */
    private LeapException exception;

    @Override
    protected void onPreExecute() {
      progress = MyProgressDialogFragment
          .newInstance(getString(R.string.stencil__myaccount_updating));
      showDialogOnTop(progress);
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // Sends the myData set just before execute, off the UI thread.
        myAccountModule.updateMyInformationData(myData);
      } catch (LeapException e) {
        LOG.error("updateMyInformationData", e);
        exception = e;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      dismissDialogOnTop(progress);

      if (exception != null) {
        String errorTitle = getString(R.string.stencil__dialog_alert_title);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(exception, errorTitle,
            getString(android.R.string.ok));
        showDialogOnTop(dialog);

        // Errors that LeapErrorUtil attributes to the central service are also sent through
        // ttaService.sendLog.
        if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
          ttaService.sendLog("Error", exception.description, "", "", "", "");
        }
      } else {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_INFO,
            getString(R.string.stencil__myaccount_updated_title), getString(R.string.stencil__myaccount_updated),
            getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
        // After a successful save the button stays disabled until an edit makes the watcher
        // re-enable it.
        update1Btn.setEnabled(false);
      }
    }
  }

  private void doResetPin() {
    LOG.info("onClickResetPinButton");
    // Both PINs are trimmed and passed as params[0] and params[1]; comparing them is left to
    // changePassword.
    new ResetPinTask().execute(pinView.getPin().trim(), confirmPinView.getPin().trim());
  }

  private class ResetPinTask extends AsyncTask<String, Void, Void> {
    private DialogFragment progress;
    private LeapException exception;

    @Override
    protected void onPreExecute() {
      progress = MyProgressDialogFragment
          .newInstance(getString(R.string.stencil__myaccount_resetpin_updating));
      showDialogOnTop(progress);
    }

    @Override
    protected Void doInBackground(String... params) {
      String newpassword = params[0];
      String confirmpassword = params[1];
      try {
        // A failure is kept in exception so onPostExecute can show it on the UI thread.
        authenticatorModule.changePassword(newpassword, confirmpassword);
      } catch (LeapException e) {
        exception = e;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      dismissDialogOnTop(progress);
      if (exception == null) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(0,
            MyAlertDialogFragment.ARG_DIALOG_INFO, getString(R.string.stencil__myaccount_resetpin_title),
            getString(R.string.stencil__myaccount_resetpin_reset), getString(android.R.string.ok), null,
            null);
        showDialogOnTop(dialog);
      } else {
        String errorTitle = getString(R.string.stencil__dialog_alert_title);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(exception, errorTitle,
            getString(android.R.string.ok));
        showDialogOnTop(dialog);
        if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
          ttaService.sendLog("Error", exception.description, "", "", "", "");
        }
      }
      // Both PIN fields are cleared and focus returns to the first one after success or failure
      // alike, so a retry starts from empty entries.
      pinView.clearPin();
      confirmPinView.clearPin();
      pinView.requestFocus();
    }
  }

  /**
   * Shows message in a standard error dialog with the shared error title and an OK button.
   */
  private void showError(String message) {
    DialogFragment dialog = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR,
        getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null, null);
    showDialogOnTop(dialog);
  }

  /**
   * Runs the action for whichever confirmation dialog was accepted, matched by the id given at
   * creation.
   */
  @Override
  public void onPositiveClick(int id) {
    if (id == ALERT_LOGOUT) {
      logout();
    } else if (id == ALERT_RECONCILE) {
      reconciliate();
      // The reconcile button is disabled after the call whether or not it raised an error.
      reconciliateBtn.setEnabled(false);
    } else if (id == ALERT_RESET_BADGES) {
      new ResetBadgesTask().execute();
    } else if (id == ALERT_RESET_HELP) {
      // Help tips are reset per member, by clearing HelpManager preferences for the current member
      // id.
      String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryModule);
      HelpManager helpManager = new HelpManager(getActivity(), memberId);
      helpManager.clearPreferences();
    }
  }

  /**
   * Cancelling any confirmation needs no action.
   */
  @Override
  public void onNegativeClick(int id) {

  }

  /**
   * Marks every resource in the DOCUMENT, VIDEO and DOCUMENT_AND_VIDEO categories as read, then
   * every message. No exception is caught here, and onPostExecute always shows the success dialog.
   */
  private class ResetBadgesTask extends AsyncTask<Void, Void, Void> {
    private DialogFragment progress;

    @Override
    protected void onPreExecute() {
      progress = MyProgressDialogFragment
          .newInstance(getString(R.string.stencil__myaccount_reset_badges));
      showDialogOnTop(progress);
    }

    @Override
    protected Void doInBackground(Void... params) {
      List<Category> categories = resourceService.getCategories(Type.DOCUMENT);
      for (Category category : categories) {
        List<Resource> resources = category.getResources();
        for (Resource resource : resources) {
          resourceService.setAsReaded(Type.DOCUMENT, resource.getContent().assetId);
        }
      }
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
          resourceService.setAsReaded(Type.DOCUMENT_AND_VIDEO,
              resource.getContent().assetId);
        }
      }

      List<Messages> messages = messagesService.getMessages();
      for (Messages resource : messages) {
        messagesService.setAsReaded(resource.getId());
        try {
          // Waits 100 ms after each message, so 30 messages add at least 3 seconds; an
          // interruption is only printed and the loop goes on.
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      dismissDialogOnTop(progress);
      DialogFragment dialog = MyAlertDialogFragment.newInstance(null, 0,
          MyAlertDialogFragment.ARG_DIALOG_INFO, getString(R.string.stencil__myaccount_reset_badges),
          getString(R.string.stencil__myaccount_reset_badges_success),
          getString(android.R.string.ok), null, null);
      showDialogOnTop(dialog);
    }
  }

  @Override
  public void onHelpClick(int id) {

  }

  /**
   * Logs out through the MobileLibraryFactory singleton, then opens the login screen and finishes
   * the host activity; a LeapException from logout leaves the user on this screen.
   */
  private void logout() {
    BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
    try {
      ProfileService profileService =
          MobileLibraryFactory.getInstance().getProfileService();
      profileService.logout();
      // The login screen class comes from the manifest metadata key
      // "com.nordenia.stencil.LoginClass", with LoginActivity as the fallback.
      Intent loginIntent =
          BaseFragmentActivity.loadActivityFromMetadata(act, "com.nordenia.stencil.LoginClass");
      // If the manifest metadata names no login class, LoginActivity is used.
      if (loginIntent == null) {
        loginIntent = new Intent(act, LoginActivity.class);
      }
      startActivity(loginIntent);
      getActivity().finish();
    } catch (LeapException e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns true exactly when the profile has a "HasBeenRequestedMerchantAccount" extension; a
   * LeapException counts as not requested.
   */
  private boolean existMerchantAccount() {
    boolean hasBeenRequested;
    try {
      final String EXTENSION_REQUEST_MERCHANT_ACCOUNT = "HasBeenRequestedMerchantAccount";
      Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();
      ExtensionVO requestMerchantAccountExtension =
          authenticatorModule.getExtension(profile, EXTENSION_REQUEST_MERCHANT_ACCOUNT);
      if (requestMerchantAccountExtension == null) {
        hasBeenRequested = false;
      } else {
        hasBeenRequested = true;
      }
    } catch (LeapException e) {
      hasBeenRequested = false;
    }
    return hasBeenRequested;
  }

  /**
   * Returns the corporateId of the subscribed account whose accountCode equals the profile's. With
   * no break, the last match wins, and with no match or a LeapException the result is "".
   */
  private String getDistributor() {
    String codeDistributor = "";
    try {
      Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();
      java.util.List<SubscribedAccount> list = profile.subscribedAccounts;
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


  /** TIME UNLOCK */

  private void loadTimeUnlockData() {
    // SETTINGS_TIME_UNLOCK holds a JSON array that Gson turns into TimeUnlock options, and each
    // option id is read as a long.
    String timeUnlockValue =
        getActivity().getString(R.string.SETTINGS_TIME_UNLOCK);
    TimeUnlock elements[] = new Gson().fromJson(timeUnlockValue, TimeUnlock[].class);
    timeUnlockAdapter.setPopUpMenu(elements);
    timeUnlockAdapter.setOnPopUpItemClickListener(onPopUpItemClickListener);

    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(application);
    long remeberMeQuantityTime = prefs.getLong("rememberMeQuantityTime", -1);

    // -1 means nothing has been chosen yet. A stored value, for example 300, selects the option
    // whose id parses to 300; a stored value matching no option leaves the picker's selection
    // unchanged.
    if (remeberMeQuantityTime != -1) {
      for (int index = 0; index < elements.length; index++) {
        if (remeberMeQuantityTime == Long.valueOf(elements[index].id).longValue()) {
          timeUnlockAdapter.setItemPopUpMenu(index);
          break;
        }
      }
    } else {

      // On first use the first option marked isDefault is selected and saved, so later runs take
      // the stored-value branch.
      for (int index = 0; index < elements.length; index++) {
        if (elements[index].isDefault) {
          timeUnlockAdapter.setItemPopUpMenu(index);
          SharedPreferences.Editor prefEditor = prefs.edit();
          prefEditor.putLong("rememberMeQuantityTime", Long.valueOf(elements[index].getId()));
          prefEditor.apply();
          break;
        }
      }
    }
  }


  /**
   * Saves the chosen option's id under the same "rememberMeQuantityTime" key that
   * loadTimeUnlockData reads; the view-id check limits this to the inactivity picker.
   */
  private final PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = new PopupEditAdapter.OnPopUpItemClickListener() {

    @Override
    public void onPopUpItemClick(View view, PopUpMenuItem popUpMenuItem, int position) {
      int idView = view.getId();
      if (idView == R.id.stencil__time_inactivity) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("rememberMeQuantityTime", Long.valueOf(popUpMenuItem.getId()));
        prefEditor.apply();
      }
    }
  };
}
