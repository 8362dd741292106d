/*
 * Binds one chat message into a row layout that holds both a left and a right bubble. The holder
 * is built with the current user's id. Each bind compares the message author with that id to pick
 * a side, then fills that side's text and a time string that Utils.getTimeForMessage builds from
 * the creation date.
 */
package com.nordenia.level.app.chatsupport.adapter.viewholder;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.adapter.viewholder.Base.BaseChatRoomViewHolder;
import com.nordenia.level.app.chatsupport.entity.MessageModel;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class ChatRoomMessageViewHolder extends BaseChatRoomViewHolder {

    private RelativeLayout chatLeftMessage;
    private RelativeLayout chatRightMessage;
    private TextView chatLeftResponse;
    private TextView chatRightResponse;
    private TextView chatLeftDateResponse;
    private TextView chatRightDateResponse;
    /**
     * Fixed for the life of the holder and compared with each message's author.
     */
    private String userSid;

    public ChatRoomMessageViewHolder(@NonNull String userSid, @NonNull View itemView) {
        super(itemView);

        ValidatorUtils.getAllPopupEditTextFromView(itemView);

        this.userSid = userSid;

        chatLeftMessage = (RelativeLayout) itemView.findViewById(R.id.chat_left_msg_layout);
        chatRightMessage = (RelativeLayout) itemView.findViewById(R.id.chat_right_msg_layout);

        chatLeftResponse = (TextView) itemView.findViewById(R.id.chat_left_response);
        chatRightResponse = (TextView) itemView.findViewById(R.id.chat_right_response);

        chatLeftDateResponse = (TextView) itemView.findViewById(R.id.chat_left_date);
        chatRightDateResponse = (TextView) itemView.findViewById(R.id.chat_right_date);
    }

    @Override
    public void setDataFromMessage(@NonNull MessageModel messageModel) {
        // The user's own messages go on the right, everyone else's on the left
        if (messageModel.getAuthor().equals(userSid)) {
            // Each bind sets the visibility of both bubbles, because a recycled row may still show
            // the side from a previous message, and GONE also drops the hidden bubble from layout.
            // For example, with userSid "U1", a message by "U1" shows only the right bubble and
            // one by "U2" shows only the left.
            chatRightMessage.setVisibility(View.VISIBLE);
            chatLeftMessage.setVisibility(View.GONE);
            chatRightResponse.setText(messageModel.getMessageBody());
            chatRightDateResponse.setText(Utils.getTimeForMessage(messageModel.getDateCreated()));
        } else {
            chatLeftMessage.setVisibility(View.VISIBLE);
            chatRightMessage.setVisibility(View.GONE);
            chatLeftResponse.setText(messageModel.getMessageBody());
            chatLeftDateResponse.setText(Utils.getTimeForMessage(messageModel.getDateCreated()));
        }
    }
}
