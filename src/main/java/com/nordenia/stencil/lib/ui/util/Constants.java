/*
 * Shared constant values: fragment and service tags, bundle and extra keys, list index positions,
 * integer values including numeric error codes, and fixed strings such as the empty string, an
 * empty JSON object and a single space.
 */
package com.nordenia.stencil.lib.ui.util;

/**
 * 
 * Description: Global Constants
 * 
 */
public class Constants {

	// TAG
	// Fragment
	public static final String TAG_BASE_FRAGMENT = "BaseFragment";
	// Services
	public static final String TAG_CHAT_SERVICE = "ChatService";

	// Bundle Key
	public static final String KEY_BUNDLE_CHANNEL_SID = "channel_sid";

	// Extra Key
	public static final String USER_LEVEL = "level";
	public static final String USER_FIRST_NAME = "firstName";
	public static final String USER_LAST_NAME = "lastName";

	// indexs list
	public static class Array {
		public static final int FIRST = 0;
		public static final int SECOND = 1;
	}

	// INTEGER
	public static final int INT_ZERO = 0;
	public static final int INT_ONE = 1;
	public static final int INT_TOTAL_ERROR = 3;
	public static final int INT_ERROR_USER_NOT_FOUND = 50200;
	public static final int INT_ERROR_CHANNEL_EXIST = 50307;
	public static final int INT_ERROR_MEMBER_EXIST = 50404;
	/**
	 * 409 is the standard HTTP Conflict status code.
	 */
	public final static int INT_ERROR_CONFLICT = 409;

	public static final int INT_LENGTH_ZIP_MIN = 4;

	// STRING
	public static final String EMPTY_STRING = "";
	public static final String EMPTY_JSON = "{}";
	public static final String FRIENDLY_NAME_ANDROID = "Created by Android"; 
	public static final String SPACE_STRING = " ";
	public static final String URL_FAQ = "http://gateway.example/SupportWeb/FAQs?BASIC=YOUR_BASIC_AUTH_TOKEN&userId=YOUR_USER_ID";
}
