/*
 * Records finger strokes into one Path and paints it as a black stroke with round joins and caps.
 * onTouchEvent extends the path on down, move and up events and invalidates the view, so onDraw
 * redraws the whole path each time. At the end of each stroke it calls the listener set by
 * setListener. Strokes accumulate, since nothing here resets the path.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A signature pad: draws the finger's strokes and tells its listener once something is drawn.
 */
public class DrawingView extends View {

    /**
     * Called on every finger lift, so a listener hears once per stroke and not only after the
     * first one.
     */
    public interface SignatureOnTouchListener {
        void enabledBuuton();
    }

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SignatureOnTouchListener listener;

    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Four density-independent pixels: on a screen with density 2.0 the stroke is 8 pixels
        // wide.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setListener(SignatureOnTouchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Actions other than down, move and up, such as cancel, fall to default and return false
        // without a redraw, so the view does not claim those events.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starting a new contour with moveTo keeps separate strokes from being joined by a
                // straight line.
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                if (listener != null)
                    listener.enabledBuuton();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
