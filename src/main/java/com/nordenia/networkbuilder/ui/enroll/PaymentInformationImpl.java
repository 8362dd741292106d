/*
 * Reads and fills the card and billing fields of a payment form and turns them into the Card,
 * Payment, submit objects and ProPay request that the enrollment and order flows send.
 * onViewCreated must run first, because it binds the nine PopupEditText fields and their
 * validators and every other method reads or writes those fields. Form values always pass through
 * text(), so they are trimmed, and fillFromForm is the one place they are copied into a Card. The
 * total given to setTotalAmount is kept in the object and stamped on each card built or passed
 * through cardPayment, so it should be set before any card or submit object is requested.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.content.res.Resources;
import android.view.View;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.EnrollPaymentInformationInterface;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.myorder.MyOrderPaymentInformationInterface;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.networkbuilder.ui.validators.CardNameValidator;
import com.nordenia.networkbuilder.ui.validators.CreditCardNumberValidator;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The card and billing address form of the enrollment's and My Order's payment steps. The whole
 * total is charged on the one card entered.
 */
public class PaymentInformationImpl implements EnrollPaymentInformationInterface, MyOrderPaymentInformationInterface {

    private PopupEditText cardName, cardNumber, expMonth, expYear, verification;
    private PopupEditText billAddress1, billCity, billState, billZip;
    /**
     * Amount to charge, copied into Card.Amount by fillFromForm and cardPayment; it stays 0.0
     * until setTotalAmount is called.
     */
    private double totalAmount;
    /**
     * Kept from the view so that validateCard can load its error strings.
     */
    private Resources res;

