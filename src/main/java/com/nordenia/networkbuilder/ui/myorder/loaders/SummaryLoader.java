package com.nordenia.networkbuilder.ui.myorder.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.common.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrder;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrderPOJO;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the calculate order endpoint, then merges its prices and stock into the saved order items,
 * which are enriched with product data from the local database.
 */
public class SummaryLoader extends AsyncTaskLoader<CalculateOrderResponse> {

	protected final Gson gson;
	private final String selection;
	private final String[] selectionArgs;
	private final String sortOrder;
	private final MobileLibraryManager mobileLibraryManager;
	private Totals mTotals;
	private final MessagingModuleManager messagingModuleManager;
	private String memberType;

	private Hashtable<String, OrderItem> items;
	private Context ctx;

	/**
	 * Creates a new SummaryLoader.
	 * 
	 * @param context
	 *            The context to use for the content resolver.
	 * @param selection
	 *            The selection parameter passed to the query.
	 * @param selectionArgs
	 *            The selection args parameter passed to the query.
	 * @param sortOrder
	 *            The sort order parameter passed to the query.
	 * @param memberType
	 *            The member type.
	 */
	public SummaryLoader(Context context, String selection,
			String[] selectionArgs, String sortOrder,
			MessagingModuleManager messagingModuleManager,
			MobileLibraryManager mobileLibraryManager, String memberType) {
		super(context);
		gson = new Gson();
		mTotals = new Totals();
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
		this.messagingModuleManager = messagingModuleManager;
		this.mobileLibraryManager = mobileLibraryManager;
		items = new Hashtable<String, OrderItem>();
		this.memberType = memberType;
		ctx = context;
	}

	@Override
	public CalculateOrderResponse loadInBackground() {

		// Load the result of the calculate endpoint
		CalculateOrderResponse response;
		try {
			response = calculateOrder();
		} catch (LeapException e) {
			// A LeapException becomes a response whose order carries ErrorCode "LeapException" and
			// the exception description, so the local items are still attached below.
			response = new CalculateOrderResponse();
			Order ro = new Order();
			ResponseStatus re = new ResponseStatus();
			re.ErrorCode="LeapException";
			re.Message=e.description;			
			ro.ResponseStatus=re;
			response.order=ro;
		}

		// Add the order items from the local database
		StencilContentUri content = new StencilContentUri(this.getContext());
		Cursor cursor = this.getContext().getContentResolver()
				.query(content.getProductPriceUri(), ProductsQuery.PROJECTION, selection,
						selectionArgs, sortOrder);

		// Load JSON stored value
		MyOrderNavegationManager enm = new MyOrderNavegationManager(
				getContext());

		// Get saved JSON data
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(enm.getJsonData());
		} catch (Exception ex) {
			// There is no JSON data
		}

