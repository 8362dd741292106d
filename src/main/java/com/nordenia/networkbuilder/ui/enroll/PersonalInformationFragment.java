/*
 * Drives the personal-information step of enrollment. On each resume it loads the enrollment
 * record from the navigation manager and hands it to the injected enrollInterface, which owns the
 * form fields. As fields become valid it turns the action-bar Next label white, and greys it
 * otherwise. Next runs local checks (purchase expiration, promoter password, required signatures,
 * check(true)) and then starts a chain of MessengerTask requests whose replies all return through
 * onResponse, dispatched by message type: address verification, optional sponsor validation, then
 * enrollee validation, which on success saves the record and moves to the next fragment. Member
 * search, lead lookup and zip lookup use the same request and reply path, and the fields data, the
 * two signature strings, zipMailingLookup and the button tags carry state from a click to its
 * later reply.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.EnrollPersonalInformationInterface;
import com.nordenia.networkbuilder.core.enroll.entity.Lead;
import com.nordenia.networkbuilder.core.enroll.entity.LookupLeads;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.JsonExtraData;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.partyplanning.core.entity.Error;
import com.nordenia.partyplanning.core.entity.PPValidateMember;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberResponse;
import com.nordenia.partyplanning.core.entity.responses.VerifyAddressesResponse;
import com.nordenia.partyplanning.ui.SearchMemberDialogFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own TaskListener, so every MessengerTask started here reports back to
 * onResponse; the message type string is the only link between a request and its handler, so a new
 * type must be added in both places.
 */
public class PersonalInformationFragment extends BaseFragment implements TaskListener, View.OnClickListener {

    public static final boolean DEBUG = false;
    /**
     * Tag values stored on mSearchButton that choose between starting a search and clearing the
     * chosen member; onClick reads the tag back through toString and Integer.valueOf, so the tag
     * must be an Integer or a string of digits.
     */
    public static final int TAG_SEARCH = 0;
    public static final int TAG_CLEAR = 1;
    private TextView mSearchText;
    private Button mSearchButton;
    /**
     * Kind codes passed to SignDialgoFragment.newInstance together with the current image (null if
     * none), telling the dialog which document is being signed.
     */
    public static final int SIGN_POLICE = 1;
    public static final int SIGN_TERMS = 2;

    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private EnrollPersonalInformationInterface enrollInterface;
    /**
     * Navigation manager taken from the fragment arguments in onViewCreated; it stores the
     * enrollment JSON between steps, supplies the title and builds the next fragment, so it must
     * be set before onResume reads it.
     */
    private NavegationManager emm;
    private String memberType;
    /**
     * Working copy of the enrollment record. onResume reloads it from emm, Next replaces it with
     * enrollInterface.getData(), and the address, member and enrollee response handlers read it,
     * so each reply works on the snapshot taken by the last Next press.
     */
    private EnrollPojo data;


    private Button signPolice;
    private Button signTerms;
    /**
     * Base64 image of the policies signature, null until the signature dialog accepts one; while
     * null the button keeps the sign label and Next can refuse to continue.
     */
    private String imagePoliceBase64;
    private String imageConditionBase64;
    private TextView rightButton;
    /**
     * Fields re-read from getValidates() on each resume; each gets listeners that recolour the
     * Next label.
     */
    private List<PopupEditText> validables;
    private Button lookupMailingZipButton;
    private Button lookupShippingZipButton;

    /**
     * Used by the member-search result list: the picked Consumer becomes the Consultant of a fresh
     * SubmitEnroll, and only that wrapper is passed to enrollInterface.setData.
     */
    SearchMemberDialogFragment.OnItemSelectedListener onItemListener = new SearchMemberDialogFragment.OnItemSelectedListener() {
        @Override
        public void onItemSelected(Consumer item) {
            SubmitEnroll submitEnroll = new SubmitEnroll();
            submitEnroll.Consultant = item;
            enrollInterface.setData(submitEnroll);
        }
    };

    /**
     * Same wrapping as onItemListener, but for the search dialog opened from mSearchText, which
     * anonymous users see instead of the search button.
     */
    com.nordenia.shopfactor.settings.SearchMemberDialogFragment.SearchMemberListener searchMemberListener = new com.nordenia.shopfactor.settings.SearchMemberDialogFragment.SearchMemberListener() {

        @Override
        public void onResultMember(Consumer customer) {
            SubmitEnroll submitEnroll = new SubmitEnroll();
            submitEnroll.Consultant = customer;
            enrollInterface.setData(submitEnroll);
        }
    };

