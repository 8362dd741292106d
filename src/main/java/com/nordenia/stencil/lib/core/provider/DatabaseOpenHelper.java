/*
 * Creates and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. The
 * injected constructor opens the writable database at once, so the framework calls onCreate on a
 * new file, or onUpgrade when the stored version is below DATABASE_VERSION, before the constructor
 * returns. The constructor then turns off synchronous writes on that connection. onCreate builds
 * every table from StringBuilder-assembled CREATE TABLE IF NOT EXISTS statements, including one
 * read-status table per listed ReadTableInfo entry. onUpgrade runs exactly one self-contained
 * migration per old version, which takes that version straight to the current schema, so both
 * methods must end at the same table definitions.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.core.database.ReadTableInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseOpenHelper.class);

    /**
     * File name handed to SQLiteOpenHelper; the framework places it in the app's private database
     * directory, so every instance of this helper opens the same file.
     */
    private static final String DATABASE_NAME = "stencil.db";
    /**
     * The framework compares this value with the version stored in the file: a new file gets
     * onCreate, a lower stored version gets onUpgrade. Raising it without adding a switch case for
     * the previous value sends that previous value into onUpgrade's default branch.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * Guice constructor injection supplies the Context; the null cursor factory selects the
     * framework's default cursors.
     */
    @Inject
    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        getWritableDatabase().execSQL("PRAGMA synchronous = OFF");
    }

    /**
     * The framework calls this once, for a file with no stored version, inside a transaction. If
     * any execSQL below throws, the transaction rolls back, no version is recorded, and onCreate
     * runs again on the next open. CREATE TABLE IF NOT EXISTS skips a table that already exists
     * without changing its columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.debug("onCreate");

        // Each statement gets a fresh builder because reusing one would glue the next CREATE onto
        // the previous one, and execSQL runs a single statement.
        StringBuilder query = new StringBuilder();

        // Polls are keyed by their text id. The time-named columns are REAL. mandatory is the
        // column that the version 6 and default upgrade paths add to older polls tables.
        query.append("CREATE TABLE IF NOT EXISTS ").append("polls").append(" (")
                .append("id").append(" TEXT PRIMARY KEY,")
                .append("assetid").append(" TEXT,")
                .append("body").append(" TEXT,")
                .append("expiresat").append(" REAL,")
                .append("multiplechoice").append(" INTEGER,")
                .append("publishedat").append(" REAL,")
                .append("startat").append(" REAL,")
                .append("subject").append(" TEXT,")
                .append("acl").append(" TEXT,")
                .append("clearences").append(" TEXT,")
                .append("updatedat").append(" REAL,")
                .append("mandatory").append(" INTEGER);");

        db.execSQL(query.toString());

        query = new StringBuilder();
        query.append("CREATE TABLE IF NOT EXISTS ").append("polls_options").append(" (")
                .append("pollid").append(" TEXT,")
                .append("id").append(" TEXT,")
                .append("body").append(" TEXT,")
                .append("assetid").append(" TEXT,")
                .append("sequence").append(" INTEGER,")
                .append("showTextBox").append(" INTEGER,")
                .append("PRIMARY KEY(").append("pollid").append(",")
                .append("id").append(")")
                .append("FOREIGN KEY(pollid)")
                .append(" REFERENCES ").append("polls").append("(").append("id").append("));");

        db.execSQL(query.toString());

        // These six entries each get an identically shaped read-status table. onUpgrade creates
        // none of them, so a table added to this list reaches only new installs unless an upgrade
        // case also creates it.
        ReadTableInfo[] readStatusTables = {
                ReadTableInfo.CATALOG,
                ReadTableInfo.MESSAGE,
                ReadTableInfo.POLL,
                ReadTableInfo.DOCUMENT,
                ReadTableInfo.VIDEO,
                ReadTableInfo.DOCUMENT_AND_VIDEO
        };

        for (ReadTableInfo readStatusTableInfo : readStatusTables) {
            query = new StringBuilder();
            // Table and column names come from the ReadTableInfo entry; both columns are TEXT. The
            // composite primary key uses ON CONFLICT IGNORE, so inserting the same entity id and
            // subscriber id pair twice leaves one row and raises no error: inserting (m1, s1) a
            // second time is simply skipped.
            query.append("CREATE TABLE IF NOT EXISTS ").append(readStatusTableInfo.getTableName()).append(" (")
                    .append(readStatusTableInfo.getEntityIdAttribute()).append(" TEXT,")
                    .append(readStatusTableInfo.getSubscriberIdAttribute()).append(" TEXT,")
                    .append("PRIMARY KEY(").append(readStatusTableInfo.getEntityIdAttribute()).append(",")
                    .append(readStatusTableInfo.getSubscriberIdAttribute())
                    .append(") ON CONFLICT IGNORE)");
            db.execSQL(query.toString());
        }

        query = new StringBuilder();
        // The key (feedid, assetid) lets the same assetid exist once per feed. favorite and
        // confidencial default to 0, so rows inserted without them read 0. The NUMBER columns get
        // SQLite's NUMERIC affinity, so numeric values are stored as numbers. This is the only
        // table whose key values the default upgrade branch rewrites.
        query.append("CREATE TABLE IF NOT EXISTS ").append("assets").append(" (")
                .append("feedid").append(" TEXT,")
                .append("assetid").append(" TEXT,")
                .append("assetname").append(" TEXT,")
                .append("acl").append(" TEXT,")
                .append("clearences").append(" TEXT,")
                .append("contentpath").append(" TEXT,")
                .append("custom1 TEXT,")
                .append("custom2 TEXT,")
                .append("custom3 TEXT,")
                .append("custom4 TEXT,")
                .append("custom5 TEXT,")
                .append("custom6 TEXT,")
                .append("custom7 TEXT,")
                .append("custom8 TEXT,")
                .append("custom9 TEXT,")
                .append("custom10 TEXT,")
                .append("custom11 TEXT,")
                .append("custom12 TEXT,")
                .append("custom13 TEXT,")
                .append("creationdate").append(" NUMBER,")
                .append("updateat").append(" NUMBER,")
                .append("category").append(" TEXT,")
                .append("favorite").append(" INTEGER DEFAULT 0, ")
                .append("confidencial").append(" INTEGER DEFAULT 0, ")
                .append("PRIMARY KEY(").append("feedid").append(",")
                .append("assetid").append(")").append(");");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // Plain key/value store. Because key is the primary key, a second plain INSERT with an
        // existing key fails with a constraint error unless the caller chooses a replace conflict
        // strategy.
        query.append("CREATE TABLE IF NOT EXISTS ").append("settings").append(" (")
                .append("key").append(" TEXT PRIMARY KEY,")
                .append("value").append(" TEXT);");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // The key (_id, catalogId) allows the same product id once in each catalog. This table has
        // custom1 to custom15, while assets has custom1 to custom13.
        query.append("CREATE TABLE IF NOT EXISTS ").append("products").append(" (")
                .append("_id").append(" TEXT,")
                .append("catalogId").append(" TEXT,")
                .append("catalogPage").append(" TEXT,")
                .append("description").append(" TEXT,")
                .append("detailsTemplateSelector").append(" TEXT,")
                .append("customerType").append(" TEXT,")
                .append("hotSpotPolygon").append(" TEXT,")
                .append("inventoryLevel").append(" INTEGER,")
                .append("inventoryUpdateAt").append(" NUMBER,")
                .append("name").append(" TEXT,")
                .append("productCategory").append(" TEXT,")
                .append("sku").append(" TEXT,")
                .append("quantity").append(" INTEGER,")
                .append("updateAt").append(" NUMBER,")
                .append("inventoryStatus").append(" TEXT,")
                .append("custom1").append(" TEXT,")
                .append("custom2").append(" TEXT,")
                .append("custom3").append(" TEXT,")
                .append("custom4").append(" TEXT,")
                .append("custom5").append(" TEXT,")
                .append("custom6").append(" TEXT,")
                .append("custom7").append(" TEXT,")
                .append("custom8").append(" TEXT,")
                .append("custom9").append(" TEXT,")
                .append("custom10").append(" TEXT,")
                .append("custom11").append(" TEXT,")
                .append("custom12").append(" TEXT,")
                .append("custom13").append(" TEXT,")
                .append("custom14").append(" TEXT,")
                .append("custom15").append(" TEXT,")
                .append("PRIMARY KEY(").append("_id").append(",")
                .append("catalogId").append("));");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // The three-column key allows one price row per product, catalog and price list. For
        // example, product p1 in catalog c1 can have one row for each of two price lists, but a
        // second row for the same list conflicts.
        query.append("CREATE TABLE IF NOT EXISTS ").append("prices_lists").append(" (")
                .append("_id").append(" TEXT,")
                .append("catalogId").append(" TEXT,")
                .append("ammount").append(" REAL,")
                .append("uom").append(" TEXT,")
                .append("updateAt").append(" NUMBER,")
                .append("sku").append(" TEXT,")
                .append("priceList").append(" TEXT,")
                .append("PRIMARY KEY(").append("_id").append(",")
                .append("catalogId").append(",")
                .append("priceList")
                .append("));");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // _id is a local row id, while cart_id is the identity that other tables store.
        // UNIQUE(cart_id) ON CONFLICT REPLACE makes inserting a cart with an existing cart_id
        // delete the old row and insert the new one with a fresh _id. Rows in cart_items and
        // payments still match it because they link by cart_id text. party_id is declared LONG,
        // which SQLite maps to NUMERIC affinity.
        query.append("CREATE TABLE IF NOT EXISTS ").append("carts").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("cart_id").append(" TEXT NOT NULL,")
                .append("party_id").append(" LONG,")
                .append("is_host").append(" INTEGER DEFAULT 0,")
                .append("cart_type").append(" TEXT NOT NULL,")
                .append("buyer").append(" TEXT NOT NULL,")
                .append("buyerType").append(" TEXT NOT NULL,")
                .append("creation_date").append(" TEXT NOT NULL,")
                .append("name").append(" TEXT NOT NULL,")
                .append("extra_data").append(" TEXT,")
                .append("total").append(" TEXT NOT NULL,")
                .append("type_order").append(" INTEGER,")
                .append("sincronized").append(" INTEGER,")
                .append("credit").append(" TEXT,")
                .append("cash").append(" TEXT,")
                .append("is_myshopping_cart").append(" INTEGER DEFAULT 0,")
                .append("is_remote").append(" INTEGER DEFAULT 0,")
                .append("is_bloqued").append(" INTEGER DEFAULT 0,")
                .append(" UNIQUE (").append("cart_id").append(") ON CONFLICT REPLACE);");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // Only _id is unique, so the same catalog_id and catalog_page pair can be stored more than
        // once. This exact definition is repeated in several upgrade branches for older files that
        // lack the table.
        query.append("CREATE TABLE IF NOT EXISTS ").append("favorites_catalog").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("catalog_id").append(" TEXT NOT NULL,")
                .append("favorite").append(" INTEGER DEFAULT 0, ")
                .append("catalog_page").append(" LONG ")
                .append(" );");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // UNIQUE(party_id) ON CONFLICT REPLACE makes an insert with an existing party_id replace
        // the old row. SQLite treats NULLs as distinct in UNIQUE, so several rows with a NULL
        // party_id can coexist. DATE gets NUMERIC affinity.
        query.append("CREATE TABLE IF NOT EXISTS ").append("parties").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("party_id").append(" LONG,")
                .append("subscriber_id").append(" TEXT NOT NULL,")
                .append("state").append(" INTEGER,")
                .append("name").append(" TEXT NOT NULL,")
                .append("host_name").append(" TEXT NOT NULL,")
                .append("json_data").append(" TEXT,")
                .append("creation_date").append(" DATE,")
                .append("is_remote").append(" INTEGER DEFAULT 0,")
                .append(" UNIQUE (").append("party_id").append(") ON CONFLICT REPLACE);");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // This definition must match the one rebuilt in the version 11 upgrade case. quantity and
        // both prices are TEXT, so SQL comparisons on them are textual: '10' sorts before '9'.
        // Only _id is unique, so one cart can hold several rows with the same sku.
        query.append("CREATE TABLE IF NOT EXISTS ").append("cart_items").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("cart_id").append(" TEXT NOT NULL,")
                .append("product_name").append(" TEXT NOT NULL,")
                .append("description").append(" TEXT,")
                .append("quantity").append(" TEXT NOT NULL,")
                .append("sku").append(" TEXT NOT NULL,")
                .append("origin_price").append(" TEXT NOT NULL,")
                .append("unit_price").append(" TEXT NOT NULL,")
                .append("catalog_id").append(" TEXT,")
                .append("catalog_page").append(" TEXT,")
                .append("uom").append(" TEXT,")
                .append("customs").append(" TEXT,")
                .append("drawable_path").append(" TEXT,")
                .append("buyerType").append(" TEXT,")
                .append("backOrder").append(" TEXT );");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // A replace conflict on (cart_id, payment_id) keeps one row per payment per cart; the same
        // payment_id under another cart is a separate row. The amount is stored as TEXT.
        query.append("CREATE TABLE IF NOT EXISTS ").append("payments").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("cart_id").append(" TEXT NOT NULL,")
                .append("payment_id").append(" TEXT NOT NULL,")
                .append("type").append(" TEXT NOT NULL,")
                .append("date").append(" TEXT NOT NULL,")
                .append("amount").append(" TEXT NOT NULL,")
                .append(" UNIQUE (").append("cart_id").append(",")
                .append("payment_id").append(") ON CONFLICT REPLACE);");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // One row per report id. reportJson holds the report body as text, and reportDate is
        // INTEGER.
        query.append("CREATE TABLE IF NOT EXISTS ").append("reports").append(" (")
                .append("_id").append(" TEXT PRIMARY KEY,")
                .append("reportJson").append(" TEXT,")
                .append("reportType").append(" TEXT,")
                .append("reportPeriod").append(" TEXT,")
                .append("reportMemberId").append(" TEXT,")
                .append("reportDate").append(" INTEGER);");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // AUTOINCREMENT never reuses the id of a deleted row, so _id keeps growing in insertion
        // order even after rows are removed.
        query.append("CREATE TABLE IF NOT EXISTS ").append("deeplinking_actions").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("action").append(" TEXT,")
                .append("login").append(" INTEGER,")
                .append("parameters").append(" TEXT,")
                .append("module").append(" TEXT,")
                .append("delay").append(" INTEGER,")
                .append("executed").append(" INTEGER);");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // value_id is unique only within a type_id. metadata is NOT NULL here; every upgrade
        // branch adds it with a default so that existing rows satisfy the constraint.
        query.append("CREATE TABLE IF NOT EXISTS ").append("v_values").append(" (")
                .append("value_id").append(" INTEGER,")
                .append("type_id").append(" INTEGER,")
                .append("variant_value").append(" TEXT NOT NULL,")
                .append("image_name").append(" TEXT NOT NULL,")
                .append("priority").append(" INTEGER NOT NULL, ")
                .append("metadata").append(" TEXT NOT NULL, ")
                .append(" PRIMARY KEY (")
                .append("type_id")
                .append(",")
                .append("value_id")
                .append(")")
                .append(" );");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // With type_id declared exactly INTEGER as the sole primary key, SQLite makes it an alias
        // of the rowid, so inserting a NULL type_id assigns the next integer.
        query.append("CREATE TABLE IF NOT EXISTS ").append("v_types").append(" (")
                .append("type_id").append(" INTEGER,")
                .append("type").append(" TEXT NOT NULL,")
                .append("priority").append(" INTEGER NOT NULL, ")
                .append(" PRIMARY KEY (")
                .append("type_id")
                .append(")")
                .append(" );");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // A row is unique only on all four of sku, vsku, variant_id and value_id together, and
        // each of the four is required.
        query.append("CREATE TABLE IF NOT EXISTS ").append("v_variant_value").append(" (")
                .append("sku").append(" TEXT NOT NULL,")
                .append("vsku").append(" TEXT NOT NULL,")
                .append("image_name").append(" TEXT,")
                .append("variant_id").append(" TEXT NOT NULL,")
                .append("value_id").append(" INTEGER NOT NULL, ")
                .append(" PRIMARY KEY (")
                .append("sku")
                .append(",")
                .append("vsku")
                .append(",")
                .append("variant_id")
                .append(",")
                .append("value_id")
                .append(")")
                .append(" );");
        db.execSQL(query.toString());

        query = new StringBuilder();
        // Only _id is unique, so repeated vsku, variant_id and listName combinations are all kept.
        query.append("CREATE TABLE IF NOT EXISTS ").append("v_price_relations").append(" (")
                .append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("vsku").append(" TEXT NOT NULL,")
                .append("variant_id").append(" TEXT NOT NULL,")
                .append("catalogName").append(" TEXT,")
                .append("listName").append(" TEXT NOT NULL ")
                .append(" );");
        db.execSQL(query.toString());
    }

    /**
     * The framework calls this inside a transaction when the stored version is lower than
     * DATABASE_VERSION. An exception, such as an ALTER TABLE that adds a column which already
     * exists, rolls back the whole upgrade, and the old version stays stored.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.debug("onUpgrade: " + oldVersion + " " + newVersion);

        // The framework passes the version given to super, which is DATABASE_VERSION, so this
        // guard only skips direct calls made with another target.
        if (newVersion == DATABASE_VERSION) {
            // This builder is shared with the default branch, which appends to it without creating
            // a new one and so relies on it still being empty there.
            StringBuilder query = new StringBuilder();
            // No case falls through; each one lists every change from its version up to the
            // current one. For example, a file at version 9 runs only case 9: it gains is_bloqued,
            // favorite, confidencial, favorites_catalog and metadata, but not the cart_items
            // rebuild, which only version 11 needs.
            switch (oldVersion) {
                // SQLite's ALTER TABLE cannot change column constraints, so cart_items is rebuilt.
                // Renaming it first frees the name, so the following CREATE TABLE IF NOT EXISTS
                // really creates the new table instead of being skipped.
                case 11:
                    db.execSQL("ALTER TABLE cart_items RENAME TO cart_items_tmp");
                    query = new StringBuilder();
                    query.append("CREATE TABLE IF NOT EXISTS ").append("cart_items")
                            .append(" (").append("_id")
                            .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append("cart_id").append(" TEXT NOT NULL,")
                            .append("product_name").append(" TEXT NOT NULL,")
                            .append("description").append(" TEXT,")
                            .append("quantity").append(" TEXT NOT NULL,")
                            .append("sku").append(" TEXT NOT NULL,")
                            .append("origin_price").append(" TEXT NOT NULL,")
                            .append("unit_price").append(" TEXT NOT NULL,")
                            .append("catalog_id").append(" TEXT,")
                            .append("catalog_page").append(" TEXT,")
                            .append("uom").append(" TEXT,")
                            .append("customs").append(" TEXT,")
                            .append("drawable_path").append(" TEXT,")
                            .append("buyerType").append(" TEXT,")
                            .append("backOrder").append(" TEXT) ;");
                    db.execSQL(query.toString());
                    // Columns are copied by name, so their order in the old table does not matter.
                    // A NULL origin_price is filled from unit_price to satisfy NOT NULL.
                    db.execSQL("INSERT INTO cart_items (_id, cart_id, product_name, description, quantity, sku, origin_price, unit_price, catalog_id, catalog_page, uom, customs, drawable_path, buyerType, backOrder) SELECT _id, cart_id, product_name, description, quantity, sku, COALESCE(origin_price, unit_price), unit_price, catalog_id, catalog_page, uom, customs, drawable_path, buyerType, backOrder FROM cart_items_tmp");
                    // The temporary table is dropped only after the copy; dropping it earlier
                    // would lose every cart item.
                    db.execSQL("DROP TABLE cart_items_tmp");
                    // SQLite refuses to add a NOT NULL column without a non-null default, and the
                    // default fills metadata in every existing v_values row.
                    db.execSQL("ALTER TABLE v_values ADD COLUMN metadata TEXT NOT NULL DEFAULT \"\"");
                    break;
                case 10:
                    // DEFAULT 0 makes existing carts read is_bloqued as 0, the same as carts
                    // created by onCreate.
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_bloqued INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE v_values ADD COLUMN metadata TEXT NOT NULL DEFAULT \"\"");
                    break;
                case 9:
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_bloqued INTEGER DEFAULT 0");
                    // Files at version 9 also lack the asset flags and favorites_catalog; the
                    // flags take DEFAULT 0, so existing assets read 0.
                    db.execSQL("ALTER TABLE assets ADD COLUMN favorite INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE assets ADD COLUMN confidencial INTEGER DEFAULT 0");
                    query = new StringBuilder();
                    query.append("CREATE TABLE IF NOT EXISTS ").append("favorites_catalog")
                            .append(" (")
                            .append("_id")
                            .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append("catalog_id")
                            .append(" TEXT NOT NULL,")
                            .append("favorite")
                            .append(" INTEGER DEFAULT 0, ")
                            .append("catalog_page")
                            .append(" LONG ")
                            .append(" );");
                    db.execSQL(query.toString());
                    db.execSQL("ALTER TABLE v_values ADD COLUMN metadata TEXT NOT NULL DEFAULT \"\"");
                    break;
                case 8:
                    // is_remote is added without a default, so carts and parties that already
                    // exist read NULL there, while tables made by onCreate default it to 0.
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_remote INTEGER");
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_bloqued INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE parties ADD COLUMN is_remote INTEGER");
                    db.execSQL("ALTER TABLE assets ADD COLUMN favorite INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE assets ADD COLUMN confidencial INTEGER DEFAULT 0");
                    query = new StringBuilder();
                    query.append("CREATE TABLE IF NOT EXISTS ").append("favorites_catalog")
                            .append(" (")
                            .append("_id")
                            .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append("catalog_id")
                            .append(" TEXT NOT NULL,")
                            .append("favorite")
                            .append(" INTEGER DEFAULT 0, ")
                            .append("catalog_page")
                            .append(" LONG ")
                            .append(" );");
                    db.execSQL(query.toString());
                    db.execSQL("ALTER TABLE v_values ADD COLUMN metadata TEXT NOT NULL DEFAULT \"\"");
                    break;
                case 7:
                    // is_myshopping_cart is also added without a default, so existing carts read
                    // NULL instead of the 0 that onCreate declares.
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_myshopping_cart INTEGER");
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_remote INTEGER");
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_bloqued INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE parties ADD COLUMN is_remote INTEGER");
                    db.execSQL("ALTER TABLE assets ADD COLUMN favorite INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE assets ADD COLUMN confidencial INTEGER DEFAULT 0");
                    query = new StringBuilder();
                    query.append("CREATE TABLE IF NOT EXISTS ").append("favorites_catalog")
                            .append(" (")
                            .append("_id")
                            .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append("catalog_id")
                            .append(" TEXT NOT NULL,")
                            .append("favorite")
                            .append(" INTEGER DEFAULT 0, ")
                            .append("catalog_page")
                            .append(" LONG ")
                            .append(" );");
                    db.execSQL(query.toString());
                    db.execSQL("ALTER TABLE v_values ADD COLUMN metadata TEXT NOT NULL DEFAULT \"\"");
                    break;
                case 6:
                    // Version 6 is the newest version whose polls table lacks mandatory; existing
                    // polls read NULL for it.
                    db.execSQL("ALTER TABLE polls ADD COLUMN mandatory INTEGER");
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_myshopping_cart INTEGER");
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_remote INTEGER");
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_bloqued INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE parties ADD COLUMN is_remote INTEGER");
                    db.execSQL("ALTER TABLE assets ADD COLUMN favorite INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE assets ADD COLUMN confidencial INTEGER DEFAULT 0");
                    query = new StringBuilder();
                    query.append("CREATE TABLE IF NOT EXISTS ").append("favorites_catalog")
                            .append(" (")
                            .append("_id")
                            .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append("catalog_id")
                            .append(" TEXT NOT NULL,")
                            .append("favorite")
                            .append(" INTEGER DEFAULT 0, ")
                            .append("catalog_page")
                            .append(" LONG ")
                            .append(" );");
                    db.execSQL(query.toString());
                    db.execSQL("ALTER TABLE v_values ADD COLUMN metadata TEXT NOT NULL DEFAULT \"\"");
                    break;
                // Reached by every old version not listed above, which means 5 and below. It would
                // also be reached by 12 if DATABASE_VERSION were raised without a new case.
                default:
                    // Version 4 only lacks origin_price; versions below 4 also need their asset
                    // rows rewritten, and version 5 skips both steps.
                    if (oldVersion == 4) {
                        db.execSQL("ALTER TABLE cart_items ADD COLUMN origin_price TEXT");
                    } else if (oldVersion < 4) {
                        // Appends 'lf' to three columns in every asset row, so assetid a1 becomes
                        // a1lf. A NULL stays NULL because || with NULL yields NULL. Since assetid
                        // is part of the primary key, the stored key values change too.
                        db.execSQL("UPDATE assets set assetid=assetid||'lf', assetname=assetname||'lf', contentpath=contentpath||'lf'");
                        db.execSQL("ALTER TABLE cart_items ADD COLUMN origin_price TEXT");

                    }
                    // From here on, the steps apply to every version in this branch, including 4
                    // and below.
                    db.execSQL("ALTER TABLE carts ADD COLUMN credit TEXT");
                    db.execSQL("ALTER TABLE carts ADD COLUMN cash TEXT");
                    db.execSQL("ALTER TABLE cart_items ADD COLUMN backOrder TEXT");
                    // This appends to the builder created before the switch, which is still empty
                    // at this point, so the string holds only the payments statement.
                    query.append("CREATE TABLE IF NOT EXISTS ").append("payments")
                            .append(" (")
                            .append("_id")
                            .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append("cart_id")
                            .append(" TEXT NOT NULL,")
                            .append("payment_id")
                            .append(" TEXT NOT NULL,")
                            .append("type")
                            .append(" TEXT NOT NULL,")
                            .append("date")
                            .append(" TEXT NOT NULL,")
                            .append("amount")
                            .append(" TEXT NOT NULL,")
                            .append(" UNIQUE (").append("cart_id").append(",")
                            .append("payment_id")
                            .append(") ON CONFLICT REPLACE);");
                    db.execSQL(query.toString());
                    db.execSQL("ALTER TABLE polls ADD COLUMN mandatory INTEGER");
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_myshopping_cart INTEGER");
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_remote INTEGER");
                    db.execSQL("ALTER TABLE carts ADD COLUMN is_bloqued INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE assets ADD COLUMN favorite INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE assets ADD COLUMN confidencial INTEGER DEFAULT 0");
                    // A new builder is needed here because the shared one still holds the payments
                    // statement.
                    query = new StringBuilder();
                    query.append("CREATE TABLE IF NOT EXISTS ").append("favorites_catalog")
                            .append(" (")
                            .append("_id")
                            .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append("catalog_id")
                            .append(" TEXT NOT NULL,")
                            .append("favorite")
                            .append(" INTEGER DEFAULT 0, ")
                            .append("catalog_page")
                            .append(" LONG ")
                            .append(" );");
                    db.execSQL(query.toString());
                    query = new StringBuilder();
                    // Creates parties with the full current definition, including is_remote, only
                    // when the table is absent; an existing parties table is left exactly as it
                    // is.
                    query.append("CREATE TABLE IF NOT EXISTS ").append("parties")
                            .append(" (")
                            .append("_id")
                            .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append("party_id")
                            .append(" LONG,")
                            .append("subscriber_id")
                            .append(" TEXT NOT NULL,")
                            .append("state")
                            .append(" INTEGER,")
                            .append("name")
                            .append(" TEXT NOT NULL,")
                            .append("host_name")
                            .append(" TEXT NOT NULL,")
                            .append("json_data")
                            .append(" TEXT,")
                            .append("creation_date")
                            .append(" DATE,")
                            .append("is_remote")
                            .append(" INTEGER DEFAULT 0,")
                            .append(" UNIQUE (").append("party_id").append(") ON CONFLICT REPLACE);");
                    db.execSQL(query.toString());
                    // As in every other branch, adding metadata comes last, after all other tables
                    // are in place.
                    db.execSQL("ALTER TABLE v_values ADD COLUMN metadata TEXT NOT NULL DEFAULT \"\"");
                    break;
            }
        }
    }
}
