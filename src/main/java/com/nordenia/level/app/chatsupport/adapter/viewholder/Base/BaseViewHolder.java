/*
 * Base for broadcast list rows: a subclass fills its view from one Broadcast and reports taps
 * through the nested listener, which the list's owner registers.
 */
package com.nordenia.level.app.chatsupport.adapter.viewholder.Base;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nordenia.level.app.chatsupport.entity.Broadcast;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setDataFromBroadcast(@NonNull Broadcast item);

    public abstract void setOnBroadcastItemClickListener(@NonNull OnBroadcastItemClickListener onConversationItemClickListener);

    /**
     * Receives the Broadcast behind the tapped row.
     */
    public interface OnBroadcastItemClickListener {
        void onBroadcastItemClick(@NonNull final Broadcast broadcast);
    }
}
