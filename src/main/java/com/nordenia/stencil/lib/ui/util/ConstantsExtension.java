/*
 * Two string constants: an authorization-token name and the source type name "String".
 */
package com.nordenia.stencil.lib.ui.util;

public class ConstantsExtension {

	public static final String AUTH_TOKEN = "AuthorizationToken";
	// Source type
	public static final String TYPE_EXTENSION_STRING = "String";
}
