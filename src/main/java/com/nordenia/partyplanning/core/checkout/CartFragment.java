/*
 * Shows one stored cart as an editable list and lets the user change item quantities, item prices
 * and the cart's total, then routes checkout by configuration flags and party state. onViewCreated
 * reads the arguments and resource flags, builds mCart and wires every view. onResume calls
 * notifyChange, which reads the rows through CartUtils, merges them with the cart's JSON extra
 * data, refills the adapter and writes the totals back; setIndicator and refreshViews then read
 * what it wrote. Server replies from MessengerTask arrive in onResponse, and dialog buttons come
 * back through onPositiveClick and onNegativeClick by id. A search box restarts a loader, and
 * tapping a result adds that product to the cart, either directly or through the variant screen.
 */
package com.nordenia.partyplanning.core.checkout;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderItemPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.SearchView;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Party;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.partyplanning.ui.CreatePartyFragment;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.profiling.core.entity.ProfilingDetail;
import com.nordenia.profiling.core.interfaces.ProfilingInfoInterface;
import com.nordenia.profiling.ui.fragment.ProfilingFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartPreferences;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductDetailActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PriceQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp.NewShoppingExperienceActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductSearchItemView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.variants.PackageDialogActivity;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends BaseFragment
        implements MyAlertDialogFragment.MyAlertDialogFragmentListener, SearchView.OnTextSearchChangedListener, TaskListener {

	/**
	 * Argument keys read in onViewCreated. EXTRA_PARTY_ID is also the extra passed to
	 * PartyClosingActivity, and EXTRA_CART_ID and EXTRA_CART_NAME are reused as keys in the bundle
	 * built for SendCartFragment.
	 */
	public static final String EXTRA_PARTY_ID = "partyId";
	public static final String EXTRA_CART_ID = "cartId";
	public static final String EXTRA_CART_NAME = "cartName";
	public static final String EXTRA_CART_TOTAL = "total";
	public static final String EXTRA_CATALOG_ID = "catalog_id";
	public static final String EXTRA_TYPE_DYNAMICCATALOG = "type";
	/**
	 * Values of the type argument. onStop shows the action bar again only when the type is
	 * DYNAMIC_CATALOG (0), which is also what getInt returns when the argument is absent.
	 */
	public static final int DYNAMIC_CATALOG = 0;
	public static final int DYNAMIC_CATALOG_LIST = 2;

	public static final String EXTRA_FROM_MENU = "fromMenu";

	/**
	 * Ids handed to MyAlertDialogFragment and compared in onPositiveClick and onNegativeClick. The
	 * values must stay distinct, or one dialog's buttons would run another dialog's branch.
	 */
	private static int DIALOG_DELETE_ORDER = 8;
	private final int CLOSE_PARTY = 3;
	private final int DIALOG_CREATE_SAMPLE_ORDER = 4;
	private final int DIALOG_UPDATE_SAMPLE_ORDER = 6;
	private ListView cartItemsList;
	private CartUtils mCartUtils;
	private CartItemsAdapter adapter;
	/**
	 * Cart rows for cartId as last read by CartUtils.getListProducts. notifyChange and several
	 * click handlers reassign it. The empty-cart checks, checkout, updateOriginPriceOrderItems and
	 * the in-memory total sums all read it, so it has to be reread after each database write.
	 */
	private List<ProductItem> items;
	/**
	 * Built only inside the arguments branch of onViewCreated. It carries the currency, ids and
	 * total, and is passed to ItemCatalog.initWithAttributesByCursor whenever a product row is
	 * turned into an OrderItem.
	 */
	private Cart mCart;
	private Button mBtnCheckout;
	private ProfilingDetail profilingDetails;
	private ImageView mImgProfiling, mImgProfilingAction;
	private TextView mLabProfiling, mLabProfilingTitle;
	private RelativeLayout mLayoutProfilingButton;
	private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener;

	@Inject(optional = true)
	private ProfilingInfoInterface profilingInfoInterface;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private AuthenticatorService authenticatorService;

	@Inject
	private Application application;
	@Inject
	private CatalogsService catalogsService;
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	private TTAHelper ttaService;

	private Button mBtnAddProduct;
	private ImageView mBagimage, imageEditPriceTotal, imageResetPriceTotal;
	private TextView mBagtext;
	private TextView titleTv, subTitleTv;
	/**
	 * deleteCartId holds the cart chosen in deleteCart until the confirm dialog returns to
	 * onPositiveClick, which deletes by this value rather than by cartId.
	 */
	private String cartId, cartName, deleteCartId;
	/**
	 * Total string from the arguments. It is split into an integer part and a cents part for the
	 * two total views.
	 */
	private String cartTotal;
	/**
	 * Zero means the cart has no party. Party status, host-cart lookup and the checkout branches
	 * all test for a non-zero value, and verifyPartyId may replace it with the id stored in
	 * CartPreferences.
	 */
	private long partyId;
	private TextView total, cents, currencyTv;
	/**
	 * Together with editTextSelected and priceLayoutSelected, this field names the price editor
	 * that is open now and the two views it hid. Opening any editor first restores these views, so
	 * at most one editor is shown at a time.
	 */
	private View priceViewSelected;
	private View emptyListLayout;
	private View editTextSelected;
	private View priceLayoutSelected;
	private PopupEditText editPriceTotal;

	private boolean fromMenu;
	private int typeDynamicCatalog;
	/**
	 * Must be set through setTempCart before onViewCreated runs, because its selected cart item is
	 * copied into mCart there. The close button also clears its refresh flag.
	 */
	public Cart mTempCart;

	/**
	 * Name of the price list that getAmountProduct queries for each sku's secondary price when the
	 * margin indicator is computed.
	 */
	private String memberPrice;

	private Cart.OnReloadDataListener onReloadDataListener;
	private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
	private RefreshCartsListener refreshCartsListener;
	private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;
	private ImageView imageRed, imageYellow, imageGreen;
	private boolean hidePriceCatalog;
	private boolean hideEditPrice;
	private boolean hideDiscriminators;
	/**
	 * Centre and half-width of the yellow band in setIndicator. With 30 and 5, a margin above 35
	 * lights green, one below 25 lights red, and 25 to 35 inclusive lights yellow.
	 */
	private int acceptableMarginPercentage;
	private int tolerancePercentage;
	/**
	 * Discount percentages for each row's three quick-discount buttons. getView reads indexes 0 to
	 * 2, so the resource array needs at least three entries.
	 */
	private String[] percentages;
	/**
	 * Value of column 3 of the party row, or 0 when no row matches. The checkout handler treats 0
	 * as an unsynchronized party.
	 */
	private int partyStatus;
	private StencilContentUri content;
	private boolean isHostCart = false;
	/**
	 * Defaults to true. When it is false, the add-product button opens a default catalog instead
	 * of popping back to the caller.
	 */
	private boolean isFromCatalog = true;

	private LinearLayout mContentSearch;
	private SearchView mSearchView;
	/**
	 * Latest search text. The loader reads it every time it is created or restarted.
	 */
	private String mSearchTemp;
	private ProductsSearchAdapter mSearchProductsAdapter;

	private ImageView mImgSend;

	public void setTempCart(Cart sCart) {
		this.mTempCart = sCart;
	}

	public void setOnReloadDataListener(Cart.OnReloadDataListener onReloadDataListener) {
		this.onReloadDataListener = onReloadDataListener;
	}

	/**
	 * True only when the current profile has a non-empty anonymousId. A LeapException is logged
	 * and counts as not anonymous.
	 */
	public boolean isUserAnonymous() {
		boolean uerAnonymous = false;

		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			if (profile.anonymousId != null && !profile.anonymousId.equals("")) {
				uerAnonymous = true;
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}

		return uerAnonymous;
	}

	/**
	 * Routes a confirmed dialog by id: create a sampler order, open the party details, or finish
	 * deleting the cart.
	 */
	@Override
	public void onPositiveClick(int id) {
		if (id == DIALOG_CREATE_SAMPLE_ORDER) {
			createSamplerOrder();
		} else if (id == CLOSE_PARTY) {
			detailsParty();
		} else if (id == DIALOG_DELETE_ORDER) {
			String where = "cart_id=?";
			ContentUriCarts content = new ContentUriCarts(getActivity());
			// The extra data is read before any row is deleted, because the void-order decision
			// below needs it after the cart row is gone.
			CheckOutPojo dataCart = gson.fromJson(mCartUtils.getExtraData(cartId), CheckOutPojo.class);
			// Item rows are removed first, then the cart row itself. Both are matched by
			// deleteCartId.
			getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[] { deleteCartId });
			content.delete(where, new String[] { deleteCartId });
			// After a party cart is deleted, the party row's state becomes 1 while the party still
			// has an open cart, and 2 once none remain.
			if (partyId != 0) {
				int newPartyState;
				if (content.hasOpenCarts(String.valueOf(partyId))) {
					newPartyState = 1;
				} else {
					newPartyState = 2;
				}
				ContentValues valuesParty = new ContentValues();
				valuesParty.put("state", newPartyState);
				getActivity().getContentResolver().update(this.content.getPartiesUri(), valuesParty,
						"party_id=?", new String[] { String.valueOf(partyId) });
			}

			String detailActionParams = ";action=delete;";
			ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");
			notifyRefresh();
			// An editable local order that already has an order id is voided remotely first, and
			// the fragment then closes in onResponse after clearOrderId. Any other cart closes at
			// once.
			if (dataCart != null && dataCart.editableOrder && !dataCart.isRemoteOrder
					&& dataCart.Order.OrderID != null) {
				String jsonData = JsonExtraData.getJsonVoidOrder(dataCart);
				MessengerTask.execute(getActivity(), this, jsonData, "PPVoidOrder");
			} else {
				closeFragment(true);
			}
		}
	}

	/**
	 * In the dialog for a sampler order that already exists, the second button also leads to
	 * sampler order creation. Its first button has no branch in onPositiveClick.
	 */
	@Override
	public void onNegativeClick(int id) {
		if (id == DIALOG_UPDATE_SAMPLE_ORDER) {
			createSamplerOrder();
		}
	}

	@Override
	public void onHelpClick(int id) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_cart, container, false);
	}

	/**
	 * Arguments and resource flags are read before any view is wired, because the currency text,
	 * the delete icon, the checkout label and the party lookups all depend on them.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ValidatorUtils.getAllPopupEditTextFromView(view);

		content = new StencilContentUri(getActivity());
		mSearchView = (SearchView) view.findViewById(R.id.stencil__search_items);
		mSearchView.setOnTextSearchChangedListener(this);
		ListView listSearchProducts = (ListView) view.findViewById(R.id.list_search_item);
		mSearchProductsAdapter = new ProductsSearchAdapter(getActivity(), null, 0);

		listSearchProducts.setAdapter(mSearchProductsAdapter);

		mCartUtils = new CartUtils(getActivity());

		hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);
		hideEditPrice = application.getResources().getBoolean(R.bool.HIDE_EDIT_PRICE);
		hideDiscriminators = application.getResources().getBoolean(R.bool.HIDE_DISC);
		boolean hideTrafficLight = application.getResources().getBoolean(R.bool.HIDE_TRAFFIC_LIGHT);
		acceptableMarginPercentage = application.getResources().getInteger(R.integer.ACCEPTABLE_MARGIN_PERCENTAGE);
		tolerancePercentage = application.getResources().getInteger(R.integer.TOLERANCE_PERCENTAGE);
		percentages = application.getResources().getStringArray(R.array.PERCENTAGE_LISTS);
		memberPrice = application.getResources().getString(R.string.MEMBER_PRICE);
		// Captured as a final local so that the checkout click handler below can read it.
		final boolean hasCashCarry = getResources().getBoolean(R.bool.cashCarry);
		application.getResources().getBoolean(R.bool.hasShopFactor);
		final boolean showShoppingCart = getResources().getBoolean(R.bool.SHOW_SHOPPING_CART);
		// Shown when there are no arguments. Otherwise they are replaced by the two parts of
		// cartTotal.
		String priceValue = "0";
		String centsValue = "00";

		Bundle args = getArguments();
		if (args != null) {
			try {
				partyId = args.getLong(EXTRA_PARTY_ID);
				cartId = args.getString(EXTRA_CART_ID);
				cartName = args.getString(EXTRA_CART_NAME);
				cartTotal = args.getString(EXTRA_CART_TOTAL);
				typeDynamicCatalog = args.getInt(EXTRA_TYPE_DYNAMICCATALOG);
				isFromCatalog = args.getBoolean("extraFromCatalog", true);
				fromMenu = args.getBoolean(EXTRA_FROM_MENU, false);

			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			mCart = new Cart(getActivity());
			mCart.currency = authenticatorService.getCurrencyCode();

			mCart.setCartId(cartId);
			mCart.setPartyId(String.valueOf(partyId));
			mCart.setCartTotalAmount(cartTotal);

			// Copies the selected cart item from the cart set through setTempCart.
			// isMyShoppingCart checks below read it to hide the delete and switch icons.
			if (mTempCart != null) {
				mCart.setCurrentCartSelected(mTempCart.getmCartItemSelected());
			}

			// Index 0 is used as the whole-number text and index 1 as the cents text, here and
			// everywhere else this helper is called.
			String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);
			priceValue = numberParts[0];
			centsValue = numberParts[1];
		}

		// Party status and the host-cart flag are looked up only for party carts. Otherwise
		// isHostCart stays false until the view is created again.
		if (partyId != 0) {
			partyStatus = getPartyStatus();
			ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
			isHostCart = contentUriCarts.isHostCart(String.valueOf(partyId), cartId);
		}

		// Stores the current party and cart ids. verifyPartyId later compares partyId with the
		// stored party id before a party checkout.
		CartPreferences.setPartyId(getActivity(), String.valueOf(partyId));
		CartPreferences.setOrderId(getActivity(), String.valueOf(cartId));

		items = new ArrayList<ProductItem>();
		titleTv = (TextView) view.findViewById(R.id.stencil__title_textview);
		subTitleTv = (TextView) view.findViewById(R.id.stencil__cart_items);
		// The adapter starts with the empty items list. notifyChange fills it through clear and
		// addAll.
		adapter = new CartItemsAdapter(getActivity(), R.layout.stencil__view_item, items);
		cartItemsList = (ListView) view.findViewById(R.id.stencil_cart_items_list);
		cartItemsList.setAdapter(adapter);
		TextView totalTitle = (TextView) view.findViewById(R.id.titleSendCartTextView);
		total = (TextView) view.findViewById(R.id.stencil__total_textview);
		cents = (TextView) view.findViewById(R.id.stencil__total_cents_textview);
		currencyTv = (TextView) view.findViewById(R.id.textViewPriceViewCurrencySymbol);
		currencyTv.setText(mCart.currency);
		mContentSearch = (LinearLayout) view.findViewById(R.id.content_search_list);

		imageEditPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_edit_price_total_image);
		imageResetPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_reset_price_total_image);

		imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

		// Opens the editor for the total. Any open editor is closed first by restoring its hidden
		// views, and the total and cents views then become the ones to restore.
		imageEditPriceTotal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (editTextSelected != null) {
					editTextSelected.setVisibility(View.GONE);
					priceLayoutSelected.setVisibility(View.VISIBLE);
					priceViewSelected.setVisibility(View.VISIBLE);
				}

				editTextSelected = editPriceTotal;
				priceLayoutSelected = total;
				priceViewSelected = cents;

				total.setVisibility(View.GONE);
				cents.setVisibility(View.GONE);

				editPriceTotal.setVisibility(View.VISIBLE);
				editPriceTotal.requestFocus();

				showKeyboard();
			}
		});

		// Drops a manual total by summing price times quantity over the rows stored in the
		// database. For example, rows at 10.50 x 2 and 4.00 x 1 give 25.0, which is written as the
		// cart total and shown.
		imageResetPriceTotal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

				// On tablets both icons stay as laid out. On phones only one icon of the edit and
				// reset pair is visible at a time.
				if (!isTablet()) {
					imageEditPriceTotal.setVisibility(View.VISIBLE);
					imageResetPriceTotal.setVisibility(View.GONE);
				}
				items = mCartUtils.getListProducts(cartId);
				Double totalGeneral = 0.0;
				for (final ProductItem productItem : items) {
					totalGeneral = totalGeneral + (Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty));
				}

				updateTotalCarts(cartId, String.valueOf(totalGeneral));
				String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
				final String priceValue = numberParts[0];
				final String centsValue = numberParts[1];
				total.setText(priceValue);
				cents.setText(centsValue);
				editPriceTotal.setText(priceValue + '.' + centsValue);

				notifyRefresh();
				setIndicator();
			}
		});

		LinearLayout layoutLight = (LinearLayout) view.findViewById(R.id.stencil__layout_light);
		imageRed = (ImageView) view.findViewById(R.id.stencil__light_red);
		imageYellow = (ImageView) view.findViewById(R.id.stencil__light_yellow);
		imageGreen = (ImageView) view.findViewById(R.id.stencil__light_green);

		if (hideEditPrice) {
			imageEditPriceTotal.setVisibility(View.GONE);
			imageResetPriceTotal.setVisibility(View.GONE);
		}

		if (hideTrafficLight) {
			layoutLight.setVisibility(View.GONE);
		}

		editPriceTotal = (PopupEditText) view.findViewById(R.id.stencil__dynamic_edit_price_total_edit);
		// On Done, a positive entry is stored as the cart total; an empty or non-positive entry is
		// replaced by the item sum. The edit icon switches to its "on" state only when the entry
		// differs from the sum.
		editPriceTotal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard(editPriceTotal);
					total.setVisibility(View.VISIBLE);
					cents.setVisibility(View.VISIBLE);
					editPriceTotal.setVisibility(View.GONE);

					String newPrice = editPriceTotal.getText().toString();
					String[] numberParts;
					if (newPrice.length() > 0) {
						numberParts = NumberUtils.getDecimalNumberParts(newPrice);

						// A positive entry is compared with a sum taken from the in-memory items.
						// The two fallback branches below reread the rows from the database
						// instead.
						if (NumberUtils.isPositive(numberParts)) {
							double totalGeneral = 0;

							for (final ProductItem productItem : items) {
								totalGeneral = totalGeneral + Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
							}

							double totalEdited = Double.parseDouble(newPrice);

							// An edited total equal to the item sum in whole cents is not treated as
							// an override.
							if (Math.round(totalGeneral * 100) == Math.round(totalEdited * 100)) {
								imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
								if (!isTablet()) {
									imageEditPriceTotal.setVisibility(View.VISIBLE);
								}
							} else {
								imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
								if (!isTablet()) {
									imageEditPriceTotal.setVisibility(View.GONE);
									imageResetPriceTotal.setVisibility(View.VISIBLE);
								}
							}
							// The text is stored exactly as typed, even when it matches the sum in
							// whole cents.
							updateTotalCarts(cartId, newPrice);
						} else {
							imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
							if (!isTablet()) {
								imageEditPriceTotal.setVisibility(View.VISIBLE);
							}
							items = mCartUtils.getListProducts(cartId);
							Double totalGeneral = 0.0;
							for (final ProductItem productItem : items) {
								totalGeneral = totalGeneral + (Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty));
							}
							updateTotalCarts(cartId, String.valueOf(totalGeneral));
							numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));

						}
					} else {
						imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
						if (!isTablet()) {
							imageEditPriceTotal.setVisibility(View.VISIBLE);
						}
						items = mCartUtils.getListProducts(cartId);
						Double totalGeneral = 0.0;
						for (final ProductItem productItem : items) {
							totalGeneral = totalGeneral + (Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty));
						}
						updateTotalCarts(cartId, String.valueOf(totalGeneral));
						numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));

					}

					// Both views and the editor show the parts chosen above: the typed value, or
					// the item sum after a fallback.
					String priceValue = numberParts[0];
					String centsValue = numberParts[1];

					total.setText(priceValue);
					cents.setText(centsValue);
					editPriceTotal.setText(priceValue + '.' + centsValue);
				}
				// These two calls run for every editor action, not only for Done.
				notifyRefresh();
				setIndicator();
				// Returning false leaves the widget's default handling of the action in place.
				return false;
			}
		});

		// When prices are hidden the total row stays hidden, and the argument total is never
		// written into it here.
		if (hidePriceCatalog) {
			totalTitle.setVisibility(View.GONE);
			total.setVisibility(View.GONE);
			cents.setVisibility(View.GONE);
		} else {
			totalTitle.setVisibility(View.VISIBLE);
			total.setVisibility(View.VISIBLE);
			cents.setVisibility(View.VISIBLE);
			total.setText(priceValue);
			cents.setText(centsValue);
		}

		ImageView deleteIv = (ImageView) view.findViewById(R.id.stencil__delete_imageview);

		// The delete icon is hidden for the host cart and for the user's own shopping cart, and
		// shown otherwise. The catch hides it when mCart was never built.
		try {
			if (mCart.getmCartItemSelected() != null && mCart.getmCartItemSelected().isMyShoppingCart() || isHostCart) {
				deleteIv.setVisibility(View.GONE);
			} else {
				deleteIv.setVisibility(View.VISIBLE);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			deleteIv.setVisibility(View.GONE);

		}

		// Carts that cannot be deleted get an information dialog. All other carts go through
		// deleteCart, which asks for confirmation first.
		deleteIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHostCart) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, CLOSE_PARTY, null, getString(R.string.party_planning_host_cart_delete_dialog_message), getString(android.R.string.ok), null, null);
					showDialogOnTop(dialog);
				} else if (mCart.getmCartItemSelected() != null && mCart.getmCartItemSelected().isMyShoppingCart()) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, CLOSE_PARTY, null, getString(R.string.party_planning_myshopping_cart_delete_dialog_message), getString(android.R.string.ok), null, null);
					showDialogOnTop(dialog);
				} else {
					deleteCart(cartId);
				}
			}
		});

		// Some layouts do not have this icon, hence the null check. A tap refreshes the cart list,
		// closes this fragment, and sets Cart.isShowCarts unless the cart was opened from the
		// menu.
		ImageView swtichCarts = (ImageView) view.findViewById(R.id.stencil__swtich_carts);
		if (swtichCarts != null) {
			swtichCarts.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (refreshCartsListener != null) {
						refreshCartsListener.refreshCartList();
					}
					closeFragment(true);
					if (!Cart.mFromMenu) {
						Cart.isShowCarts = true;
					}
				}
			});

			if (showShoppingCart) {
				swtichCarts.setVisibility(View.VISIBLE);
			} else {
				swtichCarts.setVisibility(View.GONE);
			}
			// For the user's own shopping cart opened from the menu, the switch icon is hidden
			// whatever SHOW_SHOPPING_CART says.
			if (mCart.getmCartItemSelected() != null && mCart.getmCartItemSelected().isMyShoppingCart()) {
				if (Cart.mFromMenu && swtichCarts != null) {
					swtichCarts.setVisibility(View.GONE);
				}
			}
		}


		mImgSend = (ImageView) view.findViewById(R.id.stencil__send_imageview);
		mImgSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSendCreateCart();
			}
		});
		ImageView closeIv = (ImageView) view.findViewById(R.id.stencil__close_imageview);
		closeIv.setOnClickListener(closeFragmentClickListener);

		mBtnCheckout = (Button) view.findViewById(R.id.stencil__checkout_background);
		mBtnCheckout.setText(R.string.cash_carry__checkout);

		if (isHostCart) {
			mBtnCheckout.setText(R.string.party_planning_close_host_order);
		}

		mBagtext = (TextView) view.findViewById(R.id.cart_background_bag_text);
		mBagimage = (ImageView) view.findViewById(R.id.cart_background_bag);
		// Checkout routing. An expired purchase only notifies. Without cash-and-carry, party carts
		// go through date, item and sampler checks, and other carts go to checkout or to send.
		// With cash-and-carry, signed-in users have their stored order refreshed before checkout
		// and anonymous users go to send.
		mBtnCheckout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (authenticatorService.validatePurchaseExpiration()) {
					BaseFragmentActivity.notifyPurchase();
				} else if (!hasCashCarry) {
					// The id stored in CartPreferences wins over the field before any party check,
					// and the party status is reread if the two differ.
					if (partyId != 0) {
						verifyPartyId();

						// A host cart can close only on the party's own date and with at least one
						// item. validateSampler then asks the server for the sampler status, and
						// the flow continues in proccessResponse.
						if (isHostCart) {
							if (!validateDateParty()) {
								String title = getString(R.string.party_planning_closing_error_validate_date_dialog_title);
								String message = getString(R.string.party_planning_closing_error_validate_date_dialog_message);
								DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, CLOSE_PARTY, title, message, getString(android.R.string.ok), null, null);
								showDialogOnTop(dialog);
							} else if (items.size() < 1) {
								DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, CLOSE_PARTY, null, getString(R.string.party_planning__closing_host_no_items), getString(android.R.string.ok), null, null);
								showDialogOnTop(dialog);
							} else {
								validateSampler();
							}
						} else if (partyStatus == 0) {
							String message;
							// The details button is offered only when the network is reachable.
							// Its positive click has id CLOSE_PARTY, so onPositiveClick opens the
							// party details.
							if (!DeviceConnection.networkReachable()) {
								message = getString(R.string.party_planning_closing_not_connection_dialog_message);
							} else {
								message = getString(R.string.party_planning_checkout_party_unsynchronized_dialog_message);
							}

							DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, CLOSE_PARTY, MyAlertDialogFragment.ARG_DIALOG_GENERAL, null, message, DeviceConnection.networkReachable() ? getString(R.string.party_planning__details) : null, getString(android.R.string.cancel), null);
							showDialogOnTop(dialog);
						} else if (items.size() < 1) {
							DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, CLOSE_PARTY, null, getString(R.string.party_planning_error_empty_cart), getString(android.R.string.ok), null, null);
							showDialogOnTop(dialog);
						} else {
							validateSampler();
						}
					} else {
						final boolean hasNB = getResources().getBoolean(R.bool.hasNetworkbuilder);
						final boolean hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);

						if (items.size() < 1) {
							DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, CLOSE_PARTY, null, getString(R.string.party_planning_error_empty_cart), getString(android.R.string.ok), null, null);
							showDialogOnTop(dialog);
						} else {
							// Carts outside a party go to checkoutCart when network builder or
							// shop factor is configured, and to the send screen otherwise.
							if (hasNB || hasShopFactor) {
								checkoutCart();
							} else {
								openSendCreateCart();
							}
						}
					}
				} else {
					// hasCashCarry is always true in this branch, so only the anonymous check
					// decides between checkout and send.
					if (hasCashCarry && !authenticatorService.isAnonymousUser()) {
						ContentUriCarts content = new ContentUriCarts(getActivity());
						String extraData = content.getExtraData(cartId);
						// Extra data shorter than three characters, such as an empty JSON object,
						// counts as no stored order, and checkout runs with nothing rewritten.
						if (extraData != null && extraData.length() >= 3) {
							OrderPojo data = gson.fromJson(extraData, OrderPojo.class);
							try {
								// The Order object is parsed a second time to obtain its item
								// list. That list is then filtered and repriced against the
								// current cart rows by updateOriginPriceOrderItems.
								JSONObject jsonObject = new JSONObject(extraData);
								String jsonItems = jsonObject.getJSONObject("Order").toString();
								OrderItemPojo itemPojo = gson.fromJson(jsonItems, OrderItemPojo.class);
								data.CartId = cartId;
								data.order.OrderItems = itemPojo.OrderItems;
								data.order.OrderItems = updateOriginPriceOrderItems(data.order.OrderItems);
								// The subtotal comes from the stored cart total, which may be a
								// manual override. The initial totals are reset to that subtotal
								// with zero adjustment and zero total amount.
								data.totals.subtotal = content.getTotal(cartId);
								data.isFromCatalog = isFromCatalog;
								data.totals.initialOrderTotals.SubtotalAmount = data.totals.subtotal;
								data.totals.initialOrderTotals.Adjustment = 0.0;
								data.totals.initialOrderTotals.TotalAmount = 0.0;
								String newJsonData = gson.toJson(data);
								content.setExtraData(cartId, newJsonData);
								checkoutCart();
							} catch (JSONException e) {
								// A JSON failure still checks out, but the stored extra data is
								// left unchanged.
								e.printStackTrace();
								checkoutCart();
							}
						} else {
							checkoutCart();
						}
					} else {
						openSendCreateCart();
					}
				}
			}
		});

		// Not every layout has this button.
		mBtnAddProduct = (Button) view.findViewById(R.id.stencil__add_product);
		if(mBtnAddProduct != null){
			mBtnAddProduct.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isFromCatalog) {
						closeFragment(true);
					} else {
						// back to pick a catalog.
						goCatalog();
					}
				}
			});
		}

		mImgProfiling = (ImageView) view.findViewById(R.id.img_profiling);
		mImgProfilingAction = (ImageView) view.findViewById(R.id.img_next);
		mLabProfiling = (TextView) view.findViewById(R.id.lab_profiling);
		mLabProfilingTitle = (TextView) view.findViewById(R.id.lab_profiling_title);
		mLayoutProfilingButton = (RelativeLayout) view.findViewById(R.id.layout_profiling_button);

		// Used by notifyChange on phones. Both of its branches keep this view hidden and the list
		// visible.
		emptyListLayout = view.findViewById(R.id.stencil_cart_items_empty_list);
		Button startShoppingBtn = (Button) view.findViewById(R.id.stencil__cart_start_shopping);
		if (startShoppingBtn != null) {
			startShoppingBtn.setOnClickListener(closeFragmentClickListener);
		}

		// Hidden while the cart shows. onDestroyView shows it again, and onStop shows it again for
		// the DYNAMIC_CATALOG type.
		showActionBar(false);
	}

	/**
	 * Each catalog whose asset custom9 contains "default" is opened in turn, either as a Gallery
	 * fragment or as DynamicCatalogActivity, with its details passed as arguments.
	 */
	private void goCatalog() {
		List<Catalog> catalogs = catalogsService.getCatalogs();
		for (Catalog catalog : catalogs) {
			if ( catalog.getAsset().custom9.contains("default")) {
				String name = catalog.getContent().assetId;
				// The last six characters of the asset id are dropped to form the catalog name, so
				// "abcdef123456" becomes "abcdef". An id shorter than six characters makes
				// substring throw.
				String catalogName = name.substring(0, name.length() - 6);
				String contentPath = catalog.getContent().contentPath;
				String preview = catalog.getPreviewImagePath();

				boolean bookdynamic = catalog.isBookDynamic();
				boolean bookproducts = catalog.isBookWithProducts();
				boolean bookresources = catalog.hasReources();
				boolean dynamic = catalog.isDynamic();

				Bundle args = new Bundle();
				args.putString("catalogId", catalogName);
				args.putString("title", catalog.getContent().custom1.replaceAll("Name:", "").trim());
				args.putString("name", catalogName);
				args.putString("file", contentPath);
				args.putString("preview", preview);
				args.putBoolean("bookdynamic", bookdynamic);
				args.putBoolean("bookproduct", bookproducts);
				args.putBoolean("bookresources", bookresources);
				args.putBoolean("dynamic", dynamic);
				args.putString("partyid", String.valueOf(partyId));
				args.putInt("productscount", getProductInCatalog(catalog.getContent().assetId));

				// A non-dynamic catalog opens in the gallery unless it is book-dynamic on a phone.
				// Dynamic catalogs, and book-dynamic ones on phones, start DynamicCatalogActivity.
				if (!dynamic && (!bookdynamic || getResources().getBoolean(R.bool.isTablet))) {
					Gallery gallery = new Gallery();
					gallery.setArguments(args);
					((BaseFragmentActivity) getActivity()).addFragment2(gallery);
				} else {
					Intent catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);
					catalogActivity.putExtras(args);
					startActivity(catalogActivity);
				}


			}
		}
	}

	/**
	 * Returns the number of product-price rows for the catalog id, or 0 when the first move fails.
	 */
	private int getProductInCatalog(String catalogId) {

		int totalProduct = 0;
		StencilContentUri content = new StencilContentUri(getContext());

		final String selection = "products.catalogId=?";
		Cursor cursor = getActivity().getContentResolver().query(content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, new String[] {catalogId}, null);
		if (cursor.moveToNext()) {
			totalProduct = cursor.getCount();
		}

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		return totalProduct;
	}

	/**
	 * Keeps only the order items whose sku appears in items, copying that row's Price and
	 * OriginPrice into the order item; the first matching row wins. The result follows the order
	 * of orderItems, items without a match are dropped, and the kept objects are changed in place.
	 */
	private List<OrderItem> updateOriginPriceOrderItems(List<OrderItem> orderItems) {
		List<OrderItem> newOrderItems = new ArrayList<OrderItem>();
		for (OrderItem orderItem : orderItems) {
			for (ProductItem item : items) {
				if (orderItem.Sku.equals(item.Sku)) {
					orderItem.Price = Double.parseDouble(item.Price);
					orderItem.OriginPrice = Double.parseDouble(item.OriginPrice);
					newOrderItems.add(orderItem);
					break;
				}
			}
		}
		return newOrderItems;
	}

	/**
	 * If CartPreferences holds a different party id, the field takes it and the party status is
	 * reread. A stored value that is not a number makes parseLong throw.
	 */
	private void verifyPartyId() {
		String currentPartyId = CartPreferences.getPartyId(getActivity());
		if (!String.valueOf(partyId).equalsIgnoreCase(currentPartyId)) {
			partyId = Long.parseLong(currentPartyId);
			partyStatus = getPartyStatus();
		}
	}

	/**
	 * Sends the party and corporate ids as the PPSamplerOrderStatus message. The reply arrives in
	 * onResponse.
	 */
	private void validateSampler() {
		Party party = new Party();
		party.PartyId = String.valueOf(partyId);
		party.CorporateId = getCorporateID();
		String json = gson.toJson(party);
        MessengerTask.execute(getActivity(), this, json, "PPSamplerOrderStatus");
	}

	/**
	 * True when the party date, read by getPartyState, is today according to Utils.isEqualToday. A
	 * missing or unparsable date is used as time 0.
	 */
	private boolean validateDateParty() {
		Calendar partyDateCalendar = Calendar.getInstance();
		partyDateCalendar.setTimeInMillis(getPartyState());
		Calendar currenDateCalendar = Calendar.getInstance();
		currenDateCalendar.setTimeInMillis(new Date().getTime());
		return Utils.isEqualToday(currenDateCalendar, partyDateCalendar);
	}

	/**
	 * Reads the corporate id from the JSON in column 6 of the party row for the current subscriber
	 * and party. The last matching row wins, and the initial value is returned when no row matches
	 * or the cursor is null.
	 */
	private String getCorporateID() {
		String corporateId = "";
		String subscriberId = "";

		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			subscriberId = profile.subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
		}

		final String selection = "subscriber_id=? AND party_id=?";
		Cursor cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION,
				selection, new String[]{subscriberId, String.valueOf(partyId)}, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				PartyPojo partyData = gson.fromJson(cursor.getString(6), PartyPojo.class);
				corporateId = partyData.CorporateId;
			}
			cursor.close();
			cursor = null;
		}

		return corporateId;
	}

	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}


	/**
	 * PPSamplerOrderStatus replies go to proccessResponse. A PPVoidOrder reply ends the delete
	 * flow, so the stored order id is cleared before the fragment closes.
	 */
	@Override
	public void onResponse(String messageType, String msg) {

        if ("PPSamplerOrderStatus".equals(messageType)) {
            proccessResponse(gson.fromJson(msg, SamplerOrder.class));
        } else if ("PPVoidOrder".equals(messageType)) {
			clearOrderId();
            closeFragment(true);
        }
	}

	@Override
	public void onError(String messageType, Exception e) {

	}

	/**
	 * With no error or an empty error code: "Created" asks about the existing sampler order,
	 * "Shipped" closes the party for a host cart or checks out otherwise, and "Empty" or any other
	 * status offers to create one. A non-empty error code shows the server's message instead. A
	 * null reply does nothing.
	 */
	private void proccessResponse(SamplerOrder samplerOrder) {
		if (samplerOrder != null) {
			if (samplerOrder.Error == null || samplerOrder.Error.ErrorCode.equals("")) {
				if (samplerOrder.SamplerStatus.equals("Created")) {
					MyAlertDialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, DIALOG_UPDATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL, null, getString(R.string.party_planning_closing_sampler_order_not_shipped_dialog_message), getString(R.string.party_planning_already_created_sampler_order_button), getString(R.string.party_planning_created_sampler_order_button), null);
					dialog.toggleOrientation(LinearLayout.VERTICAL);
					showDialogOnTop(dialog);
				} else if (samplerOrder.SamplerStatus.equals("Empty")) {
					String title = getString(R.string.party_planning_created_order_sample_dialog_title);
					String message = getString(R.string.party_planning_created_order_sample_dialog_message);
					DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, DIALOG_CREATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message, getString(R.string.proceed), getString(R.string.maybe_later), null);
					showDialogOnTop(dialog);
				} else if (samplerOrder.SamplerStatus.equals("Shipped")) {
					if (isHostCart) {
						closeParty();
					} else {
						checkoutCart();
					}
				} else {
					String title = getString(R.string.party_planning_created_order_sample_dialog_title);
					String message = getString(R.string.party_planning_created_order_sample_dialog_message);
					DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, DIALOG_CREATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message, getString(R.string.proceed), getString(R.string.maybe_later), null);
					showDialogOnTop(dialog);
				}
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 1,
						MyAlertDialogFragment.ARG_DIALOG_ERROR, "Error", samplerOrder.Error.Message, getString(android.R.string.ok), null, null);
				showDialogOnTop(dialog);
			}
		}
	}

	/**
	 * notifyChange must run first, because setIndicator reads the total views and refreshViews
	 * reads the adapter count, and notifyChange sets both.
	 */
	@Override
	public void onResume() {
		super.onResume();
		notifyChange();
		setIndicator();
		showActionBar(false);
		setProfiling();
		partyStatus = getPartyStatus();
		refreshViews();
	}

	/**
	 * The profiling button shows only when profiling is available and the user is not anonymous.
	 * Without cart data or profile details it shows the default type and opens ProfilingFragment
	 * on tap; with details it shows the classification and passes taps to profilingInfoInterface.
	 */
	private void setProfiling() {
		if (Utils.hasProfiling(getActivity()) && !isUserAnonymous()) {
			if (mLayoutProfilingButton != null) {
				mLayoutProfilingButton.setVisibility(View.VISIBLE);

				CheckOutPojo dataCart = new Gson().fromJson(mCartUtils.getExtraData(cartId), CheckOutPojo.class);

				if (dataCart == null) {
					mLabProfiling.setText(R.string.profiling__default_profiling_type);
					mLabProfilingTitle.setVisibility(View.GONE);
					mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), ""));

					mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goToProfilingFragment();
						}
					});
				} else {
					profilingDetails = dataCart.profileDetails;
					if (profilingDetails == null) {
						mLabProfilingTitle.setVisibility(View.VISIBLE);
						mLabProfilingTitle.setText(R.string.profiling__profiling_title);
						mLabProfiling.setText(R.string.profiling__default_profiling_type);

						mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), ""));

						mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								goToProfilingFragment();
							}
						});
					} else {
						profilingInfoInterface.setPopupMenu(getActivity(), cartId, false);

						String classification = profilingDetails.profile.get("Classification");
						// Capitalizes the first letter, so "gold" becomes "Gold". An empty
						// classification makes substring throw.
						mLabProfiling.setText(classification.substring(0, 1).toUpperCase() + classification.substring(1));
						mLabProfilingTitle.setVisibility(View.GONE);

						if (mImgProfilingAction != null) {
							mImgProfilingAction.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_options, null));
						}

						mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), profilingDetails.profile.get("Classification")));

						mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								profilingInfoInterface.onProfilingButtonClick(v);
								addBackStack();
							}
						});
					}
				}
			}
		} else {
			if (mLayoutProfilingButton != null) {
				mLayoutProfilingButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adds the profiling screen for this cart, then registers the listener that refreshes this
	 * button when the user comes back.
	 */
	private void goToProfilingFragment() {
		ProfilingFragment profilingFragment = ProfilingFragment.newInstance(false, true, false, cartId);
		((BaseFragmentActivity) getActivity()).addFragment2(profilingFragment);
		addBackStack();
	}

	/**
	 * Registers a one-shot back-stack listener that reruns setProfiling once the stack is back to
	 * two entries and then unregisters itself. An existing listener is removed before it is added
	 * again, so it is never registered twice.
	 */
	private void addBackStack() {
		if (mOnBackStackChangedListener == null) {
			mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() == 2) {
						setProfiling();
						getFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
						mOnBackStackChangedListener = null;
					}
				}
			};
		} else {
			getFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
		}
		getFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);
	}

	/**
	 * Closing is blocked with the data-download dialog when rewards or donations are required but
	 * missing locally. Otherwise PartyClosingActivity starts with request code 1, which
	 * onActivityResult handles.
	 */
	private void closeParty() {
		final boolean rewardsRequired = getResources().getBoolean(R.bool.PP_REWARDS_REQUIRED);
		final boolean hasRewards = commonModuleManager.hasRewards();

		final boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
		final String donationsCatalogId = catalogsService.getDonationsCatalogId();
		final boolean hasDonations = containsProductInCatalog(donationsCatalogId);

		if ((rewardsRequired && !hasRewards) || (donationsRequired && !hasDonations)) {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, CLOSE_PARTY, null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		} else {
			Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
			intent.putExtra(EXTRA_PARTY_ID, partyId);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Loader 0 backs the search list. onTextSearchChanged restarts the same id with the new text.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, getProductsSearchLoader);
	}

	/**
	 * Restores the action bar hidden in onViewCreated and asks the catalog list to refresh its
	 * cart list.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		showActionBar(true);
		if (refreshListContentListener != null) {
			refreshListContentListener.refreshCartList();
		}
	}

	/**
	 * Returns column 3 of the party row, taking the last row when several match, and 0 when none
	 * match or the cursor is null.
	 */
	private int getPartyStatus() {
		int partyStatus = 0;

		final String selection = "party_id=?";
		Cursor cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION, selection, new String[]{String.valueOf(partyId)}, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				partyStatus = cursor.getInt(3);
			}
			cursor.close();
			cursor = null;
		}

		return partyStatus;
	}

	/**
	 * Returns PartyDate from the JSON in column 6 of the first matching party row, parsed as
	 * yyyy-MM-dd into epoch milliseconds at local midnight. The result is 0 when there is no row
	 * or JSON, or when the date cannot be parsed.
	 */
	private long getPartyState() {
		long creationDate = 0;

		final String selection = "party_id=?";
		Cursor cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION, selection, new String[]{String.valueOf(partyId)}, null);
		if (cursor != null) {
			String jsonData = null;
			if (cursor.moveToNext()) {
				jsonData = cursor.getString(6);
			}
			cursor.close();
			cursor = null;

			if (jsonData != null) {
				String partyDate = gson.fromJson(jsonData, PartyPojo.class).PartyDate;
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

				try {
					creationDate = format.parse(partyDate).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		return creationDate;
	}

	public void setRefreshCartsListener(RefreshCartsListener refreshCartsListener) {
		this.refreshCartsListener = refreshCartsListener;
	}

	/**
	 * Adds SendCartFragment over content_frame on the back stack, passing the cart id and name,
	 * fromCatalogs true and a sendCart value of 4.
	 */
	private void openSendCreateCart() {
		SendCartFragment sendCartFragment = new SendCartFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_CART_ID, cartId);
		bundle.putString(EXTRA_CART_NAME, cartName);
		bundle.putBoolean("fromCatalogs", true);
		bundle.putInt("sendCart", 4);
		sendCartFragment.setArguments(bundle);
		fm.beginTransaction().add(R.id.content_frame, sendCartFragment).addToBackStack(null).commit();
	}

	/**
	 * Disables checkout and re-enables it through a Handler after 1000 ms, so a second tap within
	 * that time does nothing. Then writes the current items and party id into the cart's JSON and
	 * hands off to network builder or CheckOutCartFragment, or shows the data-download dialog.
	 */
	private void checkoutCart() {
		mBtnCheckout.setEnabled(false);
		List<Setting> settings = commonModuleManager.getSettings();

		final boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
		final String donationsCatalogId = catalogsService.getDonationsCatalogId();
		final boolean hasDonations = containsProductInCatalog(donationsCatalogId);

		getResources().getBoolean(R.bool.anonymous_to_named);
		final boolean hasNB = getResources().getBoolean(R.bool.hasNetworkbuilder);

		ContentUriCarts content = new ContentUriCarts(getActivity());

		String jsonData = content.getExtraData(cartId);

		// A cart without extra data starts from an empty JSON object, and its fields are then set
		// below.
		if( jsonData == null){
			jsonData = "{}";
		}

		CheckOutPojo dataCart = gson.fromJson(jsonData, CheckOutPojo.class);

		dataCart.cartId = cartId;


		List<OrderItem> orderItems = new ArrayList<OrderItem>();
		// AutoshipCart.Items is rebuilt from the in-memory rows, so it reflects items as last read
		// and not the database.
		for (ProductItem productItem : items) {
			OrderItem orderItem = OrderItem.getOrderByObject(productItem);
			orderItems.add(orderItem);
		}

		dataCart.AutoshipCart.Items = orderItems;

		// Add partyId
		if(dataCart.partyId == null || !dataCart.partyId.equals(String.valueOf(partyId))){
			dataCart.partyId = String.valueOf(partyId);
		}

		jsonData = gson.toJson(dataCart);

		content.setExtraData(cartId, jsonData);

		// With network builder, the JSON goes into the "Session" preferences under TO_NB and
		// TO_NB_DATA. The first myorder fragment class whose name ends in ProductsFragment is then
		// created by reflection; if none matches, the last class in the array is used.
		if (hasNB) {
			Context ctx = getActivity();
			ctx.getSharedPreferences("Session", ctx.MODE_PRIVATE).edit().putBoolean("TO_NB", true).commit();
			ctx.getSharedPreferences("Session", ctx.MODE_PRIVATE).edit().putString("TO_NB_DATA", jsonData).commit();

			Bundle extra = getArguments();

			MyOrderNavegationManager enm = new MyOrderNavegationManager(ctx);
			enm.setJsonData(jsonData);
			try {
				String products_fragment_class = null;
				String[] order_fragments = getResources().getStringArray(R.array.myorder_fragments);
				for (int i = 0; i < order_fragments.length; i++) {
					products_fragment_class = order_fragments[i];
					if (products_fragment_class.endsWith("ProductsFragment")) break;
				}
				if (products_fragment_class != null) {
					// The products fragment is added only when the cart has items. enm.next may
					// swap in another fragment before it is shown.
					if (items.size() > 0) {
						Fragment fragment = (Fragment) Class.forName(products_fragment_class).newInstance();
						fragment = enm.next(fragment);
						fragment.setArguments(extra);
						((BaseFragmentActivity)ctx).addFragment(fragment);
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (settings.size() > 0 && (!donationsRequired || hasDonations)) {
			getActivity().getSharedPreferences("Session", getActivity().MODE_PRIVATE).edit().putBoolean("TO_NB", true).commit();
			getActivity().getSharedPreferences("Session", getActivity().MODE_PRIVATE).edit().putString("TO_NB_DATA", jsonData).commit();

			Bundle extras = getArguments();
			// The arguments bundle is changed in place, so these extras also stay in this
			// fragment's own arguments.
			extras.putString("extraData", jsonData);
			extras.putBoolean("extraFromCatalog", isFromCatalog);

			CheckOutCartFragment.viewCheckOutCart(getActivity(), extras, 1);
		} else {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, CLOSE_PARTY, null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mBtnCheckout.setEnabled(true);
			}
		}, 1000);
	}

	/**
	 * True when at least one product-price row has the catalog id. A null id returns false without
	 * a query.
	 */
	private boolean containsProductInCatalog(String catalogId) {
		boolean containsProduct = false;

		if (catalogId != null) {
			final String selection = "products.catalogId=?";
			Cursor cursor = getActivity().getContentResolver().query(content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, new String[]{catalogId}, null);
			if (cursor != null && cursor.moveToNext()) {
				containsProduct = true;
			}
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return containsProduct;
	}

	/**
	 * Builds an OrderItem from the first product row for the sku. An empty result gives a blank
	 * OrderItem.
	 */
	private OrderItem getProduct(String sku) {
		final String selection = "products.sku=?";
		Cursor cursor = getActivity().getContentResolver().query(content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, new String[]{sku}, null);

		OrderItem itemCatalog = new OrderItem();
		if (cursor.moveToFirst()) {
			itemCatalog = ItemCatalog.initWithAttributesByCursor(cursor, mCart);
		}

		cursor.close();
		cursor = null;
		return itemCatalog;
	}

	/**
	 * Returns column 5 of the last asset row whose assetid is the sku, or the initial value when
	 * there is none.
	 */
	private String getPathImageProduct(String sku) {
		final String selection = "assetid=?";
		Cursor cursor = getActivity().getContentResolver().query(content.getAssetUri(), AssetQuery.PROJECTION,
				selection, new String[]{sku}, null);

		String path = "";
		while (cursor.moveToNext()) {
			path = cursor.getString(5);
		}
		cursor.close();
		cursor = null;
		return path;
	}

	/**
	 * Only asks for confirmation. The deletion itself happens in onPositiveClick under
	 * DIALOG_DELETE_ORDER.
	 */
	private void deleteCart(String cartId) {
		this.deleteCartId = cartId;
		String title = null;
		String messageError = getString(R.string.stencil__catalog_delete_order);
		MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(CartFragment.this, DIALOG_DELETE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
				title, messageError, getString(android.R.string.ok), getString(android.R.string.no), null);
		showDialogOnTop(myAlertDialogFragment);
	}

	/**
	 * Removes the order id and order number from the stored JSON after a void. The update uses the
	 * cart id stored in the JSON, not the field.
	 */
	private void clearOrderId() {
		CheckOutPojo dataCart = gson.fromJson(mCartUtils.getExtraData(cartId), CheckOutPojo.class);
		if (dataCart == null) {
			return;
		}
		dataCart.Order.OrderID = null;
		dataCart.totals.initialOrderTotals.OrderNumber = null;
		String jsonData = gson.toJson(dataCart);
		CartUtils cartUtils = new CartUtils(getActivity());
		cartUtils.updateExtraData(dataCart.cartId, jsonData);
	}

	/**
	 * We delete one item from cart
	 * 
	 * @param cartId
	 * @param sku
	 * @param price
	 * @param qty
	 * @param cartTotal
	 * @return
	 */
	public String deleteCartItem(String cartId, String sku, String price, String qty, String cartTotal,
			List<ProductItem> items) {
		ContentUriCarts content = new ContentUriCarts(getActivity());

		// deleting the item
		String whereDelete = "cart_id=? AND sku=?";
		// Only the first row for the sku, ordered by _id, is targeted, so duplicate sku rows are
		// removed one per call. With no match, rowId stays -1.
		Cursor result = getActivity().getContentResolver().query(content.getCartItemsUri(),
				new String[] { "_id" }, whereDelete, new String[] { cartId, sku },
				"_id LIMIT 1");
		int rowId = -1;
		if (result.moveToNext()) {
			rowId = result.getInt(0);
		}
		result.close();

		whereDelete = "_id=?";
		getActivity().getContentResolver().delete(content.getCartItemsUri(), whereDelete, new String[] { String.valueOf(rowId) });

		// updating the cart
		String s = rest(cartTotal,mult(qty, price));
		double totalProducts = 0;
		// When items is given, the stored total is the sum over items leaving out every entry with
		// that sku, and it differs from the returned string.
		if (items != null) {
			for (ProductItem productItem : items) {
				if( !productItem.Sku.equals(sku)){
					totalProducts = totalProducts + Double.parseDouble(productItem.Price)
						* Integer.parseInt(productItem.Qty);
				}
			}
		}
		String whereUpdate = "cart_id=?";
		ContentValues values = new ContentValues();
		values.put("total", items != null ? String.valueOf(totalProducts) : s);
		content.update(values, whereUpdate, new String[] { cartId });

		return s;
	}

	/**
	 * We update the item in the cart and its total
	 * 
	 * @param cartId
	 * @param sku
	 * @param price
	 * @param qty
	 * @param cartTotal
	 * @return
	 */
	public String updateCartItem(String cartId, String sku, String price, String qty, String cartTotal,
			List<ProductItem> items) {
		ContentUriCarts content = new ContentUriCarts(getActivity());

		// updating the item
		String whereUpdateItem = "cart_id=? AND sku=?";
		ContentValues values = new ContentValues();
		// A minus sign is stripped before saving, so "-3" is stored as 3, while the sum below
		// still uses qty as passed.
		values.put("quantity", qty.replace("-", ""));
		values.put("unit_price", price);
		getActivity().getContentResolver().update(content.getCartItemsUri(), values, whereUpdateItem, new String[] { cartId,
				sku });

		// updating the cart
		String s = sum(cartTotal, mult(qty, price));
		double totalProducts = 0;
		// The stored total sums items as given. It reflects this row's new price or quantity only
		// if items holds the same object the caller changed.
		if (items != null) {
			for (ProductItem productItem : items) {
				totalProducts = totalProducts + Double.parseDouble(productItem.Price)
						* Integer.parseInt(productItem.Qty);
			}
		}
		String whereUpdate = "cart_id=?";
		ContentValues values1 = new ContentValues();
		values1.put("total", items != null ? String.valueOf(totalProducts) : s);
		content.update(values1, whereUpdate, new String[] { cartId });
		return s;
	}
	
	/**
	 * Update cart total amount value.
	 */
	public void updateTotalCarts(String cartId, String total) {
		ContentUriCarts content = new ContentUriCarts(getActivity());
		
		// updating the cart
		String whereUpdate = "cart_id=?";
		ContentValues values = new ContentValues();
		values.put("total", total);
		content.update(values, whereUpdate, new String[] { cartId });

	}

	/**
	 * Update cart total amount value.
	 * @param cartId,items
	 */
	public void updateTotalCarts(String cartId, List<ProductItem> items) {
		double totalProducts = 0;
		if (items != null) {
			for (ProductItem productItem : items) {
				totalProducts = totalProducts + Double.parseDouble(productItem.Price)
						* Integer.parseInt(productItem.Qty);
			}
		}
		updateTotalCarts(cartId, String.valueOf(totalProducts));
	}

	/**
	 * Both strings are parsed with a dot separator and added. The result has two decimals in the
	 * default locale, so it may contain a comma. A parse error is logged and leaves any value not
	 * yet parsed at 0.
	 */
	private String sum(String valueA, String valueB) {
		// Override the default decimal separator
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double valueAd = 0;
		double valueBd = 0;

		try {
			valueAd = df.parse(valueA).doubleValue();
			valueBd = df.parse(valueB).doubleValue();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return String.format(Locale.getDefault(), "%.2f", valueAd + valueBd);
	}

	/**
	 * recalculate cart total
	 */
	private void notifyChangeItemTotalGeneral() {
        ContentUriCarts content = new ContentUriCarts(getActivity());

        // Shows the stored cart total, which may be a manual override, rather than summing the
        // items again.
        double totalGerenal = content.getTotal(cartId);

		String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
        total.setText(numberParts[0]);
        cents.setText(numberParts[1]);
		editPriceTotal.setText(numberParts[0] + '.' + numberParts[1]);
        setIndicator();
    }

	/**
	 * Sets the indicator.
	 */
	private void setIndicator() {
		// A NaN margin fails both comparisons and lights yellow. Positive infinity lights green
		// and negative infinity lights red.
		double specialMarginPercentage = getSpecialMarginPercentage();

		if (specialMarginPercentage > acceptableMarginPercentage + tolerancePercentage) {
			imageRed.setImageResource(R.drawable.ic_light_red_off);
			imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
			imageGreen.setImageResource(R.drawable.ic_light_green_on);
		} else if (specialMarginPercentage < acceptableMarginPercentage - tolerancePercentage) {
			imageRed.setImageResource(R.drawable.ic_light_red_on);
			imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
			imageGreen.setImageResource(R.drawable.ic_light_green_off);
		} else {
			imageRed.setImageResource(R.drawable.ic_light_red_off);
			imageYellow.setImageResource(R.drawable.ic_light_yellow_on);
			imageGreen.setImageResource(R.drawable.ic_light_green_off);
		}
	}

	/**
	 * Gets the special margin percentage.
	 * 
	 * @return the special margin percentage
	 */
	private double getSpecialMarginPercentage() {
		double suggestedMarginTotal = 0;
		double totalModifiedPrice = 0;
		double totalSecondaryPrice = 0;

		// Rows are read from the database afresh here rather than taken from the items field.
		List<ProductItem> items = mCartUtils.getListProducts(cartId);
		for (final ProductItem productItem : items) {
			// OriginPrice is the base price and the member-price amount is the secondary price, or
			// 0 when none is found. The margin per unit is base minus secondary.
			final double basePrice = Double.parseDouble(productItem.OriginPrice);
			final double secondaryPrice = getAmountProduct(productItem.Sku);
			final double modifiedPrice = Double.parseDouble(productItem.Price);

			final double suggestedMargin = basePrice - secondaryPrice;
			suggestedMarginTotal = suggestedMarginTotal + (Integer.parseInt(productItem.Qty) * suggestedMargin);
			totalSecondaryPrice = totalSecondaryPrice + (Integer.parseInt(productItem.Qty) * secondaryPrice);
			totalModifiedPrice = totalModifiedPrice + (Integer.parseInt(productItem.Qty) * modifiedPrice);

		}

		// The shown total is rebuilt from the whole and cents views: "25" and "40" give 25.40.
		// Those views must already hold the current total, and empty text makes parseDouble throw.
		String totalNow = total.getText().toString();
		String centsNow = cents.getText().toString();
		double modifiedTotal = Double.parseDouble(totalNow + '.' + centsNow);

		double specialMarginPercentage;

		// A shown total that differs from the item sum in whole cents is the manual selling amount.
		if (Math.round(modifiedTotal * 100) != Math.round(totalModifiedPrice * 100)) {
			// The margin is the price above the member price, as a percentage of the summed
			// margin. For example, a member-price total of 80, a margin sum of 40 and a shown
			// total of 100 give (100 - 80) * 100 / 40 = 50. The margin sum and both totals are
			// multiplied by quantity. When the margin sum is 0, double division yields
			// Infinity or NaN rather than throwing.
			specialMarginPercentage = (modifiedTotal - totalSecondaryPrice) * 100 / suggestedMarginTotal;
		} else {
			specialMarginPercentage = (totalModifiedPrice - totalSecondaryPrice) * 100 / suggestedMarginTotal;
		}

		return specialMarginPercentage;
	}

	/**
	 * Gets the amount product.
	 * 
	 * @param sku
	 *            the sku of the product
	 * @return the amount product
	 */
	private double getAmountProduct(String sku) {
		final String selection = "sku=? AND priceList=?";
		Cursor cursor = getActivity().getContentResolver().query(content.getPriceUri(), PriceQuery.PROJECTION, selection, new String[]{sku, memberPrice}, null);

		String amountProduct = "";

		if (cursor != null) {
			if (cursor.moveToNext()) {
				amountProduct = cursor.getString(1);
			}
			cursor.close();
			cursor = null;
		}

		return amountProduct.length() > 0 ? Double.parseDouble(amountProduct) : 0;
	}

	public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener) {
		refreshContentListener = listener;
	}

	public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener listener) {
		refreshListContentListener = listener;
	}

	/**
	 * Of the three listeners, only the catalog content listener is called here.
	 */
	private void notifyRefresh() {
		if (refreshContentListener != null) {
			refreshContentListener.refreshCartList();
		}
		if (refreshListContentListener != null) {
		}
		if (refreshCartsListener != null) {
		}
	}

	/**
	 * Enables checkout and send when the cart has items, otherwise shows the empty bag.
	 */
	private void refreshViews() {
		// Reads the adapter count, so it has to run after notifyChange has filled the adapter.
		if (adapter.getCount() > 0) {
			mBtnCheckout.setEnabled(true);
			mImgSend.setEnabled(true);
			mImgSend.setVisibility(View.VISIBLE);
			mBagimage.setVisibility(View.INVISIBLE);
			mBagtext.setVisibility(View.INVISIBLE);
		} else {
			mBtnCheckout.setEnabled(false);
			mImgSend.setEnabled(false);
			mImgSend.setVisibility(View.GONE);
			mBagimage.setVisibility(View.VISIBLE);
			mBagtext.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds one cart row: price, quantity, a picture with an overlay for repriced items, and the
	 * row handlers for quantity, price editing, reset and quick discounts. Each handler writes
	 * through updateCartItem or deleteCartItem, then stores the cart total again and refreshes the
	 * screen.
	 */
	private class CartItemsAdapter extends ArrayAdapter<ProductItem> {

		private final LayoutInflater inflater;

		public CartItemsAdapter(Context context, int textViewResourceId, List<ProductItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View v, ViewGroup viewGroup) {
			// On first inflation each child view is cached as a tag under its own id, so a
			// recycled row skips findViewById.
			if (v == null) {
				v = inflater.inflate(R.layout.stencil__view_item, viewGroup, false);
				v.setTag(R.id.stencil__layout_parent, v.findViewById(R.id.stencil__layout_parent));
				v.setTag(R.id.layout_percentage, v.findViewById(R.id.layout_percentage));
				v.setTag(R.id.layout_percentage_1, v.findViewById(R.id.layout_percentage_1));
				v.setTag(R.id.layout_percentage_2, v.findViewById(R.id.layout_percentage_2));
				v.setTag(R.id.layout_percentage_3, v.findViewById(R.id.layout_percentage_3));
				v.setTag(R.id.layout_price, v.findViewById(R.id.layout_price));
				v.setTag(R.id.stencil__dynamic_catalog_detail_title, v.findViewById(R.id.stencil__dynamic_catalog_detail_title));
				v.setTag(R.id.stencil__dynamic_catalog_detail_image, v.findViewById(R.id.stencil__dynamic_catalog_detail_image));
				v.setTag(R.id.stencil__dynamic_catalog_detail_image_overlay, v.findViewById(R.id.stencil__dynamic_catalog_detail_image_overlay));
				v.setTag(R.id.stencil__dynamic_catalog_detail_price_title, v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title));
				v.setTag(R.id.textViewPriceViewPrice, v.findViewById(R.id.textViewPriceViewPrice));
				v.setTag(R.id.stencil__dynamic_catalog_cents, v.findViewById(R.id.stencil__dynamic_catalog_cents));
				v.setTag(R.id.stencil__dynamic_catalog_quantity, v.findViewById(R.id.stencil__dynamic_catalog_quantity));
				v.setTag(R.id.stencil__dynamic_catalog_add, v.findViewById(R.id.stencil__dynamic_catalog_add));
				v.setTag(R.id.stencil__dynamic_catalog_delete, v.findViewById(R.id.stencil__dynamic_catalog_delete));
				v.setTag(R.id.stencil__dynamic_catalog_buyer_type, v.findViewById(R.id.stencil__dynamic_catalog_buyer_type));
				v.setTag(R.id.percent_1, v.findViewById(R.id.percent_1));
				v.setTag(R.id.percent_2, v.findViewById(R.id.percent_2));
				v.setTag(R.id.percent_3, v.findViewById(R.id.percent_3));
				v.setTag(R.id.stencil__dynamic_edit_price, v.findViewById(R.id.stencil__dynamic_edit_price));
				v.setTag(R.id.stencil__dynamic_reset_price, v.findViewById(R.id.stencil__dynamic_reset_price));
				v.setTag(R.id.stencil__edit_price, v.findViewById(R.id.stencil__edit_price));
				v.setTag(R.id.stencil__dynamic_catalog_detail_sku, v.findViewById(R.id.stencil__dynamic_catalog_detail_sku));
				v.setTag(R.id.stencil__dynamic_catalog_detail_pv, v.findViewById(R.id.stencil__dynamic_catalog_detail_pv));
				v.setTag(R.id.stencil__product_detail_button, v.findViewById(R.id.stencil__product_detail_button));
			}

			ValidatorUtils.getAllPopupEditTextFromView(v);

			final LinearLayout layoutParent = (LinearLayout) v.getTag(R.id.stencil__layout_parent);
			final LinearLayout layoutPercentages = (LinearLayout) v.getTag(R.id.layout_percentage);
			RelativeLayout layoutPercentage1 = (RelativeLayout) v.getTag(R.id.layout_percentage_1);
			RelativeLayout layoutPercentage2 = (RelativeLayout) v.getTag(R.id.layout_percentage_2);
			RelativeLayout layoutPercentage3 = (RelativeLayout) v.getTag(R.id.layout_percentage_3);
			final LinearLayout layoutPrice = (LinearLayout) v.getTag(R.id.layout_price);
			final SimpleDraweeView picture = (SimpleDraweeView) v.getTag(R.id.stencil__dynamic_catalog_detail_image);

			final SimpleDraweeView picOverlay = (SimpleDraweeView) v.getTag(R.id.stencil__dynamic_catalog_detail_image_overlay);
			TextView title = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_title);
			final TextView priceTitle = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_price_title);
			final TextView priceRow = (TextView) v.getTag(R.id.textViewPriceViewPrice);
			final TextView centsRow = (TextView) v.getTag(R.id.stencil__dynamic_catalog_cents);
			final TextView qty = (TextView) v.getTag(R.id.stencil__dynamic_catalog_quantity);
			ImageView addPic = (ImageView) v.getTag(R.id.stencil__dynamic_catalog_add);
			ImageView deletePic = (ImageView) v.getTag(R.id.stencil__dynamic_catalog_delete);

			TextView sku = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_sku);
			TextView pv = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_pv);
			Button packageDetail = (Button) v.getTag(R.id.stencil__product_detail_button);

			final LinearLayout buyerTypeLinearlayout = (LinearLayout) v.getTag(R.id.stencil__dynamic_catalog_buyer_type);
			final PopupEditText editPriceText = (PopupEditText) v.getTag(R.id.stencil__edit_price);
			final TextView percentage1 = (TextView) v.getTag(R.id.percent_1);
			final TextView percentage2 = (TextView) v.getTag(R.id.percent_2);
			final TextView percentage3 = (TextView) v.getTag(R.id.percent_3);
			// The three discount buttons show the first three configured percentages with a
			// leading percent sign.
			percentage1.setText("%" + percentages[0]);
			percentage2.setText("%" + percentages[1]);
			percentage3.setText("%" + percentages[2]);

			// Binding data
			final ProductItem item = getItem(position);
			priceTitle.setText(item.currency);

			// Items with AdditionalData are packages. Their add icon is hidden and a detail button
			// opens PackageDialogActivity with the contents.
			if (item.AdditionalData != null && item.AdditionalData.size() > 0) {
				addPic.setVisibility(View.GONE);
				title.setLines(1);
				packageDetail.setVisibility(View.VISIBLE);
				packageDetail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("Variant", "Package detail");
						Intent intent = new Intent(getContext(), PackageDialogActivity.class);
						intent.putExtra("items", item.AdditionalData);
						intent.putExtra("title", item.Description);
						startActivity(intent);
					}
				});
			} else {
				addPic.setVisibility(View.VISIBLE);
				title.setLines(2);
				packageDetail.setVisibility(View.GONE);
			}

			final ImageView editPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_edit_price);
			final ImageView resetPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_reset_price);

			// The pv view shows only on the host cart.
			if (!isHostCart) {
				pv.setVisibility(View.GONE);
			} else {
				pv.setVisibility(View.VISIBLE);
			}

			if (hideEditPrice) {
				editPriceImage.setVisibility(View.GONE);
				resetPriceImage.setVisibility(View.GONE);
			} else {
				// A price counts as edited when its string differs from OriginPrice, so "10" and
				// "10.0" count as different.
				if (isTablet()) {
					if (item.Price.equals(item.OriginPrice)) {
						editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
					} else {
						editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
					}
					resetPriceImage.setVisibility(View.VISIBLE);
				} else {
					if (item.Price.equals(item.OriginPrice)) {
						editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
						editPriceImage.setVisibility(View.VISIBLE);
						resetPriceImage.setVisibility(View.GONE);
					} else {
						editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
						editPriceImage.setVisibility(View.GONE);
						resetPriceImage.setVisibility(View.VISIBLE);
						resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
					}
				}
			}

			final String priceValue;
			final String centsValue;

			final String[] numberParts = NumberUtils.getDecimalNumberParts(item.Price);

			if (hideDiscriminators) {
				buyerTypeLinearlayout.setVisibility(View.INVISIBLE);
			} else {
				CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, item.customerType);
			}

			sku.setText(application.getResources().getString(R.string.stencil_item_sku, item.Sku));
			priceValue = numberParts[0];
			centsValue = numberParts[1];

			// Pictures load from local files. For a repriced item an overlay image taken from the
			// settings is drawn when one exists; otherwise the overlay is cleared.
			if (item.Path != null && !item.Path.isEmpty()) {
				String path = item.Path;
				Uri uri = Uri.fromFile(new File(path));
				picture.setImageURI(uri);
				if (!item.OriginPrice.equals(item.Price)) {
					String newImageSKU = commonModuleManager.getImageFromSettings(item.Sku);
					if(newImageSKU != null) {
						Uri uriOverlay = Uri.fromFile(new File(newImageSKU));
						picOverlay.setImageURI(uriOverlay);
					}
				} else {
					picOverlay.setImageURI("");
				}
			} else {
				picture.setImageURI("");
				picOverlay.setImageURI("");
			}

			title.setText(Html.fromHtml(item.Description));

			if (hidePriceCatalog) {
				priceTitle.setVisibility(View.GONE);
				priceRow.setVisibility(View.GONE);
				centsRow.setVisibility(View.GONE);
			} else {
				priceTitle.setVisibility(View.VISIBLE);
				priceRow.setVisibility(View.VISIBLE);
				centsRow.setVisibility(View.VISIBLE);
				priceRow.setText(priceValue);
				centsRow.setText(centsValue);
				editPriceText.setText(priceValue + '.' + centsValue);
			}

			// Quantity is shown with at least two digits, so 3 becomes "03".
			qty.setText(String.format("%02d", Integer.parseInt(item.Qty)));

			// Before product details open, the cart is reloaded and the total's edit icon reset.
			// Tablets get ProductDetailActivity with a selection that lists each cart item's sku
			// and catalog; phones get NewShoppingExperienceActivity over the cart's order items at
			// this position.
			layoutParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
					notifyChange();
					notifyRefresh();
					setIndicator();


					String productSelection =  "prices_lists.priceList=? AND (";
					final ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
					for (final ProductItem productItem : items) {
						productSelection +=  "(products.sku='" + productItem.Sku + "' AND products.catalogId='" + productItem.catalogId + "') OR";
						orderItems.add(OrderItem.getOrderByObject(productItem));
					}

					// Drops the trailing "OR" of the last clause before the closing parenthesis is
					// added.
					productSelection = productSelection.substring(0, productSelection.length() - 2);
					productSelection += ")";

					Intent intent;
					if (isTablet()) {
						intent = new Intent(getActivity(), ProductDetailActivity.class);
						Bundle args = new Bundle();
						args.putBoolean("hidePrice", hidePriceCatalog);
						args.putString("catalogId", mCart.getCatalogId());
						args.putBoolean("bookresources", false);
						args.putBoolean("fromCatalog", false);
						args.putBoolean("isActivePurchase", true);
						OrderItem  lItemCatalog = getProduct(item.Sku);
						lItemCatalog.Path = item.drawablePathLarge;
						args.putSerializable("name", lItemCatalog);
						args.putInt("position", position);
						args.putString("selection", productSelection);
						args.putStringArray("selection_args", new String[]{"Base"});
						args.putParcelable("uri", content.getProductPriceUri());
						args.putStringArray("projection", ProductsQuery.PROJECTION);
						args.putString("sort", "products.name ASC");
						intent.putExtras(args);
					} else {
						intent = NewShoppingExperienceActivity.startFromProductList(getActivity(), orderItems, position);
						intent.putExtra("hidePrice", hidePriceCatalog);
						intent.putExtra("catalogId", mCart.getCatalogId());
					}

					startActivity(intent);
				}
			});

			// With price editing on, a long press shows the discount buttons, and on phones the
			// picture is hidden while they are shown.
			if (!hideEditPrice) {
				layoutParent.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						layoutPercentages.setVisibility(View.VISIBLE);

						if (!isTablet()) {
							picture.setVisibility(View.GONE);
						}
						return true;
					}
				});
			}

			addPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
					// The quantity is changed on the shared item object first, so the view and the
					// write below use the same value.
					item.Qty = String.valueOf(Integer.parseInt(item.Qty) + 1);
					qty.setText(String.format("%02d", Integer.parseInt(item.Qty)));
					// The stored total is then re-summed from the database rows, as items may
					// hold other objects than this row's item.
					updateCartItem(cartId, item.Sku, item.Price, item.Qty, "0", items);
					updateTotalCarts(cartId, mCartUtils.getListProducts(cartId));
					notifyChange();
					notifyRefresh();
					refreshViews();
				}
			});

			deletePic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
					// Reaching 0 deletes the line instead of saving a zero quantity. The stored
					// total is then re-summed from the remaining database rows.
					item.Qty = String.valueOf(Integer.parseInt(item.Qty) - 1);
					qty.setText(String.format("%02d", Integer.parseInt(item.Qty)));

					if (Integer.parseInt(item.Qty) == 0) {
						// deleteCartItem is passed qty "1" and cartTotal "0", and its returned
						// string is not used here.
						deleteCartItem(cartId, item.Sku, item.Price, "1", "0", items);
					} else {
						updateCartItem(cartId, item.Sku, item.Price, item.Qty, "0", items);
					}
					updateTotalCarts(cartId, mCartUtils.getListProducts(cartId));
					notifyChange();
					notifyRefresh();
					refreshViews();
				}
			});

			// Opens this row's price editor the same way the total editor opens: any open editor
			// is restored first, and the discount buttons are hidden if they are showing.
			editPriceImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (editTextSelected != null) {
						editTextSelected.setVisibility(View.GONE);
						priceLayoutSelected.setVisibility(View.VISIBLE);
						priceViewSelected.setVisibility(View.VISIBLE);
					}

					editTextSelected = editPriceText;
					priceLayoutSelected = layoutPrice;
					priceViewSelected = priceTitle;

					layoutPrice.setVisibility(View.GONE);
					priceTitle.setVisibility(View.INVISIBLE);
					editPriceText.setVisibility(View.VISIBLE);
					editPriceText.setText(priceValue + '.' + centsValue);
					editPriceText.requestFocus();

					showKeyboard();

					if (layoutPercentages.isShown()) {
						layoutPercentages.setVisibility(View.GONE);
						picture.setVisibility(View.VISIBLE);
					}
				}
			});

			// Restores OriginPrice and saves it. updateTotalCarts with the reread rows then
			// overwrites any manual cart total with the new item sum.
			resetPriceImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					editPriceImage.setImageResource(R.drawable.ic_edit_price_off);

					if (!isTablet()) {
						editPriceImage.setVisibility(View.VISIBLE);
						resetPriceImage.setVisibility(View.GONE);
					}

					item.Price = item.OriginPrice;
					String[] numberParts = NumberUtils.getDecimalNumberParts(item.OriginPrice);

					updateCartItem(cartId, item.Sku, item.OriginPrice, item.Qty, "0", items);

					final String priceValue = numberParts[0];
					final String centsValue = numberParts[1];
					priceRow.setText(priceValue);
					centsRow.setText(centsValue);
					editPriceText.setText(priceValue + '.' + centsValue);

					items = mCartUtils.getListProducts(cartId);
					updateTotalCarts(cartId, items);

					notifyChangeItemTotalGeneral();
					notifyRefresh();
					setIndicator();
				}
			});
			// Quick discount from OriginPrice: with OriginPrice 20 and percentages[0] "10", the
			// new price is 20 - 0.10 x 20 = 18.0. The price is saved to the database, and
			// item.Price in memory is left as it was.
			layoutPercentage1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					double priceCalculate = Double.parseDouble(item.OriginPrice);
					priceCalculate = priceCalculate - (Double.parseDouble(percentages[0]) / 100) * priceCalculate;
					updateCartItem(cartId, item.Sku, String.valueOf(priceCalculate), item.Qty, "0", items);
					final String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
					final String priceValue = numberParts[0];
					final String centsValue = numberParts[1];
					priceRow.setText(priceValue);
					centsRow.setText(centsValue);
					editPriceText.setText(priceValue + '.' + centsValue);
					layoutPercentages.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
					items = mCartUtils.getListProducts(cartId);
					updateTotalCarts(cartId, items);
					notifyChange();
					setIndicator();
				}
			});

			// Same as the first button, using percentages[1].
			layoutPercentage2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					double priceCalculate = Double.parseDouble(item.OriginPrice);
					priceCalculate = priceCalculate - (Double.parseDouble(percentages[1]) / 100) * priceCalculate;
					updateCartItem(cartId, item.Sku, String.valueOf(priceCalculate), item.Qty, "0", items);
					final String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
					final String priceValue = numberParts[0];
					final String centsValue = numberParts[1];
					priceRow.setText(priceValue);
					centsRow.setText(centsValue);
					editPriceText.setText(priceValue + '.' + centsValue);
					layoutPercentages.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
					items = mCartUtils.getListProducts(cartId);
					updateTotalCarts(cartId, items);
					notifyChange();
					setIndicator();
				}
			});

			// Same as the first button, using percentages[2].
			layoutPercentage3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					double priceCalculate = Double.parseDouble(item.OriginPrice);
					priceCalculate = priceCalculate - (Double.parseDouble(percentages[2]) / 100) * priceCalculate;
					updateCartItem(cartId, item.Sku, String.valueOf(priceCalculate), item.Qty, "0", items);
					final String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
					final String priceValue = numberParts[0];
					final String centsValue = numberParts[1];
					priceRow.setText(priceValue);
					centsRow.setText(centsValue);
					editPriceText.setText(priceValue + '.' + centsValue);
					layoutPercentages.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
					items = mCartUtils.getListProducts(cartId);
					updateTotalCarts(cartId, items);
					notifyChange();
					setIndicator();
				}
			});

			// On Done, a positive entry whose parts equal OriginPrice resets to it, another
			// positive entry becomes the new price, and an empty or non-positive entry falls back
			// to OriginPrice. The price is saved, the total stored again from the reread rows, and
			// the indicator updated.
			editPriceText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						Utils.hideKeyboard(editPriceText);
						hideKeyboard(editPriceText);
						layoutPrice.setVisibility(View.VISIBLE);
						priceTitle.setVisibility(View.VISIBLE);
						editPriceText.setVisibility(View.GONE);
						if (!picture.isShown()) {
							picture.setVisibility(View.VISIBLE);
						}

						String newPrice = editPriceText.getText().toString();

						String[] numberParts;

						if (newPrice.length() > 0) {
							numberParts = NumberUtils.getDecimalNumberParts(newPrice);

							if (NumberUtils.isPositive(numberParts)) {
								if (NumberUtils.equals(numberParts, NumberUtils.getDecimalNumberParts(item.OriginPrice))) {
									editPriceImage.setImageResource(R.drawable.ic_edit_price_off);

									if (!isTablet()) {
										editPriceImage.setVisibility(View.VISIBLE);
									}

									item.Price = item.OriginPrice;

								} else {
									editPriceImage.setImageResource(R.drawable.ic_edit_price_on);

									if (!isTablet()) {
										editPriceImage.setVisibility(View.GONE);
										resetPriceImage.setVisibility(View.VISIBLE);
										resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
									}

									item.Price = newPrice;
								}
							} else {
								numberParts = NumberUtils.getDecimalNumberParts(item.OriginPrice);
								editPriceImage.setImageResource(R.drawable.ic_edit_price_off);

								if (!isTablet()) {
									editPriceImage.setVisibility(View.VISIBLE);
								}

								item.Price = item.OriginPrice;
							}
							updateCartItem(cartId, item.Sku, item.Price, item.Qty, "0", items);
						} else {
							editPriceImage.setImageResource(R.drawable.ic_edit_price_off);

							if (!isTablet()) {
								editPriceImage.setVisibility(View.VISIBLE);
							}

							item.Price = item.OriginPrice;
							numberParts = NumberUtils.getDecimalNumberParts(item.OriginPrice);
							updateCartItem(cartId, item.Sku, item.OriginPrice, item.Qty, "0", items);
						}
						final String priceValue = numberParts[0];
						final String centsValue = numberParts[1];
						priceRow.setText(priceValue);
						centsRow.setText(centsValue);
						final String editPrice = priceValue + '.' + centsValue;
						editPriceText.setText(editPrice);
						items = mCartUtils.getListProducts(cartId);
						updateTotalCarts(cartId, items);
						notifyChangeItemTotalGeneral();
						notifyRefresh();
						setIndicator();
					}
					return false;
				}
			});
			return v;
		}
	}

	/**
	 * We read products from DB and we display them in order to show it in the
	 * listview.
	 */
	private void notifyChange() {

		items = mCartUtils.getListProducts(cartId);
		// Without extra data for the cart nothing else runs, so the adapter, title and totals keep
		// their old values while items is still replaced.
		CheckOutPojo dataCart = new Gson().fromJson(mCartUtils.getExtraData(cartId), CheckOutPojo.class);

		if (dataCart != null) {
			List<ProductItem> producItems = new ArrayList<ProductItem>();
			List<OrderItem> pojoItems = dataCart.Items;
			double totalProducts = 0;
			int totalItems = 0;
			List<OrderItem> orderItems = new ArrayList<OrderItem>();


			int pos = 0;
			String currency = authenticatorService.getCurrencyCode();
			for (final ProductItem productItem : items) {
				OrderItem orderItem = OrderItem.getOrderByObject(productItem);

				// Each JSON entry with the row's sku is applied in turn. AdditionalData is first
				// taken from the entry at the row's own position, so the JSON list needs at least
				// as many entries as there are rows or get throws; the matching entry is the
				// fallback.
				for (OrderItem pojoItem : pojoItems ) {
					if (orderItem.Sku.equals(pojoItem.Sku)) {
						orderItem.AdditionalData = pojoItems.get(pos).AdditionalData;
						productItem.AdditionalData = pojoItems.get(pos).AdditionalData;

						if (orderItem.AdditionalData == null) {
							orderItem.AdditionalData = pojoItem.AdditionalData;
							productItem.AdditionalData = pojoItem.AdditionalData;
						}

						// A zero OriginPrice on the order item is filled with the JSON entry's
						// Price.
						if (orderItem.OriginPrice == 0) {
							orderItem.OriginPrice = pojoItem.Price;
						}

						orderItem.overridePrice = pojoItem.overridePrice;
						productItem.overridePrice = pojoItem.overridePrice;
						productItem.currency = currency;
					}
				}
				producItems.add(productItem);
				orderItems.add(orderItem);
				totalItems = totalItems + Integer.parseInt(productItem.Qty);
				totalProducts = totalProducts + Double.parseDouble(productItem.Price)
						* Integer.parseInt(productItem.Qty);
				pos++;
			}

			adapter.clear();
			adapter.addAll(producItems);
			adapter.notifyDataSetChanged();
			// The cart name is cut before the first dash and trimmed. For example, "Party A - Host"
			// (dash at 8) becomes "Party A". The field itself is overwritten, and a dash at index 0
			// is left alone.
			int index = cartName.indexOf("-");
			// On tablets the title holds the name and the item count. On phones the title holds
			// the name, the subtitle holds the count, and checkout is enabled only when the count
			// is above zero.
			if (index > 0) {
				cartName = cartName.substring(0, index).trim();
			}

			if (isTablet()) {
				titleTv.setText(getResources().getString(R.string.stencil__catalog_dimamic_title, cartName, totalItems));
			} else {
				if (totalItems > 0) {
					emptyListLayout.setVisibility(View.GONE);
					cartItemsList.setVisibility(View.VISIBLE);
					mBtnCheckout.setEnabled(true);
				} else {
					emptyListLayout.setVisibility(View.GONE);
					cartItemsList.setVisibility(View.VISIBLE);
					mBtnCheckout.setEnabled(false);
				}
				titleTv.setText(cartName);
				if (subTitleTv != null) {
					subTitleTv.setText(getResources().getString(R.string.stencil__catalog_list_item, String.valueOf(totalItems)));
					subTitleTv.setVisibility(View.VISIBLE);
				}
			}

			ContentUriCarts content = new ContentUriCarts(getActivity());
			double totalGerenal = content.getTotal(cartId);

			final String[] numberParts;
			// The stored total is shown when it is positive and differs from the sum; otherwise
			// the sum is shown. A stored 90 against a sum of 100 shows 90, and a stored 0 shows
			// 100.
			if (totalGerenal > 0 && totalGerenal != totalProducts) {
				numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
			} else {
				numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalProducts));
			}

			if (!hideEditPrice) {
				// The icon compares the stored total with the item sum in whole cents. Any
				// difference, including a stored 0 against a non-zero sum, shows the "edited" state
				// and the reset button.
				if (Math.round(totalGerenal * 100) == Math.round(totalProducts * 100)) {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
					imageEditPriceTotal.setVisibility(View.VISIBLE);
					imageResetPriceTotal.setVisibility(View.GONE);

				} else {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
					imageEditPriceTotal.setVisibility(View.GONE);
					imageResetPriceTotal.setVisibility(View.VISIBLE);
				}
			}

			total.setText(numberParts[0]);
			cents.setText(numberParts[1]);
			editPriceTotal.setText(numberParts[0] + '.' + numberParts[1]);

			// The merged items and the stored total are written back into Items, Order.OrderItems
			// and the subtotal of the JSON, and into the total column.
			ContentValues valuesDataExtra = new ContentValues();
			if (dataCart != null) {
				dataCart.Items = orderItems;
				dataCart.Order.OrderItems = orderItems;
				dataCart.totals.subtotal = totalGerenal;
				String data = new Gson().toJson(dataCart);
				valuesDataExtra.put("extra_data", data);
				valuesDataExtra.put("total", totalGerenal);
				content.updateByCartId(valuesDataExtra, cartId);
			}
		}
	}

	/**
	 * Before the back stack is popped, the stored order items are filtered and repriced against
	 * items. onReloadData(null) fires only when close is false; every call in this class passes
	 * true.
	 */
	public void closeFragment(boolean close) {
		final String jsonData = mCartUtils.getExtraData(cartId);
		CheckOutPojo dataCart = gson.fromJson(jsonData, CheckOutPojo.class);
		if (dataCart != null) {
			ContentUriCarts content = new ContentUriCarts(getActivity());
			ContentValues valuesDataExtra = new ContentValues();
			dataCart.Order.OrderItems = updateOriginPriceOrderItems(dataCart.Order.OrderItems);
			String data = gson.toJson(dataCart);
			valuesDataExtra.put("extra_data", data);
			content.update(valuesDataExtra, "cart_id=?", new String[] { cartId });
		}

		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStack();
		if (onReloadDataListener != null && !close) {
			onReloadDataListener.onReloadData(null);
		}
	}

	/**
	 * Restarting loader 0 makes onCreateLoader read the new mSearchTemp.
	 */
	@Override
	public void onTextSearchChanged(String search) {
		mSearchTemp = search;
		getLoaderManager().restartLoader(0, null, getProductsSearchLoader);
	}

	/**
	 * Shows the search results only while the search view is expanded.
	 */
	@Override
	public void onCollapsedChanged(boolean collapsed) {
		int i = collapsed ? View.GONE : View.VISIBLE;
		mContentSearch.setVisibility(i);
	}

	public interface RefreshCartsListener {
		public void refreshCartList();
	}

	@Override
	public void onStop() {
		// The action bar comes back here only for the DYNAMIC_CATALOG type. onDestroyView shows it
		// in all cases.
		if (typeDynamicCatalog == DYNAMIC_CATALOG) {
			showActionBar(true);
		}
		super.onStop();
	}

	@Override
	public void showActionBar(boolean isVisible) {
		if (isVisible) {
			ActionBarCustomizationUtil.showActionBar(getActivity());
		} else {
			ActionBarCustomizationUtil.hideActionBar(getActivity());
		}

	}

	/**
	 * Parses like sum and returns valueA minus valueB with two decimals in the default locale.
	 */
	private String rest(String valueA, String valueB) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double valueAd = 0;
		double valueBd = 0;

		try {
			valueAd = df.parse(valueA).doubleValue();
			valueBd = df.parse(valueB).doubleValue();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return String.format(Locale.getDefault(), "%.2f", (valueAd - valueBd));
	}

	/**
	 * Multiplies and formats with two decimals in the default locale. If the result holds more
	 * than one comma, it is cut after the first comma plus one character, so "1,2,3" becomes
	 * "1,2".
	 */
	private String mult(String valueA, String valueB) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double valueAd = 0;
		double valueBd = 0;

		try {
			valueAd = df.parse(valueA).doubleValue();
			valueBd = df.parse(valueB).doubleValue();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		String mult = String.format(Locale.getDefault(), "%.2f", valueAd * valueBd);
		if (countDecimal(mult) > 1) {
			int index = mult.indexOf(",");
			if (index > 0) {
				mult = mult.substring(0, index + 2);
			}
		}
		return mult;
	}

	/**
	 * Counts the commas in the string. mult uses the count to decide whether to cut its result.
	 */
	private int countDecimal(String mult) {
		int counter = 0;
		for (int i = 0; i < mult.length(); i++) {
			if (mult.charAt(i) == ',') {
				counter++;
			}
		}
		return counter;
	}

	private void hideKeyboard(PopupEditText editText) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * SHOW_FORCED toggles the soft keyboard rather than only showing it.
	 */
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					// When the closing screen reports partyClosed, the catalog is refreshed and
					// the cart closes.
					boolean partyClosed = data.getBooleanExtra("partyClosed", false);
					if (partyClosed) {
						notifyRefresh();
						closeFragment(true);
					}
				}
				break;
			// REQUEST_VARIANTS matches the request in onFragmentInteraction. The variant screen
			// answers with RESULT_FIRST_USER, not RESULT_OK.
			case VariantDialogActivity.REQUEST_VARIANTS:
				if (resultCode == Activity.RESULT_FIRST_USER) {
					// The chosen variant is added to the cart as in the no-variant path of
					// onFragmentInteraction, and the search view is collapsed.
					OrderItem itemCatalog = (OrderItem) data.getParcelableExtra("variants");
					mCartUtils.addItemCart(itemCatalog);
					notifyChange();
					mSearchView.updateViewsVisibility(true);
					Utils.hideKeyboard(mSearchView);
					mBtnCheckout.setEnabled(true);
				}
				break;
		}
	}

	/**
	 * Feeds the search list. With no search text, a catalog-id filter is used instead of the name
	 * and sku search.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> getProductsSearchLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			final String selection;
			final CursorLoader cursorLoader;

			if (mSearchTemp == null || mSearchTemp.isEmpty()) {
				selection = "products.catalogId=?";
				cursorLoader = new CursorLoader(getActivity(), content.getProductPriceUri(),
						ProductsQuery.PROJECTION, selection, new String[]{""}, null);
			} else {
				// the search text goes in as a bound argument
				selection = "(products.name like ? OR products.sku like ?) AND prices_lists.priceList=?";
				// Matches the text anywhere in the name or sku within the Base price list, so
				// "tea" becomes "%tea%".
				final String searchPattern = "%" + mSearchTemp + "%";
				cursorLoader = new CursorLoader(getActivity(), content.getProductPriceUri(),
						ProductsQuery.PROJECTION, selection, new String[]{searchPattern, searchPattern, "Base"}, null);
			}

			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			mSearchProductsAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mSearchProductsAdapter.swapCursor(null);
		}
	};

	/**
	 * Starts the sampler order screen for this party. It is reached from the create dialog's
	 * positive button and the update dialog's second button.
	 */
	private void createSamplerOrder() {
		Intent intent = new Intent(getActivity(), PartySamplerOrderActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("partyId", partyId);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Opens the party editor over content_frame in detail mode. Saving sets partyStatus to 1, so
	 * checkout skips the unsynchronized-party dialog until onResume reads the status again.
	 */
	private void detailsParty() {
		CreatePartyFragment newPartyFragment = new CreatePartyFragment();
		newPartyFragment.setOnSavePartyListener(new CreatePartyFragment.OnSavePartyListener() {
			@Override
			public void onSaveParty() {
				partyStatus = 1;
			}
		});

		Bundle extra = new Bundle();
		extra.putBoolean("fromParty", true);
		extra.putBoolean("fromPartyCatalog", true);
		extra.putString("partyId", String.valueOf(partyId));
		extra.putBoolean("detail", true);
		newPartyFragment.setArguments(extra);
		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out).add(R.id.content_frame, newPartyFragment ).addToBackStack(null).commit();

	}

	/**
	 * Shared by the close icon and the start-shopping button: it refreshes the cart list, clears
	 * the temp cart's refresh flag and closes.
	 */
	private View.OnClickListener closeFragmentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (refreshCartsListener != null) {
				refreshCartsListener.refreshCartList();
			}
			if (mTempCart != null) {
				mTempCart.setRefreshCart(false);
			}
			closeFragment(true);
		}
	};

	/**
	 * Items with variants open VariantDialogActivity with a member type: FIXED_PRICE_LIST when
	 * set, else "Promoter" for signed-in users, else "Base". The result comes back in
	 * onActivityResult. Items without variants are added at once.
	 */
	private void onFragmentInteraction(OrderItem itemCatalog) {
		Intent intent = new Intent(getActivity(), VariantDialogActivity.class);
		intent.putExtras(getArguments());
		itemCatalog.cartId = mCart.getCartId();
		itemCatalog.totalCart = mCart.getCartTotalAmount();
		if (itemCatalog.hasVariants()) {
			intent.putExtra("max_steps", itemCatalog.variantsCount);
			intent.putExtra("item_catalog", itemCatalog);

			String priceList = getString(R.string.FIXED_PRICE_LIST);

			if (!priceList.isEmpty()) {
				intent.putExtra("member_type", priceList);
			} else if (!authenticatorService.isAnonymousUser()) {
				intent.putExtra("member_type", "Promoter");
			} else {
				intent.putExtra("member_type", "Base");
			}

			startActivityForResult(intent, VariantDialogActivity.REQUEST_VARIANTS);
		} else {
			mCartUtils.addItemCart(itemCatalog);
			notifyChange();
			mSearchView.updateViewsVisibility(true);
			Utils.hideKeyboard(mSearchView);
			mBtnCheckout.setEnabled(true);
		}
	}

	/**
	 * Each bind builds an OrderItem from the cursor row and adds its catalog name. A tap then adds
	 * that item through onFragmentInteraction.
	 */
	private class ProductsSearchAdapter extends CursorAdapter {

		public ProductsSearchAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context arg1, Cursor cursor) {
			final ProductSearchItemView v = (ProductSearchItemView) view;

			final OrderItem itemCatalog = ItemCatalog.initWithAttributesByCursor(cursor, mCart);

			ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());

			itemCatalog.assetName = contentUriCarts.getCatalogNameById(itemCatalog.catalogId);

			v.set(itemCatalog, hidePriceCatalog);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFragmentInteraction(itemCatalog);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup arg2) {
			final ProductSearchItemView view = new ProductSearchItemView(context);
			return view;
		}
	}
}
