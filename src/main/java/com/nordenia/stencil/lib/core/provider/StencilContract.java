/*
 * Gathers, as interface constants, the column names of several tables together with shared status
 * codes and bit flags, giving SQL, ContentValues keys and cursor lookups one spelling. The
 * top-level ints and strings are status values and flags, and each nested interface lists the
 * columns of one table. Fields in an interface are implicitly public, static and final, so these
 * are compile-time constants that can serve as switch labels and are copied into each class that
 * uses them; changing a value means rebuilding every user.
 */
package com.nordenia.stencil.lib.core.provider;

import android.provider.BaseColumns;

public interface StencilContract 
{
    /**
     * Two-state sync marker, 1 for synchronized and 0 for not.
     */
    static final int SYNCRONIZED = 1;
    static final int NOT_SYNCRONIZED = 0;

    static final int SHOPPING_CART = 1;

    /**
     * Some codes share a value: TYPE_ORDER_MYORDER and TYPE_ORDER_REMOTE are both 1, as are
     * TYPE_CART_PARTY_HOST and TYPE_PARTY_REMOTE, so a stored 1 is only read correctly together
     * with the column it came from.
     */
    static final int TYPE_ORDER_CATALOG = 0;
    static final int TYPE_ORDER_MYORDER = 1;
    static final int TYPE_ORDER_REMOTE = 1;

    static final int TYPE_CART_PARTY_HOST = 1;
    static final int TYPE_PARTY_REMOTE = 1;
    static final int TYPE_PARTY_LOCAL = 2;

    /**
     * Also 1, like SHOPPING_CART and the codes above; only the column tells them apart.
     */
    static final int TYPE_HOST_ORDER = 1;
    static final int TYPE_ORDER_BLOQUED = 1;


    /**
     * Order state is kept as text here, and String.equals is case-sensitive, so "closed" does not
     * equal TYPE_ORDER_CLOSED.
     */
    static final String TYPE_ORDER_CLOSED = "Closed";
    static final String TYPE_ORDER_OPEN = "Open";

    /**
     * Single-bit flags that can be combined in one int: test a flag with (v & FLAG_PAID) != 0 and
     * set it with v | FLAG_PAID.
     */
    static final int FLAG_CLOSED=0x01;
    static final int FLAG_RECEIVABLE=0x02;
    static final int FLAG_BACKORDER=0x04;
    static final int FLAG_PAID=0x08;

    /**
     * 0x08 + 0x04 + 0x01 = 13 (binary 1101), the PAID, BACKORDER and CLOSED bits together; the +
     * acts as | only because no bit is repeated.
     */
    static final int FLAG_PAID_WITH_CREDIT=0x08 +  0x04 + 0x01;
    /**
     * 0x08 + 0x02 = 10 (binary 1010), the PAID and RECEIVABLE bits; v has both only when (v &
     * FLAG_WITH_CREDIT) == FLAG_WITH_CREDIT, while a nonzero v & FLAG_WITH_CREDIT means at least
     * one.
     */
    static final int FLAG_WITH_CREDIT=0x08 +  0x02 ;
    public interface SettingsTableInfo
    {
        static final String KEY = "key";
        static final String VALUE = "value";
    }

    /**
     * The strings, not the Java names, are the stored column names, and some differ
     * (IS_CONFIDENCIAL is "confidencial", CLEARANCES is "clearences"), so code should refer to the
     * constant rather than type the name.
     */
    public interface AssetTableInfo
    {
        static final String ASSETID = "assetid";
        static final String ASSETNAME = "assetname";
        static final String CONTENTPATH = "contentpath";
        static final String IS_CONFIDENCIAL = "confidencial";
        static final String IS_FAVORITE = "favorite";

        static final String UPDATEAT = "updateat";
        static final String CATEGORY = "category";
        static final String CLEARANCES = "clearences";
        static final String ACL = "acl";
        static final String FEEDID = "feedid";
        static final String CREATIONDATE = "creationdate";
        /**
         * Thirteen generic columns, custom1 to custom13, which the shown code gives no fixed
         * meaning.
         */
        static final String CUSTOM1 = "custom1";
        static final String CUSTOM2 = "custom2";
        static final String CUSTOM3 = "custom3";
        static final String CUSTOM4 = "custom4";
        static final String CUSTOM5 = "custom5";
        static final String CUSTOM6 = "custom6";
        static final String CUSTOM7 = "custom7";
        static final String CUSTOM8 = "custom8";
        static final String CUSTOM9 = "custom9";
        static final String CUSTOM10 = "custom10";
        static final String CUSTOM11 = "custom11";
        static final String CUSTOM12 = "custom12";
        static final String CUSTOM13 = "custom13";
    }


