/*
 * A plain request holder: setters exist only for the sender address, the recipients, the push flag
 * and the files, while fromName and subject are set through their public fields.
 */
package com.nordenia.networkbuilder.core.sendresource.entity;

import java.util.ArrayList;
import java.util.List;

/** Request that shares asset links: the files, the sender, and the recipients joined with "|". */
public class ShareAssetLinkRequest {
    public String from;
    public String fromName;
    public String toMail;
    public String subject;
    public boolean SendPushNotification;
    public List<Resource> files = new ArrayList<Resource>();

    public void setFrom(String from) {
        this.from = from;
    }

    public void setToMail(String toMail) {
        this.toMail = toMail;
    }

    public void setSendPushNotification(boolean sendPushNotification) {
        SendPushNotification = sendPushNotification;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show in the request.
     */
    public void setFiles(List<Resource> files) {
        this.files = files;
    }
}
