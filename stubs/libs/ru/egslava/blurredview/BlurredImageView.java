// Stand-in: ru.egslava.blurredview.BlurredImageView of BlurredView (not served by any registry).
// A plain image view: it keeps the blur radius it is given and draws the image unblurred.
package ru.egslava.blurredview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view shown blurred by a radius.
 */
public class BlurredImageView extends AppCompatImageView {

    private float radius;

    public BlurredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }
}
