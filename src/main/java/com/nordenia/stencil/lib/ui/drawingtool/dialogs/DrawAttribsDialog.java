/*
 * Edits a private copy of a Paint through colour swatches and two seek bars. It hands that copy to
 * the listener only when OK is pressed, so Cancel or dismiss leaves the caller's paint untouched.
 * setPaint has to run before the dialog is created, because onCreateDialog reads the paint for the
 * initial bar positions.
 */
package com.nordenia.stencil.lib.ui.drawingtool.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Lets the user pick the colour, width and opacity of the drawing paint.
 */
public class DrawAttribsDialog extends DialogFragment {

    /**
     * One swatch is built per entry, in this order, each taking an equal share of the row width.
     */
    private static final int[] COLORS = { Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY };

    public interface OnCustomViewDialogListener {
        void onRefreshPaint(Paint newPaint);
    }

    /**
     * A fresh default Paint is used when setPaint is never called.
     */
    private Paint paint = new Paint();
    private OnCustomViewDialogListener listener;

    public static DrawAttribsDialog newInstance() {
        return new DrawAttribsDialog();
    }

    public void setPaint(Paint paint) {
        // Copying means the swatches and bars never change the Paint passed in.
        this.paint = new Paint(paint);
    }

    public void setOnCustomViewDialogListener(OnCustomViewDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        // Padding is 16 dp in pixels, e.g. 32 px at density 2. It also sets the swatch height
        // (padding*2, so 32 dp).
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        LinearLayout colors = new LinearLayout(getActivity());
        for (final int color : COLORS) {
            View swatch = new View(getActivity());
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setColor also replaces the alpha with the colour's own (opaque for every
                    // entry), so the chosen opacity is saved and put back.
                    int alpha = paint.getAlpha();
                    paint.setColor(color);
                    paint.setAlpha(alpha);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, padding * 2, 1f);
            params.setMargins(2, 2, 2, 2);
            colors.addView(swatch, params);
        }
        content.addView(colors);
        // The stroke width is truncated to an int for the bar, so 2.7 shows as 2. The bar range is
        // 0 to 100.
        addSeekBar(content, "Width", 100, (int) paint.getStrokeWidth(), new Setter() {
            @Override
            public void set(int value) {
                // Progress 0 is stored as width 1.
                paint.setStrokeWidth(Math.max(1, value));
            }
        });
        // Opacity maps directly onto Paint's 0 to 255 alpha range.
        addSeekBar(content, "Opacity", 255, paint.getAlpha(), new Setter() {
            @Override
            public void set(int value) {
                paint.setAlpha(value);
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onRefreshPaint(paint);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private interface Setter {
        void set(int value);
    }

    private void addSeekBar(LinearLayout content, String label, int max, int value, final Setter setter) {
        TextView title = new TextView(getActivity());
        title.setText(label);
        content.addView(title);
        SeekBar bar = new SeekBar(getActivity());
        bar.setMax(max);
        // The progress is set before the listener is attached, so the initial value is not passed
        // through the setter. A stored width of 0 therefore stays 0 until the bar is moved.
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so any progress change, including a programmatic one,
                // updates the paint.
                setter.set(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        content.addView(bar);
    }
}
