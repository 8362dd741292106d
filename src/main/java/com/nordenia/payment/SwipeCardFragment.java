package com.nordenia.payment;

import com.nordenia.partyplanning.core.checkout.BaseFragmentCheckOut;

/**
 * Base of the payment screens (checkout steps among them) that can read a card from a magnetic
 * card reader plugged into the device. The reader is a device this build has none of:
 * isReaderConnected() reports no reader, so the screens offer the camera scan and manual entry
 * instead, and no swipe data ever arrives.
 */
public class SwipeCardFragment extends BaseFragmentCheckOut {

	public interface OnDataResponseCardListener {
		/** dataCard is the raw track data read from the card (see PaymentCard.getCardFromData). */
		void onDataResponseCard(String dataCard);

		void onSwitchConnectionChanged(boolean connected);
	}

	protected OnDataResponseCardListener onDataResponseCardListener;

	public void setOnDataResponseCardListener(OnDataResponseCardListener listener) {
		this.onDataResponseCardListener = listener;
	}

	/** No card reader is attached. */
	public boolean isReaderConnected() {
		return false;
	}

	/** Would arm the reader for a swipe; with no reader attached there is nothing to arm. */
	public void setStartSwipeCard() {
	}
}
