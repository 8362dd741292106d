/*
 * Keeps the pages for the current index in mPages, a cache that onDraw fills lazily from the
 * provider. Every change of provider, index, mode, margins or size, and onPause, recycles the
 * cache so the next draw rebuilds it. Gestures go through a GestureDetector that moves the index
 * and calls the fragment listeners.
 */
package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.nordenia.stencil.lib.ui.catalogs.CatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;

/**
 * Page viewer of a catalog: shows the current pair of pages (or one page in view mode 1) from a
 * bitmap provider. A fling turns the page, a single tap opens the search panel and a double tap
 * the products of the shown pages. Pages are drawn flat, with no curl rendering.
 */
public class CurlView extends View {

    /**
     * getBitmap returns the page bitmaps for one index, sized to the given box. CurlView recycles
     * the returned bitmaps when it drops them.
     */
    public interface BitmapProvider {
        Bitmap[] getBitmap(int width, int height, int index);

        int getBitmapCount();

        Bitmap getBitmapAtIndex(int index);
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }

    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;

    private BitmapProvider mBitmapProvider;
    private SizeChangedObserver mSizeChangedObserver;
    private CatalogFragment.ObtainProductCatalogListener mObtainProductCatalogListener;
    private ProductListSearchFragment.TabProductSearchCatalogListener mObtainProductSearchCatalogListener;
    private int mCurrentIndex;
    private int mViewMode = SHOW_ONE_PAGE;
    private float mMarginLeft, mMarginTop, mMarginRight, mMarginBottom;
    /**
     * Cached pages for mCurrentIndex. Null means they must be rebuilt on the next draw.
     */
    private Bitmap[] mPages;
    private final GestureDetector mGestureDetector;

    public CurlView(Context context) {
        this(context, null);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is needed, or GestureDetector never reports the later
                // fling or taps.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A leftward fling (negative x velocity) moves forward one index, a rightward one
                // moves back. Range checks happen in setCurrentIndex.
                setCurrentIndex(mCurrentIndex + (velocityX < 0 ? 1 : -1));
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mObtainProductSearchCatalogListener != null)
                    mObtainProductSearchCatalogListener.loadProductSearchCatalog();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Passes a page number. In two-page mode index 3 gives 6; in one-page mode index 3
                // gives 4.
                if (mObtainProductCatalogListener != null)
                    mObtainProductCatalogListener.loadProductCatalog(
                            mViewMode == SHOW_TWO_PAGES ? mCurrentIndex * 2 : mCurrentIndex + 1);
                return true;
            }
        });
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        mBitmapProvider = bitmapProvider;
        invalidatePages();
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

    public void setObtainProductCatalogListener(CatalogFragment.ObtainProductCatalogListener listener) {
        mObtainProductCatalogListener = listener;
    }

    public void setObtainProductSearchCatalogListener(ProductListSearchFragment.TabProductSearchCatalogListener listener) {
        mObtainProductSearchCatalogListener = listener;
    }

    public void setCurrentIndex(int index) {
        int count = mBitmapProvider == null ? 0 : mBitmapProvider.getBitmapCount();
        // Negative indexes are always rejected. The upper bound applies only when the provider
        // reports pages, so with no provider any non-negative index is accepted.
        if (index < 0 || (count > 0 && index >= count))
            return;
        mCurrentIndex = index;
        invalidatePages();
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        invalidatePages();
    }

    public void setMargins(float left, float top, float right, float bottom) {
        mMarginLeft = left;
        mMarginTop = top;
        mMarginRight = right;
        mMarginBottom = bottom;
        invalidatePages();
    }

    public void onPause() {
        releasePages();
    }

    public void onResume() {
        invalidatePages();
    }

    private void invalidatePages() {
        // Releasing before invalidate makes the redraw call the provider again with the new state.
        releasePages();
        invalidate();
    }

    private void releasePages() {
        // Cached bitmaps are recycled, not just dropped, to free their pixel memory at once. This
        // assumes no one else still draws them.
        if (mPages != null)
            for (Bitmap page : mPages)
                if (page != null)
                    page.recycle();
        mPages = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cached pages were sized for the old dimensions, so they are dropped before the
        // observer hears the new size.
        releasePages();
        if (mSizeChangedObserver != null)
            mSizeChangedObserver.onSizeChanged(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmapProvider == null || mBitmapProvider.getBitmapCount() == 0)
            return;
        // Margins are fractions of the view size. A 1000 px wide view with 0.1 left and right
        // margins gives 800 px.
        int width = (int) (getWidth() * (1f - mMarginLeft - mMarginRight));
        int height = (int) (getHeight() * (1f - mMarginTop - mMarginBottom));
        if (width <= 0 || height <= 0)
            return;
        // In two-page mode each page gets half the usable width, so 800 becomes 400 per page.
        int pageWidth = mViewMode == SHOW_TWO_PAGES ? width / 2 : width;
        if (mPages == null)
            mPages = mBitmapProvider.getBitmap(pageWidth, height, mCurrentIndex);
        float left = getWidth() * mMarginLeft;
        float top = getHeight() * mMarginTop;
        // One-page mode draws only the first bitmap, even if the provider returned two.
        int shown = mViewMode == SHOW_TWO_PAGES ? mPages.length : 1;
        for (int i = 0; i < shown; i++)
            if (mPages[i] != null)
                canvas.drawBitmap(mPages[i], left + i * pageWidth, top, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unhandled events fall through to View's own handling.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