    /**
     * PUBLISHEAT maps to "publishedat" and UPDATEAT to "updatedat", while AssetTableInfo.UPDATEAT
     * is "updateat", so the same constant name gives a different column in each table.
     */
    public interface PollTableInfo
    {
        static final String ID = "id";

        static final String EXPIRESAT = "expiresat";
        static final String PUBLISHEAT = "publishedat";

        static final String CLEARANCES = "clearences";
        static final String ACL = "acl";
        static final String SUBJECT = "subject";
        static final String BODY = "body";
        /**
         * Same column name as AssetTableInfo.ASSETID and PollOptionTableInfo.ASSETID.
         */
        static final String ASSETID = "assetid";
        static final String STARTAT = "startat";
        static final String MULTIPLECHOICE = "multiplechoice";
        static final String MANDATORY = "mandatory";
        static final String UPDATEAT = "updatedat";
    }

    public interface PollOptionTableInfo
    {
        static final String ID = "id";
        static final String POLLID = "pollid";
        static final String BODY = "body";
        static final String SEQUENCE = "sequence";
        static final String ASSETID = "assetid";
        static final String SHOWTEXTBOX = "showTextBox";

    }

    public interface ProductTableInfo
    {
        /**
         * BaseColumns._ID is "_id", the row id column that Android's CursorAdapter requires in its
         * cursor.
         */
        static final String ROWID= BaseColumns._ID;
        static final String SKU = "sku";
        static final String CATALOGID = "catalogId";
        static final String NAME = "name";
        static final String DESCRIPTION = "description";
        static final String INVENTORY_LEVEL = "inventoryLevel";
        static final String INVENTORY_STATUS = "inventoryStatus";
        static final String INVENTORY_UPDATEAT = "inventoryUpdateAt";
        static final String CATALOGPAGE = "catalogPage";
        static final String UPDATEAT = "updateAt";
        static final String HOT_SPOT_POLYGON = "hotSpotPolygon";

        /**
         * DISCRIMINATOR is stored under the column name customerType.
         */
        static final String DISCRIMINATOR = "customerType";

        static final String QUANTITY = "quantity";
        static final String PRODUCT_CATEGORY = "productCategory";
        static final String DETAILS_TEMPLATE_SELECTOR = "detailsTemplateSelector";

        /**
         * Fifteen generic columns here, two more than AssetTableInfo has.
         */
        static final String CUSTOM1 = "custom1";
        static final String CUSTOM2 = "custom2";
        static final String CUSTOM3 = "custom3";
        static final String CUSTOM4 = "custom4";
        static final String CUSTOM5 = "custom5";
        static final String CUSTOM6 = "custom6";
        static final String CUSTOM7 = "custom7";
        static final String CUSTOM8 = "custom8";
        static final String CUSTOM9 = "custom9";
        static final String CUSTOM10 = "custom10";
        static final String CUSTOM11 = "custom11";
        static final String CUSTOM12 = "custom12";
        static final String CUSTOM13 = "custom13";
        static final String CUSTOM14 = "custom14";
        static final String CUSTOM15 = "custom15";
    }


    public interface PriceTableInfo
    {
        /**
         * SKU and CATALOGID hold the same strings ("sku", "catalogId") as in ProductTableInfo, so
         * a condition comparing the two tables can use the same constant on both sides.
         */
        static final String ROWID= BaseColumns._ID;
        static final String SKU = "sku";
        static final String ASSET_NAME = "assetname";
        /**
         * Stored as "ammount", whereas PaymentsTableInfo.AMOUNT is "amount"; each table's column
         * must be named through its own interface.
         */
        static final String AMMOUNT = "ammount";
        static final String CATALOGID = "catalogId";
        static final String UOM = "uom";
        static final String PRICELIST = "priceList";
        static final String UPDATEAT = "updateAt";
    }


    /**
     * The variant interfaces share the strings "type_id" and "value_id" wherever TYPE_ID or
     * VALUE_ID is declared.
     */
    public interface VariantAttributeTypesTableInfo
    {
        static final String ROWID= BaseColumns._ID;
        static final String TYPE_ID = "type_id";
        static final String TYPE = "type";
        static final String PRIORITY = "priority";
    }

    public interface VariantAttributeValueTableInfo
    {
        static final String VALUE_ID = "value_id";
        static final String VALUE = "variant_value";
        static final String IMAGE_NAME = "image_name";
        static final String METADATA = "metadata";
        static final String PRIORITY = "priority";
        static final String TYPE_ID = "type_id";

    }

