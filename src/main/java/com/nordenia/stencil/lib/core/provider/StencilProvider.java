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

    private StencilContentUri contentUri;
    private UriMatcher uriMatcher;
    private DatabaseOpenHelper openHelper;

    public StencilProvider() {
    }

    @Override
    public boolean onCreate() {
        contentUri = new StencilContentUri(getContext());
        uriMatcher = contentUri.getUriMatcher();
        openHelper = new DatabaseOpenHelper(getContext());
        return openHelper != null;
    }

    public DatabaseOpenHelper getOpenHelper () {
    	return this.openHelper;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String table = "";
        SQLiteDatabase db = openHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case 100:
                table = "polls";
                break;
            case 200:
                table = "polls_options";
                break;
            case 500:
                table = "products";
                break;
            case 600:
                table = "prices_lists";
                break;
            case 300:
                table = "assets";
                break;
            case 400:
                table = "settings";
                break;
            case 1200:
                table = "carts";
                break;
            case 1300:
                table = "carts";
                selection = BaseColumns._ID +"="+uri.getLastPathSegment();
                break;
            case 1400:
                table = "cart_items";
                break;
            case 1500:
                table = "products LEFT OUTER JOIN prices_lists"
                        + " ON (products.sku = prices_lists.sku AND products.catalogId = prices_lists.catalogId)"
                        + " LEFT OUTER JOIN assets ON (products.sku = assets.assetid)";
                break;
            case 1600:

                Cursor customerType = db.rawQuery("SELECT DISTINCT customerType FROM products", selectionArgs);
                return customerType;
            case 2000:
                table = "reports";
                break;
            case 1700:
                table = "parties";
                break;
            case 4000:
                table = "favorites_catalog";
                break;
            case 10000:
                // The selection holds the complete SQL statement
                Cursor cursor = db.rawQuery(selection, selectionArgs);
                return cursor;
            case 3000:
                table = "payments";
                break;
            case 3100:
                table = "payments";
                selection = "cart_id" +"="+uri.getLastPathSegment();
                break;
            case 11000:
            	table = "deeplinking_actions";
            	break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long regId = 0;
        Uri result = null;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case 100:
                regId = db.insert("polls", null, values);
                result = contentUri.getPollsIdUri(regId);
                break;
            case 200:
                regId = db.insert("polls_options", null, values);
                result = contentUri.getPollsOptionIdUri(regId);
                break;
            case 500:
                regId = db.replace("products", null, values);
                result = contentUri.getProductIdUri(regId);
                break;
            case 1600:
                regId = db.replace("products", null, values);
                result = contentUri.getProductIdUri(regId);
                break;
            case 600:
                regId = db.replace("prices_lists", null, values);
                result = contentUri.getPriceIdUri(regId);
                break;
            case 300:
                regId = db.insertWithOnConflict("assets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                result = contentUri.getAssetIdUri(regId);
                break;
            case 400:
                regId = db.insert("settings", null, values);
                result = contentUri.getSettingIdUri(regId);
                break;
            case 1200:
                regId = db.insert("carts", null, values);
                result = contentUri.getCartsUri(regId);
                break;
            case 1400:
                regId = db.insert("cart_items", null, values);
                result = contentUri.getCartItemsUri(regId);
                break;
            case 1700:
                regId = db.insert("parties", null, values);
                result = contentUri.getPartiesUri(regId);
                break;
            case 2000:
                regId = db.insert("reports", null, values);
                result = contentUri.getReportsIdUri(regId);
                break;
            case 4000:
                regId = db.insert("favorites_catalog", null, values);
                result = contentUri.getFavoriteCatalogsIdUri(regId);
                break;
            case 3000:
                regId = db.insert("payments", null, values);
                result = contentUri.getCartsUri(regId);
                break;
            case 11000:
            	regId = db.insert("deeplinking_actions", null, values);
            	result = contentUri.getDeeplinkingActionsUri(regId);
            	break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case 100:
                count = db.update("polls", values, selection, selectionArgs);
                break;
            case 200:
                count = db.update("polls_options", values, selection, selectionArgs);
                break;
            case 500:
                count = db.update("products", values, selection, selectionArgs);
                break;
            case 600:
                count = db.update("prices_lists", values, selection, selectionArgs);
                break;
            case 300:
                count = db.update("assets", values, selection, selectionArgs);
                break;
            case 400:
                count = db.update("settings", values, selection, selectionArgs);
                break;
            case 1200:
                count = db.update("carts", values, selection, selectionArgs);
                break;
            case 1300:
                count = db.update("carts", values, BaseColumns._ID+"="+uri.getLastPathSegment(), selectionArgs);
                break;
            case 1400:
                count = db.update("cart_items", values, selection, selectionArgs);
                break;
            case 1700:
                count = db.update("parties", values, selection, selectionArgs);
                break;
            case 2000:
                count = db.update("reports", values, selection, selectionArgs);
                break;
            case 1600:
                count = db.update("products", values, selection, selectionArgs);
                break;
            case 4000:
                    count = db.update("favorites_catalog", values, selection, selectionArgs);
                    break;
            case 3000:
                    count = db.update("payments", values, selection, selectionArgs);
                    break;
            case 11000:
                    count = db.update("deeplinking_actions", values, selection, selectionArgs);
                    break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case 100:
                count = db.delete("polls", selection, selectionArgs);
                break;
            case 200:
                count = db.delete("polls_options", selection, selectionArgs);
                break;
            case 500:
                count = db.delete("products", selection, selectionArgs);
                break;
            case 1600:
                count = db.delete("products", selection, selectionArgs);
                break;
            case 600:
                count = db.delete("prices_lists", selection, selectionArgs);
                break;
            case 300:
                count = db.delete("assets", selection, selectionArgs);
                break;
            case 400:
                count = db.delete("settings", selection, selectionArgs);
                break;
            case 1200:
                count = db.delete("carts", selection, selectionArgs);
                break;
            case 1300:
                count = db.delete("carts", BaseColumns._ID+"="+uri.getLastPathSegment(), selectionArgs);
                break;
            case 1400:
                count = db.delete("cart_items", selection, selectionArgs);
                break;
            case 1700:
                count = db.delete("parties", selection, selectionArgs);
                break;
            case 2000:
                count = db.delete("reports", selection, selectionArgs);
                break;
            case 3000:
                count = db.delete("payments", selection, selectionArgs);
                break;
            case 4000:
                count = db.delete("favorites_catalog", selection, selectionArgs);
                break;
            case 11000:
                count = db.delete("deeplinking_actions", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return count;
    }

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
