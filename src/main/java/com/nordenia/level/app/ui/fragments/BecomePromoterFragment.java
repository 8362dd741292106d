/*
 * Shows a form that turns the current customer account into a promoter account. When the view is
 * created, it reads the profile's AnonymousUserInfo extension to prefill the username, account
 * name and id, and takes the sponsor from the ShopfactorBeneficiaries extension when that has
 * entries. onClick checks the fields, the PIN match and the acceptance box, then builds a request
 * from the stored profile plus the typed password, phone and PIN, and sends it as
 * "PPBecomeAPromoter". A reply carrying an error message is shown in a dialog; otherwise a
 * LogoutTask is started.
 */
package com.nordenia.level.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.deeplink.entity.Beneficiaries;
import com.nordenia.deeplink.entity.Beneficiary;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
import com.nordenia.level.app.asynctask.LogoutTask;
import com.nordenia.level.app.entity.ExtensionProfileVO;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.HashMap;
import java.util.Locale;

public class BecomePromoterFragment extends BaseFragment implements TaskListener, View.OnClickListener {
    /**
     * Request id shared by every error alert on this screen.
     */
    private static final int ALERT_ERROR_STAY = 11;
    private PopupEditText mTxtSponsor;
    private PopupEditText mTxtPin;
    private PopupEditText mTxtPinConfirm;
    private PopupEditText mTxtPhone;
    private PopupEditText mTxtPassword;

    @Inject protected MobileLibraryManager mobileLibraryManager;
    @Inject private AuthenticatorService authenticatorModule;

    private CheckBox acceptCondition;
    private TextView acceptConditionText;

