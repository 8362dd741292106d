/*
 * Feeds each touch event to a platform GestureDetector and a ScaleGestureDetector, then forwards
 * what they recognize to one Listener as plain coordinates and factors. Down, up and cancel are
 * reported directly, but only after both detectors have seen the event. So for an up event, the
 * listener gets its tap or fling callback before onUp.
 */
package com.nordenia.stencil.lib.ui.gallery3d.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touch events into taps, double taps, scrolls, flings and pinches for one listener.
 */
public class GestureRecognizer {

    public interface Listener {
        boolean onSingleTapUp(float x, float y);

        boolean onDoubleTap(float x, float y);

        boolean onScroll(float dx, float dy, float totalX, float totalY);

        boolean onFling(float velocityX, float velocityY);

        boolean onScaleBegin(float focusX, float focusY);

        boolean onScale(float focusX, float focusY, float scale);

        void onScaleEnd();

        void onDown(float x, float y);

        void onUp();
    }

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final Listener mListener;

    public GestureRecognizer(Context context, Listener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
        mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
    }

    public void onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        // Masking removes the pointer-index bits; secondary-finger down and up actions still
        // differ from these values and aren't reported.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN)
            mListener.onDown(event.getX(), event.getY());
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            mListener.onUp();
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Fires on the up of any quick tap, including the first tap of a double tap.
            return mListener.onSingleTapUp(e.getX(), e.getY());
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return mListener.onDoubleTap(e.getX(), e.getY());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // With no recorded down event, the current event stands in, which makes both totals 0.
            float startX = e1 == null ? e2.getX() : e1.getX();
            float startY = e1 == null ? e2.getY() : e1.getY();
            // dx and dy are the detector's distance since the previous scroll event, previous
            // minus current. The totals are current minus start, so a finger moving from x 100 to
            // 60 gives totalX -40.
            return mListener.onScroll(dx, dy, e2.getX() - startX, e2.getY() - startY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return mListener.onFling(velocityX, velocityY);
        }
    }

    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return mListener.onScaleBegin(detector.getFocusX(), detector.getFocusY());
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, not to the start of the gesture.
            return mListener.onScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mListener.onScaleEnd();
        }
    }
}
