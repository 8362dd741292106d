/*
 * Static helpers that split decimal strings into integer and two-digit fraction parts and compare
 * those parts. They also turn a millisecond gap into a localized relative-time string and format
 * or round doubles. getDecimalNumberParts produces the arrays that isPositive and equals read, and
 * nothing here keeps state.
 */
package com.nordenia.stencil.lib.ui.util;

import android.content.res.Resources;

import com.nordenia.stencil.lib.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A class of utility for work with numbers
 */
public class NumberUtils {
    /**
     * Commas become dots before parsing, so "3,456" is read as 3.456, formatted as "3.46" and
     * split into {"3", "46"}. A string with both a comma and a dot, such as "1,234.5", makes
     * Double.parseDouble throw NumberFormatException.
     */
    public static String[] getDecimalNumberParts(String number) {
        String buf = number.replace(",", ".");
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.00", otherSymbols);
        return df.format(Double.parseDouble(buf)).split("\\.");
    }

    /**
     * Expects the two-part array from getDecimalNumberParts. A leading minus rejects the value;
     * otherwise either part above zero passes, so {"0", "05"} is positive and {"0", "00"} is not.
     */
    public static boolean isPositive(String[] number) {
        return !number[0].startsWith("-")
                && (Integer.valueOf(number[0]) > 0 || Integer.valueOf(number[1]) > 0);
    }

    /**
     * Integer.valueOf keeps the sign of a nonzero integer part, and the minus check covers "-0".
     * So {"-0", "50"} and {"0", "50"} differ, while two zero values match whatever their signs.
     */
    public static boolean equals(String[] number1, String[] number2) {
        int digitnum1 = Integer.valueOf(number1[0]);
        int digitNum2 = Integer.valueOf(number2[0]);
        int decimalNum1 = Integer.valueOf(number1[1]);
        int decimalNum2 = Integer.valueOf(number2[1]);
        return digitnum1 == digitNum2 && decimalNum1 == decimalNum2
                && (number1[0].startsWith("-") == number2[0].startsWith("-")
                || (digitnum1 == 0 && decimalNum1 == 0));
    }

    public static String timeAgo(Resources res, long dbTime, long currentTime) {
        String result;
        // Each unit below divides this gap with truncation. Months are 30-day blocks, so 45 days
        // gives 1 month, and 20 days falls in the weeks branch as 2 weeks.
        long difference = currentTime - dbTime;
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        long weeksInMilli = daysInMilli * 7;

        long elapsedDays = difference / daysInMilli;
        long elapsedSeconds = difference / secondsInMilli;
        long elapsedMinutes = difference / minutesInMilli;
        long elapsedHours = difference / hoursInMilli;
        long elapsedWeeks = difference / weeksInMilli;
        long elapsedMonths = elapsedDays / 30;

        if (elapsedSeconds < 60) {
            // A dbTime later than currentTime gives a negative gap, which lands here and is shown
            // as zero seconds.
            if (elapsedSeconds < 0) {
                elapsedSeconds = 0;
            }

            result = res.getString(R.string.stencil__timeago_seconds_ago, elapsedSeconds);
        } else if (elapsedMinutes < 60) {
            result = res.getString(R.string.stencil__timeago_minutes_ago, elapsedMinutes);
        } else if (elapsedHours < 24) {
            result = res.getString(R.string.stencil__timeago_hours_ago, elapsedHours);
        } else if (elapsedDays < 7) {
            result = res.getString(R.string.stencil__timeago_days_ago, elapsedDays);
        } else if (elapsedMonths < 1) {
            result = res.getString(R.string.stencil__timeago_weeks_ago, elapsedWeeks);
        } else {
            result = res.getString(R.string.stencil__timeago_months_ago, elapsedMonths);
        }

        return result;
    }

    /**
     * Uses the default locale's separators with exactly decimal fraction digits and at least one
     * integer digit, so 0.5 with decimal 2 prints as "0.50" in a dot-decimal locale.
     */
    public static String formatNumber(double number, int decimal) {
        NumberFormat mFormat = NumberFormat.getNumberInstance();
        mFormat.setMaximumFractionDigits(decimal);
        mFormat.setMinimumFractionDigits(decimal);
        mFormat.setMinimumIntegerDigits(1);

        return mFormat.format(number);
    }

    public static String formatNumberWithSimbol(double number, int decimal) {
        NumberFormat mFormat = NumberFormat.getNumberInstance();
        mFormat.setMaximumFractionDigits(decimal);
        mFormat.setMinimumFractionDigits(decimal);
        mFormat.setMinimumIntegerDigits(1);

        // Every comma becomes a dot, grouping commas included, so in US English 1234.5 with
        // decimal 2 gives "$ 1.234.50".
        return "$ " + mFormat.format(number).replace(",", ".");
    }

    public static String formatNumberWithSimbol(double number, int decimal, String currency) {
        NumberFormat mFormat = NumberFormat.getNumberInstance();
        mFormat.setMaximumFractionDigits(decimal);
        mFormat.setMinimumFractionDigits(decimal);
        mFormat.setMinimumIntegerDigits(1);

        return currency + " " + mFormat.format(number).replace(",", ".");
    }

    public static String formatNumberWithComma(double number, int decimal) {
        NumberFormat mFormat = NumberFormat.getNumberInstance();
        mFormat.setMaximumFractionDigits(decimal);
        mFormat.setMinimumFractionDigits(decimal);
        mFormat.setMinimumIntegerDigits(1);

        return "$ " + mFormat.format(number).replace(",", ".");
    }


    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        // The double is rounded half-up at the given scale, so round(2.5, 0) returns 3.0.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

}
