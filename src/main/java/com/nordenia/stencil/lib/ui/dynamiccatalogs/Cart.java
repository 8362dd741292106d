/*
 * Tracks which party and cart the signed-in buyer is using, and shows that choice either as a list
 * of cart rows or as a compact pocket bar with parties, orders and cart tabs. Constructors take
 * the party id from the caller or CartPreferences, fall back to the single-orders party "0" when
 * the party is closed, and register a receiver for "Payment" broadcasts that unregister must later
 * remove. Callers then supply the MobileLibraryManager, which inserts the single-orders party row,
 * plus the BaseFragment and listeners, and run getCartsLoaderCallback through a LoaderManager. Its
 * results set the selection, the displayed cart and, through mParty, the parties loader. The
 * selection lives in mCartId, mCartTotalAmount, cartSelected and tempView, and the cart id is
 * copied into CartPreferences so later instances start from it.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.CartView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Works in two layouts: with a LinearLayout of cart rows (mLinearCartsProducts) or with a
 * RelativeLayout pocket bar (mRelativeContainer). Which constructor ran decides which of these
 * fields is non-null, and the loader callbacks branch on that.
 */
public class Cart{
	/**
	 * Party the carts belong to; "0" is the single-orders party row that createSingleOrder
	 * inserts, and it is used whenever no open party applies.
	 */
	public  String mPartyId;
	public String mCatalogId;
	public  String currency;
	public int mPartyState;
	/**
	 * Currently selected cart id, mirrored to CartPreferences as the order id; reset leaves it as
	 * an empty string rather than null.
	 */
	private String mCartId;
	private String mCartTotalAmount;
	private Party mParty;
	public FragmentManager mFragmentManager;

	//id Widgets from Container
	private LinearLayout mLinearCartsProducts;
	private LinearLayout mLinearCartSelected;
	private RelativeLayout mRelativeContainer;


	/**
	 * Holds only the "Payment" action, added by each registering constructor before receiver is
	 * registered.
	 */
	IntentFilter filter = new IntentFilter();
	/**
	 * Set by addNewCart in list mode so that the next carts load auto-selects a row, then cleared
	 * once that selection is made.
	 */
	boolean addItemNewCart = false;
	private FragmentActivity mFragmentActivity;
	private MobileLibraryManager mMobileLibraryManager;
	private Cursor mCursorCarts;
	private Cursor mCursorParties;
	public static final String SINLGE_ORDER_ID = "0";
	private boolean mHidePriceCatalog = false;
	public CartUtils mCartUtils;
	private boolean mIsTablet = false;
	private boolean mIsRefreshCart = false;

	private BaseFragment mBaseFragment;
	private boolean mShowActionBar = false;
	private boolean mStatusParty = false;
	/**
	 * Passed to CartFragment as "type"; 0 also selects the "Promoter" member type in
	 * openCart(String, String, String), any other value selects "Customer".
	 */
	private int TYPE_CATALOG = 0;
	private boolean isAnonymous = false; 
	private boolean hasNetworkBuilder = false;
	/**
	 * Index of the highlighted row in the cart list, or -1 when none is selected.
	 */
	private int cartSelected = -1;
	/**
	 * The row view currently highlighted, so the next selection can un-highlight it.
	 */
	private View tempView;
	private DynamicCatalogListFragment.RefreshCartListContentListener mRefreshCartsListListener;
	/**
	 * Static, so the value is shared by every Cart instance; each pocket-bar tap sets it to false.
	 */
	public static boolean mFromMenu = false;
	/**
	 * These values match the tab indices used by setTabSelected: 0 is parties, 1 is orders, 2 is
	 * cart.
	 */
	public static final int FRAG_PARTIES = 0;
	public static final int FRAG_ORDERS = 1;
	public static final int FRAG_CART =2;
	/**
	 * Static flag shared across instances: when set, openFragment shows the orders fragment
	 * through handler instead, and the carts loader switches to tab 1 once a cart id exists.
	 */
	public static boolean isShowCarts = false;
	//Services 
	private DynamicCatalogService mDynamicCatalogService;
	private OnReloadDataListener onReloadDataListener;
	private OnCreateCartListener onCreateCartListener;
	public CartItem mCartItemSelected;
	private OrderItem mItemCatalog;
	public Cart() {}

	/**
	 * Minimal form that only holds the activity and its fragment manager; it registers no receiver
	 * and resolves no party.
	 */
	public Cart(FragmentActivity activity) {
		mFragmentActivity  = activity;
		mFragmentManager = activity.getSupportFragmentManager();
	}

