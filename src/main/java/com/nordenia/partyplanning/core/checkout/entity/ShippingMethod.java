/*
 * Supplies Gson-filled shipping methods to the popup picker: the nested entry answers the picker's
 * id and title from its own exposed fields instead of the inherited transient ones.
 */
package com.nordenia.partyplanning.core.checkout.entity;

import com.google.gson.annotations.Expose;

/**
 * Holder of the shipping-method picker entries parsed from a totals response.
 */
public class ShippingMethod {

    public static class ShippingMethods extends PopUpMenuItem {
        @Expose
        public String id;
        @Expose
        public String description;

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return description;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
