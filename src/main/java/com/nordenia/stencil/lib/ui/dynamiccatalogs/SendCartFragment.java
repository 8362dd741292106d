/*
 * Shows a form for a name, destination email and note, then emails a stored cart. onViewCreated
 * reads cart and catalog details from the arguments, looks up the cart name when only an id is
 * given, and prefills name and email. The send button checks purchase expiration, then validates
 * name and email before starting SendListTask. The task reads the cart and its items from the
 * content provider, builds the email from the form and profile, and calls the catalog service in
 * the background. On success a dialog with ALERT_CHANGE is shown, and its OK button navigates back
 * according to the sendCart mode.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.LeapErrorUtil;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as the alert listener, so dialogs created with this fragment as target report their button
 * presses here.
 */
public class SendCartFragment extends BaseFragment implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
	
	private static final String TAG = SendCartFragment.class.getName();
	private PopupEditText nameEdit;
	private PopupEditText emailEdit;
	private PopupEditText noteEdit;
	private Button cancel;
	private Button send;
	private String cartId;
	private String cartName;
	private String catalogId;
	private String catalogName;
	private String catalogTitle;
	private String cartTotal;

	public static final String EXTRA_CART_ID = "cartId";
	public static final String EXTRA_CART_NAME = "cartName";
	public static final String EXTRA_SEND_CART = "sendCart";
	/**
	 * Values for sendCart, set by the caller through EXTRA_SEND_CART; onPositiveClick uses them to
	 * decide how far to navigate back after a successful send.
	 */
	public static final int SEND_CART_CATALOG = 1;
	public static final int SEND_CART_ORDER = 2;
	public static final int SEND_CART_CATALOG_PAGE = 3;
	public static final int SEND_CART_MYORDERS = 4;
	private int sendCart;	
	
	private boolean fromCatalogs;
	private int totalItems;
	private String memberType;
	private int carType;
	private int syncronized;
    
    @Inject
	private DynamicCatalogService dynamicCatalogService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private AuthenticatorService authenticatorService;
    /**
     * Loaded in onViewCreated and read again by getEMail.
     */
    private Profile profile;
    
    @Inject
	private TTAHelper ttaService;
	
    private static final int ALERT_CHANGE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_sendlisthopping_cart, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		nameEdit = (PopupEditText)view.findViewById(R.id.stencil__sendlistshoppingcart_name);
		emailEdit = (PopupEditText)view.findViewById(R.id.stencil__sendlistshoppingcart_email);
		noteEdit = (PopupEditText)view.findViewById(R.id.stencil__sendlistshoppingcart_note);
		cancel = (Button)view.findViewById(R.id.stencil__sendlistshoppingcart_cancel_button);
		cancel.setOnClickListener(this);
		send = (Button)view.findViewById(R.id.stencil__sendlistshoppingcart_send_button);
		send.setOnClickListener(this);
        final Resources res = getResources();
		nameEdit.setValidator(new NameValidator(res, R.string.stencil__authenticator_name_required,R.string.stencil__authenticator_name_invalid));
		emailEdit.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required,R.string.stencil__authenticator_email_invalid));
		try {
			// Errors from action bar setup are printed and ignored, so the form still loads; the
			// back icon pops the back stack like the cancel button does.
			ActionBarCustomizationUtil.makeActionBar(getString(R.string.stencil__catalog_list_send_title), "", 0, null, "", R.drawable.back_big, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					backFragment();
				}
			}, getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Bundle bundle = getArguments();
		if (bundle != null) {
			cartId = bundle.getString("cartId");
			cartName = bundle.getString("cartName");
			catalogId = bundle.getString("catalogId");
			catalogName = bundle.getString("name");
			catalogTitle = bundle.getString("title");
			fromCatalogs = bundle.getBoolean("fromCatalogs");
			// Absent from the arguments, sendCart is 0, which matches no mode, so OK after sending
			// only closes the dialog.
			sendCart = bundle.getInt(EXTRA_SEND_CART);		
			cartTotal = bundle.getString("total");
			totalItems = bundle.getInt("totalItems");
			memberType = bundle.getString("MemberType");
			carType = bundle.getInt("cartType");
			syncronized = bundle.getInt("sincronized");
			
			// When no name arrives but an id does, the name is read from the stored carts.
			if (cartName == null) {
				if (cartId != null) {
					cartName = new ContentUriCarts(getActivity()).getNameCart(cartId);
				}				
			}
		}
		
		try {
			if (cartName != null && cartName.length() > 0) {
				// Cuts the name at the first dash, and trim drops the space before it. For example,
				// "Cart - A" has the dash at index 5, so it becomes "Cart".
				int index = cartName.indexOf("-");
				// The check is index > 0, so a name starting with a dash stays whole instead of
				// becoming empty.
				if(index > 0){
					cartName = cartName.substring(0, index);
				}
				nameEdit.setText(cartName.trim());
			}
			// If this throws a LeapException it is printed, profile stays null, and getEMail then
			// leaves the sender fields unset.
			profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			// Only a profile without an anonymous id prefills its email, with everything from the
			// first '#' dropped, so "x#2" becomes "x".
			if (profile.anonymousId == null || profile.anonymousId.length() == 0) {
				String email = profile.email;
				int hashIndex = email.indexOf("#");
				if (hashIndex >= 0) {
					email = email.substring(0, hashIndex);
				}
				emailEdit.setText(email);
			}
		} catch (LeapException e1) {
			e1.printStackTrace();
		}
	}

	private void backFragment(){
		try {
			// getActivity is null once the fragment is detached; the resulting
			// NullPointerException is printed and ignored.
			final FragmentManager fm = getActivity().getSupportFragmentManager();
			fm.popBackStack();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// cartId must parse as a decimal long here, and is stored as a long under the same key the
		// arguments use as a string.
		state.putLong("cartId", Long.parseLong(cartId));
		state.putString("cartName", cartName);
		state.putString("total", cartTotal);
		state.putInt("totalItems", totalItems);
		state.putBoolean("fromCatalogs", false);
		state.putString("MemberType", memberType);
		state.putInt("sincronized", syncronized);
		state.putInt("cartType", carType);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only when opened from catalogs is a visible action bar hidden again as the fragment
		// pauses.
		if (fromCatalogs) {
			if (ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
				ActionBarCustomizationUtil.hideActionBar(getActivity());
			}
		}
	}
	
	public void onClick(View view) {
		if (view == cancel) {
			backFragment();
		} else if (view == send) {
			//Check and Validate Purchase
			if(authenticatorService.validatePurchaseExpiration()){
				BaseFragmentActivity.notifyPurchase();
			} else {
				// The task starts only when check returns false for name and email; the note field
				// is not validated.
				final PopupEditText[] views = new PopupEditText[] { nameEdit, emailEdit };
				if (!ValidatorUtils.check(views, true)) {
					new SendListTask().execute();
				}	
			}
		}
	}

	/**
	 * Sends the cart email off the main thread. A LeapException or JSONException is kept, and
	 * onPostExecute uses them to choose between an error dialog and the success dialog.
	 */
	private class SendListTask extends AsyncTask<Void, Void, Void> {
		
		private DialogFragment progress;
		private LeapException leapException;
		private JSONException jsonException;
		
		@Override
		protected void onPreExecute() {
			// The progress dialog stays up until onPostExecute dismisses it, whatever the outcome.
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__catalog_list_send));
			showDialogOnTop(progress);
		}
		
		protected Void doInBackground(Void... v) {
			final List<Cart> carts = getCarts();
			final EMail email = getEMail();
			try {
				
				dynamicCatalogService.sendCartInfo(carts, email, fromCatalogs);
            } catch (JSONException e) {
	            e.printStackTrace();
	            jsonException = e;
            } catch (LeapException e) {
            	leapException = e;
            }
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void v) {
			dismissDialogOnTop(progress);
			// Success uses ALERT_CHANGE so OK triggers navigation in onPositiveClick; the JSON
			// error dialog uses id 0 and so navigates nowhere.
			if (leapException==null && jsonException==null) {
				boolean cashCarry = getResources().getBoolean(R.bool.cashCarry);
				DialogFragment dialog;
				if (cashCarry){
					dialog = MyAlertDialogFragment.newInstance(SendCartFragment.this, ALERT_CHANGE, SEND_CART_MYORDERS, 
							getString(R.string.stencil__catalog_list_send_title), 
							getString(R.string.stencil__catalog_list_send_successful), 
							getString(android.R.string.ok), null, null);
				} else {
					dialog = MyAlertDialogFragment.newInstance(SendCartFragment.this, ALERT_CHANGE, SEND_CART_MYORDERS, 
							getString(R.string.stencil__catalog_list_send_title), 
							getString(R.string.stencil__catalog_list_send_successful), 
							getString(android.R.string.ok), null, null);
				}
				showDialogOnTop(dialog);
			} else if (jsonException != null) {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(SendCartFragment.this, 0, SEND_CART_MYORDERS, 
						getString(R.string.stencil__dialog_alert_title), 
						String.valueOf(jsonException.getMessage()), 
						getString(android.R.string.ok), null, null);
				showDialogOnTop(dialog);
			} else {
				String title = getString(R.string.stencil__dialog_alert_title);	
				DialogFragment dialog =	MyAlertDialogFragment.newInstance(leapException, title, getString(android.R.string.ok));
				showDialogOnTop(dialog);
				// Errors that LeapErrorUtil marks as coming from the central service are also
				// logged with their description.
				if(LeapErrorUtil.isErrorFromLeapCentral(leapException)){
					ttaService.sendLog("Error", leapException.description, "", "", "", "");
				}
			}
		}
	}

	/**
	 * Queries the cart rows matching cartId. For each, it queries that cart's items by the id read
	 * from the row, copying columns through the query index constants into Cart and CartItem
	 * objects. No match yields an empty list, and both cursors are closed after their loops.
	 */
	private List<Cart> getCarts() {
		ContentUriCarts content = new ContentUriCarts(getActivity());
		String whereCarts = "cart_id=?";
		Cursor mCarts = content.query(CartsQuery.PROJECTION, whereCarts, new String[]{cartId}, null);
		List<Cart> carts = new ArrayList<Cart>();
		
		while (mCarts.moveToNext()) {
			final Cart item = new Cart();
			
			item.id = mCarts.getLong(CartsQuery.CARTID);
			item.creationDate = mCarts.getLong(CartsQuery.DATETIME);
			item.name = mCarts.getString(CartsQuery.NAME);
			item.buyerType = mCarts.getString(CartsQuery.BUYERTYPE);
			
			List<Object> items = new ArrayList<Object>();
			
			final Cursor mCartItems = getActivity().getContentResolver().query(content.getCartItemsUri(), 
					CartItemsQuery.PROJECTION, 
					"cart_id=?", 
					new String[]{String.valueOf(item.id)}, null);
			
			while (mCartItems.moveToNext()) {
				CartItem cart= new CartItem();
				
				cart.catalogId = mCartItems.getString(CartItemsQuery.CATALOGID);
				cart.catalogPage = mCartItems.getString(CartItemsQuery.CATALOGPAGE);
				cart.description = mCartItems.getString(CartItemsQuery.DESCRIPTION);
				cart.quantity = mCartItems.getInt(CartItemsQuery.QUANTITY);
				cart.sku = mCartItems.getString(CartItemsQuery.SKU);
				// basePrice takes the unit_price column, index 7.
				cart.basePrice = mCartItems.getString(CartItemsQuery.UNITPRICE);
				cart.uom = mCartItems.getString(CartItemsQuery.OUM);
								
				items.add(cart);
			}
			
			item.items = items;
			
			carts.add(item);
						
			if(mCartItems != null){
				mCartItems.close();
			}
		}
		
		if(mCarts != null){
			mCarts.close();
		}
		
		return carts;
	}

	/**
	 * Builds the email from the form fields and, when a profile was loaded, the sender's name and
	 * email. The sender email is the profile email for a non-anonymous profile and otherwise the
	 * typed destination, cut at the first '#'.
	 */
	private EMail getEMail() {
		final EMail email = new EMail();

		email.destination = emailEdit.getText().toString();
		email.name = nameEdit.getText().toString();
		email.notes = noteEdit.getText().toString();
		if (profile != null) {
			String pEmail;
			if (profile.anonymousId == null || profile.anonymousId.length() == 0) {
				pEmail = profile.email;
			} else {
				pEmail = emailEdit.getText().toString();
			}
			if (pEmail.indexOf(("#")) >= 0) {
				pEmail = pEmail.substring(0, pEmail.indexOf(("#")));
			}  
			email.profFirstName = profile.firstName;
			email.profLastName = profile.lastName;
			email.profEmail = pEmail;
		}
		return email;
	}
	
	private void updateCartSincronized(){
		final ContentUriCarts content = new ContentUriCarts(getActivity());
		final ContentValues cartsValues = new ContentValues();
		cartsValues.put("sincronized", Integer.valueOf(0));
		final String whereUpdate = "cart_id=?";
		
		content.update(cartsValues, whereUpdate, new String[]{cartId});	
	}
	
	/**
	 * The indexes below must match the order of PROJECTION, so adding or moving a column means
	 * renumbering them.
	 */
	private interface CartsQuery {
		String[] PROJECTION = {
			"carts._id",
			"carts.cart_id",
			"carts.creation_date",
			"carts.name",
			"carts.buyerType",
		};
		
		int ID = 0;
		int CARTID = 1;
		int DATETIME = 2;
		int NAME = 3;
		int BUYERTYPE = 4;
	}
	
	/**
	 * Each index is its column's position in PROJECTION; for example UNITPRICE 7 is
	 * cart_items.unit_price.
	 */
	private interface CartItemsQuery {
		String[] PROJECTION = {
			"cart_items._id",
			"cart_items.catalog_id",
			"cart_items.catalog_page",
			"cart_items.description",
			"cart_items.quantity",
			"cart_items.sku",
			"cart_items.origin_price",
			"cart_items.unit_price",
			"cart_items.uom",
		};
			
		int ID = 0;
		int CATALOGID = 1;
		int CATALOGPAGE = 2;
		int DESCRIPTION = 3;
		int QUANTITY = 4;
		int SKU = 5;
		int ORIGINPRICE = 6;
		int UNITPRICE = 7;
		int OUM = 8;
	}
	

	public void onNegativeClick(int alertId) {
		
	}
	
	@Override
	public void onPositiveClick(int alertId) {
		// Only ALERT_CHANGE, used by the success dialog, navigates. SEND_CART_CATALOG replaces the
		// screen with a catalog fragment built from the stored arguments, while ORDER,
		// CATALOG_PAGE and MYORDERS pop two, three and one back stack entries.
		if (alertId == ALERT_CHANGE) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			if (sendCart == SEND_CART_CATALOG) {
				DynamicCatalogFragment dynamicCatalogFragment = new DynamicCatalogFragment();
				Bundle bundle = new Bundle();
				bundle.putString("cartId", cartId);
				bundle.putString("catalogId", catalogId);
				bundle.putString("name", catalogName);
				bundle.putString("title", catalogTitle);
				bundle.putBoolean("fromCatalogs", fromCatalogs);
				dynamicCatalogFragment.setArguments(bundle);
				// The replacement happens only when the host is a BaseFragmentActivity.
				if(getActivity() instanceof BaseFragmentActivity){
					((BaseFragmentActivity)getActivity()).replaceFragment(dynamicCatalogFragment);
				}
			} else if (sendCart == SEND_CART_ORDER){
				fm.popBackStack();
				fm.popBackStack();
			} else if (sendCart == SEND_CART_CATALOG_PAGE){
				fm.popBackStack();
				fm.popBackStack();
				fm.popBackStack();
			} else if (sendCart == SEND_CART_MYORDERS){
				fm.popBackStack();
			}
		}
	}

	@Override
	public void onHelpClick(int alertId) {
		
	}
	
}
