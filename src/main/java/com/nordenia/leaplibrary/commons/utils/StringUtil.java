/*
 * Splits a string on a delimiter into a Hashtable, a Vector or an array. The two char-based
 * splitters trim the input and every piece, so empty pieces appear as "". The string-based
 * splitter keeps pieces untrimmed and counts them before filling a fixed-size array.
 */
package com.nordenia.leaplibrary.commons.utils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements important String transformation operations
 */

public class StringUtil {

    /**
     * Character split
     *
     * @param s          -String with splitter character
     * @param splitChar- Character used to split
     * @return Hashtable - Splitted string values
     */
    public static Hashtable<String, String> splitToHashtable(String s, char splitChar) {

        // Each piece is stored as both its own key and value, so duplicates collapse and order is
        // lost: " a | b |a" split on '|' gives only the keys "a" and "b".
        Hashtable<String, String> hash = new Hashtable<String, String>();

        s = s.trim();

        int pipePos = s.indexOf(splitChar);

        while (pipePos != -1) {

            String tmp = "";

            if (pipePos > 0)
                tmp = s.substring(0, pipePos).trim();

            hash.put(tmp, tmp);

            s = s.substring(pipePos + 1).trim();

            pipePos = s.indexOf(splitChar);
        }

        // The remainder after the last delimiter is added even when empty, so "a|" also yields an
        // "" entry.
        hash.put(s, s);

        return hash;
    }

    /**
     * @param s          - String with splitter character
     * @param splitChar- Character used to split
     * @return Vector - Splitted string values
     */
    public static Vector<String> splitToVector(String s, char splitChar) {

        // Uses the same scan as splitToHashtable but keeps order and duplicates: "a, b,,c" split
        // on ',' gives [a, b, "", c].
        Vector<String> vector = new Vector<String>();

        s = s.trim();

        int pipePos = s.indexOf(splitChar);

        while (pipePos != -1) {

            String tmp = "";

            if (pipePos > 0)
                tmp = s.substring(0, pipePos).trim();

            vector.addElement(tmp);

            s = s.substring(pipePos + 1).trim();

            pipePos = s.indexOf(splitChar);
        }

        vector.addElement(s);

        return vector;
    }

    public static String[] splitToArray(String strString,
                                        String strDelimiter) {
        int iOccurrences = 0;
        int iIndexOfInnerString = 0;
        int iIndexOfDelimiter = 0;
        int iCounter = 0;

        if (strString == null) {
            throw new IllegalArgumentException
                    ("Input string cannot be null.");
        }

        if (strDelimiter == null || strDelimiter.length() <= 0) {
            throw new IllegalArgumentException
                    ("Delimeter cannot be null or empty.");
        }

        // Only one leading delimiter is dropped, so ";;a" split on ";" gives ["", "a"].
        if (strString.startsWith(strDelimiter)) {
            strString = strString.substring(strDelimiter.length());
        }

        // Appending a delimiter makes every piece end in one, so both loops see each piece, and a
        // single trailing delimiter adds no empty last element. For example "a;b;;c" becomes
        // "a;b;;c;" and yields ["a", "b", "", "c"], while an empty input yields [""].
        if (!strString.endsWith(strDelimiter)) {
            strString += strDelimiter;
        }

        // First pass counts the pieces so the array can be sized
        while ((iIndexOfDelimiter = strString.indexOf(
                strDelimiter, iIndexOfInnerString)) != -1) {
            iOccurrences += 1;
            iIndexOfInnerString =
                    iIndexOfDelimiter + strDelimiter.length();
        }

        String[] strArray = new String[iOccurrences];

        iIndexOfInnerString = 0;

        while ((iIndexOfDelimiter = strString.indexOf(
                strDelimiter, iIndexOfInnerString)) != -1) {
            strArray[iCounter] = strString.substring
                    (iIndexOfInnerString, iIndexOfDelimiter);
            iIndexOfInnerString =
                    iIndexOfDelimiter + strDelimiter.length();
            iCounter += 1;
        }

        return strArray;
    } /*End of splitToArray*/

}
