// Stand-in: me.relex.photodraweeview.OnPhotoTapListener of PhotoDraweeView (not served by any registry).
package me.relex.photodraweeview;

import android.view.View;

/**
 * A tap on the photo, at x and y given as fractions of the view's width and height.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(View view, float x, float y);
}
