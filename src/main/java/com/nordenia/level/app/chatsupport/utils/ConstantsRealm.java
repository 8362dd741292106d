/*
 * Field names used as keys for stored channel and user records, kept in one place so reads and
 * writes agree.
 */
package com.nordenia.level.app.chatsupport.utils;

public class ConstantsRealm {
    public static final String CHANNEL_SID = "sid";
    public static final String UNIQUE_NAME = "uniqueName";
    public static final String USER_IDENTITY = "identity";
    public static final String IS_BROADCAST = "isBroadCast";
    public static final String OWNER_BROADCAST = "isOwnerBroadcast";
}
