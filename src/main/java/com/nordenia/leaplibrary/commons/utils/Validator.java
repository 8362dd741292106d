/*
 * Both checks return false for null instead of throwing, and each must match the whole string.
 */
package com.nordenia.leaplibrary.commons.utils;

import java.util.regex.Pattern;

public class Validator {
	private static final Pattern ACCOUNT_CODE = Pattern.compile("[A-Za-z0-9_\\-]+");
	private static final Pattern MAIL = Pattern.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");

	/** Letters, digits, '_' and '-' only. */
	public static boolean isValidAccountCode(String accountCode) {
		return accountCode != null && ACCOUNT_CODE.matcher(accountCode).matches();
	}

	public static boolean isValidMail(String mail) {
		return mail != null && MAIL.matcher(mail).matches();
	}
}