    @Override
    public void onViewCreated(View view, boolean isTablet) {
        res = view.getResources();
        cardName = field(view, R.id.stencil__payment_credit_card_name);
        cardNumber = field(view, R.id.stencil__payment_credit_card_number);
        expMonth = field(view, R.id.networkbuilder__payment_exp_month);
        expYear = field(view, R.id.networkbuilder__payment_exp_year);
        verification = field(view, R.id.stencil__payment_verification);
        billAddress1 = field(view, R.id.stencil__payment_billing_address1);
        billCity = field(view, R.id.stencil__payment_billing_city);
        billState = field(view, R.id.stencil__payment_billing_state);
        billZip = field(view, R.id.stencil__payment_billing_zip);

        cardName.setValidator(new CardNameValidator(res, R.string.stencil__enroll_payment_name_oncard_required,
                R.string.stencil__enroll_payment_name_oncard_invalid));
        cardNumber.setValidator(new CreditCardNumberValidator(res, R.string.stencil__enroll_payment_card_number_required,
                R.string.stencil__enroll_payment_card_number_invalid));
        expMonth.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_exp_date_required));
        expYear.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_exp_date_required));
        verification.setValidator(new EmptyValidator(res, R.string.stencil__enroll_payment_card_verification_required));
        // The CVV is only displayed as asterisks; text() still reads the typed digits.
        verification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
        billAddress1.setValidator(new EmptyValidator(res, R.string.stencil__enroll_address_required));
        billCity.setValidator(new EmptyValidator(res, R.string.stencil__enroll_city_required));
        billState.setValidator(new EmptyValidator(res, R.string.stencil__enroll_state_required));
        billZip.setValidator(new EmptyValidator(res, R.string.stencil__enroll_zip_required));
    }

    private static PopupEditText field(View view, int id) {
        return (PopupEditText) view.findViewById(id);
    }

    private static String text(PopupEditText field) {
        // Trimmed so that leading or trailing spaces never reach the card or the checks; a field
        // holding only spaces reads as empty.
        return field.getText().toString().trim();
    }

    @Override
    public boolean isCardInfoEnabled() {
        // Card entry counts as enabled only while the number field is VISIBLE; INVISIBLE and GONE
        // both give false.
        return cardNumber.getVisibility() == View.VISIBLE;
    }

    @Override
    public Card getCardData() {
        Card card = Card.createEmpty();
        fillFromForm(card);
        return card;
    }

    private void fillFromForm(Card card) {
        // Spaces typed between digit groups are removed, so "4111 1111 1111 1111" becomes
        // "4111111111111111" before the brand is looked up from it.
        card.Number = text(cardNumber).replace(" ", "");
        card.CardName = text(cardName);
        // The same text fills both name fields of the card.
        card.NameOnCard = card.CardName;
        card.ExpirationMonth = text(expMonth);
        card.ExpirationYear = text(expYear);
        card.CVV = text(verification);
        // Trademark is the ProPay brand code of the card type detected from the digits.
        card.Trademark = CreditCardUtils.getPropayTypeCard(CreditCardUtils.getCardType(card.Number));
        card.Amount = totalAmount;
        // A card passed in from cardPayment may already have a billing address; that object is
        // reused and only its four form fields are overwritten.
        if (card.Address_2 == null) {
            card.Address_2 = new Address();
        }
        card.Address_2.Address1 = text(billAddress1);
        card.Address_2.City = text(billCity);
        card.Address_2.State = text(billState);
        card.Address_2.Zip = text(billZip);
    }

    @Override
    public void fillBillAddress(Address address) {
        billAddress1.setText(address.Address1);
        billCity.setText(address.City);
        billState.setText(address.State);
        billZip.setText(address.Zip);
    }

    @Override
    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    @Override
    public void clearBillingZip() {
        // Clears the zip together with the city and state that setBillingZipBlockData fills from
        // it; the street line is kept.
        billZip.setText("");
        billCity.setText("");
        billState.setText("");
    }

    @Override
    public String getBillingZip() {
        return text(billZip);
    }

    @Override
    public void setBillingZipBlockData(ZipBlock zipBlockData) {
        // Only city and state come from the zip lookup; the zip itself and the street stay as
        // typed.
        billCity.setText(zipBlockData.City);
        billState.setText(zipBlockData.State);
    }

    /**
     * The card to charge is the given one: a card the tokeniser has stored (with a Token) is sent
     * as it is, else the form's card is written into it.
     */
    @Override
    public SubmitEnroll getSubmitEnrollJson(SubmitEnroll submitEnroll, Payment payment, Card card) {
        // The given SubmitEnroll is changed in place and returned.
        submitEnroll.Payment = cardPayment(payment, card);
        return submitEnroll;
    }

    private Payment cardPayment(Payment payment, Card card) {
        // no card (no payer info to tokenise with): the form's card
        if (card == null) {
            card = Card.createEmpty();
        }
        // A card with a token keeps all its stored fields and gets only the current total; a card
        // with a null or empty token is overwritten from the form, so the form wins over any data
        // it held.
        if (card.Token == null || card.Token.isEmpty()) {
            fillFromForm(card);
        } else {
            card.Amount = totalAmount;
        }
        // The Payment is rebuilt from the given one, or made new when that is null, and its Cards
        // list is replaced, so exactly one card is charged whatever cards the given payment
        // listed.
        Payment cardPayment = payment == null ? new Payment() : new Payment(payment);
        cardPayment.Cards = new ArrayList<Card>();
        cardPayment.Cards.add(card);
        return cardPayment;
    }

    @Override
    public SubmitOrder getPPSubmitOrderJson(SubmitOrder sb, Payment payment, Card card) {
        sb.Payment = cardPayment(payment, card);
        return sb;
    }

    /** The stored order (its "Order") with the payment made of the card. */
    @Override
    public String getSubmitOrderJson(JSONObject json, Payment payment, Card card) {
        try {
            JSONObject submit = new JSONObject();
            // getJSONObject throws JSONException when the stored JSON has no "Order" object; that,
            // like any other JSONException here, leaves as an IllegalStateException.
            submit.put("Order", json.getJSONObject("Order"));
            // The Payment is serialized with Gson and parsed back so it nests as a JSON object
            // rather than as a quoted string.
            submit.put("Payment", new JSONObject(new Gson().toJson(cardPayment(payment, card))));
            return submit.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void fillCardInformation(Card card) {
        fillCard(card);
    }

    @Override
    public void fillCard(Card card) {
        cardNumber.setText(card.Number);
        // CardName is preferred; NameOnCard fills the name field only when CardName is null.
        cardName.setText(card.CardName != null ? card.CardName : card.NameOnCard);
        expMonth.setText(card.ExpirationMonth);
        expYear.setText(card.ExpirationYear);
        verification.setText(card.CVV);
    }

    /** The number must pass the card check, the expiry must not be past, the CVV must fit the brand. */
    @Override
    public boolean validateCard() {
        // Spaces are removed exactly as fillFromForm does, so the number checked is the number
        // sent.
        String number = text(cardNumber).replace(" ", "");
        if (!CreditCardUtils.isValidCardNumber(number)) {
            cardNumber.setError(res.getString(R.string.stencil__enroll_payment_card_number_invalid));
            return false;
        }
        int month;
        int year;
        try {
            // A blank or non-numeric month or year is reported on the month field, which carries
            // every expiry error.
            month = Integer.parseInt(text(expMonth));
            year = Integer.parseInt(text(expYear));
        } catch (NumberFormatException e) {
            expMonth.setError(res.getString(R.string.stencil__enroll_payment_exp_date_invalid));
            return false;
        }
        // Two-digit years are read as 2000s: "27" becomes 2027, while "2027" stays as it is.
        if (year < 100) {
            year += 2000;
        }
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. Example: in March of this year, month 2 is
        // rejected, month 3 is accepted as expiring this month, and month 13 is always rejected.
        if (month < 1 || month > 12 || year < now.get(Calendar.YEAR)
                || (year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1)) {
            expMonth.setError(res.getString(R.string.stencil__enroll_payment_exp_date_invalid));
            return false;
        }
        // AMEX cards need a four-digit CVV and every other type three; a wrong length reuses the
        // "required" message.
        int cvvLength = CreditCardUtils.getCardType(number) == CreditCardUtils.CardType.AMEX ? 4 : 3;
        if (text(verification).length() != cvvLength) {
            verification.setError(res.getString(R.string.stencil__enroll_payment_card_verification_required));
            return false;
        }
        return true;
    }

    @Override
    public PropayRequest getPropayRequest() {
        Card card = getCardData();
        PropayRequest request = new PropayRequest();
        // getCardData reads the form only, so a tokenised card passed to the submit methods plays
        // no part in this request.
        request.accountNumber = card.Number;
        request.accountName = card.CardName;
        request.accountCountryCode = "USA";
        request.country = "USA";
        request.description = card.CardName;
        // Expiry is sent as MMYY: month "3" with year "2027" gives "0327", and a two-digit year is
        // kept, so "3" with "27" gives the same.
        String month = card.ExpirationMonth.length() == 1 ? "0" + card.ExpirationMonth : card.ExpirationMonth;
        String year = card.ExpirationYear.length() > 2 ? card.ExpirationYear.substring(card.ExpirationYear.length() - 2) : card.ExpirationYear;
        request.expirationDate = month + year;
        // paymentMethodType and the card's Trademark come from the same detected type through two
        // different CreditCardUtils lookups.
        request.paymentMethodType = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(card.Number));
        // Address_2 cannot be null here, since fillFromForm creates it when missing.
        request.address1 = card.Address_2.Address1;
        request.city = card.Address_2.City;
        request.state = card.Address_2.State;
        request.zipCode = card.Address_2.Zip;
        return request;
    }
}
