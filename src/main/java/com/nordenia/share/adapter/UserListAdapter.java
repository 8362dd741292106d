/*
 * Shows contacts as checkable rows whose check mark comes from each contact's own checked flag. A
 * tap does not toggle the row: it calls the CheckListener with the contact, and the row changes
 * only once that listener updates the contact and the list redraws. setData swaps the list without
 * notifying the view, so a notifyDataSetChanged call must follow it.
 */
package com.nordenia.share.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.nordenia.share.entity.Contact;

import java.util.List;

/**
 * The address-book list of the contact picker. A tap on a row is handed to the CheckListener,
 * which decides whether the contact gets selected; selected contacts show checked.
 */
public class UserListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Not null-checked: getCount throws NullPointerException while this is null.
     */
    private List<Contact> items;
    private CheckListener checkedListener;

    public interface CheckListener {
        void notifyChecked(Contact contact);
    }

    public UserListAdapter(Context context, List<Contact> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setData(List<Contact> items) {
        this.items = items;
    }

    public void setCheckedListener(CheckListener listener) {
        this.checkedListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The contact id is the item id; contacts without an id keep the default -1, so several
        // rows can share it.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of the multiple-choice layout is a CheckedTextView, which the cast below
            // relies on.
            convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        final Contact contact = items.get(position);
        CheckedTextView row = (CheckedTextView) convertView;
        row.setText(contact.getTitle());
        row.setChecked(contact.isChecked());
        // Set again on every bind, so a recycled row reports the contact it now shows rather than
        // the one it was first made for.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkedListener != null) {
                    checkedListener.notifyChecked(contact);
                }
            }
        });
        return convertView;
    }
}
