/*
 * Holds the account code that LeapCentral returns after an activation.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

public class LCActivationResponseVO {
	public String accountCode;
}
