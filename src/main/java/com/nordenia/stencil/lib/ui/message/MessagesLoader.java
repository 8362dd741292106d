/*
 * Loader whose background load copies the message service's list. register and unregister hook
 * ObservingLoader's observer into the service, so a change the service reports starts a new load.
 */
package com.nordenia.stencil.lib.ui.message;

import android.content.Context;

import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.ui.util.ObservingLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Loads the messages and reloads when the service reports a change.
 */
public class MessagesLoader extends ObservingLoader<List<Messages>> {

    private final MessagesService service;

    public MessagesLoader(Context context, MessagesService service) {
        super(context);
        this.service = service;
    }

    @Override
    public List<Messages> loadInBackground() {
        // Wrapping the result in a new ArrayList means the delivered list is not the collection
        // that getMessages returned.
        return new ArrayList<Messages>(service.getMessages());
    }

    @Override
    protected void register(Observer observer) {
        service.registerObserver(observer);
    }

    @Override
    protected void unregister(Observer observer) {
        service.unregisterObserver(observer);
    }
}
