/*
 * Raw SQL strings for the variant tables, run through the content provider's raw query URI, with ?
 * marks bound from selection arguments in the order they appear. Types come from v_types and
 * values from v_values. v_variant_value links a product sku to its variants and their values, and
 * v_price_relations ties variants to catalogs and price lists.
 */
package com.nordenia.stencil.lib.ui.variants;

public interface VariantsQuery {
    /**
     * Lists one type's distinct values for a sku, ordered by priority. The %1s and %2s specifiers
     * must be filled by formatting before the query runs. When the first is NULL, the CASE
     * compares vsku with itself and keeps every variant; otherwise only variants carrying the
     * value id given by the second remain. The ? marks then bind type id and sku.
     */
    String VALUES_RAW_QUERY = "SELECT DISTINCT v_values.type_id," +
            "v_values.value_id," +
            "v_values.variant_value," +
            "v_values.image_name," +
            "v_values.priority," +
            "v_values.metadata " +
            "FROM v_variant_value " +
            "JOIN v_values ON v_variant_value.value_id=v_values.value_id " +
            "WHERE v_variant_value.vsku IN ( " +
            "SELECT v_variant_value.vsku " +
            "FROM v_variant_value " +
            "WHERE  (CASE WHEN %1s is NOT NULL THEN v_variant_value.value_id=%2s ELSE v_variant_value.vsku=v_variant_value.vsku END) ) " +
            "AND v_values.type_id=? " +
            "AND v_variant_value.sku=? " +
            "ORDER BY v_values.priority ASC";

    /**
     * Columns are type_id, then the type name. VariantsHelper binds sku and catalogName and uses
     * the row count as its number of steps.
     */
    String TYPES_RAW_QUERY = "SELECT DISTINCT v_types.type_id, " +
            "v_types.type " +
            "FROM v_variant_value " +
            "JOIN v_values ON v_variant_value.value_id=v_values.value_id " +
            "JOIN v_types ON v_values.type_id=v_types.type_id " +
            "JOIN v_price_relations ON v_price_relations.variant_id=v_variant_value.variant_id " +
            "WHERE v_variant_value.sku=? AND v_price_relations.catalogName=? " +
            "ORDER BY v_types.priority ASC";

    /**
     * Binds sku, catalogName, listName and value_id, in that order.
     */
    String PRICE_RELATION_RAW_QUERY = "SELECT DISTINCT v_variant_value.vsku," +
            "v_variant_value.variant_id," +
            "v_price_relations.catalogName," +
            "v_price_relations.listName " +
            "FROM v_variant_value " +
            "JOIN v_price_relations ON v_price_relations.variant_id=v_variant_value.variant_id " +
            "WHERE v_variant_value.sku=? AND v_price_relations.catalogName=? AND v_price_relations.listName=? AND v_variant_value.value_id=?";

    /**
     * Binds sku, catalogId and priceList and returns the stored amount.
     */
    String PRICE_RAW_QUERY = "SELECT prices_lists.ammount " +
            "FROM prices_lists " +
            "WHERE prices_lists.sku=? AND prices_lists.catalogId=? AND prices_lists.priceList=? ";

    /**
     * Applies the same filter as VALUES_RAW_QUERY but returns variant ids and vskus instead of
     * values.
     */
    String VARIANTS_RAW_QUERY = "SELECT DISTINCT v_variant_value.variant_id,v_variant_value.vsku FROM v_variant_value LEFT JOIN v_values ON v_variant_value.value_id=v_values.value_id WHERE v_variant_value.vsku IN ( SELECT v_variant_value.vsku FROM v_variant_value WHERE  (CASE WHEN %1s is NOT NULL THEN v_variant_value.value_id=%2s ELSE v_variant_value.vsku=v_variant_value.vsku END) ) AND v_values.type_id=? AND v_variant_value.sku=? ORDER BY v_values.priority ASC";

    /**
     * For one vsku, returns the product name, custom4 and each value string, only for products
     * whose custom4 is set.
     */
    String GET_PARENT_DESCRIPTION_RAW_QUERY = "SELECT products.name," +
            "products.custom4," +
            "v_values.variant_value " +
            "FROM products " +
            "JOIN v_variant_value ON products.sku=v_variant_value.sku " +
            "JOIN v_values ON v_values.value_id=v_variant_value.value_id " +
            "WHERE v_variant_value.vsku=? " +
            "AND products.custom4 NOT NULL";

    /**
     * Puts a literal 0 where variant_id stands so the row has the same four-column shape as
     * PRICE_RELATION_RAW_QUERY. It matches on sku alone and returns at most one row.
     */
    String PRICE_RELATION_RAW_QUERY_SIMPLE = "SELECT v_variant_value.sku,0," +
            "v_price_relations.catalogName," +
            "v_price_relations.listName " +
            "FROM v_variant_value " +
            "JOIN v_price_relations ON v_price_relations.variant_id=v_variant_value.variant_id " +
            "WHERE v_variant_value.sku=? LIMIT 1";
}
