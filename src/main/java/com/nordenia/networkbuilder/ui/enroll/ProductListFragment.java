/*
 * Runs an order screen with a pager of featured items, a slide-in list of more products, a
 * shipping-method picker and a totals panel. onViewCreated builds both item adapters and the
 * shipping methods, and gives both adapters one shared DataSetObserver. onLoadFinished takes the
 * cursor from a ProductCursorLoader, fills both adapters, sets mTotals and recalculates. After
 * mTotals is set, any change in either adapter makes the observer call the subclass hooks
 * calculateTotals and saveJson. The totals view and the more-products list share the slideIn
 * animation, and currentAnimationView picks which one it reveals.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.enroll.adapters.ItemsAdapter;
import com.nordenia.networkbuilder.ui.enroll.adapters.ProductsAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.ShippingMethod;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.ui.widget.MoreProductsView;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public abstract class ProductListFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ProductsAdapter.OnItemErrorListener, MoreProductsView.MoreProductsViewListener, ProductsAdapter.ProductsEventsListenter {

	// Adapters
	protected ItemsAdapter mFeaturedItemsAdapter;
	protected ProductsAdapter mProductsAdapter;
	private ArrayAdapter<ShippingMethod> adapterShippingMethods;
	// Fragment State
	protected Totals mTotals;
	/**
	 * Read from the activity in onViewCreated; on tablets it hides the totals button and, in
	 * onLoadFinished, can show the more-products list directly.
	 */
	private boolean isTablet = false;

	// Views
	protected PopupEditAdapter shippingMethodPopupEditText;
	protected ViewPager mFeaturedItemsPager;
	protected Button totalsBtn;
	protected Button moreProductsBtn;
	protected TotalsView mTotalsView;
	private MoreProductsView moreProductsList;
	private LinearLayout mMoreProductLayout;
	@Inject
	private AuthenticatorService authenticatorService;
	@Inject
	protected DatabaseOpenHelper dataBaseOpenHelper;

	private TextView waitText;
	private Animation slideIn;
	/**
	 * Set just before slideIn starts so onAnimationStart knows which of the two views to make
	 * visible.
	 */
	private View currentAnimationView;
	@Inject
	private CommonsService commonModuleManager;
	protected TextView ammountTextView;
	protected List<ShippingMethod> shippingMethods;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_enroll_initialorder, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mFeaturedItemsPager = (ViewPager) view.findViewById(R.id.pager);

		BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
		isTablet = act.isTablet();

		// getArguments() must be non-null here; the same member type and editable flag go to both
		// adapters.
		String memberType = getArguments().getString("MemberType");
		boolean isEditabletProduct; 
		// When the "editable" argument is absent the products default to editable.
		if(this.getArguments().containsKey("editable"))
			isEditabletProduct = getArguments().getBoolean("editable");
		else
			isEditabletProduct = true;


		mFeaturedItemsAdapter = new ItemsAdapter(getChildFragmentManager(), getActivity(), act.isTablet(), memberType,
				isEditabletProduct);
		// Both adapters share this observer, so a change in either list triggers the same totals
		// recalculation and save.
		mFeaturedItemsAdapter.registerDataSetObserver(mDataSetObserver);
		mFeaturedItemsAdapter.setOnItemErrorListener(this);
		mFeaturedItemsPager.setAdapter(mFeaturedItemsAdapter);
		// Keeps two pages on each side of the current featured page alive.
		mFeaturedItemsPager.setOffscreenPageLimit(2);
		shippingMethodPopupEditText = (PopupEditAdapter) view.findViewById(R.id.stencil__myorder_personal_shipping_method);
		shippingMethodPopupEditText.setValidator(new EmptyValidator(this.getResources(),R.string.stencil__enroll_shipping_method_required));

		totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
		totalsBtn.setOnClickListener(this);

		if (isTablet) {
			totalsBtn.setVisibility(View.GONE);
		} else {
			totalsBtn.setVisibility(View.VISIBLE);
		}

		mMoreProductLayout = (LinearLayout) view.findViewById(R.id.networkbuilder__autoship_totals_button);
		moreProductsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_more_button);
		moreProductsBtn.setOnClickListener(this);

		moreProductsList = (MoreProductsView) view.findViewById(R.id.limu__initialorder_products_list);

		// The adapter starts with no cursor; onLoadFinished supplies the product rows later.
		mProductsAdapter = new ProductsAdapter(this, null, 0, isEditabletProduct, memberType, this);

		mProductsAdapter.registerDataSetObserver(mDataSetObserver);
		mProductsAdapter.setOnItemErrorListener(this);
		mProductsAdapter.setCurrency(this.authenticatorService.getCurrencyCode());
		moreProductsList.setAdapter(mProductsAdapter);

		moreProductsList.setMoreProductsViewListener(this);
		mTotalsView = (TotalsView) view.findViewById(R.id.networkbuilder__TotalsView);

		waitText = (TextView) view.findViewById(R.id.limu_initial_order_emptyview_tv);
		slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
		slideIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// When the totals panel slides in it is shown and the observer fires at once, so
				// totals are recomputed and saved before the user sees them, provided mTotals is
				// already set.
				if (currentAnimationView == mTotalsView) {
					mTotalsView.setVisibility(View.VISIBLE);
					mDataSetObserver.onChanged();
				} else {
					moreProductsList.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		try
		{
			this.ammountTextView = (TextView) view.findViewById(R.id.networkbuilder__myorder_totals_button_ammount);
		}
		catch(Exception ex)
		{
			
		}

		// Start Initialization
		loadSettingData();
	}

	/* Listeners */
	// Passed to Adapters
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {

			try {
				// mTotals stays null until the first onLoadFinished, so adapter changes before the
				// load finishes compute nothing; a NullPointerException from either hook is caught
				// and ignored.
				if (mTotals != null) {
					calculateTotals();
					saveJson();
				}
			} catch (NullPointerException e) {
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the two buttons; clicks from any other view do
		// nothing.
		if (v == totalsBtn) {
			onAllButtonClick();
		} else if (v == moreProductsBtn) {
			onMoreProductsButtonClick();
		}
	}

	/**
	 * Recomputes and saves before leaving so the next fragment sees current data; the
	 * NavegationManager in the arguments picks the next fragment, and the host must be a
	 * MainActivity.
	 */
	public void moveToNextFragment() {
		
		calculateTotals();
		saveJson();

		Bundle args = getArguments();
		NavegationManager enm = args.getParcelable("NavegationManager_ARG_KEY");
		Fragment frag = enm.next(this, args);
		((MainActivity) getActivity()).addFragment2(frag);

	}

	abstract public String saveJson();

	abstract public void calculateTotals();

	protected void onMoreProductsButtonClick() {
		// Hides the layout holding the more-products button while the list slides in; onClose
		// shows it again.
		mMoreProductLayout.setVisibility(View.GONE);
		currentAnimationView = moreProductsList;
		moreProductsList.startAnimation(slideIn);
	}

	@Override
	public void onClose() {
		mMoreProductLayout.setVisibility(View.VISIBLE);
	}

	protected void onAllButtonClick() {
		currentAnimationView = mTotalsView;
		mTotalsView.startAnimation(slideIn);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// The cast assumes every loader reporting to this fragment is a ProductCursorLoader.
		ProductCursorLoader localProductCursorLoader = (ProductCursorLoader) loader;
		
		
		// The items the adapter holds now are serialized with Gson and passed along with the new
		// cursor, so the adapter gets both the new rows and its previous item state.
		Collection<OrderItem> items = mProductsAdapter.getItems();		
		ArrayList<OrderItem> list = new ArrayList<OrderItem>(items);
		Gson gson = new Gson();
		mProductsAdapter.setListProductsByCursor(this.getContext(), data, gson.toJson(list));
		
		
		
		mFeaturedItemsAdapter.setProducts(localProductCursorLoader.getFeaturedProducts());
		// getMaxItems() holds two limits: index 1 for the more-products list and index 0 for the
		// featured pager.
		mProductsAdapter.setMaxItems(localProductCursorLoader.getMaxItems()[1]);
		mFeaturedItemsAdapter.setMaxItems(localProductCursorLoader.getMaxItems()[0]);
		// From here on mTotals is non-null, which lets the observer recalculate on every later
		// adapter change.
		mTotals = localProductCursorLoader.getTotals();
		calculateTotals();
		int total = mProductsAdapter.getCount();
		int totalFeatureProduct = localProductCursorLoader.getFeaturedProducts().size();
		// The wait text is hidden if either list has content and stays visible only when both are
		// empty.
		if (total > 0) {
			waitText.setVisibility(View.GONE);
		}
		if (totalFeatureProduct > 0) {
			waitText.setVisibility(View.GONE);
		}

		/*
		 * The page margin of the featured items pager is derived from the pager width, with a
		 * different divisor for tablets and phones.
		 */

		BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
		// Integer division, e.g. a phone pager 1170 px wide gives (1170+30)/12 = 100 and a tablet
		// pager 1570 px wide gives 1600/16 = 100; before layout the width is 0, giving 2 on phones
		// and 1 on tablets.
		int margin = (mFeaturedItemsPager.getWidth() + 30) / (act.isTablet() ? 16 : 12);
		mFeaturedItemsPager.setPageMargin(margin);

		// Featured and regular products both present shows the button; a tablet with no featured
		// products hides the button and opens the list directly; otherwise the button is hidden
		// only when the loader has no order items, and is left as is in every other case.
		if (!localProductCursorLoader.getFeaturedProducts().isEmpty() && !mProductsAdapter.getItems().isEmpty()) {
			moreProductsBtn.setVisibility(View.VISIBLE);

		} else if (isTablet && localProductCursorLoader.getFeaturedProducts().size() == 0) {
			moreProductsBtn.setVisibility(View.INVISIBLE);
			moreProductsList.setVisibility(View.VISIBLE, View.GONE);
		} else
			if (localProductCursorLoader.getOrderItems().size() == 0) {
				moreProductsBtn.setVisibility(View.INVISIBLE);
			}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	public abstract String getFeaturedProductsSelection();

	/**
	 * Filters getOrderProducts again by Qty > 0, so it returns the same items, since that list is
	 * already filtered.
	 */
	protected List<OrderItem> getOrderItems() {
		List<OrderItem> items = new ArrayList<OrderItem>();
		List<OrderItem> products = getOrderProducts();
		for (OrderItem product : products) {
			if (product.Qty > 0) {
				items.add(product);
			}
		}

		return items;
	}

	/**
	 * Regular products come before featured ones, and an item held by both adapters appears twice.
	 */
	protected List<OrderItem> getOrderProducts() {

		List<OrderItem> items = new ArrayList<OrderItem>();

		List<OrderItem> products = new ArrayList<OrderItem>();

		products.addAll(mProductsAdapter.getItems());
		products.addAll(mFeaturedItemsAdapter.getItems());

		for (OrderItem product : products) {
			if (product.Qty > 0) {
				items.add(product);
			}
		}

		return items;
	}

	private void loadSettingData() {
		String shippingMethodsValue = null;
		String shippingMethodsKeyName = "ShippingMethods";
		// Upper-casing with Locale.ENGLISH keeps the mapping the same under every default locale;
		// "ES" and "EN" select a language-specific settings key, and any other language uses
		// "ShippingMethods".
		String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);

		if (language.equals("ES")) {
			shippingMethodsKeyName = "ShippingMethods_es";
		} else if (language.equals("EN")) {
			shippingMethodsKeyName = "ShippingMethods_en";
		}

		List<Setting> settings = this.commonModuleManager.getSettings();
		int size = settings.size();
		// Every setting is scanned; if several match, the last one that parses wins, and a
		// JSONException keeps the value found before it.
		for (int i = 0; i < size; i++) {
			Setting setting = settings.get(i);
			if (setting.key.equals(shippingMethodsKeyName)) {
				try {
					shippingMethodsValue = Utils.getObjectArrayByJson(setting.value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Falls back to the default string resource when no matching setting parsed.
		if (shippingMethodsValue == null) {
			shippingMethodsValue = getActivity().getString(R.string.SETTINGS_SHIPPING_METHODS_DEFAULT);
		}

		Gson gson = new Gson();
		// The list order matches the popup adapter positions, which getShipMethodPosFromId relies
		// on.
		shippingMethods = Arrays.asList(gson.fromJson(shippingMethodsValue, ShippingMethod[].class));
		adapterShippingMethods = new ArrayAdapter<ShippingMethod>(getActivity(), android.R.layout.simple_list_item_1, shippingMethods);
		shippingMethodPopupEditText.setAdapter(adapterShippingMethods);

	}

	/**
	 * Returns the index of the first method whose id equals shipMethodId, or -1 for a null or
	 * empty id or no match; e.g. ids [a, b] with "b" give 1, and an entry with a null id stops the
	 * search and returns -1.
	 */
	protected int getShipMethodPosFromId(String shipMethodId) {
		ShippingMethod shipMethod;
		int position = -1;
		if (shipMethodId != null && !shipMethodId.isEmpty()) {
			for (int i = 0; i < shippingMethods.size(); i++) {
				shipMethod = shippingMethods.get(i);
				if (shipMethod != null) {
					try {
						if (shipMethod.id.equals(shipMethodId)) {
							position = i;
							break;
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						return position;
					}
				}
			}
		}
		return position;
	}

	@Override
	public void onDecreasseListener(OrderItem orederItem) {
	}

	@Override
	public void OnError(String title, String description) {
		// Error dialog with request code 1 and only an OK button, shown above the current content.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, title, description, getString(android.R.string.ok),
				null, null);
		showDialogOnTop(dialog);

	}
}
