/*
 * Runs the last, payment step of an enrollment wizard. It restores the enrollment data passed in
 * through a NavegationManager, fills the billing address and card fields through an injected
 * EnrollPaymentInformationInterface, and submits the enrollment when the Finish action is pressed.
 * When Utils.hasPP is true, the enrollment goes straight out as PPSubmitEnroll. Otherwise a
 * payer-info request goes first, its reply is kept in mPayment, PropayPaymentTask gets a card
 * token in the background, and only then is the enrollment submitted. Server replies come back
 * through onResponse and are routed by message type. A successful submit shows a dialog whose
 * positive click (id 2) re-enables navigation and restarts the wizard with empty data.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.EnrollPaymentInformationInterface;
import com.nordenia.networkbuilder.core.enroll.entity.NBGetPayerInfo;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.propay.PropayManager;
import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.networkbuilder.core.propay.entity.PropayResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.partyplanning.ui.SuccessfulEnrollmentFragment;
import com.nordenia.payment.PaymentCard;
import com.nordenia.payment.PaymentUtils;
import com.nordenia.payment.SwipeCardFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import io.card.payment.CreditCard;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for alert dialog buttons, MessengerTask replies and swiped-card data.
 * All three callbacks therefore share the fields below.
 */
public class PaymentFragment extends SwipeCardFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
        TaskListener, SwipeCardFragment.OnDataResponseCardListener {

    private final static String TAG = PaymentFragment.class.getSimpleName();
    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;
    /**
     * Read from the fragment arguments in onViewCreated. It supplies the stored enrollment JSON,
     * the title and the next fragment, so it must be set before onResume or any button handler
     * runs.
     */
    private NavegationManager enm;
    @Inject
    private EnrollPaymentInformationInterface enrollInterface;

    /**
     * Parsed copy of the wizard's stored JSON. onResume takes the totals and the SubmitEnroll from
     * it, and goInitialFragment reads the member type from it.
     */
    private EnrollPojo data;

    @Inject
    private TTAHelper ttaService;

    /**
     * Set in onResume from data.submitEnroll. It is later passed to getSubmitEnrollJson and read
     * by searchPayerInfo, so those calls depend on onResume having run first.
     */
    private SubmitEnroll mSubmitEnroll;

    private Button lookupMailingZipButton;
    /**
     * Used in the tracking logs sent after the payment and after the enrollment, unless the
     * current profile is anonymous.
     */
    private String memberType;
    private TextView rightButton;
    private List<PopupEditText> validables;

    private String enrolleeId;
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    private final Executor executor = Executors.newSingleThreadExecutor();

    //Scan Card
    private int MY_SCAN_REQUEST_CODE = 100;

    /**
     * Starts as an empty Payment, which is what the hasPP direct submit sends. On the payer-info
     * path it is replaced by the parsed payer-info reply.
     */
    private Payment mPayment = new Payment();

    private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * When true, a successful enrollment shows SuccessfulEnrollmentFragment instead of the alert
     * whose click restarts the wizard.
     */
    private boolean logoutAtFinish = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_enroll_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // The arguments bundle is used without a null check, so this fragment must be created with
        // arguments that hold a NavegationManager under this key.
        enm = args.getParcelable("NavegationManager_ARG_KEY");
        if (args.containsKey("logoutAtFinish"))
            logoutAtFinish = args.getBoolean("logoutAtFinish");
        // Turns the JSON kept by the navigation manager back into an EnrollPojo. Everything filled
        // in during the earlier wizard steps is read from this object.
        data = gson.fromJson(enm.getJsonData(getActivity()), EnrollPojo.class);

        lookupMailingZipButton = (Button) view.findViewById(R.id.stencil__payment_billing_lookup_zip);
        // The ZIP lookup button is wired only when the layout contains it and Utils.hasPP is true.
        // Its tag then switches it between the "Lookup" and "Clear" modes.
        if (lookupMailingZipButton != null && Utils.hasPP(getActivity())) {
            lookupMailingZipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lookupMailingZipButton.getTag() == "Lookup") {
                        String zipCode = enrollInterface.getBillingZip();
                        // A lookup is sent only when the billing ZIP has at least five characters.
                        // A shorter entry, such as "9021", makes the click do nothing.
                        if (zipCode.length() >= 5) {
                            JSONObject lookupZipJS = null;
                            try {
                                lookupZipJS = new JSONObject();
                                lookupZipJS.put("Zip", zipCode);
                                // The reply comes back through onResponse with type "PPZipLookup"
                                // and is handled by proccessZipLookup.
                                MessengerTask.execute(getActivity(), PaymentFragment.this, lookupZipJS, (usePartyPlanningMessages) ? "PPZipLookup" : "PPZipLookup");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (lookupMailingZipButton.getTag() == "Clear") {
                        // Clear mode puts the button back in Lookup mode and empties the billing
                        // ZIP, so the next click starts a new lookup.
                        lookupMailingZipButton.setText(getResources().getString(R.string.search_customer));
                        lookupMailingZipButton.setTag("Lookup");
                        enrollInterface.clearBillingZip();
                    }
                }
            });
            lookupMailingZipButton.setTag("Lookup");
        }
        Button clearBtn = (Button) view.findViewById(R.id.networkbuilder__clear_button);
        if (clearBtn != null) {
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the card fields by filling them with an empty card.
                    enrollInterface.fillCard(Card.createEmpty());
                }
            });
        }
        Button readBtn = (Button) view.findViewById(R.id.networkbuilder__read_button);
        if (readBtn != null) {
            readBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a reader connected, a swipe is started and its data reaches
                    // onDataResponseCard. Without one, PaymentUtils.callCardReader is asked to
                    // handle reader setup instead.
                    if(isReaderConnected()) {
                        setStartSwipeCard();
                    }else {
                        PaymentUtils.callCardReader(getActivity(), PaymentFragment.this);
                    }
                }
            });
        }
        // Lets the payment-information implementation bind its own views, choosing its layout
        // handling by whether the device is a tablet.
        enrollInterface.onViewCreated(view, isTablet());
        // Registers this fragment so that swiped card data is delivered to onDataResponseCard.
        setOnDataResponseCardListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Scan Card
        if (data != null && data.hasExtra("io.card.payment.scanResult")) {
            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
            Card card = Card.createEmpty();
            // The formatted number has its spaces removed. For example, "4111 1111 1111 1111"
            // becomes "4111111111111111".
            card.Number = scanResult.getFormattedCardNumber().replace(" ", "");
            card.CardName = scanResult.cardholderName;
            // The expiry fields are copied only when the scanner reports a valid expiry. Otherwise
            // they keep the values from Card.createEmpty.
            if (scanResult.isExpiryValid()) {
                card.ExpirationMonth = String.valueOf(scanResult.expiryMonth);
                card.ExpirationYear = String.valueOf(scanResult.expiryYear);
            }
            enrollInterface.fillCard(card);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        drawActionBar();

        // Any exception while restoring the consultant data is printed and ignored. Filling the
        // amount, updating the totals and wiring the validators below still run.
        try {
            mTotalsHelper.mTotals = data.totals;

            mSubmitEnroll = data.submitEnroll;
            memberType = mSubmitEnroll.Consultant.MemberType;

            // A billing address from an earlier visit takes priority over the mailing address. In
            // either case the address counts as already looked up, so the ZIP button switches to
            // Clear mode.
            if (mSubmitEnroll.Consultant.BillAddress != null) {
                enrollInterface.fillBillAddress(mSubmitEnroll.Consultant.BillAddress);
                lookupMailingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                lookupMailingZipButton.setTag("Clear");
            } else if (mSubmitEnroll.Consultant.MailAddress != null) {
                enrollInterface.fillBillAddress(mSubmitEnroll.Consultant.MailAddress);
                lookupMailingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                lookupMailingZipButton.setTag("Clear");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // data.totals is used here outside the try block, so a missing totals object is not caught
        // by the handler above.
        enrollInterface.setTotalAmount(data.totals.total);

        mTotalsHelper.updateTotals(TotalsHelper.ENROLL);

        rightButton = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.actionbar_right);
        // Each validated field recolors the Finish button on every focus change and text change:
        // white when all validated fields pass, grey hint color otherwise. The list is fetched
        // again on each event instead of using this snapshot.
        validables = getValidates();
        for (PopupEditText validate : validables) {
            validate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (ValidatorUtils.isValidateFields(getValidates())) {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
                    } else {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
                    }
                }
            });
            validate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if (ValidatorUtils.isValidateFields(getValidates())) {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
                    } else {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
        // Sets the starting color of the Finish button from the current field state, before the
        // user edits anything.
        if (check(true, false)) {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
        } else {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
        }
    }

    private void drawActionBar() {
        String title = enm.getFragmentTitle(this);
        String nextText = getResources().getString(R.string.stencil__finish);
        String backText = getResources().getString(R.string.stencil__back);
        ActionBarCustomizationUtil.makeActionBar(title, nextText, 0,
                new View.OnClickListener() {                               // next action
                    @Override
                    public void onClick(View view) {

                        // The fields must pass check and the card must pass validateCard before
                        // anything is sent.
                        if (check(true)) {
                            if (enrollInterface.validateCard()) {
                                // In hasPP mode the enrollment is submitted at once with a new
                                // empty Card and the current mPayment, skipping the payer-info and
                                // Propay steps.
                                if (Utils.hasPP(getActivity())) {
                                    Card card = new Card();
                                    MessengerTask.execute(getActivity(), PaymentFragment.this, gson.toJson(enrollInterface.getSubmitEnrollJson(mSubmitEnroll, mPayment,card)), "PPSubmitEnroll");
                                } else {
                                    // Otherwise payer info is requested first. Its reply starts
                                    // PropayPaymentTask through onResponse and
                                    // proccessGetPayerInfo.
                                    MessengerTask.execute(getActivity(), PaymentFragment.this, searchPayerInfo(), (usePartyPlanningMessages) ? "PPGetPayerInfo" : "NBGetPayerInfo");
                                }
                            }
                        }
                    }
                }, backText, 0, new View.OnClickListener() {       // back action
                    @Override
                    public void onClick(View view) {
                        // Back pops the back stack and returns to the previous wizard step.
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());

        String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        // Creates a HelpManager for this section ("AllWizardsPayment") and the current member id.
        // The instance is not kept.
        new HelpManager(getActivity(), getSectionId(), memberId);
    }

    @Override
    public String getSectionId() {
        return "AllWizardsPayment";
    }

    /**
     * Resets the enroll data and moves to the initial fragment
     */
    protected void goInitialFragment() {
        // Clears the stored wizard JSON. The member type is still read afterwards from the
        // in-memory data object parsed earlier, not from storage.
        enm.setJsonData(getActivity(), "{}");
        Bundle extra = new Bundle();
        extra.putString("MemberType", data.submitEnroll.Consultant.MemberType);
        // Asks the navigation manager for the first step with only the member type as extra. When
        // it returns null, the current fragment stays.
        Fragment fragment = enm.next(null, extra);
        if (fragment != null) {
            ((MainActivity) getActivity()).replaceFragment(fragment);
        }
    }

    @Override
    public void onPositiveClick(int which) {
        switch (which) {
            // Id 2 is the id given to the enrollment-success alert in proccessSubmitEnroll. The
            // ZIP lookup dialogs use id 5 and the generic payment error uses id 0, so those clicks
            // fall through to default.
            case 2:  // enrollment succeeded
                mDrawerItemClickListener.setNavigationAllowed(true);
                goInitialFragment();
                break;
            default:
                break;
        }

    }

    @Override
    public void onNegativeClick(int which) {

    }

    @Override
    public void onHelpClick(int which) {

    }

    /**
     * Returns the JSON structure for the GetPayerInfo request
     *
     * @return The GetPayerInfo JSON as string.
     */
    private String searchPayerInfo() {
        // Builds the payer-info lookup from the consultant's first, middle and last names only.
        NBGetPayerInfo request = new NBGetPayerInfo();
        request.firstName = mSubmitEnroll.Consultant.FirstName;
        request.lastName =  mSubmitEnroll.Consultant.LastName;
        request.middleName = mSubmitEnroll.Consultant.MiddleName;
        return gson.toJson(request);
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messageType, String msg) {
        // Routes replies by message type. The NB and PP forms of payer info and submit share one
        // handler each, and any other type is ignored.
        if ("NBGetPayerInfo".equals(messageType) || "PPGetPayerInfo".equals(messageType)) {
            proccessGetPayerInfo(msg);
        } else if ("SubmitEnroll".equals(messageType) || "PPSubmitEnroll".equals(messageType)) {
            proccessSubmitEnroll(msg);
        } else if("PPZipLookup".equals(messageType)){
            proccessZipLookup(gson.fromJson(msg, ZipLookup.class));
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
        if (e instanceof LeapException) {
            LeapException ex = (LeapException) e;
            // Only codes 421 and 422 are logged. Every failure is shown to the user in an alert
            // dialog.
            if (ex.code == 422 || ex.code == 421) {
                // The log detail joins the message type and the exception description with a "|".
                ttaService.sendLog("Error",messageType + "|" + ex.description, "","","","");
            }
        }
        showDialogOnTop(MyAlertDialogFragment.newInstance(e, getString(R.string.stencil__dialog_alert_title), getString(android.R.string.ok)));
    }

    /**
     * Processes Payer Info result
     *
     * @param msg The Enroll Payer Info result as string
     */
    private void proccessGetPayerInfo(String msg) {
        // The payer-info reply replaces mPayment before the background task starts, so the later
        // submit sends this payment.
        mPayment = gson.fromJson(msg, Payment.class);
        new PropayPaymentTask().execute();
    }

    /**
     * Processes Enroll result
     *
     * @param msg The submit enroll result as string.
     */
    private void proccessSubmitEnroll(String msg) {
        SubmitEnroll respSubmitEnroll = gson.fromJson(msg, SubmitEnroll.class);
        // Errors are checked in a fixed order and the first one found wins: no parsed reply (shown
        // with the 11000 code and message strings), then a consultant error, then a payment error,
        // then a gateway transaction error. Each of the last three needs a non-null ErrorCode, and
        // the transaction one also needs a non-empty one.
        com.nordenia.partyplanning.core.entity.Error error = null;
        if (respSubmitEnroll == null) {
            error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
            error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
        } else if ((respSubmitEnroll.Consultant != null) && (respSubmitEnroll.Consultant.ResponseStatus != null) && (respSubmitEnroll.Consultant.ResponseStatus.ErrorCode != null)) {
            error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = respSubmitEnroll.Consultant.ResponseStatus.ErrorCode;
            error.Message = respSubmitEnroll.Consultant.ResponseStatus.Message;
        }


        // Reaching this check with error still null means respSubmitEnroll is not null, so the
        // dereferences below are reached only for a parsed reply.
        if ((error == null) && (respSubmitEnroll.Payment != null) && (respSubmitEnroll.Payment.ResponseStatus != null) && (respSubmitEnroll.Payment.ResponseStatus.ErrorCode != null)) {
            error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = respSubmitEnroll.Payment.ResponseStatus.ErrorCode;
            error.Message = respSubmitEnroll.Payment.ResponseStatus.Message;
        }

        //Gateway error
        if ((error == null) && (respSubmitEnroll.TransactionStatus != null) && (respSubmitEnroll.TransactionStatus.ErrorCode != null) && (!respSubmitEnroll.TransactionStatus.ErrorCode.equals(""))) {
            error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = respSubmitEnroll.TransactionStatus.ErrorCode;
            error.Message = respSubmitEnroll.TransactionStatus.Message;
        }

        if (error == null) {
            // Success path. The enrollee id is kept for the success message, and the log names the
            // enroller and marks the enrollment as "Lead" for an anonymous profile or as the
            // member type otherwise.
            enrolleeId = respSubmitEnroll.Consultant.EnrolleeID;
            // Send TTA Log
            String elementName = "ElementName=" + respSubmitEnroll.Consultant.EnrollerFirstName + " " + respSubmitEnroll.Consultant.EnrollerLastName + ";";
            String detailActionParams;
            if (isUserAnonymous()) {
                detailActionParams = "enrollmentType=Lead";
            } else {
                detailActionParams = "enrollmentType=" + memberType + ";";
            }
            ttaService.sendLog("enrolledMember", "Enrollment", elementName, detailActionParams, "", "");
            // Resets the "TO_NB_INFO" session preference to an empty JSON object once the
            // enrollment has succeeded.
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_INFO", "{}").apply();

            if (logoutAtFinish) {
                SuccessfulEnrollmentFragment dialog = new SuccessfulEnrollmentFragment();
                showDialogOnTop(dialog);
            } else {
                // Id 2 ties this dialog's positive click to onPositiveClick, which re-enables
                // drawer navigation and restarts the wizard.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        this, 2, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL,
                        getString(R.string.stencil__enroll_success_title),
                        getString(R.string.stencil__enroll_success, enrolleeId),
                        getString(android.R.string.ok),
                        null, null);
                showDialogOnTop(dialog);
            }
        } else {
            String title = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(error, title, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        }

    }

    /**
     * Processes ZipLookup
     *
     * @param zipLookup The Enroll lookup response
     */
    private void proccessZipLookup(ZipLookup zipLookup) {
        // A reply with a non-empty error code and a reply with no ZIP blocks both show the same
        // invalid-ZIP info dialog.
        if ((zipLookup.Error != null) && !zipLookup.Error.ErrorCode.isEmpty()) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                    getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);

            showDialogOnTop(dialog);
        } else {
            final List<ZipBlock> zipBlockList = zipLookup.ZipBlocks;


            if (zipBlockList.size() > 0) {
                // Lists the returned ZIP blocks in a plain dropdown-style dialog. Picking one
                // fills the billing fields from that block and puts the button in Clear mode.
                ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(getActivity(), android.R.layout.simple_dropdown_item_1line, zipBlockList);

                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setAdapter(adapterLeads, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ZipBlock value = zipBlockList.get(which);
                                enrollInterface.setBillingZipBlockData(value);
                                lookupMailingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                                lookupMailingZipButton.setTag("Clear");
                            }
                        }).create();
                dialog.show();
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                        getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);

                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * A profile counts as anonymous when its anonymousId is non-null and non-empty. If the profile
     * lookup throws a LeapException, the user is treated as not anonymous.
     */
    private boolean isUserAnonymous() {
        boolean uerAnonymous = false;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            if (profile.anonymousId != null && !profile.anonymousId.equals("")) {
                uerAnonymous = true;
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }

        return uerAnonymous;
    }

    /**
     * Gets a payment method token from Propay off the main thread. A progress dialog covers the
     * work, and the result decides between an error dialog and the enrollment submit.
     */
    private class PropayPaymentTask extends AsyncTask<Void, Void, Card> {
        /**
         * Set by doInBackground when any step fails and read in onPostExecute. A non-null value
         * means failure, whatever card was returned.
         */
        private Exception exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected Card doInBackground(Void... params) {

            // With no payer payment this returns a null card and leaves exception unset, so
            // onPostExecute takes the success path with a null card.
            if (mPayment == null) {
                return null;
            }

            Card mCard;
            try {
                PropayManager propayManager = new PropayManager(getActivity(), true);
                PropayRequest propayRecuest = enrollInterface.getPropayRequest();
                PropayResponse suscriptionResult = propayManager.execute(propayRecuest);
                if (suscriptionResult == null)
                    throw new Exception(getString(R.string.stencil__enroll_payment_error));
                // Only a result code of exactly "00" is accepted. A missing code or any other
                // value raises the generic payment error.
                if (suscriptionResult.resultCode == null || !suscriptionResult.resultCode.equals("00")) {
                    throw new Exception(getString(R.string.stencil__enroll_payment_error));
                }

                mCard = new Card();
                // The returned paymentMethodId is copied into Token, PaymentToken and
                // ApprovalCode.
                mCard.Token = suscriptionResult.paymentMethodId;
                mCard.PaymentToken = suscriptionResult.paymentMethodId;
                mCard.ApprovalCode = suscriptionResult.paymentMethodId;

            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
                mCard = null;
            }

            return mCard;
        }

        @Override
        protected void onPostExecute(Card card) {
            // The progress dialog is dismissed before either outcome is shown.
            dismissDialogOnTop(progress);
            if (exception != null) {
                // LeapException and JSONException produce an error dialog built from the
                // exception. Other failures, including the generic payment error thrown above,
                // show the generic error dialog.
                if (exception instanceof LeapException || exception instanceof JSONException) {
                    String errorTitle = getString(R.string.stencil__dialog_alert_title);
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(
                            exception, errorTitle, getString(android.R.string.ok));
                    showDialogOnTop(dialog);
                } else {
                    showDialogError();
                }
            } else {
                // On success the payment is logged with the current member id, marked "Lead" for
                // an anonymous profile or with the member type otherwise, and then the enrollment
                // is submitted with the token card and mPayment.
                String detailActionParams = "memberId=" + Utils.getCurrentMemberId(getActivity(), mobileLibraryManager) + ";";
                String elementName;
                if (isUserAnonymous()) {
                    elementName = "ElementName=Lead;";
                } else {
                    elementName = "ElementName=" + memberType + ";";
                }
                ttaService.sendLog("enroll", "Enrollment", elementName, detailActionParams, "", "");

                if (Utils.hasPP(getActivity())) {
                    MessengerTask.execute(getActivity(), PaymentFragment.this, gson.toJson(enrollInterface.getSubmitEnrollJson(mSubmitEnroll, mPayment, card)), "PPSubmitEnroll");
                } else {
                    // Outside hasPP mode, usePartyPlanningMessages picks the message type. Both
                    // types are handled by proccessSubmitEnroll.
                    MessengerTask.execute(getActivity(), PaymentFragment.this, gson.toJson(enrollInterface.getSubmitEnrollJson(mSubmitEnroll, mPayment,card)), (usePartyPlanningMessages) ? "PPSubmitEnroll" : "SubmitEnroll");
                }
            }
        }

        /**
         * Generic payment failure dialog with id 0, which onPositiveClick ignores, so confirming
         * it only closes the dialog.
         */
        private void showDialogError() {
            String title = getContext().getString(R.string.stencil__dialog_Error);
            String message = getString(R.string.stencil__order_fail);
            String positiveButton = getContext().getString(android.R.string.yes);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 0,
                    MyAlertDialogFragment.ARG_DIALOG_INFO, title, message, positiveButton,
                    null, null);
            showDialogOnTop(dialog);
        }
    }

    @Override
    public void onDataResponseCard(String dataCard) {
        // Turns the raw swiped data into a Card and fills the card fields with it.
        Card card = PaymentCard.getCardFromData(dataCard);
        enrollInterface.fillCard(card);
    }

    @Override
    public void onSwitchConnectionChanged(boolean connected) {

    }
}
