/*
 * Static helpers for payment cards. They map the CardType enum to and from two numeric code sets,
 * a letter code set and brand names. They also classify a card number by its first digit and
 * length, set EditText length limits for card numbers and security codes, mask numbers for
 * display, and validate card numbers with the Luhn checksum. Only the first digit of a number is
 * used to classify it, so getCardType and the filter setters depend on the prefix and length
 * tables below.
 */
package com.nordenia.stencil.lib.ui.util;

import android.text.InputFilter;
import android.widget.EditText;

import com.nordenia.networkbuilder.core.propay.entity.TradeMark;

import java.util.regex.Pattern;

public class CreditCardUtils {

	public static final String PROPAY_VISA = "1";
	public static final String PROPAY_MASTER = "2";
	public static final String PROPAY_AMEX = "3";
	public static final String PROPAY_DISCOVER = "4";

	public static final String PROPAY_VISA_I = "V";
	public static final String PROPAY_MASTER_I = "M";
	public static final String PROPAY_AMEX_I = "A";
	public static final String PROPAY_DISCOVER_I = "D";

	public static final String CYBERSOURCE_VISA = "001";
	public static final String CYBERSOURCE_MASTER = "002";
	public static final String CYBERSOURCE_AMEX = "003";
	public static final String CYBERSOURCE_DISCOVER = "004";
	public static final String CYBERSOURCE_JCB = "006";
	public static final String CYBERSOURCE_DINERS = "005";

	public static final String BRAND_VISA = "VISA";
	public static final String BRAND_MASTER = "MASTERCARD";
	public static final String BRAND_AMEX = "AMEX";
	public static final String BRAND_DISCOVER = "DISCOVER";

	/**
	 * Each brand is recognised by one leading digit, so these four prefixes never overlap and at
	 * most one is* check can match a number.
	 */
	private static final String PREFIX_VISA = "4";
	private static final String PREFIX_MASTER = "5";
	private static final String PREFIX_AMEX = "3";
	private static final String PREFIX_DESCOVER = "6";

	/**
	 * Visa accepts 13 or 16 digits, but the input filter caps Visa entry at 16, which still lets a
	 * 13-digit number be typed.
	 */
	private static final int VISA_LENGTH1 = 13;
	private static final int VISA_LENGTH2 = 16;
	private static final int MASTER_LENGTH = 16;
	private static final int AMEX_LENGTH = 15;
	private static final int DISCOVERY_LENGTH = 16;

	public static final int COMMON_CVV2_LENGTH = 3;
	public static final int AMEX_CVV2_LENGTH = 4;

	private static final int LAST_UNMASKED_DIGITS = 4;

	/**
	 * Used with matches(), so the whole security code has to consist of one or more digits.
	 */
	private static final Pattern numberRegex = Pattern.compile("\\d+");

	public enum CardType {
		INVALID, VISA, MASTER, AMEX, DISCOVER

	}

	private CreditCardUtils() {
	}

	/**
	 * INVALID maps to "000" here, while the other mappers return null. type must be non-null
	 * because equals is called on it.
	 */
	public static String getCybersourceType(CardType type) {
		return (type.equals(CardType.VISA)) ? CYBERSOURCE_VISA
				: (type.equals(CardType.MASTER)) ? CYBERSOURCE_MASTER
						: (type.equals(CardType.AMEX)) ? CYBERSOURCE_AMEX
								: (type.equals(CardType.DISCOVER)) ? CYBERSOURCE_DISCOVER
										: "000";
	}

	public static String getPropayType(CardType type) {
		return (type.equals(CardType.VISA)) ? PROPAY_VISA : (type
				.equals(CardType.MASTER)) ? PROPAY_MASTER : (type
				.equals(CardType.AMEX)) ? PROPAY_AMEX : (type
				.equals(CardType.DISCOVER)) ? PROPAY_DISCOVER : null;
	}

	public static String getPropayTypeCard(CardType type) {
		return (type.equals(CardType.VISA)) ? BRAND_VISA : (type
				.equals(CardType.MASTER)) ? BRAND_MASTER : (type
				.equals(CardType.AMEX)) ? BRAND_AMEX : (type
				.equals(CardType.DISCOVER)) ? BRAND_DISCOVER : null;
	}

	/**
	 * Returns the numeric code and the letter code as a pair, for example VISA gives {"1", "V"};
	 * INVALID gives null instead of an array.
	 */
	public static String[] getPropayTypeI(CardType type) {
		String[] propayType = new String[2];

		if (type.equals(CardType.VISA)) {
			propayType[0] = PROPAY_VISA;
			propayType[1] = PROPAY_VISA_I;
		} else if (type.equals(CardType.MASTER)) {
			propayType[0] = PROPAY_MASTER;
			propayType[1] = PROPAY_MASTER_I;
		} else if (type.equals(CardType.AMEX)) {
			propayType[0] = PROPAY_AMEX;
			propayType[1] = PROPAY_AMEX_I;
		} else if (type.equals(CardType.DISCOVER)) {
			propayType[0] = PROPAY_DISCOVER;
			propayType[1] = PROPAY_DISCOVER_I;
		} else
			propayType = null;
		return propayType;
	}

