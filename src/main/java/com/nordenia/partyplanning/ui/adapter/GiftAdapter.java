/*
 * Binds an array of gifts to a RecyclerView, showing each gift's description, and reports taps as
 * the tapped gift. Each item view carries its current gift as a tag, which one shared click
 * listener reads back and hands to the OnGiftListener given at construction.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordenia.partyplanning.core.samplerorder.entity.Gift;
import com.nordenia.stencil.lib.R;

public class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.GiftViewHolder> {

    private final Gift.Gifts[] arrayGifts;
    private final OnGiftListener mOnGiftListener;

    public GiftAdapter(Gift.Gifts[] arrayGifts, OnGiftListener onGiftListener) {
        this.arrayGifts = arrayGifts;
        mOnGiftListener = onGiftListener;
    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stencil__item_gift, parent, false);
        // Set once when the view is created, not per bind; the gift is looked up from the tag at
        // click time, so recycled views still report their current gift.
        view.setOnClickListener(clickListener);
        return new GiftViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position) {

        Gift.Gifts gift = arrayGifts[position];

        holder.description.setText(gift.Description);

        // The tag is overwritten on every bind, which keeps it in step with the position the
        // holder now shows.
        holder.itemView.setTag(gift);

    }

    @Override
    public int getItemCount() {
        return arrayGifts.length;
    }


    static class GiftViewHolder extends RecyclerView.ViewHolder {
        TextView description, price;


        public GiftViewHolder(View itemView) {
            super(itemView);
            description = (TextView) itemView.findViewById(R.id.stencil__gift_description);
            price = (TextView) itemView.findViewById(R.id.stencil__gift_price);
        }
    }

    /**
     * A single instance serves every item view. It assumes onBindViewHolder has already put a
     * Gift.Gifts in the view's tag before any click.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Gift.Gifts gift = (Gift.Gifts) v.getTag();
            mOnGiftListener.onClick(gift);
        }
    };

    /**
     * Implementers also act as PopupWindow.OnDismissListener, so the same object can receive the
     * gift tap and a popup's dismiss callback.
     */
    public interface OnGiftListener extends PopupWindow.OnDismissListener {
        void onClick(Gift.Gifts gift);

        @Override
        void onDismiss();
    }

}
