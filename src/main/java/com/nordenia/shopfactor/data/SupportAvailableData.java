/*
 * Tells whether support is closed and carries the message to show.
 */
package com.nordenia.shopfactor.data;

import com.google.gson.annotations.SerializedName;

public class SupportAvailableData {

    @SerializedName("SupportClosed")
    private boolean isClosed;

    @SerializedName("ClosedMessage")
    private String message;

    public boolean isClosed() {
        return isClosed;
    }

    public String getMessage() {
        return message;
    }
}
