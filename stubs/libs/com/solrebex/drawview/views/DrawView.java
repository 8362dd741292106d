// Stand-in: com.solrebex.drawview.views.DrawView of the DrawView library (not served by any registry).
package com.solrebex.drawview.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solrebex.drawview.enums.BackgroundScale;
import com.solrebex.drawview.enums.BackgroundType;
import com.solrebex.drawview.enums.DrawingCapture;
import com.solrebex.drawview.enums.DrawingMode;
import com.solrebex.drawview.enums.DrawingTool;
import com.solrebex.drawview.utils.SerializablePaint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A view to draw on with the finger over an optional background image: free lines, erasing,
 * filling and text, each finished touch being one move that undo takes back.
 */
public class DrawView extends View {

    public interface OnDrawViewListener {
        void onStartDrawing();

        void onEndDrawing();

        void onClearDrawing();

        void onRequestText();

        void onAllMovesPainted();
    }

    private static class Move {
        final SerializablePaint paint;
        final DrawingMode mode;
        final Path path = new Path();
        float x, y;
        String text;

        Move(SerializablePaint paint, DrawingMode mode) {
            this.paint = paint;
            this.mode = mode;
        }
    }

    private final List<Move> moves = new ArrayList<Move>();
    private final SerializablePaint paint = new SerializablePaint();
    private DrawingMode drawingMode = DrawingMode.DRAW;
    private DrawingTool drawingTool = DrawingTool.PEN;
    private OnDrawViewListener listener;
    private Bitmap backgroundImage;
    private Move textMove;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setTextSize(48);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setOnDrawViewListener(OnDrawViewListener listener) {
        this.listener = listener;
    }

    public DrawView setDrawColor(int color) {
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        return this;
    }

    public int getDrawColor() {
        return paint.getColor();
    }

    public DrawView setPaintStyle(Paint.Style style) {
        paint.setStyle(style);
        return this;
    }

    public DrawView setDither(boolean dither) {
        paint.setDither(dither);
        return this;
    }

    public DrawView setDrawWidth(int width) {
        paint.setStrokeWidth(width);
        return this;
    }

    public DrawView setDrawAlpha(int alpha) {
        paint.setAlpha(alpha);
        return this;
    }

    public DrawView setAntiAlias(boolean antiAlias) {
        paint.setAntiAlias(antiAlias);
        return this;
    }

    public DrawView setLineCap(Paint.Cap cap) {
        paint.setStrokeCap(cap);
        return this;
    }

    public DrawView setFontFamily(Typeface typeface) {
        paint.setTypeface(typeface);
        return this;
    }

    public DrawView setFontSize(float size) {
        paint.setTextSize(size);
        return this;
    }

    public DrawView setDrawingMode(DrawingMode mode) {
        drawingMode = mode;
        return this;
    }

    public DrawView setDrawingTool(DrawingTool tool) {
        drawingTool = tool;
        return this;
    }

    /**
     * A copy of the paint new moves use.
     */
    public SerializablePaint getCurrentPaintParams() {
        return new SerializablePaint(paint);
    }

    public void setBackgroundImage(Bitmap bitmap, BackgroundType type, BackgroundScale scale) {
        backgroundImage = bitmap;
        invalidate();
    }

    public boolean undo() {
        if (moves.isEmpty())
            return false;
        moves.remove(moves.size() - 1);
        invalidate();
        return true;
    }

    /**
     * Drops every move and the background image.
     */
    public void restartDrawing() {
        moves.clear();
        backgroundImage = null;
        textMove = null;
        invalidate();
        if (listener != null)
            listener.onClearDrawing();
    }

    public void refreshLastText(String text) {
        if (textMove != null) {
            textMove.text = text;
            moves.add(textMove);
            textMove = null;
            invalidate();
        }
    }

    public void cancelTextRequest() {
        textMove = null;
    }

    /**
     * The drawing as PNG bytes: { bytes, "PNG" }.
     */
    public Object[] createCapture(DrawingCapture capture) {
        // The capture argument is ignored and the first element is always PNG bytes, whereas the
        // DrawView library returns a Bitmap there when DrawingCapture.BITMAP is asked.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return new Object[] { out.toByteArray(), "PNG" };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (backgroundImage != null && !backgroundImage.isRecycled()) {
            float scale = Math.min((float) getWidth() / backgroundImage.getWidth(),
                    (float) getHeight() / backgroundImage.getHeight());
            int w = (int) (backgroundImage.getWidth() * scale);
            int h = (int) (backgroundImage.getHeight() * scale);
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            canvas.drawBitmap(backgroundImage, null, new Rect(left, top, left + w, top + h), null);
        }
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        for (Move move : moves) {
            switch (move.mode) {
                case FILL:
                    canvas.drawColor(move.paint.getColor());
                    break;
                case TEXT:
                    Paint textPaint = new Paint(move.paint);
                    textPaint.setStyle(Paint.Style.FILL);
                    canvas.drawText(move.text, move.x, move.y, textPaint);
                    break;
                default:
                    canvas.drawPath(move.path, move.paint);
            }
        }
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null)
                    listener.onStartDrawing();
                SerializablePaint movePaint = new SerializablePaint(paint);
                if (drawingMode == DrawingMode.ERASER)
                    movePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                Move move = new Move(movePaint, drawingMode);
                move.x = x;
                move.y = y;
                if (drawingMode == DrawingMode.TEXT) {
                    textMove = move;
                    if (listener != null)
                        listener.onRequestText();
                } else {
                    move.path.moveTo(x, y);
                    moves.add(move);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moves.isEmpty() && drawingMode != DrawingMode.TEXT && drawingMode != DrawingMode.FILL)
                    moves.get(moves.size() - 1).path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onEndDrawing();
                    listener.onAllMovesPainted();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
