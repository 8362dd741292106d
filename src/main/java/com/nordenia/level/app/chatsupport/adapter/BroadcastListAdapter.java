/*
 * Feeds a RecyclerView with Broadcast entries and picks one of three row layouts from each entry's
 * type. getItemViewType reads Broadcast.getType(), onCreateViewHolder maps that number to a holder
 * class, and onBindViewHolder hands the entry to the holder, plus the click listener once one has
 * been set. The list is held by reference, so the adapter and whoever passed the list see the same
 * items.
 */
package com.nordenia.level.app.chatsupport.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.adapter.viewholder.Base.BaseViewHolder;
import com.nordenia.level.app.chatsupport.adapter.viewholder.BroadcastHeaderViewHolder;
import com.nordenia.level.app.chatsupport.adapter.viewholder.BroadcastItemViewHolder;
import com.nordenia.level.app.chatsupport.adapter.viewholder.BroadcastZipCodeItemViewHolder;
import com.nordenia.level.app.chatsupport.entity.Broadcast;

import java.util.List;

public class BroadcastListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private List<Broadcast> broadcastList;
    private BaseViewHolder.OnBroadcastItemClickListener onBroadcastItemClickListener;

    public BroadcastListAdapter(@NonNull List<Broadcast> broadcastList) {
        this.broadcastList = broadcastList;
    }

    /**
     * Empties the list held until now and then keeps the given list object itself instead of
     * copying it. The list held before ends up empty, and later addItem calls grow the list passed
     * here.
     */
    public void addAllItems(@NonNull List<Broadcast> broadcastList) {
        this.broadcastList.clear();

        this.broadcastList = broadcastList;

        notifyDataSetChanged();
    }

    public void addItem(@NonNull Broadcast broadcast) {
        broadcastList.add(broadcast);

        notifyDataSetChanged();
    }

    public List<Broadcast> getItems() {
        return broadcastList;
    }

    @Override
    public @NonNull
    BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder holder;

        switch (viewType) {
            // Type 0 is the header row and 2 the zip-code row; every other value, such as 1, falls
            // through to the plain item layout.
            case 0:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stencil__broadcast_header, parent, false);
                holder = new BroadcastHeaderViewHolder(headerView);
                break;
            case 2:
                View zipCodeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stencil__broadcast_zipcode, parent, false);
                holder = new BroadcastZipCodeItemViewHolder(zipCodeView);
                break;
            default:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stencil__broadcast_item, parent, false);
                holder = new BroadcastItemViewHolder(itemView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.setDataFromBroadcast(broadcastList.get(position));

        // With no listener set, a recycled holder keeps whatever listener it got on an earlier
        // bind, since nothing here clears it.
        if (onBroadcastItemClickListener != null) {
            holder.setOnBroadcastItemClickListener(onBroadcastItemClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return broadcastList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return broadcastList.size();
    }

    public void setOnBroadcastItemClickListener(BaseViewHolder.OnBroadcastItemClickListener onBroadcastItemClickListener) {
        this.onBroadcastItemClickListener = onBroadcastItemClickListener;
    }
}
