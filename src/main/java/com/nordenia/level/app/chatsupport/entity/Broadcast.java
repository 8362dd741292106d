/*
 * Serializable row model for the broadcast list, where type selects one of the three row kinds
 * below.
 */
package com.nordenia.level.app.chatsupport.entity;

import java.io.Serializable;

public class Broadcast implements Serializable {
    /**
     * Clicks act only on the item and zip-code kinds; a Broadcast whose type is never set is 0,
     * the header kind.
     */
    public static final int BROADCAST_HEADER = 0;
    public static final int BROADCAST_ITEM = 1;
    public static final int BROADCAST_ZIP_CODE_ITEM = 2;

    /**
     * Matched as a substring of a list item's type to decide where the zip-code row goes.
     */
    public static final String ZIP_CODE = "CustomZip";

    private String broadcastId;
    private String name;
    private int peopleQty;
    private int type;

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPeopleQty() {
        return peopleQty;
    }

    public void setPeopleQty(int peopleQty) {
        this.peopleQty = peopleQty;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
