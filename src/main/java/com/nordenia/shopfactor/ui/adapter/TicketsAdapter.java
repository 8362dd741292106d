/*
 * Feeds a RecyclerView with tickets, one row per Ticket, and passes row taps out through
 * OnItemClickListener. Each bind gives TicketHolder both the ticket and the current listener. A
 * listener set with setOnItemClickListener therefore reaches only rows bound after the call, and
 * holders receive null if none was ever set.
 */
package com.nordenia.shopfactor.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.shopfactor.data.Ticket;
import com.nordenia.shopfactor.ui.adapter.viewholder.TicketHolder;
import com.nordenia.stencil.lib.R;

import java.util.List;

public class TicketsAdapter extends RecyclerView.Adapter<TicketHolder> {

    private List<Ticket> ticketList;
    /**
     * Read at every bind rather than handed to holders when they are created.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(@NonNull Ticket ticket);
    }

    public TicketsAdapter(List<Ticket> ticketList) {
        this.ticketList = ticketList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public TicketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.stencil__item_ticket, parent, false);
        return new TicketHolder(view);
    }

    @Override
    public void onBindViewHolder(TicketHolder holder, int position) {
        holder.setDataTicket(ticketList.get(position), onItemClickListener);
    }

    @Override
    public int getItemCount() {
        return ticketList.size();
    }

}
