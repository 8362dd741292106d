/*
 * Immutable value holding the catalog count, whether any catalogs are unread, and an optional
 * download in progress with its name and percentage. It answers the CatalogsService.Notification
 * queries straight from its final fields.
 */
package com.nordenia.stencil.lib.core.catalogs;

/**
 * Catalog count and unread state sent to catalog observers.
 */
public class CatalogsNotification implements CatalogsService.Notification {

    private final int count;
    private final boolean unread;
    private final boolean downloading;
    private final String downloadingName;
    private final float downloadingPercentage;

    public CatalogsNotification(int count, boolean unread, boolean downloading, String downloadingName, float downloadingPercentage) {
        this.count = count;
        this.unread = unread;
        this.downloading = downloading;
        this.downloadingName = downloadingName;
        this.downloadingPercentage = downloadingPercentage;
    }

    /**
     * Builds the no-download case, with downloading false, a null name and a percentage of 0.0, so
     * callers must check isDownloading before using the name.
     */
    public static CatalogsNotification newInstance(int count, boolean hasUnreaded) {
        return new CatalogsNotification(count, hasUnreaded, false, null, 0.0f);
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public boolean hasUnread() {
        return unread;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public float getDownloadingPercentage() {
        return downloadingPercentage;
    }

    @Override
    public String getDownloadingName() {
        return downloadingName;
    }
}