    /**
     * Stays null when the profile has no AnonymousUserInfo extension or loading fails, and
     * becomeToPromoter then returns without sending.
     */
    private ExtensionProfileVO extensionProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_become_promoter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title = getString(R.string.stencil__item_become_promoter);
        // Passes this fragment, which implements View.OnClickListener, together with the OK label.
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__ok), this, getActivity());
        mTxtSponsor = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_sponsor);
        // These three views are local because they are only filled once, from the profile below.
        PopupEditText mTxtCustomerAccount = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_account);
        TextView mTxtCustomerAccountId = (TextView) view.findViewById(R.id.stencil__txt_customer_account_id);
        PopupEditText mTxtUsername = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_username);
        mTxtPassword = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_password);
        mTxtPin = (PopupEditText) view.findViewById(R.id.stencil__txt_promoter_pin);
        mTxtPinConfirm = (PopupEditText) view.findViewById(R.id.stencil__txt_promoter_confirm_pin);
        mTxtPhone = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_phone);
        acceptCondition = (CheckBox) view.findViewById(R.id.stencil__check_accept_condition);
        acceptConditionText = (TextView) view.findViewById(R.id.stencil__txt_accept_condition);

        SpannableStringBuilder ssb = new SpannableStringBuilder(acceptConditionText.getText().toString());
        // Makes part of the acceptance text a link that opens the bundled policies HTML in
        // ViewerActivity.
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ViewerActivity.class);
                Uri uri = Uri.parse("file:///android_asset/policies_and_procedures.html");
                intent.setData(uri);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Paints the link text blue with no underline.
                super.updateDrawState(ds);
                int color = ContextCompat.getColor(getActivity(), R.color.stencil__blue);
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };
        // span offsets of the policies link within each localized text
        String language = Locale.getDefault().getLanguage().toUpperCase();
        // Any other language leaves the text without a link. If a translation is shorter than the
        // end offset, setSpan throws; for English the link covers characters 51 through 72, since
        // the end is exclusive.
        if (language.equals("EN")) {
            ssb.setSpan(clickableSpan, 51, 73, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (language.equals("FR")) {
            ssb.setSpan(clickableSpan, 25, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (language.equals("ES")) {
            ssb.setSpan(clickableSpan, 40, 67, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        acceptConditionText.setText(ssb);
        acceptConditionText.setMovementMethod(LinkMovementMethod.getInstance());
        // Clears the tap highlight that LinkMovementMethod would otherwise draw over the link.
        acceptConditionText.setHighlightColor(Color.TRANSPARENT);
        acceptConditionText.requestFocus();

        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO extensionVO = authenticatorModule.getExtension(profile, "AnonymousUserInfo");
            extensionProfile = extensionVO == null ? null : gson.fromJson(extensionVO.getValue(), ExtensionProfileVO.class);
            if (extensionProfile != null) {
                ExtensionVO shopFactorBeneficiaries = authenticatorModule.getExtension(profile, "ShopfactorBeneficiaries");
                // A missing beneficiaries extension is created with a null value, so it parses to
                // nothing and the map stays empty.
                if (shopFactorBeneficiaries == null) {
                    shopFactorBeneficiaries = authenticatorModule.createExtension("ShopfactorBeneficiaries", "String", null);
                }
                HashMap<String, Beneficiary> beneficiaries = new HashMap<>();
                if (shopFactorBeneficiaries != null) {
                    String jsonBeneficiaries = shopFactorBeneficiaries.getValue();
                    if (jsonBeneficiaries != null) {
                        // Beneficiaries is assignable to this HashMap, so the parsed JSON object
                        // is used directly as the map.
                        beneficiaries = gson.fromJson(jsonBeneficiaries, Beneficiaries.class);
                    }
                }
                if (!beneficiaries.isEmpty()) {
                    // Only one beneficiary is used, taken from HashMap iteration, whose order is
                    // unspecified when there are several.
                    Beneficiary b = beneficiaries.values().iterator().next();
                    // A Customer beneficiary supplies its sponsor's full name; any other type
                    // supplies its own first and last name. Here b.type must be non-null.
                    if (b.type.equals("Customer")) {
                        mTxtSponsor.setText(b.sponsorFullName);
                    } else {
                        mTxtSponsor.setText(b.firstName + " " + b.lastName);
                    }
                } else {
                    mTxtSponsor.setText(extensionProfile.SponsorFullName);
                }

                mTxtUsername.setText(extensionProfile.Username);
                mTxtCustomerAccount.setText(getString(R.string.stencil__customer_account, extensionProfile.FirstName + " " + extensionProfile.LastName));
                mTxtCustomerAccountId.setText(getString(R.string.stencil__customer_account_id, extensionProfile.CustomerId));
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    /**
     * MemberId comes from the stored UserId, and the sponsor, name and email come from the stored
     * profile. Only the password, phone and PIN come from the form.
     */
    private void becomeToPromoter() {
        if (extensionProfile == null) {
            return;
        }
        ExtensionProfileVO profileVO = new ExtensionProfileVO();
        profileVO.MemberId = extensionProfile.UserId;
        profileVO.FirstName = extensionProfile.FirstName;
        profileVO.LastName = extensionProfile.LastName;
        profileVO.Username = extensionProfile.Username;
        profileVO.Password = mTxtPassword.getText().toString();
        profileVO.Email = extensionProfile.Email;
        profileVO.Phone = mTxtPhone.getText().toString();
        profileVO.SponsorId = extensionProfile.SponsorId;
        profileVO.Pin = mTxtPin.getText().toString();

        String jsonUserInfo = gson.toJson(profileVO);
        MessengerTask.execute(getActivity(), this, jsonUserInfo, "PPBecomeAPromoter");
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
        switch (messageType) {
            case "PPBecomeAPromoter": {
                // The wizard flag is committed before the reply is checked, so it is set even when
                // the server reports an error.
                getActivity().getSharedPreferences("firstTimeSalesfactor", Context.MODE_PRIVATE).edit()
                        .putBoolean("show_wizard", true).commit();
                // A null reply makes gson return null, and the next line then throws.
                ExtensionProfileVO extensionProfileVO = gson.fromJson(msg, ExtensionProfileVO.class);
                // The error dialog appears only when an Error is present with a non-empty message;
                // anything else counts as success.
                if (extensionProfileVO.Error != null && !extensionProfileVO.Error.Message.isEmpty()) {
                    DialogFragment alertDialog = MyAlertDialogFragment.newInstance(ALERT_ERROR_STAY, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, extensionProfileVO.Error.Message, getString(R.string.accept), null, null);
                    showDialogOnTop(alertDialog);
                } else {
                    try {
                        // Success is followed by a logout, with this fragment as the task's
                        // listener.
                        new LogoutTask(getContext(), mobileLibraryManager.getProfileService(), this).execute();
                    } catch (LeapException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onError(String messageType, Exception exception) {
    }

    @Override
    public void onClick(View v) {
        // check(true) validates the form first. The PIN and its confirmation must match exactly,
        // and the box must be ticked, before anything is sent.
        if (check(true)) {
            DialogFragment alertDialog;
            if (mTxtPinConfirm.getText().toString().equals(mTxtPin.getText().toString())) {
                if (acceptCondition.isChecked()) {
                    becomeToPromoter();
                } else {
                    String title = getString(R.string.stencil__dialog_Error);
                    String message = getString(R.string.stencil__became_promoter_agree_error);
                    alertDialog = MyAlertDialogFragment.newInstance(ALERT_ERROR_STAY, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, message, getString(android.R.string.ok), null, null);
                    showDialogOnTop(alertDialog);
                }
            } else {
                String title = getString(R.string.stencil__dialog_Error);
                String message = getString(R.string.stencil__enroll_pin_match_required);
                alertDialog = MyAlertDialogFragment.newInstance(ALERT_ERROR_STAY, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, message, getString(android.R.string.ok), null, null);
                showDialogOnTop(alertDialog);
            }
        }
    }
}
