/*
 * Pop-up menu item whose id and description come from JSON; getId returns id, while getTitle and
 * toString both return description, so any list showing toString shows the same text as the title.
 */
package com.nordenia.partyplanning.core.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;

public class TimeUnlock extends PopUpMenuItem {

    @Expose public String id;
    @Expose public String description;
    @Expose public boolean isDefault;

    @Override
    public String toString(){
        return this.description;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return this.description;
    }
}
