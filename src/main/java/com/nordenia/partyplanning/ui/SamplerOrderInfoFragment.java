/*
 * Runs one step of a sampler order: it shows billing and shipping address fields, looks up ZIP
 * codes and checks the addresses before moving on to the next screen. onResume reads the order
 * from the navigation manager's JSON into data, fills the fields through the injected interface
 * and builds the action bar, and onPause writes data back as JSON. ZIP lookups and address checks
 * are sent through MessengerTask and come back through onResponse, which picks the handler by
 * message type. Each lookup button's tag holds its mode, "Lookup" or "Clear", and zipBillingLookup
 * records which address block a pending lookup belongs to.
 */
package com.nordenia.partyplanning.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.JsonExtraData;
import com.nordenia.partyplanning.core.PartySamplerOrderNavigationManager;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.partyplanning.core.entity.responses.VerifyAddressesResponse;
import com.nordenia.partyplanning.core.interfaces.SamplerOrderInfoInterface;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrderPojo;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SamplerOrderInfoFragment extends BaseFragment implements TaskListener, View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Compile-time constant that nothing in this class reads.
     */
    public static final boolean DEBUG = false;

    /**
     * Injected view-side helper that owns the address fields; this class reads ZIPs, fills
     * addresses and locks editing only through it.
     */
    @Inject
    private SamplerOrderInfoInterface samplerOrderInfoInterface;
    private PartySamplerOrderNavigationManager partySamplerOrderNavigationManager;

    /**
     * Set up in onViewCreated; in onResume it gets the order totals from data and is redrawn.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    /**
     * Refreshed by validate() from getValidates() on each resume; the listeners call
     * getValidates() again instead of reading this list.
     */
    private List<PopupEditText> validables;
    /**
     * The action bar's Next label, recoloured white when all fields are valid and grey when they
     * are not.
     */
    private TextView rightButton;

    /**
     * The order being edited. It is rebuilt from JSON on every onResume and written back in
     * onPause, so changes survive moving between steps.
     */
    private SamplerOrderPojo data;

    @Inject
    private AuthenticatorService authenticatorService;

    private Button billingLookupZipButton, shippingLookupZipButton;
    /**
     * Set just before a ZIP lookup request is sent, and read when the user picks a result, so the
     * chosen block goes to the address that asked for it.
     */
    private boolean zipBillingLookup = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplanning__fragment_sampler_order_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, savedInstanceState);
        // Must exist before onResume, which uses it for the title and the stored JSON.
        partySamplerOrderNavigationManager = new PartySamplerOrderNavigationManager(getActivity());

        billingLookupZipButton = (Button) view.findViewById(R.id.stencil__sampler_billing_lookup_zip);
        if (billingLookupZipButton != null) {
            // Without this check the button gets no listener and no tag, so onClick never sees a
            // click from it.
            if (Utils.hasPP(getActivity())) {
                billingLookupZipButton.setOnClickListener(this);
                billingLookupZipButton.setTag("Lookup");
            }
        }
        shippingLookupZipButton = (Button) view.findViewById(R.id.stencil__sampler_shipping_lookup_zip);
        if (shippingLookupZipButton != null) {
            if (Utils.hasPP(getActivity())) {
                shippingLookupZipButton.setOnClickListener(this);
                shippingLookupZipButton.setTag("Lookup");
            }
        }

        samplerOrderInfoInterface.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        if (view == shippingLookupZipButton) {
            // This compares references, not contents. It matches only because every setTag call in
            // this class passes the same string literal, and Java interns literals.
            if (shippingLookupZipButton.getTag() == "Lookup") {
                String zipCode = samplerOrderInfoInterface.getShippingZip();
                // A ZIP shorter than five characters, such as "1234", gets the invalid-ZIP dialog
                // and sends no request; "12345" sends a lookup.
                if (zipCode.length() >= 5) {
                    // Must be set before execute so the async result fills the shipping block.
                    zipBillingLookup = false;
                    try {
                        JSONObject lookupZipJS = new JSONObject();
                        lookupZipJS.put("Zip", zipCode);

                        // The "PPZipLookup" type must match the branch in onResponse that sends
                        // the reply to proccessZipLookup.
                        MessengerTask.execute(getActivity(), this, lookupZipJS, "PPZipLookup");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                            getString(R.string.party_planning_zipcode_lookup_invalid),
                            getString(android.R.string.ok), null, null);

                    showDialogOnTop(dialog);
                }
            } else if (shippingLookupZipButton.getTag() == "Clear") {
                shippingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                shippingLookupZipButton.setTag("Lookup");
                samplerOrderInfoInterface.clearShippingZip();
            }
        } else if (view == billingLookupZipButton) {
            // Same flow as the shipping branch, but it reads the billing ZIP and sets
            // zipBillingLookup to true.
            if (billingLookupZipButton.getTag() == "Lookup") {
                String zipCode = samplerOrderInfoInterface.getBillingZip();
                if (zipCode.length() >= 5) {
                    zipBillingLookup = true;
                    try {
                        JSONObject lookupZipJS = new JSONObject();
                        lookupZipJS.put("Zip", zipCode);

                        MessengerTask.execute(getActivity(), this, lookupZipJS, "PPZipLookup");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                            getString(R.string.party_planning_zipcode_lookup_invalid),
                            getString(android.R.string.ok), null, null);

                    showDialogOnTop(dialog);
                }
            } else if (billingLookupZipButton.getTag() == "Clear") {
                billingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                billingLookupZipButton.setTag("Lookup");
                samplerOrderInfoInterface.clearBillingZip();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // The title comes from where this fragment sits in the navigation manager's flow.
        String title = partySamplerOrderNavigationManager.getFragmentTitle(this);
        getActivity().setTitle(title);

        // Next handler. A shipped order skips validation and goes straight on. Otherwise, once
        // check(true) passes and a status is set, the fields are copied into data and sent for
        // address verification; the result arrives in onResponse.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SamplerStatus is checked for null first because this line calls equals on it.
                if (data.samplerOrder.SamplerStatus != null && data.samplerOrder.SamplerStatus.equals("Shipped")) {
                    nextFragment();
                } else if (check(true)) {
                    if (data.samplerOrder.SamplerStatus != null) {
                        samplerOrderInfoInterface.fillAddress();
                        // The order is rebuilt from the filled fields before the JSON is built, so
                        // the request carries what is on screen.
                        data.samplerOrder = samplerOrderInfoInterface.getSamplerOrder(data.samplerOrder);
                        data.sameBillingAddress = samplerOrderInfoInterface.isSameAddreessSelected();
                        MessengerTask.execute(getActivity(), SamplerOrderInfoFragment.this, JsonExtraData.getJsonAddress(data), "PPVerifyAddress");
                    }
                }
            }
        };

        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0, clickListener, getString(R.string.stencil__back), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        }, getActivity());


        // data is filled only here, after the Next listener is created. The listener reads data
        // when clicked, so it always sees the order parsed on this resume.
        data = gson.fromJson(partySamplerOrderNavigationManager.getJsonData(), SamplerOrderPojo.class);

        // Shipped and Void orders are read-only, so the fields and both lookup buttons are
        // disabled. The string literals come first so a null status simply fails the test.
        if ("Shipped".equals(data.samplerOrder.SamplerStatus) || "Void".equals(data.samplerOrder.SamplerStatus)) {
            samplerOrderInfoInterface.editableField(false);
            billingLookupZipButton.setEnabled(false);
            shippingLookupZipButton.setEnabled(false);
        }

        // A stored address means its ZIP was already resolved, so the button shows Clear and the
        // next click empties the ZIP instead of looking it up.
        if (data.samplerOrder.SamplerBillAddress != null) {
            samplerOrderInfoInterface.fillBillAddress(data.samplerOrder.SamplerBillAddress);
            billingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
            billingLookupZipButton.setTag("Clear");
        }

        if (data.samplerOrder.SamplerShipAddress != null) {
            samplerOrderInfoInterface.fillShipAddress(data.samplerOrder.SamplerShipAddress);
            shippingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
            shippingLookupZipButton.setTag("Clear");
        }

        // The separate billing block stays hidden unless the order says billing differs from
        // shipping.
        if (!data.sameBillingAddress) {
            samplerOrderInfoInterface.showDifferentAddressBlock();
        }

        mTotalsHelper.mTotals = data.totals;
        mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
        // Runs last, after the fields are filled, so the first Next colour reflects the restored
        // values.
        validate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the edited order so the next onResume, here or on a neighbouring step, starts from
        // it.
        String jsonData = gson.toJson(data);
        partySamplerOrderNavigationManager.setJsonData(jsonData);
    }

    /**
     * Adds focus and text listeners to every validatable field so the Next colour follows validity
     * as the user types, then sets the starting colour from check(true, false).
     */
    private void validate() {
        View view = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
        rightButton = (TextView) view.findViewById(R.id.actionbar_right);
        validables = getValidates();
        for (final PopupEditText popupEditText : validables) {
            popupEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // getValidates() is called again here, so the check uses the current field
                    // list, not the one captured when the listener was added.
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
        if (check(true, false)) {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
        } else {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
        }
    }

    private void proccessZipLookup(ZipLookup zipLookup) {
        // A reply whose error has a non-empty code gets the same invalid-ZIP dialog as a too-short
        // ZIP, and no choices are shown.
        if (zipLookup.Error != null && zipLookup.Error.ErrorCode.isEmpty() == false) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                    getString(R.string.party_planning_zipcode_lookup_invalid),
                    getString(android.R.string.ok), null, null);

            showDialogOnTop(dialog);
            return;
        }

        final List<ZipBlock> zipBlockList = zipLookup.ZipBlocks;
        // ArrayAdapter shows each ZipBlock in the list by its toString(). An empty list falls
        // through to the invalid-ZIP dialog.
        if (zipBlockList.size() > 0) {
            ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(getActivity(), android.R.layout.simple_dropdown_item_1line,
                    zipBlockList);
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setAdapter(adapterLeads, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index the user tapped is the position in zipBlockList because
                            // the adapter was built from that same list.
                            ZipBlock value = zipBlockList.get(which);
                            // zipBillingLookup still holds the value set when the lookup was sent,
                            // which decides whether the billing or the shipping fields get this
                            // block.
                            if (zipBillingLookup) {
                                samplerOrderInfoInterface.setBillingZipBlockData(value);
                                // After a pick the button switches to Clear, so the next click
                                // resets the ZIP instead of sending another lookup.
                                billingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                                billingLookupZipButton.setTag("Clear");
                            } else {
                                samplerOrderInfoInterface.setShippingZipBlockData(value);
                                shippingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                                shippingLookupZipButton.setTag("Clear");
                            }
                        }
                    }).create();
            dialog.show();
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                    getString(R.string.party_planning_zipcode_lookup_invalid),
                    getString(android.R.string.ok), null, null);

            showDialogOnTop(dialog);
        }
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
        // The message types match the strings passed to MessengerTask.execute: address checks go
        // to processAddressVerification and ZIP lookups go to proccessZipLookup.
        if ("PPVerifyAddress".equals(messageType)) {
            processAddressVerification(gson.fromJson(msg, VerifyAddressesResponse.class));
        } else if ("PPZipLookup".equals(messageType)) {
            proccessZipLookup(gson.fromJson(msg, ZipLookup.class));
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
    }

    /**
     * With no response, a generic error is built from the 11000 resource strings. If neither
     * address has a Result, the flow moves on. Otherwise one error dialog is shown.
     */
    private void processAddressVerification(VerifyAddressesResponse response) {
        if (response == null) {
            com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
            error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);

            String errorTitle = getString(R.string.stencil__dialog_alert_title);

            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, error, errorTitle, getString(android.R.string.ok));

            showDialogOnTop(dialog);
        } else {
            // A null Result on both shipping and billing means both addresses passed.
            if (response.Addresses.ShipAddress.Result == null
                    && response.Addresses.BillAddress.Result == null) {
                nextFragment();
            } else {
                com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();

                // Shipping comes first: when both addresses have a Result, only the shipping error
                // is shown, and the billing one appears only when shipping is clear.
                if (response.Addresses.ShipAddress.Result != null) {
                    error.ErrorCode = response.Addresses.ShipAddress.Result.ErrorCode;
                    error.Message = response.Addresses.ShipAddress.Result.Message;
                } else {
                    error.ErrorCode = response.Addresses.BillAddress.Result.ErrorCode;
                    error.Message = response.Addresses.BillAddress.Result.Message;
                }

                String errorTitle = getString(R.string.stencil__dialog_alert_title);

                DialogFragment dialog = MyAlertDialogFragment.newInstance(getTargetFragment(), 1, error, errorTitle, getString(android.R.string.ok));

                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * The navigation manager picks the next step. It gets this fragment's own arguments and is
     * added only when the host is PartySamplerOrderActivity.
     */
    private void nextFragment() {
        Fragment fragment = partySamplerOrderNavigationManager.next(SamplerOrderInfoFragment.this);
        fragment.setArguments(getArguments());
        if (getActivity() instanceof PartySamplerOrderActivity) {
            PartySamplerOrderActivity partySamplerOrderActivity = (PartySamplerOrderActivity) getActivity();
            partySamplerOrderActivity.addFragment(fragment);
        }
    }


    @Override
    public void onPositiveClick(int requestCode) {

    }

    @Override
    public void onNegativeClick(int requestCode) {

    }

    @Override
    public void onHelpClick(int requestCode) {

    }
}
