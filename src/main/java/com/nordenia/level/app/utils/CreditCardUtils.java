/*
 * Static helpers for card payments: getCardType sorts a number into a CardType, and the
 * getPropayTypeCard overloads turn a CardType into a brand string, either from fixed constants or
 * from the "CardTrademarks" JSON setting. Other helpers read the ResponseCipher field from an HTML
 * page, percent-encode and decode text as UTF-8, and mask all but the last four characters of a
 * number. No mutable state is shared; encodeURIComponent depends on getHex and ALLOWED_CHARS.
 */
package com.nordenia.level.app.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordenia.level.app.entity.PropayTrademark;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CreditCardUtils {

    /**
     * encodeURIComponent copies these characters through as they are and percent-encodes any other
     * code point as UTF-8 bytes.
     */
    private static final String ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";
    public static final String BRAND_VISA = "Visa";
    public static final String BRAND_MASTER = "MasterCard";
    public static final String BRAND_AMEX = "AMEX";
    public static final String BRAND_DISCOVER = "Discover";
    private static final int LAST_UNMASKED_DIGITS = 4;

    private CreditCardUtils() {
    }

    /**
     * INVALID maps to null, and a null type throws NullPointerException at the first equals call.
     */
    public static String getPropayTypeCard(CardType type) {
        if(type.equals(CardType.VISA))
            return BRAND_VISA;
        else if(type.equals(CardType.MASTERCARD))
            return BRAND_MASTER;
        else if(type.equals(CardType.AMEX))
            return BRAND_AMEX;
        else if(type.equals(CardType.DISCOVER))
            return BRAND_DISCOVER;
        else
            return null;
    }

    /**
     * The first check that accepts the number wins, so the order of the checks decides overlaps; a
     * number no check accepts yields INVALID, never null.
     */
    public static CardType getCardType(String number){
        CardType cardType;
        if (com.nordenia.stencil.lib.ui.util.CreditCardUtils.isVisa(number)) {
            cardType = CardType.VISA;
        } else if (com.nordenia.stencil.lib.ui.util.CreditCardUtils.isMaster(number)) {
            cardType = CardType.MASTERCARD;
        } else if (com.nordenia.stencil.lib.ui.util.CreditCardUtils.isAmex(number)) {
            cardType = CardType.AMEX;
        } else if (com.nordenia.stencil.lib.ui.util.CreditCardUtils.isDiscover(number)) {
            cardType = CardType.DISCOVER;
        } else {
            cardType = CardType.INVALID;
        }
        return cardType;
    }

    /**
     * Every setting keyed "CardTrademarks" is parsed as a JSON array of PropayTrademark, in list
     * order. The first entry whose gatewayId equals the enum constant's name (e.g. "VISA" for
     * CardType.VISA) decides the result: iepId when isFullName is true, otherwise iepIdV2. Returns
     * null when there is no such setting or no entry matches.
     */
    public static String getPropayTypeCard(CommonsService commonModuleManager, CardType type, boolean isFullName) {
        List<Setting> settings = commonModuleManager.getSettings();
        for (Setting setting: settings){
            if(setting.key.equals("CardTrademarks")){
                String json = setting.value;
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<PropayTrademark>>() {}.getType();
                ArrayList<PropayTrademark> allTrademarks = gson.fromJson(setting.value, listType);
                for(PropayTrademark propayTrademark: allTrademarks){
                    if(propayTrademark.gatewayId.equals(type.name())){
                        return isFullName ? propayTrademark.iepId : propayTrademark.iepIdV2;
                    }
                }
            }
        }
        return null;
    }

    public enum CardType {

        INVALID,
        VISA,
        MASTERCARD,
        AMEX,
        DISCOVER;

        private CardType() {
        }
    }

    /**
     * Returns the value attribute of the first input named exactly "ResponseCipher", or null when
     * no input has that name.
     */
    public static String getResponseCipherValue(String html){
        Document doc = Jsoup.parse(html);
        String value = null;
        Elements elements =  doc.select("input");
        for(Element e : elements){
            String v = e.attr("name");
            if(v.equals("ResponseCipher")){
                value = e.attr("value");
                break;
            }
        }
        return value;
    }

    /**
     * Null or empty input comes back unchanged. The loop steps by code point, so a surrogate pair
     * is encoded as one four-byte UTF-8 sequence. For example, "a b" becomes "a%20b" and "é"
     * becomes "%C3%A9". If encoding throws, the original string is returned, because result is
     * only replaced after the loop finishes.
     */
    public static String encodeURIComponent(String component) {
        String result = component;
        if(!TextUtils.isEmpty(component)){
            try {
                int length = component.length();
                StringBuilder buf = new StringBuilder(length * 3);
                for (int i = 0; i < length; i++) {
                    String ch = component.substring(i, component.offsetByCodePoints(i, 1));
                    i += ch.length() - 1;
                    int j = ALLOWED_CHARS.indexOf(ch);
                    if (j == -1) {
                        byte[] encodedByte = ch.getBytes("utf-8");
                        buf.append(CreditCardUtils.getHex(encodedByte));
                    } else {
                        buf.append(ch);
                    }
                }
                result = buf.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Masking with 0xff turns a byte such as (byte)0xC3 into 195, which is written as "%C3";
     * values under 0x10 get a leading zero, so 10 gives "%0A".
     */
    private static String getHex(byte[] buf) {
        StringBuilder o = new StringBuilder(buf.length * 3);
        for (int i = 0; i < buf.length; i++) {
            int n = (int) buf[i] & 0xff;
            o.append("%");
            if (n < 0x10) {
                o.append("0");
            }
            o.append(Long.toString(n, 16).toUpperCase());

        }
        return o.toString();
    }

    /**
     * '%XX' and '+' (a space) are turned into byte values, and every byte goes through a UTF-8
     * state machine: a lead byte sets sumb to its payload bits and more to the number of
     * continuation bytes expected. For example, "%C3%A9" gives sumb = 3 and more = 1, then (3 <<
     * 6) | 0x29 = 0xE9, which is 'é'. A '%' needs two characters after it, or charAt throws.
     */
    public static String decodeURIComponent(String encodedURI) {
        char actualChar;

        StringBuffer buffer = new StringBuffer();

        int bytePattern, sumb = 0;

        for (int i = 0, more = -1; i < encodedURI.length(); i++) {
            actualChar = encodedURI.charAt(i);

            switch (actualChar) {
                case '%': {
                    actualChar = encodedURI.charAt(++i);
                    // 'A' and 'a' both give 10, and & 0xF keeps only four bits.
                    int hb = (Character.isDigit(actualChar) ? actualChar - '0'
                            : 10 + Character.toLowerCase(actualChar) - 'a') & 0xF;
                    actualChar = encodedURI.charAt(++i);
                    int lb = (Character.isDigit(actualChar) ? actualChar - '0'
                            : 10 + Character.toLowerCase(actualChar) - 'a') & 0xF;
                    bytePattern = (hb << 4) | lb;
                    break;
                }
                case '+': {
                    bytePattern = ' ';
                    break;
                }
                default: {
                    bytePattern = actualChar;
                }
            }

            if ((bytePattern & 0xc0) == 0x80) { // 10xxxxxx
                sumb = (sumb << 6) | (bytePattern & 0x3f);
                // The code point is emitted only when the count reaches exactly zero, so a
                // continuation byte with no lead byte before it appends nothing.
                if (--more == 0) {
                    if (Character.isValidCodePoint(sumb))
                        buffer.appendCodePoint(sumb);
                    else
                        buffer.append((char) sumb);
                }
            } else if ((bytePattern & 0x80) == 0x00) { // 0xxxxxxx
                buffer.append((char) bytePattern);
            } else if ((bytePattern & 0xe0) == 0xc0) { // 110xxxxx
                sumb = bytePattern & 0x1f;
                more = 1;
            } else if ((bytePattern & 0xf0) == 0xe0) { // 1110xxxx
                sumb = bytePattern & 0x0f;
                more = 2;
            } else if ((bytePattern & 0xf8) == 0xf0) { // 11110xxx
                sumb = bytePattern & 0x07;
                more = 3;
            } else if ((bytePattern & 0xfc) == 0xf8) { // 111110xx
                sumb = bytePattern & 0x03;
                more = 4;
            } else { // 1111110x
                sumb = bytePattern & 0x01;
                more = 5;
            }
        }
        return buffer.toString();
    }

    /**
     * The number needs at least four characters, or substring throws. For example,
     * "4111111111111111" with '*' gives twelve '*' followed by "1111".
     */
    public static String maskNumber(String number, char maskInput) {
        StringBuilder masked = new StringBuilder();

        for (int i = 0; i < number.length() - LAST_UNMASKED_DIGITS; i++)
            masked.append(maskInput);

        masked.append(new String(number.substring(number.length()
                - LAST_UNMASKED_DIGITS)));
        return masked.toString();
    }
}
