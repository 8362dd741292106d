/*
 * Shows the messages of one chat room in a RecyclerView and also answers
 * StickHeaderItemDecoration's questions about pinned headers. Each MessageModel's type picks a
 * header, new-message-header or message row, and message rows are built with the current user's
 * sid. The sticky-header methods read the same list: isHeader tests one position,
 * getHeaderPositionForItem walks backwards with it, and bindHeaderData fills the pinned view from
 * the header's message body.
 */
package com.nordenia.level.app.chatsupport.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.adapter.itemdecorator.StickHeaderItemDecoration;
import com.nordenia.level.app.chatsupport.adapter.viewholder.Base.BaseChatRoomViewHolder;
import com.nordenia.level.app.chatsupport.adapter.viewholder.ChatRoomHeaderViewHolder;
import com.nordenia.level.app.chatsupport.adapter.viewholder.ChatRoomMessageViewHolder;
import com.nordenia.level.app.chatsupport.adapter.viewholder.ChatRoomNewMessageHeaderViewHolder;
import com.nordenia.level.app.chatsupport.entity.MessageModel;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.List;

public class ChatRoomMessagesAdapter extends RecyclerView.Adapter<BaseChatRoomViewHolder>
implements StickHeaderItemDecoration.StickyHeaderInterface {
    private List<MessageModel> messageModelList;
    private String currentUserSid;

    public ChatRoomMessagesAdapter(@NonNull String currentUserSid, @NonNull List<MessageModel> messageModelList) {
        this.messageModelList = messageModelList;
        this.currentUserSid = currentUserSid;
    }

    /**
     * Appends at the end and notifies only that last index, so rows already on screen are not
     * rebound.
     */
    public void addMessageFromTwilio(@NonNull MessageModel messageModel) {
        messageModelList.add(messageModel);
        notifyItemInserted(messageModelList.size() - 1);
    }

    /**
     * The list object from the constructor is kept and refilled, so the caller that passed it sees
     * the same contents; the closing notifyDataSetChanged rebinds every row.
     */
    public void addAllItems(@NonNull List<MessageModel> messageModelList) {
        this.messageModelList.clear();
        this.messageModelList.addAll(messageModelList);
        notifyItemInserted(messageModelList.size());
        notifyDataSetChanged();
    }

    @Override
    public @NonNull
    BaseChatRoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseChatRoomViewHolder holder;

        switch (viewType) {
            case MessageModel.TYPE_HEADER:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_support__item_chat_room_header, parent, false);
                holder = new ChatRoomHeaderViewHolder(headerView);
                break;
            case MessageModel.TYPE_NEW_MESSAGE_HEADER:
                View newMessageHeaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_support__item_chat_room_new_message_header, parent, false);
                holder = new ChatRoomNewMessageHeaderViewHolder(newMessageHeaderView);
                break;
            // Any type other than the two header constants, including regular messages, gets the
            // message layout along with currentUserSid.
            default:
                View messageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_support__item_chat_room_message, parent, false);
                holder = new ChatRoomMessageViewHolder(currentUserSid, messageView);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseChatRoomViewHolder holder, int position) {
        holder.setDataFromMessage(messageModelList.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return messageModelList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return messageModelList.size();
    }

    // Walks back to the nearest header at or before the item; 0 when there is none
    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        // Example: with headers at positions 0 and 3, item 5 checks 5, 4, then 3 and returns 3,
        // while item 2 walks down to 0.
        int headerPosition = 0;
        do {
            if (this.isHeader(itemPosition)) {
                headerPosition = itemPosition;
                break;
            }
            itemPosition -= 1;
        } while (itemPosition >= 0);
        return headerPosition;
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        // The same header layout is returned for every position, so all pinned headers share one
        // look.
        return R.layout.chat_support__item_chat_room_header;
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        ValidatorUtils.getAllPopupEditTextFromView(header);

        // Header rows carry their label text in the message body, and the inflated header layout
        // must contain a view with id chat_header.
        TextView label = (TextView) header.findViewById(R.id.chat_header);
        label.setText(messageModelList.get(headerPosition).getMessageBody());
    }

    @Override
    public boolean isHeader(int itemPosition) {
        // Indexes the list directly, so callers must pass a position from 0 to getItemCount() - 1.
        return messageModelList.get(itemPosition).getType() == MessageModel.TYPE_HEADER;
    }
}
