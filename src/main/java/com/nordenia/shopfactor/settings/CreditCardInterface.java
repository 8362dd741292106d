/*
 * Declares what a card form component offers: filling, reading, clearing and validating a Card,
 * enabling or disabling its input, and fetching or deleting stored payment methods on a server
 * through TaskListener callbacks.
 */
package com.nordenia.shopfactor.settings;

import android.content.Context;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;

public interface CreditCardInterface {
	void fillCard(Card card);
	Card getCard();
	void deletePaymentMethodFromServer(Context context,
			TaskListener listener, String tokenString);
	void getCardsFromServer(Context context, TaskListener listener);
	void onViewCreated(View view, boolean isAddPaymentmethod);
	void clearCard();
	boolean validateCard();
	boolean isCardInfoEnabled();
	void setCardInfoEnabled(boolean value);
}
