package com.nordenia.notification.model;

import com.google.gson.annotations.SerializedName;

public class NotificationMenuData {

    /**
     * Gson reads the JSON key "data" into this field. Changing the annotation value breaks
     * parsing, but renaming the field does not.
     */
    @SerializedName("data")
    private NotificationMenuItemData notificationMenuItemData;

    /**
     * Mapped from the JSON key "action".
     */
    @SerializedName("action")
    private String action;

    /**
     * To set data message
     *
     * @param dataObject data message
     */
    public void setData(NotificationMenuItemData dataObject) {
        notificationMenuItemData = dataObject;
    }

    /**
     * To get data message
     *
     * @return data message
     */
    public NotificationMenuItemData getData() {
        return notificationMenuItemData;
    }

    /**
     * To set action message
     *
     * @param actionObject action message
     */
    public void setAction(String actionObject) {
        action = actionObject;
    }

    /**
     * To get action message
     *
     * @return action
     */
    public String getAction() {
        return action;
    }

    /**
     * Used for logging. It relies on the item data's own toString.
     */
    @Override
    public String toString() {
        return "Notification{" +
                "data = '" + notificationMenuItemData + '\'' +
                ",action = '" + action + '\'' +
                "}";
    }
}
