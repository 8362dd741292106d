/*
 * Draws a horizontal row of evenly spaced dots joined by line segments, with one text label per
 * dot, on top of whatever the underlying TextView draws itself. Dots and segments whose index is
 * below the progress value use the hint-colour paints; the rest use the text-colour paints. The
 * overridden invalidate() measures the longest label and refreshes every paint colour, and
 * onMeasure and onDraw both read that cached size. Labels come from setInfo or, outside the layout
 * editor, from the entries attribute read once in initView.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A linear progress indicator. This indicator displays steps information (labels) below each position that has to be reached. Can also represent current progress
 * <p>
 * The labels information has to be specified using {@link #setInfo(List)}
 * method or the equivalent XML attribute.
 * <p>
 * The progress position can be modified using {@link #setProgress(int)} or the equivalent XML attribute.
 */
public class ProgressView extends TextView {

    private static final int DEFAULTTEXTSIZE = 10;
    private static final float DEFAULTRADIUS = 10.0F;
    private static final int DEFAULTCOLOR = Color.WHITE;

    // vars for define shape
    private float radius;
    /**
     * Paints for steps not yet reached; setTextPaintValues colours them from the text colours, and
     * setRadius sets the stroke width.
     */
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Private copy made by setInfo; it stays null until then, and invalidate skips all measuring
     * while it is null.
     */
    private List<CharSequence> labels;
    /**
     * Dot i and the segment ending at dot i are highlighted when i < progress, so progress 2
     * highlights dots 0 and 1 and the segment between them.
     */
    private int progress;

