/*
 * Holds cart column names and indexes: PROJECTION and its indexes serve content resolver queries,
 * while QUERTY is a raw SQL string that adds the sum of the cart's payments. QUERTY has two
 * placeholders, both for the cart id, bound first for the payments subquery and then for the outer
 * WHERE.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface CartsQuery {

    String QUERTY = "SELECT carts._id,carts.cart_id,carts.creation_date,carts.name,carts.total,"
            + "carts.buyerType,carts.type_order,carts.sincronized,carts.credit,carts.extra_data,"
            + "carts.party_id,"
            + "(SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?  ) payments"
            + " FROM carts WHERE carts.cart_id=?";

    String[] PROJECTION = {
            "carts._id",//0
            "carts.cart_id",//1
            "carts.creation_date",//2
            "carts.name",//3
            "carts.total",//4
            "carts.buyerType",//5
            "carts.type_order",//6
            "carts.sincronized",//7
            "carts.credit",//8
            "carts.extra_data",//9
            "carts.party_id",//10
            "carts.is_host",//11
            "carts.is_myshopping_cart",//12
            "carts.is_remote",//13
            "carts.is_bloqued"//14
    };
    int ID = 0;
    int CARTID = 1;
    int DATETIME = 2;
    int NAME = 3;
    int TOTAL = 4;
    int BUYERTYPE = 5;
    int TYPEORDER = 6;
    int SYNCRONIZED = 7;
    int CREDIT = 8;
    int EXTRAS = 9;
    int PARTYID = 10;
    /**
     * PAYMENTS_SUM is position 11 in QUERTY's result, where the payments column sits, while
     * IS_HOST is position 11 in PROJECTION, so each index must be used only with its own query.
     */
    int PAYMENTS_SUM = 11;
    int IS_HOST = 11;
    int IS_MYSHOPPING_CART = 12;
    int IS_REMOTE = 13;
    int IS_BLOCKED = 14;
}
