/*
 * Lists Twilio Contact entries from a search, handing each row the contact, the current highlight
 * text and the click listener on every bind. A single search layout is used, and holders are
 * always created with the arrow turned off. addContacts refills the constructor's list in place
 * and then rebinds all rows.
 */
package com.nordenia.level.app.chatsupport.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.adapter.viewholder.ContactsViewHolder;
import com.twilio.twiliochat.models.services.Contact;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ContactsSearchAdapter extends RecyclerView.Adapter<ContactsViewHolder> {
    private ArrayList<Contact> contacts;
    /**
     * Starts non-null, so rows bound before any setTextToHighlight call still receive a string.
     */
    private String textToHighlight = "";
    private ContactsViewHolder.OnContactItemClickListener onContactItemClickListener;

    public ContactsSearchAdapter(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public void addContacts(ArrayList<Contact> contactsList) {
        contacts.clear();
        contacts.addAll(contactsList);
        this.notifyDataSetChanged();
    }

    public void setOnContactItemClickListener(ContactsViewHolder.OnContactItemClickListener onContactItemClickListener) {
        this.onContactItemClickListener = onContactItemClickListener;
    }

    @NotNull
    @Override
    public ContactsViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stencil__contacts_search_item, parent, false);

        return new ContactsViewHolder(itemView, false);
    }

    @Override
    public void onBindViewHolder(@NotNull ContactsViewHolder holder, int position) {
        holder.setDataFromContact(contacts.get(position), textToHighlight, onContactItemClickListener);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Takes effect only on rows bound after the call, since nothing is notified here; addContacts,
     * which does notify, redraws every row.
     */
    public void setTextToHighlight(String textToHighlight) {
        this.textToHighlight = textToHighlight;
    }

}
