/*
 * Base for chat-room list rows: a subclass wraps an item view and fills it from one non-null
 * MessageModel in setDataFromMessage.
 */
package com.nordenia.level.app.chatsupport.adapter.viewholder.Base;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nordenia.level.app.chatsupport.entity.MessageModel;

public abstract class BaseChatRoomViewHolder extends RecyclerView.ViewHolder {
    public BaseChatRoomViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setDataFromMessage(@NonNull MessageModel item);
}
