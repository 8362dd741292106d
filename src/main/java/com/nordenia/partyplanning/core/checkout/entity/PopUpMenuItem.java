package com.nordenia.partyplanning.core.checkout.entity;

/**
 * One entry of a PopupEditAdapter list: an id, the title shown, and any object the caller tags on.
 * Subclasses usually answer getId/getTitle from their own fields.
 */
public class PopUpMenuItem {
    private transient String id;
    private transient String title;
    private transient Object tag;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
