/*
 * Drives the payment step of a sampler-order wizard. It restores the order and its totals from
 * JSON held by the navigation manager and asks the server to recalculate the totals. The user can
 * then look up a billing ZIP, scan or clear a card, and place the order. Each request goes out
 * through MessengerTask tagged with a message type string, and its reply comes back to onResponse
 * or onError, which dispatch on that same string. The data field holds the order state:
 * onViewCreated must fill it before onResume reads it, and onPause writes it back. isValidData
 * starts true, and any failed totals calculation clears it, which blocks placing the order.
 */
package com.nordenia.partyplanning.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartySamplerOrderNavigationManager;
import com.nordenia.partyplanning.core.commons.PartyPlanningService;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.partyplanning.core.interfaces.SamplerOrderPaymentInfoInterface;
import com.nordenia.partyplanning.core.samplerorder.entity.CalculateSamplerOrder;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrderPojo;
import com.nordenia.payment.PaymentUtils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import io.card.payment.CreditCard;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SamplerOrderPaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

    private static final String TAG = "PaymentFragment";

    /**
     * Fields whose validity decides the colour of the action bar's right button; rebuilt from
     * getValidates() each time validate() runs.
     */
    private List<PopupEditText> validables;

    /**
     * The button's tag is a two-state toggle: "Lookup" sends a ZIP lookup, and "Clear" empties the
     * billing ZIP and returns to "Lookup".
     */
    private Button billingLookupZipButton;
    /**
     * Owns the card and billing form fields; this fragment reads and fills them only through this
     * interface.
     */
    @Inject private SamplerOrderPaymentInfoInterface samplerOrderPaymentInfoInterface;
    /**
     * Draws the totals; its mTotals is pointed at data.totals before the redraws in onResume and
     * after a successful recalculation.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    @Inject private MobileLibraryManager mobileLibraryManager;
    @Inject private PartyPlanningService partyPlanningService;
    @Inject private TTAHelper ttaService;

    private PartySamplerOrderNavigationManager partySamplerOrderNavigationManager;
    /**
     * Order state shared by the whole wizard, decoded in onViewCreated and saved back as JSON in
     * onPause so that it outlives this step.
     */
    private SamplerOrderPojo data;

    @Inject private DrawerItemClickListener mDrawerItemClickListener;
    /**
     * Stays true until a totals calculation fails; nothing in this class sets it back to true.
     */
    private boolean isValidData = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplanning__fragment_sampler_order_payment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The helper binds to the view here, before any updateTotals call.
        mTotalsHelper.onViewCreated(view, savedInstanceState);

        partySamplerOrderNavigationManager = new PartySamplerOrderNavigationManager(getActivity());

        // Everything later reads data, so it must be decoded here before onResume, the listeners
        // or any server reply use it.
        data = gson.fromJson(partySamplerOrderNavigationManager.getJsonData(), SamplerOrderPojo.class);

        billingLookupZipButton = (Button)view.findViewById(R.id.stencil__payment_billing_lookup_zip);
        // The listener is attached only when the layout has the button and Utils.hasPP passes;
        // otherwise the button gets neither a click listener nor a tag.
        if(billingLookupZipButton != null && Utils.hasPP(getActivity())) {

            billingLookupZipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                     // In the "Lookup" state the billing ZIP is read from the form and either sent
                     // to the server or rejected on the spot.
                     if (billingLookupZipButton.getTag() == "Lookup") {
                        String zipCode = samplerOrderPaymentInfoInterface.getBillingZip();
                        // Values shorter than five characters get the invalid-ZIP dialog and no
                        // request, e.g. "1234" shows the dialog, while "12345" is sent.
                        if(zipCode.length()>=5) {
                            try {
                                JSONObject lookupZipJS = new JSONObject();
                                lookupZipJS.put("Zip", zipCode);

                                // The reply reaches onResponse as "PPZipLookup" and goes to
                                // proccessZipLookup, which switches the button to "Clear" once the
                                // user picks a block.
                                MessengerTask
                                        .execute(getActivity(),
                                                SamplerOrderPaymentFragment.this, lookupZipJS, "PPZipLookup");


                            } catch (JSONException e) {
                                // If the request body cannot be built, the error is only printed
                                // and no lookup is sent.
                                e.printStackTrace();
                            }
                        } else {
                            //alert
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(SamplerOrderPaymentFragment.this, 0x05, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                            showDialogOnTop(dialog);

                        }
                    }
                    else if (billingLookupZipButton.getTag() == "Clear"){
                        billingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                        billingLookupZipButton.setTag("Lookup");
                        samplerOrderPaymentInfoInterface.clearBillingZip();
                    }
                }
            });
            // Starting state. onResume can switch it to "Clear" when the saved order already has a
            // billing address.
            billingLookupZipButton.setTag("Lookup");

        }

        // The form is wired to the view with the tablet flag before any totals or saved values are
        // pushed into it.
        samplerOrderPaymentInfoInterface.onViewCreated(view, isTablet());
        mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);

        // A recalculation is requested on every view creation. Success overwrites data.totals in
        // proccessCalculateSamplerOrder; failure clears isValidData.
        MessengerTask.execute(getActivity(), this, prepareCalculateJson(), "PPCalculateSamplerOrder");

        Button btnRead = (Button) view.findViewById(R.id.networkbuilder__read_button);
        if(btnRead!=null){
            btnRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The card reader reports back through onActivityResult, which fills the card
                    // fields.
                    PaymentUtils.callCardReader(getActivity(), SamplerOrderPaymentFragment.this);
                }
            });
        }
        Button clearBtn = (Button) view.findViewById(R.id.networkbuilder__clear_button);
        if(clearBtn!=null){
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    samplerOrderPaymentInfoInterface.clearCard();
                }
            });
        }

    }

    /**
     * Builds the recalculation request from the saved order's IDs and ship address. Two fields
     * change name on the way: HostGiftInventoryId goes to GiftInventoryId, and CorporateId goes to
     * CorporateID.
     */
    private String prepareCalculateJson() {
        CalculateSamplerOrder samplerOrder = new CalculateSamplerOrder();
        samplerOrder.CorporateID = data.samplerOrder.CorporateId;
        samplerOrder.PartyId = data.samplerOrder.PartyId;
        samplerOrder.SamplerShipAddress = data.samplerOrder.SamplerShipAddress;
       samplerOrder.Sampler_InventoryId = data.samplerOrder.Sampler_InventoryId;
        samplerOrder.GiftInventoryId = data.samplerOrder.HostGiftInventoryId;
        samplerOrder.AddOnInventoryId = data.samplerOrder.AddOnInventoryId;
        return gson.toJson(samplerOrder);
    }
    /**
     * Rebuilds the action bar and re-applies the saved state on every resume, so that values
     * changed while the step was away are shown again.
     */
    @Override
    public void onResume() {
        super.onResume();

        String title = partySamplerOrderNavigationManager.getFragmentTitle(this);
        String nextText ;
        // SamplerStatus must be non-null here. "Shipped" labels the right button with the close
        // text, and every other status labels it finish.
        if(data.samplerOrder.SamplerStatus.equals("Shipped")) {
            nextText = getResources().getString(R.string.stencil__close);
        }
        else
        {
            nextText = getResources().getString(R.string.stencil__finish);
        }

        // adding custom action bar buttons
        ActionBarCustomizationUtil.makeActionBar(
                title,
                nextText,
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shipped and Void orders only leave the wizard. Any other status places
                        // the order, but only when check(true), isValidData and validateCard all
                        // pass.
                        if(data.samplerOrder.SamplerStatus.equals("Shipped")|| data.samplerOrder.SamplerStatus.equals("Void")){
                            goInitialFragment();
                        }else {
                            if(check(true) && isValidData) {
                                if(samplerOrderPaymentInfoInterface.validateCard()) {


                                    // The request body comes from getSamplerOrderJson, built from
                                    // the saved order and a new Card. The reply is handled by
                                    // proccessPlaceSamplerOrder.
                                    Card card = new Card();
                                    MessengerTask.execute(
                                            getActivity(),
                                            SamplerOrderPaymentFragment.this,
                                            gson.toJson(samplerOrderPaymentInfoInterface.getSamplerOrderJson(data.samplerOrder, card)),
                                            "PPPlaceSamplerOrder");
                                }
                            }
                        }
                    }
                },
                getString(R.string.stencil__back),
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                }, getActivity()
        );
        // Shipped and Void orders are read-only, so the fields and the lookup button are disabled.
        // A Void order still shows the finish label, yet clicking it leaves like close does.
        if(data.samplerOrder.SamplerStatus.equals("Shipped")|| data.samplerOrder.SamplerStatus.equals("Void")){
            samplerOrderPaymentInfoInterface.editableField(false);
            billingLookupZipButton.setEnabled(false);

        }
        try {
            // Any exception in this block is only printed, and the rest of onResume still runs.
            mTotalsHelper.mTotals = data.totals;
            // A saved billing address fills the form and flips the button to "Clear", so the next
            // click empties the ZIP instead of looking it up.
            if(data.samplerOrder.SamplerBillAddress!=null){
                samplerOrderPaymentInfoInterface.fillBillAddress(data.samplerOrder.SamplerBillAddress);
                billingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                billingLookupZipButton.setTag("Clear");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The form's total and the helper's display are both refreshed from data.totals, which may
        // already hold recalculated values.
        samplerOrderPaymentInfoInterface.setTotalAmount(data.totals.initialOrderTotals.TotalAmount);
        mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
        // Runs after the form is filled, so that the button's first colour reflects the restored
        // values.
        validate();

        String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        // The HelpManager is created only for its constructor's effect, using this step's section
        // id and the current member id.
        new HelpManager(getActivity(), getSectionId(), memberId);
    }

    @Override
    public String getSectionId() {
        return "AllWizardsPayment";
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the status and totals that the server replies wrote into data, so that the next
        // step or a later resume sees them.
        String jsonData = gson.toJson(data);
        partySamplerOrderNavigationManager.setJsonData(jsonData);
    }

    /**
     * Reports change code 3 to the party planning service, then finishes the activity, which
     * closes the wizard.
     */
    protected void goInitialFragment() {
        partyPlanningService.notifyChangeData(3);
        getActivity().finish();
    }

    private TextView rightButton;

    /**
     * The right button turns white when the fields validate and grey otherwise. Colour is only a
     * hint, because the click handler runs its own checks.
     */
    private void validate() {
        rightButton = ((TextView)ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.actionbar_right));
        validables = getValidates();
        for (PopupEditText popupEditText : validables) {
            popupEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // getValidates() is called again here rather than reusing validables, so the
                    // check sees the current field set.
                    if (ValidatorUtils.isValidateFields(getValidates())) {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
                    } else {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
                    }
                }
            });
            popupEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (ValidatorUtils.isValidateFields(getValidates())) {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
                    } else {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // The first colour comes from check(true,false), while later changes come from
        // ValidatorUtils in the listeners above.
        if(check(true,false)) {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
        } else {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
        }
    }

    @Override
    public void onPositiveClick(int id) {
        // Only id 2 acts: it re-enables drawer navigation and closes the wizard. Other ids are
        // ignored.
        switch (id) {
            case 2:
                mDrawerItemClickListener.setNavigationAllowed(true);
                goInitialFragment();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying the scanner's extra are used, and other activity results are
        // passed up untouched.
        if (data != null && data.hasExtra("io.card.payment.scanResult")) {
            CreditCard scanResult = (CreditCard) data.getParcelableExtra("io.card.payment.scanResult");
            Card card = Card.createEmpty();
            // Spaces are stripped from the formatted number, e.g. "4111 1111 1111 1111" becomes
            // "4111111111111111".
            card.Number = scanResult.getFormattedCardNumber().replace(" ", "");
            card.CardName = scanResult.cardholderName;
            // Expiry is copied only when the scanner marks it valid; otherwise the fields keep the
            // values Card.createEmpty gave them.
            if(scanResult.isExpiryValid()) {
                card.ExpirationMonth = String.valueOf(scanResult.expiryMonth);
                card.ExpirationYear = String.valueOf(scanResult.expiryYear);
            }

            samplerOrderPaymentInfoInterface.fillCard(card);
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }


    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    ///TaskListener implementation

    @Override
    public void onResponse(String messageType, String msg) {
        // Dispatches on the type the request was sent with. Types other than these three are
        // ignored.
        if ("PPCalculateSamplerOrder".equals(messageType)) {
            proccessCalculateSamplerOrder(msg);
        }
        else if ("PPPlaceSamplerOrder".equals(messageType)) {
            proccessPlaceSamplerOrder(msg);
        } else if("PPZipLookup".equals(messageType)) {
            proccessZipLookup(gson.fromJson(msg, ZipLookup.class));
        }

    }

    @Override
    public void onError(String messageType, Exception error) {
        if(error instanceof LeapException){
            LeapException ex = (LeapException) error;
            // Only codes 421 and 422 are logged; other failures of the totals and order requests
            // are shown to the user below.
            if(ex.code == 422 || ex.code==421) {
                ttaService.sendLog("Error", messageType+"|"+ex.description,"","","","");
                // A totals failure still blocks Finish even though no dialog is shown to the user.
                if ("PPCalculateSamplerOrder".equals(messageType)) {
                    isValidData = false;
                }
                return;
            }
        }
        // ZIP lookup errors that reach here show nothing. Failed calculate or place requests show
        // the generic 11000 error dialog.
        if ("PPCalculateSamplerOrder".equals(messageType) || "PPPlaceSamplerOrder".equals(messageType)) {
            if ("PPCalculateSamplerOrder".equals(messageType)) {
                isValidData = false;
            }
            com.nordenia.partyplanning.core.entity.Error err = new com.nordenia.partyplanning.core.entity.Error();
            err.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
            err.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    SamplerOrderPaymentFragment.this,
                    0x1,
                    err,
                    getString(R.string.stencil__dialog_alert_title),
                    getString(android.R.string.ok)
            );
            showDialogOnTop(dialog);
        }
    }

    /**
     * A null reply becomes the generic 11000 error. A reply whose Error has a non-empty Message
     * becomes that error, with its code and folio. A reply with Error present but an empty Message
     * counts as success.
     */
    private void proccessCalculateSamplerOrder(String msg) {
        SamplerOrder respSamplerOrder = gson.fromJson(msg, SamplerOrder.class);

        com.nordenia.partyplanning.core.entity.Error error = null;

        if(respSamplerOrder == null) {
            error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
            error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
        } else if (respSamplerOrder.Error != null && respSamplerOrder.Error.Message != null && !respSamplerOrder.Error.Message.isEmpty()) {
            error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = respSamplerOrder.Error.ErrorCode;
            error.Message = respSamplerOrder.Error.Message;
            error.Folio = respSamplerOrder.Error.Folio;
        }

        if(error == null) {
            // Server field ShipCost is stored as ShippingCost, and the other amounts keep their
            // names.
            data.totals.initialOrderTotals.SubtotalAmount = respSamplerOrder.SubtotalAmount;
            data.totals.initialOrderTotals.ShippingCost = respSamplerOrder.ShipCost;
            data.totals.initialOrderTotals.TaxAmount = respSamplerOrder.TaxAmount;
            data.totals.initialOrderTotals.TotalAmount = respSamplerOrder.TotalAmount;
            // The helper is pointed at the updated totals and redrawn, and the form gets the new
            // total.
            mTotalsHelper.mTotals = data.totals;
            samplerOrderPaymentInfoInterface.setTotalAmount(data.totals.initialOrderTotals.TotalAmount);
            mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
        } else {
            // Blocks Finish for the rest of this fragment's life.
            isValidData = false;
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    SamplerOrderPaymentFragment.this,
                    0x1,
                    error,
                    errorTitle,
                    getString(android.R.string.ok)
            );
            showDialogOnTop(dialog);
        }
    }

    /**
     * Errors are read the same way as in proccessCalculateSamplerOrder, but a failure here leaves
     * isValidData alone, so the user can try again.
     */
    private void proccessPlaceSamplerOrder(String msg) {
        SamplerOrder respSamplerOrder = gson.fromJson(msg, SamplerOrder.class);

        com.nordenia.partyplanning.core.entity.Error error = null;

        if(respSamplerOrder == null) {
            error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
            error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
        } else if (respSamplerOrder.Error != null && respSamplerOrder.Error.Message != null && !respSamplerOrder.Error.Message.isEmpty()) {
            error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = respSamplerOrder.Error.ErrorCode;
            error.Message = respSamplerOrder.Error.Message;
            error.Folio = respSamplerOrder.Error.Folio;
        }

        if(error == null) {
            // The returned status is stored before the wizard closes, so onPause saves it with the
            // rest of data.
            data.samplerOrder.SamplerStatus = respSamplerOrder.SamplerStatus;
            mDrawerItemClickListener.setNavigationAllowed(true);
            goInitialFragment();
        } else {

            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    SamplerOrderPaymentFragment.this,
                    0x1,
                    error,
                    errorTitle,
                    getString(android.R.string.ok)
            );
            showDialogOnTop(dialog);
        }
    }

    /**
     * A reported error with a non-empty ErrorCode, or an empty block list, shows the invalid-ZIP
     * dialog. Otherwise the user picks one block from a list dialog.
     */
    private void proccessZipLookup (ZipLookup zipLookup) {
        if (zipLookup.Error != null && !zipLookup.Error.ErrorCode.isEmpty()) {
            //alert
            DialogFragment dialog = MyAlertDialogFragment.newInstance(SamplerOrderPaymentFragment.this, 0x05, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
            return;
        }
        final List<ZipBlock> zipBlockList= zipLookup.ZipBlocks;
        if(zipBlockList.size()>0) {
            // A plain ArrayAdapter with this layout labels each row with the ZipBlock's
            // toString().
            ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(getActivity(),
                    android.R.layout.simple_dropdown_item_1line, zipBlockList);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setAdapter(adapterLeads, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes zipBlockList directly, because the adapter was built
                            // from that same list.
                            final ZipBlock value = zipBlockList.get(which);
                            samplerOrderPaymentInfoInterface.setBillingZipBlockData(value);
                            billingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                            billingLookupZipButton.setTag("Clear");
                        }
                    }).create();
            dialog.show();
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(SamplerOrderPaymentFragment.this, 0x05, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }
    }

    /**
     * Returns true only when the current profile has a non-null, non-empty anonymousId. A
     * LeapException is printed and gives false.
     */
    private boolean isUserAnonymous() {
        Profile profile;
        try {
            profile = mobileLibraryManager.getProfileService().getCurrentProfile();

            if(profile.anonymousId!= null && !profile.anonymousId.equals("")) {
                return true;
            }

        } catch (LeapException e) {
            e.printStackTrace();
        }
        return false;
    }
}
