/*
 * Turns a caret-separated card data string, minus its first two characters, into a Card with
 * number, name and expiry.
 */
package com.nordenia.payment;

import com.nordenia.networkbuilder.core.common.entity.Card;

public class PaymentCard {

	public static Card getCardFromData(String dataCard) {
		Card card = Card.createEmpty();
		String[] arrayString = dataCard.substring(2).split("\\^"); 
		
		// Field 2 starts with two year digits then two month digits, and the year gets a "20"
		// prefix; fewer than three fields or a field 2 shorter than four characters throws.
		String year = arrayString[2].substring(0, 4).substring(0, 2);
		String month = arrayString[2].substring(0, 4).substring(2, 4);
		card.CardName = arrayString[1].replace("/", " ");
		card.Number = arrayString[0];
		card.ExpirationMonth = month;
		card.ExpirationYear = "20" + year;
		
		return card;
	}
}
