/*
 * Drives a screen where the user types a confirmation code and, depending on the "FromAreYou"
 * argument, either sets a hashed PIN for anonymous use or completes an anonymous login and
 * clearance setup. onViewCreated binds the views, reads the arguments, fills the affiliate lists
 * through loadClearance and shows an info dialog; onResume then picks the mode; onClick validates
 * the input against the "ConfirmationCode" argument and starts one of two AsyncTasks. Each task
 * shows a progress dialog, works off the UI thread, and in onPostExecute either navigates or shows
 * an error dialog. loadClearance and createClearancesJsonArray share affiliates and
 * selectedAffiliatesResponse; the second reloads both, trims the selection to maxCampaing and
 * builds the Assign/Remove payload.
 */
package com.nordenia.shopfactor.settings;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.donation.ui.OnWebAppActivity;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.SHA2;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.shopfactor.checkout.CheckoutActivity;
import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.shopfactor.data.AffiliateResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.MyData;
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
import com.nordenia.stencil.lib.ui.widget.PinView;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for confirm anonymous login with code
 */
public class ConfirmationCodeFragment extends BaseFragment implements
        View.OnClickListener,
        PinView.OnFullPinListener {

    /**
     * Settings store that receives the PIN hash, the security flag and the anonymous user info.
     */
    @Inject
    private SettingsManager sm;
    /**
     * Handles anonymous login, clearance lookup and setup, and profile extensions for both click
     * paths.
     */
    @Inject
    private AuthenticatorService authenticatorModule;
    /**
     * Its getMyData supplies the email and name passed to the final clearance setup in the
     * anonymous-login path.
     */
    @Inject
    private AccountService myAccountModule;
    /**
     * Supplies the profile service, which the login path casts to ProfileServiceImpl.
     */
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * Read again in every onResume, which runs before any click, so onClick always sees the
     * current argument.
     */
    private boolean fromAreYou;
    /**
     * Every affiliate parsed from the "CAMPAIGN_LIST_JSON" preference; each loadClearance call
     * replaces it.
     */
    public List<Affiliate> affiliates = new ArrayList<>();

    /**
     * Affiliates the user holds clearances for; filled by loadClearance and cut down to
     * maxCampaing entries by createClearancesJsonArray.
     */
    private AffiliateResponse selectedAffiliatesResponse;
    /**
     * Upper bound on how many selected affiliates end up marked "Assign".
     */
    private int maxCampaing;


    // views
    TextView tvSubtitle;
    /**
     * Block holding the code and PIN inputs; onResume hides it in the FromAreYou mode.
     */
    LinearLayout llConfirmationCode;
    PopupEditText etConfirmationCode;
    PinView pvNewPin;
    PinView pvConfNewPin;
    Button btnSave;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not resolved against
        // container.
        return inflater.inflate(R.layout.shopfactor__fragment_settings_conf_code, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvSubtitle = (TextView) view.findViewById(R.id.shopfactor__conf_code_subtitle);
        llConfirmationCode = (LinearLayout) view.findViewById(R.id.shopfactor__conf_code_linear);
        etConfirmationCode = (PopupEditText) view.findViewById(R.id.shopfactor__conf_code);
        pvNewPin = (PinView) view.findViewById(R.id.shopfactor_pin);
        pvConfNewPin = (PinView) view.findViewById(R.id.shopfactor_conf_pin);

        // Both PIN views report completion to onFullPin, which moves focus along.
        pvNewPin.setOnFullPinListener(this);
        pvConfNewPin.setOnFullPinListener(this);

        btnSave = (Button) view.findViewById(R.id.shopfactor__button_save);
        btnSave.setOnClickListener(this);

        // Defaults to an empty string so the subtitle and dialog still format; getArguments() must
        // not be null here.
        final String sentBy = getArguments().getString("SentBy", "");
        tvSubtitle.setText(getString(R.string.enter_the_confirmation_code_sent_to_your, sentBy));
        maxCampaing = getResources().getInteger(R.integer.STENCIL_MAX_CAMPAING);
        // The object must exist before loadClearance assigns its Affiliates list.
        selectedAffiliatesResponse = new AffiliateResponse();
        loadClearance();
        // Tells the user where the code was sent, with this fragment as the dialog's target.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.shopfactor_conf_code_message) + " " + sentBy, getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);

        ActionBarCustomizationUtil.makeActionBar(getString(R.string.shopfactor_conf_code), getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The argument decides the mode each time the screen comes back.
        fromAreYou = getArguments().getBoolean("FromAreYou", false);
        if (fromAreYou) {
            // when coming here it's first time we are coming to this page after anonymous, we have to make confirmation code and pin box disappeared.
            llConfirmationCode.setVisibility(View.GONE);
            // In the FromAreYou mode the button only confirms, so it reads OK instead of Save.
            btnSave.setText(R.string.stencil__ok);
        } else {
            llConfirmationCode.setVisibility(View.VISIBLE);
            btnSave.setText(R.string.stencil__save);
        }
    }

	/*
     * Listeners
	 */

    @Override
    public void onClick(View v) {
        // Only the first failing check sets the message shown to the user.
        boolean showError = false;
        String errorMessage = "";

        // get confCode
        Bundle args = getArguments();
        // Expected code from the arguments; when absent it is null, and equals(null) is false, so
        // any typed code fails.
        String bConfCode = args.getString("ConfirmationCode", null);
        String confCode = etConfirmationCode.getText().toString().trim();
        String newPin = pvNewPin.getPin().trim();
        String confNewPin = pvConfNewPin.getPin().trim();

        if (!fromAreYou) {

            // check if Confirmation code is right
            if (confCode.length() == 0 || !confCode.equals(bConfCode)) {
                showError = true;
                errorMessage = "Please, enter a valid Confirmation Code.";
            } else if (newPin.length() == 0 || confNewPin.length() == 0) {
                showError = true;
                errorMessage = "Please, enter a valid PIN.";
            } else if (!newPin.equals(confNewPin)) {
                showError = true;
                errorMessage = "PIN and confirm Pin values does not match.";
            }

            if (showError) {
                String messageError = errorMessage;

                // Error dialog built with the error title and the collected message; nothing is
                // saved.
                final MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment
                        .newInstance(0,
                                2,
                                getResources().getString(R.string.stencil__dialog_Error),
                                messageError,
                                getString(android.R.string.ok), null, null);

                showDialogOnTop(myAlertDialogFragment);

            } else {
            	try {
                // Only the hash goes to the background task as params[1]; a failure here lands in
                // the catch below and no task starts.
                newPin = SHA2.createHash(newPin);

                // If confirmation code is OK, then enable anonymous security and store the hashed PIN
                new AsyncTask<String, Void, Void>() {

                    // Written in doInBackground and read in onPostExecute on the UI thread.
                    private Exception exception;  // Haz esto para almacenar cualquier excepción que se lance
                    private DialogFragment progress;

                    @Override
                    protected void onPreExecute() {
                        exception = null;
                        // Shown before the background work and dismissed in onPostExecute on both
                        // outcomes.
                        progress = MyProgressDialogFragment.newInstance("");
                        showDialogOnTop(progress);
                    }

                    @Override
                    protected Void doInBackground(String... params) {
                        // The PIN is written before the security flag. If storing the PIN throws,
                        // the flag is not enabled.
                        try {
                            // params[1] is the hashed PIN and params[0] the "YES" flag, matching
                            // the order passed to execute.
                            sm.setAnonymousPin(params[1]);

                            sm.setAnonymousSecurity(params[0]);

                        } catch (LeapException ex) {
                            // On failure the progress dialog is dismissed and the fragment is not
                            // popped. An error dialog is shown.
                            exception = ex;
                            return null;
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void param) {
                        dismissDialogOnTop(progress);
                        // Success removes this fragment from the back stack, returning to the
                        // previous screen.
                        if (exception == null) {
                            // pop back when we arrived save
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                        } else {
                            String errorTitle = getString(R.string.stencil__dialog_alert_title);
                            // Error dialog built from the caught exception, with this fragment as
                            // its target.
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                    ConfirmationCodeFragment.this, 0,
                                    exception, errorTitle, getString(android.R.string.ok));
                            showDialogOnTop(dialog);
                        }
                    }

                }.execute("YES", newPin);
            	} catch (Exception e) {
            		// Failures to hash or start the task are only logged; the user gets no dialog.
            		e.printStackTrace();
            	}
            }
        } else {
            // well this is cse of first time user is coming from anonymous.. we have only one button click for force login..
            // check if Confirmation code is right
            if (confCode.length() == 0 || !confCode.equals(bConfCode)) {
                // In this mode only the code is checked; the PIN fields are ignored.
                showError = true;
                errorMessage = "Please, enter a valid Confirmation Code.";
            }

            if (showError) {
                String messageError = errorMessage;

                final MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment
                        .newInstance(0,
                                2,
                                getResources().getString(R.string.stencil__dialog_Error),
                                messageError,
                                getString(android.R.string.ok), null, null);
                showDialogOnTop(myAlertDialogFragment);
            } else {
            	 // Read on the UI thread and passed to execute as aId, fullName,
            	 // currentSubscriber, which doInBackground unpacks by index.
            	 final String fullName = args.getString("FullName");
                final String aId = args.getString("AId");
                final String currentSubscriber = args.getString("CurrentSubscriber");
                new AsyncTask<String, Void, Void>() {

                    private Exception exception;
                    private DialogFragment progress;

                    @Override
                    protected void onPreExecute() {
                        exception = null;
                        progress = MyProgressDialogFragment.newInstance("");
                        showDialogOnTop(progress);
                    }

                    @Override
                    protected Void doInBackground(String... params) {
                        try {
                            String aId = params[0];
                            String fullName = params[1];
                            String currentSubscriber = params[2];

                            // The cast assumes the manager returns ProfileServiceImpl; a
                            // ClassCastException would reach the outer catch and the error dialog.
                            ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                            Profile profile = profileService.getCurrentProfile();

                            //Check anonymous login
                            if (!profile.anonymousId.equals(aId)) {
                                UserDataUtil dataUtil = new UserDataUtil(getContext().getApplicationContext());
                                // Guardamos el nuevo guid en el dataManager
                                dataUtil.saveGuid(aId);
                                profile.anonymousId = aId;

                                // The anonymous login uses the default PIN from resources, not a
                                // PIN the user typed.
                                if (!authenticatorModule.isLogged()) {
                                    // verificamos si el usuario aun se encuentra logged en el sistema.
                                    authenticatorModule.anonymousLogin(
                                            aId,
                                            getContext().getResources().getString(R.string.app_anonymous_def_pin),
                                            true
                                    );
                                }

                                if (!authenticatorModule.hasClearances()) {
                                    // A clearance setup failure is only logged so the login and
                                    // notify call below still runs.
                                    try {
                                        authenticatorModule.setupClearances(aId, fullName);
                                    } catch (Exception ce) {
                                        ce.printStackTrace();
                                    }
                                }

                                authenticatorModule.anonymousLoginAndNotify(
                                        aId,
                                        getContext().getResources().getString(R.string.app_anonymous_def_pin),
                                        true
                                );

                            }

                            // This block has its own catch: a LeapException is recorded but
                            // getMyData and setupClearances still run, and the recorded error
                            // still yields the error dialog even if they succeed.
                            try {
                                profileService.retrieveProfile();
                                profile = profileService.getCurrentProfile();

                                // When the "AnonymousUserInfo" extension is absent, carts and
                                // stored anonymous info are left unchanged.
                                ExtensionVO extensionVO = authenticatorModule.getExtension(profile, "AnonymousUserInfo");
                                if (extensionVO != null) {

                                    // verificacion para attachar a un usuario los carritos que se tenian como anonymous.
                                    if(!currentSubscriber.isEmpty()){
                                        ContentUriCarts contentUriCarts = new ContentUriCarts(getContext());
                                        contentUriCarts.updateSubscriberCartById(currentSubscriber, profile.subscriberId);
                                    }

                                    sm.setAnonymousInfo(extensionVO.getValue());
                                }
                            } catch (LeapException ex) {
                                exception = ex;
                            }

                            // Fetched after the profile refresh; the name is sent as "first last"
                            // with one space.
                            final MyData response = myAccountModule.getMyData();

                            // createClearancesJsonArray reloads the affiliate lists; a
                            // JSONException from it reaches the outer catch.
                            authenticatorModule.setupClearances(
                                    response.email,
                                    response.firstName + " " + response.lastName,
                                    createClearancesJsonArray()
                            );

                        } catch (Exception ex) {
                            // Any failure is recorded, so onPostExecute shows the error and does
                            // not navigate.
                            exception = ex;
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void param) {
                        dismissDialogOnTop(progress);
                        // What happens on success depends on the host activity's type.
                        if (exception == null) {
                            BaseFragmentActivity act = (BaseFragmentActivity) getActivity();

                            // pop back when we arrived save
                            if (act instanceof SettingsActivity) {
                                // Settings host: report RESULT_OK and close the activity.
                                act.setResult(BaseFragmentActivity.RESULT_OK);
                                act.finish();
                            } else if (act instanceof CheckoutActivity) {

                                // Create the navigation manager with the checkout fragments
                                final NavegationManager onm = new NavegationManager(act,
                                        R.array.shopfactor_checkout_fragments,
                                        R.array.shopfactor_checkout_fragments_titles);

                                // Load the json data from the cart
                                onm.setJsonData(act, act.getIntent().getExtras().getString("CART_EXTRAS"));

                                // Then show the next checkout fragment
                                act.getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame, onm.next(null, new Bundle()), "CheckOut")
                                        .commit();

                            } else if (act instanceof OnWebAppActivity) {
                                // Web app host: just leave this screen.
                                act.getSupportFragmentManager().popBackStackImmediate();
                            } else {
                                ((MainActivity) getActivity()).reloadMenuHeader();
                                ((MainActivity) getActivity()).reloadMenuItems();
                                // Any other host is assumed to be MainActivity. With
                                // "CLOSE_WHEN_FINISH" absent it reads false, and the else branch
                                // pops twice, refreshing the menu between pops.
                                if (getArguments().getBoolean("CLOSE_WHEN_FINISH")) {
                                    act.setResult(BaseFragmentActivity.RESULT_OK);
                                    act.finish();
                                } else {
                                    act.getSupportFragmentManager().popBackStackImmediate();

                                    // Refrescamos la navegación lateral y header con los nuevos datos de usuario.
                                    ((MainActivity) getActivity()).reloadMenuHeader();
                                    ((MainActivity) getActivity()).reloadMenuItems();

                                    // Retrocedemos un fragmento de nuevo
                                    act.getSupportFragmentManager().popBackStackImmediate();
                                }
                            }
                        } else {
                            // Error dialog built from the recorded exception; the screen stays
                            // open for another attempt.
                            String errorTitle = getString(R.string.stencil__dialog_alert_title);
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                    ConfirmationCodeFragment.this, 0,
                                    exception, errorTitle, getString(android.R.string.ok));
                            showDialogOnTop(dialog);
                        }
                    }
                }.execute(aId,fullName,currentSubscriber);
            }
        }
    }
            
	@Override
	public void onFullPin(View iv, String pin) {
		// Views are compared by identity: a full first PIN moves focus to the confirm field, and a
		// full confirm PIN moves focus to Save and hides the keyboard. Other views are ignored.
		if (iv == pvNewPin) {
			pvConfNewPin.requestFocus();
		} else if (iv == pvConfNewPin) {
			btnSave.requestFocus();
			Utils.hideKeyboard(iv);
		}
	}

    /**
     * Obtiene las clearencias a la que esta suscrito el usuario actualmente.
     */
    private void loadClearance(){

        // Starts from the affiliates derived from current clearances, then for each stored
        // affiliate whose realm matches a clearance, appends it if its realm is not already
        // selected. Example: stored A, B, C; clearance realms B, C; initial selection [C] gives
        // [C, B].
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        selectedAffiliatesResponse.Affiliates = authenticatorModule.getAffiliatesFromClearances();

        // A missing preference falls back to an empty JSON object.
        affiliates = gson.fromJson(pref.getString("CAMPAIGN_LIST_JSON", "{}"), AffiliateResponse.class).Affiliates;

        ClearanceLevelVOList clearances = new ClearanceLevelVOList();
        // If fetching clearances fails, the empty list is kept, so no affiliate is added beyond
        // those from getAffiliatesFromClearances.
        try {
            clearances = authenticatorModule.getClearances();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        for (Affiliate affiliate : affiliates) {
            for (ClearanceLevelVO clearance : clearances)
                if (clearance.realm.equals(affiliate.Realm)) {
                    // Realm decides duplicates, so an affiliate already selected is not added
                    // twice.
                    boolean exitAffiliate = false;
                    for(Affiliate selectAffiliate: selectedAffiliatesResponse.Affiliates){
                        if(selectAffiliate.Realm.equals(affiliate.Realm)){
                            exitAffiliate = true;
                            break;
                        }
                    }

                    if(!exitAffiliate){
                        selectedAffiliatesResponse.Affiliates.add(affiliate);
                        // After an add, the remaining clearances for this affiliate are skipped.
                        break;
                    }
                }
        }
    }

    /**
     * Crea un json array con todas las clearencias, marcando como asignadas las seleccionadas del usuario
     * y como removidas las demas.
     */
    private JSONArray createClearancesJsonArray()throws JSONException {
        // Each stored affiliate yields one object {Realm, Ring "0", Action}. With stored A, B, C
        // and kept selection [B], the output is A Remove, B Assign, C Remove.
        JSONArray jsonClearances = new JSONArray();

        List<Affiliate> lAffiliates = new ArrayList<>();

        // Reloads both lists so the payload reflects the current preference and clearances.
        loadClearance();

        int affSize = lAffiliates.size();

        // affSize and i rise together from 0, so this copies selected affiliates at indexes 0
        // up to but not including maxCampaing and stops early when the list runs out. With
        // maxCampaing 3 and six selected, indexes 0 to 2 are kept, three in all.
        for (int i = 0; affSize < maxCampaing ; i++, affSize ++) {
            if (selectedAffiliatesResponse.Affiliates.size() > i) {
                lAffiliates.add(selectedAffiliatesResponse.Affiliates.get(i));
            } else {
                break;
            }
        }

        // Replaces the shared selection with the trimmed list; the next loadClearance call
        // rebuilds it.
        selectedAffiliatesResponse.Affiliates = lAffiliates;

        // Membership is tested by realm against the trimmed selection.
        for (Affiliate allAffiliate : affiliates) {
            boolean selectAffiliate = false;
            for(Affiliate affiliate : selectedAffiliatesResponse.Affiliates) {
                if(allAffiliate.Realm.equals(affiliate.Realm)){
                    selectAffiliate = true;
                    break;
                }
            }

            JSONObject jsonClearance = new JSONObject();
            jsonClearance.put("Realm", allAffiliate.Realm);
            // Every entry is sent with ring "0", whatever its action.
            jsonClearance.put("Ring", "0");
            if(selectAffiliate){
                jsonClearance.put("Action", "Assign");
            }else{
                jsonClearance.put("Action", "Remove");
            }
            jsonClearances.put(jsonClearance);
        }

        return jsonClearances;
    }
}
