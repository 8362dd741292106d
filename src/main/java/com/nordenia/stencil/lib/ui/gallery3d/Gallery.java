/*
 * Shows a catalog in a page-flipping viewer. On first creation it picks the screen orientation
 * from intent flags and screen size, clears the state stack and starts a PhotoPage on the
 * catalog's image set, whose path depends on orientation. Taps on that page are turned back into
 * catalog page numbers and checked against the products content provider, which opens a product or
 * top-bar fragment over content_frame. Page changes send the page number to the open list tagged
 * "order", and that list can move the viewer through loadCatalogPageListener. Configuration
 * changes either switch to DynamicCatalogActivity or replace this fragment with a fresh Gallery.
 */
package com.nordenia.stencil.lib.ui.gallery3d;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.catalogs.CatalogTopBarFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DialogCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductListSearchFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.gallery3d.utils.GalleryUtils;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Gallery extends AbstractGalleryActivity
		implements DialogInterface.OnCancelListener {
	private static final String TAG = "Gallery";

	public static final String ACTION_REVIEW = "com.android.camera.action.REVIEW";
	public static final String KEY_GET_CONTENT = "get-content";
	public static final String KEY_GET_ALBUM = "get-album";
	public static final String KEY_TYPE_BITS = "type-bits";
	public static final String KEY_MEDIA_TYPES = "mediaTypes";
	public static final String EXTRA_CROP = "crop";
	public static final String EXTRA_SLIDESHOW = "slideshow";
	private Dialog mVersionCheckDialog;

	private ThreadPool mThreadPool;
	private Bundle mExtras;
	/**
	 * Suffix that replaces ".ziplf" in the file name to pick the image set: "_zip" in landscape or
	 * an unknown orientation, "_zip_single" in portrait. It is set in onViewCreated before
	 * initializeByIntent reads it.
	 */
	private String ext;
	protected String fileName;
	protected boolean bookProducts;
	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;
	protected String catalogPage;
	private boolean mIsSwicth;
	protected boolean bookdynamic, dynamic;
	protected boolean hasResources;
	/**
	 * Optional party id from the intent, passed to the product dialog only when present.
	 */
	private String mPartyId;

	@Inject
	protected MobileLibraryManager mobileLibraryManager;

	public View onCreateView(LayoutInflater inflater, ViewGroup contaniner,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main, contaniner, false);
		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int ot = getResources().getConfiguration().orientation;
		switch (ot) {
		case Configuration.ORIENTATION_LANDSCAPE:
			ext = "_zip";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			ext = "_zip_single";
			break;
		default:
			ext = "_zip";
			break;
		}
		// mExtras keeps its earlier value when the intent has no extras. The flag reads below take
		// their values from this bundle.
		if (getIntent().getExtras() != null)
			mExtras = getIntent().getExtras();

		this.bookdynamic = this.mExtras.getBoolean("bookdynamic", false);
		this.bookProducts = this.mExtras.getBoolean("bookproduct", false);
		this.mIsSwicth = this.mExtras.getBoolean("switch", false);
		this.dynamic = this.mExtras.getBoolean("dynamic", false);
		this.catalogPage = this.mExtras.getString("catalogPage", "");
		// Replaces the value read above: true when either "bookproduct" or "bookdynamic" is set,
		// so a bookdynamic catalog also counts as having products.
		bookProducts = getIntent().getBooleanExtra("bookproduct", false)
				|| getIntent().getBooleanExtra("bookdynamic", false);
		hasResources = getIntent().getBooleanExtra("bookresources", false);
		mPartyId = getIntent().getStringExtra("partyid");
		// On recreation the saved state stack is restored, and the orientation lock and first-page
		// setup below are skipped.
		if (savedInstanceState != null) {
			getStateManager().restoreFromState(savedInstanceState);
		} else {

			// Tablets lock to sensor landscape for bookdynamic, product, resource or dynamic
			// catalogs and rotate freely otherwise. Phones rotate freely for bookdynamic, lock to
			// portrait only when dynamic is set, and rotate freely otherwise.
			if (isTablet()) {
				if (this.bookdynamic) {
					getActivity()
							.setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					if (this.bookProducts || this.hasResources || this.dynamic) {
						getActivity()
								.setRequestedOrientation(
										ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else {
						getActivity()
								.setRequestedOrientation(
										ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					}
				}
			} else {
				if (this.bookdynamic) {
					getActivity()
							.setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				} else {
					if ((this.bookProducts || this.hasResources || this.dynamic)
							&& this.dynamic) {
						getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else {
						getActivity()
								.setRequestedOrientation(
										ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
					}
				}
			}

			GalleryUtils.initialize(getActivity());
			fileName = getIntent().getStringExtra("file");
			// If encoding fails the stack trace is printed and no page is started.
			try {
				initializeByIntent(fileName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop tracking are paired with this fragment's onStart and onStop.
		mobileLibraryManager.trackActivityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(getActivity());
	}

	public void notifyPurchase() {

	}

	/**
	 * Rebuilds the state stack: every existing state is popped, then one PhotoPage is started at
	 * index 0 and this gallery's listeners are attached to it. Example: file "book.ziplf" in
	 * portrait gives media-set-path "/local/image/book_zip_single" and an item path ending in
	 * "book_zip_single/page_0.jpglf".
	 */
	private void initializeByIntent(String string)
			throws UnsupportedEncodingException {
		StateManager s = getStateManager();

		while (!s.getStacks().isEmpty()) {
			s.getStacks().pop();
		}
		
		Bundle data = new Bundle();

		// default image index
		data.putInt("index-hint", 0);
		// default album path
		data.putString(
				"media-set-path",
				"/local/image/"
						+ URLEncoder.encode(string.replace(".ziplf", ext)));
		data.putString(
				"media-item-path",
				LocalImage.ITEM_PATH
						+ URLEncoder.encode(string.replace(".ziplf", ext))
						+ "/page_0.jpglf");
		// The default read for catalogPage is the empty string, so it is forwarded only when the
		// intent actually carried a value.
		if (catalogPage != null && !catalogPage.isEmpty()) {
			data.putString("catalogPage", catalogPage);
		}
		s.startState(PhotoPage.class, data);

		// The listeners go on the new top state, so this must run after startState.
		StateManager tSM = getStateManager();

		tSM.getTopState().setTapListener(tapListener);
		tSM.getTopState().setOnPageChangedListener(onPageChangedListener);

	}

	/**
	 * Called by ProductListSearchFragment with a catalog page number so the viewer can jump to the
	 * matching view.
	 */
	public interface LoadCatalogPageListener {
		public void loadPageCatalog(int index);
	}

	private LoadCatalogPageListener loadCatalogPageListener = new LoadCatalogPageListener() {

		@Override
		public void loadPageCatalog(int index) {
			// Converts a catalog page to a view index. A portrait phone outside bookdynamic shows
			// one page per view, numbered from 1, so page 5 gives index 4. Every other case shows
			// two pages per view, so page 5 gives index 2.
			int pageCurrent = 0;
			Bundle data = new Bundle();

			if (!isTablet() && !bookdynamic) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					data.putInt("index-hint", index / 2);
					pageCurrent = (index / 2);
				} else {
					data.putInt("index-hint", index - 1);
					pageCurrent = (index - 1);
				}
			} else {
				data.putInt("index-hint", index / 2);
				pageCurrent = (index / 2);
			}

			getStateManager().getTopState().movePage(pageCurrent);
		}
	};

	private PhotoPage.TapListener tapListener = new PhotoPage.TapListener() {

		@Override
		public void onDoubleTap(int idx) {
			// Reverse of loadPageCatalog: view 4 maps to page 5 on a portrait phone outside
			// bookdynamic, and to page 8 otherwise.
			int index;

			if ((!isTablet() && !bookdynamic && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
				index = idx + 1;

			} else {
				index = idx * 2;
			}

			DialogCatalogListFragment d = new DialogCatalogListFragment();

			// The dialog opens only when the catalog has a product on this page or the next one.
			// Otherwise a short toast is shown.
			if (containsProductInCatalog(getIntent().getStringExtra("catalogId"),
					index)) {
				Bundle extra = new Bundle();

				extra.putString("catalogId",
						getIntent().getStringExtra("catalogId"));
				extra.putInt("catalogPage", index);
				if (mPartyId != null) {
					extra.putString("partyid", mPartyId);
				}

				d.setArguments(extra);

				FragmentManager fm = getFragmentManager();

				FragmentTransaction ft = fm.beginTransaction();

				ft.add(R.id.content_frame, d);

				ft.addToBackStack(null);

				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

				ft.commit();
			} else {
				Toast.makeText(
						getActivity(),
						getString(R.string.stencil__catalog_no_product_page),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onSingeTap(int mCurrentIndex) {
			FragmentManager fm = getFragmentManager();
			boolean bExists = false;

			// Acts only at one back-stack depth: 2 entries in other hosts, 1 in
			// DynamicCatalogActivity. At any other depth a single tap does nothing.
			if ((!(getActivity() instanceof DynamicCatalogActivity) && fm
					.getBackStackEntryCount() == 2)
					|| (getActivity() instanceof DynamicCatalogActivity && fm
							.getBackStackEntryCount() == 1)) {
				// Here a two-page spread is always assumed, so view 3 gives page 6.
				int index = mCurrentIndex * 2;

				bExists = containsProductInCatalog(getIntent().getStringExtra(
						"catalogId"));

				// The product search list opens when the catalog has any product or the intent
				// flags resources or products. The "bookProducts" argument carries only the query
				// result. Otherwise a CatalogTopBarFragment is added under the same "order" tag.
				if (bExists || hasResources || bookProducts) {
					Bundle extra = new Bundle();

					extra.putString("catalogId",
							getIntent().getStringExtra("catalogId"));
					// "catalogTitle" is written twice, so the "title" extra replaces the "name"
					// extra.
					extra.putString("catalogTitle",
							getIntent().getStringExtra("name"));
					extra.putString("catalogTitle",
							getIntent().getStringExtra("title"));
					extra.putInt("catalogPage", index);
					extra.putBoolean("hasResources", hasResources);
					extra.putBoolean("bookProducts", bExists);

					ProductListSearchFragment d = new ProductListSearchFragment();

					d.setArguments(extra);
					// Lets a selection in the list move the viewer through loadPageCatalog.
					d.setCatalogPageListener(loadCatalogPageListener);

					fm = getFragmentManager();

					FragmentTransaction ft = fm.beginTransaction();

					ft.add(R.id.content_frame, d, "order");

					ft.addToBackStack(null);

					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

					ft.commit();
				} else {
					Bundle extra = new Bundle();

					extra.putString("catalogId",
							getIntent().getStringExtra("catalogId"));
					extra.putString("catalogTitle",
							getIntent().getStringExtra("name"));
					extra.putString("catalogTitle",
							getIntent().getStringExtra("title"));
					extra.putInt("catalogPage", index);
					extra.putBoolean("hasResources", hasResources);
					extra.putBoolean("bookProducts", false);

					CatalogTopBarFragment d = new CatalogTopBarFragment();

					d.setArguments(extra);

					FragmentTransaction ft = fm.beginTransaction();

					ft.add(R.id.content_frame, d, "order");

					ft.addToBackStack(null);

					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

					ft.commit();
				}

			}

		}

	};

	/**
	 * Keeps an open list in step with the viewer by passing the first page of the current spread,
	 * which is the view index times two. The "order" tag can also hold a CatalogTopBarFragment;
	 * then the cast fails and the exception is only printed.
	 */
	PhotoPage.OnPageChangedListener onPageChangedListener = new PhotoPage.OnPageChangedListener() {

		@Override
		public void onPageChanged(int mCurrentIndex) {
			int index = mCurrentIndex * 2;

			try {
				ProductListSearchFragment d = (ProductListSearchFragment) getFragmentManager()
						.findFragmentByTag("order");

				if (d != null) {
					d.showMessage(index);
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

	};

	public static final String EXTRA_DREAM = "dream";

	/**
	 * The dialog is shown on resume, dismissed on pause, and forgotten once cancelled.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mVersionCheckDialog != null)
			mVersionCheckDialog.show();
	}

	/**
	 * Large and extra-large screen layouts count as tablets. Small, normal and undefined sizes do
	 * not.
	 */
	public boolean isTablet() {
		int which = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		if (which < Configuration.SCREENLAYOUT_SIZE_LARGE)
			return false;
		else
			return true;

	}

	@Override
	public void onPause() {
		super.onPause();
		if (mVersionCheckDialog != null)
			mVersionCheckDialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialog == mVersionCheckDialog) {
			mVersionCheckDialog = null;
		}
	}

	@Override
	public synchronized ThreadPool getThreadPool() {
		if (mThreadPool == null)
			mThreadPool = new ThreadPool();
		return mThreadPool;
	}

	/**
	 * Looks for any product row of the catalog on page index or index+1, which covers both pages
	 * of a spread. Only the first row is checked, a null cursor counts as no product, and the
	 * cursor is closed in either case.
	 */
	private boolean containsProductInCatalog(String catalogId, int index) {

		boolean bExists = false;
		StencilContentUri contentUri = new StencilContentUri(getActivity());

		String selection1 = "products.catalogId=? AND products.catalogPage in (?,?)";
		Cursor catalogCursor1 = getActivity().getContentResolver().query(
				contentUri.getProductPriceUri(), ProductsQuery.PROJECTION,
				selection1,
				new String[] { catalogId, String.valueOf(index),
						String.valueOf(index + 1) }, null);

		if (catalogCursor1 != null) {
			if (catalogCursor1.moveToNext()) {
				bExists = true;
			}
			catalogCursor1.close();
		}
		return bExists;
	}

	@SuppressWarnings("deprecation")
	private boolean containsProductInCatalog(String catalogId) {
		boolean bExists = false;

		StencilContentUri contentUri = new StencilContentUri(getActivity());

		String selection1 = "products.catalogId=?";
		Cursor catalogCursor1 = getActivity().getContentResolver().query(
				contentUri.getProductPriceUri(), ProductsQuery.PROJECTION,
				selection1, new String[] { catalogId }, null);

		if (catalogCursor1 != null) {
			if (catalogCursor1.moveToNext()) {
				bExists = true;
			}
			catalogCursor1.close();
		}

		return bExists;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Bundle extras = getIntent().getExtras();
		// Nothing happens while "checkOut" is set in the intent extras.
		boolean bCheckout = extras.getBoolean("checkOut", false);

		if (!bCheckout) {
			// In portrait with bookdynamic set, on any screen size, the viewer switches to
			// DynamicCatalogActivity. Any other change pops the top back-stack entry and adds a
			// new Gallery that takes the intent extras as its arguments.
			if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
					&& bookdynamic && !isTablet())
					|| (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
							&& bookdynamic && isTablet())) {
				setBookDynamic();

			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
					&& bookdynamic && isTablet()) {
				setBookDynamic();
			} else {
				Gallery g = new Gallery();
				g.setArguments(extras);
				FragmentManager fm = getFragmentManager();

				fm.popBackStack();

				FragmentTransaction ft = fm.beginTransaction();

				ft.add(R.id.content_frame, g).addToBackStack(null).commit();

			}
		}

	}

	/**
	 * Starts DynamicCatalogActivity with this fragment's arguments and "switch" set to false. It
	 * then finishes the current host if that host is a DynamicCatalogActivity, or resets a
	 * BaseFragmentActivity host to its initial fragment.
	 */
	private void setBookDynamic() {
		Intent i = new Intent(getActivity(), DynamicCatalogActivity.class);

		Bundle args = this.getArguments();

		i.putExtras(args);
		i.putExtra("switch", false);
		startActivity(i);
		if (getActivity() instanceof DynamicCatalogActivity) {
			getActivity().finish();
		} else {
			((BaseFragmentActivity) getActivity()).initialFragment();
		}
	}
	
}
