/*
 * Expiry month and year of a Card, both held as strings.
 */
package com.nordenia.gateway.optimal.entity;

public class CardExpiry {
	public String month;
	public String year;
}
