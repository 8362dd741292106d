/*
 * Decodes thumbnails in two passes: first the bounds, to choose a power-of-two sample size, then
 * the image. The job's cancel flag is checked between steps. The caller's Options object is
 * changed in place and keeps its last sample size.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decoding of thumbnails at a target size, giving up when the job is cancelled.
 */
public class DecodeUtils {

    private DecodeUtils() {}

    /**
     * Decodes data only when its smaller side reaches targetSize; otherwise null.
     */
    public static Bitmap decodeIfBigEnough(ThreadPool.JobContext jc, byte[] data, BitmapFactory.Options options,
            int targetSize) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (jc.isCancelled())
            return null;
        // Either side below targetSize rejects the image. With target 512, a 600 by 400 image
        // gives null, while 1200 by 1100 decodes with sample 2 at 600 by 550.
        if (options.outWidth < targetSize || options.outHeight < targetSize)
            return null;
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, targetSize, targetSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Decodes the file with its smaller side brought near targetSize.
     */
    public static Bitmap decodeThumbnail(ThreadPool.JobContext jc, String filePath, BitmapFactory.Options options,
            int targetSize, int type) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Non-positive bounds mean the file couldn't be read as an image, so nothing is decoded.
        if (jc.isCancelled() || options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, targetSize, targetSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    public static Bitmap decode(ThreadPool.JobContext jc, byte[] bytes, int offset, int length,
            BitmapFactory.Options options) {
        if (jc.isCancelled())
            return null;
        // Cancellation is checked only before decoding starts.
        return BitmapFactory.decodeByteArray(bytes, offset, length, options);
    }
}
