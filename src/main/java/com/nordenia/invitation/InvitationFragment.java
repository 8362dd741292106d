/*
 * Shows invitations in a WebView inside a fragment and turns invitation data coming back from the
 * page into stored carts. onViewCreated reads the arguments, picks an invitation URL built from a
 * stored attribution link id, a stored anonymous user, or the party id, and loads it; otherwise it
 * shows the empty layout. A progress dialog is shown first and dismissed when a page finishes or
 * no URL is loaded. The page calls back through the "Android" JavaScript bridge: openContacts
 * starts a contact picker whose result is sent to the page's sendSMS and sendAlert functions, and
 * createCarts inserts carts through the content provider.
 */
package com.nordenia.invitation;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.nordenia.invitation.entity.CartInvitation;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Booking;
import com.nordenia.profiling.core.interfaces.ProfilingInfoInterface;
import com.nordenia.profiling.core.interfaces.WebAppInterface;
import com.nordenia.share.entity.Contact;
import com.nordenia.share.ui.IndexTableActivity;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the WebAppInterface notification target, so calls from the page's JavaScript land in the
 * overridden methods below.
 */
public class InvitationFragment extends BaseFragment implements
		WebAppInterface.WebNotification, TaskListener {

	// Name for arguments in bundles
	public static final String ARG_PARTY_ID = "partyId";
	/**
	 * When true, the invitation URL comes from the stored attribution id or anonymous user; when
	 * false, it comes from the party id.
	 */
	public static final String ARG_FROM_SHOPFACTOR = "fromShopFactor";
	/**
	 * Only read when ARG_FROM_SHOPFACTOR is true; it decides whether the custom action bar is
	 * drawn or the action bar is hidden.
	 */
	public static final String ARG_FROM_MENU = "fromMenu";
	// Module and Service Manager
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private Application application;
	@Inject
	private SettingsManager sm;
	@Inject
	private AuthenticatorService authenticatorModule;
	@Inject
	private ProfilingInfoInterface profilingInfoInterface;
	// WebView Invitaion
	private WebView mWebView;
	// WebView data
	private String partyId;
	/**
	 * Selects which URL template and which query parameters onViewCreated uses.
	 */
	private boolean fromShopFactor;
	private boolean fromMenu;
	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;
	private LinearLayout layoutInvitation;
	/**
	 * Created and shown in onViewCreated, then dismissed by the WebViewClient when a page
	 * finishes, or directly when no URL is loaded.
	 */
	private DialogFragment progress;

	/**
	 * Matched in onActivityResult to recognise the result of the contact picker started by
	 * openContacts.
	 */
	private static final int REQUEST_CODE_OPEN_CONTACT = 10;

	/**
	 * Static, so all instances share it; only nextCartId reads or writes it, under the class lock.
	 */
	private static long lastCartId;

	/**
	 * Returns the current time in milliseconds unless that is not above the last id. For example,
	 * with time 1000 and lastCartId 1000 it returns 1001, and ids keep increasing even if the
	 * clock moves back.
	 */
	private static synchronized String nextCartId() {
		long id = Math.max(System.currentTimeMillis(), lastCartId + 1);
		lastCartId = id;
		return String.valueOf(id);
	}

	// Create a new fragment instance
	public static InvitationFragment newInstance() {

		return new InvitationFragment();
	}

	/**
	 * Fills every null part of the customer, both addresses, the submit order and the booking, so
	 * later code can assign fields without null checks. Passing null returns a new, fully built
	 * skeleton; a non-null argument is completed in place and returned.
	 */
	private static CheckOutPojo ensureNotNull(CheckOutPojo data) {
		if (data == null) {
			data = new CheckOutPojo();
		}
		if (data.Customer == null) {
			data.Customer = new Consumer();
		}
		if (data.Customer.ShipAddress == null) {
			data.Customer.ShipAddress = new Address();
		}
		if (data.Customer.ShipAddress.Address1 == null) {
			data.Customer.ShipAddress.Address1 = "";
		}
		if (data.Customer.BillAddress == null) {
			data.Customer.BillAddress = new Address();
		}
		if (data.Customer.BillAddress.Address1 == null) {
			data.Customer.BillAddress.Address1 = "";
		}
		if (data.submitOrder == null) {
			data.submitOrder = new SubmitOrder();
		}
		if (data.submitOrder.Booking == null) {
			data.submitOrder.Booking = new Booking();
		}

		return data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Passes false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.stencil__fragment_invitation,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Get Arguments
		Bundle args = getArguments();
		// The arguments bundle must be set before the view is created. A null party id leads to
		// the empty layout in the non-shopfactor branch.
		partyId = args.getString(ARG_PARTY_ID, null);
		fromShopFactor = args.getBoolean(ARG_FROM_SHOPFACTOR, false);
		fromMenu = args.getBoolean(ARG_FROM_MENU, false);

		// Get WebView Invitaiton
		mWebView = (WebView) view.findViewById(R.id.webView_invitation);

		// Set web view client & Config
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript must be on for the page to call the "Android" bridge that is registered two
		// lines below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
		mWebView.setWebViewClient(new WebViewClient() {
			// Returning true stops the WebView from following links inside the page, so only the
			// loadUrl calls in this class change what it shows.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				
					dismissDialogOnTop(progress);
				
			}
		});

		// Get Layout when do not have invitaitons
		layoutInvitation = (LinearLayout) view
				.findViewById(R.id.layout_no_content_invitation);

		// Dialogo de progreso de datos
		progress = MyProgressDialogFragment
				.newInstance("");
		
			// Shown before branching. Every branch that loads no URL dismisses it itself, because
			// onPageFinished would never run.
			showDialogOnTop(progress);
		// Conditions for load the URL and Actionbar
		if (fromShopFactor) {

			// Set Action Bar
			if (fromMenu) {
				drawActionBar();
			} else {
				showActionBar(false);
			}

			// An invitation link id was stored under ATTRIBUTION_ID: load the
			// invitations for that link.

			String invitationLinkId = PreferenceManager
					.getDefaultSharedPreferences(application).getString(
							"ATTRIBUTION_ID", null);
			// A stored attribution link id takes precedence over the anonymous user stored in
			// settings.
			if (invitationLinkId != null) {
				layoutInvitation.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
				String nameDevice = "";
				// The device and language parameters are computed the same way in all three
				// branches.
				if (!isTablet()) {
					nameDevice = "phone";
				} else {
					nameDevice = "tablet";
				}
				String language = "";
				// Only a display language exactly equal to "English" yields "en"; every other
				// language yields "es".
				if (Locale.getDefault().getDisplayLanguage().equals("English"))
					language = "en";
				else
					language = "es";

				// The resource string is a format template. Its placeholders receive the link,
				// device and language fragments in that order.
				String url = getString(R.string.URL_INVITATIONS_SHOPFACTOR,
						"invitiationlink=" + invitationLinkId, "dvc="
								+ nameDevice, "lng=" + language);
				Log.d("URL", url);
				mWebView.loadUrl(url);
			} else {

				// No invitation link: use the user previously registered as
				// anonymous, if any.

				String aUserInfo = sm.getAnonymousUserInfo();

				// Conditions for loading the link
				if (aUserInfo != null) {
					// The settings value holds AnonymousUserInfo as JSON; only its UserId is used
					// in the URL.
					AnonymousUserInfo userInfo = new Gson().fromJson(aUserInfo,
							AnonymousUserInfo.class);
					String accountCode = application
							.getString(R.string.ACCOUNT_CODE);
					layoutInvitation.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
					String nameDevice = "";
					if (!isTablet()) {
						nameDevice = "phone";
					} else {
						nameDevice = "tablet";
					}
					String language = "";
					if (Locale.getDefault().getDisplayLanguage()
							.equals("English"))
						language = "en";
					else
						language = "es";

					// The user id and account code are joined with "&" into one format argument,
					// so this template receives three arguments.
					String url = getString(R.string.URL_INVITATIONS_SHOPFACTOR,
							"userId=" + userInfo.UserId + "&" + "accountCode="
									+ accountCode, "dvc=" + nameDevice, "lng="
									+ language);
					Log.d("URL", url);
					mWebView.loadUrl(url);
				} else {
					dismissDialogOnTop(progress);
					mWebView.setVisibility(View.GONE);
					layoutInvitation.setVisibility(View.VISIBLE);
				}
			}

		} else {
			showActionBar(false);
			if (partyId != null) {

				mWebView.setVisibility(View.VISIBLE);
				String configAccountCode = application
						.getString(R.string.ACCOUNT_CODE);
				String nameDevice = "";
				if (!isTablet()) {
					nameDevice = "phone";
				} else {
					nameDevice = "tablet";
				}

				String language = "";
				if (Locale.getDefault().getDisplayLanguage().equals("English"))
					language = "en";
				else
					language = "es";

				// This template receives four arguments: account code, event id, device and
				// language.
				String url = getString(R.string.URL_INVITATION_SALEFACTOR,
						"accountCode=" + configAccountCode, "eventId="
								+ partyId, "dvc=" + nameDevice, "lng="
								+ language);
				Log.d("URL", url);
				mWebView.loadUrl(url);
			} else {
				dismissDialogOnTop(progress);
				mWebView.setVisibility(View.GONE);
				layoutInvitation.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * Shows the action bar with the invitation menu title; it is used only when the screen is
	 * opened from the menu.
	 */
	private void drawActionBar() {
		showActionBar(true);
		ActionBarCustomizationUtil.makeActionBar(
				getString(R.string.stencil__invitation_item_menu), "", 0, null,
				getActivity());
	}
 
	/**
	 * Pops the fragment back stack.
	 */
	private void backFragment() {
		try {
			// getFragmentManager returns null when the fragment is not attached; the resulting
			// exception is caught and only printed.
			getFragmentManager().popBackStack();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/*********************************************/
	/* Implements WebNotification Interface */

	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);

	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	@Override
	public void onResponse(String messageType, String msg) {

	}

	@Override
	public void onError(String messageType, Exception e) {
		// Errors reported by the page are only printed to standard output.
		System.out.print(e);
	}

	@Override
	public void notify(String params) {

	}

	@Override
	public void notifyClose() {

	}

	@Override
	public void createPIN() {

	}

	@Override
	public void openContacts() {

		// The flag tells the contact list it was opened for invitations. Its result comes back in
		// onActivityResult.
		Intent intent = new Intent(getActivity(), IndexTableActivity.class);
		intent.putExtra("fromInvitation", true);
		startActivityForResult(intent, REQUEST_CODE_OPEN_CONTACT);
	}

	@Override
	public void createCarts(final String params) {

		fillData(params);
	}

	/**
	 * This method creates carts from the invitation data.
	 * 
	 * @param params
	 */
	private void fillData(String params) {

		// params must be a JSON array of CartInvitation objects; Gson builds the list through the
		// TypeToken's generic type.
		ArrayList<CartInvitation> carts = (ArrayList<CartInvitation>) fromJson(
				params, new TypeToken<ArrayList<CartInvitation>>() {
				}.getType());
		ContentUriCarts contentCarts = new ContentUriCarts(getActivity());

		// get cart info from contentProvider
		final String selection = "lower(name) = lower(?) AND (sincronized=? OR (sincronized = 4 ))";
		String notSyncronized = String.valueOf(0);
		boolean insertCart = false;
		for (CartInvitation cartInvitation : carts) {

			// The lookup key is FirstName and LastName joined without a separator, for example
			// "Ana" and "Ruiz" become "AnaRuiz". addCartInvitataion stores the name under the same
			// key.
			Cursor cursor = contentCarts.query(CartsQuery.PROJECTION,
					selection, new String[] {
							cartInvitation.FirstName + cartInvitation.LastName,
							notSyncronized }, null);

			// When carts with that name exist, only the first row is checked. A new cart is added
			// only if its extra_data JSON contains none of the first name, last name, phone or
			// inviter.
			if (cursor.getCount() > 0) {

				if (cursor != null && cursor.moveToNext()) {

					String extraData = cursor.getString(9);

					if (!extraData.contains(cartInvitation.FirstName)
							&& !extraData.contains(cartInvitation.LastName)
							&& !extraData.contains(cartInvitation.Phone)
							&& !extraData.contains(cartInvitation.InviteBy)) {
						// The call comes before "||", so it runs every time; insertCart stays true
						// once any insert has succeeded.
						insertCart = addCartInvitataion(cartInvitation) || insertCart;
					}

				}

			} else {
				insertCart = addCartInvitataion(cartInvitation) || insertCart;
			}
			cursor.close();

		}
		// A single success dialog is shown for the whole batch, and only if at least one cart was
		// stored.
		if (insertCart) {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1,
					MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, null,
					getString(R.string.stencil__invitation_new_cart_dialog),
					getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}

	}

	/**
	 * This method add cart invitation to mobile database.
	 * 
	 * @param cartInvitation
	 * @return whether the cart was stored
	 */
	private boolean addCartInvitataion(CartInvitation cartInvitation) {

		try {

			// The current profile supplies the buyer; a LeapException here means no cart is stored
			// and false is returned.
			Profile profile = mobileLibraryManager.getProfileService()
					.getCurrentProfile();

			ContentUriCarts contentCarts = new ContentUriCarts(getActivity());

			ContentValues values = new ContentValues();
			// cart_id is the current time in milliseconds, raised above the last id handed out
			// so that inserts in the same millisecond stay unique.
			String cartId = nextCartId();
			values.put("cart_id", cartId);

			// The fixed values mark an unsynchronized customer cart that is not the host's.
			// Storing sincronized as 0 lets later createCarts lookups find this cart.
			values.put("cart_type", "0");
			values.put("party_id", partyId);
			values.put("is_host", 0);
			values.put("creation_date",
					String.valueOf(System.currentTimeMillis()));
			values.put("name", cartInvitation.FirstName
					+ cartInvitation.LastName);
			values.put("total", "0");
			values.put("buyerType", "Customer");

			// get buyer
			values.put("buyer", profile.subscriberId);
			values.put("type_order", 0);
			values.put("sincronized", 0);
			values.put("is_myshopping_cart", 0);
			// get JSON extra data

			values.put("extra_data",
					getOrderPojo(cartInvitation));
			// save cart in internal database
			if (values.getAsString("extra_data") != null) {
				contentCarts.insert(values);
				return true;
			}

		} catch (LeapException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Generic Gson helper; the caller casts the result to the type that the given Type describes.
	 */
	public Object fromJson(String jsonString, Type type) {
		Gson gson = new Gson();
		return gson.fromJson(jsonString, type);
	}

	@Override
	public void buyProduct(String product) {
	}

	/**
	 * This method build object CheckOutPojo for include in data base cart.
	 * 
	 * @return
	 */
	private String getOrderPojo(CartInvitation cartInvitation) {
		// Starts from a skeleton in which every nested object exists, so the assignments below
		// cannot hit a null parent.
		CheckOutPojo mOrderPojo = ensureNotNull(null);
		Profile profile;
		try {
			profile = mobileLibraryManager.getProfileService()
					.getCurrentProfile();

			// The same member id is used as enroller, sponsor and corporate id.
			String corporateID = Utils.getCurrentMemberId(getActivity(),
					mobileLibraryManager);

			mOrderPojo.InvitedBy = cartInvitation.InviteBy;
			mOrderPojo.Customer.FirstName = cartInvitation.FirstName;
			mOrderPojo.Customer.LastName = cartInvitation.LastName;
			mOrderPojo.Customer.MemberType = "Customer";
			mOrderPojo.Customer.EnrollerID = corporateID;
			mOrderPojo.Customer.SponsorID = corporateID;
			mOrderPojo.Customer.CorporateID = corporateID;
			mOrderPojo.Customer.Phone = cartInvitation.Phone;
			mOrderPojo.Customer.Email = cartInvitation.Email;
			mOrderPojo.customerId = profile.subscriberId;
			if (mOrderPojo.Customer.AdditionalData == null) {
				mOrderPojo.Customer.AdditionalData = new HashMap<String, String>();
			}
			mOrderPojo.Customer.MemberId = "";
			// A single Address instance becomes both the billing and the shipping address, so the
			// two always hold the same data. The country is fixed to "USA".
			Address billingAddress = new Address();
			billingAddress.Address1 = cartInvitation.Address1;
			billingAddress.Address2 = cartInvitation.Address2;
			billingAddress.Zip = cartInvitation.ZIP;
			billingAddress.State = cartInvitation.State;
			billingAddress.City = cartInvitation.City;
			billingAddress.Country = "USA";
			mOrderPojo.Customer.BillAddress = billingAddress;
			mOrderPojo.Customer.ShipAddress = mOrderPojo.Customer.BillAddress;
			mOrderPojo.sameBillingAddress = true;

			if (mOrderPojo.Customer.ShipAddress == null) {
				mOrderPojo.Customer.ShipAddress = billingAddress;
			}
			if (mOrderPojo.Customer.BillAddress == null) {
				mOrderPojo.Customer.BillAddress = billingAddress;
			}

			// The booking created by ensureNotNull is cleared, so the stored order carries no
			// booking.
			mOrderPojo.submitOrder.Booking = null;
			mOrderPojo.ShipMethod = "1";
			mOrderPojo.Order.ShipMethod = "1";

		} catch (LeapException e1) {
			e1.printStackTrace();
			return null;
		}
		// The order is stored as JSON in the cart's extra_data. A null return on a profile failure
		// means the cart is not inserted.
		return gson.toJson(mOrderPojo);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_OPEN_CONTACT
				&& resultCode == Activity.RESULT_OK) {

			// The picker returns the selected contacts as a parcelable list under "contacts".
			ArrayList<Contact> selectedContacts = data.getExtras()
					.getParcelableArrayList("contacts");

			JSONArray contacts = new JSONArray();
			String countryCode = getCountryCode();
			if (selectedContacts != null && selectedContacts.size() > 0) {

				for (Contact c : selectedContacts) {
					JSONObject contactObject = new JSONObject();
					try {
						// Titles are split on whitespace. "Ruiz Ana" gives last name Ruiz and
						// first name Ana; "Ruiz Maria Ana" gives Ruiz and Ana and drops the middle
						// word. Any other count puts the whole title in FirstName.
						String[] splited = c.getTitle().split("\\s+");
						if (splited.length == 2) {
							contactObject.put("LastName", splited[0]);
							contactObject.put("FirstName", splited[1]);
						} else if (splited.length == 3) {
							contactObject.put("LastName", splited[0]);
							contactObject.put("FirstName", splited[2]);
						} else {
							contactObject.put("FirstName", c.getTitle());
							contactObject.put("LastName", "");
						}

						// Only the first phone number is used. Parentheses and hyphens are removed
						// but inner spaces stay: "(555) 123-4567" becomes "555 1234567".
						String phone = c.getPhoneList().get(0).phoneNumber
								.replace("(", "").replace(")", "")
								.replace("-", "").trim();

						// Prefix the dialing code only when it is known
						if (countryCode != null && !phone.startsWith(countryCode)) {
							// If the code were "34", then "600111222" would become "34600111222".
							// A number that already starts with "34" is left as it is.
							contactObject.put("Phone", countryCode + phone);
						} else {
							contactObject.put("Phone", phone);
						}
						
						contacts.put(contactObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Escape for a single-quoted JavaScript string literal
				String jsonContacts = contacts.toString()
						.replace("\\", "\\\\").replace("'", "\\'");
				// The contacts go to sendSMS first, then sendAlert is called.
				mWebView.loadUrl("javascript:sendSMS('" + jsonContacts + "')");
				mWebView.loadUrl("javascript:sendAlert()");

			}
		}
	}

	/**
	 * This method check if user was logged as anonymous user
	 * 
	 * @return
	 */
	private boolean isUserAnonymous() {
		// Returns true only when the profile has a non-empty anonymous id; a LeapException yields
		// false.
		boolean uerAnonymous = false;
		try {
			Profile profile = mobileLibraryManager.getProfileService()
					.getCurrentProfile();

			if (profile.anonymousId != null && !profile.anonymousId.equals("")) {
				return true;
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}
		return uerAnonymous;
	}

	@Override
	public void onResume() {
		super.onResume();
		// While the fragment is visible the window resizes for the keyboard, so inputs in the web
		// page stay visible; onPause restores panning.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void onDestroyView() {
		// Restores the action bar, which onViewCreated may have hidden.
		ActionBarCustomizationUtil.showActionBar(getActivity());
		super.onDestroyView();
	}

	public String getCountryCode() {
		String contryDialCode = null;
		TelephonyManager telephonyMngr = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The SIM country ISO is uppercased, for example "us" becomes "US", to compare with the
		// second field of each entry.
		String contryId = telephonyMngr.getSimCountryIso().toUpperCase();
		// Each entry holds a dial code and an ISO code separated by a comma. The first match
		// returns the dial code; with no match the result stays null and phone numbers are sent
		// without a prefix.
		String[] arrContryCode = getResources().getStringArray(
				R.array.DialingCountryCode);
		for (int i = 0; i < arrContryCode.length; i++) {
			String[] arrDial = arrContryCode[i].split(",");
			if (arrDial[1].trim().equals(contryId.trim())) {
				contryDialCode = arrDial[0];
				break;
			}
		}
		return contryDialCode;
	}

}
