package com.nordenia.networkbuilder.core.cashcarry.entity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** Reply of the SmartPayments gateway; RespMSG "Approved" means the card was charged. */
public class ResponseGateway {
	public String respMesg;

	/** Reads the RespMSG element, wherever it is nested. */
	public static ResponseGateway parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		ResponseGateway response = new ResponseGateway();
		String tag = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				tag = parser.getName();
			} else if (event == XmlPullParser.END_TAG) {
				tag = null;
			} else if (event == XmlPullParser.TEXT && tag != null && tag.equals("RespMSG")) {
				response.respMesg = parser.getText().trim();
			}
		}
		return response;
	}
}
