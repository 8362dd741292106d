/*
 * Binds a chat room header row by showing the message body of the given MessageModel in a header
 * TextView that is looked up once at construction. No click handling is set for this row.
 */
package com.nordenia.level.app.chatsupport.adapter.viewholder;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.adapter.viewholder.Base.BaseChatRoomViewHolder;
import com.nordenia.level.app.chatsupport.entity.MessageModel;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class ChatRoomHeaderViewHolder extends BaseChatRoomViewHolder {

    private TextView messageHeader;

    public ChatRoomHeaderViewHolder(View itemView) {
        super(itemView);

        ValidatorUtils.getAllPopupEditTextFromView(itemView);

        messageHeader = (TextView) itemView.findViewById(R.id.chat_header);
    }

    @Override
    public void setDataFromMessage(@NonNull MessageModel messageModel) {
        // The header text comes from the message body, not from a separate title field.
        messageHeader.setText(messageModel.getMessageBody());
    }
}
