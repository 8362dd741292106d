/*
 * Shows a form for creating or editing a party and saves it either through a "PPRegisterParty"
 * server message or straight into the local parties and carts content providers. The form's fields
 * are read and written only through the injected partyInterface. onViewCreated reads the fragment
 * arguments, and when a "partyId" is given it loads that party's stored JSON and status, which
 * decide whether the form can be edited and how a later save is sent. Server replies come back
 * through onResponse and onError, keyed by message type: member search, zip lookup or
 * registration. A successful save shows a dialog whose callbacks pass the party id on to a save
 * listener, the "cart" fragment or the sampler order screen. mPartyId, isUnsynchronized,
 * zipMailingLookup and the buttons' "Search"/"Lookup"/"Clear" tags are state shared across these
 * steps.
 */
package com.nordenia.partyplanning.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.CartFragment;
import com.nordenia.partyplanning.core.checkout.JsonExtraData;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.responses.RegisterPartyResponse;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberResponse;
import com.nordenia.partyplanning.core.interfaces.PartyInfoInterface;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartPreferences;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents to Create a Party
 */
public class CreatePartyFragment extends BaseFragment implements TaskListener, View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Used only for the member search. Being single-threaded, a second search queued while one is
     * running waits for the first to finish.
     */
    final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Filled in by injection before the view is used. It owns the form fields, so every read or
     * write of party, host, address and zip data in this class goes through it.
     */
    @Inject
    private PartyInfoInterface partyInterface;
    @Inject
    private TTAHelper ttaService;
    @Inject
    private CatalogsService catalogsService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    private Button lookupBillingZipButton;
    private Button lookupShippingZipButton;
    /**
     * The status column read from the stored party row when editing. 0 marks a party saved only
     * locally, 3 a party shown read-only, and any other value an editable synchronized party.
     */
    private int mPartyStatus;
    /**
     * Dialog ids handed to MyAlertDialogFragment and returned to onPositiveClick and
     * onNegativeClick to tell dialogs apart. NOT_EXIST_DATA is also passed as the dialog type.
     */
    private final int NOT_EXIST_DATA = 3;
    private final int DIALOG_SAVE_PARTY_SUCCESSFUL = 2;
    private final int DIALOG_CREATE_SAMPLE_ORDER = 4;
    /**
     * Request code for the sampler order activity; onActivityResult pops this fragment only when a
     * result comes back with this code.
     */
    private final int ACTIVITY_REQUEST_CODE = 1;
    /**
     * Set to true before a billing zip lookup is sent and to false before a shipping one. The zip
     * reply does not say which field it was for, so this flag picks the field to fill when the
     * user chooses a result.
     */
    private boolean zipMailingLookup = false;
    private boolean isOfflineParty = false;
    /**
     * True when the loaded party has status 0. Its save is then sent as a new registration, but
     * the reply updates the existing local row instead of inserting a new one.
     */
    private boolean isUnsynchronized = false;
    private Button searchMemberButton;
    private List<PopupEditText> validables;
    /**
     * The action bar's right-hand view, which carries the Save text. Only its colour changes with
     * form validity: white when valid, grey hint otherwise.
     */
    private TextView rightButton;
    /**
     * Changes how onPositiveClick hands the saved party back. With isUnsynchronized it also makes
     * updateParty(response) store the new id in CartPreferences.
     */
    private boolean fromPartyCatalog = false;
    private OnSavePartyListener onSavePartyListener;
    private boolean showSendHost = false;
    /**
     * Id of the party being edited, or null for a new one. saveParty(response) sets it to the
     * server id, and updateParty(response) swaps it from the old id to the server id.
     * getPartyJson(PartyPojo) writes it into the serialized party.
     */
    private String mPartyId = null;
    /**
     * Notified from the dialog callbacks after a save. When set, it is called before this fragment
     * pops itself.
     */
    public interface OnSavePartyListener {
        void onSaveParty();
    }

    public void setOnSavePartyListener(OnSavePartyListener savePartyListener) {
        this.onSavePartyListener = savePartyListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.partyplanning__fragment_create_party,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showActionBar(true);

        getArguments().getBoolean("fromParty");
        fromPartyCatalog = getArguments().getBoolean("fromPartyCatalog");
        isOfflineParty = getArguments().getBoolean("isOfflineParty");
        showSendHost = getArguments().getBoolean("showSendHost");

        searchMemberButton = (Button) view.findViewById(R.id.partyplanning_host_search_btn);
        // The tag, not the label, decides what a click does: "Search" runs a member search and
        // "Clear" empties the host fields. The buttons below use "Lookup" and "Clear" the same
        // way.
        searchMemberButton.setTag("Search");
        searchMemberButton.setOnClickListener(this);

        lookupBillingZipButton = (Button) view
                .findViewById(R.id.partyplanning_host_billing_lookup_zip);

        if (lookupBillingZipButton != null) {
            lookupBillingZipButton.setOnClickListener(this);
            lookupBillingZipButton.setTag("Lookup");
        }
        lookupShippingZipButton = (Button) view
                .findViewById(R.id.partyplanning_host_shipping_lookup_zip);
        if (lookupShippingZipButton != null) {
            lookupShippingZipButton.setOnClickListener(this);
            lookupShippingZipButton.setTag("Lookup");
        }

        // partyInterface receives the view and the arguments before the later setOfflineParty,
        // setData, editableField and showSendHost calls are made on it.
        partyInterface.onViewCreated(view, getArguments());
        String title;
        PartyPojo partyPojo = null;

        // An offline party cannot reach the server, so the search and both zip lookups are
        // disabled and the title changes.
        if (isOfflineParty) {
            partyInterface.setOfflineParty();
            searchMemberButton.setEnabled(false);
            lookupBillingZipButton.setEnabled(false);
            lookupShippingZipButton.setEnabled(false);
            title = getString(R.string.party_planning_create_party_offline_title);
        } else {
            title = getString(R.string.party_planning_create_party_title);
        }
        // Editing an existing party: its JSON is read from the local parties provider and given to
        // the form. Because the fields arrive already filled, all three buttons start in their
        // "Clear" state.
        if (getArguments().containsKey("partyId")) {
            mPartyId = getArguments().getString("partyId");
            String dataJson = getPartyHost(getArguments().getString("partyId"));
            partyPojo = gson.fromJson(dataJson, PartyPojo.class);
            partyInterface.setData(partyPojo);

            searchMemberButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
            searchMemberButton.setTag("Clear");
            lookupBillingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
            lookupBillingZipButton.setTag("Clear");
            lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
            lookupShippingZipButton.setTag("Clear");

        }

        // Example: a stored status of 0 sets isUnsynchronized and keeps Save. A status of 3
        // removes the Save text, locks the fields and hides the three buttons. Any other value,
        // such as 1 or 2, keeps Save and unlocks the fields. A new party skips the lookup and uses
        // the create title.
        if (partyPojo != null) {
            mPartyStatus = getPartyStatus(mPartyId);
            switch (mPartyStatus) {
                case 0:
                    isUnsynchronized = true;
                    setActionBarSave(partyPojo.PartyName, true);
                    break;
                case 3:
                    setActionBarSave(partyPojo.PartyName, false);
                    partyInterface.editableField(false);
                    searchMemberButton.setVisibility(View.GONE);
                    lookupBillingZipButton.setVisibility(View.GONE);
                    lookupShippingZipButton.setVisibility(View.GONE);
                    break;
                default:
                    setActionBarSave(partyPojo.PartyName, true);
                    partyInterface.editableField(true);
            }
        } else {
            setActionBarSave(title, true);
        }
        partyInterface.showSendHost(showSendHost);


        // When the data the form needs is missing, a dialog with id NOT_EXIST_DATA is shown. Its
        // OK button leads to onPositiveClick, which pops this fragment.
        if (!partyInterface.verifyExistData()) {
            DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                    NOT_EXIST_DATA, NOT_EXIST_DATA, null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null,null);
            showDialogOnTop(newFragment);
        }

        // Fetched after setActionBarSave has built the custom action bar, so the right-hand view
        // looked up here is the Save text it created.
        TextView rightText = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.actionbar_right);
        rightButton = rightText;
        validables = getValidates();

        // Each field's focus change and text change runs ValidatorUtils over a fresh
        // getValidates() list and recolours Save. This only gives visual feedback; the Save click
        // still runs its own check before sending.
        for (PopupEditText editText : validables) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (ValidatorUtils.isValidateFields(getValidates())) {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
                    } else {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
                    }
                }
            });

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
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
        // Sets the starting colour from check(true, false), because the listeners above only fire
        // after the user interacts with a field.
        checkSaveButton();
    }

    @Override
    public String getSectionId() {
        // The key HelpManager uses in onResume: "PartyDetail" when editing an existing party,
        // "PartyCreation" otherwise.
        return getArguments().containsKey("partyId") ? "PartyDetail" : "PartyCreation";
    }

    @Override
    public void onResume() {
        super.onResume();
        // A HelpManager is built on every resume with the section and the current member id. This
        // class does not keep the instance.
        String currentMemberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        new HelpManager(getActivity(), getSectionId(), currentMemberId);
    }

    /**
     * This method customize the ActionBar text and Clickable actions with save
     * information.
     */
    private void setActionBarSave(String title, boolean isEditable) {

        // When isEditable is false the right-hand text is empty, but the click handler below is
        // still passed to the action bar. On click, check(true, true) must pass, then both
        // DeviceConnection.networkReachable() and isOnline() must be true, before any registration
        // is sent.
        ActionBarCustomizationUtil.makeActionBar(title,
                isEditable ? getString(R.string.stencil__save) : "", 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        boolean allGood = check(true, true);
                        if (allGood) {
                            if (DeviceConnection.networkReachable()
                                    && isOnline()) {
                                PartyPojo partyPojo = partyInterface.getData();
                                // There are three cases. An unsynchronized party is sent with no
                                // PartyId so the server creates it, while mPartyId keeps its local
                                // id for the reply. An existing party is sent with its mPartyId so
                                // it is updated. A new party is sent only if no local party has
                                // the same name, ignoring case. Every case ends in onResponse or
                                // onError with "PPRegisterParty".
                                if (isUnsynchronized) {
                                    partyPojo.PartyId = null;
                                    MessengerTask.execute(getActivity(), CreatePartyFragment.this, getPartyJson(), "PPRegisterParty");
                                } else if (mPartyId != null) {
                                    partyPojo.PartyId = mPartyId;
                                    MessengerTask.execute(getActivity(), CreatePartyFragment.this, getPartyJson(partyPojo), "PPRegisterParty");
                                } else {
                                    if (isAvailablePartyName(partyPojo.PartyName)) {
                                        partyPojo.PartyId = null;
                                        MessengerTask.execute(getActivity(), CreatePartyFragment.this, getPartyJson(partyPojo), "PPRegisterParty");
                                    } else {
                                        DialogFragment newFragment = MyAlertDialogFragment.newInstance(CreatePartyFragment.this,
                                                1, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning__name_duplicated), getString(android.R.string.ok), null, null);
                                        showDialogOnTop(newFragment);
                                    }
                                }
                            } else {
                                // Without a connection nothing is stored locally; local saving
                                // happens only in onError after a failed registration.
                                DialogFragment newFragment = MyAlertDialogFragment.newInstance(CreatePartyFragment.this,
                                        1, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.stencil__myoder_not_connection_title), getString(android.R.string.ok), null, null);
                                showDialogOnTop(newFragment);
                            }
                        }
                    }
                }, "", R.drawable.back_big, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The keyboard is hidden first so it does not stay open over the screen
                        // that backFragment returns to.
                        Utils.hideKeyboard(view);
                        backFragment();
                    }
                }, getActivity());
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo returns null). A network
     * that is still connecting counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * The SQL lower() on both sides makes the match ignore case: "Summer Party" clashes with a
     * stored "summer party". The name is available only when the query returns a cursor that has
     * no row. A null cursor counts as taken.
     */
    private boolean isAvailablePartyName(String name) {
        boolean available = false;
        StencilContentUri contentUri = new StencilContentUri(getActivity());
        String WHERE = "lower(name) = " + "lower(?)";

        String[] WHERE_ARGS = new String[]{
                name
        };
        Cursor cursor = getActivity().getContentResolver().query(contentUri.getPartiesUri(), PartyQuery.PROJECTION, WHERE, WHERE_ARGS, null);
        if (cursor != null && !cursor.moveToNext()) {
            available = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return available;
    }

    /**
     * Serializes the current form data as it is, without writing mPartyId into it.
     */
    public String getPartyJson() {
        return gson.toJson(partyInterface.getData());
    }

    /**
     * Changes the PartyPojo it is given: when mPartyId is set, PartyId is overwritten with it
     * before serializing. The saveParty and updateParty variants call this after setting mPartyId
     * as they need it, so the stored JSON carries that id.
     */
    public String getPartyJson(PartyPojo partyPojo) {
        if (mPartyId != null) {
            partyPojo.PartyId = mPartyId;
        }
        return gson.toJson(partyPojo);
    }

    public String getHostData(Consumer host) {
        return gson.toJson(host);
    }

    @Override
    public void onDialogShow(DialogFragment dialogFragment) {
        showDialogOnTop(dialogFragment);
    }

    @Override
    public void onDialogDismis(DialogFragment dialogFragment) {
        dismissDialogOnTop(dialogFragment);
    }

    @Override
    public void onResponse(String messageType, String msg) {
        // Each reply is logged with its message type as the tag. A message type not matched below
        // is ignored.
        Log.v(messageType, msg);
        if ("PPSearchMember".equals(messageType)) {
            processSearchMember(gson.fromJson(msg, SearchMemberResponse.class));
        } else if ("PPZipLookup".equals(messageType)) {
            proccessZipLookup(gson.fromJson(msg, ZipLookup.class));
        } else if ("PPRegisterParty".equals(messageType)) {
            processRegisterParty(gson.fromJson(msg, RegisterPartyResponse.class));
        }

    }

    /**
     * When registration fails, the data is kept locally instead. Edits and unsynchronized parties
     * update their existing row, and new parties are inserted under a temporary id. The form is
     * cleared once the data is stored, and no success dialog is shown.
     */
    @Override
    public void onError(String messageType, Exception e) {
        // Only failed registrations are handled; failed member searches and zip lookups are only
        // ignored here.
        if ("PPRegisterParty".equals(messageType)) {
            try {
                // An unsynchronized party and an edited party both have a local row keyed by
                // mPartyId, so it is updated with state 0. A new party is inserted with a
                // temporary id instead.
                if (isUnsynchronized) {
                    updateParty();
                } else if (mPartyId != null) {
                    updateParty();
                } else {
                    saveParty();
                }
                partyInterface.clearFields(true);
            } catch (LeapException le) {
                le.printStackTrace();
                DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                        1, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.stencil__myoder_not_connection_title), getString(android.R.string.ok), null, null);
                showDialogOnTop(newFragment);
            }
        }
    }

    /**
     * Returns column index 6 of PartyQuery.PROJECTION from the row whose party_id matches. If
     * several rows match, the last one wins. With no row or a null cursor the result is the empty
     * string.
     */
    private String getPartyHost(String partyId) {
        String partyHost = "";
        StencilContentUri contentUri = new StencilContentUri(getActivity());
        String WHERE = "party_id=?";
        String[] WHERE_ARGS = new String[]{String.valueOf(partyId)};
        Cursor cursor = getActivity().getContentResolver().query(
                contentUri.getPartiesUri(), PartyQuery.PROJECTION, WHERE,
                WHERE_ARGS, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                partyHost = cursor.getString(6);
            }
            cursor.close();
        }
        return partyHost;
    }

    /**
     * Returns column index 3 of the matching row. The default is 0 when no row matches, which is
     * the same value as an unsynchronized party, so a missing row is treated like one in
     * onViewCreated and onPositiveClick.
     */
    private int getPartyStatus(String partyId) {
        int partyStatus = 0;
        StencilContentUri contentUri = new StencilContentUri(getActivity());
        String WHERE = "party_id=?";
        String[] WHERE_ARGS = new String[]{String.valueOf(partyId)};
        Cursor cursor = getActivity().getContentResolver().query(
                contentUri.getPartiesUri(), PartyQuery.PROJECTION, WHERE,
                WHERE_ARGS, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                partyStatus = cursor.getInt(3);
            }
            cursor.close();
        }
        return partyStatus;

    }

    @Override
    public void onClick(View v) {
        // Each of the three buttons flips between its action and "Clear". A successful search pick
        // or zip pick moves it to "Clear", and a "Clear" click moves it back.
        if (v == searchMemberButton) {
            if (searchMemberButton.getTag() == "Search") {
                try {
                    PartyPojo partyPojo = partyInterface.getData();
                    // The search needs at least a first or a last name. Without one, an info
                    // dialog explains the criteria and nothing is sent.
                    if (isValidSearchMember(partyPojo)) {
                        // Unlike the zip lookups, the search runs the task's future() on the
                        // single-thread executor. Its reply arrives in onResponse as
                        // "PPSearchMember".
                        executor.execute(
                                new MessengerTask(getActivity(), this, getSearchMemberJson(partyPojo), "PPSearchMember")
                                        .future());

                    } else {
                        DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                                1, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.cash_carry_criteria_search), getString(android.R.string.ok), null, null);
                        showDialogOnTop(newFragment);
                    }
                } catch (LeapException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (searchMemberButton.getTag() == "Clear") {
                searchMemberButton.setText(getResources().getString(R.string.search_customer));
                searchMemberButton.setTag("Search");
                partyInterface.clearFields(false);
            }

        } else if (v == lookupBillingZipButton) {
            if (lookupBillingZipButton.getTag() == "Lookup") {
                String zipBilling = partyInterface.getBillingZip();
                // A zip needs at least five characters to be sent. For example "1234" shows the
                // invalid-zip dialog (id 5), while "12345" or "12345-6789" are sent. The flag is
                // set before sending so the reply can be matched to the billing field.
                if (zipBilling.length() >= 5) {
                    zipMailingLookup = true;
                    try {
                        JSONObject lookupZipJS = new JSONObject();
                        lookupZipJS.put("Zip", zipBilling);
                        MessengerTask.execute(getActivity(), this, lookupZipJS, "PPZipLookup");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                            5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                    showDialogOnTop(newFragment);
                }
            } else if (lookupBillingZipButton.getTag() == "Clear") {
                lookupBillingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                lookupBillingZipButton.setTag("Lookup");
                partyInterface.clearBillingZip();
            }

        } else if (v == lookupShippingZipButton) {
            if (lookupShippingZipButton.getTag() == "Lookup") {
                String zipShipping = partyInterface.getShippingZip();
                // Same rules as the billing lookup. The flag is set to false so a chosen result
                // fills the shipping fields.
                if (zipShipping.length() >= 5) {
                    zipMailingLookup = false;
                    try {
                        JSONObject lookupZipJS = new JSONObject();
                        lookupZipJS.put("Zip", zipShipping);
                        MessengerTask.execute(getActivity(), this, lookupZipJS, "PPZipLookup");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                            5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                    showDialogOnTop(newFragment);
                }
            } else if (lookupShippingZipButton.getTag() == "Clear") {
                lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                lookupShippingZipButton.setTag("Lookup");
                partyInterface.clearShippingZip();
            }
        }
    }

    private boolean isValidSearchMember(PartyPojo partyPojo) {
        // Either name is enough. For example FirstName "" with LastName "Lee" passes, while both
        // null or both empty fails.
        return ((partyPojo.Host.FirstName != null && partyPojo.Host.FirstName.length() > 0)
                || (partyPojo.Host.LastName != null && partyPojo.Host.LastName.length() > 0));
    }

    /**
     * Builds the search criteria from the form's host with MemberType fixed to "Customer" and an
     * empty MemberId. In org.json, put with a null value removes the key, so host fields left null
     * are not included in the request.
     */
    private JSONObject getSearchMemberJson(PartyPojo partyPojo) throws JSONException, LeapException {

        JSONObject memberJS = new JSONObject();
        memberJS.put("CorporateId", partyPojo.CorporateId);
        memberJS.put("MemberType", "Customer");
        memberJS.put("MemberId", "");
        memberJS.put("SponsorId", partyPojo.Host.SponsorID);
        memberJS.put("FirstName", partyPojo.Host.FirstName);
        memberJS.put("LastName", partyPojo.Host.LastName);
        memberJS.put("Email", partyPojo.Host.Email);
        memberJS.put("Phone", partyPojo.Host.Phone);

        return memberJS;
    }

    /**
     * Fills the host and both addresses from the chosen consumer. The search button switches to
     * "Clear" only when first name, last name and shipping Address1 are all non-empty; otherwise
     * it stays on "Search". The Save colour is then recomputed.
     */
    SearchMemberDialogFragment.OnItemSelectedListener onItemListener = new SearchMemberDialogFragment.OnItemSelectedListener() {
        public void onItemSelected(Consumer item) {

            String fist_name = item.FirstName;
            String last_name = item.LastName;
            partyInterface.fillHost(item);
            partyInterface.fillShipAddress(item.ShipAddress);
            partyInterface.fillBillAddress(item.BillAddress);
            if (fist_name.length() > 0 && last_name.length() > 0 && item.ShipAddress.Address1.length() > 0) {
                searchMemberButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
                searchMemberButton.setTag("Clear");
            }
            checkSaveButton();
        }
    };

    private void processSearchMember(SearchMemberResponse jsonResult) {
        // Several matches open a list dialog with onItemListener. A dialog is shown only when none
        // with SearchMemberDialogFragment.TAG is already present, so a repeated reply does not
        // stack a second list. A null or empty member list shows the not-found message.
        if (jsonResult.Members != null && jsonResult.Members.size() > 0) {
            SearchMemberDialogFragment df = SearchMemberDialogFragment.newInstance(jsonResult);
            df.setListener(onItemListener);
            if (getFragmentManager().findFragmentByTag(SearchMemberDialogFragment.TAG) == null) {
                df.show(getFragmentManager(), SearchMemberDialogFragment.TAG);
            }
        } else {
            String messageError = getResources().getString(R.string.stencil__customer_not_found);
            DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                    1, MyAlertDialogFragment.ARG_DIALOG_INFO, null, messageError, getString(android.R.string.ok), null, null);
            showDialogOnTop(newFragment);
        }
    }

    /**
     * This method is used to process the register party response
     *
     * @param response result to check
     */
    private void processRegisterParty(RegisterPartyResponse response) {
        // Holds any failure from the local store. If it is set, the success log and the success
        // dialog are skipped.
        Exception exception = null;

        // The server reply counts as success when it has no Error or when its ErrorCode is empty.
        if (response.Error == null || response.Error.ErrorCode.isEmpty()) {
            PartyPojo partyPojo = partyInterface.getData();
            String currentMemberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
            try {
                String action;
                String detailsAction;
                String detailsElementName;
                // These branches mirror the Save click. Unsynchronized and edited parties update
                // their local row through updateParty(response). A new party is inserted through
                // saveParty(response), which has already set mPartyId to the server id by the time
                // the "partyCreated" log is built.
                if (isUnsynchronized) {
                    updateParty(response);
                    action = "update;";
                    detailsAction = "memberId=" + currentMemberId + ";";
                    detailsElementName = "ElementName=" + mPartyId + ";";
                } else if (mPartyId != null) {
                    updateParty(response);
                    action = "update;";
                    detailsAction = "memberId=" + currentMemberId + ";";
                    detailsElementName = "ElementName=" + mPartyId + ";";
                } else {
                    saveParty(response);
                    action = "partyCreated;";
                    detailsAction = "partyId=" + mPartyId + ";";
                    detailsElementName = "ElementName=" + partyPojo.Host.FirstName + " " + partyPojo.Host.LastName + ";";
                }
                // The log entry is sent only when the local write did not throw, because a
                // LeapException jumps straight to the catch.
                ttaService.sendLog(action, "Party", detailsElementName, detailsAction, "", "");
            } catch (LeapException e) {
                exception = e;
                e.printStackTrace();
            }
            if (mPartyId == null) {
                partyInterface.clearFields(true);
            }
            // The sync log and the success dialog follow only a successful local store. The dialog
            // id DIALOG_SAVE_PARTY_SUCCESSFUL routes its button to onPositiveClick.
            if (exception == null) {
                String action = "partySynched;";
                String detailsElementName = "ElementName=" + partyPojo.Host.FirstName + " " + partyPojo.Host.LastName + ";";
                String detailsPartyId = "partyId=" + mPartyId + ";";
                ttaService.sendLog(action, "Party", detailsElementName, detailsPartyId, "", "");
                showDialog(getString(R.string.party_planning_created_party_dialog_title), getString(R.string.party_planning_created_party_dialog_message),
                        DIALOG_SAVE_PARTY_SUCCESSFUL);
            }

        } else {
            // The server's error message is shown with dialog id 1, which matches no branch of
            // onPositiveClick, so its button only closes the dialog.
            showDialog(getString(R.string.party_planning_created_party_dialog_title),
                    response.Error.Message, 1);
        }
    }

    private void createOfflineParty() {

        Exception exception = null;

        try {
            saveParty();
        } catch (LeapException e) {
            exception = e;
            e.printStackTrace();
        }

        partyInterface.clearFields(true);

        if (exception == null) {
            showDialog(getString(R.string.party_planning_created_offline_party_dialog_title),
                    getString(R.string.party_planning_created_party_offline_dialog_message),
                    DIALOG_SAVE_PARTY_SUCCESSFUL);
        }
    }

    /**
     * Stores a party the server has just registered, and also creates its host cart. The two
     * inserts are linked by hostCartId and by the party id.
     */
    private void saveParty(RegisterPartyResponse response) throws LeapException {

        PartyPojo partyPojo = partyInterface.getData();
        partyPojo.Host.MemberId = response.HostId;
        // The JSON's state is 1 when Utils.hasSamplerOrder reports a sampler order and 2
        // otherwise. The row's own state column is written as 1 further down.
        partyPojo.state = Utils.hasSamplerOrder(getActivity()) ? 1 : 2;
        // The current time in milliseconds becomes the host cart id. It is stored in the party
        // JSON and used as the cart_id of the cart row inserted below.
        String hostCartId = String.valueOf(System.currentTimeMillis());
        partyPojo.hostCartId = hostCartId;
        Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
        StencilContentUri contentUri = new StencilContentUri(getActivity());
        // Set before getPartyJson is called, so the stored JSON carries the server id.
        mPartyId = response.PartyId;
        ContentValues cv = new ContentValues();
        // Long.valueOf throws NumberFormatException if the server's PartyId is not numeric, and
        // then no row is inserted.
        cv.put("party_id", Long.valueOf(response.PartyId));
        cv.put("subscriber_id", profile.subscriberId);
        cv.put("name", partyPojo.PartyName);
        cv.put("host_name", partyPojo.Host.FirstName + " " + partyPojo.Host.LastName);
        cv.put("state", Integer.valueOf(1));
        cv.put("json_data", getPartyJson(partyPojo));
        cv.put("creation_date", String.valueOf(System.currentTimeMillis()));
        getActivity().getContentResolver().insert(
                contentUri.getPartiesUri(), cv);

        // The cart name is the host's first name followed by today's date as six digits (two each
        // for year, month and day), for example "Host - " plus those digits.
        SimpleDateFormat df = new SimpleDateFormat("yyMMdd");
        Date currenTime = Calendar.getInstance().getTime();
        String date = df.format(currenTime);
        ContentUriCarts contentCarts = new ContentUriCarts(getActivity());
        ContentValues cvCarts = new ContentValues();
        cvCarts.put("cart_id", hostCartId);
        cvCarts.put("cart_type", "0");
        cvCarts.put("creation_date", String.valueOf(System.currentTimeMillis()));
        cvCarts.put("name", partyPojo.Host.FirstName + " - " + date);
        cvCarts.put("total", "0");
        cvCarts.put("buyerType", partyPojo.Host.MemberType);
        cvCarts.put("buyer", profile.subscriberId);
        cvCarts.put("type_order", Integer.valueOf(0));
        cvCarts.put("sincronized", Integer.valueOf(0));
        // extra_data ties the cart to the server party id and to its own cart id, through
        // JsonExtraData.
        cvCarts.put("extra_data", JsonExtraData.getJsonItems(getActivity(),
                null, response.PartyId, hostCartId));
        // is_host 1 marks this cart as the host cart. party_id links it to the party row inserted
        // above.
        cvCarts.put("is_host", Integer.valueOf(1));
        cvCarts.put("party_id", Long.valueOf(response.PartyId));
        contentCarts.insert(cvCarts);
    }

    /**
     * Rewrites the local row of an edited or unsynchronized party after the server accepts it,
     * moving both the party row and its carts from the old id to the server's id.
     */
    private void updateParty(RegisterPartyResponse response) throws LeapException {
        ContentUriCarts contentCarts = new ContentUriCarts(getActivity());
        // The stored JSON is read so the new JSON keeps the existing hostCartId instead of
        // creating a new cart.
        String partyHost = getPartyHost(mPartyId);
        PartyPojo partyPojoHost = gson.fromJson(partyHost,
                PartyPojo.class);
        PartyPojo partyPojo = partyInterface.getData();
        partyPojo.Host.MemberId = response.HostId;
        // Open carts under the current id force state 1. Without them the state is 1 or 2, chosen
        // the same way as in saveParty(response).
        if (contentCarts.hasOpenCarts(mPartyId)) {
            partyPojo.state = 1;
        } else {
            partyPojo.state = Utils.hasSamplerOrder(getActivity()) ? 1 : 2;
        }
        partyPojo.hostCartId = partyPojoHost.hostCartId;
        String subscriberId;
        Profile profile = null;

        // If reading the profile fails, an empty subscriber id is used instead of stopping the
        // update.
        try {
            profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
            subscriberId = "";
        }
        StencilContentUri contentUri = new StencilContentUri(getActivity());
        ContentValues cv = new ContentValues();
        cv.put("party_id", Long.valueOf(response.PartyId));
        cv.put("name", partyPojo.PartyName);
        cv.put("host_name", partyPojo.Host.FirstName + " " + partyPojo.Host.LastName);
        cv.put("state", partyPojo.state);
        cv.put("json_data", getPartyJson(partyPojo));
        // The row is found by the old mPartyId, and its party_id column is rewritten to the
        // server's id in the same update.
        getActivity().getContentResolver().update(
                contentUri.getPartiesUri(), cv, "subscriber_id=? AND party_id=?",
                new String[]{
                        subscriberId,
                        mPartyId,
                }
        );
        ContentValues cvCart = new ContentValues();
        cvCart.put("party_id", Long.valueOf(response.PartyId));
        // Cart rows are moved from the old id to the server id in the same way.
        contentCarts.update(cvCart, "party_id=?", new String[]{
                mPartyId});
        // mPartyId changes only after both updates, because they still match rows on the old id.
        mPartyId = response.PartyId;
        contentCarts.updatePartyIdCarts(response.PartyId, response.HostId);

        // Only an unsynchronized party opened from the party catalog records in CartPreferences
        // that it was saved, together with its new id.
        if (isUnsynchronized && fromPartyCatalog) {
            CartPreferences.setPartyHasBeenSaved(getActivity(), true);
            CartPreferences.setPartyId(getActivity(), mPartyId);
        }
    }

    /**
     * Stores a new party locally after its registration failed. State 0 marks it unsynchronized,
     * which is the value getPartyStatus returns for it when it is opened later.
     */
    private void saveParty() throws LeapException {
        PartyPojo partyPojo = partyInterface.getData();
        partyPojo.state = 0;
        // One timestamp serves as the temporary party id, the host cart id and both creation
        // dates, which links the party row to its cart. mPartyId is not changed here.
        Long tempPartyId = System.currentTimeMillis();
        String hostCartId = String.valueOf(tempPartyId);
        partyPojo.hostCartId = hostCartId;
        Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
        StencilContentUri contentUri = new StencilContentUri(getActivity());
        ContentValues cv = new ContentValues();
        cv.put("party_id", tempPartyId);
        cv.put("subscriber_id", profile.subscriberId);
        cv.put("name", partyPojo.PartyName);
        cv.put("host_name", partyPojo.Host.FirstName + " " + partyPojo.Host.LastName);
        cv.put("state", partyPojo.state);
        cv.put("json_data", getPartyJson(partyPojo));
        cv.put("creation_date", String.valueOf(tempPartyId));
        getActivity().getContentResolver().insert(
                contentUri.getPartiesUri(), cv);

        SimpleDateFormat df = new SimpleDateFormat("yyMMdd");
        Date currenTime = Calendar.getInstance().getTime();
        String date = df.format(currenTime);
        ContentUriCarts contentCarts = new ContentUriCarts(getActivity());
        ContentValues cvCarts = new ContentValues();
        cvCarts.put("cart_id", hostCartId);
        cvCarts.put("cart_type", "0");
        cvCarts.put("creation_date", String.valueOf(tempPartyId));
        cvCarts.put("name", partyPojo.Host.FirstName + " - " + date);
        cvCarts.put("total", "0");
        cvCarts.put("buyerType", partyPojo.Host.MemberType);
        cvCarts.put("buyer", profile.subscriberId);
        cvCarts.put("type_order", Integer.valueOf(0));
        cvCarts.put("sincronized", Integer.valueOf(0));
        // extra_data carries the temporary party id as text, the same value stored in the cart's
        // party_id.
        cvCarts.put("extra_data", JsonExtraData.getJsonItems(getActivity(),
                null, String.valueOf(tempPartyId), hostCartId));
        cvCarts.put("is_host", Integer.valueOf(1));
        cvCarts.put("party_id", tempPartyId);
        contentCarts.insert(cvCarts);
    }

    /**
     * Overwrites an existing local row without changing its party_id. State 0 marks it
     * unsynchronized, so the next edit sends it as a new registration.
     */
    private void updateParty() throws LeapException {
        String partyHost = getPartyHost(mPartyId);
        PartyPojo partyPojoHost = gson.fromJson(partyHost,
                PartyPojo.class);
        PartyPojo partyPojo = partyInterface.getData();
        partyPojo.state = 0;
        partyPojo.hostCartId = partyPojoHost.hostCartId;
        StencilContentUri contentUri = new StencilContentUri(getActivity());
        ContentValues cv = new ContentValues();
        cv.put("name", partyPojo.PartyName);
        cv.put("host_name", partyPojo.Host.FirstName + " " + partyPojo.Host.LastName);
        cv.put("state", partyPojo.state);
        cv.put("json_data", getPartyJson(partyPojo));
        String subscriberId;
        Profile profile = null;

        // If reading the profile fails, an empty subscriber id is used, and the update is still
        // attempted with it.
        try {
            profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
            subscriberId = "";
        }
        getActivity().getContentResolver().update(
                contentUri.getPartiesUri(), cv, "subscriber_id=? AND party_id=?",
                new String[]{
                        subscriberId,
                        mPartyId,
                }
        );
    }

    private void showDialog(String title, String message, int option) {
        // The option value becomes the dialog id that comes back in onPositiveClick. The button
        // text is the sampler order button string.
        MyAlertDialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                option, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, title, message, getString(R.string.party_planning_created_sampler_order_button),
                null, null);
        showDialogOnTop(newFragment);
    }

    private void showDialog(String title, String message) {
        DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                DIALOG_CREATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message, getString(android.R.string.ok), getString(android.R.string.cancel), null);
        showDialogOnTop(newFragment);
    }

    /**
     * The "cart" fragment, when present, gets its action bar state reset before this fragment is
     * popped from the back stack.
     */
    private void backFragment() {
        CartFragment cartFragment = (CartFragment) getFragmentManager()
                .findFragmentByTag("cart");
        if (cartFragment != null) {
            cartFragment.showActionBar(false);
        }
        getFragmentManager().popBackStack();
    }

    @Override
    public void onPositiveClick(int id) {
        // Only the success dialog and the missing-data dialog react here; every other id only
        // closes.
        if (id == DIALOG_SAVE_PARTY_SUCCESSFUL) {
            // From the catalog, the id goes either to the save listener followed by a back step,
            // or to the cart's temporary cart followed by a pop. In both cases it is then stored
            // in CartPreferences.
            if (fromPartyCatalog) {
                if (onSavePartyListener != null) {
                    onSavePartyListener.onSaveParty();
                    backFragment();
                } else {
                    CartFragment cartFragment = (CartFragment) getFragmentManager()
                            .findFragmentByTag("cart");
                    if (cartFragment != null) {
                        cartFragment.showActionBar(false);
                        if (cartFragment.mTempCart != null) {
                            cartFragment.mTempCart.setPartyId(mPartyId);
                        }
                        cartFragment.closeFragment(false);
                    }
                    getFragmentManager().popBackStack();
                }
                CartPreferences.setPartyId(getContext(), mPartyId);
            } else {
                // Outside the catalog, the listener (if set) is called, but the cart hand-off and
                // the sampler order step below still run after it.
                if (onSavePartyListener != null) {
                    CartPreferences.setPartyId(getContext(), mPartyId);
                    onSavePartyListener.onSaveParty();
                    backFragment();
                }
                CartFragment cartFragment = (CartFragment) getFragmentManager()
                        .findFragmentByTag("cart");
                if (cartFragment != null) {
                    CartPreferences.setPartyId(getContext(), mPartyId);
                    cartFragment.showActionBar(false);
                    if (cartFragment.mTempCart != null) {
                        cartFragment.mTempCart.setPartyId(mPartyId);
                    }
                    cartFragment.closeFragment(false);
                }
                // The sampler order screen opens only when the network is reachable and the stored
                // status is not 0. An unsynchronized party, or one with no row, gets an
                // explanatory message instead.
                if (DeviceConnection.networkReachable()) {
                    int partyStatus = getPartyStatus(mPartyId);
                    if (partyStatus != 0) {
                        Intent intent = new Intent(getActivity(), PartySamplerOrderActivity.class);
                        Bundle bundle = new Bundle();
                        // Long.valueOf needs a numeric mPartyId. It throws if mPartyId is null or
                        // not a number.
                        bundle.putLong("partyId", Long.valueOf(mPartyId));
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
                    } else {
                        DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                                0, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_sampler_order_party_unsynchronized_dialog_message), getString(android.R.string.ok), null, null);
                        showDialogOnTop(newFragment);
                    }
                } else {
                    DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                            0, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_closing_not_connection_dialog_message), getString(android.R.string.ok), null, null);
                    showDialogOnTop(newFragment);
                }
            }

        } else if (id == NOT_EXIST_DATA) {
            // The required data is missing, so the form cannot be used and is closed.
            backFragment();
        }
    }

    /**
     * This method is used to process click on negative option choose in the dialog
     *
     * @param id, identifier of dialog. Currently, Dialog identifier is used to know which is the dialog.
     */
    @Override
    public void onNegativeClick(int id) {
        // Only DIALOG_CREATE_SAMPLE_ORDER replaces the screen with the parties orders list. The
        // listener and cart hand-off below run for every dialog id.
        if (id == DIALOG_CREATE_SAMPLE_ORDER) {
            Fragment fragment = new PartyPartiesOrdersFragment();
            ((MainActivity) getActivity()).replaceFragment(fragment);
        }
        if (onSavePartyListener != null) {
            CartPreferences.setPartyId(getContext(), mPartyId);
            onSavePartyListener.onSaveParty();
            backFragment();
        }
        CartFragment cartFragment = (CartFragment) getFragmentManager()
                .findFragmentByTag("cart");
        if (cartFragment != null) {
            CartPreferences.setPartyId(getContext(), mPartyId);
            cartFragment.showActionBar(false);
            if (cartFragment.mTempCart != null) {
                cartFragment.mTempCart.setPartyId(mPartyId);
            }
            cartFragment.closeFragment(false);
        }
    }

    @Override
    public void onHelpClick(int id) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent returningIntent) {
        super.onActivityResult(requestCode, resultCode, returningIntent);
        // Any result from the sampler order activity, whatever its result code, pops this
        // fragment.
        if (requestCode == ACTIVITY_REQUEST_CODE) {
            backFragment();
        }
    }

    private void proccessZipLookup(ZipLookup zipLookup) {

        // A non-empty ErrorCode shows the invalid-zip dialog (id 5). A reply with no Error is
        // treated as a result list.
        if (zipLookup.Error != null && !zipLookup.Error.ErrorCode.isEmpty()) {

            DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                    5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null,null);
            showDialogOnTop(newFragment);

        } else {
            // The list is final because the click handler below reads it. Each row shows
            // ZipBlock.toString(), as ArrayAdapter does by default.
            final List<ZipBlock> zipBlockList = zipLookup.ZipBlocks;

            if (zipBlockList.size() > 0) {

                ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(
                        getActivity(), android.R.layout.simple_dropdown_item_1line,
                        zipBlockList);

                AlertDialog listDialog = new AlertDialog.Builder(getActivity())
                        .setAdapter(adapterLeads,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The tapped row's index picks the block.
                                        // zipMailingLookup, set when the lookup was sent, decides
                                        // whether it fills billing or shipping, and that button
                                        // switches to "Clear".
                                        ZipBlock zipBlock = zipBlockList.get(which);
                                        if (zipMailingLookup) {
                                            partyInterface
                                                    .setBillingZipBlockData(zipBlock);

                                            lookupBillingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                                            lookupBillingZipButton.setTag("Clear");
                                        } else {
                                            partyInterface
                                                    .setShippingZipBlockData(zipBlock);

                                            lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                                            lookupShippingZipButton.setTag("Clear");
                                        }
                                        checkSaveButton();
                                    }
                                }).create();
                listDialog.show();
            } else {
                DialogFragment newFragment = MyAlertDialogFragment.newInstance(this,
                        5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null,null);
                showDialogOnTop(newFragment);
            }
        }
    }

    private void checkSaveButton() {
        // check(true, false) here only recolours Save. The Save click itself runs check(true,
        // true). This is called after view setup, after a member pick and after a zip pick,
        // because those change fields without the field listeners firing.
        boolean allGood = check(true, false);
        if (allGood) {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
        } else {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
        }
    }
}
