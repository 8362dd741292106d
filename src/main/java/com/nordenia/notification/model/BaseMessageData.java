package com.nordenia.notification.model;

/**
 * Carries the action name shared by every message payload. Subclasses add their own fields.
 */
public class BaseMessageData {

    private String action;

    /**
     * To get action message
     *
     * @return action
     */
    public String getAction() {
        return action;
    }
}
