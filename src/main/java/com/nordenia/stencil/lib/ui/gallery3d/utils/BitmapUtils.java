/*
 * Sizes and compresses bitmaps for the gallery and builds a catalog's page files on disk.
 * listPages orders an unpacked catalog's images by the last number in each name.
 * createCatalogPages draws them two to a spread into page_N.jpglf files. renameSingleImageCatalog
 * renames them in place, one page per page_N.jpglf. Both writers use the naming that PhotoPage
 * reads back.
 */
package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bitmap helpers of the page gallery, and the making of a catalog's page files.
 */
public class BitmapUtils {
    private static final int COMPRESS_JPEG_QUALITY = 90;
    private static final String PAGE_PREFIX = "page_";
    private static final String PAGE_SUFFIX = ".jpglf";
    private static final Pattern NUMBER = Pattern.compile("(\\d+)");

    private BitmapUtils() {}

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Returns the largest power of two that still keeps both decoded sides at or above the
        // request. For a 2000 by 3000 image and a 1000 by 1500 request, 2 gives exactly 1000 by
        // 1500 while 4 would fall short, so 2 is returned.
        int inSampleSize = 1;
        // A non-positive request means no limit, so the image decodes at full size.
        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth)
            inSampleSize *= 2;
        return inSampleSize;
    }

    public static byte[] compressToBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
        // Compresses to JPEG at quality 90; the 64 KB starting size only spares early regrowth of
        // the stream's buffer.
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_JPEG_QUALITY, baos);
        return baos.toByteArray();
    }

    /**
     * The page images of an unpacked catalog, in page order (by the number in their names).
     */
    static List<File> listPages(File folder) {
        File[] files = folder.listFiles();
        List<File> pages = new ArrayList<File>();
        // listFiles gives null for a missing or unreadable folder, which yields an empty list.
        if (files == null)
            return pages;
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".jpglf") || name.endsWith(".pnglf")))
                pages.add(file);
        }
        File[] sorted = pages.toArray(new File[pages.size()]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long na = pageNumber(a.getName());
                long nb = pageNumber(b.getName());
                if (na != nb)
                    return na < nb ? -1 : 1;
                return a.getName().compareTo(b.getName());
            }
        });
        return Arrays.asList(sorted);
    }

    private static long pageNumber(String name) {
        Matcher m = NUMBER.matcher(name);
        long number = Long.MAX_VALUE;
        // The last run of digits wins, so "scan3_page12.jpg" is page 12. A name with no digits
        // gets Long.MAX_VALUE and sorts last.
        while (m.find())
            number = Long.parseLong(m.group(1));
        return number;
    }

    /**
     * Renders the two-page spreads of a catalog into folder as page_N.jpglf: spread 0 is the cover
     * alone on the right, spread k holds pages 2k and 2k+1 (pages counted from 1).
     */
    public static void createCatalogPages(File folderSingle, File folder, boolean isTablet, Context context)
            throws IOException {
        List<File> pages = listPages(folderSingle);
        int maxHeight = isTablet ? 1024 : 768;
        // Spreads are the cover plus pairs. 5 pages give 3 spreads (the cover, pages 2 and 3,
        // pages 4 and 5). 4 pages also give 3, the last holding page 4 alone on the left.
        int spreads = pages.size() / 2 + 1;
        for (int k = 0; k < spreads; k++) {
            Bitmap left = k == 0 ? null : decode(pages, 2 * k - 1, maxHeight);
            Bitmap right = 2 * k < pages.size() ? decode(pages, 2 * k, maxHeight) : null;
            if (left == null && right == null)
                continue;
            Bitmap sample = right != null ? right : left;
            // The right page sets the spread's size, or the left page when there is no right one;
            // the left page is scaled to fit its half.
            int pageWidth = sample.getWidth();
            int height = sample.getHeight();
            Bitmap spread = Bitmap.createBitmap(pageWidth * 2, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(spread);
            canvas.drawColor(Color.WHITE);
            if (left != null) {
                canvas.drawBitmap(left, null, new Rect(0, 0, pageWidth, height), null);
                left.recycle();
            }
            if (right != null) {
                canvas.drawBitmap(right, null, new Rect(pageWidth, 0, pageWidth * 2, height), null);
                right.recycle();
            }
            FileOutputStream out = new FileOutputStream(new File(folder, PAGE_PREFIX + k + PAGE_SUFFIX));
            try {
                spread.compress(Bitmap.CompressFormat.JPEG, COMPRESS_JPEG_QUALITY, out);
            } finally {
                out.close();
                spread.recycle();
            }
        }
    }

    private static Bitmap decode(List<File> pages, int index, int maxHeight) {
        String path = pages.get(index).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A width request of 1 leaves only the height limit. A 3000-pixel-tall page with maxHeight
        // 768 gets sample 2 and decodes at about 1500 pixels, because 4 would give 750, below 768.
        options.inSampleSize = calculateInSampleSize(options, 1, maxHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Names the single pages of a catalog page_0.jpglf, page_1.jpglf... in page order.
     */
    public static void renameSingleImageCatalog(File folderSingle) {
        List<File> pages = listPages(folderSingle);
        List<File> temporary = new ArrayList<File>();
        for (int i = 0; i < pages.size(); i++) {
            // Every page first moves to a temporary name, so no page is overwritten by another one
            // renamed to its page_N name before it has moved.
            File tmp = new File(folderSingle, ".rename_" + i);
            pages.get(i).renameTo(tmp);
            temporary.add(tmp);
        }
        for (int i = 0; i < temporary.size(); i++)
            temporary.get(i).renameTo(new File(folderSingle, PAGE_PREFIX + i + PAGE_SUFFIX));
    }
}
