/*
 * Lists the cart_items columns, plus two computed ones, that cart-line queries request, with an
 * index constant for each position; the constants must match the trailing position comments in
 * PROJECTION.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface CartItemsQuery {

    public static final String SUFIX_IMAGE_LARGE = "-01";

    /**
     * The large-image subquery matches assets whose id starts with the sku plus the suffix, so sku
     * "AB1" matches ids such as "AB1-01x" through LIKE 'AB1-01%'; variants_count counts distinct
     * variant type ids over that sku's values and is 0 when it has none.
     */
    String[] PROJECTION = {
            "cart_items.cart_id",//0
            "cart_items.product_name",//1
            "cart_items.quantity",//2
            "cart_items.origin_price",//3
            "cart_items.unit_price",//4
            "cart_items.sku",//5
            "cart_items.drawable_path",//6
            "cart_items.buyerType",//7
            "cart_items.backOrder",//8
            "cart_items.catalog_id",//9
            "(SELECT assets.contentpath FROM assets WHERE assets.assetid LIKE cart_items.sku||'"
                    + SUFIX_IMAGE_LARGE + "%' ) AS contentpathLarge",//10
            "(SELECT count ( distinct v_values.type_id) FROM v_variant_value "
                    + "JOIN v_values ON v_variant_value.value_id=v_values.value_id "
                    + "WHERE v_variant_value.sku=cart_items.sku) AS variants_count",//11
    };
    int CARTID = 0;
    int PRODUCTNAME = 1;
    int QUANTITY = 2;
    int ORIGINPRICE = 3;
    int UNITPRICE = 4;
    int SKU = 5;
    int PATH = 6;
    int BUYERTYPE = 7;
    int BACKORDER = 8;
    int CATALOG_ID = 9;
    /**
     * PATH_LARGE is the computed contentpathLarge column, null when no asset matches.
     */
    int PATH_LARGE = 10;
    int VARIANTS_COUNT = 11;
}