	/**
	 * The constants are the receivers of equals, so a null or unknown string gives INVALID rather
	 * than throwing.
	 */
	public static CardType getCardTypeFromPropayType(String propayType) {
		CardType result;

		if (PROPAY_VISA.equals(propayType))
			result = CardType.VISA;
		else if (PROPAY_MASTER.equals(propayType))
			result = CardType.MASTER;
		else if (PROPAY_AMEX.equals(propayType))
			result = CardType.AMEX;
		else if (PROPAY_DISCOVER.equals(propayType))
			result = CardType.DISCOVER;
		else
			result = CardType.INVALID;

		return result;

	}

	/**
	 * Maps a brand name to its numeric code, for example "AMEX" gives "3"; an unknown or null name
	 * gives the empty string, not null.
	 */
	public static String getCardTypeFromType(String propayType) {
		String result = "";

		if (BRAND_VISA.equals(propayType))
			result = PROPAY_VISA;
		else if (BRAND_MASTER.equals(propayType))
			result = PROPAY_MASTER;
		else if (BRAND_AMEX.equals(propayType))
			result = PROPAY_AMEX;
		else if (BRAND_DISCOVER.equals(propayType))
			result = PROPAY_DISCOVER;

		return result;

	}

	/**
	 * Checks only length and first character, so "4111111111111111" (16 characters starting with
	 * 4) returns true; the other characters are not checked to be digits.
	 */
	public static boolean isVisa(String cardnumber) {
		return (((cardnumber.length() == VISA_LENGTH1) || (cardnumber.length() == VISA_LENGTH2)) && (cardnumber
				.startsWith(PREFIX_VISA)));
	}

	public static boolean isMaster(String cardnumber) {
		return ((cardnumber.length() == MASTER_LENGTH) && (cardnumber
				.startsWith(PREFIX_MASTER)));
	}

	public static boolean isAmex(String cardnumber) {
		return ((cardnumber.length() == AMEX_LENGTH) && (cardnumber
				.startsWith(PREFIX_AMEX)));
	}

	public static boolean isDiscover(String cardnumber) {
		return ((cardnumber.length() == DISCOVERY_LENGTH) && (cardnumber
				.startsWith(PREFIX_DESCOVER)));
	}

	public static CardType getCardType(String number) {
		CardType result;

		if (isVisa(number))
			result = CardType.VISA;
		else if (isMaster(number))
			result = CardType.MASTER;
		else if (isAmex(number))
			result = CardType.AMEX;
		else if (isDiscover(number))
			result = CardType.DISCOVER;
		else
			result = CardType.INVALID;

		return result;
	}

	public static CardType getCardType(TradeMark tradeMark) {
		CardType result;

		// Accepts either the numeric or the letter code for each brand. tradeMark.id must be
		// non-null, because equals is called on it.
		if (tradeMark.id.equals("1") || tradeMark.id.equals("V"))
			result = CardType.VISA;
		else if (tradeMark.id.equals("2") || tradeMark.id.equals("M"))
			result = CardType.MASTER;
		else if (tradeMark.id.equals("4") || tradeMark.id.equals("D"))
			result = CardType.DISCOVER;
		else if (tradeMark.id.equals("3") || tradeMark.id.equals("A"))
			result = CardType.AMEX;
		else
			result = CardType.INVALID;
		return result;
	}

	public static String getCreditCardBrand(CardType type) {

		return (type.equals(CardType.VISA)) ? BRAND_VISA : (type
				.equals(CardType.MASTER)) ? BRAND_MASTER : (type
				.equals(CardType.AMEX)) ? BRAND_AMEX : (type
				.equals(CardType.DISCOVER)) ? BRAND_DISCOVER : null;

	}

	public static void setCardNumberMaxLength(EditText editText,
			TradeMark tradeMark) {

		CardType type = getCardType(tradeMark);
		setCardNumberMaxLength(editText, type);

	}

	/**
	 * Only the last LengthFilter in the array is replaced. Other filters keep their positions, and
	 * if there is no LengthFilter nothing changes. For INVALID the existing filter stays in place.
	 */
	public static void setCardNumberMaxLength(EditText editText, CardType type) {

		InputFilter[] filters = editText.getFilters();
		int filterPos = -1;

		for (int i = 0; i < filters.length; i++) {
			if (filters[i] instanceof InputFilter.LengthFilter)
				filterPos = i;

		}

		if (filterPos >= 0) {

			if (type == CardType.VISA) {
				filters[filterPos] = new InputFilter.LengthFilter(
						VISA_LENGTH2);
			} else if (type == CardType.MASTER) {
				filters[filterPos] = new InputFilter.LengthFilter(
						MASTER_LENGTH);
			} else if (type == CardType.DISCOVER) {
				filters[filterPos] = new InputFilter.LengthFilter(
						DISCOVERY_LENGTH);
			} else if (type == CardType.AMEX) {
				filters[filterPos] = new InputFilter.LengthFilter(
						AMEX_LENGTH);
			}

			editText.setFilters(filters);

		}

	}

