/*
 * Static helpers for the screens, with no state of their own. Feature flags come from boolean
 * resources, member data from the mobile library's current profile, and carts and assets from
 * content providers. Both openFile variants choose an Intent through the extension checks and
 * intentFor, then launch it through start. Every date parser goes through convertStringToDate's
 * ordered pattern list, and the Today and Yesterday checks share startOfDay. Library and IO errors
 * are printed and turned into empty or default values.
 */
package com.nordenia.stencil.lib.ui.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nordenia.gateway.ipayment.entity.ResponseIPayment;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.partyplanning.core.checkout.JsonExtraData;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.catalogs.CatalogActivity;
import com.nordenia.stencil.lib.ui.catalogs.CatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.resource.ImageViewActivity;
import com.nordenia.stencil.lib.ui.resource.PDFViewActivity;
import com.nordenia.stencil.lib.ui.resource.VideoStreamingActivity;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: features, member, files, keyboard, dates and numbers.
 */
public class Utils {

	/**
	 * Private preferences file and key that hold the stored customer types.
	 */
	private static final String PREFS_SESSION = "Session";
	private static final String KEY_CUSTOMER_TYPES = "customerTypes";

	/**
	 * Tried in this order, and the first pattern that parses wins. SimpleDateFormat may stop
	 * before the end of the text, so the patterns with time and fraction must come before the
	 * shorter ones: a date with time but no fraction or zone fails the first five and matches the
	 * sixth.
	 */
	private static final String[] DATE_FORMATS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
			"MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy", "yyyyMMdd" };

	/**
	 * Compared against the lowercased path after any trailing lf is dropped; see hasExtension.
	 */
	private static final String[] VIDEO_EXTENSIONS = { ".mp4", ".mov", ".3gp", ".m4v", ".avi", ".mkv", ".webm" };
	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

	/**
	 * Words for 0 to 19. TENS is indexed by the tens digit, and its first two entries are empty
	 * because numbers under 20 use UNITS.
	 */
	private static final String[] UNITS = { "zero", "one", "two", "three", "four", "five", "six", "seven",
			"eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
			"seventeen", "eighteen", "nineteen" };
	private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
			"eighty", "ninety" };

	private Utils() {}

	// ---- features

	public static boolean isTablet(Context context) {
		// Feature flags are boolean resources, so each build or resource configuration can set its
		// own values.
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	public static boolean hasPP(Context context) {
		return context.getResources().getBoolean(R.bool.partyPlanning);
	}

	public static boolean hasNB(Context context) {
		return context.getResources().getBoolean(R.bool.hasNetworkbuilder);
	}

	public static boolean hasProfiling(Context context) {
		return context.getResources().getBoolean(R.bool.hasProfiling);
	}

	public static boolean hasSamplerOrder(Context context) {
		return context.getResources().getBoolean(R.bool.hasSamplerOrder);
	}

	/**
	 * A dynamic catalog's variants come as brand assets whose custom1 holds "VAR_" and the catalog
	 * name. The feed is pending while such an asset has no downloaded content yet.
	 */
	public static boolean hasVariantsFeedPending(Context context, String catalogName) {
		StencilContentUri uri = new StencilContentUri(context);
		// Only assetid is fetched because only the row count matters. The catalog name goes in as
		// a bound argument wrapped in %, and a null or empty contentpath marks content that is not
		// yet downloaded.
		Cursor cursor = context.getContentResolver().query(uri.getAssetUri(), new String[] { "assetid" },
				"upper(custom1) LIKE ? AND custom1 LIKE ? AND (contentpath IS NULL OR contentpath = '')",
				new String[] { "%VAR_%", "%" + catalogName + "%" }, null);
		// A failed query counts as nothing pending.
		if (cursor == null)
			return false;
		try {
			return cursor.getCount() > 0;
		} finally {
			// The cursor is closed even if getCount throws.
			cursor.close();
		}
	}

	// ---- member, profile

	/**
	 * The member id is the corporate id of the current profile's subscribed account for this app's
	 * account code; "" when there is no profile or account.
	 */
	public static String getCurrentMemberId(Context context, MobileLibraryManager mobileLibraryManager) {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			// Each missing step, whether no profile, no account or no corporate id, ends in an
			// empty string rather than null.
			if (profile == null)
				return "";
			// The account is picked by this app's ACCOUNT_CODE string resource.
			SubscribedAccount account = profile.findSubscribedAccount(context.getString(R.string.ACCOUNT_CODE));
			if (account == null || account.corporateId == null)
				return "";
			return account.corporateId;
		} catch (LeapException e) {
			// Library errors also give an empty id.
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Reward points kept in the profile extension "Points"; 0 when there is none.
	 */
	public static int getPoints(AuthenticatorService authenticatorService, MobileLibraryManager mobileLibraryManager) {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			if (profile == null)
				return 0;
			ExtensionVO extension = authenticatorService.getExtension(profile, "Points");
			if (extension == null || extension.getValue() == null || extension.getValue().trim().length() == 0)
				return 0;
			// The value may hold decimals, and the cast drops the fraction toward zero, so 12.7
			// gives 12 and -3.5 gives -3. Text that is not a number gives 0 through the catch
			// below.
			return (int) Double.parseDouble(extension.getValue().trim());
		} catch (LeapException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static String getCustomerTypes(Context context) {
		// Empty string when nothing has been stored yet.
		return context.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE).getString(KEY_CUSTOMER_TYPES, "");
	}

	public static void setCustomerTypes(Context context, String customerTypes) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_CUSTOMER_TYPES, customerTypes);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	// ---- carts

	public static void createNewShoppingCart(MobileLibraryManager mobileLibraryManager, String buyerType, Context context) {
		// Without an authenticator or a Cart helper, this only makes sure the cart row exists.
		createNewShoppingCart(null, mobileLibraryManager, buyerType, context, null);
	}

	/**
	 * Makes sure the current subscriber has an open "my shopping cart" row (is_myshopping_cart=1)
	 * and, when a Cart helper is given, makes it that helper's current cart.
	 */
	public static void createNewShoppingCart(AuthenticatorService authenticatorService,
			MobileLibraryManager mobileLibraryManager, String buyerType, Context context, Cart cart) {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			if (profile == null)
				return;
			ContentUriCarts contentCarts = new ContentUriCarts(context);
			String cartId = null;
			// Looks for this subscriber's unsynchronised my-shopping-cart. Only the first row is
			// used, and column 1 of CartsQuery.PROJECTION is read as its id.
			Cursor cursor = contentCarts.query(CartsQuery.PROJECTION, "sincronized=? AND is_myshopping_cart=? AND buyer=?",
					new String[] { "0", "1", profile.subscriberId }, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					cartId = cursor.getString(1);
				cursor.close();
			}
			if (cartId == null) {
				// A new id is the current time in milliseconds, as text.
				cartId = String.valueOf(System.currentTimeMillis());
				// The party id is 0 when there is no helper or the helper has no party.
				String partyId = cart != null && cart.getPartyId() != null ? cart.getPartyId() : "0";
				ContentValues values = new ContentValues();
				values.put("cart_id", cartId);
				values.put("cart_type", "0");
				values.put("party_id", partyId);
				values.put("is_host", 0);
				values.put("creation_date", String.valueOf(System.currentTimeMillis()));
				// A buyer type of Customer gives a name of Customer - followed by today's yyMMdd.
				values.put("name", buyerType + " - " + convertNameDate(System.currentTimeMillis()));
				values.put("total", "0");
				values.put("buyerType", buyerType);
				values.put("buyer", profile.subscriberId);
				values.put("type_order", 0);
				// sincronized 0 and is_myshopping_cart 1 match the lookup above, so the next call
				// finds this row instead of creating another.
				values.put("sincronized", 0);
				values.put("is_myshopping_cart", 1);
				// Built with the same party id and cart id as the row itself.
				values.put("extra_data", JsonExtraData.getJsonItems(context, null, partyId, cartId));
				contentCarts.insert(values);
			}
			if (cart != null) {
				// The found or new row is read back by id; if it cannot be read, the helper is
				// left unchanged.
				CartItem cartItem = contentCarts.getCartItemById(cartId);
				if (cartItem != null)
					cart.addNewCart(cartItem);
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the items of each package (ParentSKU set) right after their parent line with the same
	 * PackageNumber, keeping the order of everything else.
	 */
	public static void groupPackageItems(ArrayList<OrderItem> items) {
		if (items == null || items.isEmpty())
			return;
		ArrayList<OrderItem> children = new ArrayList<OrderItem>();
		ArrayList<OrderItem> result = new ArrayList<OrderItem>();
		// Any item with a non-empty ParentSKU is a child; all others stay at the top level.
		for (OrderItem item : items) {
			if (item.ParentSKU != null && item.ParentSKU.length() > 0)
				children.add(item);
			else
				result.add(item);
		}
		// With no children, the list is left untouched.
		if (children.isEmpty())
			return;
		// Each top-level item pulls its children in right after it. Take A, B, a1, b1, a2, where
		// a1 and a2 belong to A and b1 to B. The top level is A, B; A takes a1 and a2, giving A,
		// a1, a2, B; then B takes b1, ending with A, a1, a2, B, b1.
		for (int i = 0; i < result.size(); i++) {
			OrderItem parent = result.get(i);
			int insertAt = i + 1;
			Iterator<OrderItem> it = children.iterator();
			while (it.hasNext()) {
				OrderItem child = it.next();
				if (child.ParentSKU.equals(parent.Sku) && child.PackageNumber == parent.PackageNumber) {
					result.add(insertAt++, child);
					it.remove();
				}
			}
			// Jumps past the children just inserted, so they are never treated as parents
			// themselves.
			i = insertAt - 1;
		}
		// Children with no matching parent go last, in their original order.
		result.addAll(children);
		// The caller's list is rewritten in place.
		items.clear();
		items.addAll(result);
	}

	// ---- files

	public static boolean isVideo(String path) {
		return hasExtension(path, VIDEO_EXTENSIONS);
	}

	public static boolean isImage(String path) {
		return hasExtension(path, IMAGE_EXTENSIONS);
	}

	private static boolean hasExtension(String path, String[] extensions) {
		if (path == null)
			return false;
		// Locale.ENGLISH makes the lowercasing the same on every device.
		String lower = path.toLowerCase(Locale.ENGLISH);
		// Stored files may carry an extra lf suffix: VIDEO.MP4lf becomes video.mp4 and is matched
		// as a video.
		if (lower.endsWith("lf"))
			lower = lower.substring(0, lower.length() - 2);
		for (String extension : extensions)
			if (lower.endsWith(extension))
				return true;
		return false;
	}

	private static boolean isPdf(String path) {
		return hasExtension(path, new String[] { ".pdf" });
	}

	/**
	 * Opens a resource in its viewer: streams and videos in the video player, documents in the PDF
	 * viewer, images in the image viewer, packed html (.ziplf) in the web viewer. False when there
	 * is nothing to open.
	 */
	public static boolean openFile(Context context, TTAHelper ttaHelper, Resource resource) {
		// Without a resource or an asset there is nothing to open.
		if (resource == null || resource.getContent() == null)
			return false;
		Asset asset = resource.getContent();
		// Streams and videos open in the player without needing a local file.
		if (asset.isStream || resource.getType() == Type.VIDEO)
			return start(context, VideoStreamingActivity.createIntent(context, asset));
		String path = resource.getFilePath();
		// Every other type needs an existing local file, or false is returned.
		if (path == null || path.length() == 0 || !new File(path).exists())
			return false;
		// True once an activity has been started, false if no app could handle the intent.
		return start(context, intentFor(context, asset, path));
	}

	/**
	 * Opens a downloaded content file (a catalog or a search hit) in the viewer its type needs:
	 * a packed catalog (not "ContentType:Docs") in the page viewer, anything else as openFile for
	 * resources does.
	 */
	public static void openFile(Activity activity, TTAHelper ttaHelper, Asset asset, String name, String path) {
		if (asset != null && asset.isStream) {
			start(activity, VideoStreamingActivity.createIntent(activity, asset));
			return;
		}
		// A null path, or a file that does not exist, ends the call with nothing opened.
		if (path == null || !new File(path).exists())
			return;
		// Packed content tagged as docs in custom4 skips the catalog viewer and goes to intentFor.
		if (path.endsWith(".ziplf") && asset != null && !"ContentType:Docs".equals(asset.custom4)) {
			Intent intent = new Intent(activity, CatalogActivity.class);
			// The title is custom1 without Name:, or else the given name.
			intent.putExtra(CatalogFragment.EXTRA_TITLE, asset.custom1 != null ? asset.custom1.replaceAll("Name:", "").trim() : name);
			intent.putExtra(CatalogFragment.EXTRA_NAME, name);
			intent.putExtra(CatalogFragment.EXTRA_FILE, path);
			// The first page image sits beside the package: .../cat.ziplf gives
			// .../cat_zip_single/page_0.jpglf.
			intent.putExtra(CatalogFragment.EXTRA_IMAGEPREVIEW, path.replace(".ziplf", "_zip_single") + "/page_0.jpglf");
			start(activity, intent);
			return;
		}
		start(activity, intentFor(activity, asset, path));
	}

	private static Intent intentFor(Context context, Asset asset, String path) {
		// The checks run in the order video, PDF, image, then packed or plain HTML, and the first
		// match wins. The extension tests ignore a trailing lf, but the .ziplf test looks at the
		// raw path.
		if (isVideo(path))
			return VideoStreamingActivity.createIntent(context, asset);
		if (isPdf(path))
			return PDFViewActivity.createIntent(context, asset);
		if (isImage(path))
			return ImageViewActivity.createIntent(context, asset, false);
		if (path.endsWith(".ziplf") || hasExtension(path, new String[] { ".html", ".htm" })) {
			Intent intent = new Intent(context, ViewerActivity.class);
			intent.setData(Uri.fromFile(new File(path)));
			intent.putExtra("SHOW_CLOSE_BUTTON", true);
			return intent;
		}
		// Anything else goes to whichever app handles a view of the file URI; no MIME type is set.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.fromFile(new File(path)));
		return intent;
	}

	private static boolean start(Context context, Intent intent) {
		try {
			// Starting an activity from a context that is not an activity needs
			// FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			// When no app handles the intent, the result is false instead of a crash.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies a bundled asset to the cache folder, so that viewers that need a file can open it.
	 */
	public static File fileFromAsset(Context context, String assetName) {
		// The copy overwrites any earlier file with the same name. On a read or write error the
		// File is still returned, and it may be partial or absent.
		File file = new File(context.getCacheDir(), assetName);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		return file;
	}

	public static String readStringFromPath(String path) {
		// A null path or an IO error gives null.
		if (path == null)
			return null;
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			return convertInputStreamToString(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * Reads to the end and decodes the bytes as UTF-8; the stream is left open for the caller to
	 * close.
	 */
	public static String convertInputStreamToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = inputStream.read(buffer)) != -1)
			out.write(buffer, 0, read);
		// The whole content is held in memory.
		return out.toString("UTF-8");
	}

	/**
	 * Accepts null and ignores errors on close.
	 */
	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	// ---- keyboard and fragments

	public static void hideKeyboard(View view) {
		// A null view is ignored.
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// A flag value of 0 hides the keyboard even when the user opened it explicitly.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static boolean isVisibleKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// isAcceptingText is true while an editor is connected, and that is taken as the keyboard
		// being up.
		return imm.isAcceptingText();
	}

	/**
	 * Closes the fragment on top: pops the back stack, or finishes the activity when it is empty.
	 */
	public static void closeFragment(FragmentActivity activity) {
		if (activity == null)
			return;
		FragmentManager fm = activity.getSupportFragmentManager();
		// popBackStack is asynchronous, so the fragment goes away after this call returns.
		if (fm.getBackStackEntryCount() > 0)
			fm.popBackStack();
		else
			activity.finish();
	}

	// ---- text

	public static int findFirstUpperIndex(String text) {
		// Finding no uppercase letter also returns 0, the same as finding one at index 0: myName
		// gives 2, while abc and Abc both give 0.
		for (int i = 0; i < text.length(); i++)
			if (Character.isUpperCase(text.charAt(i)))
				return i;
		return 0;
	}

	public static String numberToWord(int number) {
		// A negative number gets a minus prefix in front of its positive form.
		if (number < 0)
			return "minus " + numberToWord(-number);
		if (number < 20)
			return UNITS[number];
		// 42 gives forty-two; 40 gives forty.
		if (number < 100)
			return TENS[number / 10] + (number % 10 != 0 ? "-" + UNITS[number % 10] : "");
		// 315 gives three hundred fifteen; 300 gives three hundred.
		if (number < 1000)
			return UNITS[number / 100] + " hundred" + (number % 100 != 0 ? " " + numberToWord(number % 100) : "");
		// From 1000 up, the digits are returned.
		return String.valueOf(number);
	}

	public static String formatNumber(double number, int decimals) {
		// US separators and exactly decimals fraction digits: 1234.5 with 2 gives 1,234.50.
		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(number);
	}

	public static String formatNumberDefault(double number, int decimals) {
		// The same with the device locale, so a German locale gives 1.234,50.
		NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(number);
	}

	/**
	 * A setting value holding a JSON array, or an object wrapping one, gives the array's text.
	 */
	public static String getObjectArrayByJson(String json) throws JSONException {
		// Reads only the first JSON value in the text.
		Object value = new JSONTokener(json).nextValue();
		if (value instanceof JSONArray)
			return value.toString();
		// An object gives the first array value that its key iteration meets.
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				Object inner = object.get(keys.next());
				if (inner instanceof JSONArray)
					return inner.toString();
			}
		}
		// Strings, numbers and objects with no array value all end here.
		throw new JSONException("No JSON array in " + json);
	}

	// ---- xml gateway answers

	public static ResponseIPayment parseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Parsing is left wholly to the gateway response classes.
		return ResponseIPayment.parse(parser);
	}

	public static ResponseGateway parseAuthXML(XmlPullParser parser) throws XmlPullParserException, IOException {
		return ResponseGateway.parse(parser);
	}

	// ---- dates

	public static Date convertStringToDate(String text) {
		if (text == null)
			return null;
		for (String pattern : DATE_FORMATS) {
			// A fresh format is made for each try, because SimpleDateFormat instances cannot be
			// shared safely between threads.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			// Patterns that end in a literal 'Z' are read as UTC; the others use the device zone
			// unless they parse an offset.
			if (pattern.endsWith("'Z'"))
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Strict parsing rejects out-of-range fields, such as month 13.
			format.setLenient(false);
			try {
				return format.parse(text.trim());
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		// When no pattern fits, the result is null.
		return null;
	}

	public static String convertDateToString(String text) {
		Date date = convertStringToDate(text);
		// Unreadable text is returned unchanged.
		if (date == null)
			return text;
		return new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(date);
	}

	public static String convertNameDate(long millis) {
		// Six digits, starting with the two-digit year.
		return new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date(millis));
	}

	public static String dateToString() {
		// Local time, with no zone in the text.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
	}

	public static String getSentDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// UTC, ending in a literal Z.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	public static String getDateAutoship(String nextRun) {
		Date date = convertStringToDate(nextRun);
		if (date == null)
			return nextRun;
		return new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(date);
	}

	public static String getFormatPartyDateMMMDDYYYY(String date) {
		Date parsed = convertStringToDate(date);
		if (parsed == null)
			return date;
		return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(parsed);
	}

	public static String getTimeForMessage(Date date) {
		// 12-hour clock with an AM or PM marker.
		return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date);
	}

	/**
	 * "Today", "Yesterday", or the full date.
	 */
	public static String getMyPrettyDate(long millis) {
		String relative = relativeDay(millis);
		if (relative != null)
			return relative;
		return new SimpleDateFormat("EEEE, MMM dd, yyyy", Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * "Today", "Yesterday", or the short date.
	 */
	public static String getShortPrettyDate(long millis) {
		String relative = relativeDay(millis);
		if (relative != null)
			return relative;
		return new SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(new Date(millis));
	}

	private static String relativeDay(long millis) {
		Calendar day = startOfDay(millis);
		Calendar today = startOfDay(System.currentTimeMillis());
		// Both calendars come from getInstance with the same zone and settings, so equals compares
		// only their midnight instants.
		if (day.equals(today))
			return "Today";
		// add also steps back across the end of a month or a year.
		today.add(Calendar.DAY_OF_YEAR, -1);
		if (day.equals(today))
			return "Yesterday";
		return null;
	}

	private static Calendar startOfDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		// Local midnight of that day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * True for any moment from the start of yesterday on.
	 */
	public static boolean isAfterYesterday(Date date) {
		Calendar yesterday = startOfDay(System.currentTimeMillis());
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		// Future dates count as well, since only times before yesterday's midnight give false.
		return !date.before(yesterday.getTime());
	}

	public static boolean isEqualToday(Calendar today, Calendar other) {
		// Compares the calendar fields of each calendar in its own zone and ignores the time of
		// day.
		return today.get(Calendar.YEAR) == other.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isGreaterThanCurrentDate(String date) {
		Date parsed = convertStringToDate(date);
		// Unreadable or null text gives false.
		return parsed != null && parsed.after(new Date());
	}

	/**
	 * A party can be closed from its date on: a party dated in the future, or with no readable
	 * date, cannot.
	 */
	public static boolean isValidPartyClosingDate(String partyDate) {
		Date parsed = convertStringToDate(partyDate);
		if (parsed == null)
			return false;
		// Whole days are compared, so a party dated later today can already be closed.
		return !startOfDay(parsed.getTime()).after(startOfDay(System.currentTimeMillis()));
	}

	// ---- threads

	/**
	 * Waits on the monitor of the given object (held by the caller) until notified. An interrupt
	 * just ends the wait, with no exception.
	 */
	public static void waitWithoutInterrupt(Object lock) {
		try {
			// The caller must hold the lock's monitor, or wait throws
			// IllegalMonitorStateException. After an interrupt, the thread's interrupted status is
			// cleared and not set again.
			lock.wait();
		} catch (InterruptedException ignore) {
		}
	}
}
