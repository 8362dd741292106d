package com.nordenia.notification.model;

/**
 * The "data" of a NotificationMenuAction push: the menu section to open.
 */
public class NotificationMenuItemData {

    private String menuItemName;

    public String getMenuItemName() {
        return menuItemName;
    }

    @Override
    public String toString() {
        return menuItemName;
    }
}
