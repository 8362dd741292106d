package com.nordenia.level.app.chatsupport.utils.validator;

import com.nordenia.level.app.chatsupport.utils.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatorZip {

    /**
     * Letters, digits, commas and spaces only, at any length; length is checked separately.
     */
    private static final String ZIP_REGEX_PATTERN = "^[a-zA-Z0-9, ]*$";

    /**
     * Validate zip code if it is a valid code
     *
     * @param zipCode code
     * @return true if the code is valid, otherwise false
     */
    public static boolean isValidZip(String zipCode) {
        // Null, empty or shorter than four characters is rejected; e.g. "123" fails and "AB 12"
        // passes.
        return !(zipCode == null || (!zipCode.isEmpty() && zipCode.length() < Constants.INT_LENGTH_ZIP_MIN)) && !zipCode.isEmpty() && isValidZipPattern(zipCode);
    }

    /**
     * Validate code with regex pattern
     *
     * @param zipCode code
     * @return true if the code is valid, otherwise false
     */
    private static boolean isValidZipPattern(String zipCode) {
        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(ZIP_REGEX_PATTERN);
        Matcher matcher = pattern.matcher(zipCode);
        return matcher.matches();
    }
}
