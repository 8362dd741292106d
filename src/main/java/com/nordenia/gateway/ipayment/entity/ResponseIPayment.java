package com.nordenia.gateway.ipayment.entity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reply of the recurring web service: code "OK" (any case) on success; CcInfoKey is the key of the
 * stored card.
 */
public class ResponseIPayment {
	public String code;
	public String ccInfoKey;

	/** Reads the code and CcInfoKey elements, wherever they are nested. */
	public static ResponseIPayment parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		ResponseIPayment response = new ResponseIPayment();
		String tag = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				tag = parser.getName();
			} else if (event == XmlPullParser.END_TAG) {
				tag = null;
			} else if (event == XmlPullParser.TEXT && tag != null) {
				if (tag.equalsIgnoreCase("code")) {
					response.code = parser.getText().trim();
				} else if (tag.equalsIgnoreCase("CcInfoKey")) {
					response.ccInfoKey = parser.getText().trim();
				}
			}
		}
		return response;
	}
}
