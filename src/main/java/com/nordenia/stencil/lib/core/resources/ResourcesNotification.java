/*
 * Immutable snapshot reported through ResourcesService.Notification: the constructor sets every
 * field once, and the getters only return them. Each field is an int, a boolean, a float or a
 * String, so Java serialization covers the whole object. Null strings are stored as given.
 */
package com.nordenia.stencil.lib.core.resources;

import java.io.Serializable;

/**
 * Resource count, unread state and download progress of one resource type.
 */
public class ResourcesNotification implements ResourcesService.Notification, Serializable {

    private final int count;
    private final boolean unread;
    private final boolean downloading;
    private final String downloadingName;
    private final float downloadingPercentage;
    private final String type;

    /**
     * Argument order matters: downloadingName comes before downloadingPercentage and type comes
     * last, which differs from the order of the getters.
     */
    public ResourcesNotification(int count, boolean unread, boolean downloading, String downloadingName, float downloadingPercentage, String type) {
        this.count = count;
        this.unread = unread;
        this.downloading = downloading;
        this.downloadingName = downloadingName;
        this.downloadingPercentage = downloadingPercentage;
        this.type = type;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean hasUnread() {
        return unread;
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public float getDownloadingPercentage() {
        return downloadingPercentage;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getDownloadingName() {
        return downloadingName;
    }
}
