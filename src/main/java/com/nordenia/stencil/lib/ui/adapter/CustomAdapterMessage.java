/*
 * Adapter for the message list: it keeps its own copy of the messages and draws each title bold
 * until the message is opened, an author and date line, and a body shown only for the row at the
 * open index. Row taps only reach the listener; the open row changes only through setClick, which
 * does not redraw, so the change shows on the next redraw. swap replaces the contents and redraws.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.entity.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages list: title (bold while unread), author and date; the clicked message also shows
 * its body until it is clicked again.
 */
public class CustomAdapterMessage extends BaseAdapter {

    public interface OnMessageClickListener {
        void OnMessageClick(int position, Messages item);
    }

    private final Context context;
    /**
     * Holds its own list, so later changes to the caller's list do not change the rows until swap
     * is called.
     */
    private final List<Messages> messages = new ArrayList<Messages>();
    private OnMessageClickListener listener;
    /**
     * Index of the row whose body is shown; -1 means none.
     */
    private int clicked = -1;

    public CustomAdapterMessage(Context context, List<Messages> messages, TTAHelper ttaHelper) {
        this.context = context;
        if (messages != null)
            this.messages.addAll(messages);
    }

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    public void swap(List<Messages> newMessages) {
        // The open index is kept across a swap, so the same position stays open with the new data.
        messages.clear();
        if (newMessages != null)
            messages.addAll(newMessages);
        notifyDataSetChanged();
    }

    /**
     * Opens the message at position, or closes it when it was the open one.
     */
    public void setClick(int position) {
        // E.g. with row 2 open, setClick(2) gives -1 and setClick(5) gives 5.
        clicked = clicked == position ? -1 : position;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Messages getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.stencil__item_message, parent, false);
        final Messages message = messages.get(position);
        TextView title = (TextView) view.findViewById(R.id.stencil__message_title);
        TextView info = (TextView) view.findViewById(R.id.stencil__message_info);
        TextView body = (TextView) view.findViewById(R.id.stencil__message_body);
        title.setText(message.getTitle());
        title.setTypeface(null, message.getOpened() ? Typeface.NORMAL : Typeface.BOLD);
        // A missing date becomes an empty string; otherwise it is formatted with the device's date
        // format.
        String date = message.getCreationDate() == null ? ""
                : DateFormat.getDateFormat(context).format(message.getCreationDate());
        // E.g. author "X" gives "X - <date>", and an empty author leaves just the date.
        info.setText(message.getAuthor().length() > 0 ? message.getAuthor() + " - " + date : date);
        body.setText(message.getBody());
        // Set on every bind, because a recycled row may still show the body of another message.
        body.setVisibility(position == clicked ? View.VISIBLE : View.GONE);
        // The position and message are captured at bind time, so each tap reports this row's own
        // item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.OnMessageClick(position, message);
            }
        });
        return view;
    }
}
