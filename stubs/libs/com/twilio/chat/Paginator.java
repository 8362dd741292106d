/*
 * Stand-in: com.twilio.chat.Paginator, one page of a listing (the stand-in lists in one page).
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Paginator<T> {

    private final List<T> items;

    Paginator(List<T> items) {
        this.items = items;
    }

    public ArrayList<T> getItems() {
        return new ArrayList<>(items);
    }

    public boolean hasNextPage() {
        return false;
    }
}
