package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface PriceQuery {

    /**
     * Columns of prices_lists; column 1 is the amount.
     */
    String[] PROJECTION = {
            "prices_lists.sku",//0
            "prices_lists.ammount",//1
            "prices_lists.priceList",//2
            "prices_lists.catalogId",//3
    };
}
