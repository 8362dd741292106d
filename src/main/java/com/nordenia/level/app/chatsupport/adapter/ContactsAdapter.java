/*
 * Lists Twilio Contact entries in a RecyclerView with a single row layout. The showArrow flag from
 * the constructor goes into every holder when it is created, while the click listener is passed
 * again on each bind. addContacts refills the list given to the constructor rather than replacing
 * it, then rebinds all rows.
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

public class ContactsAdapter extends RecyclerView.Adapter<ContactsViewHolder> {
    private ArrayList<Contact> contacts;
    private ContactsViewHolder.OnContactItemClickListener onContactItemClickListener;
    private boolean showArrow;

    public ContactsAdapter(ArrayList<Contact> contacts, boolean showArrow) {
        this.contacts = contacts;
        this.showArrow = showArrow;
    }

    public void addContacts(ArrayList<Contact> contactsList) {
        contacts.clear();
        contacts.addAll(contactsList);
        this.notifyDataSetChanged();
    }

    /**
     * No rebind happens here, so rows already bound keep the previous listener until they are
     * bound again.
     */
    public void setOnContactItemClickListener(ContactsViewHolder.OnContactItemClickListener onContactItemClickListener) {
        this.onContactItemClickListener = onContactItemClickListener;
    }

    @NotNull
    @Override
    public ContactsViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stencil__contacts_level_item, parent, false);

        // showArrow is fixed for the adapter's lifetime, so all rows show or hide the arrow alike.
        return new ContactsViewHolder(itemView, showArrow);
    }

    @Override
    public void onBindViewHolder(@NotNull ContactsViewHolder holder, int position) {
        holder.setDataFromContact(contacts.get(position), onContactItemClickListener);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

}
