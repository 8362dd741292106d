/*
 * Binds one payment card of a cash-and-carry order to a form of popup edit fields: amount,
 * cardholder name, number, card type, expiry, verification code and billing address. Text changes
 * in the watched fields are copied back into the bound Card by afterTextChanged, which also checks
 * the amount against the remaining balance supplied by a CardInfoViewAdapter. The full constructor
 * needs a fixed order: list settings first, then card and address filling, then editability,
 * because the code lookups search the state and trademark lists. Card type selection and leaving
 * the number field adjust length limits and flag a number that does not match the chosen type.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoViewAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.List;

public class CardInfoOrderView extends LinearLayout
				   				implements
				   				TextWatcher,
				   				View.OnFocusChangeListener,
				   				PopupEditAdapter.OnItemSelectedListener {
	private final boolean isUserAnonymous = false;
	private PopupEditText cashcarryOrderCreditAmountPopup;
	/**
	 * The card that afterTextChanged writes into; while it is null every text change is ignored,
	 * which fillCard uses to fill fields without partial writes.
	 */
	private Card mCard;
	
	private boolean isEditable;
	
	private PopupEditText stencilPaymentCreditCardName;
	private PopupEditText stencilPaymentCreditCardNumber;
	private PopupEditAdapter stencilPaymentCardType;
	private PopupEditDate stencilPaymentExpDate;
	private PopupEditText stencilPaymentVerification;
	private PopupEditText stencilPaymentAddress1;
	private PopupEditText stencilPaymentAddress2;
	private PopupEditAdapter stencilPaymentState;
	private PopupEditText stencilPaymentCity;
	private PopupEditText stencilPaymentZip;
	
	private ArrayAdapter<State> adapterStates;
	private ArrayAdapter<TradeMark> adapterTradeMark;
	private List<State> states;
	private List<TradeMark> tradeMarks;
	
	/**
	 * Every PopupEditText found in the inflated layout; checked before a new card is added and by
	 * check().
	 */
	private List<PopupEditText> validables;
	
	private CardInfoViewAdapter mCardInfoAdapter;
	/**
	 * Read from a boolean resource; when false the new-card button stays invisible, so only one
	 * card can be entered.
	 */
	private boolean isPaymentMultiCard;
	public Button newCardBtn;
	private Button deleteBtn;

	public CardInfoOrderView(Context context) {
		this(context, null);
	}
	
	/**
	 * setSettingsData must run before fillCard and fillAddress because both look up list positions
	 * by code. fillAddress runs after mCard is set, so its texts pass through afterTextChanged and
	 * overwrite the card's billing address. The balance check is skipped here because no adapter
	 * is set yet.
	 */
	public CardInfoOrderView(Context context, Card card, List<State> states, List<TradeMark> tradeMarks, Address address, boolean isEditable) {
		this(context);
		this.mCard = card;
		this.isEditable = isEditable;
		setSettingsData(states, tradeMarks);
		fillCard(card);
		fillAddress(address);
		editableField(isEditable);
	}
	
	public CardInfoOrderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The other constructors all end here, so initView runs once and the fields exist before any
	 * settings or data are applied.
	 */
	public CardInfoOrderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		inflate(context, R.layout.cashcarry__fragment_order_card_info, this);
		
		isPaymentMultiCard = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);
		
		newCardBtn = (Button) findViewById(R.id.cashcarry__payment_new_card);
		newCardBtn.setVisibility(isPaymentMultiCard ? View.VISIBLE : View.INVISIBLE);
		newCardBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requires setItemsAdapter to have been called, since the adapter is dereferenced
				// without a null check; the button hides only when all fields pass validation.
				if (ValidatorUtils.check(validables, true, true)) {
					newCardBtn.setVisibility(View.INVISIBLE);
					mCardInfoAdapter.addCard();
				}
			}
		});
		
		cashcarryOrderCreditAmountPopup = (PopupEditText) findViewById(R.id.cashcarry__order_card_credit_amount_popup);
		// The money key listener limits what can be typed, which keeps most input parseable by
		// Double.parseDouble in afterTextChanged.
		cashcarryOrderCreditAmountPopup.setKeyListener(new MoneyValueFilter());
		cashcarryOrderCreditAmountPopup.addTextChangedListener(this);
		
		deleteBtn = (Button) findViewById(R.id.cashcarry__payment_delete_card);
		deleteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removes the card bound to this view, not a copy of the form contents.
				mCardInfoAdapter.remove(mCard);
				
			}
		});
		
		stencilPaymentCreditCardName = (PopupEditText) findViewById(R.id.stencil__payment_credit_card_name);
		stencilPaymentCreditCardName.addTextChangedListener(this);
		
		stencilPaymentCreditCardNumber = (PopupEditText) findViewById(R.id.stencil__payment_credit_card_number);
		stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);
		stencilPaymentCreditCardNumber.addTextChangedListener(this);
		stencilPaymentCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());
		stencilPaymentCardType = (PopupEditAdapter) findViewById(R.id.stencil__payment_card_type);
		stencilPaymentCardType.setOnItemSelectedListener(this);
		
		stencilPaymentExpDate = (PopupEditDate) findViewById(R.id.stencil__payment_exp_date);
		stencilPaymentExpDate.setExpirationDate(true);
		
		stencilPaymentVerification = (PopupEditText) findViewById(R.id.stencil__payment_verification);
		stencilPaymentVerification.addTextChangedListener(this);
		stencilPaymentVerification.setOnFocusChangeListener(this);
		stencilPaymentVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
		// The verification field depends on the current number text; onFocusChange refreshes this
		// when the number field loses focus.
		stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());
		
		stencilPaymentAddress1 = (PopupEditText) findViewById(R.id.stencil__payment_billing_address1);
		stencilPaymentAddress1.addTextChangedListener(this);
		stencilPaymentAddress2 = (PopupEditText) findViewById(R.id.stencil__payment_billing_address2);
		stencilPaymentAddress2.addTextChangedListener(this);
		stencilPaymentState = (PopupEditAdapter) findViewById(R.id.stencil__payment_billing_state);
		stencilPaymentCity = (PopupEditText) findViewById(R.id.stencil__payment_billing_city);
		stencilPaymentCity.addTextChangedListener(this);
		stencilPaymentZip = (PopupEditText) findViewById(R.id.stencil__payment_billing_zip);
		stencilPaymentZip.addTextChangedListener(this);

		// Sets the keyboard next action so focus moves through the form in its visual order.
		cashcarryOrderCreditAmountPopup.setNextFocus(stencilPaymentCreditCardName);
		stencilPaymentCreditCardName.setNextFocus(stencilPaymentCardType);

		stencilPaymentCreditCardNumber.setNextFocus(stencilPaymentExpDate);
		stencilPaymentVerification.setNextFocus(stencilPaymentAddress1);
		stencilPaymentAddress1.setNextFocus(stencilPaymentAddress2);
		stencilPaymentAddress2.setNextFocus(stencilPaymentState);
		stencilPaymentCity.setNextFocus(stencilPaymentZip);

		// Collected after inflation so it picks up every PopupEditText in the layout.
		validables = ValidatorUtils.getAllPopupEditTextFromView(this);
	}
	
	@Override
	public void notifySelection(int position) {
		// position indexes tradeMarks directly, which holds because the card type adapter is built
		// from the same list in setSettingsData.
		TradeMark tradeMark = tradeMarks.get(position);
		CreditCardUtils.setCardNumberMaxLength(stencilPaymentCreditCardNumber, tradeMark);
		CreditCardUtils.setSecurityCodeMaxLength(stencilPaymentVerification, tradeMark);
	}
	
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Runs only when the number field loses focus and a type is selected (option 0 or more).
		// The type derived from the digits is mapped to a trademark id and compared with the
		// selected trademark; a mismatch sets an error on the field but does not clear it.
		if (v == stencilPaymentCreditCardNumber && !hasFocus) {
			int opt = stencilPaymentCardType.getOption();
			if (opt >= 0) {
				TradeMark card = tradeMarks.get(opt);
				CreditCardUtils.CardType cType = CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString());
				if (!card.id.equals(CreditCardUtils.getPropayType(cType))) {
					stencilPaymentCreditCardNumber.setError(getContext().getString(R.string.stencil__enroll_payment_card_number_invalid));
				}
				stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	@Override
	public void afterTextChanged(Editable editable) {
		
		// Null while fillCard is filling fields, so those setText calls do not write into a
		// half-filled card.
		if (mCard != null) {
			mCard.CardName = stencilPaymentCreditCardName.getText().toString();
			mCard.Number = stencilPaymentCreditCardNumber.getText().toString();
			try {
				// An empty or unparseable amount such as "" or "." throws and is stored as 0.
				mCard.Amount = Double.parseDouble(cashcarryOrderCreditAmountPopup.getText().toString());
			} catch (Exception e) {
				mCard.Amount = 0;
			}
			
			mCard.CVV = stencilPaymentVerification != null ? stencilPaymentVerification.getText().toString() : "";
			String expDate = stencilPaymentExpDate != null ? stencilPaymentExpDate.getText().toString() : "";
			// Expects the month-year form written by fillCard: "07-2027" gives month "07" and year
			// "2027". Three or fewer characters, such as "07-", leave both values unchanged.
			if (expDate.length() > 3) {
				mCard.ExpirationMonth = expDate.substring(0, 2);
				mCard.ExpirationYear = expDate.substring(3);
			}
			// The trademark comes from the digits, not from the card type picker.
			mCard.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString()));
			
			// Errors are swallowed: with no state selected getOption gives -1, states.get(-1)
			// throws, and the state stays as it was while the address lines and zip are already
			// written.
			try {
				if (mCard.Address_2 == null) {
					mCard.Address_2 = Address.createEmpty();
				}
				
				mCard.Address_2.Address1 = stencilPaymentAddress1.getText().toString();
				mCard.Address_2.Address2 = stencilPaymentAddress2.getText().toString();
				mCard.Address_2.City = 	   stencilPaymentCity.getText().toString();
				mCard.Address_2.Zip = 	   stencilPaymentZip.getText().toString();
				mCard.Address_2.State = states.get(stencilPaymentState.getOption()).id;
			} catch (Exception e) {
			}
			
			if (mCardInfoAdapter != null) {
				// Remaining balance. Example: total 100, cash 30, credit 50 gives 20; an amount of
				// 10 notifies the adapter and enables the new-card button, 20 notifies but
				// disables it, 0 disables it, and 25 shows the error dialog instead.
				double saldo = mCardInfoAdapter.getTotalAmount() - mCardInfoAdapter.getCashAmount() - mCardInfoAdapter.getCreditAmount();
				
				if (mCard.Amount <= saldo) {
					mCardInfoAdapter.onCreditAmountCardChanged();
					if (mCard.Amount < saldo && mCard.Amount > 0) {
						newCardBtn.setEnabled(true);
					} else {
						newCardBtn.setEnabled(false);
					}
				}	else {
					String message = getResources().getString(R.string.stencil__confirmation_order_payment_error_message_cash_and_credit);
					// The context must be a BaseFragmentActivity or the cast throws.
					BaseFragmentActivity activity = ((BaseFragmentActivity)getContext());
					MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment
				            .newInstance(
				                    0,
				                    2,
				                    getResources().getString(R.string.stencil__dialog_Error),
				                    message,
				                    getContext().getString(android.R.string.ok),
				                    null,
				                    null);
					activity.showDialogOnTop(myAlertDialogFragment);
					
					// Drop the last typed character once the amount exceeds the remaining balance;
					// only the amount field is trimmed
					if (editable == cashcarryOrderCreditAmountPopup.getText())
						editable.replace(editable.length()-1, editable.length(), "", 0, 0);
						
				}
			}
		}
	}
	
	/**
	 * Switches enabled, focusable and focusable-in-touch-mode together for the amount, card and
	 * address fields; setting only enabled would still let them take focus.
	 */
	private void editableField(boolean isEditable) {
		cashcarryOrderCreditAmountPopup.setEnabled(isEditable);
		stencilPaymentCreditCardName.setEnabled(isEditable);
		stencilPaymentCreditCardNumber.setEnabled(isEditable);
		stencilPaymentExpDate.setEnabled(isEditable);
		stencilPaymentVerification.setEnabled(isEditable);
		stencilPaymentAddress1.setEnabled(isEditable);
		stencilPaymentAddress2.setEnabled(isEditable);
		stencilPaymentState.setEnabled(isEditable);
		stencilPaymentCity.setEnabled(isEditable);
		stencilPaymentZip.setEnabled(isEditable);
		
		cashcarryOrderCreditAmountPopup.setFocusable(isEditable);
		stencilPaymentCreditCardName.setFocusable(isEditable);
		stencilPaymentCreditCardNumber.setFocusable(isEditable);
		stencilPaymentExpDate.setFocusable(isEditable);
		stencilPaymentVerification.setFocusable(isEditable);
		stencilPaymentAddress1.setFocusable(isEditable);
		stencilPaymentAddress2.setFocusable(isEditable);
		stencilPaymentState.setFocusable(isEditable);
		stencilPaymentCity.setFocusable(isEditable);
		stencilPaymentZip.setFocusable(isEditable);
		
		cashcarryOrderCreditAmountPopup.setFocusableInTouchMode(isEditable);
		stencilPaymentCreditCardName.setFocusableInTouchMode(isEditable);
		stencilPaymentCreditCardNumber.setFocusableInTouchMode(isEditable);
		stencilPaymentExpDate.setFocusableInTouchMode(isEditable);
		stencilPaymentVerification.setFocusableInTouchMode(isEditable);
		stencilPaymentAddress1.setFocusableInTouchMode(isEditable);
		stencilPaymentAddress2.setFocusableInTouchMode(isEditable);
		stencilPaymentState.setFocusableInTouchMode(isEditable);
		stencilPaymentCity.setFocusableInTouchMode(isEditable);
		stencilPaymentZip.setFocusableInTouchMode(isEditable);
	}
	
	/**
	 * List order defines the option indices used by notifySelection, onFocusChange,
	 * afterTextChanged and the code lookups, so changing the lists re-indexes all of them.
	 */
	public void setSettingsData(List<State> s, List<TradeMark> t) {
		this.states = s;
		this.tradeMarks = t;
		
		adapterStates = new ArrayAdapter<State>(getContext(), R.layout.popup_item, states);
		stencilPaymentState.setAdapter(adapterStates);
		
		adapterTradeMark = new ArrayAdapter<TradeMark>(getContext(), R.layout.popup_item, tradeMarks);
		stencilPaymentCardType.setAdapter(adapterTradeMark);
	}
	
	public void setItemsAdapter(CardInfoViewAdapter itemsAdapter) {
		mCardInfoAdapter = itemsAdapter;
		
		// With one card or none, delete is hidden so the last card cannot be removed; this method
		// never shows it again.
		if (mCardInfoAdapter != null && mCardInfoAdapter.getCount() <= 1) {
			deleteBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * mCard is assigned after the texts are set, so the setText calls below do not rewrite this
	 * card from partly filled fields.
	 */
	public void fillCard(Card card) {
		// Clearing mCard first stops afterTextChanged from running for each setText below.
		mCard = null;
		
		// A zero or negative amount leaves the amount field as it was.
		if (card.Amount > 0) {
			// Grouping commas are removed so the text parses back through Double.parseDouble in
			// afterTextChanged.
			cashcarryOrderCreditAmountPopup.setText(Utils.formatNumber(card.Amount, 2).replace(",", ""));
		}
		
		stencilPaymentCreditCardName.setText(card.CardName);
		stencilPaymentCreditCardNumber.setText(card.Number);
		// Written as month-dash-year so afterTextChanged can split it at positions 2 and 3.
		stencilPaymentExpDate.setText(TextUtils.isEmpty(card.ExpirationMonth) ? "" : card.ExpirationMonth + "-" + card.ExpirationYear);
		stencilPaymentVerification.setText(card.CVV);
		stencilPaymentCardType.setOption(getTypeCardFromCode(card.Trademark));
		
		// A null Address_2 throws on the first line; the error is printed, the remaining address
		// fields are skipped, and the card is still bound below.
		try {
			stencilPaymentAddress1.setText(card.Address_2.Address1);
			stencilPaymentAddress2.setText(card.Address_2.Address2);
			stencilPaymentCity.setText(card.Address_2.City);
			stencilPaymentState.setOption(getStateFromCode(card.Address_2.State));
			stencilPaymentZip.setText(card.Address_2.Zip);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		mCard = card;
	}

	/**
	 * The address must be non-null; each field is read without a check.
	 */
	private void fillAddress(Address address) {
		stencilPaymentAddress1.setText(address.Address1);
		stencilPaymentAddress2.setText(address.Address2);
		stencilPaymentCity.setText(address.City);
		stencilPaymentState.setOption(getStateFromCode(address.State));
		stencilPaymentZip.setText(address.Zip);
		
	}

	/**
	 * Linear search by state id; returns -1 when no id matches, including for a null code, and the
	 * pickers treat -1 as no selection.
	 */
	private int getStateFromCode(String code) {
		int pos =  -1;
		for (int i = 0; i < states.size(); i++) {
			State state = states.get(i);
			if (state.id.equals(code)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * Validates every collected field; requestFocus is passed through to the validator.
	 */
	public boolean check(boolean requestFocus) {
		boolean isBase = ValidatorUtils.check(validables, requestFocus);
		return isBase;
	}
	
	/**
	 * Same search as getStateFromCode over the trademark list, returning -1 when the code is
	 * absent.
	 */
	private int getTypeCardFromCode(String code) {
		int pos =  -1;
		for (int i = 0; i < tradeMarks.size(); i++) {
			TradeMark tradeMark = tradeMarks.get(i);
			if (tradeMark.id.equals(code)) {
				pos = i;
				break;
			}
		}
		return pos;
	}
}