    // vars for define progress shape
    private final Paint mHighlightPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHighlightPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHighlightPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);

    // vars for define label shape
    private final Rect labelsTextSize = new Rect();
    /**
     * Set only by setInfo; while false, onDraw draws nothing beyond the TextView's own content.
     */
    private boolean hasInformation;
    /**
     * Reused to measure each label inside onDraw.
     */
    private final Rect bounds = new Rect();

    public ProgressView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    public ProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public ProgressView(final Context context) {
        this(context, null);
    }

    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int position) {
        this.progress = position;
        this.invalidate();
    }

    /**
     * The stroke and fill styles are fixed before any attribute is read. The radius default is a
     * raw pixel value, and the progress default of 1 highlights only the first dot. When no
     * entries are given, setInfo is never called and no steps are drawn.
     */
    private void initView(final Context context, final AttributeSet attrs, final int defStyle) {

        this.paintStroke.setStyle(Paint.Style.STROKE);
        this.paintFill.setStyle(Paint.Style.FILL);

        this.mHighlightPaintStroke.setStyle(Paint.Style.STROKE);
        this.mHighlightPaintFill.setStyle(Paint.Style.FILL);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.progressView, defStyle, 0);

        this.setRadius(typedArray.getDimension(R.styleable.progressView_dotRadius, DEFAULTRADIUS));
        this.progress = typedArray.getInt(R.styleable.progressView_progress, 1);

        // The layout editor gets five fixed sample labels so the widget renders in preview.
        if (this.isInEditMode()) {
            List<CharSequence> sequences = new ArrayList<>();
            sequences.add("This");
            sequences.add("Is");
            sequences.add("Only");
            sequences.add("A");
            sequences.add("Preview");
            this.setInfo(sequences);
        } else {
            final CharSequence[] entries = typedArray.getTextArray(R.styleable.progressView_entries);
            if (entries != null) {
                // Arrays.asList returns a fixed-size view, but setInfo copies it into its own
                // ArrayList.
                final List<CharSequence> sequences = Arrays.asList(entries);
                this.setInfo(sequences);
            }
        }

        typedArray.recycle();

        this.invalidate();
    }

    /**
     * Copies the text colors to the normal paints and the hint colors to the highlight paints.
     */
    private void setTextPaintValues() {
        // Copying the TextView's paint brings over its text size and typeface. The colour is then
        // picked for the current drawable state, with 0 as the fallback.
        this.paintText.set(this.getPaint());
        this.paintText.setColor(this.getTextColors().getColorForState(this.getDrawableState(), 0));
        this.paintFill.setColor(this.getTextColors().getColorForState(this.getDrawableState(), 0));
        this.paintStroke.setColor(this.getTextColors().getColorForState(this.getDrawableState(), 0));

        ColorStateList hintTextColor;
        // When no hint colours exist, black is installed on the view itself, so later calls find
        // it already set.
        if ((hintTextColor = this.getHintTextColors()) == null) {
            this.setHintTextColor(hintTextColor = ColorStateList.valueOf(Color.BLACK));
        }

        this.mHighlightPaintText.set(this.getPaint());
        this.mHighlightPaintText.setColor(hintTextColor.getColorForState(this.getDrawableState(), 0));
        this.mHighlightPaintStroke.setColor(hintTextColor.getColorForState(this.getDrawableState(), 0));
        this.mHighlightPaintFill.setColor(hintTextColor.getColorForState(this.getDrawableState(), 0));
    }

    public float getRadius() {
        return this.radius;
    }

    /**
     * The stroke width is half the radius, so a radius of 10 gives 5-pixel connecting lines.
     */
    public void setRadius(final float radius) {
        this.radius = radius;
        this.paintStroke.setStrokeWidth(this.radius / 2.0F);

        this.mHighlightPaintStroke.setStrokeWidth(this.radius / 2.0F);

        this.invalidate();
    }

    /**
     * @param info step labels, at least two
     */
    public void setInfo(final List<CharSequence> info) {
        // At least two labels are needed because onDraw divides the track width by size - 1.
        if (info.size() < 2) throw new IllegalArgumentException("cutCircles lenght must be greather than or equal to 2");
        this.labels = new ArrayList<>(info);
        this.hasInformation = true;

        this.invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();

        if (this.labels != null) {

            String maxlabel = "";
            for (int i = 0; i < this.labels.size(); i++) {
                // Each label must be a String for this cast. The longest label is chosen by
                // character count, not by drawn width.
                String text = (String) this.labels.get(i);
                if (text.length() > maxlabel.length()) maxlabel = text;
            }
            // This cached size drives the margins and vertical layout in onDraw and the wrap size
            // in onMeasure.
            this.paintText.getTextBounds(maxlabel, 0, maxlabel.length(), this.labelsTextSize);

            this.setTextPaintValues();
        }

    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (this.hasInformation) {

            final int labelWidth = this.labelsTextSize.width();
            final int labelHeight = this.labelsTextSize.height();
            // Insetting by half the widest label keeps the first and last labels, centred on the
            // end dots, inside the padding.
            int margin = labelWidth / 2;

            // Centres a block of height labelHeight + 4·radius in the padded area. For example,
            // with height 100, no padding, a label height of 12 and a radius of 10: (100 + 1 - 52)
            // / 2 truncates to 24.
            final int top = (int) ((this.getHeight() - this.getPaddingTop() - this.getPaddingBottom() + 1 - (labelHeight + (4 * this.radius))) / 2) + this.getPaddingTop();

            final int start = this.getPaddingLeft();
            final int end = this.getWidth() - this.getPaddingRight();

            final int xMarginStart = start + margin;
            final int xMarginEnd = end - margin;

            // The label baseline sits 2 px below the label block, so the labels are drawn above
            // the dot row. In the example, the dot centres are at 24 + 12 + 20 = 56.
            final int textPosition = top + labelHeight + 2;

            final int positionY = (int) (top + labelHeight + (2 * this.radius));

            // For example, a width of 300, no padding and a widest label of 40 give dots from 20
            // to 280. With five labels, the gap is 260 / 4 = 65, so the dots sit at 20, 85, 150,
            // 215 and 280.
            final double availableSpace = (double) (xMarginEnd - xMarginStart) / (this.labels.size() - 1);

            int lastStop = xMarginStart;

            for (int i = 1; i < this.labels.size(); i++) {
                int xCutEnd = (int) (xMarginStart + (i * availableSpace));
                // Each segment is shortened by half the radius at both ends so it stops short of
                // the dot centres.
                canvas.drawLine(lastStop + (this.radius / 2.0F), positionY, xCutEnd - (this.radius / 2.0F), positionY, i < this.progress ? this.mHighlightPaintStroke : this.paintStroke);

                lastStop = xCutEnd;
            }

            for (int i = 0; i < this.labels.size(); i++) {

                int dotCenter = (int) (xMarginStart + (i * availableSpace));

                canvas.drawCircle(dotCenter, positionY, this.radius, i < this.progress ? this.mHighlightPaintFill : this.paintFill);

                final String label = (String) this.labels.get(i);
                if (label != null) {
                    // Each label is measured on its own so it is centred on its own dot, whatever
                    // the widest label is.
                    this.paintText.getTextBounds(label, 0, label.length(), this.bounds);
                    canvas.drawText(label, dotCenter - (this.bounds.width() / 2), textPosition, i < this.progress ? this.mHighlightPaintText : this.paintText);
                }

            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        this.setMeasuredDimension(this.measureLong(widthMeasureSpec), this.measureShort(heightMeasureSpec));
    }

    private int measureLong(final int measureSpec) {

        final int mode = MeasureSpec.getMode(measureSpec);
        final int size = MeasureSpec.getSize(measureSpec);

        final int result;
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            final int labelWidth = this.labelsTextSize.width();
            // The wrap width fits two of the widest labels plus two diameters. With no padding, a
            // label width of 40 and a radius of 10, that is 2 × (40 + 20) = 120. Under AT_MOST it
            // is capped to the offered size.
            result = (int) (this.getPaddingLeft() + this.getPaddingRight() + (2 * (labelWidth + (2 * this.radius))));
            if (mode == MeasureSpec.AT_MOST) {
                return Math.min(result, size);
            }
        }

        return result;
    }

    private int measureShort(final int measureSpec) {

        final int mode = MeasureSpec.getMode(measureSpec);
        final int size = MeasureSpec.getSize(measureSpec);

        final int result;
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            final int labelHeight = this.labelsTextSize.height();
            // Matches the block centred in onDraw: the label height plus four radii plus 1. With a
            // label height of 12 and a radius of 10, that is 53 plus padding.
            result = (int) (this.getPaddingTop() + this.getPaddingBottom() + (1 + ((4 * this.radius) + labelHeight)));
            if (mode == MeasureSpec.AT_MOST) {
                return Math.min(result, size);
            }
        }

        return result;
    }

}
