/*
 * Fills one row of the ticket list from a Ticket: number, subject, a coloured status label and the
 * creation date. It also wires a row click to an optional listener. The constructor caches the
 * context and the four labels, and setDataTicket is called once per bind.
 */
package com.nordenia.shopfactor.ui.adapter.viewholder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nordenia.shopfactor.data.Ticket;
import com.nordenia.shopfactor.ui.adapter.TicketsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.Locale;

public class TicketHolder extends RecyclerView.ViewHolder {

    /**
     * Taken from the item view so that colour resources can be resolved during binding.
     */
    private Context context;

    private TextView labelTicketNumber;
    private TextView labelTicketType;
    private TextView labelTicketOpen;
    private TextView labelTicketDateCreated;

    public TicketHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        labelTicketNumber = (TextView) itemView.findViewById(R.id.label_ticket_number);
        labelTicketType = (TextView) itemView.findViewById(R.id.label_ticket_type);
        labelTicketOpen = (TextView) itemView.findViewById(R.id.label_ticket_is_open);
        labelTicketDateCreated = (TextView) itemView.findViewById(R.id.label_ticket_date_created);
    }

    public void setDataTicket(@NonNull final Ticket ticket, @Nullable final TicketsAdapter.OnItemClickListener onItemClickListener) {

        // Prefixes the id with "#" and formats it in the default locale, so an id of 42 shows as
        // "#42".
        labelTicketNumber.setText(String.format(Locale.getDefault(), "%s%d", "#", ticket.getId()));
        labelTicketType.setText(ticket.getSubject());
        // Open tickets use the shipped-order colour and every other ticket uses grey, while the
        // label's words come from the ticket's status name rather than from isOpen.
        labelTicketOpen.setTextColor(ticket.isOpen ? ContextCompat.getColor(context, R.color.stencil__sampler_order_shipped) : ContextCompat.getColor(context, R.color.stencil__greyversion));
        labelTicketOpen.setText(ticket.getStatusName());

        // A new listener replaces the old one on each bind, so a click always reports the ticket
        // from the latest bind; with a null listener the click does nothing.
        itemView.setOnClickListener(view -> {
            if(onItemClickListener != null) {
                onItemClickListener.onItemClick(ticket);
            }
        });

        // The date is formatted by the shared Utils helper, so this row uses the same date text as
        // the chat rows.
        labelTicketDateCreated.setText(Utils.convertDateToString(ticket.getDateCreated()));
    }
}
