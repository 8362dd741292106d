package com.nordenia.stencil.lib.ui;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system DownloadManager's part as a phone plays it for the app's feed downloads: the request
 * is fetched from the stand-in into its destination before its first status read.
 */
@Implements(DownloadManager.class)
public class FetchingDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest r = shadowOf(request);
        try (InputStream in = new URL(r.getUri().toString()).openStream()) {
            File file = new File(r.getDestination().getPath());
            file.getParentFile().mkdirs();
            long size = 0;
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; size += n) {
                    out.write(buffer, 0, n);
                }
            }
            r.setTotalSize(size);
            r.setBytesSoFar(size);
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            r.setStatus(DownloadManager.STATUS_FAILED);
        }
        return id;
    }
}
