/*
 * Binds one ticket chat message to a row that contains two bubble layouts, one for the user's own
 * message and one for the support reply. The constructor looks up all six views once. Each later
 * call to setData shows only the layout that matches the message's isUser flag, then fills that
 * layout's text and formatted creation date.
 */
package com.nordenia.shopfactor.ui.adapter.viewholder;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.shopfactor.data.TicketChat;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.Utils;

public class ResponseViewHolder extends RecyclerView.ViewHolder {

    private TextView labelOwnerResponse;
    private TextView labelSupportResponse;
    private RelativeLayout layoutSupportChat;
    private RelativeLayout layoutOwnerChat;
    private TextView labelDateOwner;
    private TextView labelDateSupport;

    /**
     * The left layout carries the support reply and the right layout carries the owner's message,
     * matching the ids looked up below.
     */
    public ResponseViewHolder(View itemView) {
        super(itemView);

        labelOwnerResponse = (TextView) itemView.findViewById(R.id.chat_owner_response);
        labelSupportResponse = (TextView) itemView.findViewById(R.id.chat_support_response);
        layoutSupportChat = (RelativeLayout) itemView.findViewById(R.id.chat_left_msg_layout);
        layoutOwnerChat = (RelativeLayout) itemView.findViewById(R.id.chat_right_msg_layout);
        labelDateOwner = (TextView) itemView.findViewById(R.id.chat_owner_date);
        labelDateSupport = (TextView) itemView.findViewById(R.id.chat_support_date);

    }

    public void setData(@NonNull TicketChat ticketChat) {

        // Both visibilities are set on every bind because RecyclerView reuses this holder for rows
        // from either side, so a bubble left from an earlier row would otherwise stay visible; for
        // example, isUser true gives support GONE and owner VISIBLE.
        layoutSupportChat.setVisibility(ticketChat.isUser ? View.GONE : View.VISIBLE);
        layoutOwnerChat.setVisibility(!ticketChat.isUser ? View.GONE : View.VISIBLE);

        // Only the labels on the visible side are written, and the hidden side keeps whatever text
        // an earlier bind left there.
        if (ticketChat.isUser) {
            labelOwnerResponse.setText(ticketChat.details);
            labelDateOwner.setText(Utils.convertDateToString(ticketChat.dateCreated));
        } else {
            labelSupportResponse.setText(ticketChat.details);
            labelDateSupport.setText(Utils.convertDateToString(ticketChat.dateCreated));
        }
    }
}
