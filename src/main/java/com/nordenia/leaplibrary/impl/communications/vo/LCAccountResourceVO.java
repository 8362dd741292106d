/*
 * A key and value pair read from LeapCentral's account resource answer.
 */
package com.nordenia.leaplibrary.impl.communications.vo;

public class LCAccountResourceVO {
	public String key;
	public String value;
}
