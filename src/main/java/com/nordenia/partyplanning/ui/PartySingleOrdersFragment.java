/*
 * Lists the current buyer's single orders (carts with party_id 0 that have at least one item) and
 * filters them by order state and card type from a right-hand drawer menu. onViewCreated builds
 * the list adapter and the filter menu; a menu tap or onResume turns the selected menu ids into
 * filter codes with getic_filters, and notifyChange reloads rows through getCart and getItems. A
 * tap opens the order's detail fragment. A long press on an order whose syncronized value is not 1
 * asks for confirmation, and onPositiveClick then deletes the items and the cart, logs the action
 * and reloads with the same filters. The last menu position is kept in a static field, so it
 * outlives this fragment instance.
 */
package com.nordenia.partyplanning.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.order.OrdersItemFragment;
import com.nordenia.partyplanning.core.entity.responses.OrderTrackingResponse;
import com.nordenia.partyplanning.core.task.OrderTrackingTaskListener;
import com.nordenia.partyplanning.ui.adapter.OrderTrackingAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.ArrayList;
import java.util.List;

public class PartySingleOrdersFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, OrderTrackingTaskListener, OrderTrackingAdapter.OnTrackNumberListener,
		MyAlertDialogFragment.MyAlertDialogFragmentListener {
	public static final String EXTRA_MEMBER_TYPE = "MemberType";

	public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";

	public static final String EXTRA_SYNCRONIZED = "sincronized";

	public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";

	public static final String EXTRA_CART_TOTAL = "total";

	public static final String EXTRA_CART_TYPE = "cartType";

	public static final String EXTRA_CART_NAME = "cartName";

	public static final String EXTRA_CART_ID = "cartId";

	private static int SELECTED_FILTER_SYNC = -1;

	/**
	 * Menu position last tapped in the filter menu; static, so onResume can reapply it after the
	 * fragment is recreated, and -1 means nothing was tapped yet.
	 */
	private static int SELECTED_FILTER_SYNC_POS = -1;
	/**
	 * Card-type filter codes: they are compared against type_order in getCart, and FILTER_ALL (-1)
	 * drops that condition.
	 */
	private final int                                 FILTER_CUSTOMER = 0;
	private final int                                 FILTER_MYORDER  =
			1;
	private final int                                 FILTER_ALL      = -1;
	/**
	 * Request id handed to the delete dialog, so onPositiveClick can tell this confirmation from
	 * other dialogs.
	 */
	private final int DIALOG_DELETE_CART                              = 9;

	private OrderAdapter adapter;
	private ListAdapterMenuRight listAdapterMenu;

	private List<Cart> carts = new ArrayList<Cart>();

	private ListView cartList;
	/**
	 * Holds the cart id between the long press and the dialog's positive click, because the
	 * confirmation arrives later in a separate callback.
	 */
	private String deleteCartId;

	@Inject
	private TTAHelper ttaService;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private CommonsService commonModuleManager;

	@Inject
	private Application application;

	private boolean                                   showTrackOrder;
	private OrderTrackingHelper mOrderTrackingHelper;
	private boolean hidePriceCatalog;

	private String[] orderStates;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_view_listorder, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		hidePriceCatalog = getResources().getBoolean(R.bool.HIDE_PRICE);
		mOrderTrackingHelper = new OrderTrackingHelper(getActivity(), commonModuleManager.getSettings());
		adapter = new OrderAdapter(getActivity(), R.layout.stencil__activity_view_listorder_item, carts);
		cartList = (ListView) view.findViewById(R.id.stencil_cart_view_listorder);
		cartList.setAdapter(adapter);
		cartList.setOnItemClickListener(this);
		cartList.setOnItemLongClickListener(this);


		/* menu right */
		listAdapterMenu = getItemsAdapter();
		((MainActivity) getActivity()).setMenuListRightAdapter(listAdapterMenu);
		// A tap marks the chosen entry, turns the selected entries into [state, card] codes and
		// reloads the list; the position is then stored for onResume.
		listAdapterMenu.setOptionClickListener(new ListAdapterMenuRight.OnOptionClickListener() {
			@Override
			public void onItemClick(int position) {
				ArrayList<ListAdapterMenuRight.ItemMenuRight> mData = updateSelectMenuRight(listAdapterMenu,
				                                                       position, false);
				int r[] = getic_filters(mData);

				notifyChange(r[1], r[0]);
				SELECTED_FILTER_SYNC_POS = position;
			}
		});
		showTrackOrder = application.getResources().getBoolean(R.bool.STENCIL_SHOW_TRACK_ORDER);
	}


	/**
	 * Create items for the order state filter menu
	 * @return ListAdapterMenuRight that includes the order state filter menu
	 */
	private ListAdapterMenuRight getItemsAdapter() {
		// Builds a header with id 0, then one entry per state string with ids 1..n; the first
		// entry starts selected. getic_filters relies on these ids.
		orderStates = getResources().getStringArray(R.array.stencil__spinner_filter_state);
		ListAdapterMenuRight mAdapter = new ListAdapterMenuRight((MainActivity) getActivity());
		ListAdapterMenuRight.ItemMenuRight itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(0,
				getString(R.string.party_planning_filter_state), false);
		mAdapter.addSectionHeaderItem(itemMenuRight);
		int pos = 1;
		for (String entry : orderStates) {
			ListAdapterMenuRight.ItemMenuRight item = new ListAdapterMenuRight.ItemMenuRight(pos, entry, pos == 1);
			mAdapter.addItem(item);
			++pos;
		}
		return mAdapter;
	}

	/**
	 * Maps the selected menu ids to {stateFilter, cardFilter}. An id from 1 to orderStates.length
	 * chooses the state; any other selected id is offset by length+1 into a card index. Example
	 * with five states: id 3 gives state code 1; id 1 gives -1 (all states). A state id outside
	 * 1..5, or no selected state, leaves the array default 0. Since getItemsAdapter only adds ids
	 * 0..n, filterCard normally stays 0, which maps to FILTER_ALL.
	 */
	private int[] getic_filters(ArrayList<ListAdapterMenuRight.ItemMenuRight> mData) {
		int[] ic_filters = new int[2];
		int ic_filtersyncronized = 0;
		int filterCard = 0;
		for (ListAdapterMenuRight.ItemMenuRight r : mData) {
			if (r.isSelected()) {
				if (r.getId() >= 1 && r.getId() <= orderStates.length) {
					ic_filtersyncronized = r.getId();
				} else {
					filterCard = r.getId() - (orderStates.length + 1);
				}
			}
		}
		switch (ic_filtersyncronized) {
			case 1:
				ic_filters[0] = -1;
				break;
			case 2:
				ic_filters[0] = 0;
				break;
			case 3:
				ic_filters[0] = 1;
				break;
			case 4:
				ic_filters[0] = 4;
				break;
			case 5:
				ic_filters[0] = 2;
				break;
		}
		switch (filterCard) {
			case 0:
				ic_filters[1] = FILTER_ALL;
				break;
			case 1:
				ic_filters[1] = FILTER_ALL;
				break;
			case 2:
				ic_filters[1] = FILTER_CUSTOMER;
				break;
			case 3:
				ic_filters[1] = FILTER_MYORDER;
				break;
		}
		return ic_filters;
	}

	/**
	 * Sets up the action bar with a filter button toggling the right drawer and a menu button
	 * toggling the left drawer, then reapplies any remembered filter and reloads the rows.
	 */
	@Override
	public void onResume() {

		super.onResume();
		final String title = getString(R.string.party_planning__orders_single);
		ActionBarCustomizationUtil.makeActionBar(title, "", R.drawable.ic_filter,
		                                         new View.OnClickListener() {
			                                         @Override
			                                         public void onClick(View v) {
				                                         DrawerLayout dLayout =
						                                         ((MainActivity) getActivity())
								                                         .getDrawerLayout();
				                                         // closeDrawers runs before the isDrawerOpen check,
				                                         // so the check sees the drawer state after that
				                                         // call.
				                                         dLayout.closeDrawers();

				                                         if (dLayout.isDrawerOpen(Gravity.RIGHT)) {
					                                         dLayout.closeDrawer(Gravity.RIGHT);
				                                         } else {
					                                         dLayout.openDrawer(Gravity.RIGHT);
				                                         }
			                                         }
		                                         }, "", R.drawable.ic_menu_menu, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
						dLayout.closeDrawers();

						if (dLayout.isDrawerOpen(Gravity.LEFT)) {
							dLayout.closeDrawer(Gravity.LEFT);
						} else {
							dLayout.openDrawer(Gravity.LEFT);
						}
					}
				}, getActivity());

		// Position 0 is the menu header, so only a real entry (position above 0) is reselected
		// here.
		if (SELECTED_FILTER_SYNC_POS > 0) {
			updateSelectMenuRight(listAdapterMenu, SELECTED_FILTER_SYNC_POS, false);

			DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
			dLayout.closeDrawers();
			dLayout.closeDrawer(Gravity.RIGHT);
		} else {
			adapter.notifyDataSetChanged();
		}


		// NOTE: reload the list with the filters currently selected in the right menu
		int r[] = getic_filters(listAdapterMenu.getmData());
		notifyChange(r[1], r[0]);
		String mid = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
		new HelpManager(getActivity(), getSectionId(), mid);
	}

	@Override
	public String getSectionId() {
		return "SingleOrdersTable";
	}


	/**
	 * Builds one of four selections, depending on which filters are FILTER_ALL. The state test
	 * matches an equal value or any shared bit: SQLite binds & tighter than >. Example: filter 4
	 * matches syncronized 4, 5, 6 or 12; filter 0 matches only 0. If the profile lookup throws,
	 * buyerId stays "" and the query runs with that value.
	 */
	private List<Cart> getCart(int filterCard, int filterSincronized) {
		String buyerId = "";
		try {
			Profile profile = mobileLibraryManager.getProfileService().
					getCurrentProfile();
			buyerId = profile.subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
		}

		String selection = null;
		String[] selectionArgs = null;

		if (filterCard == FILTER_ALL && filterSincronized == FILTER_ALL) {
			selection = "buyer=? AND party_id =?";
			selectionArgs = new String[]{buyerId, "0"};
		} else if (filterCard == FILTER_ALL && filterSincronized != FILTER_ALL) {
			selection = "buyer=? AND party_id =? AND (sincronized =? OR (sincronized & ? > 0) )";
			selectionArgs = new String[]{buyerId, "0", String.valueOf(filterSincronized), String.valueOf(filterSincronized)};
		} else if (filterCard != FILTER_ALL && filterSincronized == FILTER_ALL) {
			selection = "buyer=? AND party_id =? AND type_order =?";
			selectionArgs = new String[]{buyerId, "0", String.valueOf(filterCard)};
		} else if (filterCard != FILTER_ALL && filterSincronized != FILTER_ALL) {
			selection = "buyer=? AND party_id =? AND type_order =?  AND (sincronized =? OR (sincronized & ? > 0) )";
			selectionArgs = new String[]{buyerId, "0", String.valueOf(filterCard), String.valueOf(filterSincronized),
					String.valueOf(filterSincronized)};
		}
		ContentUriCarts c = new ContentUriCarts(getActivity());
		List<Cart> cl = new ArrayList<Cart>();
		Cursor cursor = c.query(CartsQuery.PROJECTION, selection, selectionArgs, null);
		// Columns are read by position from CartsQuery.PROJECTION, so changing that projection's
		// order changes these fields. Carts whose items list is empty are left out of the result.
		while (cursor.moveToNext()) {
			Cart cart = new Cart();
			cart.id = cursor.getLong(1);
			cart.name = cursor.getString(3);
			cart.type = cursor.getString(6);
			cart.syncronized = cursor.getInt(7);
			cart.total = cursor.getString(4);
			cart.extraData = cursor.getString(9);
			cart.items = getItems(cart.id);
			if (cart.items.size() > 0) {
				cl.add(cart);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return cl;
	}

	/**
	 * Loads every item row of one cart by position in CartItemsQuery.PROJECTION. The base price is
	 * read as a double and stored as its string form, for example 12.5 becomes "12.5".
	 */
	private List<Object> getItems(long cartId) {
		List<Object> cl = new ArrayList<Object>();
		CartItem i;
		StencilContentUri cp = new StencilContentUri(getActivity());
		String selection = "cart_id=?";
		Cursor cursor = getActivity().getContentResolver().query(cp.getCartItemsUri(), CartItemsQuery.PROJECTION,
		                                                         selection, new String[]{
						String.valueOf(cartId)}, null);
		while (cursor.moveToNext()) {
			i = new CartItem();
			i.cartId = cursor.getLong(0);
			i.sku = cursor.getString(5);
			i.name = cursor.getString(1);
			i.basePrice = String.valueOf(cursor.getDouble(4));
			i.quantity = cursor.getInt(2);
			cl.add(i);
		}
		if (cursor != null) {
			cursor.close();
		}
		return cl;
	}

	/**
	 * Sums quantities rather than counting rows. Example: two item rows with quantities 2 and 3
	 * give 5. getView calls this for each row it binds, so every shown row runs its own query.
	 */
	private int getCountItem(long cartId) {
		int total = 0;
		StencilContentUri cp = new StencilContentUri(getActivity());
		String selection = "cart_id=?";
		Cursor cursor = getActivity().getContentResolver().query(cp.getCartItemsUri(), OrderItemQuery.PROJECTION,
		                                                         selection, new String[]{
						String.valueOf(cartId)}, null);
		while (cursor.moveToNext()) {
			total += cursor.getInt(OrderItemQuery.QUANTITY);
		}
		if (cursor != null) {
			cursor.close();
		}
		return total;
	}

	/**
	 * Only shows the confirmation; nothing is deleted until onPositiveClick receives
	 * DIALOG_DELETE_CART.
	 */
	private void deleteCart(String id) {
		this.deleteCartId = id;
		String title = null;
		String message = getString(R.string.stencil__catalog_delete_order);
		MyAlertDialogFragment alertConect =
				MyAlertDialogFragment.newInstance(PartySingleOrdersFragment.this,
				                                  DIALOG_DELETE_CART,
				                                  MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message,
				                                  getString(android.R.string.ok),
				                                  getString(android.R.string.no), null);
		showDialogOnTop(alertConect);
	}

	/**
	 * ArrayAdapter keeps the list it was built with. Assigning carts alone does not change the
	 * rows; clear and addAll on the adapter do.
	 */
	private void notifyChange(int filterCard, int ic_filtersincronized) {
		carts = getCart(filterCard, ic_filtersincronized);
		adapter.clear();
		adapter.addAll(carts);
		adapter.notifyDataSetChanged();
		SELECTED_FILTER_SYNC = ic_filtersincronized;
	}

	/**
	 * Closes the tracking popup first, then opens the viewer activity with the tracking URL as its
	 * data.
	 */
	@Override
	public void onClick(String url) {
		mOrderTrackingHelper.closeFloatingView();
		Intent viewOrder = new Intent(getActivity(), ViewerActivity.class);
		Uri trackNumber = Uri.parse(url);
		viewOrder.setData(trackNumber);
		startActivity(viewOrder);
	}

	@Override
	public void onResponse(View parentView, OrderTrackingResponse response) {
		// Forwards the tracking result to the helper, which shows it from parentView and passes
		// this fragment back as its listener.
		mOrderTrackingHelper.onResponse(parentView, response, this);
	}

	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	@Override
	public void onResponse(String tag, String response) {
	}

	@Override
	public void onError(String tag, Exception e) {
	}

	@Override
	public void onPositiveClick(int dialogId) {
		// Items are deleted before the cart row, both matched by cart_id. The list is then rebuilt
		// with the filters still selected in the menu, so the deleted order disappears without
		// changing the view.
		if (dialogId == DIALOG_DELETE_CART) {
			String WHERE = "cart_id=?";
			ContentUriCarts contentUri = new ContentUriCarts(getActivity());
			// Delete items from cart
			getActivity().getContentResolver()
			             .delete(contentUri.getCartItemsUri(), WHERE, new String[]{deleteCartId});
			// Delete order
			contentUri.delete(WHERE, new String[]{deleteCartId});
			// log the delete action
			String detailActionParams = ";action=delete;";
			ttaService.sendLog("UseFeature", "List", "0",
			                   detailActionParams, "", "");
			int r[] = getic_filters(listAdapterMenu.getmData());
			notifyChange(r[1], r[0]);
		}

	}

	@Override
	public void onNegativeClick(int dialogId) {
	}

	@Override
	public void onHelpClick(int dialogId) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// cart.type must parse as an integer or parseInt throws; "1" is passed on as Promoter, any
		// other number as Customer.
		Cart cart = (Cart) parent.getItemAtPosition(position);
		int count = getCountItem(cart.id);
		String type = (Integer.parseInt(cart.type) == 1) ? "Promoter" : "Customer";
		OrdersItemFragment f = new OrdersItemFragment();
		// This fragment's own arguments Bundle is reused when present, so the extras below are
		// written into it and the caller's entries are carried along.
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putLong(EXTRA_CART_ID, cart.id);
		args.putString(EXTRA_CART_NAME, cart.name);
		args.putString(EXTRA_CART_TOTAL, cart.total);
		args.putInt(EXTRA_CART_TOTAL_ITEMS, count);
		args.putBoolean(EXTRA_FROM_CATALOGS, false);
		args.putString(EXTRA_MEMBER_TYPE, type);
		args.putInt(EXTRA_SYNCRONIZED, cart.syncronized);
		f.setArguments(args);
		FragmentManager fm = getFragmentManager();
		// The detail fragment is added over this one (not replacing it) and put on the back stack,
		// so Back returns to this list.
		fm.beginTransaction().setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,
		                                          R.anim.slide_right_in, R.anim.slide_right_out).add(
				R.id.content_frame, f, "order").addToBackStack(null).commit();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Cart cart = (Cart) parent.getItemAtPosition(position);
		// Orders with syncronized 1 cannot be deleted from here. Returning true consumes the long
		// press in every case, so onItemClick does not also fire.
		if (cart.syncronized != 1) {
			deleteCart(String.valueOf(cart.id));
		}
		return true;
	}

	/**
	 * Binds each cart row: name, summed item count, a price split into whole and cents parts, and
	 * a track button.
	 */
	private class OrderAdapter extends ArrayAdapter<Cart> {
		private final LayoutInflater inflater;

		public OrderAdapter(Context context, int resource, List<Cart> list) {
			super(context, resource, list);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			// Child views are looked up once per inflated row and cached as tags keyed by their
			// own ids, so recycled rows skip findViewById.
			if (v == null) {
				v = inflater.inflate(R.layout.stencil__activity_view_listorder_item, parent, false);
				v.setTag(R.id.stencil__view_listorder_name, v
						.findViewById(R.id.stencil__view_listorder_name));
				v.setTag(R.id.linear_total,
				         v.findViewById(R.id.linear_total));
				v.setTag(R.id.stencil__view_listorder_amount, v
						.findViewById(R.id.stencil__view_listorder_amount));
				v.setTag(R.id.stencil__view_listorder_price, v
						.findViewById(R.id.stencil__view_listorder_price));
				v.setTag(R.id.stencil__view_listorder_price_cents, v
						.findViewById(R.id.stencil__view_listorder_price_cents));
				v.setTag(R.id.party_cart_expandable_track,
				         v.findViewById(R.id.party_cart_expandable_track));
				ValidatorUtils.getAllPopupEditTextFromView(v);

			}
			View linear_total =
					(View) v.getTag(R.id.linear_total);
			TextView name = (TextView) v
					.getTag(R.id.stencil__view_listorder_name);
			TextView count = (TextView) v
					.getTag(R.id.stencil__view_listorder_amount);
			TextView price = (TextView) v
					.getTag(R.id.stencil__view_listorder_price);
			TextView cents = (TextView) v
					.getTag(R.id.stencil__view_listorder_price_cents);
			TextView trackOrder =
					(TextView) v.getTag(R.id.party_cart_expandable_track);
			final Cart cart = getItem(position);
			String[] splitTotal = NumberUtils.getDecimalNumberParts(cart.total);
			String _price = splitTotal[0];
			String centsenvelope = splitTotal[1];
			int total = getCountItem(cart.id);
			count.setText(getString(R.string._2_item_s_, total));
			name.setText(cart.name);
			// With prices hidden, the total block is removed and the count is aligned to the
			// parent's right edge to take its place.
			if (hidePriceCatalog) {
				linear_total.setVisibility(View.GONE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) count.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				count.setLayoutParams(lp);
			} else {
				linear_total.setVisibility(View.VISIBLE);
				price.setText(getString(R.string.stencil__currency_symbol) + " " + _price);
				cents.setText(centsenvelope);
			}
			/** show the track number only for synchronized orders when tracking is enabled. */
			if (showTrackOrder) {
				if (cart.syncronized == 1) {
					trackOrder.setVisibility(View.VISIBLE);
				} else {
					trackOrder.setVisibility(View.INVISIBLE);
				}
			} else {
				trackOrder.setVisibility(View.INVISIBLE);
			}
			// The listener is set again on every bind so that a recycled row tracks the cart it
			// now shows, not the one it showed before.
			trackOrder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mOrderTrackingHelper.onTrack(view, cart, PartySingleOrdersFragment.this);
				}
			});
			return v;
		}
	}

	/**
	 * Projection for getCountItem; QUANTITY (1) must match the position of cart_items.quantity in
	 * PROJECTION.
	 */
	private interface OrderItemQuery {
		String[] PROJECTION = {
				"cart_items.cart_id",
				"cart_items.quantity"
		};

		int CARTID = 0;
		int QUANTITY = 1;

		String SELECTION = "cart_id=?";
	}

}
