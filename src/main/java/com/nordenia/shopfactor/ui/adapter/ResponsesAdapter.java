/*
 * Feeds a RecyclerView with ticket chat responses, one row per TicketChat in the given list.
 * onCreateViewHolder inflates the response row into a ResponseViewHolder, and onBindViewHolder
 * hands that holder the chat at its position to fill in. The list is kept as given, so changes to
 * it show only after the RecyclerView is notified.
 */
package com.nordenia.shopfactor.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.shopfactor.data.TicketChat;
import com.nordenia.shopfactor.ui.adapter.viewholder.ResponseViewHolder;
import com.nordenia.stencil.lib.R;

import java.util.List;

public class ResponsesAdapter extends RecyclerView.Adapter<ResponseViewHolder> {

    private List<TicketChat> ticketChatList;

    public ResponsesAdapter(@NonNull List<TicketChat> ticketChatList) {
        this.ticketChatList = ticketChatList;
    }

    @Override
    public ResponseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.stencil__item_chat_responses, parent, false);
        return new ResponseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ResponseViewHolder holder, int position) {
        holder.setData(ticketChatList.get(position));
    }

    @Override
    public int getItemCount() {
        return ticketChatList.size();
    }

}
