/*
 * Runs the contact query on a background thread through the Android loader framework and caches
 * the last result. onStartLoading hands back the cache at once and queries again only when there
 * is no cache or the content changed. onStopLoading cancels a running load, and onReset also drops
 * the cache.
 */
package com.nordenia.share.service;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.nordenia.share.entity.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Loads the address book's contacts whose name contains the filter, sorted by name. Contacts
 * already selected are handed back as the same instances, so they stay checked.
 */
public class ContactsLoader extends AsyncTaskLoader<List<Contact>> {
    private Collection<Contact> selected;
    private String filter;
    private List<Contact> contacts;

    public ContactsLoader(Context context, Collection<Contact> selected) {
        super(context);
        this.selected = selected;
    }

    public void setFilter(String filter) {
        // An empty filter becomes null, so "" and null give the same query.
        this.filter = filter == null || filter.length() == 0 ? null : filter;
    }

    public void replaceSelected(Collection<Contact> selected) {
        this.selected = selected;
    }

    @Override
    public List<Contact> loadInBackground() {
        // selected must not be null. It is copied before the query, so the query works on a
        // snapshot; the result is copied as well.
        return new ArrayList<Contact>(UserService.getUserList(getContext(), new ArrayList<Contact>(selected), filter));
    }

    @Override
    public void deliverResult(List<Contact> data) {
        // Cached even while stopped, so the next start delivers it without running a new query.
        contacts = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (contacts != null) {
            deliverResult(contacts);
        }
        if (takeContentChanged() || contacts == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        contacts = null;
    }
}
