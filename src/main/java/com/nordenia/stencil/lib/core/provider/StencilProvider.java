/*
 * Exposes a local SQLite database through the Android content-provider interface, mapping each URI
 * that the UriMatcher from StencilContentUri recognises to one table or join. onCreate builds the
 * matcher and the DatabaseOpenHelper. Each query, insert, update and delete call then gets the
 * database from that helper and switches on the match code to pick its table. URIs that end in an
 * id, such as CARTS_ID, swap the caller's selection for a filter on the last path segment.
 * applyBatch runs a list of operations inside one transaction, so they are committed together or
 * not at all.
 */
package com.nordenia.stencil.lib.core.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class StencilProvider extends ContentProvider {

    /**
     * Builds the UriMatcher and turns the row ids returned by insert into URIs.
     */
    private StencilContentUri contentUri;
    /**
     * Maps incoming URIs to StencilContentUri codes; every CRUD method switches on the code it
     * returns.
     */
    private UriMatcher uriMatcher;
    /**
     * Created once in onCreate; it supplies the database for every operation and for the batch
     * transaction.
     */
    private DatabaseOpenHelper openHelper;

    public StencilProvider() {
    }

    /**
     * The matcher and helper are built here rather than in the constructor because they need
     * getContext(), and the provider's context is attached before onCreate runs. The result is
     * always true, since a helper created with new is never null.
     */
    @Override
    public boolean onCreate() {
        contentUri = new StencilContentUri(getContext());
        uriMatcher = contentUri.getUriMatcher();
        openHelper = new DatabaseOpenHelper(getContext());
        return openHelper != null;
    }

    /**
     * Returns the helper built in onCreate, or null if this is called before onCreate.
     */
    public DatabaseOpenHelper getOpenHelper () {
    	return this.openHelper;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Resolves the URI to a table name or join expression, then runs a single db.query with the
     * caller's projection, selection, arguments and sort order. Two codes build and return their
     * own rawQuery cursor instead, and unknown URIs throw UnsupportedOperationException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Every case that breaks out to db.query sets this; the default case throws before it is
        // used.
        String table = "";
        SQLiteDatabase db = openHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case StencilContentUri.POLL:
                table = "polls";
                break;
            case StencilContentUri.POLLOPTION:
                table = "polls_options";
                break;
            case StencilContentUri.PRODUCT:
                table = "products";
                break;
            case StencilContentUri.PRICE:
                table = "prices_lists";
                break;
            case StencilContentUri.ASSET:
                table = "assets";
                break;
            case StencilContentUri.SETTING:
                table = "settings";
                break;
            case StencilContentUri.CARTS:
                table = "carts";
                break;
            case StencilContentUri.CARTS_ID:
                table = "carts";
                // For a URI whose last segment is 7, the selection becomes "_id=7", and any
                // selection the caller passed is discarded.
                selection = BaseColumns._ID +"="+uri.getLastPathSegment();
                break;
            case StencilContentUri.CART_ITEMS:
                table = "cart_items";
                break;
            case StencilContentUri.PRODUCT_PRICE:
                // The LEFT OUTER JOINs keep every product row even when it has no matching price
                // or asset. Prices match on both sku and catalogId, and assets match where assetid
                // equals the product sku. Column names shared by these tables must be qualified
                // with the table name in the projection or selection.
                table = "products LEFT OUTER JOIN prices_lists"
                        + " ON (products.sku = prices_lists.sku AND products.catalogId = prices_lists.catalogId)"
                        + " LEFT OUTER JOIN assets ON (products.sku = assets.assetid)";
                break;
            case StencilContentUri.PRODUCT_DISCRIMINATOR:

                // Returns the distinct customerType values found in products; projection,
                // selection and sortOrder play no part here.
                Cursor customerType = db.rawQuery("SELECT DISTINCT customerType FROM products", selectionArgs);
                return customerType;
            case StencilContentUri.REPORTS:
                table = "reports";
                break;
            case StencilContentUri.PARTIES:
                table = "parties";
                break;
            case StencilContentUri.FAVORITE_CATALOGS:
                table = "favorites_catalog";
                break;
            case StencilContentUri.RAW_QUERY:
                // The selection holds the complete SQL statement
                Cursor cursor = db.rawQuery(selection, selectionArgs);
                // The cursor is returned without reaching db.query, so projection and sortOrder
                // have no effect for this code.
                return cursor;
            case StencilContentUri.PAYMENTS:
                table = "payments";
                break;
            case StencilContentUri.PAYMENTS_FOR_CARTS_ID:
                table = "payments";
                // For a URI whose last segment is 12, the selection becomes "cart_id=12", so only
                // the payments linked to that cart are returned and the caller's selection is
                // dropped.
                selection = "cart_id" +"="+uri.getLastPathSegment();
                break;
            case StencilContentUri.DEEPLINKING_ACTIONS:
            	table = "deeplinking_actions";
            	break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // groupBy and having are always null. The returned cursor belongs to the caller, who must
        // close it.
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Writes values into the table for the matched URI and returns a URI that contentUri builds
     * from the new row id. Unknown URIs throw UnsupportedOperationException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long regId = 0;
        Uri result = null;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case StencilContentUri.POLL:
                regId = db.insert("polls", null, values);
                result = contentUri.getPollsIdUri(regId);
                break;
            case StencilContentUri.POLLOPTION:
                regId = db.insert("polls_options", null, values);
                result = contentUri.getPollsOptionIdUri(regId);
                break;
            case StencilContentUri.PRODUCT:
                // replace removes any existing row that conflicts on a unique or primary key, then
                // inserts the new one, so sending a product again overwrites it. The id returned
                // is that of the newly inserted row, which may differ from the old row's id.
                regId = db.replace("products", null, values);
                result = contentUri.getProductIdUri(regId);
                break;
            // This discriminator code writes to products exactly as PRODUCT does.
            case StencilContentUri.PRODUCT_DISCRIMINATOR:
                regId = db.replace("products", null, values);
                result = contentUri.getProductIdUri(regId);
                break;
            case StencilContentUri.PRICE:
                regId = db.replace("prices_lists", null, values);
                result = contentUri.getPriceIdUri(regId);
                break;
            case StencilContentUri.ASSET:
                // insertWithOnConflict with CONFLICT_REPLACE behaves the same as replace above, so
                // an asset that already exists is overwritten instead of rejected.
                regId = db.insertWithOnConflict("assets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = contentUri.getAssetIdUri(regId);
                break;
            case StencilContentUri.SETTING:
                regId = db.insert("settings", null, values);
                result = contentUri.getSettingIdUri(regId);
                break;
            case StencilContentUri.CARTS:
                regId = db.insert("carts", null, values);
                result = contentUri.getCartsUri(regId);
                break;
            case StencilContentUri.CART_ITEMS:
                regId = db.insert("cart_items", null, values);
                result = contentUri.getCartItemsUri(regId);
                break;
            case StencilContentUri.PARTIES:
                regId = db.insert("parties", null, values);
                result = contentUri.getPartiesUri(regId);
                break;
            case StencilContentUri.REPORTS:
                regId = db.insert("reports", null, values);
                result = contentUri.getReportsIdUri(regId);
                break;
            case StencilContentUri.FAVORITE_CATALOGS:
                regId = db.insert("favorites_catalog", null, values);
                result = contentUri.getFavoriteCatalogsIdUri(regId);
                break;
            case StencilContentUri.PAYMENTS:
                regId = db.insert("payments", null, values);
                result = contentUri.getCartsUri(regId);
                break;
            case StencilContentUri.DEEPLINKING_ACTIONS:
            	regId = db.insert("deeplinking_actions", null, values);
            	result = contentUri.getDeeplinkingActionsUri(regId);
            	break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return result;
    }

    /**
     * Applies values to the rows of the matched table that fit selection and returns how many rows
     * changed. For CARTS_ID the filter is "_id=<last segment>", and the caller's selection is
     * ignored. Unknown URIs throw.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case StencilContentUri.POLL:
                count = db.update("polls", values, selection, selectionArgs);
                break;
            case StencilContentUri.POLLOPTION:
                count = db.update("polls_options", values, selection, selectionArgs);
                break;
            case StencilContentUri.PRODUCT:
                count = db.update("products", values, selection, selectionArgs);
                break;
            case StencilContentUri.PRICE:
                count = db.update("prices_lists", values, selection, selectionArgs);
                break;
            case StencilContentUri.ASSET:
                count = db.update("assets", values, selection, selectionArgs);
                break;
            case StencilContentUri.SETTING:
                count = db.update("settings", values, selection, selectionArgs);
                break;
            case StencilContentUri.CARTS:
                count = db.update("carts", values, selection, selectionArgs);
                break;
            case StencilContentUri.CARTS_ID:
                count = db.update("carts", values, BaseColumns._ID+"="+uri.getLastPathSegment(), selectionArgs);
                break;
            case StencilContentUri.CART_ITEMS:
                count = db.update("cart_items", values, selection, selectionArgs);
                break;
            case StencilContentUri.PARTIES:
                count = db.update("parties", values, selection, selectionArgs);
                break;
            case StencilContentUri.REPORTS:
                count = db.update("reports", values, selection, selectionArgs);
                break;
            case StencilContentUri.PRODUCT_DISCRIMINATOR:
                count = db.update("products", values, selection, selectionArgs);
                break;
            case StencilContentUri.FAVORITE_CATALOGS:
                    count = db.update("favorites_catalog", values, selection, selectionArgs);
                    break;
            case StencilContentUri.PAYMENTS:
                    count = db.update("payments", values, selection, selectionArgs);
                    break;
            case StencilContentUri.DEEPLINKING_ACTIONS:
                    count = db.update("deeplinking_actions", values, selection, selectionArgs);
                    break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return count;
    }

    /**
     * Deletes the matching rows of the matched table and returns how many were removed. A null
     * selection deletes every row in that table. For CARTS_ID, only the cart whose _id equals the
     * last path segment is removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case StencilContentUri.POLL:
                count = db.delete("polls", selection, selectionArgs);
                break;
            case StencilContentUri.POLLOPTION:
                count = db.delete("polls_options", selection, selectionArgs);
                break;
            case StencilContentUri.PRODUCT:
                count = db.delete("products", selection, selectionArgs);
                break;
            case StencilContentUri.PRODUCT_DISCRIMINATOR:
                count = db.delete("products", selection, selectionArgs);
                break;
            case StencilContentUri.PRICE:
                count = db.delete("prices_lists", selection, selectionArgs);
                break;
            case StencilContentUri.ASSET:
                count = db.delete("assets", selection, selectionArgs);
                break;
            case StencilContentUri.SETTING:
                count = db.delete("settings", selection, selectionArgs);
                break;
            case StencilContentUri.CARTS:
                count = db.delete("carts", selection, selectionArgs);
                break;
            case StencilContentUri.CARTS_ID:
                count = db.delete("carts", BaseColumns._ID+"="+uri.getLastPathSegment(), selectionArgs);
                break;
            case StencilContentUri.CART_ITEMS:
                count = db.delete("cart_items", selection, selectionArgs);
                break;
            case StencilContentUri.PARTIES:
                count = db.delete("parties", selection, selectionArgs);
                break;
            case StencilContentUri.REPORTS:
                count = db.delete("reports", selection, selectionArgs);
                break;
            case StencilContentUri.PAYMENTS:
                count = db.delete("payments", selection, selectionArgs);
                break;
            case StencilContentUri.FAVORITE_CATALOGS:
                count = db.delete("favorites_catalog", selection, selectionArgs);
                break;
            case StencilContentUri.DEEPLINKING_ACTIONS:
                count = db.delete("deeplinking_actions", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return count;
    }

    /**
     * Each operation's apply calls back into this provider's insert, update or delete. Those
     * methods get the same cached database from openHelper, so they run inside this transaction.
     * Passing results lets a later operation back-reference an earlier one, for example to use a
     * freshly inserted cart id. If any operation throws, setTransactionSuccessful is skipped and
     * endTransaction in the finally block rolls the whole batch back.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
