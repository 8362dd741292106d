/*
 * Builds a ViewPager over the page images of one album folder and reports page changes and taps to
 * listeners. onCreate decodes the folder from "media-set-path", collects page_0, page_1 and so on
 * up to the first missing number, picks the starting page and wires the pager. Each page is
 * decoded on the fragment's thread pool. The bundle is kept so StateManager can save the page and
 * recreate it.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordenia.stencil.lib.ui.gallery3d.utils.BitmapUtils;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the page_N.jpglf images of an album folder ("media-set-path" is "/local/image/"
 * and the URL-encoded folder). A single tap and a double tap report the current page.
 */
public class PhotoPage {
    private static final String SET_PREFIX = "/local/image/";
    private static final String PAGE_PREFIX = "page_";
    private static final String PAGE_SUFFIX = ".jpglf";

    public interface TapListener {
        void onDoubleTap(int index);

        void onSingeTap(int index);
    }

    public interface OnPageChangedListener {
        void onPageChanged(int index);
    }

    private Bundle mData;
    private ViewPager mPager;
    private TapListener mTapListener;
    private OnPageChangedListener mOnPageChangedListener;

    View onCreate(AbstractGalleryActivity activity, Bundle data) {
        mData = data;
        final Context context = activity.getActivity();
        // If no path is given, the default SET_PREFIX leaves an empty folder name, which finds no
        // pages; otherwise the rest of the value is URL-decoded into a file path.
        File album = new File(decode(data.getString("media-set-path", SET_PREFIX).substring(SET_PREFIX.length())));
        List<File> pages = new ArrayList<File>();
        // Counting stops at the first gap, so with page_0, page_1 and page_3 present only two
        // pages are shown.
        for (int i = 0; new File(album, PAGE_PREFIX + i + PAGE_SUFFIX).isFile(); i++)
            pages.add(new File(album, PAGE_PREFIX + i + PAGE_SUFFIX));

        int index = data.getInt("index-hint", 0);
        String catalogPage = data.getString("catalogPage");
        if (catalogPage != null && catalogPage.matches("\\d+")) {
            int page = Integer.parseInt(catalogPage);
            // A numeric catalogPage overrides the hint. In a "_zip_single" folder each image is
            // one page counted from 1, so page 7 opens index 6. Otherwise images are spreads as
            // BitmapUtils.createCatalogPages makes them, so page 7 opens spread 3, which holds
            // pages 6 and 7.
            index = album.getName().endsWith("_zip_single") ? page - 1 : page / 2;
        }

        mPager = new ViewPager(context);
        mPager.setAdapter(new PagesAdapter(context, pages, activity.getThreadPool()));
        // Clamped to the pages present: with no pages the inner minimum is -1, and the outer
        // maximum turns it into 0.
        mPager.setCurrentItem(Math.max(0, Math.min(index, pages.size() - 1)));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Listeners are read when the event happens, so they may be set after onCreate.
                if (mOnPageChangedListener != null)
                    mOnPageChangedListener.onPageChanged(position);
            }
        });
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTapListener != null)
                    mTapListener.onSingeTap(mPager.getCurrentItem());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mTapListener != null)
                    mTapListener.onDoubleTap(mPager.getCurrentItem());
                return true;
            }
        });
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Returning false lets the pager still handle the same events for swiping; the
                // detector only watches them.
                return false;
            }
        });
        return mPager;
    }

    private static String decode(String encoded) {
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback to the raw string isn't expected to
            // run.
            return encoded;
        }
    }

    Bundle getData() {
        return mData;
    }

    public void setTapListener(TapListener listener) {
        mTapListener = listener;
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        mOnPageChangedListener = listener;
    }

    public void movePage(int index) {
        // Does nothing until onCreate has made the pager.
        if (mPager != null)
            mPager.setCurrentItem(index);
    }

    private static class PagesAdapter extends PagerAdapter {
        private final Context mContext;
        private final List<File> mPages;
        private final ThreadPool mThreadPool;

        PagesAdapter(Context context, List<File> pages, ThreadPool threadPool) {
            mContext = context;
            mPages = pages;
            mThreadPool = threadPool;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so the test is
            // identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(mContext);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(image);
            final String path = mPages.get(position).getPath();
            final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            mThreadPool.submit(new ThreadPool.Job<Bitmap>() {
                @Override
                public Bitmap run(ThreadPool.JobContext jc) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // The first pass reads only the image size, so the second pass can sample down
                    // to about screen size instead of decoding at full size.
                    BitmapFactory.decodeFile(path, options);
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, metrics.widthPixels,
                            metrics.heightPixels);
                    options.inJustDecodeBounds = false;
                    return BitmapFactory.decodeFile(path, options);
                }
            }, new ImageCacheListener(image));
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