    public interface CrossVariantValueTableInfo
    {
        static final String VARIANT_ID = "variant_id";
        static final String VALUE_ID  = "value_id";
        static final String SKU  = "sku";
        static final String VSKU  = "vsku";
        static final String IMAGE_NAME  = "image_name";
    }
    /**
     * VSKU is "vsku", the same string as CrossVariantValueTableInfo.VSKU.
     */
    public interface VariantvariantPriceProductRelationsTableInfo
    {
        static final String ROWID= BaseColumns._ID;
        static final String VARIANT_ID  = "variant_id";
        static final String CATALOG_NAME = "catalogName";
        static final String LIST_NAME = "listName";
        static final String VSKU = "vsku";
    }

    /**
     * IS_FAVORITE is "favorite", the same string as AssetTableInfo.IS_FAVORITE.
     */
    public interface FavoriteCatalogPage
    {
        static final String ROWID = BaseColumns._ID;
        static final String CATALOG_ID = "catalog_id";
        static final String CATALOG_PAGE = "catalog_page";
        static final String IS_FAVORITE = "favorite";

    }

    public interface DeepLinkingActionsTableInfo
    {
        static final String ROWID= BaseColumns._ID;
        static final String LOGIN = "login";
        static final String ACTION = "action";
        static final String MODULE = "module";
        static final String PARAMETERS = "parameters";
        static final String DELAY = "delay";
        static final String EXECUTED = "executed";


    }

    /**
     * PAYMENT_ID is a separate column from the "_id" row id; CARTID is "cart_id", the same string
     * as in CartTableInfo and CartItemTableInfo.
     */
    public interface PaymentsTableInfo
    {
        static final String ROWID = BaseColumns._ID;
        static final String PAYMENT_ID= "payment_id";
        static final String CARTID  = "cart_id";
        static final String AMOUNT= "amount";
        static final String TYPE = "type";
        static final String DATE = "date";


    }

    public interface ReportsTableInfo
    {
        static final String ROWID = BaseColumns._ID;
        static final String DATE = "reportDate";
        static final String TYPE = "reportType";
        static final String PERIOD = "reportPeriod";
        static final String JSON = "reportJson";
        static final String MEMBER  = "reportMemberId";



    }

    /**
     * A cart row has two identifiers, the "_id" row id and CARTID "cart_id", the column name that
     * items and payments also use.
     */
    public interface CartTableInfo
    {
        static final String ROWID= BaseColumns._ID;
        static final String CARTID = "cart_id";
        static final String PARTYID = "party_id";
        static final String NAME = "name";
        static final String BUYER = "buyer";
        static final String BUYERTYPE = "buyerType";
        static final String CASH= "cash";
        static final String CREDIT= "credit";
        static final String TOTAL= "total";
        /**
         * The stored column name is spelled "sincronized".
         */
        static final String SYNCRONIZED= "sincronized";
        static final String CREATIONDATE = "creation_date";
        static final String EXTRA_DATA = "extra_data";
        static final String CARTTYPE = "cart_type";
        static final String IS_MYSHOPPING_CART = "is_myshopping_cart";
        static final String TYPEORDER = "type_order";
        static final String IS_HOST = "is_host";
        /**
         * IS_BLOCKED maps to "is_bloqued"; IS_REMOTE is "is_remote", as in CartPartyTableInfo.
         */
        static final String IS_BLOCKED = "is_bloqued";
        static final String IS_REMOTE = "is_remote";

    }

    /**
     * PARTYID is "party_id", the same string as CartTableInfo.PARTYID.
     */
    public interface CartPartyTableInfo
    {
        static final String ROWID= BaseColumns._ID;
        static final String NAME = "name";
        static final String HOSTNAME = "host_name";
        static final String JSONDATA = "json_data";
        static final String PARTYID = "party_id";
        static final String CREATIONDATE = "creation_date";
        static final String SUBSCRIBERID = "subscriber_id";
        static final String STATE= "state";
        static final String IS_REMOTE= "is_remote";


    }

    /**
     * OUM maps to "uom" like PriceTableInfo.UOM, and BUYERTYPE matches CartTableInfo, but
     * CATALOGPAGE is "catalog_page" here and "catalogPage" in ProductTableInfo.
     */
    public interface CartItemTableInfo
    {
        static final String ROWID= BaseColumns._ID;
        static final String SKU = "sku";
        static final String QUANTITY = "quantity";
        static final String PRODUCTNAME = "product_name";
        static final String UNITPRICE = "unit_price";
        static final String ORIGINPRICE = "origin_price";
        static final String CUSTOMS = "customs";
        static final String DESCRIPTION = "description";
        static final String DRAWABLEPATH = "drawable_path";
        static final String BUYERTYPE = "buyerType";
        static final String CATALOGPAGE = "catalog_page";
        static final String CATALOGID = "catalog_id";
        static final String CARTID  = "cart_id";
        static final String BACKORDER = "backOrder";
        static final String OUM = "uom";
    }
}
