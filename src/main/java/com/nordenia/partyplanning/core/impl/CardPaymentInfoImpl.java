/*
 * Binds the card and billing fields and the stored-card spinner of a payment layout, then answers
 * the payment calls from them. Reads go through text, which trims and treats a missing field as
 * empty. Writes go through set, which ignores missing fields and writes null as empty. When card
 * info is enabled the typed form makes the paying card; when it is not, the spinner picks a card
 * from the list given to fillCards. Either way that one card carries the amount last passed to
 * setTotalAmount, which is zero until it is called.
 */
package com.nordenia.partyplanning.core.impl;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.partyplanning.core.checkout.CheckOutPaymentInterface;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.interfaces.SamplerOrderPaymentInfoInterface;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The card-and-billing-address form of the sampler-order, party-closing and checkout payment
 * screens. The whole amount goes on the one card typed in, or on the stored card picked in the
 * card spinner when the form is switched off.
 */
public class CardPaymentInfoImpl implements SamplerOrderPaymentInfoInterface, CheckOutPaymentInterface {
    private PopupEditText cardName;
    private PopupEditText cardNumber;
    private PopupEditText expDate;
    private PopupEditText verification;
    private PopupEditText address1;
    private PopupEditText address2;
    private PopupEditText city;
    private PopupEditText county;
    private PopupEditText state;
    private PopupEditText zip;
    private Spinner storedCards;
    /**
     * Stored cards in spinner order; the spinner position indexes this list.
     */
    private List<Card> cards = new ArrayList<Card>();
    private double totalAmount;
    /**
     * True by default, so the typed form is used until it is switched off.
     */
    private boolean cardInfoEnabled = true;

    /**
     * Until this runs every field is null, so fills do nothing and reads give empty text; views
     * absent from this layout stay null the same way.
     */
    @Override
    public void onViewCreated(View viewRoot, boolean editable) {
        cardName = (PopupEditText) viewRoot.findViewById(R.id.stencil__payment_credit_card_name);
        cardNumber = (PopupEditText) viewRoot.findViewById(R.id.stencil__payment_credit_card_number);
        expDate = (PopupEditText) viewRoot.findViewById(R.id.stencil__payment_exp_date);
        verification = (PopupEditText) viewRoot.findViewById(R.id.stencil__payment_verification);
        address1 = (PopupEditText) viewRoot.findViewById(R.id.stencil__payment_billing_address1);
        address2 = (PopupEditText) viewRoot.findViewById(R.id.stencil__payment_billing_address2);
        city = (PopupEditText) viewRoot.findViewById(R.id.stencil__payment_billing_city);
        county = (PopupEditText) viewRoot.findViewById(R.id.stencil__payment_billing_county);
        state = (PopupEditText) viewRoot.findViewById(R.id.stencil__payment_billing_state);
        zip = (PopupEditText) viewRoot.findViewById(R.id.stencil__payment_billing_zip);
        storedCards = (Spinner) viewRoot.findViewById(R.id.stencil__payment_credit_cards);
    }

    @Override
    public void onViewCreated(View view, boolean editableOrder, CheckOutPojo submitOrder) {
        onViewCreated(view, editableOrder);
        // The bill address is filled only if each level down to it exists.
        if (submitOrder != null && submitOrder.Customer != null && submitOrder.Customer.BillAddress != null) {
            fillBillAddress(submitOrder.Customer.BillAddress);
        }
    }

    /** Stored cards go into the card spinner; the first one is shown in the form too. */
    @Override
    public void fillCards(List<Card> cardList) {
        // Copies the list, so the spinner positions stay in line with cards even if the caller's
        // list changes.
        cards = cardList == null ? new ArrayList<Card>() : new ArrayList<Card>(cardList);
        if (storedCards != null) {
            List<String> numbers = new ArrayList<String>();
            for (Card card : cards) {
                // Shows each number masked with '*', and a null number as empty.
                numbers.add(CreditCardUtils.maskNumber(card.Number == null ? "" : card.Number, '*'));
            }
            storedCards.setAdapter(new ArrayAdapter<String>(storedCards.getContext(), android.R.layout.simple_spinner_item, numbers));
        }
        if (!cards.isEmpty()) {
            fillCard(cards.get(0));
        }
    }