	public static void setSecurityCodeMaxLength(EditText editText,
			TradeMark tradeMark) {

		CardType type = getCardType(tradeMark);
		setSecurityCodeMaxLength(editText, type);

	}

	/**
	 * Finds the filter the same way as the card-number version: 3 digits for Visa, Master and
	 * Discover, 4 for Amex, and no change for INVALID.
	 */
	public static void setSecurityCodeMaxLength(EditText editText, CardType type) {

		InputFilter[] filters = editText.getFilters();
		int filterPos = -1;

		for (int i = 0; i < filters.length; i++) {
			if (filters[i] instanceof InputFilter.LengthFilter)
				filterPos = i;

		}

		if (filterPos >= 0) {

			if (type == CardType.VISA) {
				filters[filterPos] = new InputFilter.LengthFilter(
						COMMON_CVV2_LENGTH);
			} else if (type == CardType.MASTER) {
				filters[filterPos] = new InputFilter.LengthFilter(
						COMMON_CVV2_LENGTH);
			} else if (type == CardType.DISCOVER) {
				filters[filterPos] = new InputFilter.LengthFilter(
						COMMON_CVV2_LENGTH);
			} else if (type == CardType.AMEX) {
				filters[filterPos] = new InputFilter.LengthFilter(
						AMEX_CVV2_LENGTH);
			}

			editText.setFilters(filters);

		}

	}

	public static boolean isValidSecurityCode(CardType cardType, String secCode) {

		// VISA with "123" passes and AMEX with "1234" passes, while "12a" fails the digit pattern.
		// A null secCode throws unless the type check has already returned false.
		return cardType != null
				&& cardType != CardType.INVALID
				&& (((cardType == CardType.AMEX) && (secCode.length() == AMEX_CVV2_LENGTH)) || secCode.length() == COMMON_CVV2_LENGTH)
				&& (numberRegex.matcher(secCode).matches());

	}

	/**
	 * For example, "4111111111111111" with '*' gives twelve stars followed by "1111". A number
	 * shorter than four characters makes substring throw StringIndexOutOfBoundsException.
	 */
	public static String maskNumber(String number, char maskInput) {
		StringBuilder mask = new StringBuilder();
		for (int i = 0; i < number.length() - LAST_UNMASKED_DIGITS; i++) {
			mask.append(maskInput);
		}
		mask.append(new String(number.substring(number.length()
				- LAST_UNMASKED_DIGITS))); 

		return mask.toString();
	}

	/**
	 * Every character is replaced, so only the length of the code shows.
	 */
	public static String maskCCV(String number, char maskInput) {
		StringBuilder mask = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			mask.append(maskInput);
		}
		return mask.toString();
	}
	
	/**
	 * Any exception, including a null input or a non-digit character that makes Integer.valueOf
	 * throw, is caught here and turned into false.
	 */
	public static boolean isValidCardNumber(String cardNumber) {

		 int sumNumberCar = 0;

		try {
			int cardNumberLength = cardNumber.length();
			
			for(int i = 0; i < cardNumber.length();i++){
				sumNumberCar = sumNumberCar + Integer.valueOf(""+cardNumber.charAt(i));
			}
			
			// Rejects empty or all-zero input, which would otherwise produce a Luhn total of 0 and
			// pass.
			if(sumNumberCar==0){
				return false;
			}

			String[] digitsArray = new String[cardNumberLength];

			for (int i = 0; i < cardNumber.length(); i++) {
				digitsArray[i] = "" + cardNumber.charAt(i);
			}

			int totalNum = 0;
			// Walks from the rightmost digit two places at a time. The digit at i is added as it
			// is, and the one at i-1 is doubled, with any two-digit product reduced to its digit
			// sum (7*2=14 gives 1+4=5). With an odd length the loop ends at i=0 and adds the
			// leftmost digit undoubled.
			for (int i = digitsArray.length - 1; i >= 0; i = i - 2) {
				if (i > 0) {
					int k = Integer.valueOf(digitsArray[(i - 1)]).intValue() * 2;
					if (k > 9) {
						String s = "" + k;
						k = Integer.valueOf(s.substring(0, 1)).intValue()
								+ Integer.valueOf(s.substring(1)).intValue();
					}
					totalNum = totalNum + Integer.valueOf(digitsArray[i]).intValue()
							+ k;
				} else {
					totalNum = totalNum
							+ Integer.valueOf(digitsArray[0]).intValue();
				}
			}

			// For "79927398713" the total is 3+2+7+7+9+6+7+4+9+9+7 = 70, and 70 % 10 == 0, so the
			// number is valid.
			return (totalNum % 10 == 0) ? true : false;

		} catch (Exception e) {
			return false;
		}
	}

}