	/**
	 * List-mode constructor. When a party id is passed and no order id is saved, that party is
	 * used and a fresh CartView is selected at index 0. Otherwise the party comes from
	 * CartPreferences when Utils.hasPP is true, or is "0". A party whose stored state is 3 is
	 * swapped for "0". The "Payment" receiver registered at the end must be released with
	 * unregister.
	 */
	public Cart(FragmentActivity activity, LinearLayout linearLayout,String partyId){
		mFragmentActivity = activity;
		mLinearCartsProducts = linearLayout;
		mFragmentManager = activity.getSupportFragmentManager();
		mCartId = CartPreferences.getOrderId(mFragmentActivity);

		if(partyId != null && mCartId == null){
			mPartyId = partyId;
			CartView view = new CartView(activity);
			// cartSelected starts at -1, so index 0 takes the selecting branch, which copies the
			// view's tags into mCartId and mCartTotalAmount and saves the id.
			cartSelected(view,0);

		}else{
			if(Utils.hasPP(mFragmentActivity))
				mPartyId = CartPreferences.getPartyId(mFragmentActivity);
			else 
				mPartyId = "0";
		}
		if(isClosedParty(mPartyId)){
			mPartyId = "0";
		}
		mPartyState = CartPreferences.getPartyState(mFragmentActivity);
		mCartUtils = new CartUtils(activity);
		filter.addAction("Payment");
		activity.registerReceiver(receiver, filter);
	}
	/**
	 * Same as the list-mode constructor above, but also records whether the buyer is anonymous.
	 * That flag changes the carts query, the order id that reset saves, and the behaviour of the
	 * pocket bar.
	 */
	public Cart(FragmentActivity activity, LinearLayout linearLayout,String partyId,boolean isAnonymous){
		mFragmentActivity = activity;
		mLinearCartsProducts = linearLayout;
		this.isAnonymous = isAnonymous;
		mFragmentManager = activity.getSupportFragmentManager();
		mCartId = CartPreferences.getOrderId(mFragmentActivity);

		if(partyId != null && mCartId == null){
			mPartyId = partyId;
			CartView view = new CartView(activity);
			cartSelected(view,0);

		}else{
			if(Utils.hasPP(mFragmentActivity))
				mPartyId = CartPreferences.getPartyId(mFragmentActivity);
			else 
				mPartyId = "0";
		}
		if(isClosedParty(mPartyId)){
			mPartyId = "0";
		}
		mPartyState = CartPreferences.getPartyState(mFragmentActivity);
		mCartUtils = new CartUtils(activity);
		filter.addAction("Payment");
		activity.registerReceiver(receiver, filter);
	}
	/**
	 * Pocket-bar constructor. Unlike the list form it ignores any passed party id, reads the party
	 * state only when Utils.hasPP is true, records the network-builder flag, and wires the tab
	 * buttons before registering the "Payment" receiver.
	 */
	public Cart(FragmentActivity activity, RelativeLayout relativeLayout,boolean isTablet,boolean isAnonymous) {
		mFragmentActivity = activity;
		mIsTablet = isTablet;
		this.isAnonymous = isAnonymous;
		mFragmentManager = activity.getSupportFragmentManager();
		mRelativeContainer = relativeLayout;
		hasNetworkBuilder = Utils.hasNB(mFragmentActivity);

		if(Utils.hasPP(mFragmentActivity)){
			mPartyId = CartPreferences.getPartyId(mFragmentActivity);
			mPartyState = CartPreferences.getPartyState(mFragmentActivity);
		}
		else 
			mPartyId = "0";

		if(isClosedParty(mPartyId)){
			mPartyId = "0";
		}
		mCartId = CartPreferences.getOrderId(mFragmentActivity);
		mCartUtils = new CartUtils(activity);
		initViewPartiesPocket(relativeLayout);
		filter.addAction("Payment");
		activity.registerReceiver(receiver, filter);
	}



	public DynamicCatalogListFragment.RefreshCartListContentListener getRefreshCartsListListener() {
		return mRefreshCartsListListener;
	}

	public void setRefreshCartsListListener(DynamicCatalogListFragment.RefreshCartListContentListener mRefreshCartsListListener) {
		this.mRefreshCartsListListener = mRefreshCartsListListener;
	}

	/**
	 * Pushes the checkout fragment for a cart with type fixed at 2. The fragment is added over
	 * content_frame rather than replacing it, so popping the "cart" back-stack entry returns to
	 * the screen underneath. partyId must parse as a long, or Long.valueOf throws
	 * NumberFormatException.
	 */
	public static void openCart(String cartId,String partyId, String cartName,String total,DynamicCatalogListFragment.RefreshCartListContentListener mRefreshCartsListListener,
			FragmentActivity activity){
		com.nordenia.partyplanning.core.checkout.CartFragment catalogFragment = new com.nordenia.partyplanning.core.checkout.CartFragment();
		catalogFragment.setRefreshCartListContentListener(mRefreshCartsListListener);
		Bundle bundle = new Bundle();
		bundle.putLong("partyId", Long.valueOf(partyId));
		bundle.putString("cartId", cartId);
		bundle.putString("cartName", cartName);
		bundle.putString("total", total);
		bundle.putInt("type", 2);
		bundle.putBoolean("extraFromCatalog", false);
		catalogFragment.setArguments(bundle);
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
		.add(R.id.content_frame, catalogFragment, "cart")
		.addToBackStack("cart")
		.commit();
	}
	/**
	 * Same as the overload above, but also passes a reload listener to the checkout fragment.
	 */
	public static void openCart(String cartId,String partyId, String cartName,String total,DynamicCatalogListFragment.RefreshCartListContentListener mRefreshCartsListListener,OnReloadDataListener onReloadDataListener,
			FragmentActivity activity){
		com.nordenia.partyplanning.core.checkout.CartFragment catalogFragment = new com.nordenia.partyplanning.core.checkout.CartFragment();
		catalogFragment.setRefreshCartListContentListener(mRefreshCartsListListener);
		catalogFragment.setOnReloadDataListener(onReloadDataListener);
		Bundle bundle = new Bundle();
		bundle.putLong("partyId", Long.valueOf(partyId));
		bundle.putString("cartId", cartId);
		bundle.putString("cartName", cartName);
		bundle.putString("total", total);
		bundle.putInt("type", 2);
		bundle.putBoolean("extraFromCatalog", false);
		catalogFragment.setArguments(bundle);
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
		.add(R.id.content_frame, catalogFragment, "cart")
		.addToBackStack("cart")
		.commit();
	}

