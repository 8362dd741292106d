/*
 * Defines what a notification action supplies: its parsed message data and a menu position, with
 * or without a menu list. Both screen-sequence methods return null unless a subclass overrides
 * them.
 */
package com.nordenia.notification.action.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.nordenia.notification.model.BaseMessageData;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.List;

public abstract class NotificationAction {

    public List<Fragment> getSequencesScreen() {
        return null;
    }

    public List<Fragment> getSequencesScreen(@NonNull Context context, boolean isAnonymousUser) {
        return null;
    }

    public abstract BaseMessageData getMessageData();

    public abstract int getPositionMenu();

    public abstract int getPositionMenu(List<MenuItem> menuItems);
}
