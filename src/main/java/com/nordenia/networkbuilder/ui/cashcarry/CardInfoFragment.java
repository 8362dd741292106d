/*
 * Edits one payment card inside a pager of card pages. The Card from the arguments fills the form,
 * and a change in any watched field rebuilds the Card's name, number, amount, CVV, expiry and card
 * type from the fields. The amount is checked against currentTotal, which is set from outside.
 * Amounts within it go to the registered listener; larger ones typed into the amount field are cut
 * back one character at a time with a warning. onViewCreated binds the fields and loads the state
 * and card-type lists from settings, and onResume then fills the billing address from the stored
 * enroll JSON, which needs those states already loaded.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as text watcher for the card, amount, CVV and billing fields, as focus listener for the
 * card number and as selection listener for the card-type popup.
 */
public class CardInfoFragment extends BaseFragment implements TextWatcher,
		View.OnFocusChangeListener, PopupEditAdapter.OnItemSelectedListener {

	private PopupEditText cashcarryEnrollCreditAmountPopup;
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
	/**
	 * Built by loadSettingsData in JSON order; its positions match the state popup's adapter and
	 * are what getStateFromCode returns.
	 */
	private ArrayList<State> states;
	private ArrayAdapter<State> adapterStates;
	/**
	 * Stays null when settings carry no CardTrademarks entry; otherwise its positions are the
	 * card-type popup positions used by notifySelection.
	 */
	private List<TradeMark> tradeMarks;
	private ArrayAdapter<TradeMark> adapterTradeMark;

	/**
	 * Reparsed from the stored enroll JSON on each onResume.
	 */
	private EnrollPojo mEnrollPojo;
	private Card mCard;
	private OnCreditCardAmountListener listener;
    /**
     * Upper bound for the card amount; 0 until setCurrentTotal is called, so until then any
     * positive amount counts as over the total.
     */
    private double currentTotal;
    /**
     * Read in onViewCreated; only enabledField consults it.
     */
    private boolean isPaymentMultiCard;

    /**
     * Set by newInstance, or taken from the pager in onCreateView when the page was rebuilt
     * without that call; the new-card and delete buttons act on it.
     */
    private CardInfoAdapter mCardInfoAdapter;

	@Inject
    private CommonsService commonModuleManager;

	/**
	 * The card travels in the arguments. The adapter is held only in a field; a page rebuilt from
	 * saved state takes it from its pager.
	 */
	public static CardInfoFragment newInstance(CardInfoAdapter adapter, Card card) {
		CardInfoFragment f = new CardInfoFragment();

		Bundle args = new Bundle();
		args.putSerializable("Card", card);
		f.setArguments(args);

		f.setItemsAdapter(adapter);

		return f;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only the card-number field registers this listener. When it loses focus, the
		// verification field is given the number's current text again, so edits made after the
		// setup in onViewCreated reach it.
		if (v == stencilPaymentCreditCardNumber && !hasFocus) {
			stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());
		}
	}

	@Override
	public void notifySelection(int positionSelected) {
		// The popup position indexes tradeMarks directly, so the adapter built from that list must
		// be the one attached; the card number's max length then follows the chosen type.
		TradeMark tradeMark = tradeMarks.get(positionSelected);
		CreditCardUtils.setCardNumberMaxLength(stencilPaymentCreditCardNumber, tradeMark);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment recreated by the system skips newInstance, so the adapter is read back from
		// the container, which must be a ViewPager holding a CardInfoAdapter.
		if (mCardInfoAdapter == null) {
			mCardInfoAdapter = (CardInfoAdapter) ((ViewPager) container).getAdapter();
		}
		return inflater.inflate(R.layout.cashcarry__fragment_card_info,null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Requires the "Card" argument written by newInstance.
		mCard = (Card) getArguments().getSerializable("Card");

        isPaymentMultiCard = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);
		Button newCardBtn = (Button) view.findViewById(R.id.cashcarry__payment_new_card);
		// INVISIBLE keeps the button's space in the layout when multiple cards are off.
		newCardBtn.setVisibility(getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS) ? View.VISIBLE : View.INVISIBLE);
		newCardBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCardInfoAdapter.addCard();
            }
        });

		cashcarryEnrollCreditAmountPopup = (PopupEditText) view
				.findViewById(R.id.cashcarry__enroll_credit_amount_popup);
		cashcarryEnrollCreditAmountPopup.setKeyListener(new MoneyValueFilter());
		// A zero amount leaves the field empty instead of showing "0.0"; an amount of 25.5 shows
		// as "25.5".
		if (mCard.Amount != 0) {
			cashcarryEnrollCreditAmountPopup.setText(String.valueOf(mCard.Amount));
		}
		// Each card field gets its watcher after its initial setText, so filling the form doesn't
		// run afterTextChanged.
		cashcarryEnrollCreditAmountPopup.addTextChangedListener(this);

		Button deleteBtn = (Button) view.findViewById(R.id.cashcarry__payment_delete_card);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCardInfoAdapter.remove(mCard);
            }
        });
		// Delete is hidden only when the adapter is known and holds at most one card; this is
		// decided once, when the view is built.
		if (mCardInfoAdapter != null && mCardInfoAdapter.getCount() <= 1) {
			deleteBtn.setVisibility(View.GONE);
		}

		stencilPaymentCreditCardName = (PopupEditText) view
				.findViewById(R.id.stencil__payment_credit_card_name);
		stencilPaymentCreditCardName.setText(mCard.CardName);
		stencilPaymentCreditCardName.addTextChangedListener(this);
		stencilPaymentCreditCardNumber = (PopupEditText) view
				.findViewById(R.id.stencil__payment_credit_card_number);
		stencilPaymentCreditCardNumber.setText(mCard.Number);
		// The transformation only masks the display; getText still returns the digits that
		// afterTextChanged reads.
		stencilPaymentCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());
		stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);
		stencilPaymentCreditCardNumber.addTextChangedListener(this);
		stencilPaymentCardType = (PopupEditAdapter) view
				.findViewById(R.id.stencil__payment_card_type);
		stencilPaymentCardType.setOnItemSelectedListener(this);
		stencilPaymentExpDate = (PopupEditDate) view
				.findViewById(R.id.stencil__payment_exp_date);
		stencilPaymentExpDate.setExpirationDate(true);
		stencilPaymentVerification = (PopupEditText) view
				.findViewById(R.id.stencil__payment_verification);
		stencilPaymentVerification.setText(mCard.CVV);
		stencilPaymentVerification.addTextChangedListener(this);
		stencilPaymentVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
		// Uses the number as first shown; onFocusChange refreshes it after edits.
		stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());
		stencilPaymentAddress1 = (PopupEditText) view
				.findViewById(R.id.stencil__payment_billing_address1);
		// Address fields are watched, but afterTextChanged never copies them into the Card; their
		// edits only resync the card fields and may resend the amount.
		stencilPaymentAddress1.addTextChangedListener(this);
		stencilPaymentAddress2 = (PopupEditText) view
				.findViewById(R.id.stencil__payment_billing_address2);
		stencilPaymentAddress2.addTextChangedListener(this);
		// State and zip get no watcher.
		stencilPaymentState = (PopupEditAdapter) view
				.findViewById(R.id.stencil__payment_billing_state);
		stencilPaymentCity = (PopupEditText) view
				.findViewById(R.id.stencil__payment_billing_city);
		stencilPaymentCity.addTextChangedListener(this);
		stencilPaymentZip = (PopupEditText) view
				.findViewById(R.id.stencil__payment_billing_zip);

		// Card type, expiry, state and zip get no next-focus target here.
		cashcarryEnrollCreditAmountPopup.setNextFocus(stencilPaymentCreditCardName);
		stencilPaymentCreditCardName.setNextFocus(stencilPaymentCardType);
		stencilPaymentCreditCardNumber.setNextFocus(stencilPaymentExpDate);
		stencilPaymentVerification.setNextFocus(stencilPaymentAddress1);
		stencilPaymentAddress1.setNextFocus(stencilPaymentAddress2);
		stencilPaymentAddress2.setNextFocus(stencilPaymentState);
		stencilPaymentCity.setNextFocus(stencilPaymentZip);

        // Runs after the popups are looked up, since it attaches adapters to the state and
        // card-type fields.
        loadSettingsData();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
            ActionBarCustomizationUtil.showActionBar(getActivity());
        }

		EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
		// Reloaded on every resume, so the billing fields are overwritten with the stored address
		// each time.
		mEnrollPojo = gson.fromJson(enm.getJsonData(), EnrollPojo.class);
		// Setting the watched address fields fires afterTextChanged, so each resume also resyncs
		// the Card and can call the listener with the amount.
		fillBillAddress(mEnrollPojo.submitEnroll.Consultant.BillAddress);
	}

	public void setItemsAdapter(CardInfoAdapter itemsAdapter) {
		mCardInfoAdapter = itemsAdapter;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Whichever field changed, the whole Card is rebuilt from all fields. An amount that doesn't
	 * parse, such as an empty field, becomes 0, while "12." parses as 12.0.
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		mCard.CardName = stencilPaymentCreditCardName.getText().toString();
		mCard.Number = stencilPaymentCreditCardNumber.getText().toString();
		String amount = cashcarryEnrollCreditAmountPopup.getText().toString();
		try {
			mCard.Amount = Double.parseDouble(amount);
		}catch(Exception e){
			mCard.Amount = 0;
		}

		mCard.CVV = (stencilPaymentVerification!=null)? stencilPaymentVerification.getText().toString(): "";

		String expDate = (stencilPaymentExpDate!=null)? stencilPaymentExpDate.getText().toString(): "";
		// Expects two month digits and a separator before the year: "05/27" gives month "05" and
		// year "27". Text of three characters or fewer leaves the old expiry in the Card.
		if (expDate.length()>3) {
			mCard.ExpirationMonth = expDate.substring(0, 2);
			mCard.ExpirationYear = expDate.substring(3);
		}

        // The card type stored in the Card is derived from the number, not from the card-type
        // popup.
        if (mCard.Number != null) {
            mCard.Trademark = CreditCardUtils.getPropayType(CreditCardUtils
                    .getCardType(mCard.Number));
        }

		// Only the amount field is trimmed, and only when the amount exceeds the total. The sum
		// guard skips trimming when amount and total are both zero, e.g. an empty amount field and no total.
		if(listener !=null && mCard.Amount<=currentTotal) {
			// Gets the raw amount text, possibly empty. This runs for edits in any watched field;
			// with no listener, or with an over-total amount coming from another field, nothing is
			// sent or trimmed.
			listener.onCreditAmountCard(amount);
		} else if (mCard.Amount > currentTotal && editable == cashcarryEnrollCreditAmountPopup.getEditableText()
				&& editable.length()>0 && mCard.Amount + currentTotal > 0) {
			// Amount is over the current total: drop the last typed character and warn
			String message = getString(R.string.stencil__confirmation_order_payment_error_message);
			// editable is the amount field here. The replace fires afterTextChanged again, so
			// trimming repeats until the check passes or that field is empty.
			editable.replace(editable.length()-1, editable.length(), "", 0, 0);
			// With total 50, typing "507" trims the field to "50"; the nested pass sends "50" to
			// the listener, and then this dialog is shown. Each pass that trims shows its own
			// dialog.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
					3, MyAlertDialogFragment.ARG_DIALOG_INFO,
					getString(R.string.stencil__dialog_Error), message,
					getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}
	}

	/**
	 * Locks the card fields and the card type, but not the address fields, when multiple cards are
	 * off.
	 */
	private void enabledField() {
		if(!this.isPaymentMultiCard){
			cashcarryEnrollCreditAmountPopup.setEnabled(false);
			stencilPaymentCreditCardName.setEnabled(false);
			stencilPaymentCreditCardNumber.setEnabled(false);
			stencilPaymentExpDate.setEnabled(false);
			stencilPaymentVerification.setEnabled(false);
			stencilPaymentCardType.setEnabled(false);
		}
	}

	public void setListener(OnCreditCardAmountListener listener){
		this.listener = listener;
	}


	/**
	 * Called from afterTextChanged with the amount field's raw text whenever the parsed amount is
	 * within currentTotal.
	 */
	public interface OnCreditCardAmountListener{
		public void onCreditAmountCard(String amount);
	}

	/**
	 * Unboxed on assignment, so a null total throws NullPointerException.
	 */
	public void setCurrentTotal(Double total) {
		this.currentTotal = total;
	}

    /**
     * Scans every setting, and for a key that appears twice the later value wins. States fall back
     * to a string resource; card types have no fallback, so without CardTrademarks the card-type
     * popup gets no adapter.
     */
    private void loadSettingsData(){
        String statesValue=null;
        String cardsTradeMarks=null;

        List<Setting> settings = commonModuleManager.getSettings();

        for (int i=0;i<settings.size();i++) {
            Setting setting =settings.get(i);
            if (setting.key.equals("States_en")) {
                statesValue =setting.value;
            }
            if (setting.key.equals("CardTrademarks")) {
                cardsTradeMarks =setting.value;
            }
        }
        if (statesValue==null) {
            statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
        }

        if(statesValue != null) {
            try {
                JSONArray statesJs = new JSONArray(statesValue);
                states = new ArrayList<State>();
                for (int i=0;i<statesJs.length();i++) {
                    JSONObject stateObj = statesJs.getJSONObject(i);
                    State state = new State();
                    state.id = stateObj.getString("id");
                    state.description = stateObj.getString("description");
                    states.add(state);
                }
                adapterStates = new ArrayAdapter<>(getActivity(), R.layout.popup_item, states);
                stencilPaymentState.setAdapter(adapterStates);
            }catch (JSONException e) {
                // On malformed JSON the error is only printed; states may hold the entries parsed
                // before the failure, while the popup keeps no adapter.
                e.printStackTrace();
            }
        }

        if(cardsTradeMarks != null) {
            try {
                JSONArray cardsTradeMarksJs = new JSONArray(cardsTradeMarks);
                tradeMarks = new ArrayList<TradeMark>();
                for (int i=0;i<cardsTradeMarksJs.length();i++) {
                    JSONObject stateObj = cardsTradeMarksJs.getJSONObject(i);
                    TradeMark tm = new TradeMark();
                    tm.id = stateObj.getString("id");
                    tm.description = stateObj.getString("description");
                    tm.gatewayId = stateObj.getString("gatewayId");
                    tradeMarks.add(tm);
                }
                adapterTradeMark = new ArrayAdapter<>(getActivity(), R.layout.popup_item, tradeMarks);
                stencilPaymentCardType.setAdapter(adapterTradeMark);
            } catch (JSONException e) {
                // As with states, tradeMarks may be partly filled and the card-type popup left
                // without an adapter.
                e.printStackTrace();
            }
        }
    }

    private void fillBillAddress(Address billAddress) {
        stencilPaymentAddress1.setText(billAddress.Address1);
        stencilPaymentAddress2.setText(billAddress.Address2);
        stencilPaymentCity.setText(billAddress.City);
        // The state popup is set by position, looked up from the state code.
        stencilPaymentState.setOption(getStateFromCode(billAddress.State));
        stencilPaymentZip.setText(billAddress.Zip);
    }

    /**
     * Linear search for the first state whose id equals the code; returns -1 when none matches,
     * which includes a null code.
     */
    private int getStateFromCode(String code) {
        for (int i=0; i<states.size(); i++) {
            State state = states.get(i);
            if (state.id.equals(code)) {
                return i;
            }
        }

        return -1;
    }

}
