/*
 * Lists the product columns, the joined price and asset columns and two computed ones that product
 * queries request, with an index for each position. The qualified names mean the queried source
 * must join products with prices_lists and assets, and ItemCatalog reads rows through these
 * indexes, so PROJECTION, the constants and those readers must change together.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface ProductsQuery {

    public static final String SUFIX_IMAGE_LARGE = "-01";

    /**
     * Here the large-image subquery compares assetid LIKE products.sku with no suffix and no
     * wildcard, so it matches an id equal to the sku ignoring ASCII case, and a percent sign or
     * underscore in a sku acts as a wildcard; variants_count counts distinct variant types for the
     * sku.
     */
    String[] PROJECTION = {
            "products._id",//0
            "products.catalogId",//1
            "products.catalogPage",//2
            "products.name",//3
            "products.description",//4
            "products.sku",//5
            "products.quantity",//6
            "prices_lists.ammount",//7
            "assets.contentpath",//8
            "products.custom5",//9
            "prices_lists.priceList",//10
            "products.custom1",//11
            "products.custom2",//12
            "products.custom3",//13
            "products.custom4",//14
            "products.custom6",//15
            "products.productCategory",//16
            "(SELECT count ( distinct v_values.type_id) FROM v_variant_value "
                    + "JOIN v_values ON v_variant_value.value_id=v_values.value_id "
                    + "WHERE v_variant_value.sku=products.sku) AS variants_count",//17
            "(SELECT assets.contentpath FROM assets WHERE assets.assetid LIKE products.sku) AS contentpathLarge",//18
            "products.customerType",//19
    };
    int ID = 0;
    int CATALOGID = 1;
    int CATALOGPAGE = 2;
    int NAME = 3;
    int DESCRIPTION = 4;
    int SKU = 5;
    int QUANTITY = 6;
    /**
     * PRICE reads prices_lists.ammount, and DESCRIMINATOR reads products.customerType.
     */
    int PRICE = 7;
    int CONTENTPATH = 8;
    int CUSTOM5 = 9;
    int PRICELIST = 10;
    int CUSTOM1 = 11;
    int CUSTOM2 = 12;
    int CUSTOM3 = 13;
    int CUSTOM4 = 14;
    int CUSTOM6 = 15;
    int PRODUCT_CATEGORY = 16;
    int VARIANTS_COUNT = 17;
    int CONTENTPATH_LARGE = 18;
    int DESCRIMINATOR = 19;
}