	/**
	 * Releases the "Payment" receiver. A second call, or a call on an instance built without
	 * registering, raises IllegalArgumentException with "Receiver not registered", which is
	 * ignored.
	 */
	public void unregister(){
		try {
			mFragmentActivity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("Receiver not registered")) {
			} else {
				// Anything other than an unregistered receiver is rethrown
				throw e;
			}
		}
	}

	public void setHidePriceCatalog(boolean hidePriceCatalog){
		mHidePriceCatalog = hidePriceCatalog;
	}
	/**
	 * Also inserts the single-orders party row at once, so the manager has to be set before the
	 * carts or parties loaders start, since both read the current profile through it.
	 */
	public void setMobileLibraryManager(MobileLibraryManager mobileLibraryManager){
		mMobileLibraryManager = mobileLibraryManager;
		createSingleOrder();
	}
	public void setBaseFragment(BaseFragment fragment) {
		this.mBaseFragment = fragment;
	}
	public void setDynamicCatalogService(DynamicCatalogService mDynamicCatalogService) {
		this.mDynamicCatalogService = mDynamicCatalogService;
	}
	public void setOnReloadDataListener(
			OnReloadDataListener onReloadDataListener) {
		this.onReloadDataListener = onReloadDataListener;
	}
	public String getCartId() {
		return mCartId;
	}
	public void setCartId(String mOrderId) {
		this.mCartId = mOrderId;
	}
	public void setOrderId(String mOrderId) {
		this.mCartId = mOrderId;
	}
	public void setParty(Party mParty) {
		this.mParty = mParty;
	}
	public String getPartyId() {
		return mPartyId;
	}
	public void setPartyId(String mPartyId) {
		this.mPartyId = mPartyId;
	}
	public String getCatalogId() {
		return mCatalogId;
	}
	public void setCatalogId(String mCatalogId) {
		this.mCatalogId = mCatalogId;
	}
	public boolean isStatusParty() {
		return mStatusParty;
	}
	public void setStatusParty(boolean mStatusParty) {
		this.mStatusParty = mStatusParty;
	}
	public void setPartyState(int partyState) {
		mPartyState = partyState;
	}
	public void setOnCreateCartListener(OnCreateCartListener onCreateCartListener) {
		this.onCreateCartListener = onCreateCartListener;
	}
	public void setShowActionBar(boolean showActionBar) {
		mShowActionBar = showActionBar;
	}
	public void setRefreshCart(boolean mIsRefreshCart) {
		this.mIsRefreshCart = mIsRefreshCart;
	}
	public String getCartTotalAmount() {
		return mCartTotalAmount;
	}
	public void setCartTotalAmount(String mCartTotalAmount) {
		this.mCartTotalAmount = mCartTotalAmount;
	}
	public void setTypeCatalog(int type){
		TYPE_CATALOG = type;
	}
	/**
	 * Opens the checkout for a chosen cart with fromMenu set and this Cart attached as its temp
	 * cart. The buyer's own shopping cart replaces content_frame without animation; any other cart
	 * is added on top with the slide-up animation.
	 */
	public void openCart(CartItem cartItem){
		com.nordenia.partyplanning.core.checkout.CartFragment catalogFragment = new com.nordenia.partyplanning.core.checkout.CartFragment();
		catalogFragment.setTempCart(this);
		catalogFragment.setRefreshCartListContentListener(mRefreshCartsListListener);
		Bundle bundle = new Bundle();
		bundle.putLong("partyId", Long.valueOf(mPartyId));
		bundle.putString("cartId", cartItem.getId());
		bundle.putString("cartName", cartItem.getName());
		bundle.putString("total",cartItem.getTotal());
		bundle.putInt("type", TYPE_CATALOG);
		bundle.putString("catalog_id", getCatalogId());
		bundle.putBoolean("fromMenu", true);
		catalogFragment.setArguments(bundle);
		FragmentManager fragmentManager = mFragmentActivity.getSupportFragmentManager();
		if(cartItem.isMyShoppingCart())
			fragmentManager.beginTransaction()
			.replace(R.id.content_frame, catalogFragment, "cart").addToBackStack("cart")
			.commit();
		else 
			fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
			.add(R.id.content_frame, catalogFragment, "cart")
			.addToBackStack("cart")
			.commit();
	}
	/**
	 * Opens the checkout for an id, name and total, passing the member type derived from
	 * TYPE_CATALOG. mPartyId must be numeric because it is sent as a long.
	 */
	public void openCart(String cartId,String cartName,String total){
		com.nordenia.partyplanning.core.checkout.CartFragment catalogFragment = new com.nordenia.partyplanning.core.checkout.CartFragment();
		catalogFragment.setTempCart(this);
		catalogFragment.setRefreshCartListContentListener(mRefreshCartsListListener);
		Bundle bundle = new Bundle();
		bundle.putLong("partyId", Long.valueOf(mPartyId));
		bundle.putString("cartId", cartId);
		bundle.putString("cartName", cartName);
		bundle.putString("total", total);
		bundle.putInt("type", TYPE_CATALOG);
		bundle.putString("MemberType", TYPE_CATALOG == 0 ? "Promoter" : "Customer");
		bundle.putString("catalog_id", getCatalogId());
		catalogFragment.setArguments(bundle);

		FragmentManager fragmentManager = mFragmentActivity.getSupportFragmentManager();
		fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
		.add(R.id.content_frame, catalogFragment, "cart")
		.addToBackStack("cart")
		.commit();
	}
	/**
	 * Toggles row selection. Tapping the highlighted index again greys it out and calls
	 * reset(true), which clears the saved order id. Any other index un-highlights tempView,
	 * highlights this row and copies its cart id and amount tags into state and CartPreferences. A
	 * row missing the indicator or name view throws NullPointerException, which is logged and
	 * leaves the selection partly updated.
	 */
	public void cartSelected(View view,int index){						/// Selecting a cart
		try {
			if(index == cartSelected){
				view.findViewById(R.id.stencil__view_indicator).setVisibility(View.INVISIBLE);
				((TextView) view.findViewById(R.id.stencil__dynamic_cart_name)).setTextColor(ContextCompat.getColor(getActivity(), R.color.stencil__greytitle));
				reset(true);
			}else{
				if(tempView != null){
					tempView.findViewById(R.id.stencil__view_indicator).setVisibility(View.INVISIBLE);
					((TextView) tempView.findViewById(R.id.stencil__dynamic_cart_name)).setTextColor(ContextCompat.getColor(getActivity(), R.color.stencil__greytitle));
				}
				view.findViewById(R.id.stencil__view_indicator).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.stencil__dynamic_cart_name)).setTextColor(ContextCompat.getColor(getActivity(), R.color.stencil__blue));
				tempView = view;
				cartSelected = index;
				mCartTotalAmount = (String) view.getTag(R.id.stencil__cart_amount);
				mCartId = (String) view.getTag(R.id.stencil__cart_id);
				CartPreferences.setOrderId(mFragmentActivity, mCartId);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Highlights a row and reads its tags without touching cartSelected or CartPreferences. The
	 * carts loader calls it to re-highlight a rebuilt row, where the two-argument form would treat
	 * the unchanged index as a second tap and deselect it.
	 */
	public void cartSelected(View view){
		view.findViewById(R.id.stencil__view_indicator).setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.stencil__dynamic_cart_name)).setTextColor(ContextCompat.getColor(getActivity(), R.color.stencil__blue));
		mCartId = (String) view.getTag(R.id.stencil__cart_id);
		mCartTotalAmount = (String) view.getTag(R.id.stencil__cart_amount);
	}
	/**
	 * Writes the "Single Orders" party row (party_id "0", state 1) for the current subscriber
	 * through the content resolver. When the profile lookup throws LeapException, the row is still
	 * inserted with an empty subscriber_id.
	 */
	private void createSingleOrder(){
		String idCatalog = "";
		String subscriberId = "";
		try {
			Profile profile = mMobileLibraryManager.getProfileService().getCurrentProfile();
			idCatalog = profile.subscriberId;
			subscriberId = idCatalog;
		} catch (LeapException e) {
			e.printStackTrace();
		}
		ContentValues cv = new ContentValues();
		cv.put("party_id", Cart.SINLGE_ORDER_ID);
		cv.put("subscriber_id", subscriberId);
		cv.put("name", "Single Orders");
		cv.put("host_name", "Single Orders");
		cv.put("state", 1);
		cv.put("json_data", "");
		cv.put("creation_date",String.valueOf(System.currentTimeMillis()));
		StencilContentUri uri = new StencilContentUri(getActivity());
		getActivity().getContentResolver().insert(uri.getPartiesUri(), cv);
	}




	/**
	 * Clears the selection. Only when the reset comes from the cart side and no refresh is pending
	 * is the saved order id overwritten, with "0" for anonymous buyers and "" otherwise. The
	 * pocket cart-tab indicator is also hidden.
	 */
	private void reset(boolean isFromCart){
		tempView = null;
		cartSelected = -1;
		mCartTotalAmount = null;
		mCartId = null;
		mCartItemSelected = null;
		mCartId = "";
		if(!mIsRefreshCart && isFromCart)
			CartPreferences.setOrderId(mFragmentActivity, isAnonymous?"0":"");
		if(mRelativeContainer != null){
			mRelativeContainer.findViewById(R.id.stencil__view_indicator_cart).setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Shows the create-cart dialog on top of mBaseFragment, so setBaseFragment must come first.
	 * With newCartForItem, a non-null item is kept in mItemCatalog so newCartListContentListener
	 * can add it to the cart once created; a null item keeps any earlier one. Any parties list
	 * shown by mParty is closed.
	 */
	public void openCreateCart(boolean newCartForItem,String memberType,OrderItem itemCatalog){
		CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();

		shopCartDialogFragment.setRefreshCartListContentListener(mRefreshCartsListListener);
		if(newCartForItem){
			if(itemCatalog != null){

				mItemCatalog = itemCatalog;
			}
			shopCartDialogFragment.setNewCartListContentListener(newCartListContentListener);
			shopCartDialogFragment.setItemAdd(itemCatalog);
		}
		shopCartDialogFragment.setOnCartCreatedListener(new OnCartCreatedListener() {

			@Override
			public void OnCartCreated(CartItem cartItem) {
				addNewCart(cartItem);
			}
		});
		Bundle bundle = new Bundle();
		bundle.putInt("type", 2);
		bundle.putString("buyerType", memberType);
		bundle.putString("partyId", mPartyId);
		bundle.putInt("partyStatus", mPartyState);
		shopCartDialogFragment.setArguments(bundle);
		showDialogOnTop(shopCartDialogFragment);
		if(mParty != null)
			mParty.closeParties();
	}

	public interface OnCartCreatedListener {
		void OnCartCreated(CartItem cartItem);
	}
	/**
	 * Called by the dialog with the new cart id; places the remembered item into that cart through
	 * CartUtils.
	 */
	CreateCartDialogFragment.NewCartContentListener newCartListContentListener = new CreateCartDialogFragment.NewCartContentListener() {
		@Override
		public void newCart(String cartId) {
			if(mItemCatalog != null){
				mCartUtils.addItemNewCart(cartId,mItemCatalog);
			}
		}
	};
	/**
	 * In list mode it only raises addItemNewCart and lets the next carts load pick the row. In
	 * pocket mode it saves the id to CartPreferences and shows the cart at once. Both modes end
	 * with mCartId holding the new id.
	 */
	public void addNewCart(CartItem cartItem){						// Adding a new cart
		if(mLinearCartsProducts != null){
			addItemNewCart = true;
		}else{
			CartPreferences.setOrderId(mFragmentActivity, cartItem.getId());
			setOrderId(cartItem.getId());
			setCurrentCartSelected(cartItem);
		}
		mCartId = cartItem.getId();
	}
	void addItemCart(Cursor cursor ){
		// Builds the order item from the current cursor row, with this Cart passed as context for
		// the conversion.
		OrderItem lItemCatalog = ItemCatalog.initWithAttributesByCursor(cursor, Cart.this);
		addItemCart(lItemCatalog);
	}
	void addItemCart(OrderItem itemCatalog){
		mCartUtils.addItemCart(itemCatalog);
	}
	private void showDialogOnTop(DialogFragment dialog) {
		mBaseFragment.getFragmentManager().beginTransaction().add(dialog, null).commit();
	}
	private FragmentActivity getActivity() {
		return mFragmentActivity;
	}

	/**
	 * Splits the discriminator on literal '|' characters, so "A|B" gives [A, B], then looks up the
	 * cart's buyerType. The result is true when the cart row is missing or has no buyer type;
	 * otherwise it is true only if the buyer type is one of the listed values.
	 */
	private boolean isValidProductInCart(String cartId,String discriminator){
		String[] result = discriminator.split("[|]");
		List<String> abbreviations = Arrays.asList(result);

		StencilContentUri uri = new StencilContentUri(getActivity());
		Cursor cursorCart = null;
		String[] PROJECTION = new String[] {
				"carts.cart_id",
				"carts.buyerType",
		};
		cursorCart =  getActivity().getContentResolver().query(uri.getCartsUri(), PROJECTION, "cart_id=? ", new String[]{cartId},null);	
		String buyerType = null;
		if(cursorCart != null){
			if(cursorCart.moveToNext()){
				buyerType = cursorCart.getString(1);
				cursorCart.close();
			}
		}

		return buyerType==null?true:abbreviations.contains(buyerType);
	}

	/**
	 * Reads every item row of a cart into ProductItems, in the order the provider returns them;
	 * when the query returns null cursor, an empty list comes back.
	 */
	private List<ProductItem> getCartItems(String cartId){
		StencilContentUri uri = new StencilContentUri(getActivity());
		Cursor cursor = null;
		List<ProductItem> listItems = new ArrayList<ProductItem>();	
		String selection = "cart_id=?";
		cursor =  getActivity().getContentResolver().query(uri.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[]{cartId},null);	
		if(cursor !=null){
			while(cursor.moveToNext()){
				listItems.add(ProductItem.initWithCursor(cursor));
			}
			cursor.close();
		}
		return listItems;
	}
	/**
	 * Parses both amounts with '.' as the decimal separator and returns their sum to two places in
	 * the default locale. For example, "12.5" and "3" give 15.5, formatted "15.50" in an English
	 * locale. When parsing throws ParseException, an amount not yet parsed counts as 0.
	 */
	private String sum(String amountA,String amountB){
		double a = 0,b = 0;
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.getDefault());
		dfs.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#",dfs);
		try {
			a = df.parse(amountA).doubleValue(); 
			b = df.parse(amountB).doubleValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		a +=b;
		return String.format(Locale.getDefault(), "%.2f", a);
	}

	/**
	 * After reset, mCartId is "" but the total is null, so this returns false until a row or cart
	 * item supplies a total again.
	 */
	public boolean hasCartSelected(){
		return mCartId != null && mCartTotalAmount != null;
	}

	///////////////////////////////////////////////////     For Party Pocket ///////////////////////////////////////////////	
	private void initViewPartiesPocket(RelativeLayout relativeLayout){	// to init view there are in party pocket	
		mLinearCartSelected = (LinearLayout) relativeLayout.findViewById(R.id.stencil__linear_cart_selected);

		if(Utils.hasPP(mFragmentActivity)){
			relativeLayout.findViewById(R.id.stencil__relative_open_group).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mFromMenu = false;
					setTabSelected(0);
				}
			});
		}else{
			relativeLayout.findViewById(R.id.stencil__relative_open_group).setVisibility(View.GONE);
		}
		if(isAnonymous){
			relativeLayout.findViewById(R.id.stencil__relative_open_group).setVisibility(View.GONE);
		}
		relativeLayout.findViewById(R.id.stencil__relative_open_orders).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAnonymous){
					if(mCartItemSelected != null)
						openCart(mCartItemSelected.getId(),mCartItemSelected.getName(),mCartItemSelected.getTotal());
				}else{
					mFromMenu = false;
					setTabSelected(1);
				}
				
			}
		});
		relativeLayout.findViewById(R.id.stencil__relative_open_cart).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mFromMenu = false;
				setTabSelected(FRAG_CART);
			}
		});

	}
	/**
	 * First hides whichever indicators are showing, then shows the one for index. The cart
	 * indicator appears only when a non-empty cart id exists. The fragment switch runs only when
	 * index differs from mCurrentPosition, so tapping the orders tab twice opens it once.
	 */
	public void setTabSelected(int index){						// updates the tab indicators and opens the tab's fragment
		if(mRelativeContainer != null){
			View indicatorGroups = mRelativeContainer.findViewById(R.id.stencil__view_indicator_groups);
			View indicatorOrders =  mRelativeContainer.findViewById(R.id.stencil__view_indicator_orders);
			View indicatorCart = mRelativeContainer.findViewById(R.id.stencil__view_indicator_cart);

			selectedTab(indicatorGroups);
			selectedTab(indicatorOrders);
			selectedTab(indicatorCart);


			switch (index) {
			case 0:
				indicatorGroups.setVisibility(View.VISIBLE);
				break;
			case 1:
				indicatorOrders.setVisibility(View.VISIBLE);
				break;
			case 2:
				if(mCartId != null && !mCartId.isEmpty()){
					indicatorCart.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
		if(mCurrentPosition != index){
			openFragment(index);
		}
	}
	private void selectedTab(View view){
		// isShown is true only when the view and all its ancestors are visible, so only indicators
		// currently on screen are hidden.
		if(view.isShown()){
			view.setVisibility(View.GONE);
		}
	}
	/**
	 * Last tab index handled by openFragment; -1 before any tab has been opened.
	 */
	private int mCurrentPosition = -1; 
	private BaseFragment tempFragment = null;
	/**
	 * Pops the previously shown pocket fragment before building the next one. Parties always gets
	 * a fragment. Orders gets one only after the carts cursor has loaded, and restarts loader 1
	 * when a refresh is pending. The cart tab opens no fragment and only shows the action bar when
	 * requested. mCurrentPosition is updated even when there is no fragment manager.
	 */
	private void openFragment(int index){	// To open selectable fragment
		if(mFragmentManager != null){
			BaseFragment fragment = null;
			if(tempFragment != null){
				try{
					// Removes the earlier pocket fragment's back-stack entry so switching tabs
					// does not pile fragments up; a detached fragment with no manager throws
					// NullPointerException, which is logged.
					tempFragment.getFragmentManager().popBackStack();
				}catch (java.lang.IllegalStateException e) {
					e.printStackTrace();
				}catch (NullPointerException nE) {
					nE.printStackTrace();
				}
			}
			switch (index) {
			case FRAG_PARTIES:
				showActionBar(false);
				fragment = DynamicPartiesFragment.newInstance(this);	
				break;
			case FRAG_ORDERS:
				showActionBar(false);
				if(mCursorCarts != null){
					fragment = DynamicOrdersFragment.newInstance(this);
					if(mIsRefreshCart){
						mBaseFragment.getLoaderManager().restartLoader(1, null, getCartsLoaderCallback);
					}
				}
				break;
			case FRAG_CART:
				if(mShowActionBar)
					showActionBar(true);
				break;
			default:
				break;
			}
			if(fragment != null){
				// A pending isShowCarts request is consumed here, and the orders fragment is shown
				// through handler in a later message instead of the fragment just built.
				if(isShowCarts){
					isShowCarts = false;
					handler.sendEmptyMessage(FRAG_CART);
				}else{
					FrameLayout frameLayout = (FrameLayout) mRelativeContainer.findViewById(R.id.stencil__frame_parties);
					if(frameLayout != null){
						mFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out)
							.replace(frameLayout.getId() , fragment,"cartParty").addToBackStack(null)
							.commit();
						tempFragment = fragment;
					}
				}
			}
			
			// Hands the loaded carts cursor to the reload listener 100 ms later for a non-refresh
			// orders open, giving the fragment committed above time to attach.
			if(index == FRAG_ORDERS && !mIsRefreshCart && mCursorCarts != null){
				if(onReloadDataListener != null){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							onReloadDataListener.onReloadData(mCursorCarts);
						}
					}, 100);
					
				}
			}
		}
		mCurrentPosition = index;
	}
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the Cart. FRAG_CART messages replace the pocket frame with the orders fragment.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == FRAG_CART){
				BaseFragment fragment = DynamicOrdersFragment.newInstance(Cart.this);
				FrameLayout frameLayout = (FrameLayout) mRelativeContainer.findViewById(R.id.stencil__frame_parties);
				if(frameLayout != null)
					mFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out)
						.replace(frameLayout.getId() , fragment).addToBackStack(null)
						.commit();
			}
		}
	};
	public void  showActionBar(boolean flag){
		if(getActivity() != null){
			if(flag)
				ActionBarCustomizationUtil.showActionBar(getActivity());
			else 
				ActionBarCustomizationUtil.hideActionBar(getActivity());
		}
	}



	/**
	 * Stores the cart as the selection and rebuilds the single cart view in the pocket bar.
	 * setTabSelected(FRAG_CART) runs before the listeners are attached, which leaves
	 * mCurrentPosition at FRAG_CART. On phones the whole view therefore opens the cart; on tablets
	 * only the open icon does.
	 */
	public void setCurrentCartSelected(CartItem cartItem){// Select the cart the first time or when add a new cart	
		mCartItemSelected = cartItem;
		mCartId = cartItem.getId();
		mCartTotalAmount = cartItem.getTotal();
		if(mLinearCartSelected != null){
			mLinearCartSelected.removeAllViews();
			CartView cartView = new CartView(mFragmentActivity);
			ValidatorUtils.getAllPopupEditTextFromView(cartView);
			cartView.initWithObject(cartItem, !Utils.hasPP(mFragmentActivity),currency);
			final ImageView imgCartOpen = (ImageView) cartView.findViewById(R.id.stencil__img_cart_open);

			setTabSelected(FRAG_CART);
			if(mIsTablet){
				imgCartOpen.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openCart(cartItem.getId(),cartItem.getName(),cartItem.getTotal());
					}
				});
			}else {
				if(mCurrentPosition == FRAG_CART){
					cartView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openCart(cartItem.getId(),cartItem.getName(),cartItem.getTotal());
						}
					});
				}
			}
			mLinearCartSelected.addView(cartView);
		}
	}


	////////////////Query 
	LoaderManager.LoaderCallbacks<Cursor> getPartiesLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
			StencilContentUri uri;
			String sortOrder;
			CursorLoader cursorLoader;
			String subscriberId = "";
			sortOrder =  "party_id DESC, creation_date ASC" ;
			try{
				Profile profile = mMobileLibraryManager.getProfileService().getCurrentProfile();	
				subscriberId = profile.subscriberId;
			}catch(LeapException e){
				e.printStackTrace();

			}
			uri = new StencilContentUri(mFragmentActivity);		


			cursorLoader = new CursorLoader(mFragmentActivity, 
					uri.getPartiesUri(),null, 
					"subscriber_id=? AND state<>?" , 
					new String[]{ subscriberId, "3"}
					,sortOrder );

			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
			mCursorParties = cursor;	
			if(mParty != null)
				mParty.setParties(mCursorParties);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
		}
	};


	/**
	 * Loads unsynced carts (sincronized = "0") of the current subscriber for mPartyId, host carts
	 * first. Tablets list the newest first and phones sort by name. Except for anonymous buyers,
	 * the buyer's own shopping cart is left out.
	 */
	public LoaderManager.LoaderCallbacks<Cursor> getCartsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
			StencilContentUri uri;
			String sortOrder;
			CursorLoader cursorLoader;
			String subscriberId = "";
			String selection;
			try{
				Profile profile = mMobileLibraryManager.getProfileService().getCurrentProfile();	
				subscriberId = profile.subscriberId;
			}catch(LeapException e){
				e.printStackTrace();

			}
			if(isAnonymous){
				selection = "buyer=? AND sincronized=? AND party_id=? " ;
			}else {
				if(hasNetworkBuilder){
					selection = "buyer=? AND sincronized=? AND party_id=? AND is_myshopping_cart=0";
				}else{
					selection = "buyer=? AND sincronized=? AND party_id =? AND is_myshopping_cart=0";
				}
			}
			if(mIsTablet)
				sortOrder = "is_host DESC, creation_date DESC";
			else 
				sortOrder = "is_host DESC, name ASC";

			uri = new StencilContentUri(mFragmentActivity);		
			cursorLoader = new CursorLoader(mFragmentActivity, 
					uri.getCartsUri(),CartsQuery.PROJECTION, 
					selection, 
					new String[]{ subscriberId,String.valueOf(0),mPartyId}
					,sortOrder );

			return cursorLoader;
		}

		@SuppressWarnings("static-access") @Override
		public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
			StencilContentUri uri = new StencilContentUri(mFragmentActivity);
			mCursorCarts = cursor;
			// Ties the cursor to the carts URI so later inserts or updates there make the loader
			// deliver a fresh cursor.
			mCursorCarts.setNotificationUri(mFragmentActivity.getContentResolver(), uri.getCartsUri());

			// List mode: rebuilds every row. Columns 1, 3, 4, 5 and 11 are read by position, so
			// they depend on the order of CartsQuery.PROJECTION.
			if(mLinearCartsProducts != null ){ 
				mLinearCartsProducts.removeAllViews();
				if(cursor.getCount() == 0){
					reset(true);
				}
				int position = 0;
				boolean hasCarts = false;
				while (cursor.moveToNext()) {
					final CartView cartView = new CartView(mFragmentActivity);
					ValidatorUtils.getAllPopupEditTextFromView(cartView);
					final String id =cursor.getString(1);
					final String name =cursor.getString(3);
					final String total =cursor.getString(4);
					String buyerType =cursor.getString(5); 
					final int isHost = cursor.getInt(11);
					final int index = position;
					if(isHost == 1){
						cartView.set(name, total, mHidePriceCatalog,"Host",currency);
						hasCarts = true;
					}else {
						cartView.set(name, total, mHidePriceCatalog,buyerType,currency);
					}
					cartView.setTag(R.id.stencil__cart_id,id);
					cartView.setTag(R.id.stencil__cart_amount, isHost);
					cartView.setTag(R.id.stencil__cart_name, name);
					// The second stencil__cart_amount tag replaces the first, so the row carries
					// its total, which cartSelected later reads as the amount.
					cartView.setTag(R.id.stencil__cart_amount, total);
					cartView.setTag(R.id.stencil__cart_buyer_type, buyerType);

					cartView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							cartSelected(view,index);
						}
					});
					// A pending refresh is handled on the first row only: the selection is
					// cleared, the flag dropped and the saved order id reloaded, so the id match
					// below can reselect it.
					if(mIsRefreshCart){
						reset(true);
						mIsRefreshCart = false;
						mCartId = CartPreferences.getOrderId(mFragmentActivity);
					}
					// A row at the previously selected index is re-highlighted without toggling.
					// Otherwise a row whose id equals mCartId is selected through the toggling
					// form, which also saves the id.
					if(cartSelected != -1 && tempView != null && cartSelected == index){
						tempView = cartView;
						cartSelected(tempView);
					}else if(mCartId != null && mCartId.equals(id)){
						tempView = cartView;
						cartSelected(tempView,index);
					}

					ImageView imgCartOpen = (ImageView) cartView.findViewById(R.id.stencil__img_cart_open);
					imgCartOpen.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							setCurrentCartSelected(CartItem.initWithId(id, mFragmentActivity));
							openCart(id,name,total);
						}
					});
					// Host rows go to the top of the layout. With a host row present, the first
					// non-host row is index 1 because of the is_host DESC order, which is why the
					// new-cart auto-selection looks at index 1 or index 0.
					if(isHost == 1 )
						mLinearCartsProducts.addView(cartView,0);
					else {
						mLinearCartsProducts.addView(cartView);
						if(addItemNewCart && hasCarts && index == 1){
								cartSelected(cartView, index);
								tempView = cartView;
								cartSelected(tempView);
							addItemNewCart = false;
						}else  if(addItemNewCart && !hasCarts && index == 0){
								cartSelected(cartView, index);
								tempView = cartView;
								cartSelected(tempView);
							addItemNewCart = false;
						}
					
					}
					position++;
				}
				// The parties list depends on cart data, so loader 2 is restarted after every
				// carts load while mParty is set.
				if(mParty != null){
					mBaseFragment.getLoaderManager().restartLoader(2, null, getPartiesLoaderCallback); 
				}
			}else{
				// Pocket mode: clears the shown cart, then settles on a cart id for display.
				if(mLinearCartSelected != null)
					mLinearCartSelected.removeAllViews();
				// For anonymous buyers, an id without extra data in CartUtils is cleared without
				// touching the saved order id, and the saved id is read back in.
				if(mCartId != null && mCartUtils.getExtraData(mCartId) == null && isAnonymous){
					reset(false);
					mCartId  = CartPreferences.getOrderId(mFragmentActivity);
				}

				if(cursor.getCount() == 0){
					reset(true);
				}
				// With no usable id, an anonymous buyer takes the first cart row. A null mCartId
				// counts as no id.
				if(mCartId == null)
					mCartId = "";
				if((mCartId.isEmpty() || mCartId.equals("0")) && isAnonymous && cursor.moveToNext()){
					mCartId = cursor.getString(1);
				}
				
				// Rebuilds the shown cart from the cursor row whose id matches, when a selection
				// exists and no refresh is pending.
				if(hasCartSelected() && mCartItemSelected != null && !mIsRefreshCart){
					cursor.moveToPosition(-1);
					while (cursor.moveToNext()) {
						String id =cursor.getString(1);
						if(mCartId.equals(id)){
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setCurrentCartSelected(CartItem.initWithCursor(mCursorCarts));
								}
							});
						}
					}
				}
				

				
				// Loads the cart by id and shows it, unless a party status change is being
				// handled; a null CartItem leaves the pocket view empty.
				if(!mCartId.isEmpty() && !mStatusParty){
					CartItem cartItem = CartItem.initWithId(mCartId, mFragmentActivity);
					if(cartItem != null)
						setCurrentCartSelected(cartItem);
				}


				if(onCreateCartListener != null && mIsTablet){
					onCreateCartListener.onCreateCart(mCursorCarts);

				}
				// Both one-shot flags are cleared after every pocket-mode load.
				mIsRefreshCart = false;
				mStatusParty = false;
				if(isShowCarts && !mCartId.isEmpty()){
					setTabSelected(1);
				}
				

				if(onReloadDataListener != null){
					onReloadDataListener.onReloadData(cursor);
				}
			}
		}

		// Only the list-mode rows are cleared; mCursorCarts keeps its last reference.
		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
			if(mLinearCartsProducts != null){
				mLinearCartsProducts.removeAllViews();
			}
		}
	};

	public interface OnReloadDataListener {
		void onReloadData(Cursor cursor);
	}



	/**
	 * On a "Payment" broadcast, clears the shown cart and the selection and hides the action bar.
	 * When the intent marks the party as closing, the saved party id is also set to "0".
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(mLinearCartSelected != null)
				mLinearCartSelected.removeAllViews();
			mCartId = "";
			if(intent.getBooleanExtra("isPartyClosing", false)){
				CartPreferences.setPartyId(context,"0");
			}
			reset(true);
			if(!mIsTablet){	
				showActionBar(false);
			}else {
				showActionBar(false);
			}
		}
	};


	/**
	 * Reads the first parties row with this id; a party is closed only when its state is 3, and a
	 * missing row counts as open. For example, the single-orders row for "0" has state 1 and is
	 * not closed.
	 */
	private boolean isClosedParty(String partyId) {
		Cursor cursor = null;
		int status = 0;
		boolean isClosed = false;
		StencilContentUri uri;
		String selection;
		uri = new StencilContentUri(mFragmentActivity);
		selection = "party_id=?";
		cursor = mFragmentActivity.getContentResolver().query(uri.getPartiesUri(), null, selection, new String[]{partyId}, null);	
		if(cursor!=null){
			if(cursor.moveToNext()){
				PartyItem partyItem = PartyItem.initWithCursor(cursor);
				status = partyItem.getState();
				isClosed = status == 3;
			}
			cursor.close();
		}
		return isClosed;
	}
	public CartItem getmCartItemSelected() {
		return mCartItemSelected;
	}

	public interface OnCreateCartListener{
		public void onCreateCart(Cursor cursor);
	}
}