    @Override
    public void fillCard(Card card) {
        set(cardName, card.NameOnCard);
        set(cardNumber, card.Number);
        // Expiry is shown as month, dash, year, e.g. "05-2027", the form that fillFromForm splits
        // back.
        if (card.ExpirationMonth != null && card.ExpirationYear != null) {
            set(expDate, card.ExpirationMonth + "-" + card.ExpirationYear);
        }
        set(verification, card.CVV);
        // A card's own billing address replaces what the form held; without one, the form's
        // address stays.
        if (card.Address_2 != null) {
            fillBillAddress(card.Address_2);
        }
    }

    /**
     * Clears only the card fields; the billing address stays.
     */
    @Override
    public void clearCard() {
        set(cardName, "");
        set(cardNumber, "");
        set(expDate, "");
        set(verification, "");
    }

    @Override
    public void editableField(boolean editable) {
        for (PopupEditText field : new PopupEditText[]{cardName, cardNumber, expDate, verification, address1, address2, city, county, state, zip}) {
            if (field != null) {
                field.setEnabled(editable);
                field.setFocusable(editable);
            }
        }
    }

    @Override
    public void editableOrder(boolean editableOrder) {
        editableField(editableOrder);
    }

    @Override
    public void fillBillAddress(Address address) {
        if (address == null) {
            return;
        }
        set(address1, address.Address1);
        set(address2, address.Address2);
        set(city, address.City);
        set(county, address.County);
        set(state, address.State);
        set(zip, address.Zip);
    }

    @Override
    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Clears the zip and the three fields a zip lookup fills, but not the street lines.
     */
    @Override
    public void clearBillingZip() {
        set(zip, "");
        set(city, "");
        set(county, "");
        set(state, "");
    }

    /**
     * Leaves the zip as typed and overwrites city, county and state.
     */
    @Override
    public void setBillingZipBlockData(ZipBlock zipBlock) {
        set(city, zipBlock.City);
        set(county, zipBlock.County);
        set(state, zipBlock.State);
    }

    @Override
    public String getBillingZip() {
        return text(zip);
    }

    /** The one card that pays the whole amount. */
    @Override
    public List<Card> getCards() {
        List<Card> result = new ArrayList<Card>();
        // With the form enabled this is a new card built from the fields. Otherwise it is the
        // selected stored card object itself, so its Amount is overwritten in the stored list.
        Card card = isCardInfoEnabled() ? getCard() : getSelectedCard();
        if (card != null) {
            // E.g. a total of 30 sets this card's amount to 30; with no card the list stays empty.
            card.Amount = totalAmount;
            result.add(card);
        }
        return result;
    }

    /** The card typed into the form, with the billing address. */
    @Override
    public Card getCard() {
        Card card = Card.createEmpty();
        fillFromForm(card);
        return card;
    }

    @Override
    public List<Card> getSelectedCards() {
        List<Card> result = new ArrayList<Card>();
        Card card = getSelectedCard();
        if (card != null) {
            result.add(card);
        }
        return result;
    }

    @Override
    public Card getSelectedCard() {
        if (storedCards == null || cards.isEmpty()) {
            return null;
        }
        // A spinner with nothing selected returns -1, which is clamped to the first card.
        int position = Math.max(storedCards.getSelectedItemPosition(), 0);
        return position < cards.size() ? cards.get(position) : null;
    }

    @Override
    public boolean isCardInfoEnabled() {
        return cardInfoEnabled;
    }

    @Override
    public void setCardInfoEnabled(boolean cardInfoEnabled) {
        this.cardInfoEnabled = cardInfoEnabled;
    }

