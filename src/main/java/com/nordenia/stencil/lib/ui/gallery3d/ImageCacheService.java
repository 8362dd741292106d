/*
 * Stores thumbnail bytes as files in an "imgcache" folder of the app cache, one file for each path
 * and type pair, and reads them back into pooled buffers. Construction consumes CacheManager's
 * one-time flag to empty that folder. It also records the screen's long side, which sets the
 * target thumbnail size. The default image is decoded lazily and shared.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordenia.stencil.lib.ui.gallery3d.utils.CacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnail cache on disk (one file per path and type under the app's cache folder), with the
 * default image shown while a thumbnail is made.
 */
public class ImageCacheService {
    private static final String CACHE_DIR = "imgcache";

    public static int SCREEN_HEIGHT;

    private final File mCacheDir;
    private final Context mContext;
    private final int mDefaultDrawable;
    private Bitmap mDefaultImage;

    public ImageCacheService(Context context, int defaultDrawable) {
        mContext = context;
        mDefaultDrawable = defaultDrawable;
        // The larger display side is kept so the value doesn't depend on orientation; each new
        // instance overwrites this static field.
        SCREEN_HEIGHT = Math.max(context.getResources().getDisplayMetrics().heightPixels,
                context.getResources().getDisplayMetrics().widthPixels);
        mCacheDir = new File(context.getCacheDir(), CACHE_DIR);
        if (CacheManager.takeRemoveOldFilesFlag(context)) {
            File[] old = mCacheDir.listFiles();
            if (old != null)
                for (File file : old)
                    file.delete();
        }
        // Created after the optional clearing, because listFiles gives null while the folder
        // doesn't exist.
        mCacheDir.mkdirs();
    }

    public synchronized Bitmap getDefaultImage() {
        if (mDefaultImage == null || mDefaultImage.isRecycled())
            mDefaultImage = BitmapFactory.decodeResource(mContext.getResources(), mDefaultDrawable);
        return mDefaultImage;
    }

    /**
     * Side length thumbnails are made for.
     */
    public int getTargetSize() {
        // For example, a 1920-pixel long side gives 512, while 800 or less gives 256.
        return SCREEN_HEIGHT > 800 ? 512 : 256;
    }

    private File fileFor(Path path, int type) {
        String key = path.toString() + "+" + type;
        return new File(mCacheDir, Integer.toHexString(key.hashCode()) + "_" + key.length());
    }

    public void putImageData(Path path, int type, byte[] value) {
        File file = fileFor(path, type);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(value);
        } catch (IOException e) {
            // Deleting on a write error removes the partial file, which a later read would
            // otherwise find.
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Reads the cached bytes into buffer (growing it when needed); false when nothing is cached.
     */
    public boolean getImageData(Path path, int type, BytesBufferPool.BytesBuffer buffer) {
        File file = fileFor(path, type);
        if (!file.isFile())
            return false;
        int length = (int) file.length();
        // Growing replaces the pooled array, so BytesBufferPool.recycle will later drop this
        // buffer instead of pooling an oversized one.
        if (buffer.data.length < length)
            buffer.data = new byte[length];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int read = 0;
            // read may return fewer bytes than asked, so this loops until the whole file is in. If
            // the stream ends early, the method returns false.
            while (read < length) {
                int n = in.read(buffer.data, read, length - read);
                if (n < 0)
                    break;
                read += n;
            }
            buffer.offset = 0;
            buffer.length = read;
            return read == length;
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
