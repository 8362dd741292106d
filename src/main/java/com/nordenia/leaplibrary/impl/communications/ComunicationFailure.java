package com.nordenia.leaplibrary.impl.communications;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;

/** Tells the library's modules (event "CommunicationFailure") that LeapCentral was unreachable. */
public class ComunicationFailure {
	public static void sendNotification() {
		MobileLibraryFactory.getInstance().executeEvent("CommunicationFailure", null);
	}
}