    @Inject
    private MobileLibraryManager mMobileLibraryManager;
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    /**
     * Returns the view's on-screen bounds, or null when the view is null or getLocationOnScreen
     * throws a NullPointerException. Example: a view at screen position (40, 300) that is 200 wide
     * and 60 tall gives left 40, top 300, right 240, bottom 360.
     */
    public static Rect locateView(View v) {
        Rect loc = null;
        int[] loc_int = new int[2];
        if (v == null) return loc;
        try {
            v.getLocationOnScreen(loc_int);
        } catch (NullPointerException npe) {
            return loc;
        }
        loc = new Rect();
        loc.left = loc_int[0];
        loc.top = loc_int[1];
        loc.right = loc.left + v.getWidth();
        loc.bottom = loc.top + v.getHeight();
        return loc;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.stencil__fragment_enroll_personal_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTotalsHelper.onViewCreated(view, savedInstanceState);

        mSearchText = (TextView) view.findViewById(R.id.stencil__enroll_personal_search);
        mSearchButton = (Button) view.findViewById(R.id.stencil__enroll_personal_search_btn);

        // Anonymous users get the tappable search text and no search button; signed-in users get
        // the search button in search mode and the text is hidden.
        if (mSearchText != null) {
            mSearchText.setOnClickListener(this);
            if (!authenticatorService.isAnonymousUser()) {
                mSearchText.setVisibility(View.GONE);
            } else {
                mSearchText.setVisibility(View.VISIBLE);
                mSearchButton.setVisibility(View.GONE);
            }
        }

        if (mSearchButton != null) {
            mSearchButton.setOnClickListener(this);
            if (!authenticatorService.isAnonymousUser()) {
                mSearchButton.setVisibility(View.VISIBLE);
                mSearchButton.setTag(TAG_SEARCH);
            } else {
                mSearchButton.setVisibility(View.GONE);
            }
        }

        signPolice = (Button) view.findViewById(R.id.networkbuilder__enroll_sign);
        // The listener is attached whenever the button exists. Next asks for a
        // policies signature only while the button is shown.
        if (signPolice != null) {
            signPolice.setOnClickListener(this);
            // The signature strings live on the fragment instance, so when the view is rebuilt the
            // button shows the resign label if a signature was already captured.
            if (imagePoliceBase64 == null) {
                signPolice.setText(view.getResources().getString(R.string.stencil__enroll_sign));
            } else {
                signPolice.setText(view.getResources().getString(R.string.stencil__enroll_resign));
            }
        }

        signTerms = (Button) view.findViewById(R.id.networkbuilder__enroll_sign_term);
        if (signTerms != null) {
            signTerms.setOnClickListener(this);
            if (imageConditionBase64 == null) {
                signTerms.setText(view.getResources().getString(R.string.stencil__enroll_sign));
            } else {
                signTerms.setText(view.getResources().getString(R.string.stencil__enroll_resign));
            }
        }

        // getArguments() must be non-null and carry both keys; memberType must be present because
        // Next calls equals on it.
        emm = getArguments().getParcelable("NavegationManager_ARG_KEY");
        memberType = getArguments().getString("MemberType");
        lookupMailingZipButton = (Button) view.findViewById(R.id.stencil__enroll_mailing_lookup_zip);
        // Zip lookup is wired only when Utils.hasPP is true; otherwise the buttons get no listener
        // and no "Lookup" tag, so the zip branches of onClick are never reached.
        if (lookupMailingZipButton != null && Utils.hasPP(getActivity())) {
            lookupMailingZipButton.setOnClickListener(this);
            // The tag is a string literal and onClick compares it with == against the same
            // literal, which matches because identical literals are one shared String object; a
            // tag built at runtime would not match.
            lookupMailingZipButton.setTag("Lookup");
        }
        lookupShippingZipButton = (Button) view.findViewById(R.id.stencil__enroll_shipping_lookup_zip);
        if (lookupShippingZipButton != null && Utils.hasPP(getActivity())) {
            lookupShippingZipButton.setOnClickListener(this);
            lookupShippingZipButton.setTag("Lookup");
        }

        Button lookupPopupButton = (Button) view.findViewById(R.id.networkbuilder__enroll_lookup_leads);
        if (lookupPopupButton != null) {
            lookupPopupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject lookupLeadsJS = new JSONObject();
                        // The request carries only the sponsor id; the reply comes back as
                        // "LookupLeads" or "PPLookupLeads", and both are routed to
                        // proccessLookupLeads.
                        lookupLeadsJS.put("SponsorId", enrollInterface.getSponsorId());
                        // With Utils.hasPP the party-planning message is always used; otherwise
                        // the usePartyPlanningMessages flag picks between the two types.
                        if (Utils.hasPP(getActivity())) {
                            MessengerTask.execute(getActivity(), PersonalInformationFragment.this, lookupLeadsJS, "PPLookupLeads");
                        } else {
                            MessengerTask.execute(getActivity(), PersonalInformationFragment.this, lookupLeadsJS, usePartyPlanningMessages ? "PPLookupLeads" : "LookupLeads");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Called last so the interface sees the inflated view and the memberType just read from
        // the arguments.
        enrollInterface.onViewCreated(view, memberType, false);
    }

    /**
     * Records which zip button started the pending lookup so showPopUp writes the chosen block to
     * the mailing or shipping fields; a second lookup started before the first reply overwrites
     * it.
     */
    private boolean zipMailingLookup = false;

    @Override
    public void onClick(View view) {
        if (view == signPolice) {
            FragmentManager fm = getFragmentManager();
            // Each sign dialog gets only the listener for its own document and a null for the
            // other, so accepting a policies signature cannot overwrite the terms image, and the
            // reverse holds too.
            SignDialgoFragment signDialogFragment = SignDialgoFragment.newInstance(imagePoliceBase64, SIGN_POLICE);
            signDialogFragment.setListenerPolice(signaturePoliceDialogListener);
            signDialogFragment.setListenerCondition(null);
            signDialogFragment.show(fm, "fragment_sign");
        } else if (view == signTerms) {
            FragmentManager fm = getFragmentManager();
            SignDialgoFragment signDialogFragment = SignDialgoFragment.newInstance(imageConditionBase64, SIGN_TERMS);
            signDialogFragment.setListenerCondition(signatureConditionDialogListener);
            signDialogFragment.setListenerPolice(null);
            signDialogFragment.show(fm, "fragment_sign");
        } else if (view == lookupShippingZipButton) {
            if (lookupShippingZipButton.getTag() == ("Lookup")) {
                String zipCode = enrollInterface.getShippingZip();
                // Five characters is the minimum sent: "1234" shows the invalid-zip alert, while
                // "12345" or "12345-6789" starts a PPZipLookup request. getShippingZip must not
                // return null here.
                if (zipCode.length() >= 5) {
                    // Set before the request so the popup built from the reply fills the shipping
                    // fields.
                    zipMailingLookup = false;
                    try {
                        JSONObject lookupZipJS = new JSONObject();
                        lookupZipJS.put("Zip", zipCode);
                        MessengerTask.execute(getActivity(), this, lookupZipJS, "PPZipLookup");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            } else if (lookupShippingZipButton.getTag() == ("Clear")) {
                lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                lookupShippingZipButton.setTag("Lookup");
                enrollInterface.clearShippingZip();
            }
        } else if (view == lookupMailingZipButton) {
            if (lookupMailingZipButton.getTag() == ("Lookup")) {
                String zipCode = enrollInterface.getMailingZip();
                if (zipCode.length() >= 5) {
                    // True routes the popup choice to the mailing fields.
                    zipMailingLookup = true;
                    try {
                        JSONObject lookupZipJS = new JSONObject();
                        lookupZipJS.put("Zip", zipCode);
                        MessengerTask.execute(getActivity(), this, lookupZipJS, "PPZipLookup");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            } else if (lookupMailingZipButton.getTag() == ("Clear")) {
                lookupMailingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                lookupMailingZipButton.setTag("Lookup");
                enrollInterface.clearMailingZip();
            }
        } else if (view == mSearchText) {
            FragmentManager fm = getFragmentManager();
            com.nordenia.shopfactor.settings.SearchMemberDialogFragment searchMemberDialogFragment = com.nordenia.shopfactor.settings.SearchMemberDialogFragment.newInstance();
            searchMemberDialogFragment.setSearchMemberListener(searchMemberListener);
            searchMemberDialogFragment.show(fm, "fragment_pin");
        } else if (view == mSearchButton) {
            // The tag is parsed back to an int, so the Integer set in onViewCreated or clearMember
            // is compared by value here.
            if (Integer.valueOf(mSearchButton.getTag().toString()) == TAG_SEARCH) {
                searchMember();
            } else if (Integer.valueOf(mSearchButton.getTag().toString()) == TAG_CLEAR) {
                clearMember();
            }
        }
    }

    /**
     * Sends a PPSearchMember request when the form holds a first or last name, else shows the
     * search-criteria alert; a LeapException from getData is only logged and nothing is sent. The
     * reply is handled by processSearchMember.
     */
    private void searchMember() {
        try {
            final EnrollPojo orderPojo = enrollInterface.getData();
            if (isValidSearchMember(orderPojo)) {
                MessengerTask.execute(getActivity(), PersonalInformationFragment.this, getSearchMemberJson(orderPojo), "PPSearchMember");
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ALERT, null, getString(R.string.cash_carry_criteria_search), getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }

    }

    /**
     * At least one name must be non-empty: FirstName "" with LastName "Lee" passes, while both
     * null or both "" fail. submitEnroll and Consultant must be non-null.
     */
    private boolean isValidSearchMember(EnrollPojo orderPojo) {
        return (orderPojo.submitEnroll.Consultant.FirstName != null && orderPojo.submitEnroll.Consultant.FirstName.length() > 0) || (orderPojo.submitEnroll.Consultant.LastName != null && orderPojo.submitEnroll.Consultant.LastName.length() > 0);
    }

    /**
     * Builds the search body from the current member id and the typed names, always with
     * MemberType "Customer". A JSONException leaves the object partly filled, and it is still
     * returned.
     */
    private JSONObject getSearchMemberJson(EnrollPojo orderPojo) {
        String corporateID = Utils.getCurrentMemberId(getActivity(), mMobileLibraryManager);

        JSONObject memberJS = new JSONObject();
        Consumer customer = orderPojo.submitEnroll.Consultant;

        try {
            memberJS.put("CorporateId", corporateID);
            memberJS.put("MemberType", "Customer");
            memberJS.put("FirstName", customer.FirstName);
            memberJS.put("LastName", customer.LastName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return memberJS;
    }

    /**
     * Puts the search button back in search mode, clears the form through the interface and greys
     * Next; rightButton is set in onResume, so this relies on that having run.
     */
    private void clearMember() {
        mSearchButton.setText(getResources().getString(R.string.search_customer));
        mSearchButton.setTag(TAG_SEARCH);
        enrollInterface.clearFields();
        rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The record is reloaded from emm on each resume, replacing any in-memory data; the stored
        // JSON must parse to a non-null EnrollPojo, whose totals feed the totals helper.
        data = gson.fromJson(emm.getJsonData(getActivity()), EnrollPojo.class);
        enrollInterface.setData(data);
        mTotalsHelper.mTotals = data.totals;
        mTotalsHelper.updateTotals(TotalsHelper.ENROLL);

        drawActionBar();
        // rightButton is looked up after drawActionBar has set up the custom bar, and is the Next
        // label whose colour signals readiness.
        rightButton = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.actionbar_right);
        validables = getValidates();
        for (PopupEditText popupEditText : validables) {
            // Both this listener and the text watcher below recompute validity over the whole
            // getValidates() list, not just the changed field: white when every field passes, grey
            // otherwise.
            popupEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (ValidatorUtils.isValidateFields(getValidates())) {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
                    } else {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
                    }
                }
            });


            popupEditText.addTextChangedListener(new TextWatcher() {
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
        // The starting colour comes from check(true, false) rather than the field validator, so
        // the label is set before any field changes.
        if (check(true, false)) {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
        } else {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
        }

    }

    private void drawActionBar() {
        // The title comes from the navigation manager for this fragment and is used for both the
        // window title and the custom action bar.
        String title = emm.getFragmentTitle(this);

        getActivity().setTitle(title);

        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters here: an expired purchase stops everything, a Promoter with an
                // invalid password sees the mismatch alert, then missing signatures are reported,
                // and only after check(true) passes is the form copied and sent.
                boolean passwordMismatch = false;
                if (authenticatorService.validatePurchaseExpiration()) {
                    BaseFragmentActivity.notifyPurchase();
                } else {

                    if (memberType.equals("Promoter") && !enrollInterface.hasValidPassword()) {
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(PersonalInformationFragment.this, null, getString(R.string.password_mismatch));
                        showDialogOnTop(dialog);
                        passwordMismatch = true;
                    }
                    if (!passwordMismatch) {
                        // && binds tighter than ||, so this reads as (terms button exists and
                        // unsigned) or (policies button exists, is shown and unsigned); the terms
                        // side does not look at visibility. When both signatures are missing the
                        // policies message wins, so the user fixes one at a time.
                        if (signTerms != null && imageConditionBase64 == null || signPolice != null && signPolice.isShown() && imagePoliceBase64 == null) {
                            if (imagePoliceBase64 == null && signPolice != null && signPolice.isShown()) {
                                DialogFragment dialog = MyAlertDialogFragment.newInstance(PersonalInformationFragment.this, null, "Please sign Policies and Procedures");
                                showDialogOnTop(dialog);
                            } else if (imageConditionBase64 == null) {
                                DialogFragment dialog = MyAlertDialogFragment.newInstance(PersonalInformationFragment.this, null, "Please sign Terms and Conditions");
                                showDialogOnTop(dialog);
                            }
                        } else {
                            if (check(true)) {
                                // fillAddress runs before getData, so the snapshot stored in data
                                // is taken after it; the signature images are then copied onto
                                // that snapshot, which the later response handlers read and
                                // finally save.
                                enrollInterface.fillAddress();
                                try {
                                    data = enrollInterface.getData();
                                    if (imagePoliceBase64 != null) {
                                        data.submitEnroll.Consultant.Signatures.PoliciesProcedures = imagePoliceBase64;
                                    }
                                    if (imageConditionBase64 != null) {
                                        data.submitEnroll.Consultant.Signatures.TermsConditions = imageConditionBase64;
                                    }
                                    // With Utils.hasPP the chain starts at address verification
                                    // (PPVerifyAddress); otherwise it goes straight to enrollee
                                    // validation, always as "PPValidateEnrollee" here, sending the
                                    // serialized validateEnrollee part of the record.
                                    if (Utils.hasPP(getActivity())) {
                                        MessengerTask.execute(getActivity(), PersonalInformationFragment.this, JsonExtraData.getJsonAddress(data), "PPVerifyAddress");
                                    } else {
                                        MessengerTask.execute(getActivity(), PersonalInformationFragment.this, gson.toJson(data.validateEnrollee), "PPValidateEnrollee");
                                    }
                                } catch (LeapException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }, getActivity());
    }

    private SignDialgoFragment.SignaturePoliceDialogListener signaturePoliceDialogListener = new SignDialgoFragment.SignaturePoliceDialogListener() {
        @Override
        public void onAcceptClick(String imageBase64) {
            imagePoliceBase64 = imageBase64;
            if (imageBase64 == null) {
                signPolice.setText(getResources().getString(R.string.stencil__enroll_sign));
            } else {
                signPolice.setText(getResources().getString(R.string.stencil__enroll_resign));
            }
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (!isTablet) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    };

    private SignDialgoFragment.SignatureConditionDialogListener signatureConditionDialogListener = new SignDialgoFragment.SignatureConditionDialogListener() {
        @Override
        public void onAcceptClick(String imageBase64) {
            imageConditionBase64 = imageBase64;
            if (imageBase64 == null) {
                signTerms.setText(getResources().getString(R.string.stencil__enroll_sign));
            } else {
                signTerms.setText(getResources().getString(R.string.stencil__enroll_resign));
            }
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (!isTablet) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    };


    /**
     * Extracts the "SubmitEnroll" object from the stored enrollment JSON; without that key it
     * parses "{}" into an empty SubmitEnroll, and malformed JSON also yields a new empty one after
     * logging.
     */
    private SubmitEnroll getSubmitEnrollFromJson() {
        String jsonData = emm.getJsonData(getActivity());
        SubmitEnroll enroll;
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            String submit = "{}";
            if (jsonObj.has("SubmitEnroll")) {
                submit = jsonObj.getJSONObject("SubmitEnroll").toString();
            }
            enroll = gson.fromJson(submit, SubmitEnroll.class);
        } catch (JSONException e) {
            e.printStackTrace();
            enroll = new SubmitEnroll();
        }
        return enroll;
    }

    /**
     * Final step of the Next chain. Address results are applied first and can stop it; then a
     * Qualified reply with a null or empty ErrorCode saves data as JSON through emm and pushes the
     * next fragment. Examples: Qualified false with ErrorCode "" shows an alert, Qualified false
     * with ErrorCode null shows nothing, and Qualified true with "E1" shows an alert.
     * ResponseStatus must be non-null.
     */
    private void proccessValidateEnrollResponse(ValidateAddressResponse response) {
        boolean validAddress = true;

        if (response.ResultAddr != null && response.ResultAddr.size() > 0) {
            validAddress = processAddress(response.ResultAddr);
        }

        if (validAddress) {
            if (response.Qualified && (response.ResponseStatus.ErrorCode == null || response.ResponseStatus.ErrorCode.isEmpty())) {
                String jsonData = gson.toJson(data);
                // Saving before navigation lets the next step read this step's data from emm.
                emm.setJsonData(getActivity(), jsonData);
                Fragment fragment = emm.next(PersonalInformationFragment.this, getArguments());
                ((MainActivity) getActivity()).addFragment2(fragment);
            } else if (response.ResponseStatus.ErrorCode != null) {
                Error error = new Error();
                error.ErrorCode = response.ResponseStatus.ErrorCode;
                error.Message = response.ResponseStatus.Message;
                String title = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(error, title, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Reads at most two results. With exactly one, a corrected ShipAddress fills both the ship and
     * mail forms. With two or more, only the entry at index 1 is read, filling ship or mail by its
     * Id, and entries from index 2 on are ignored. An "Invalid" status on a read entry shows an
     * alert and makes the result false; a null or empty list returns true. Id must be non-null
     * when an Address is present.
     */
    private boolean processAddress(List<ResultAddr> resultAddr) {
        boolean firstOk = true;
        boolean secondOk = true;


        if (resultAddr != null && resultAddr.size() == 1) {
            ResultAddr firstAddressResult = resultAddr.get(0);
            boolean addressIsnull = firstAddressResult.Address == null;
            if (!addressIsnull) {
                Address correctedAddress = firstAddressResult.Address;
                if (firstAddressResult.Id.equals("ShipAddress")) {
                    enrollInterface.fillShipAddress(correctedAddress);
                    enrollInterface.fillMailAddress(correctedAddress);
                }
            }

            addressIsnull = firstAddressResult.ValidationStatus == null;
            if (!addressIsnull) {
                String firstAddressStatus = firstAddressResult.ValidationStatus;
                if (firstAddressStatus.equals("Invalid")) {
                    String firstAddressId = firstAddressResult.Id;
                    firstOk = false;
                    String firstAddressErrorCode = firstAddressResult.ErrorCode;
                    String firstAddressMessage = firstAddressResult.Message;
                    // The alert uses the result Id as its title and joins code and message with a
                    // dash, e.g. "E42-Street not found".
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, firstAddressId, firstAddressErrorCode + "-" + firstAddressMessage, getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            }
        }

        if (resultAddr != null && resultAddr.size() > 1) {
            ResultAddr secondAddressResult = resultAddr.get(1);
            boolean addressIsnull = secondAddressResult.Address == null;
            if (!addressIsnull) {
                Address correctedAddress = secondAddressResult.Address;
                if (secondAddressResult.Id.equals("ShipAddress")) {
                    enrollInterface.fillShipAddress(correctedAddress);
                } else {
                    enrollInterface.fillMailAddress(correctedAddress);
                }
            }

            addressIsnull = secondAddressResult.ValidationStatus == null;
            if (!addressIsnull) {
                String secondAddressStatus = secondAddressResult.ValidationStatus;
                if (secondAddressStatus.equals("Invalid")) {
                    String secondAddressId = secondAddressResult.Id;
                    secondOk = false;
                    Error error = new Error();
                    error.ErrorCode = secondAddressResult.ErrorCode;
                    error.Message = secondAddressResult.Message;
                    String errorTitle = getString(R.string.stencil__dialog_alert_title);
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle, getString(android.R.string.ok));
                    showDialogOnTop(dialog);
                }
            }
        }
        return firstOk && secondOk;
    }

    /**
     * An empty list shows nothing. Leads are sorted in place by first name followed by last name,
     * ignoring case, so "annLee" sorts before "BobRay"; a null name part concatenates as "null".
     * Rows show each Lead's toString, and the tapped lead is passed to
     * enrollInterface.setLeadData. leadsList must be non-null.
     */
    private void proccessLookupLeads(final List<Lead> leadsList) {
        if (leadsList.size() > 0) {
            Collections.sort(leadsList, new Comparator<Lead>() {
                @Override
                public int compare(Lead lhs, Lead rhs) {
                    String lhsName = lhs.FirstName + lhs.LastName;
                    String rhsName = rhs.FirstName + rhs.LastName;
                    return lhsName.compareToIgnoreCase(rhsName);
                }
            });
            ArrayAdapter<Lead> adapterLeads = new ArrayAdapter<Lead>(getActivity(), android.R.layout.simple_dropdown_item_1line, leadsList);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setAdapter(adapterLeads, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Lead value = leadsList.get(which);
                            enrollInterface.setLeadData(value);
                        }
                    }).create();
            dialog.show();
        }
    }

    /**
     * An error with a non-empty code and an empty block list both show the same invalid-zip info
     * alert; otherwise the blocks are offered in a popup. Error.ErrorCode must be non-null when
     * Error is set, and ZipBlocks must be non-null.
     */
    private void proccessZipLookup(ZipLookup zipLookup) {
        if (zipLookup.Error != null && !zipLookup.Error.ErrorCode.isEmpty()) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else {
            final List<ZipBlock> zipBlockList = zipLookup.ZipBlocks;
            if (zipBlockList.size() > 0) {
                showPopUp(zipBlockList);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Shows the zip blocks in a focusable popup list. A background drawable is set so that, with
     * focus, touching outside dismisses the popup. Picking a block writes it to the fields chosen
     * by zipMailingLookup, switches that button to Clear mode and closes the popup.
     */
    private void showPopUp(final List<ZipBlock> zipBlockList) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        View layout1 = layoutInflater.inflate(R.layout.stencil__dialogfragment_states, null);
        final PopupWindow changeStatusPopUp = new PopupWindow(getContext());
        changeStatusPopUp.setContentView(layout1);
        changeStatusPopUp.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        changeStatusPopUp.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        changeStatusPopUp.setFocusable(true);
        changeStatusPopUp.setBackgroundDrawable(new BitmapDrawable());

        ArrayAdapter<ZipBlock> adapterCountries = new ArrayAdapter<ZipBlock>(
                getContext(), R.layout.popup_item_zip, zipBlockList);

        ListView mListViewStates = (ListView) layout1.findViewById(R.id.lv_states);
        mListViewStates.setAdapter(adapterCountries);

        mListViewStates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final ZipBlock value = zipBlockList.get(position);
                if (zipMailingLookup) {
                    enrollInterface.setMailingZipBlockData(value);
                    lookupMailingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                    lookupMailingZipButton.setTag("Clear");
                } else {
                    enrollInterface.setShippingZipBlockData(value);
                    lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                    lookupShippingZipButton.setTag("Clear");
                }

                changeStatusPopUp.dismiss();
            }
        });
        // The popup is always anchored under the mailing lookup button, for shipping lookups too:
        // with that button at bounds (40, 300, 240, 360) the popup's top-left corner sits at (40,
        // 360).
        Rect location = locateView(lookupMailingZipButton);
        changeStatusPopUp.showAtLocation(lookupMailingZipButton, Gravity.TOP | Gravity.LEFT, location.left, location.bottom);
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
    public void onError(String messageType, Exception e) {

    }

    @Override
    public void onResponse(String messageType, String msg) {
        // Routes each reply by the message type given when its task was started, and gson turns
        // the body into the matching response class. The search-member check is a separate if, but
        // its type differs from all the others, so at most one handler runs per reply.
        if ("PPVerifyAddress".equals(messageType)) {
            processAddressVerification(gson.fromJson(msg, VerifyAddressesResponse.class));
        } else if ("ValidateEnrollee".equals(messageType) || "PPValidateEnrollee".equals(messageType)) {
            proccessValidateEnrollResponse(gson.fromJson(msg, ValidateAddressResponse.class));
        } else if ("LookupLeads".equals(messageType) || "PPLookupLeads".equals(messageType)) {
            proccessLookupLeads(gson.fromJson(msg, LookupLeads.class).Leads);
        } else if ("PPZipLookup".equals(messageType)) {
            proccessZipLookup(gson.fromJson(msg, ZipLookup.class));
        } else if ("PPValidateMember".equals(messageType)) {
            processMemberValidation(gson.fromJson(msg, PPValidateMember.class));
        }

        if ("PPSearchMember".equals(messageType)) {
            processSearchMember(gson.fromJson(msg, SearchMemberResponse.class));
        }
    }

    /**
     * With at least one member the result list dialog opens and a pick goes through
     * onItemListener; a null or empty list shows the customer-not-found error.
     */
    private void processSearchMember(SearchMemberResponse jsonResult) {
        if (jsonResult.Members != null && jsonResult.Members.size() > 0) {
            SearchMemberDialogFragment df = SearchMemberDialogFragment.newInstance(jsonResult);
            df.setListener(onItemListener);
            df.show(getFragmentManager(), SearchMemberDialogFragment.TAG);
        } else {
            String messageError = getResources().getString(R.string.stencil__myorder_order_customer_not_found);
            MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error)
                    , messageError, getString(android.R.string.ok), null, null);
            showDialogOnTop(myAlertDialogFragment);
        }
    }

    /**
     * Runs after PPVerifyAddress. A null reply shows the generic error, and a Result on the ship
     * or bill address is treated as an error, with the ship one reported when both exist.
     * Otherwise the sponsor is validated first unless SponsorID is null or "1", in which case
     * enrollee validation is sent directly. Example: SponsorID "2045" sends PPValidateMember,
     * while "1" goes straight to enrollee validation. Addresses and both address entries must be
     * non-null.
     */
    private void processAddressVerification(VerifyAddressesResponse response) {

        Error error = new Error();
        if (response == null) {
            error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
            error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else if (response.Addresses.ShipAddress.Result != null || response.Addresses.BillAddress.Result != null) {
            if (response.Addresses.ShipAddress.Result != null) {
                error.ErrorCode = response.Addresses.ShipAddress.Result.ErrorCode;
                error.Message = response.Addresses.ShipAddress.Result.Message;
            } else {
                error.ErrorCode = response.Addresses.BillAddress.Result.ErrorCode;
                error.Message = response.Addresses.BillAddress.Result.Message;
            }
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else {
            if (data.validateEnrollee.Consultant.SponsorID != null && !data.validateEnrollee.Consultant.SponsorID.equals("1")) {
                validateMember();
            } else {
                MessengerTask.execute(getActivity(), this, gson.toJson(data.validateEnrollee), usePartyPlanningMessages ? "PPValidateEnrollee" : "ValidateEnrollee");
            }
        }
    }

    /**
     * Reply to validateMember: null shows the generic error, and an Error with a non-empty code
     * shows that error. Anything else continues to enrollee validation with the current data.
     * Error.ErrorCode must be non-null when Error is set.
     */
    private void processMemberValidation(PPValidateMember validateMemberResponse) {
        if (validateMemberResponse == null) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, "Error", getString(R.string.stencil__dialog_error_iep_message_11000), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else if (validateMemberResponse.Error != null && !validateMemberResponse.Error.ErrorCode.isEmpty()) {
            Error error = new Error();
            error.ErrorCode = validateMemberResponse.Error.ErrorCode;
            error.Message = validateMemberResponse.Error.Message;
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else {
            MessengerTask.execute(getActivity(), this, gson.toJson(data.validateEnrollee), usePartyPlanningMessages ? "PPValidateEnrollee" : "ValidateEnrollee");
        }
    }

    /**
     * Sends the sponsor id as MemberId; the reply reaches processMemberValidation through
     * onResponse.
     */
    private void validateMember() {
        JSONObject jsonObject = new JSONObject();
        try {
            String memberId = data.validateEnrollee.Consultant.SponsorID;
            jsonObject.put("MemberId", memberId);
            MessengerTask.execute(getActivity(), this, jsonObject.toString(), "PPValidateMember");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
