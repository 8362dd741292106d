/*
 * Holds process-wide static instances for the thumbnail pipeline: a pool of four byte buffers of
 * 200 KB (204800 bytes) each, and a ThumbPool.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordenia.stencil.lib.ui.gallery3d.utils.DecodeUtils;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;

/**
 * Shared pools of the thumbnail pipeline.
 */
public class MediaItem {
    private static final int BYTESBUFFE_POOL_SIZE = 4;
    private static final int BYTESBUFFER_SIZE = 200 * 1024;

    private static final BytesBufferPool sMicroThumbBufferPool =
            new BytesBufferPool(BYTESBUFFE_POOL_SIZE, BYTESBUFFER_SIZE);
    private static final ThumbPool sMicroThumbPool = new ThumbPool();

    private MediaItem() {}

    public static BytesBufferPool getBytesBufferPool() {
        return sMicroThumbBufferPool;
    }

    public static ThumbPool getMicroThumbPool() {
        return sMicroThumbPool;
    }

    /**
     * Decodes cached thumbnails.
     */
    public static class ThumbPool {
        public Bitmap decode(ThreadPool.JobContext jc, byte[] data, int offset, int length,
                BitmapFactory.Options options) {
            // Returns null without decoding if the job is already cancelled; otherwise decodes
            // length bytes starting at offset with the given options.
            return DecodeUtils.decode(jc, data, offset, length, options);
        }
    }
}