    /** A recognised card number, an expiry date and a security code of the card type's length. */
    @Override
    public boolean validateCard() {
        // With the form off, a valid card is just a selected stored one.
        if (!isCardInfoEnabled()) {
            return getSelectedCard() != null;
        }
        boolean valid = true;
        CreditCardUtils.CardType type = CreditCardUtils.getCardType(text(cardNumber));
        if (type == CreditCardUtils.CardType.INVALID) {
            error(cardNumber);
            valid = false;
        }
        // Expiry needs more than three characters, the same length fillFromForm requires before it
        // splits month and year.
        if (text(expDate).length() <= 3) {
            error(expDate);
            valid = false;
        }
        // The security code is checked against the card type's rules only when the number was
        // recognised, so a bad number marks one error, not two.
        if (type != CreditCardUtils.CardType.INVALID && !CreditCardUtils.isValidSecurityCode(type, text(verification))) {
            error(verification);
            valid = false;
        }
        return valid;
    }

    @Override
    public SamplerOrder getSamplerOrderJson(SamplerOrder order, Card card) {
        // Typed fields overwrite the passed card; otherwise the passed card is replaced by the
        // stored selection.
        if (isCardInfoEnabled()) {
            fillFromForm(card);
        } else {
            card = getSelectedCard();
        }
        card.Amount = totalAmount;
        order.PaymentCard = card;
        // The order's billing address is the paying card's address.
        order.SamplerBillAddress = card.Address_2;
        return order;
    }

    @Override
    public String getSubmitOrder(CheckOutPojo data) {
        // submitOrder and Order must be non-null here; only a missing Payment is created.
        if (data.submitOrder.Payment == null) {
            data.submitOrder.Payment = new Payment();
        }
        data.submitOrder.Payment.Cards = getCards();
        data.submitOrder.CartId = data.Order.CartID;
        data.submitOrder.OrderId = data.Order.OrderID;
        data.submitOrder.PartyId = data.partyId;
        data.submitOrder.ShipMethod = data.ShipMethod;
        data.submitOrder.Customer = data.Customer;
        // Without a customer, the corporate id, price type and addresses keep whatever submitOrder
        // already held.
        if (data.Customer != null) {
            data.submitOrder.CorporateId = data.Customer.EnrollerID;
            data.submitOrder.PriceType = data.Customer.MemberType;
            data.submitOrder.BillAddress = data.Customer.BillAddress;
            data.submitOrder.ShipAddress = data.Customer.ShipAddress;
        }
        data.submitOrder.Items = data.Order.OrderItems;
        // Only submitOrder is serialized, not the whole checkout data.
        return new Gson().toJson(data.submitOrder);
    }

    private void fillFromForm(Card card) {
        card.NameOnCard = text(cardName);
        card.Number = text(cardNumber);
        card.CVV = text(verification);
        card.CVV2 = card.CVV;
        String exp = text(expDate);
        // "05-2027" gives month "05" (characters 0 and 1) and year "2027" (from index 3 on); three
        // characters or fewer leave the expiry unchanged.
        if (exp.length() > 3) {
            card.ExpirationMonth = exp.substring(0, 2);
            card.ExpirationYear = exp.substring(3);
        }
        card.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(card.Number));
        card.CardType = "Credit";
        // An existing billing address object is reused and overwritten; only a missing one is
        // created.
        if (card.Address_2 == null) {
            card.Address_2 = Address.createEmpty();
        }
        card.Address_2.Address1 = text(address1);
        card.Address_2.Address2 = text(address2);
        card.Address_2.City = text(city);
        card.Address_2.County = text(county);
        card.Address_2.State = text(state);
        card.Address_2.Zip = text(zip);
    }

    private static String text(PopupEditText field) {
        return field == null ? "" : field.getText().toString().trim();
    }

    private static void set(PopupEditText field, String value) {
        if (field != null) {
            field.setText(value == null ? "" : value);
        }
    }

    private static void error(PopupEditText field) {
        if (field != null) {
            // Marks the field with the shared invalid-card message.
            field.setError(field.getContext().getString(R.string.partyplanning__invalid_card_field));
        }
    }
}
