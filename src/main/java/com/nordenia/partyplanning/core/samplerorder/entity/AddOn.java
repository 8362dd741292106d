/*
 * Describes one add-on entry of the sampler inventory response.
 */
package com.nordenia.partyplanning.core.samplerorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;

public class AddOn {

    @Expose
    public String Description;

    @Expose
    public String InventoryId;

    @Expose
    public String Price;

    /**
     * A pop-up menu item with the same three fields. Description serves as both the title and the
     * toString text, and InventoryId serves as the id. Being a non-static inner class, it can only
     * be built through an enclosing AddOn instance.
     */
    public class AddOns extends PopUpMenuItem{
        @Expose
        public String Description;
        @Expose
        public String InventoryId;
        @Expose
        public String Price;

        @Override
        public String toString() {
            return Description;
        }

        @Override
        public String getId() {
            return InventoryId;
        }

        @Override
        public String getTitle() {
            return Description;
        }
    }

}