		// If exist JSON data -> Deserialize
		if (jsonObj != null) {
			try {
				if (jsonObj.has("TOTALS")) {
					mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
				}

				Order order = gson.fromJson(jsonObj.get("Order").toString(),
						Order.class);

				// Get the order items. We use the the local database ones to
				// have the full information -> name, description, picture, etc.
				List<OrderItem> orderItems = order.OrderItems;

                // Rows are scanned only until every saved order item has been matched, since
                // createItem removes each matched item from orderItems.
                if (cursor.moveToFirst()) {
                    do {
                        // Get SKU columns value
                        String sku = cursor.getString(5);
                        // A null item list or a missing response order ends the loop through the
                        // NullPointerException catch, and a missing "Order" key through the
                        // JSONException catch. In both cases the items collected so far are still
                        // returned.
                        createItem(sku, cursor, orderItems, response.order.OrderItems);
                    } while (cursor.moveToNext() && orderItems.size() > 0);
                }
			} catch (NullPointerException npe) {
				// There is no user data
			} catch (JsonSyntaxException jse) {
			} catch (JSONException e) {
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		// Attach the collected items to the response. A null response means the order could not
		// be calculated and is returned as is.
		if (response != null) {
			response.items = new ArrayList<OrderItem>(items.values());
		}
		return response;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// AsyncTaskLoader does not load on start by itself. Forcing here sends a fresh calculate
		// request every time the loader starts, with no cached result reused.
		forceLoad();
	}

	private OrderItem createItem(String sku, Cursor cursor,
			List<OrderItem> orderItems, List<OrderItem> responseOrderItems) {
		OrderItem item;
		// Manage the repeated items
        if (items.containsKey(sku)) {
            item = items.get(sku);
        } else {
            // Create the order item base in the cursor data
            item = new Product(ctx, cursor, true);
            // A new item starts at quantity 0, so it survives the removal at the end only if the
            // saved order gives it a positive quantity.
            item.Qty = 0;
            items.put(sku, item);
        }

		// Linked with the corresponding object from json
        for (OrderItem oderItem : orderItems) {
            if (item.Sku.equals(oderItem.Sku)) {
                // Get item qty
                item.Qty = oderItem.Qty;
                // Remove from list
                orderItems.remove(oderItem);
                // The break right after remove is required. Continuing the for-each over the
                // modified list would throw ConcurrentModificationException.
                break;
            }
        }

		// sync the products returned from the calculate order endpoint
		if (responseOrderItems != null) {
			for (OrderItem remoteProduct : responseOrderItems) {
				if (item.Sku.equals(remoteProduct.Sku)) {
					item.Price = remoteProduct.Price;
					item.PV = remoteProduct.PV;
					item.UV = remoteProduct.UV;
					item.AvailQty = remoteProduct.AvailQty;
					item.BkOdrQty = remoteProduct.BkOdrQty;
					item.Tax = remoteProduct.Tax;
					item.TaxCode = remoteProduct.TaxCode;

					// Check whether the stock is available
					if (item.AvailQty < item.Qty
							|| (item.AvailQty == 0 && item.BkOdrQty == 0)) {
						// A conflict is flagged when more is requested than is available, or when
						// nothing is available and nothing can be back-ordered. For example, Qty 3
						// with AvailQty 2 conflicts.
						item.hasConflict = true;
						continue;
					}
				}
			}
		}

		// Remove the item if its quantity is 0
		if (item.Qty < 1) {
			// Items left at quantity 0 are dropped from the result, even when an earlier row
			// already put them in the map.
			items.remove(item.Sku);
		}

		return item;
	}

	public Totals getTotals() {
		return mTotals;
	}

	private CalculateOrderResponse calculateOrder() throws LeapException {

		// Load JSON stored value
		MyOrderNavegationManager enm = new MyOrderNavegationManager(
				getContext());
		String jsonData = enm.getJsonData();
		String jsonResponse = null;
		CalculateOrderResponse response;

		try {
			CalculateOrderPOJO calculateOrder = gson.fromJson(jsonData,
					CalculateOrderPOJO.class);
			// No saved order yet: there is nothing to calculate.
			if (calculateOrder == null || calculateOrder.getOrder() == null) {
				return null;
			}
			CalculateOrder orderFromJson = calculateOrder.getOrder();
			// Only the listed fields are copied from the stored order. CorporateID is replaced by
			// the current member and PriceType by memberType.
			CalculateOrder calcOrder = new CalculateOrder();
			calcOrder.orderItems = orderFromJson.orderItems;
			calcOrder.shippingAddress = orderFromJson.shippingAddress;
			calcOrder.shipMethod = orderFromJson.shipMethod;
			calcOrder.CorporateID = Utils.getCurrentMemberId(this.getContext(),
					mobileLibraryManager);
			calcOrder.FirstName = orderFromJson.FirstName;
			calcOrder.LastName = orderFromJson.LastName;
			calcOrder.PriceType = memberType;
			CalculateOrderPOJO calculateOrder1 = new CalculateOrderPOJO();
			calculateOrder1.setOrder(calcOrder);

			JSONObject jsonObj = new JSONObject(gson.toJson(calculateOrder1));

			jsonData = jsonObj.toString();

			// Derive the guid key from the current time
			long secondsSinceEpoch = System.currentTimeMillis();
			// Keeps the low 32 bits of the millisecond clock, in the range 0 to 4294967295. For
			// example, 4294967301 gives 5.
			long key = secondsSinceEpoch % 4294967296L;

			// generate a guid
			String messageId = new GUID(key).toString();

			// construct the vo
			final SubscriberMessageVO calculateEnrollVO = new SubscriberMessageVO();

			// set the id
			calculateEnrollVO.setId(messageId);

			// set the type
			calculateEnrollVO.setMessageType("CalculateOrder");

			calculateEnrollVO.setTtl(0);

			calculateEnrollVO.setMessageEncoding("json");

			// set the actual content when using json
			calculateEnrollVO.setContent(jsonData);

			// set the posted at
			calculateEnrollVO.setPostedAt(new Date());

			Log.i("CalculateOrderRequest", calculateEnrollVO.getContent());

			// calculate order
			final MessagingServiceImpl messagingService = messagingModuleManager
					.getMessagingService();

			StagedMessageVO result = messagingService
					.sendMessage(calculateEnrollVO);

			jsonResponse = result.getMessage();

			Log.i("CalculateOrderResponse", jsonResponse);

			response = gson.fromJson(jsonResponse,
					CalculateOrderResponse.class);
		} catch (JSONException | JsonSyntaxException e) {
			e.printStackTrace();
			// A JSONException while rebuilding the request, or a reply that is not valid JSON,
			// returns null instead of throwing. A LeapException from sending propagates to
			// loadInBackground.
			response = null;
		}

		return response;
	}
}
