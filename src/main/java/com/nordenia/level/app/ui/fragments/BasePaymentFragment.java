/*
 * Runs a checkout payment screen whose form widgets are owned by the injected
 * PaymentInfoInterfaceImpl. setJsonDataRequest reads the order totals and the customer from a JSON
 * request, then asks MessengerTask for the member's saved payment methods. The reply is turned
 * into a PayerInfo of masked cards and handed to the form. Order, autoship, next-run-date, edit
 * and add-payment-method requests are sent the same way with this fragment as listener, and
 * onResponse routes each reply by message type to an empty hook method. setJsonDataRequest must
 * run first, because getCardsUser reads mCustomer and a scanned card reads mTotals.
 */
package com.nordenia.level.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
import com.nordenia.level.app.entity.ExtensionProfileVO;
import com.nordenia.level.app.entity.Member;
import com.nordenia.level.app.entity.PayerInfo;
import com.nordenia.level.app.gateway.level.PaymentMethod;
import com.nordenia.level.app.gateway.level.PaymentMethodResponsePojo;
import com.nordenia.level.app.impl.PaymentInfoInterfaceImpl;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.payment.SwipeCardFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;

import io.card.payment.CreditCard;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BasePaymentFragment extends SwipeCardFragment implements TaskListener {

    @Inject
    private SettingsManager sm;

    @Inject
    private AuthenticatorService authenticatorService;

    @javax.inject.Inject
    public PaymentInfoInterfaceImpl paymentInfoInterface;

    /**
     * Request id of the alert shown when the payer-info reply cannot be parsed.
     */
    public final int ERROR_PAYMENT_METHODS = 102;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    public Totals mTotals;

    /**
     * Set by every send* method to the message type it sends; starts empty.
     */
    private String mMessageTypeSubmitOrder = "";

    @javax.inject.Inject
    private MobileLibraryManager mobileLibraryManager;

    private Consumer mCustomer;

    /**
     * Replaced by getPayerInfo on each non-empty reply and filled with the same Card objects as
     * the PayerInfo.
     */
    protected Payment mPayment;

    public BasePaymentFragment() {
        super();
        // Created here so mPayment is non-null before any payment methods have been loaded.
        mPayment = new Payment();
    }

    @Override
    @Nullable public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_checkout_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        paymentInfoInterface.onViewCreated(view, this);
        // Assumes the fragment was created with arguments; a missing bundle throws here.
        jsonData = getArguments().getString("extraData");
    }

    /**
     * Null input does nothing. A JSONException is printed and swallowed, and if it comes from a
     * missing TOTALS key, mTotals and mCustomer keep their old values.
     */
    public void setJsonDataRequest(final String jsonDataRequest) {
        try {
            if (jsonDataRequest != null) {
                JSONObject jObject = new JSONObject(jsonDataRequest);

                mTotals = gson.fromJson(jObject.getString("TOTALS"), Totals.class);

                // Autoship requests nest the consumer under PLACE_AUTOSHIP_TAG; other requests
                // carry it as a top-level Customer string.
                if (jObject.has("PLACE_AUTOSHIP_TAG")) {
                    mCustomer = gson.fromJson(jObject.getJSONObject("PLACE_AUTOSHIP_TAG").getString("Consumer"), Consumer.class);
                } else {
                    mCustomer = gson.fromJson(jObject.getString("Customer"), Consumer.class);
                }

                updateJsonData(jsonDataRequest);

                // Runs after mCustomer is set because getCardsUser reads it; the reply comes back
                // to onResponse under "PPGetPayerInfo".
                MessengerTask.execute(getActivity(), BasePaymentFragment.this, getCardsUser(), "PPGetPayerInfo");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a prior setJsonDataRequest, or getCardsUser dereferences a null mCustomer.
     */
    public void reloadPaymentMethods() {
        MessengerTask.execute(getActivity(), BasePaymentFragment.this, getCardsUser(), "PPGetPayerInfo");
    }

    public void fillAddress(Address address) {
        if (address != null) {
            paymentInfoInterface.fillAddress(address);
        }
    }

    /**
     * Builds the Member JSON used to look up payment methods, with an empty middle name. A
     * MemberType of "Promoter", or no MemberType, uses the current member id; any other value goes
     * through getCurrentUserId, which may return an anonymous user's id.
     */
    private String getCardsUser() {
        Member member = new Member();
        member.setFirstName(mCustomer.FirstName);
        member.setMiddleName("");
        member.setLastName(mCustomer.LastName);
        String memberType = getArguments().getString("MemberType");
        if (memberType != null) {
            if (memberType.equals("Promoter")) {
                member.setMemberId(Utils.getCurrentMemberId(getActivity(), mobileLibraryManager));
            } else {
                member.setMemberId(getCurrentUserId(getActivity()));
            }
        } else {
            member.setMemberId(Utils.getCurrentMemberId(getActivity(), mobileLibraryManager));
        }
        return gson.toJson(member);
    }

    public void setTotals(int paymentAmountFieldTotals) {
        // Copies the current totals into the helper first so the update works on this fragment's
        // totals, not stale ones.
        mTotalsHelper.mTotals = mTotals;
        mTotalsHelper.updateTotals(paymentAmountFieldTotals);
    }

    public void onFindPayerInfo() {
    }

    public void onAddPaymentMethod(String msg) {
    }

    public void onFinishPaymentResponse(String msg) {
    }

    public void onNextRunResponse(String msg) {
    }

    public void onEditAutoshipResponse(String msg) {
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
        if (messageType.equals("PPGetPayerInfo")) {
            PaymentMethodResponsePojo paymentMethodPojo;
            try {
                paymentMethodPojo = gson.fromJson(msg, PaymentMethodResponsePojo.class);
            } catch (JsonParseException e) {
                paymentMethodPojo = null;
            }
            // A parse failure and a null result both end up here and show the error dialog. An
            // empty list shows nothing and leaves the form's payer info unchanged.
            if (paymentMethodPojo == null) {
                DialogFragment alertDialog = MyAlertDialogFragment.newInstance(ERROR_PAYMENT_METHODS, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, getResources().getString(R.string.payment_methods_error_message), getString(android.R.string.ok), null, null);
                showDialogOnTop(alertDialog);
            } else if (paymentMethodPojo.size() > 0) {
                PayerInfo payerInfo = getPayerInfo(paymentMethodPojo);
                paymentInfoInterface.setPayerInfo(payerInfo);
                onFindPayerInfo();
            }
        } else if (messageType.equals("PPAddPaymentMethod")) {
            onAddPaymentMethod(msg);
        } else if (messageType.equals("PPSubmitOrder")) {
            // Submitted orders and placed autoships share one completion hook.
            onFinishPaymentResponse(msg);
        } else if (messageType.equals("PPPlaceAutoship")) {
            onFinishPaymentResponse(msg);
        } else if (messageType.equals("PPNextrundate")) {
            onNextRunResponse(msg);
        } else if (messageType.equals("edit")) {
            onEditAutoshipResponse(msg);
        }
    }

    @Override
    public void onError(String messageType, Exception exception) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra("io.card.payment.scanResult")) {

            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

            Card card = Card.createEmpty();
            // Drops the spaces from the formatted number, e.g. "1234 5678" becomes "12345678".
            card.Number = scanResult.getFormattedCardNumber().replace(" ", "");
            card.CardName = scanResult.cardholderName;
            // Charges the initial order total, so mTotals must already be set or this throws.
            card.Amount = mTotals.initialOrderTotals.TotalAmount;

            // An invalid expiry is not copied, and the fields keep whatever Card.createEmpty gave
            // them.
            if (scanResult.isExpiryValid()) {
                card.ExpirationMonth = String.valueOf(scanResult.expiryMonth);
                card.ExpirationYear = String.valueOf(scanResult.expiryYear);
            }
            paymentInfoInterface.setDataReadedCard(card);
        }
    }

    public void setDataCard(Card card) {
        paymentInfoInterface.setDataSavedCard(card);
    }

    /**
     * All four send methods do the same thing: they record the type and send the message, and the
     * reply returns to onResponse under that same type.
     */
    public void sendSubmitOrder(String messageType, String message) {
        BasePaymentFragment.this.mMessageTypeSubmitOrder = messageType;
        MessengerTask.execute(getActivity(), BasePaymentFragment.this, message, messageType);
    }

    public void sendNextRunDate(String messageType, String message) {
        BasePaymentFragment.this.mMessageTypeSubmitOrder = messageType;
        MessengerTask.execute(getActivity(), BasePaymentFragment.this, message, messageType);
    }

    public void sendEdit(String messageType, String message) {
        BasePaymentFragment.this.mMessageTypeSubmitOrder = messageType;
        MessengerTask.execute(getActivity(), BasePaymentFragment.this, message, messageType);
    }

    public void sendPaymentMethodAdd(String messageType, String message) {
        BasePaymentFragment.this.mMessageTypeSubmitOrder = messageType;
        MessengerTask.execute(getActivity(), BasePaymentFragment.this, message, messageType);
    }

    public void clearFields() {
        paymentInfoInterface.clearFields();
    }

    public List<Card> getCards() {
        return paymentInfoInterface.getCards();
    }

    public Card getCard() {
        return paymentInfoInterface.getCard();
    }

    /**
     * Returns null for an empty list. Each payment method becomes one card, and MemberId is
     * overwritten on each pass, so the last method's user id wins.
     */
    private PayerInfo getPayerInfo(PaymentMethodResponsePojo list) {
        PayerInfo payer = null;
        if (list.size() > 0) {
            payer = new PayerInfo();
            mPayment = new Payment();
            for (PaymentMethod pm : list) {
                payer.MemberId = String.valueOf(pm.UserID);
                mPayment.MemberId = String.valueOf(pm.UserID);

                Card card = new Card();
                card.PaymentToken = pm.Id;
                card.MemberId = String.valueOf(pm.UserID);
                card.CardName = pm.NameOnCard;
                // Only the last four digits are known, e.g. Last4 "1234" gives "XXXXXXXXXXX1234".
                card.Number = "XXXXXXXXXXX" + pm.Last4;
                card.CVV = pm.SecurityCode;
                card.Trademark = pm.CardType;
                card.CardType = pm.CardType;
                // Expiration is read as MMYY, e.g. "0927" gives month "09" and year "2027"; a
                // string shorter than four characters throws.
                card.ExpirationMonth = pm.Expiration.substring(0, 2);
                card.ExpirationYear = "20" + pm.Expiration.substring(2, 4);

                Address address = new Address();
                address.Address1 = pm.BillAddress.Street1;
                address.Address2 = pm.BillAddress.Street2;
                address.City = pm.BillAddress.City;
                address.State = pm.BillAddress.State;
                address.Zip = pm.BillAddress.PostalCode;
                address.Country = pm.BillAddress.Country;
                // The billing address is stored in the card's Address_2 field.
                card.Address_2 = address;

                payer.Cards.add(card);
                mPayment.Cards.add(card);
            }
        }

        return payer;
    }

    /**
     * With no anonymous user info, returns the current member id. Otherwise it returns UserId from
     * the current profile's AnonymousUserInfo extension, or "" when that extension is absent.
     */
    protected String getCurrentUserId(Context context) {
        String anonymousUserInfo = sm.getAnonymousUserInfo();
        String currentUserId;
        if (anonymousUserInfo == null) {
            currentUserId = Utils.getCurrentMemberId(context, mobileLibraryManager);
        } else {
            currentUserId = "";
            try {
                ProfileService service = mobileLibraryManager.getProfileService();
                Profile profile = service.getCurrentProfile();
                ExtensionVO extensionVO = authenticatorService.getExtension(profile, "AnonymousUserInfo");
                if (extensionVO != null) {
                    ExtensionProfileVO extensionProfileVO = new Gson().fromJson(extensionVO.getValue(), ExtensionProfileVO.class);
                    currentUserId = extensionProfileVO.UserId;
                }
            } catch (LeapException e) {
                // errors are ignored here; an empty id is returned
            }
        }
        return currentUserId;
    }
}
