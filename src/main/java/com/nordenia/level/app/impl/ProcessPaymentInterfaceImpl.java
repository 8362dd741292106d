/*
 * Carries out checkout payment steps against the `CheckOutPojo` and context stored by `init`,
 * which must run first. `processPayment` looks only at the first card. When a new card comes from
 * an anonymous user and the `hasShopFactor` resource is true, it prepends the card to the
 * profile's "AnonymousCreditCards" extension and writes the checkout shipping address into the
 * anonymous user info. `processCard` adds a card in one of two ways. With an injected
 * communication gateway it makes the "PPAddPaymentMethod" gateway call; without one, it posts a
 * message of that type through the messaging service. Both methods report through a
 * `ProcessPaymentResponse` holding Code "OK" or an Error text with the masked number. Shared state
 * is the stored anonymous user info in `SettingsManager` and the current profile's extensions.
 */
package com.nordenia.level.app.impl;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;
import com.nordenia.comunication.ComunicationGatewayInterface;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.level.R;
import com.nordenia.level.app.entity.ExtensionProfileVO;
import com.nordenia.level.app.gateway.level.Address;
import com.nordenia.level.app.gateway.level.PaymentMethod;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.partyplanning.core.checkout.ProcessPaymentInterface;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.AddPaymentResponse;
import com.nordenia.partyplanning.core.entity.responses.ProcessPaymentResponse;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class ProcessPaymentInterfaceImpl implements ProcessPaymentInterface{

    private final Gson gson = new GsonBuilder().registerTypeAdapter(com.nordenia.networkbuilder.core.common.entity.Card.class, new CardSerializer())
            .excludeFieldsWithoutExposeAnnotation()
            .create();
    private Context mContext;
    /**
     * Read only by the address-saving helpers, which copy its `Customer.ShipAddress`.
     */
    private CheckOutPojo mCheckOutPojo;

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private ComunicationGatewayInterface comunicationGateway;
    @Inject
    private SettingsManager sm;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MessagingModuleManager messagingModuleManager;
    @Inject
    private CommonsService commonModuleManager;


    @Override
    public void init(Context context, CheckOutPojo checkOutPojo) {
        this.mContext = context;
        this.mCheckOutPojo = checkOutPojo;
    }

    @Override
    public ProcessPaymentResponse processPayment(List<Card> listCards, boolean newCard) {

        ProcessPaymentResponse response = new ProcessPaymentResponse();

        // Only the first card is used. An empty list throws `IndexOutOfBoundsException`.
        Card card = listCards.get(0);
        if (card.Number != null && !card.Number.isEmpty())
            response.NumberMasked = CreditCardUtils.maskNumber(card.Number, 'X');
        else
            response.NumberMasked = card.NumberMasked;

        // Reads a boolean resource. When it is false, nothing is saved to the profile even for an
        // anonymous user.
        boolean hasShopFactor = mContext.getResources().getBoolean(R.bool.hasShopFactor);

        // For an existing card, or for a signed-in member, nothing is called and the card stays
        // non-null, so the result is Code "OK".
        if (newCard) {
            if (authenticatorService.isAnonymousUser() && hasShopFactor) {
                // Returns null if the profile update fails, which turns the response into an error
                // below. The address save still runs in that case.
                card = saveCardInUserProfile(card);
                saveAddresses();
            }
        }

        if (card != null)
            response.Code = "OK";
        else {
            response.Error = mContext.getString(R.string.shopfactor__error_processing_payments_messages, response.NumberMasked);
        }

        return response;
    }

    @Override
    public ProcessPaymentResponse processVoid(String transactionId) {
        return null;
    }

    @Override
    public ProcessPaymentResponse processAuth(Card card) {
        return null;
    }

    @Override
    public ProcessPaymentResponse processCapture(String orderAmount, String authId) {
        return null;
    }

    /**
     * Takes the gateway path when `comunicationGateway` is injected and the messaging path
     * otherwise. Both paths set NumberMasked before reporting.
     */
    @Override
    public ProcessPaymentResponse processCard(Card card) {
        ProcessPaymentResponse response = new ProcessPaymentResponse();
        if (comunicationGateway != null) {
            try {
                // The request carries Id "0". Success is judged only by the returned PaymentMethod
                // having a non-empty Id.
                String msg = comunicationGateway.comunicationGateway("PPAddPaymentMethod", addPaymentMethodJson(card), mContext);

                PaymentMethod paymentMethod = gson.fromJson(msg, PaymentMethod.class);
                if (card.Number != null && !card.Number.isEmpty())
                    response.NumberMasked = CreditCardUtils.maskNumber(card.Number, 'X');
                else
                    response.NumberMasked = card.NumberMasked;

                if (paymentMethod != null) {
                    if (paymentMethod.Id != null && !paymentMethod.Id.isEmpty()) {
                        response.Code = "OK";
                    } else {
                        response.Error = mContext.getString(R.string.shopfactor__error_processing_payments_messages, response.NumberMasked);
                    }
                } else response.Error = mContext.getString(R.string.shopfactor__error_processing_payments_messages, response.NumberMasked);
            } catch (JSONException e) {
                // Exceptions are only printed. The check after the catch blocks then sets the
                // generic error because neither field was set.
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
            if (response.Code == null && response.Error == null)
                response.Error = mContext.getString(R.string.shopfactor__error_processing_payments_messages, response.NumberMasked);
        }
        else {
            if (card.Number != null && !card.Number.isEmpty())
                response.NumberMasked = CreditCardUtils.maskNumber(card.Number, 'X');
            else
                response.NumberMasked = card.NumberMasked;

            // A null result means the member id could not be resolved, a `LeapException` occurred,
            // or no staged message came back. All three become the generic error.
            String responseGateway = sendCard(card);
            if (responseGateway != null) {
                AddPaymentResponse addPaymentResponse = gson.fromJson(responseGateway, AddPaymentResponse.class);
                // Code becomes "OK" when the reply has no Error or its ErrorCode is empty. A
                // non-empty ErrorCode passes the reply's own Message to the caller.
                if (addPaymentResponse.Error == null || addPaymentResponse.Error.ErrorCode.isEmpty())
                    response.Code = "OK";
                else if (addPaymentResponse.Error != null && !addPaymentResponse.Error.ErrorCode.isEmpty())
                    response.Error = addPaymentResponse.Error.Message;
                else
                    response.Error = mContext.getString(R.string.shopfactor__error_processing_payments_messages, response.NumberMasked);
            }
            else
                response.Error = mContext.getString(R.string.shopfactor__error_processing_payments_messages, response.NumberMasked);
        }
        return response;
    }

    /**
     * Builds the gateway body with Id "0" and the member id parsed as an int. Last4 takes the
     * final four digits, so "4111111111111111" gives "1111". Expiration joins the month with the
     * last two year digits, so "07" and "2027" give "0727". Address3 is not copied.
     */
    private String addPaymentMethodJson(Card card) {
        PaymentMethod paymentMethod = new PaymentMethod();

        paymentMethod.Id = "0";
        paymentMethod.UserID = Integer.parseInt(Utils.getCurrentMemberId(mContext, mobileLibraryManager));
        paymentMethod.NameOnCard = card.NameOnCard;
        paymentMethod.CreditCardNumber = card.Number;
        paymentMethod.SecurityCode = card.CVV;
        paymentMethod.Last4 = card.Number.substring(card.Number.length() - 4, card.Number.length());
        paymentMethod.CardType = CreditCardUtils.getPropayTypeCard(CreditCardUtils.getCardType(card.Number));
        paymentMethod.Expiration = card.ExpirationMonth + card.ExpirationYear.substring(card.ExpirationYear.length() - 2, card.ExpirationYear.length());

        Address address =  new Address();
        address.Street1 = card.Address_2.Address1;
        address.Street2 = card.Address_2.Address2;
        address.City =  card.Address_2.City;
        address.State =  card.Address_2.State;
        address.PostalCode =  card.Address_2.Zip;
        address.Country =  card.Address_2.Country;

        paymentMethod.BillAddress = address;

        return gson.toJson(paymentMethod);
    }

    /**
     * Sends a Card with the CardName/CardNumber fields rather than NameOnCard/Number, and the one
     * CVV copied into both CVV and CVV2. It returns the raw reply text, or null.
     */
    private String sendCard(Card card) {
        Card cardToSend = new Card();

        cardToSend.CardName = card.NameOnCard;
        cardToSend.CardNumber = card.Number;
        cardToSend.CardType = card.CardType;
        cardToSend.CVV = card.CVV;
        cardToSend.CVV2 = card.CVV;

        String aUserInfo = sm.getAnonymousUserInfo();
        // A member without stored anonymous info is identified by member id. An anonymous user
        // needs the UserId from the profile extension, and an empty one stops before any message
        // is sent.
        if (aUserInfo == null)
            cardToSend.MemberId = Utils.getCurrentMemberId(mContext, mobileLibraryManager);
        else {
            cardToSend.MemberId = getCurrentUserId();
            if (cardToSend.MemberId == null || cardToSend.MemberId.isEmpty())
                return null;
        }

        cardToSend.Trademark = CreditCardUtils.getCreditCardBrand(CreditCardUtils.getCardType(cardToSend.CardNumber));
        cardToSend.ExpirationMonth = card.ExpirationMonth;
        cardToSend.ExpirationYear = card.ExpirationYear;
        cardToSend.Address_2 = com.nordenia.networkbuilder.core.common.entity.Address.createEmpty();
        cardToSend.Address_2 = card.Address_2;

        String msg = gson.toJson(cardToSend);

        String messageType = "PPAddPaymentMethod";
        long time = System.currentTimeMillis();
        // keep the GUID seed within 32 bits
        long secondsTime = (time % 4294967296L);
        String id = new GUID(secondsTime).toString();

        SubscriberMessageVO messageVO = new SubscriberMessageVO();


        messageVO.setId(id);
        messageVO.setMessageType(messageType);
        // The message body is the card JSON built above, tagged with the "json" encoding.
        messageVO.setTtl(0);
        messageVO.setMessageEncoding("json");
        messageVO.setContent(msg);

        messageVO.setPostedAt(new Date());

        StagedMessageVO stagedMsgResponse = null;
        Exception ex = null;
        try {
            MessagingServiceImpl messagingService = messagingModuleManager
                    .getMessagingService();
            stagedMsgResponse = messagingService.sendMessage(messageVO);
        } catch (LeapException e) {
            e.printStackTrace();
            ex = e;
        }

        String response = null;
        // A reply is used only when `sendMessage` neither threw nor returned null. Its
        // `getMessage` text is what `processCard` parses as an `AddPaymentResponse`.
        if (ex == null && stagedMsgResponse != null) {
            response = stagedMsgResponse.getMessage();
            Log.d(messageType + "Resp", response);
        }

        return response;
    }

    /**
     * Copies the card into a fresh Card with a masked number and a Trademark from `getPropayType`.
     * It stores that copy first in the profile's "AnonymousCreditCards" JSON array. Any
     * `LeapException` makes the method return null instead of the copy.
     */
    private Card saveCardInUserProfile(Card card) {
        Card creditCards = Card.createEmpty();
        creditCards.NameOnCard = card.NameOnCard;
        creditCards.Number = card.Number;
        creditCards.NumberMasked = CreditCardUtils.maskNumber(card.Number, 'X');
        creditCards.CardType = card.CardType;;
        creditCards.CVV = card.CVV;
        creditCards.ExpirationMonth = card.ExpirationMonth;
        creditCards.ExpirationYear = card.ExpirationYear;
        creditCards.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(card.Number));
        creditCards.Address_2 = card.Address_2;

        Exception ex = null;
        try {
            Profile currentProfile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO ext = authenticatorService.getExtension(currentProfile, "AnonymousCreditCards");
            List<Card> cardList = new ArrayList<Card>();
            if (ext != null) {
                String value = ext.getValue();
                Card[] cardsArray = gson.fromJson(value, Card[].class);
                cardList.addAll(Arrays.asList(cardsArray));
            } else {
                cardList = new ArrayList<Card>();
            }

            // Inserting at index 0 keeps the newest card at the front of the stored list.
            cardList.add(0, creditCards);
            // The whole list is rewritten as one "String" extension value. `updateProfile` then
            // persists the profile through the concrete `ProfileServiceImpl`.
            currentProfile.writeExtension((Extension) authenticatorService.createExtension("AnonymousCreditCards", "String", gson.toJson(cardList)));
            ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager
                    .getProfileService();
            profileService.updateProfile(currentProfile);
        } catch (LeapException e) {
            ex = e;
        }

        if (ex != null)
            creditCards = null;

        return creditCards;
    }

    /**
     * When the stored info already holds a ShippingAddress, only the local copy is updated.
     * Otherwise the address is also written into the profile's "AnonymousUserInfo" extension.
     */
    private void saveAddresses() {
        boolean hasInfoAddress = false;
        String aUserInfo = sm.getAnonymousUserInfo();
        if (aUserInfo != null) {
            AnonymousUserInfo userInfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);
            if (userInfo.ShippingAddress != null)
                hasInfoAddress = true;
        }

        if (!hasInfoAddress) {
            saveAddressData();

        } else {
            saveAddressDataLocal();

        }
    }

    /**
     * The local info is updated only if some is stored. When the profile extension exists, its
     * JSON, with the new address, replaces the local copy. The local info therefore ends up
     * matching the profile version.
     */
    private void saveAddressData() {
        try {
            String aUserInfo = sm.getAnonymousUserInfo();
            AnonymousUserInfo auinfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);
            if (auinfo != null)
                auinfo.ShippingAddress = mCheckOutPojo.Customer.ShipAddress;

            String jsonInfo = gson.toJson(auinfo);
            if (auinfo != null)
                sm.setAnonymousInfo(jsonInfo);
            Profile currentProfile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager
                    .getProfileService();
            ExtensionVO ext = authenticatorService.getExtension(currentProfile, "AnonymousUserInfo");
            if (ext != null) {
                String value = ext.getValue();
                AnonymousUserInfo uinfo = gson.fromJson(value, AnonymousUserInfo.class);
                uinfo.ShippingAddress = mCheckOutPojo.Customer.ShipAddress;
                jsonInfo = gson.toJson(uinfo);
                ext.setValue(jsonInfo);
                currentProfile.writeExtension((Extension) ext);
                profileService.updateProfile(currentProfile);
                sm.setAnonymousInfo(jsonInfo);
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only after `saveAddresses` found stored info with a ShippingAddress, so the parsed
     * info here is non-null.
     */
    private void saveAddressDataLocal() {
        try {
            String aUserInfo = sm
                    .getAnonymousUserInfo();
            AnonymousUserInfo auinfo =  gson.fromJson(aUserInfo, AnonymousUserInfo.class);
            auinfo.ShippingAddress = mCheckOutPojo.Customer.ShipAddress;
            String jsonInfo = gson.toJson(auinfo);
            sm.setAnonymousInfo(jsonInfo);
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the extension is missing, parses to null, or a `LeapException` is thrown.
     * `sendCard` treats that empty value as no user.
     */
    private String getCurrentUserId() {
        String userId = "";
        try {
            ProfileService profileService = mobileLibraryManager.getProfileService();
            Profile currentProfile = profileService.getCurrentProfile();

            ExtensionVO ext = authenticatorService.getExtension(currentProfile, "AnonymousUserInfo");

            if (ext != null) {
                // A plain Gson is used here, so UserId is read whether or not it carries @Expose.
                ExtensionProfileVO profileVO = new Gson().fromJson(ext.getValue(), ExtensionProfileVO.class);
                if (profileVO != null)
                    userId = profileVO.UserId;
            }
        } catch (LeapException e) {
        }

        return userId;
    }

    /**
     * Gson serializer for Card
     */
    public class CardSerializer
            implements JsonSerializer<com.nordenia.networkbuilder.core.common.entity.Card>
    {

        @Override
        public JsonElement serialize(com.nordenia.networkbuilder.core.common.entity.Card src,
                                     Type typeOfSrc, JsonSerializationContext context)
        {

            // Built without this adapter so that `toJsonTree` does not re-enter `serialize`. For
            // example, an Amount of 0.0 is removed, while 12.5 stays.
            JsonObject jObj = (JsonObject)new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJsonTree(src);

            if (src.Amount <= 0d)
            {
                jObj.remove("Amount");
            }
            return jObj;
        }
    }

}
