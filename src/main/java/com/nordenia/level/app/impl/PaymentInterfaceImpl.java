/*
 * Registers a card as a saved payment method in three gateway round trips, once `init(Context,
 * boolean, String)` has stored the context and set the operation to "add_card". `proccessPayment`
 * hands the card to `processAddCard`. That method first requests a payload for the current user.
 * It then posts a form string built by `addPaymentMethodPropay` to the "propay" call. Finally it
 * sends the returned cipher and the payload's auth token in the JSON built by
 * `addPaymentMethodJson`. The outcome comes back as a `ProcessPaymentResponse`, either Code "OK"
 * with the new payment method id or an Error text naming the masked number. Every JSON read and
 * write shares one Gson that handles only @Expose fields.
 */
package com.nordenia.level.app.impl;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;
import com.nordenia.comunication.ComunicationGatewayInterface;
import com.nordenia.gateway.payment.PaymentInterface;
import com.nordenia.gateway.payment.PaymentResponse;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.level.R;
import com.nordenia.level.app.entity.ExtensionProfileVO;
import com.nordenia.level.app.gateway.level.AddPaymentMethod;
import com.nordenia.level.app.gateway.level.AddPaymentMethodResponse;
import com.nordenia.level.app.utils.CreditCardUtils;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.PaymentMethodPayloadResponse;
import com.nordenia.partyplanning.core.entity.responses.ProcessPaymentResponse;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.json.JSONException;

public class PaymentInterfaceImpl implements PaymentInterface {

    /**
     * Used both to parse gateway replies and to build request JSON. Card values go through
     * `CardSerializer`, so a card with Amount 0 or below is written without an "Amount" key.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Card.class, new CardSerializer())
            .excludeFieldsWithoutExposeAnnotation()
            .create();
    @Inject
    private ComunicationGatewayInterface comunicationGateway;
    /**
     * Null until the boolean `init` overload runs. It is needed for every gateway call and for the
     * error strings, so that overload must be called before `proccessPayment`.
     */
    private Context mContext;
    private boolean mNewCard;
    private String mOperation;
    private Card mCard;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private CommonsService commonModuleManager;
    @Inject
    private SettingsManager sm;

    /**
     * The three pojo overloads store nothing. After only these, `mOperation` stays null and
     * `proccessPayment` returns null.
     */
    @Override
    public void init(Context context, CheckOutPojo checkOutPojo, String operation) {

    }

    @Override
    public void init(Context context, OrderPojo orderPojo, String operation) {

    }

    @Override
    public void init(Context context, EnrollPojo enrollPojo, String operation) {

    }

    @Override
    public void init(Context context, boolean newCard, String operation) {
        this.mContext = context;
        this.mNewCard = newCard;
        this.mOperation = operation;
    }

    @Override
    public PaymentResponse proccessPayment(Card card) {

        // Calling `equals` on the literal means a null operation returns null instead of throwing.
        // Any operation other than "add_card" also yields null, not a response.
        if ("add_card".equals(mOperation))
            return processAddCard(card);

        return null;
    }

    private ProcessPaymentResponse processAddCard(Card card) {
        // Created before the gateway check. When no gateway is injected, the caller gets a
        // response with neither Code nor Error set.
        ProcessPaymentResponse response = new ProcessPaymentResponse();
        if (comunicationGateway != null) {
            try {
                // Step one fetches the payload for the current user id. Its SettingsCipher, CID
                // and AuthToken feed the next two calls.
                String msg = comunicationGateway.comunicationGateway("addPaymentMethodPayload", currentUserId(), mContext);

                PaymentMethodPayloadResponse paymentMethodPayload = gson.fromJson(msg, PaymentMethodPayloadResponse.class);

                // Both values must be non-empty. Otherwise steps two and three are skipped, and
                // the fallback after the catch blocks sets the generic error.
                if (!paymentMethodPayload.SettingsCipher.isEmpty() && !paymentMethodPayload.CID.isEmpty()) {
                    String jsonCardPropay = addPaymentMethodPropay(card, paymentMethodPayload.SettingsCipher, paymentMethodPayload.CID);
                    // The "propay" reply is a raw string. `CreditCardUtils.getResponseCipherValue`
                    // pulls out the cipher that step three forwards with the auth token.
                    String responseCipherValue = comunicationGateway.comunicationGateway("propay", jsonCardPropay, mContext);
                    String mAddPMethodJson = addPaymentMethodJson(paymentMethodPayload.AuthToken, CreditCardUtils.getResponseCipherValue(responseCipherValue), card.Number);
                    String msgAddPaymentMethod = comunicationGateway.comunicationGateway("addPaymentMethod", mAddPMethodJson, mContext);
                    AddPaymentMethodResponse addPaymentMethodResponse = gson.fromJson(msgAddPaymentMethod, AddPaymentMethodResponse.class);
                    // A full number is masked with 'X'. A saved card without a number falls back
                    // to the mask it already carries.
                    if (card.Number != null && !card.Number.isEmpty())
                        response.NumberMasked = CreditCardUtils.maskNumber(card.Number, 'X');
                    else
                        response.NumberMasked = card.NumberMasked;
                    if (addPaymentMethodResponse.Success) {
                        response.Code = "OK";
                        response.setOperation("add_card");
                        response.transactionId = addPaymentMethodResponse.PaymentMethodId;
                    } else {
                        response.Error = mContext.getString(R.string.shopfactor__error_processing_payments_messages, response.NumberMasked);
                        response.setOperation("add_card");
                    }
                }
            } catch (JSONException e) {
                // Each of these exceptions is only printed, leaving Code and Error unset so the
                // fallback below reports the failure.
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }
            // Covers every path that set neither field: empty payload values or a thrown
            // exception. The mask is recomputed here because an early exception leaves
            // `response.NumberMasked` unset.
            if (response.Code == null && response.Error == null) {
                response.Error = mContext.getString(R.string.shopfactor__error_processing_payments_messages,
                        card.Number != null && !card.Number.isEmpty() ? CreditCardUtils.maskNumber(card.Number, 'X') : card.NumberMasked);
                response.setOperation("add_card");
            }
        }

        return response;
    }

