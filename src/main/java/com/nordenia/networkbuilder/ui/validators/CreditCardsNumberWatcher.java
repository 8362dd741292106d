package com.nordenia.networkbuilder.ui.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;

/**
 * Follows the card number being typed: tells the listener the card's brand (VISA, MASTERCARD,
 * AMEX, DISCOVER) and, when the screen has a trademark panel, dims every logo but that brand's.
 */
public class CreditCardsNumberWatcher implements TextWatcher {

	public interface OnTradeMarkCardListener {
		void onTradeMarkCard(String trademark);
	}

	private static final String[] BRANDS = {CreditCardUtils.BRAND_VISA, CreditCardUtils.BRAND_MASTER,
			CreditCardUtils.BRAND_AMEX, CreditCardUtils.BRAND_DISCOVER};

	private final View panelTradeMark;
	private OnTradeMarkCardListener listener;

	public CreditCardsNumberWatcher(View view) {
		panelTradeMark = view.findViewById(R.id.stencil___panel_trademark);
	}

	public void setOnTradeMarkCardListener(OnTradeMarkCardListener listener) {
		this.listener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String brand = CreditCardUtils.getPropayTypeCard(CreditCardUtils.getCardType(s.toString()));
		setCardTypeByCard(brand);
		if (brand != null && listener != null) {
			listener.onTradeMarkCard(brand);
		}
	}

	/** Highlights the logo of the brand (a brand name or its ProPay code); null dims them all. */
	public void setCardTypeByCard(String trademark) {
		if (!(panelTradeMark instanceof ViewGroup)) {
			return;
		}
		int selected = -1;
		for (int i = 0; i < BRANDS.length; i++) {
			if (BRANDS[i].equalsIgnoreCase(trademark)
					|| (trademark != null && BRANDS[i].equals(CreditCardUtils.getPropayTypeCard(CreditCardUtils.getCardTypeFromPropayType(trademark))))) {
				selected = i;
			}
		}
		ViewGroup panel = (ViewGroup) panelTradeMark;
		for (int i = 0; i < panel.getChildCount(); i++) {
			View child = panel.getChildAt(i);
			if (child instanceof ImageView && ((ImageView) child).getDrawable() != null) {
				((ImageView) child).getDrawable().mutate().setAlpha(i == selected ? 255 : 70);
				child.invalidate();
			}
		}
	}
}
