/*
 * Builds thumbnail bitmaps for resource items. Video items get a frame from ThumbnailUtils and all
 * other items are decoded straight from their file. When either path yields nothing, the default
 * document drawable is used instead. The chosen bitmap is drawn onto a new ARGB_8888 bitmap and
 * the source is recycled. getCacheKey supplies the key under which the caller's cache stores each
 * result.
 */
package com.nordenia.shopfactor.vcatalogs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.ui.resource.ThumbnailItem;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGenerator;

import java.lang.ref.WeakReference;

/**
 * Класс используется для генерации thumbnail'a
 */
public class VerticalCatalogThumbnailGenerator implements ThumbnailGenerator {

    /**
     * Added to the width of the copy; at 0 the copy has the source's exact size.
     */
    private static final int BORDER_SIZE = 0;

    @Override
    public String getCacheKey(Object item) {
        // ThumbnailItem keys come from toString2 and other objects fall back to toString.
        return item instanceof ThumbnailItem ? ((ThumbnailItem) item).toString2() : item.toString();
    }

    @Override
    public Bitmap getBitmap(Resources resources, Object data) {
        ThumbnailItem thumbnailItem = (ThumbnailItem) data;
        String filePath = thumbnailItem.imagePath;
        Bitmap result;
        WeakReference<Bitmap> bmp;
        // A video whose path ends in "jpglf" skips frame extraction and is decoded as an image
        // file.
        if (thumbnailItem.getType() == Type.VIDEO && !filePath.endsWith("jpglf")) {
            try {
                // getVideoBitmap reports failure by throwing NullPointerException, so catching it
                // here turns a failure into null and leads to the default image.
                result = getVideoBitmap(resources, data);
            } catch (NullPointerException e) {
                result = null;
            }
        } else {
            // decodeFile gives null when the file is missing or cannot be decoded, which also
            // leads to the default image.
            result = BitmapFactory.decodeFile(filePath);
        }

        if (result == null) {
            bmp = new WeakReference<>(BitmapFactory.decodeResource(resources, R.drawable.document_thumbnail_default));
            result = bmp.get();
        }


        // The copy has the source's width plus BORDER_SIZE and the source's height, so a 320x240
        // source gives a 320x240 copy.
        Bitmap msAdapter = Bitmap.createBitmap(result.getWidth() + BORDER_SIZE, result.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(msAdapter);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        canvas.drawBitmap(result, 0, 0, paint);


        // The source is recycled only after drawBitmap has copied its pixels, because only the
        // copy is returned.
        result.recycle();

        return msAdapter;
    }



    /**
     * Extracts a mini-kind frame from the video at the item's path and throws instead of returning
     * null, which getBitmap relies on.
     */
    public Bitmap getVideoBitmap(Resources resources, Object data) {
        ThumbnailItem thumbnailItem = (ThumbnailItem) data;
        final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(thumbnailItem.imagePath,
                MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            throw new NullPointerException("Can't decode image file " + thumbnailItem.imagePath);
        } else {
            return bitmap;
        }
    }

}
