/*
 * Card data of a Request: its number, CVV and CardExpiry.
 */
package com.nordenia.gateway.optimal.entity;

public class Card {
	public String cardNum;
	public String cvv;
	public CardExpiry cardExpiry;
}
