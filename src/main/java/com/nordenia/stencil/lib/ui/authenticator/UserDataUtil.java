/*
 * Stores the anonymous guid and two session flags, one for a named session and one for an
 * anonymous session, in the private "userData" preferences. Each write uses commit, so the value
 * is on disk when the call returns. Each session setter writes both flags in one edit, so through
 * this class at most one flag is true. Before any setter runs, both flags read false.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the anonymous guid and which kind of session, named or anonymous, is open. The two kinds
 * exclude each other.
 */
public class UserDataUtil {

    private static final String PREFS = "userData";
    private static final String KEY_GUID = "guid";
    private static final String KEY_SESSION = "session";
    private static final String KEY_ANONYMOUS_SESSION = "anonymousSession";

    private final SharedPreferences prefs;

    public UserDataUtil(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getGuid() {
        // Yields the empty default until saveGuid has stored a value.
        return prefs.getString(KEY_GUID, "");
    }

    public void saveGuid(String guid) {
        prefs.edit().putString(KEY_GUID, guid).commit();
    }

    public boolean isThereASession() {
        return prefs.getBoolean(KEY_SESSION, false);
    }

    public boolean isThereAnAnonymousSession() {
        return prefs.getBoolean(KEY_ANONYMOUS_SESSION, false);
    }

    public void setASession() {
        // Clearing the anonymous flag in the same commit keeps the two kinds exclusive, even if
        // one of the puts is reordered.
        prefs.edit().putBoolean(KEY_SESSION, true).putBoolean(KEY_ANONYMOUS_SESSION, false).commit();
    }

    public void setAnAnonimousSession() {
        prefs.edit().putBoolean(KEY_ANONYMOUS_SESSION, true).putBoolean(KEY_SESSION, false).commit();
    }
}