    /**
     * Builds an ampersand-joined key=value body. Free-text fields pass through
     * `encodeURIComponent`, while CID, card number and expiry are appended as they are.
     * `String.valueOf` turns a null field into the text "null". The year keeps its last two
     * digits, so "2027" becomes "27". The payment type lookup passes true here, whereas
     * `addPaymentMethodJson` passes false.
     */
    private String addPaymentMethodPropay(Card card, String settingsCipher, String cid) {
        String propayString = "CID=" + cid + "&SettingsCipher=" + CreditCardUtils.encodeURIComponent(settingsCipher)
                + "&CardHolderName=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.NameOnCard))
                + "&CardNumber=" + card.Number
                + "&PaymentTypeId=" + CreditCardUtils.getPropayTypeCard(commonModuleManager, CreditCardUtils.getCardType(card.Number), true)
                + "&ExpMonth=" + card.ExpirationMonth
                + "&ExpYear=" + card.ExpirationYear.substring(card.ExpirationYear.length() - 2, card.ExpirationYear.length())
                + "&Address1=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Address1))
                + "&Address2=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Address2))
                + "&Address3=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Address3))
                + "&City=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.City))
                + "&State=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.State))
                + "&PostalCode=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Zip))
                + "&Country=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Country));

        return propayString;
    }

    private String addPaymentMethodJson(String authToken, String responseCipher, String cardNumber) {
        AddPaymentMethod addPaymentMethod = new AddPaymentMethod();

        addPaymentMethod.AuthToken = authToken;
        addPaymentMethod.ResponseCipher = responseCipher;
        // `Integer.parseInt` throws `NumberFormatException` when the user id is not numeric.
        addPaymentMethod.UserId = Integer.parseInt(currentUserId());
        addPaymentMethod.PaymentMethodType = CreditCardUtils.getPropayTypeCard(commonModuleManager, CreditCardUtils.getCardType(cardNumber), false);

        return gson.toJson(addPaymentMethod);
    }

    /** A customer (one whose AnonymousUserInfo is stored) is the payer by its UserId, as the card list reads it; a member by the account's corporate id. */
    private String currentUserId() {
        // With no stored anonymous user info, the id comes from `Utils.getCurrentMemberId`.
        // Otherwise it is the UserId parsed from the stored JSON.
        String aUserInfo = sm.getAnonymousUserInfo();
        return aUserInfo == null ? Utils.getCurrentMemberId(mContext, mobileLibraryManager)
                : gson.fromJson(aUserInfo, ExtensionProfileVO.class).UserId;
    }

    public class CardSerializer implements JsonSerializer<Card> {

        @Override
        public JsonElement serialize(Card src, Type typeOfSrc, JsonSerializationContext context) {

            // A separate Gson without this adapter is used so that `toJsonTree` does not call back
            // into `serialize`. It keeps the same @Expose filter.
            JsonObject jObj = (JsonObject) new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(src);

            // For example, an Amount of 0.0 removes the key, while 12.5 keeps it.
            if (src.Amount <= 0d) {
                jObj.remove("Amount");
            }
            return jObj;
        }
    }
}
