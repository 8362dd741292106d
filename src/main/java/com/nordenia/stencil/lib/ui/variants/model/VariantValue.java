/*
 * Immutable holder of a type id, an id, a string value and an order, all final and set once by the
 * constructor; it has no Gson annotations.
 */
package com.nordenia.stencil.lib.ui.variants.model;

public class VariantValue {

    public final int id_type;
    public final int id;
    public final String value;
    public final int order;


    public VariantValue(int id_type, int id, String value, int order) {
        this.id_type = id_type;
        this.id = id;
        this.value = value;
        this.order = order;
    }
}
