/*
 * Describes one gift entry of the sampler inventory response.
 */
package com.nordenia.partyplanning.core.samplerorder.entity;

import com.google.gson.annotations.Expose;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;

public class Gift {

    @Expose
    public String Description;

    @Expose
    public String GiftInventoryId;

    /**
     * A pop-up menu item for a gift. Description is the title and the toString text, and
     * GiftInventoryId is the id. As a non-static inner class, it needs an enclosing Gift instance.
     */
    public class Gifts extends PopUpMenuItem{
        @Expose
        public String Description;
        @Expose
        public String GiftInventoryId;

        @Override
        public String toString() {
            return Description;
        }

        @Override
        public String getId() {
            return GiftInventoryId;
        }

        @Override
        public String getTitle() {
            return Description;
        }
    }
}
