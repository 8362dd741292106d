/*
 * Pairs each contract interface from StencilContract with the SQLite table name it is stored
 * under. Database code reads a table's name through TABLENAME and gets the inherited contract
 * members from the same interface. ReportsTableInfo also carries a fixed projection for report
 * queries, together with index constants that follow that projection's column order.
 */
package com.nordenia.stencil.lib.core.database;

import com.nordenia.stencil.lib.core.provider.StencilContract;

public interface TableInfo extends StencilContract {

    interface AssetTableInfo extends StencilContract.AssetTableInfo {
        String TABLENAME = "assets";
    }

    interface CartTableInfo extends StencilContract.CartTableInfo {
        String TABLENAME = "carts";
    }

    interface CartPartyTableInfo extends StencilContract.CartPartyTableInfo {
        String TABLENAME = "parties";
    }

    interface CartItemTableInfo extends StencilContract.CartItemTableInfo {
        String TABLENAME = "cart_items";
    }

    interface PaymentsTableInfo extends StencilContract.PaymentsTableInfo {
        String TABLENAME = "payments";
    }

    interface ProductTableInfo extends StencilContract.ProductTableInfo {
        String TABLENAME = "products";
    }

    interface PriceTableInfo extends StencilContract.PriceTableInfo {
        String TABLENAME = "prices_lists";
    }

    interface ReportsTableInfo extends StencilContract.ReportsTableInfo {
        String TABLENAME = "reports";

        interface ReportsQuery {
            /**
             * Each column is qualified with the reports table name, so the projection stays
             * unambiguous if the query joins another table that has the same column names.
             */
            String[] PROJECTION = {
                    "reports._id",
                    "reports.reportDate",
                    "reports.reportType",
                    "reports.reportJson",
            };

            /**
             * These indices must match the position of each column in PROJECTION; for example,
             * JSON is 3 because "reports.reportJson" is the fourth entry. Reordering the array
             * without updating these makes readers pick the wrong column.
             */
            int ROWID = 0;
            int DATE = 1;
            int TYPE = 2;
            int JSON = 3;
        }
    }

    interface DeepLinkingActionsTableInfo extends StencilContract.DeepLinkingActionsTableInfo {
        String TABLENAME = "deeplinking_actions";
    }

    interface VariantAttributeTypesTableInfo extends StencilContract.VariantAttributeTypesTableInfo {
        String TABLENAME = "v_types";
    }

    interface VariantAttributeValueTableInfo extends StencilContract.VariantAttributeValueTableInfo {
        String TABLENAME = "v_values";

    }

    interface CrossVariantValueTableInfo extends StencilContract.CrossVariantValueTableInfo {
        /**
         * VariantDAOImpl writes to this table by the literal name "v_variant_value" rather than
         * through this constant, so renaming the table here must be mirrored there.
         */
        String TABLENAME = "v_variant_value";
    }

    interface VariantvariantPriceProductRelationsTableInfo extends StencilContract.VariantvariantPriceProductRelationsTableInfo {
        String TABLENAME = "v_price_relations";
    }

    interface FavoriteCatalogPage extends StencilContract.FavoriteCatalogPage{
        String TABLENAME = "favorites_catalog";
    }
}
