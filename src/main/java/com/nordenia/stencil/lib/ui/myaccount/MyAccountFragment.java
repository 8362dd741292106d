/*
 * Runs the account screen. It loads the stored profile into the name and email fields, keeps the
 * update button in step with field validation, and drives a two-step PIN change through two
 * PinViews. It also shows confirmation dialogs for logout, reconcile and badge reset, and builds
 * an optional language section from configured codes and the user's clearances. Dialog answers
 * come back through onPositiveClick keyed by the ALERT ids. The update, PIN and badge tasks show a
 * progress dialog in onPreExecute and dismiss it in onPostExecute, and the update task reads the
 * myData field set just before it starts.
 */
package com.nordenia.stencil.lib.ui.myaccount;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.cashcarry.account.MerchantAccountRequestFragment;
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
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment.MyAlertDialogFragmentListener;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.EditTextWatcher;
import com.nordenia.stencil.lib.ui.util.LeapErrorUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PinView;
import com.nordenia.stencil.lib.ui.widget.PinView.OnFullPinListener;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves as click listener for every button, as full-PIN listener for both PinViews
 * and as alert listener, so onClick and onFullPin compare the view reference to find the source.
 */
@SuppressLint("ClickableViewAccessibility")
public class MyAccountFragment extends BaseFragment
		implements OnClickListener,
		OnFullPinListener,
		MyAlertDialogFragmentListener {

	private final static Logger LOG = LoggerFactory.getLogger(MyAccountFragment.class);

	/**
	 * These ids are passed into MyAlertDialogFragment.newInstance and come back in
	 * onPositiveClick, which acts on 1, 2 and 3. Info and error dialogs here use id 0, which
	 * matches no branch, so their OK does nothing.
	 */
	private static final int ALERT_LOGOUT = 1;
	private static final int ALERT_RECONCILE = 2;
	private static final int ALERT_RESET_BADGES = 3;
	private static final int ALERT_SIMPLE = 4;

	/**
	 * Filled by the Guice injector; onViewCreated and the tasks rely on these being set before
	 * they run.
	 */
	@Inject TTAHelper ttaService;

	@Inject private AccountService myAccountModule;
	@Inject private AuthenticatorService authenticatorModule;
	@Inject private CommonsService commonsModule;
	@Inject private MobileLibraryManager mobileLibraryModule;
	@Inject private ResourcesService resourceService;
	@Inject private MessagesService messagesService;
	@Inject private Application application;


	/**
	 * Built by doUpdatePersonalInformation immediately before UpdatePersonalInformation starts.
	 * The task reads this field on its background thread instead of taking it as a parameter.
	 */
	private MyDataInformation myData;

	private PopupEditText firstNameEdit;
	private PopupEditText lastNameEdit;
	private Space spaceView;
	private PopupEditText eMailEdit;
	private TextView tvVersion;
	private TextView tvLogout;
	private Button resetBtn;
	private Button helpBtn;
	private Button countToZeroBtn;
	private Button reconciliateBtn;
	private Button update1Btn;
	private TextView tvCodeDistributorTitle;
	private TextView tvCodeDistributor;
	private Button requestMerchantAccountBtn;

	private PinView pinView;
	private PinView confirmPinView;
	/**
	 * Read from a boolean resource in onViewCreated. It decides which fields are validated and
	 * whether the last name copies the first name on update.
	 */
	private boolean isHideLastName;
	private View languageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Applies to the whole activity window, so the keyboard stays closed when the screen opens
		// even though the name fields can take focus.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		return inflater.inflate(R.layout.stencil__fragment_myaccount_myaccount, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// Read first because the validation, layout and initial button-state steps below all
		// branch on it.
		isHideLastName = application.getResources().getBoolean(R.bool.HIDE_LASTNAME);

		tvVersion = (TextView) view.findViewById(R.id.stencil__myaccount_version);
		firstNameEdit = (PopupEditText) view.findViewById(R.id.stencil__myaccount_first_name_edit);
		lastNameEdit = (PopupEditText) view.findViewById(R.id.stencil__myaccount_last_name_edit);
		spaceView = (Space) view.findViewById(R.id.stencil__myaccount_space);
		eMailEdit = (PopupEditText) view.findViewById(R.id.stencil__myaccount_email_edit);
		pinView = (PinView) view.findViewById(R.id.stencil__pin);
		confirmPinView = (PinView) view.findViewById(R.id.stencil__confirmpin);
		update1Btn = (Button) view.findViewById(R.id.stencil__myaccount_update1_button);
		resetBtn = (Button) view.findViewById(R.id.stencil__myaccount_reset_button);
		helpBtn = (Button) view.findViewById(R.id.stencil__myaccount_help_button);
		countToZeroBtn = (Button)view.findViewById(R.id.stencil__myaccount_reset_badges_button);
		reconciliateBtn = (Button)view.findViewById(R.id.stencil__myaccount_reconcilite_button);
		tvCodeDistributorTitle = (TextView) view.findViewById(R.id.stencil__myaccount_code_distr_title);
		tvCodeDistributor = (TextView) view.findViewById(R.id.stencil__myaccount_code_distr);

		// getDistributor yields an empty string when the profile lacks the extension or the lookup
		// throws, so the label is then blank.
		tvCodeDistributor.setText(getDistributor());

		String title = getString(R.string.stencil__item_myaccount);
		ActionBarCustomizationUtil.makeActionBar(title, getActivity());

		Resources res = getResources();
		firstNameEdit.setValidator(new NameValidator(
				res, R.string.stencil__myaccount_firstname_required, R.string.stencil__myaccount_firstname_invalid));
		// personalInformationWatcher re-runs validation on every keystroke to toggle update1Btn;
		// the EditTextWatcher is bound to its own field.
		firstNameEdit.addTextChangedListener(personalInformationWatcher);
		firstNameEdit.addTextChangedListener(new EditTextWatcher(firstNameEdit));

		lastNameEdit.setValidator(new NameValidator(
				res, R.string.stencil__myaccount_lastname_required, R.string.stencil__myaccount_lastname_invalid));
		lastNameEdit.addTextChangedListener(personalInformationWatcher);
		lastNameEdit.addTextChangedListener(new EditTextWatcher(lastNameEdit));

		update1Btn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);
		countToZeroBtn.setOnClickListener(this);
		reconciliateBtn.setOnClickListener(this);

		pinView.setOnFullPinListener(this);
		confirmPinView.setOnFullPinListener(this);

		resetBtn.setOnClickListener(this);

	  // The version label is filled only if the layout has it. If the package lookup fails, the
	  // label keeps its layout text.
	  if (tvVersion != null) {

	    try {
	      String versionName = getActivity().getPackageManager().getPackageInfo(
	      		getActivity().getPackageName(), 0).versionName;
	      tvVersion.setText(getString(R.string.stencil__myaccount_version, versionName));

	    } catch (PackageManager.NameNotFoundException e1) {

	      e1.printStackTrace();
	    }
	  }
	  if (tvLogout != null) {

	    tvLogout.setOnClickListener(this);
	  }

		// Filling the fields fires personalInformationWatcher, which may enable the button. It is
		// reset here, and its final state is decided further down from the loaded field lengths.
		loadMyData();
	  update1Btn.setEnabled(false);

		// Reconcile stays unavailable while the library reports conciliation mode; onPositiveClick
		// also disables it after a confirmed reconcile.
		if (mobileLibraryModule.isConciliationMode()) {
			reconciliateBtn.setEnabled(false);
		} else {
			reconciliateBtn.setEnabled(true);
		}

		// On tablets the last-name field is made INVISIBLE, so it keeps its slot, and the space
		// view is shown. On phones it is GONE, so the layout collapses.
		if(isHideLastName) {

			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			if(isTablet) {

				lastNameEdit.setVisibility(View.INVISIBLE);
				spaceView.setVisibility(View.VISIBLE);
			} else {

				lastNameEdit.setVisibility(View.GONE);
			}
		}

		// Touching a name field wipes a PIN view only if it is partly filled; a complete PIN is
		// kept. For example, two typed digits in pinView are cleared. Returning false lets the
		// field still take focus and place the cursor.
		firstNameEdit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(!pinView.isFullPin()) {

					pinView.clearPin();
				}
				if(!confirmPinView.isFullPin()) {

					confirmPinView.clearPin();
				}

				return false;
			}
		});

		lastNameEdit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(!pinView.isFullPin()) {

					pinView.clearPin();
				}
				if(!confirmPinView.isFullPin()) {

					confirmPinView.clearPin();
				}

				return false;
			}
		});

		// Only with the cashCarry flag does requestMerchantAccountBtn get looked up and shown;
		// without it the field stays null, which the check below allows for. In that branch the
		// distributor code is hidden instead.
		if (getResources().getBoolean(R.bool.cashCarry)) {

			requestMerchantAccountBtn = (Button) view.findViewById(R.id.stencil__myaccount_req_merch_acc_button);
			requestMerchantAccountBtn.setVisibility(View.VISIBLE);
			requestMerchantAccountBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					MerchantAccountRequestFragment miFragment = new MerchantAccountRequestFragment();
					Bundle bundle = new Bundle();
					bundle.putBoolean("from_main", false);
					miFragment.setArguments(bundle);

					((MainActivity) getActivity()).addFragment(miFragment);
				}
			});
		} else {

			if (isTablet()) {

				tvCodeDistributorTitle.setVisibility(View.INVISIBLE);
				tvCodeDistributor.setVisibility(View.INVISIBLE);
			} else{

				tvCodeDistributorTitle.setVisibility(View.GONE);
				tvCodeDistributor.setVisibility(View.GONE);
			}
		}

		// An existing merchant-account extension means a request was already made, so the button
		// is disabled. isShown is true only while the view and its ancestors are visible and
		// attached.
		if (existMerchantAccount()) {

			if (requestMerchantAccountBtn != null && requestMerchantAccountBtn.isShown()) {

				requestMerchantAccountBtn.setEnabled(false);
			}
		}


		// Initial state uses text lengths only, not the validators. With last name hidden, a
		// non-empty first name enables it; otherwise it stays off from the reset above. With last
		// name shown, both names must be non-empty.
		if (isHideLastName && firstNameEdit.getText().length() > 0) {

		  update1Btn.setEnabled(true);
		} else if (!isHideLastName) {

			if (firstNameEdit.getText().length() > 0 && lastNameEdit.getText().length() > 0) {

				update1Btn.setEnabled(true);
			} else {

			  update1Btn.setEnabled(false);
			}
		}

		// The language section appears only when the flag is on, the layout has the view, the
		// campaign limit is above zero and at least one code is configured. In every other case it
		// is hidden if present.
		boolean languageActivate = application.getResources().getBoolean(R.bool.STENCIL_LANGUAGE_ACTIVATE);
		languageView = view.findViewById(R.id.stencil__myaccount_language_layout);
		if (languageActivate) {

			String []languages = getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
			int number_campaing_for_language = getResources().getInteger(R.integer.STENCIL_MAX_CAMPAING);
			if ((languageView == null) || (number_campaing_for_language <= 0) || (languages.length <= 0)) {

				if (languageView != null) {

					languageView.setVisibility(View.GONE);
				}
			} else {

				languageView.setVisibility(View.VISIBLE);
				final Button languageButton = (Button) view.findViewById(R.id.stencil__myaccount_language_button);
				final TextView LanguagesSelected =(TextView) view.findViewById(R.id.stencil__myaccount_language_tv);

				// Starting from an empty list means a failed getClearances leaves the loop below
				// with nothing to match, so no languages are listed.
				ClearanceLevelVOList clearances = new ClearanceLevelVOList();
				StringBuilder sb = new StringBuilder();

				try {

					clearances = authenticatorModule.getClearances();
				} catch (Exception e1) {

					e1.printStackTrace();
				}

				// Each code gets a display name in the device locale and an English name in
				// Locale.US. The code "EN_US" is special-cased as English with " USA" appended. A
				// language is listed when some clearance realm equals its English name. For
				// example, code "fr" matches realm "French" and appends " French " on an English
				// device.
				for(String language_aux:languages) {

					String name;
					String englishName;

					final Locale locale = new Locale(language_aux);
					if (language_aux.equals("EN_US")) {

						Locale en = new Locale("EN");
						name = en.getDisplayName() + (" USA");
						englishName = en.getDisplayName(Locale.US) + (" USA");
					} else {

						name = locale.getDisplayName();
						englishName = locale.getDisplayName(Locale.US);
					}
					// Display names can start in lowercase (a French device gives "français"), so
					// the first character is upper-cased.
					name = name.substring(0, 1).toUpperCase() + name.substring(1);

					for(ClearanceLevelVO clearance : clearances) {

						if(clearance.realm.equals(englishName)) {

							sb.append(' ').append(name).append(' ');
							// Stops at the first matching clearance so each language is appended
							// at most once; adjacent names end up separated by two spaces.
							break;
						}
					}
				}

				SpannableStringBuilder spanTxt = new SpannableStringBuilder();
				int color = getResources().getColor(R.color.stencil__blue);
				String detailLanguage = sb.toString();

				// The label text is followed by the collected language names in grey bold, parsed
				// as HTML.
				LanguagesSelected.setText(Html.fromHtml(
						getString(R.string.stencil__myaccount_language_text)+
								"<font color=grey> <b>"+
								detailLanguage+
								"</font><br><br></b>"));
				// On click, the current MyData is fetched fresh rather than read from the edit
				// fields. Its email and "first last" name are handed to LanguagesFragment, and a
				// LeapException is shown as an alert instead.
				languageButton.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						try {

							MyData myData = myAccountModule.getMyData();
							LanguagesFragment miFragmentLanguages = LanguagesFragment.createInstance(
									myData.email, myData.firstName+" "+myData.lastName);
							((MainActivity) getActivity()).addFragment(miFragmentLanguages);

						} catch (LeapException e) {

							e.printStackTrace();
							String errorTitle = getString(R.string.stencil__dialog_alert_title);
							DialogFragment dialog = MyAlertDialogFragment.newInstance(
									e, errorTitle, getString(android.R.string.ok));
							showDialogOnTop(dialog);
						}
					}
				});
			}
		} else {

			if (languageView != null) {

				languageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the current profile carries the request extension; any LeapException during
	 * lookup counts as no request.
	 */
	private boolean existMerchantAccount() {

		boolean found = false;

		String EXTENSION_REQUEST_MERCHANT_ACCOUNT = "HasBeenRequestedMerchantAccount";
		try {

			Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();

			ExtensionVO requestMerchantAccountExtension =
					authenticatorModule.getExtension(profile, EXTENSION_REQUEST_MERCHANT_ACCOUNT);

			if (requestMerchantAccountExtension != null) found = true;
		} catch (LeapException e) {

		}

		return found;
	}

	/**
	 * Runs on every text change. It checks first name and email, adding last name only when shown,
	 * and enables update1Btn only when check returns false.
	 */
	private void updatePersonalInformationButton() {

		if(isHideLastName) {

			PopupEditText fields[] = {
					firstNameEdit, eMailEdit};

			update1Btn.setEnabled(!ValidatorUtils.check(fields, false));
		} else {

			PopupEditText fields[] = {
					firstNameEdit, lastNameEdit, eMailEdit};

			update1Btn.setEnabled(!ValidatorUtils.check(fields, false));
		}
	}

	/**
	 * Initialised with the fragment, before onViewCreated, so it exists when attached to the
	 * fields; only onTextChanged acts.
	 */
	private TextWatcher personalInformationWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			updatePersonalInformationButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable s) { }
	};

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Runs synchronously on the calling thread during onViewCreated, so the fields are filled
	 * before the button-state logic reads them.
	 */
	private void loadMyData() {

		LOG.info("loadMyData");
		try {

			MyData response = myAccountModule.getMyData();
			LOG.info("getMyDataSuccessful");

			if (isHideLastName){
				firstNameEdit.setText(response.firstName);
			} else {

				firstNameEdit.setText(response.firstName);
				lastNameEdit.setText(response.lastName);
			}

			String email = response.email;
			// In firstPartOfEmail mode only the text before the first "@" is shown; an email
			// without "@" is shown whole. The field is then made non-editable.
			if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
				int index = email.indexOf("@");
				if (index != -1) {
					email = email.substring(0, index);
				}
			}
			eMailEdit.setText(email);
			eMailEdit.setPoputEditEnabled(false);

		} catch (LeapException exception) {

			LOG.error("getMyDataFailed: {}", exception);
			// The message defaults to the exception description. In the mobile library domain,
			// code 6 becomes the username-in-use text, and other codes use LeapErrorUtil's text
			// when it reports a central-server error.
			String msg = exception.description;

			if (exception.domain.equals("LeapMobileLibrary")) {

				if (exception.code == 6) {

					msg = getString(R.string.stencil__myaccount_usernameinuse);
				} else {

					if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {

						msg = LeapErrorUtil.getErrorFromLeapCentral(getActivity(), exception);
					}
				}
			}

			DialogFragment dialog = MyAlertDialogFragment.newInstance(getResources(), msg);
			showDialogOnTop(dialog);
		}
	}

	@Override
	public void onClick(View v) {

		if (v == update1Btn) {

			// Both PINs are cleared before updating, so a half-entered PIN is never left behind.
			pinView.clearPin();
			confirmPinView.clearPin();
			doUpdatePersonalInformation();

		} else if (v == resetBtn) {

			doResetPin();

		} else if (v == tvLogout) {

			// Logout is only confirmed here; the actual logout runs from onPositiveClick with
			// ALERT_LOGOUT.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					this, ALERT_LOGOUT, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
					getString(R.string.stencil__myaccount_logout),
					getString(R.string.stencil__myaccount_logout_dialog),
					getString(android.R.string.ok),
					getString(android.R.string.cancel), null);
			showDialogOnTop(dialog);

		} else if (v == helpBtn) {

			// The help button has no action

		} else if (v == countToZeroBtn) {

			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					this, ALERT_RESET_BADGES, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
					getString(R.string.stencil__myaccount_reset_badges_dialog_title),
					getString(R.string.stencil__myaccount_reset_badges_dialog),
					getString(android.R.string.ok),
					getString(android.R.string.cancel), null);
			showDialogOnTop(dialog);

		} else if (v == reconciliateBtn) {

			// The reconcile confirmation passes null as its title, so it shows only the message.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					this, ALERT_RECONCILE, MyAlertDialogFragment.ARG_DIALOG_GENERAL, null,
					getString(R.string.stencil__myaccount_reconcile_dialog),
					getString(android.R.string.ok),
					getString(android.R.string.cancel), null);
			showDialogOnTop(dialog);
		}
	}

	/**
	 * Runs on the thread that calls it, here the dialog callback on the UI thread. Failures
	 * surface as an alert and are not rethrown.
	 */
	private void reconciliate() {
		try {
			commonsModule.reconciliate();
		} catch (final LeapException leapException) {
			String errorTitle = getString(R.string.stencil__dialog_alert_title);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					leapException, errorTitle, getString(android.R.string.ok));
			showDialogOnTop(dialog);
		}
	}

	@Override
	public void onFullPin(View v, String pin) {

		// Completing the first PIN moves focus to the confirmation. Completing the confirmation
		// enables reset, focuses it and hides the keyboard.
		if (v == pinView) {

			confirmPinView.requestFocus();
		} else if (v == confirmPinView) {

			resetBtn.setEnabled(true);
			resetBtn.requestFocus();
			Utils.hideKeyboard(v);
		}
	}

	/** <h1>UPDATE PERSONAL INFORMATION FUNCTIONS</h1> */

	private void doUpdatePersonalInformation() {

		// Any failing name field shows one generic error and aborts. Email is not validated here,
		// unlike in the live watcher.
		if(isHideLastName) {

			PopupEditText fields[] = { firstNameEdit };

			if (ValidatorUtils.check(fields, true)) {

				showError(getString(R.string.stencil__myaccount_myaccount_errors));
				return;
			}
		} else {

			PopupEditText fields[] = { firstNameEdit, lastNameEdit };

			if (ValidatorUtils.check(fields, true)) {

				showError(getString(R.string.stencil__myaccount_myaccount_errors));
				return;
			}
		}

		// Collect personal info
		myData = new MyDataInformation();

		// With last name hidden, the first name is sent as both first and last name.
		if (isHideLastName) {

			myData.firstName = firstNameEdit.getText().toString();
			myData.lastName = firstNameEdit.getText().toString();
		} else {

			myData.firstName = firstNameEdit.getText().toString();
			myData.lastName = lastNameEdit.getText().toString();
		}

		myData.email = eMailEdit.getText().toString();

		// In firstPartOfEmail mode the field must hold only the part before "@". Text containing
		// "@" shows an error and no update runs. Otherwise LOGIN_EMAILSUFIX is appended, so "abc"
		// becomes "abc" followed by the suffix.
		if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {

			int index = myData.email.indexOf("@");
			if (index != -1) {

				showError(getString(R.string.stencil__authenticator_error));
			} else {

				String sufix = application.getString(R.string.LOGIN_EMAILSUFIX);
				myData.email = myData.email.concat(sufix);
				new UpdatePersonalInformation().execute();
			}
		} else {

			new UpdatePersonalInformation().execute();
		}
	}

	/**
	 * Inner class, so it calls the fragment's dialog helpers directly. The exception is captured
	 * off the UI thread and reported in onPostExecute.
	 */
	private class UpdatePersonalInformation extends AsyncTask<Void, Void, Void> {

		private DialogFragment progress;
		private LeapException exception;

		@Override
		protected void onPreExecute() {

			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_updating));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {

				myAccountModule.updateMyInformationData(myData);
				LOG.info("updateMyDataSuccessful");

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
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						exception, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
				// Central-server errors are additionally sent through ttaService.sendLog, with
				// only the description filled in.
				if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
					ttaService.sendLog("Error", exception.description, "", "", "", "");
				}
			} else {

				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						0, MyAlertDialogFragment.ARG_DIALOG_INFO,
						getString(R.string.stencil__myaccount_updated_title),
						getString(R.string.stencil__myaccount_updated),
						getString(android.R.string.ok), null, null);
				showDialogOnTop(dialog);
				// After success the button stays disabled until the next text change re-runs
				// validation.
				update1Btn.setEnabled(false);
			}
		}
	}

	private void doResetPin() {

		LOG.info("onClickResetPinButton");

		// Both PINs are trimmed and handed over in order (new, then confirm). Nothing compares
		// them locally; that is left to changePassword.
		new ResetPinTask().execute(
				new String[] { pinView.getPin().trim(), confirmPinView.getPin().trim() });
	}

	private class ResetPinTask extends AsyncTask<String, Void, Void> {

		private DialogFragment progress;
		private LeapException exception;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(
					getString(R.string.stencil__myaccount_resetpin_updating));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {

			String newpassword = params[0];
			String confirmpassword = params[1];

			try {
				authenticatorModule.changePassword(newpassword, confirmpassword);
			} catch (LeapException exception) {

				this.exception = exception;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			dismissDialogOnTop(progress);

			if (exception == null) {

				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						0, MyAlertDialogFragment.ARG_DIALOG_INFO,
						getString(R.string.stencil__myaccount_resetpin_title),
						getString(R.string.stencil__myaccount_resetpin_reset),
						getString(android.R.string.ok), null, null);
				showDialogOnTop(dialog);
			} else {

				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						exception, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);

				if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
					ttaService.sendLog("Error", exception.description, "", "","","");
				}
			}

			// On success or failure both PINs are emptied and focus returns to the first, so the
			// user starts a fresh entry.
			pinView.clearPin();
			pinView.requestFocus();
			confirmPinView.clearPin();
		}
	}

	private void showError(String error) {

		// Uses id 0, so onPositiveClick ignores its OK button.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(
				0, MyAlertDialogFragment.ARG_DIALOG_ERROR,
				getString(R.string.stencil__dialog_Error), error,
				getString(android.R.string.ok), null, null);
		showDialogOnTop(dialog);
	}

	@Override
	public void onPositiveClick(int id) {

		if (id == ALERT_LOGOUT) {

			logout();

		} else if (id == ALERT_RECONCILE) {

			reconciliate();
			// Disabled right after the call whether or not reconciliate hit an exception.
			reconciliateBtn.setEnabled(false);

		} else if (id == ALERT_RESET_BADGES) {

			new ResetBadgesTask().execute();
		}
	}

	@Override
	public void onNegativeClick(int id) { }

	@Override
	public void onHelpClick(int id) { }

	/**
	 * Logs the profile out, then opens the activity named by the com.nordenia.stencil.LoginClass
	 * metadata, or LoginActivity if there is none. The current activity is finished so Back cannot
	 * return here. On a LeapException nothing happens beyond the log entry.
	 */
	private void logout() {

		BaseFragmentActivity act = (BaseFragmentActivity)getActivity();
		try {
			ProfileService profileService = MobileLibraryFactory.getInstance().getProfileService();
			profileService.logout();

			Intent i = BaseFragmentActivity.loadActivityFromMetadata(act,
					"com.nordenia.stencil.LoginClass");
			if(i == null) {

				i = new Intent(act, LoginActivity.class);
			}
			startActivity(i);
			getActivity().finish();

		} catch (LeapException e) {

			LOG.error("logout()", e);
		}
	}

	/**
	 * Returns the profile's "DistributorAlias" extension value, or an empty string if it is absent
	 * or the lookup throws.
	 */
	private String getDistributor() {

		String codeDistributor = "";
		try {

			Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();
			ExtensionVO extensionDistributor = authenticatorModule.getExtension(profile, "DistributorAlias");
			if (extensionDistributor != null)
				codeDistributor = extensionDistributor.getValue();
		} catch (LeapException e) { }

		return codeDistributor;
	}

	/**
	 * Marks every resource in the document, video and combined categories as read, then every
	 * message. It has no error handling and always ends with the success dialog.
	 */
	private class ResetBadgesTask extends AsyncTask<Void, Void, Void> {

		private DialogFragment progress;

		@Override
		protected void onPreExecute() {

			progress = MyProgressDialogFragment.newInstance(
					getString(R.string.stencil__myaccount_reset_badges));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {

			List<Category> categories = resourceService.getCategories(Type.DOCUMENT);
			for (Category category : categories) {

				for (Resource res : category.getResources()) {

					resourceService.setAsReaded(Type.DOCUMENT, res.getContent().assetId);
				}
			}

			categories = resourceService.getCategories(Type.VIDEO);
			for (Category category : categories) {

				for (Resource res : category.getResources()) {

					resourceService.setAsReaded(Type.VIDEO, res.getContent().assetId);
				}
			}

			categories = resourceService.getCategories(Type.DOCUMENT_AND_VIDEO);
			for (Category category : categories) {

				for (Resource res : category.getResources()) {

					resourceService.setAsReaded(Type.DOCUMENT_AND_VIDEO, res.getContent().assetId);
				}
			}

			List<Messages> messages = messagesService.getMessages();
			for (Messages message : messages) {

				messagesService.setAsReaded(message.getId());

				try {
					// A 100 ms pause follows each message, so 20 messages add at least 2 seconds
					// to the task.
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
			// Passes null as listener with id 0, so no callback acts on this dialog.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					null, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
					getString(R.string.stencil__myaccount_reset_badges),
					getString(R.string.stencil__myaccount_reset_badges_success),
					getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}
	}
}
