package com.nordenia.leaplibrary.api.vo;

/** A named resource (key/value) an account publishes. */
public class AccountResourceVO {
	public String key;
	public String value;
}
