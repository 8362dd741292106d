/*
 * Runs its content query and also reads a saved order snapshot given as a JSON string. The
 * snapshot supplies the order items, the totals and the stored quantities. loadInBackground first
 * builds the featured products, restoring their quantities from the snapshot and reading item
 * limits from a master asset record into maxItems. It then reads the order items from one of three
 * snapshot shapes and rewrites the description of each variant item as HTML. The results are kept
 * in fields and read through the getters once a load has finished.
 */
package com.nordenia.networkbuilder.ui.enroll.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordenia.networkbuilder.core.autoship.entity.NBGetAutoOrder;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.database.PriceProductRelationsDAOImpl;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.variants.model.VariantPriceProductRelation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCursorLoader extends CursorLoader {
	protected List<OrderItem> featuredProducts;
	protected final String featuredSelection;
	protected final Gson gson = new Gson();
	protected JSONObject jsonObj;
	protected Totals mTotals = new Totals();
	final boolean isAutoShipOrder;

	/**
	 * Order items keyed by SKU; an item with an SKU already present replaces the earlier entry.
	 */
	private Hashtable<String, OrderItem> items = new Hashtable<String, OrderItem>();
	private List<OrderItem> allItems = new ArrayList<OrderItem>();
    /**
     * Index 0 is read from the initial-order field of the asset record and index 1 from its
     * autoship field. Both start at Integer.MAX_VALUE and stay there when no limit is parsed.
     */
    private int[] maxItems = new int[2];
	private final SQLiteDatabase db;
	private final String colorStr;

	@SuppressWarnings("deprecation")
	public ProductCursorLoader(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, boolean isAutoShip, String featured, String savedJSon, DatabaseOpenHelper db) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);

		isAutoShipOrder = isAutoShip;
		featuredSelection = featured;

		// A null or malformed snapshot leaves jsonObj null, so no snapshot data is read and only
		// the query results and featured products are produced.
		try {
			jsonObj = new JSONObject(savedJSon);
		} catch (Exception e) {
			jsonObj = null;
		}

        for (int i = 0; i < maxItems.length; i++){
            maxItems[i] = Integer.MAX_VALUE;
        }

		this.db = db.getReadableDatabase();

		// Masks off the alpha byte and writes the color as hex for an HTML FONT tag. For example,
		// 0xFF1E88E5 gives "1e88e5".
		colorStr = Integer.toHexString(context.getResources().getColor(R.color.stencil__blue) & 0x00ffffff);
	}

	@Override
	public Cursor loadInBackground() {
		PriceProductRelationsDAOImpl priceProductRelDao = new PriceProductRelationsDAOImpl(db);
		// Featured products are loaded before the main query, and this is also the step that fills
		// maxItems.
		this.featuredProducts = loadFeaturedProducts(jsonObj);
		Cursor c = super.loadInBackground();
		// allItems is rebuilt on every load, but items is not cleared and only gains or replaces
		// entries.
		allItems.clear();

		if (this.jsonObj != null) {
			Gson gson = new Gson();

			try {
				List<OrderItem> orderItems = new ArrayList<OrderItem>();
				// mTotals only starts non-null; if TOTALS deserializes to null, the autoship
				// branches below fill it from the order's own total.
				if (jsonObj.has("TOTALS")) {
					mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
				}

				// Only the first key found is read, in the order SubmitEnroll, PLACE_AUTOSHIP_TAG,
				// AUTOSHIP_ORDERS_TAG. SubmitEnroll chooses the autoship or the initial order
				// according to isAutoShipOrder.
				if (jsonObj.has("SubmitEnroll")) {
					SubmitEnroll localSubmitEnroll = gson.fromJson(jsonObj.getJSONObject("SubmitEnroll").toString(), SubmitEnroll.class);

					if (this.isAutoShipOrder) {
						if (localSubmitEnroll.AutoshipOrder != null) {
							orderItems = localSubmitEnroll.AutoshipOrder.OrderItems;
						}
					} else {
						if (localSubmitEnroll.InitialOrder != null) {
							orderItems = localSubmitEnroll.InitialOrder.OrderItems;
						}
					}

					if (mTotals == null)
						mTotals = new Totals();

				}else if (jsonObj.has("PLACE_AUTOSHIP_TAG")) {
					AutoshipOrder autoOrder;
					String response = jsonObj.
							getJSONObject("PLACE_AUTOSHIP_TAG").
							getJSONObject("AutoshipOrder").toString();
					autoOrder = gson.fromJson(response, AutoshipOrder.class);
					orderItems = autoOrder.OrderItems;
					if (mTotals == null){
						mTotals = new Totals();
						mTotals.autoshipOrderTotals = autoOrder.OrderTotal;
					}
				}else if (jsonObj.has("AUTOSHIP_ORDERS_TAG")) {

					String response = jsonObj.
							getJSONObject("AUTOSHIP_ORDERS_TAG").
							toString();

					NBGetAutoOrder autoOders = gson.fromJson(response, NBGetAutoOrder.class);
					// Only the first order in the list is used.
					AutoshipOrder autoOrder = autoOders.getAutoOrders().get(0);
					orderItems = autoOrder.OrderItems;

					if (mTotals == null){
						mTotals = new Totals();
						mTotals.autoshipOrderTotals = autoOrder.OrderTotal;
					}

				}

				for (OrderItem item : orderItems) {
					// An item whose SKU has a variant relation is flagged, and its name and
					// variant value are read from the first matching product row.
					VariantPriceProductRelation vPriceProductRel = priceProductRelDao.getRelationsByVSKU(item.Sku);
					if (vPriceProductRel != null) {
						// item has variant
						item.isVariant = true;
						String[] sArgs = {item.Sku};
						Cursor variantNamOption = db.rawQuery("SELECT products.name,products.custom4,v_values.variant_value FROM products JOIN v_variant_value ON products.sku=v_variant_value.sku JOIN v_values ON v_values.value_id=v_variant_value.value_id WHERE v_variant_value.vsku=? AND products.custom4 NOT NULL", sArgs);
						if (variantNamOption.moveToFirst()) {
							// For example, name "Tee" and value "Red" give "<p>Tee<br>
							// <small><FONT COLOR="#1e88e5">Red</FONT> </small></p>". custom4
							// becomes the product's custom4 followed by the SKU.
							String nameItem = "<p>" + variantNamOption.getString(0) + "<br> <small><FONT COLOR=\"#" + colorStr+"\">";
							nameItem += variantNamOption.getString(2)+"</FONT> </small></p>";
							item.Description = nameItem;
							item.custom4 = variantNamOption.getString(1) + item.Sku;
						}
						variantNamOption.close();

					}

					// A parse exception caught below stops this loop, but the items added before
					// it are kept.
					allItems.add(item);
					items.put(item.Sku, item);
				}
			} catch (NullPointerException e) {

			}catch (com.google.gson.JsonSyntaxException ex){}catch(JSONException e){}

		}

		// The query cursor is returned even when the snapshot could not be read.
		return c;
	}

    /**
     * Drops the first two characters and splits the rest on ':'. For example, if what remains is
     * "5:10", the limits become {5, 10}. "5" gives {5, MAX_VALUE}, and "5:a" gives {5, MAX_VALUE}.
     */
    private void createMaxItemsArray(String timestamp){
        String[] s = TextUtils.split(timestamp.substring(2), "\\:");

        try {
            maxItems[0] = s.length > 0 ? Integer.parseInt(s[0]) : Integer.MAX_VALUE;
        } catch (NumberFormatException e){
            maxItems[0] = Integer.MAX_VALUE;
        }
        try {
            maxItems[1] = s.length > 1 ? Integer.parseInt(s[1]) : Integer.MAX_VALUE;
        } catch (NumberFormatException e){
            maxItems[1] = Integer.MAX_VALUE;
        }

    }

    private List<OrderItem> loadFeaturedProducts(JSONObject jsonObj) {
		Cursor cursorItems;
		List<OrderItem> returnList = new ArrayList<OrderItem>();
		StencilContentUri stencilUri = new StencilContentUri(getContext());

		// Featured products come from the price URI filtered by featuredSelection and sorted by
		// custom4 ascending.
		cursorItems = getContext().getContentResolver().query(stencilUri.getProductPriceUri(), ProductsQuery.PROJECTION, featuredSelection, null, "products.custom4 ASC");
        Cursor cAssetInfo = getContext().getContentResolver().query(stencilUri.getAssetUri(), AssetQuery.PROJECTION, "custom10 like '%Master'", null, null);

        // Products are read only when a master asset row exists; otherwise the list comes back
        // empty.
        if (cAssetInfo.moveToFirst()) {
            String rows = cAssetInfo.getString(14);
            // Column 14 loses its first seven characters and is split on commas; fields[1] carries
            // the initial-order limits and fields[2] the autoship limits.
            rows = rows.substring(7);
            String[] fields = TextUtils.split(rows, ",");
            cAssetInfo.close();

		// The snapshot is parsed again for each product row, and each product takes the quantity
		// of the first snapshot item with the same SKU.
		while (cursorItems.moveToNext()) {
			Product item = new Product(getContext(), cursorItems, true);
			if (jsonObj != null) {
				try {
					if(jsonObj.has("SubmitEnroll")) {
						JSONObject jsonSubmitEnroll = jsonObj.getJSONObject("SubmitEnroll");

						SubmitEnroll localSubmitEnroll = gson.fromJson(jsonSubmitEnroll.toString(), SubmitEnroll.class);

						if (this.isAutoShipOrder) {
                            // Autoship uses fields[2], the initial order uses fields[1], and when
                            // there is no snapshot key at all, fields[1] is used as well.
                            if (fields.length > 2) {
                                createMaxItemsArray(fields[2]);
                            }
							AutoshipOrder mAutoshipOrder = localSubmitEnroll.AutoshipOrder;
							for (OrderItem ai : mAutoshipOrder.OrderItems) {
								if (item.Sku.equals(ai.Sku)) {
									item.Qty = ai.Qty;
									break;
								}
							}
						} else {
                            if (fields.length > 1) {
                                createMaxItemsArray(fields[1]);
                            }

							InitialOrder mInitialOrder = localSubmitEnroll.InitialOrder;
							for (OrderItem ai : mInitialOrder.OrderItems) {
								if (item.Sku.equals(ai.Sku)) {
									item.Qty = ai.Qty;
									break;
								}
							}
						}
					} else if (jsonObj.has("PLACE_AUTOSHIP_TAG")) {
						AutoshipOrder autoOrder;
						String response = jsonObj.
								getJSONObject("PLACE_AUTOSHIP_TAG").
								getJSONObject("AutoshipOrder").toString();
						autoOrder = gson.fromJson(response, AutoshipOrder.class);

						// This shape restores quantities but does not update maxItems.
						for (OrderItem oItem : autoOrder.OrderItems) {
							if (item.Sku.equals(oItem.Sku)) {
								item.Qty = oItem.Qty;

								break;
							}
						}
					}else if (jsonObj.has("AUTOSHIP_ORDERS_TAG")) {
                        if (fields.length > 2) {
                            createMaxItemsArray(fields[2]);
                        }

						String response = jsonObj.
								getJSONObject("AUTOSHIP_ORDERS_TAG").
								toString();

						NBGetAutoOrder autoOders = gson.fromJson(response, NBGetAutoOrder.class);
						AutoshipOrder autoOrder = autoOders.getAutoOrders().get(0);

						for (OrderItem oItem : autoOrder.OrderItems) {
							if (item.Sku.equals(oItem.Sku)) {
								item.Qty = oItem.Qty;
								break;
							}
						}

					}
                    else {
                        if (fields.length > 1) {
                            createMaxItemsArray(fields[1]);
                        }
                    }
				} catch (NullPointerException e) {
				} catch (com.google.gson.JsonSyntaxException ex){
					ex.printStackTrace();
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			returnList.add(item);
		}
        } else {
            // The asset cursor is closed on both branches, and the product cursor is closed after
            // them.
            cAssetInfo.close();
        }
		cursorItems.close();

		return returnList;
	}

	
	/**
	 * Returns the cached item for sku, or builds a Product from the cursor and caches it. It then
	 * copies Qty from the first entry in oitems with the same SKU.
	 */
	protected OrderItem createItem(String sku, Cursor c, List<OrderItem> oitems) {

		OrderItem item;

		if (items.containsKey(sku))
			item = items.get(sku);
		else {
			item = new Product(getContext(), c, true);
			items.put(sku, item);
		}

		for (OrderItem i : oitems) {
			if (item.Sku.equals(i.Sku)) {
				item.Qty = i.Qty;
				// Removes the matched entry from the caller's list, so a later call cannot match
				// it again; the break ends the loop before it can iterate the changed list.
				oitems.remove(i);
				break;
			}
		}

		return item;
	}
	
	/**
	 * Returns the live table, not a copy.
	 */
	public Hashtable<String, OrderItem> getOrderItems() {
		return items;
	}

	/**
	 * Holds the snapshot's order items in snapshot order, including the rewritten variant
	 * descriptions.
	 */
	public List<OrderItem> getAllOrderItems() {
		return allItems;
	}

	public List<OrderItem> getFeaturedProducts() {
		return this.featuredProducts;
	}
	public Totals getTotals() {
		return mTotals;
	}

    /**
     * Returns the array itself; maxItems[0] and maxItems[1] are overwritten by each load.
     */
    public int[] getMaxItems() {
        return maxItems;
    }
}
