package com.nordenia.level.app.chatsupport.adapter.viewholder;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.manager.TwilioManager;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
import com.nordenia.level.app.chatsupport.model.MessageRealm;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import io.realm.Realm;

/**
 * Conversation row: the other member's name, a preview of the last message with its time, and the
 * unread count.
 */
public class ConversationsViewHolder extends RecyclerView.ViewHolder {

    private TextView contactName;
    private TextView shortMessage;
    private TextView countMessageNotSee;
    private TextView time;

    public ConversationsViewHolder(View itemView) {
        super(itemView);

        ValidatorUtils.getAllPopupEditTextFromView(itemView);

        contactName = itemView.findViewById(R.id.chat_contact);
        shortMessage = itemView.findViewById(R.id.chat_message);
        countMessageNotSee = itemView.findViewById(R.id.chat_count_messages);
        time = itemView.findViewById(R.id.chat_time);
    }

    public void setDataFromChannel(@NonNull String currentMemberId, @NonNull ChannelRealm channel, @NonNull OnChannelItemClickListener onChannelItemClickListener) {
        Log.d("ChatService", "Channel UniqueName => " + channel.getUniqueName());
        contactName.setText(TwilioManager.getNameMemberChannel(currentMemberId, channel.getUniqueName()));

        // For a channel with no messages, the preview and time are not set here, so they keep
        // whatever the view already held.
        if (!channel.getMessages().isEmpty()) {
            MessageRealm messageRealm = channel.getMessages().last();
            if (messageRealm != null) {
                shortMessage.setText(messageRealm.getMessageBody());
                String timeMessage = Utils.getShortPrettyDate(messageRealm.getDateCreated().getTime());
                // Messages from today show the clock time instead of the "Today" label.
                if (timeMessage.equalsIgnoreCase("Today")) {
                    time.setText(Utils.getTimeForMessage(messageRealm.getDateCreated()));
                } else {
                    time.setText(timeMessage);
                }
            }
        }

        // The unread count is refreshed on every bind, including for channels with no messages.
        setCountMessageNotSee(channel.getSid());

        itemView.setOnClickListener(v -> onChannelItemClickListener.onChannelItemClick(channel));
    }

    /**
     * Looks the channel up again by sid in the default Realm and reads the unread count from that
     * stored copy.
     */
    private void setCountMessageNotSee(String sidChannel) {
        Realm realm = Realm.getDefaultInstance();
        ChannelRealm channelRealm = realm.where(ChannelRealm.class).equalTo("sid", sidChannel).findFirst();
        long totalMessageUnconsume = channelRealm.getUnconsumedMessagesCount();

        // A count of zero hides the badge with INVISIBLE, which keeps its space so the row layout
        // does not shift.
        if (totalMessageUnconsume > 0) {
            countMessageNotSee.setVisibility(View.VISIBLE);
            countMessageNotSee.setText(String.valueOf(totalMessageUnconsume));
        } else countMessageNotSee.setVisibility(View.INVISIBLE);
    }

    public interface OnChannelItemClickListener {
        void onChannelItemClick(@NonNull ChannelRealm channel);
    }
}
