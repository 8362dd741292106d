/*
 * Runs the configured cursor query on the loader's worker thread and, in the same call, reads two
 * item limits from a catalog asset row and rebuilds a SKU-keyed map of order items plus totals
 * from the saved order JSON. The cursor is returned unchanged. Callers read the limits, items and
 * totals through the getters once a load has finished.
 */
package com.nordenia.networkbuilder.ui.myorder.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCursorLoader extends CursorLoader {

	protected final Gson gson;
	private int[] maxItems;
	private Hashtable<String, OrderItem> items;
	private Totals mTotals;
	private String typeCatalog = "";
	private Context ctx;

	/**
	 * Creates a new CursorLoader.
	 * 
	 * @param context
	 *            The context to use for the content resolver.
	 * @param uri
	 *            The URI to query.
	 * @param projection
	 *            The projection parameter passed to the query.
	 * @param selection
	 *            The selection parameter passed to the query.
	 * @param selectionArgs
	 *            The selection args parameter passed to the query.
	 * @param sortOrder
	 *            The sort order parameter passed to the query.
	 */
	public ProductCursorLoader(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		gson = new Gson();
		mTotals = new Totals();
		maxItems = new int[2];
		items = new Hashtable<String, OrderItem>();
		ctx = context;

		// Default values
		for (int i = 0; i < maxItems.length; i++) {
			// Integer.MAX_VALUE means no limit, and each slot keeps it unless the catalog supplies
			// a parsable number.
			maxItems[i] = Integer.MAX_VALUE;
		}
	}

	public ProductCursorLoader(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder,
			String typeCatalog) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		gson = new Gson();
		mTotals = new Totals();
		maxItems = new int[2];
		items = new Hashtable<String, OrderItem>();
		this.typeCatalog = typeCatalog;
		ctx = context;

		// Default values
		for (int i = 0; i < maxItems.length; i++) {
			maxItems[i] = Integer.MAX_VALUE;
		}
	}

	@Override
	public Cursor loadInBackground() {

		Cursor cursor = super.loadInBackground();

		// Load JSON stored value
		MyOrderNavegationManager enm = new MyOrderNavegationManager(
				getContext());

		StencilContentUri content = new StencilContentUri(this.getContext());
		final Cursor catalog;
		// Matches assets whose custom10 ends with typeCatalog, or with "Master" when no catalog
		// type was given.
		if (!typeCatalog.isEmpty()) {
			catalog = this.getContext().getContentResolver()
					.query(content.getAssetUri(), AssetQuery.PROJECTION,
							"custom10 like '%" + typeCatalog + "'", null,
							null);
		} else {
			catalog = this.getContext().getContentResolver()
					.query(content.getAssetUri(), AssetQuery.PROJECTION,
							"custom10 like '%Master'", null,
							null);
		}
		try {
			if (catalog.moveToFirst()) {

				// Column 14 of AssetQuery.PROJECTION holds the range text.
				String maxRangePV = catalog.getString(14);

				// Text shorter than seven characters throws here, and the outer catch then resets
				// both limits.
				maxRangePV = maxRangePV.substring(7);

				String[] arrayRangePV = TextUtils.split(maxRangePV, ",");

				if (arrayRangePV.length > 0) {
					// Uses only the first comma-separated entry, skips two characters and splits
					// on the colon. For example, an entry whose remainder is "5:10" gives limits 5
					// and 10.
					String[] arrayRange = TextUtils.split(arrayRangePV[0].substring(2), "\\:");

					try {
						// Each limit is parsed on its own, so a missing or non-numeric part leaves
						// only that slot at MAX_VALUE.
						maxItems[0] = Integer.parseInt(arrayRange[0]);
					} catch (NumberFormatException nfe) {
						maxItems[0] = Integer.MAX_VALUE;
					} catch (IndexOutOfBoundsException ioobe) {
						maxItems[0] = Integer.MAX_VALUE;
					}

					try {
						maxItems[1] = Integer.parseInt(arrayRange[1]);
					} catch (NumberFormatException nfe) {
						maxItems[1] = Integer.MAX_VALUE;
					} catch (IndexOutOfBoundsException ioobe) {
						maxItems[1] = Integer.MAX_VALUE;
					}
				}
			}
		} catch (IndexOutOfBoundsException ioobe) {
			maxItems[0] = Integer.MAX_VALUE;
			maxItems[1] = Integer.MAX_VALUE;
		}
		catalog.close();

		// Get saved JSON data
		JSONObject jsonObj = null;
		try {
			// A missing or malformed stored string leaves jsonObj null, and the map then stays
			// empty after the clear below.
			jsonObj = new JSONObject(enm.getJsonData());
		} catch (Exception ex) {
			// There is no JSON data
		}

		// Cleared on every load so items from an earlier load do not survive.
		items.clear();

		// If exist JSON data -> Deserialize
		if (jsonObj != null) {
			try {
				if (jsonObj.has("TOTALS")) {
					// Without a TOTALS key, mTotals keeps whatever it held before this load.
					mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
				}

				// A missing SubmitOrder key throws JSONException, which is caught, so totals
				// parsed above are kept while no items are added.
				SubmitOrder order = gson.fromJson(jsonObj.get("SubmitOrder").toString(), SubmitOrder.class);

				List<OrderItem> allOrderItems = order.Items;

                for (OrderItem item : allOrderItems){
                    // When two saved items share a SKU, the later one replaces the earlier.
                    items.put(item.Sku, item);
                }

			} catch (NullPointerException npe) {
				// There is no user data
			} catch (JsonSyntaxException jse) {
			} catch (JSONException e) {
			}
		}

		// The limits and items are side results read through the getters.
		return cursor;
	}

	/**
	 * Reuses the map entry for the SKU or builds a Product from the current cursor row. It then
	 * takes Qty from the first saved item with the same SKU and removes that item, so each saved
	 * entry is applied at most once. The break right after the removal ends the loop before the
	 * iterator can advance over the changed list.
	 */
	private OrderItem createItem(String sku, Cursor cursor,
			List<OrderItem> orderItems) {
		OrderItem item;
		// Manage the repeated items
        if (items.containsKey(sku)) {
            item = items.get(sku);
        } else {
            item = new Product(this.ctx, cursor, false);
            items.put(sku, item);
        }

		for (OrderItem oderItem : orderItems) {
			if (item.Sku.equals(oderItem.Sku)) {
				// Get item qty
				item.Qty = oderItem.Qty;

				// Remove from list
				orderItems.remove(oderItem);
				break;
			}
		}

		return item;
	}

	/**
	 * Returns the live map, which the next load clears and refills.
	 */
	public Hashtable<String, OrderItem> getOrderItems() {
		return items;
	}

	public Totals getTotals() {
		return mTotals;
	}

	/**
	 * Index 0 and 1 hold the two limits parsed from the catalog row.
	 */
	public int[] getMaxItems() {
		return maxItems;
	}
}
