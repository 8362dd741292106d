/*
 * Names the party columns for content resolver queries and their positions; the constants follow
 * PROJECTION. Its QUERTY string selects from carts with a payments sum and two cart-id
 * placeholders, so its columns do not follow these indexes.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces;

public interface PartyQuery {

    String QUERTY = "SELECT carts._id,carts.cart_id,carts.creation_date,carts.name,carts.total,"
            + "carts.buyerType,carts.type_order,carts.sincronized,carts.credit,carts.extra_data,"
            + "carts.party_id,"
            + "(SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?  ) payments"
            + " FROM carts WHERE carts.cart_id=?";

    String[] PROJECTION = {
            "parties._id",//0
            "parties.party_id",//1
            "parties.subscriber_id",//2
            "parties.state",//3
            "parties.name",//4
            "parties.host_name",//5
            "parties.json_data",//6
            "parties.creation_date",//7
            "parties.is_remote",//8
    };
    int ROWID = 0;
    int PARTYID = 1;
    int SUBSCRIBERID = 2;
    /**
     * STATE holds the value the parties adapter compares with 100 to hide a row.
     */
    int STATE = 3;
    int NAME = 4;
    int HOSTNAME = 5;
    int JSONDATA = 6;
    int CREATIONDATE = 7;
    int IS_REMOTE = 8;


}
