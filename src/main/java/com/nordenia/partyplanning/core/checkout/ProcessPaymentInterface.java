/*
 * A contract for a card-payment processor. init takes a context and the checkout data, and the
 * processor then runs single-card, multi-card, authorize, capture and void operations, each
 * returning a ProcessPaymentResponse.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.Context;

import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.ProcessPaymentResponse;

import java.util.List;

public interface ProcessPaymentInterface {
	
	public void init(Context context, CheckOutPojo orderPojo);
	
	public ProcessPaymentResponse processCard(Card mCard);
	
	/**
	 * hasAuthorize tells the processor whether the cards have already been authorized.
	 */
	public ProcessPaymentResponse processPayment(List<Card> mCards, boolean hasAuthorize);
	
	public ProcessPaymentResponse processAuth(Card mCard);
	
	public ProcessPaymentResponse processCapture(String authId, String amount);
	
	public ProcessPaymentResponse processVoid(String authId);

}
