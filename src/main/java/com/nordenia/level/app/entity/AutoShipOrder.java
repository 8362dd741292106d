/*
 * Autoship order choice shown as a pop-up menu item, with the description serving as both title
 * and string form.
 */
package com.nordenia.level.app.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;

public class AutoShipOrder extends PopUpMenuItem {

    @Expose
    public String id;

    @Expose
    public String description;

    public String toString() {
        return description;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return description;
    }

    /**
     * Parses the id as a day number, e.g. "15" gives 15; a non-numeric or null id throws
     * NumberFormatException.
     */
    public int getDay() {
        return Integer.parseInt(id);
    }
}
