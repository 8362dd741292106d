/*
 * Sends support feature-usage logs through one shared TTAHelper. The action name and an optional
 * ticket id are packed into a single semicolon-separated detail string.
 */
package com.nordenia.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.nordenia.stencil.lib.core.director.TTAHelper;

import java.util.Locale;

public class TTAManager {
    public static String TTA_ACTION_PARAMETERS_CREATE = "Create";
    public static String TTA_ACTION_PARAMETERS_UPDATE = "Update";
    public static String TTA_ACTION_PARAMETERS_CLOSE= "Close";
    public static String TTA_ACTION_PARAMETERS_REOPEN = "ReOpen";
    public static String TTA_ACTION_PARAMETERS_VIEW_FAQ = "viewFAQ";

    private static TTAManager instance;

    private TTAHelper ttaHelper;

    private TTAManager(TTAHelper ttaHelper) {
        this.ttaHelper = ttaHelper;
    }

    /**
     * Only the first call creates the instance. Later calls return it unchanged, and the helper
     * they pass is ignored.
     */
    public static TTAManager get(@NonNull TTAHelper ttaHelper) {
        if (instance == null) {
            instance = new TTAManager(ttaHelper);
        }
        return instance;
    }

    public void sendLogFeatureWithAction(@NonNull String actionParam, @NonNull String userId) {
        // Passes an empty ticket id, so no TicketID part is added.
        this.sendLogFeatureWithAction(actionParam, userId, "");
    }

    public void sendLogFeatureWithAction(@NonNull String actionParam, @NonNull String userId, @Nullable String ticketId) {
        String actionParams = "action=" + actionParam + ";";
        String s = "TicketID=" + ticketId + ";";
        // For action "Close" and ticket "42" this gives "action=Close;TicketID=42;". A null or
        // empty ticket gives just "action=Close;".
        String detailActionParams = String.format(Locale.getDefault(), "%s%s", actionParams, TextUtils.isEmpty(ticketId)? "" : s);

        ttaHelper.sendLog("UseFeature", "Le-VelSupport", userId, detailActionParams, "" , "");
    }
}
