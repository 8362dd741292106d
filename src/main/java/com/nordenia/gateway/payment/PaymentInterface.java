/*
 * A payment back end used in two steps. First, one init overload sets the context, the operation
 * and either a newCard flag or an enrollment, order or checkout entity. Then proccessPayment runs
 * for a card and returns the result; PaymentTask calls them in that order.
 */
package com.nordenia.gateway.payment;

import android.content.Context;

import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;

public interface PaymentInterface {

	public void init(Context context, boolean newCard, String operation);

	public PaymentResponse proccessPayment(Card card);

	public void init(Context context, EnrollPojo mEnrollPojo, String operation);

	public void init(Context context, OrderPojo mOrderPojo, String operation);

	public void init(Context context, CheckOutPojo mOrderPojo, String operation);
}
