/*
 * Shows gifts in a floating panel anchored to the parent view with bottom gravity. openList
 * inflates a tracking-list layout, builds and shows a FloatingView around it, and binds a
 * GiftAdapter to its RecyclerView. The same listener receives both item callbacks and the panel's
 * dismissal. closeFloatingView needs openList to have shown a panel first; otherwise toolTipView
 * is null.
 */
package com.nordenia.partyplanning.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.nordenia.partyplanning.core.samplerorder.entity.Gift;
import com.nordenia.partyplanning.ui.adapter.GiftAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.FloatingView;

public class SamplerOrderGiftHelper {

    private final Context mContext;
    private final View mParentView;
    private FloatingView.Builder mFloatingViewBuilder;
    /**
     * Holds only the most recently built panel; each openList replaces it, so closeFloatingView
     * removes just the latest one.
     */
    private FloatingView toolTipView;

    public SamplerOrderGiftHelper(Context context, View parent) {
        mContext = context;
        mParentView = parent;
    }

    public void openList(Gift.Gifts[] arrayGiftsAdded, GiftAdapter.OnGiftListener mOnGiftListener) {

        // With an empty array nothing is shown, and toolTipView keeps its previous value.
        if (arrayGiftsAdded.length > 0) {
            LinearLayout trackingLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.stencil__layout_tracking_list, null);

            mFloatingViewBuilder = new FloatingView.Builder(mContext)
                    .withAnchor(mParentView)
                    .withLayout(trackingLayout)
                    .withBackgroundColor(Color.DKGRAY)
                    .withGravity(Gravity.BOTTOM);

            toolTipView = mFloatingViewBuilder.build();
            // Because the gift listener is accepted here, OnGiftListener must also be
            // FloatingView's dismiss listener type for this to compile.
            toolTipView.setOnDismissListener(mOnGiftListener);

            toolTipView.show();

            // The inflated layout must contain tracking__list; the adapter is attached after the
            // panel is already showing.
            RecyclerView recyclerView = (RecyclerView) trackingLayout.findViewById(R.id.tracking__list);
            GiftAdapter giftAdapter = new GiftAdapter(arrayGiftsAdded, mOnGiftListener);
            recyclerView.setAdapter(giftAdapter);
        }
    }


    public void closeFloatingView() {
        toolTipView.remove();
    }

}
