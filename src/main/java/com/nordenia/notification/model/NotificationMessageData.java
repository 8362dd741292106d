package com.nordenia.notification.model;

/**
 * Message whose payload type T is chosen by the user of the class. The payload has no setter.
 */
public class NotificationMessageData<T> extends BaseMessageData {

    private T data;

    /**
     * To get data message
     *
     * @return data message
     */
    public T getData() {
        return data;
    }
}
