/*
 * Shows the detail screen for one catalog item: its name, HTML description, SKU, buyer types,
 * price and cart controls, plus a vertical pager of its images. onViewCreated builds the app bar
 * helper and then calls initViewPager, which reads the item from the fragment arguments, fills the
 * views and starts a background task that gathers image resources by SKU and then sets the pager
 * adapter. Clicks take one of two routes depending on whether the item has a cartId. With one,
 * CartUtils adds or removes it directly or through the variant picker. Without one, the code
 * either opens a new-cart dialog or edits the stored order JSON. Most routes end by finishing the
 * activity or popping the fragment.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.myorder.entity.OrderPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartPreferences;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CreateCartDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesLoader;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.util.RoboAsyncTask;

public class NewShoppingExperienceFragment extends BaseFragment implements View.OnClickListener {

    private CircleRecycleViewPageIndicator indicator;


    private TextView title;

    private TextView totalCents;

    private String currency;

    private TextView price;

    private TextView cents;

    private TextView detail;

    private TextView skuTv;

    private LinearLayout linearBuyerType;

    private TextView cartName;

    private TextView mAddItem;

    private CartUtils mCartUtils;

    private OrderItem itemCatalog;

    private String catalogId;

    private boolean hasShopFactor;

    private boolean fromCatalog;

    private boolean hasResources;

    private boolean isActivePurchase;

    private ImageView mLabAddTo;

    private ImageView mLabRemove;

    private TextView mitemQuantity;

    private AppBarLayoutHelper mAppBarLayoutHelper;

    @Inject
    private ResourcesService resourceService;

    @Inject
    private TTAHelper ttaService;

    @Inject
    private AuthenticatorService authenticatorService;


    protected RecyclerViewPager mRecyclerView;

    /**
     * Registered with CartUtils in initViewPager and called back once a cart has been created for
     * the item. It adds the item to that cart, stores the cart id as the current order id, reports
     * it under "cartId" with RESULT_OK, and pops the back stack.
     */
    private CreateCartDialogFragment.NewCartContentListener newCartWithItemListener = new CreateCartDialogFragment.NewCartContentListener() {
        @Override
        public void newCart(String cartId) {
            mCartUtils.addItemNewCart(cartId, itemCatalog);
            CartPreferences.setOrderId(getActivity(), cartId);
            Intent data = new Intent();
            data.putExtra("cartId", cartId);
            // When the activity is embedded in a parent activity, the result is set on the parent
            // so that the parent is the one that carries it back to the caller.
            if (getActivity().getParent() == null) {
                getActivity().setResult(Activity.RESULT_OK, data);
            } else {
                getActivity().getParent().setResult(Activity.RESULT_OK, data);
            }
            getFragmentManager().popBackStack();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is not attached here and the root's layout
        // params are not applied.
        View v = inflater.inflate(R.layout.stencil__fragment_new_shopping_experience, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        // Read once per view creation; initViewPager later shows this code as the currency-symbol
        // text.
        currency = authenticatorService.getCurrencyCode();
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        mAppBarLayoutHelper = new AppBarLayoutHelper(appBarLayout, fab);

        indicator = (CircleRecycleViewPageIndicator) view.findViewById(R.id.stencil__new_shopping_xp_indicator);

        // Runs after indicator is assigned, because the resource task started at the end of
        // initViewPager binds the indicator in onSuccess.
        initViewPager(view);
    }


    @Override
    public void onResume() {
        super.onResume();
        mAppBarLayoutHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAppBarLayoutHelper.onPause();
        System.gc();
    }

    protected void initViewPager(final View view) {
        mRecyclerView = (RecyclerViewPager) view.findViewById(R.id.viewpager);
        // Vertical orientation, so pages stack top to bottom and the scroll listener below
        // compares child tops.
        LinearLayoutManager layout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setTriggerOffset(0.15f);
        mRecyclerView.setFlingFactor(0.25f);
        mRecyclerView.setLayoutManager(layout);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLongClickable(true);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {


            }

            // Scales each visible child by its position relative to padding. Example: pager width
            // 1000 and child width 800 give padding 100. A child 500 tall with top at -150 gets
            // rate (100+150)/500 = 0.5, so scale 0.95. A child whose top is above padding minus
            // its height gets rate 1, so scale 0.9. A child whose top is below pager height minus
            // padding keeps rate 0, so scale 0.9.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int childCount = mRecyclerView.getChildCount();
                // Reads child 0, so it relies on at least one child being attached when scrolling
                // happens.
                int width = mRecyclerView.getChildAt(0).getWidth();
                int padding = (mRecyclerView.getWidth() - width) / 2;

                for (int j = 0; j < childCount; j++) {
                    View v = recyclerView.getChildAt(j);
                    float rate = 0;
                    if (v.getTop() <= padding) {
                        if (v.getTop() >= padding - v.getHeight()) {
                            rate = (padding - v.getTop()) * 1f / v.getHeight();
                        } else {
                            rate = 1;
                        }
                        v.setScaleX(1 - rate * 0.1f);
                        v.setScaleY(1 - rate * 0.1f);
                    } else {
                        if (v.getTop() <= recyclerView.getHeight() - padding) {
                            rate = (recyclerView.getHeight() - padding - v.getTop()) * 1f / v.getHeight();
                        }
                        v.setScaleX(0.9f + rate * 0.1f);
                        v.setScaleY(0.9f + rate * 0.1f);
                    }
                }

            }
        });
        // Pre-shrinks neighbouring pages vertically after layout, before any scroll has run. With
        // fewer than 3 children only index 1 is shrunk; with 3 or more, indexes 0 and 2 are. Only
        // Y is set here, and X is left for onScrolled.
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mRecyclerView.getChildCount() < 3) {
                    if (mRecyclerView.getChildAt(1) != null) {

                        mRecyclerView.getChildAt(1).setScaleY(0.9f);
                    }
                } else {
                    if (mRecyclerView.getChildAt(0) != null) {

                        mRecyclerView.getChildAt(0).setScaleY(0.9f);
                    }
                    if (mRecyclerView.getChildAt(2) != null) {

                        mRecyclerView.getChildAt(2).setScaleY(0.9f);
                    }
                }
            }
        });

        // When this resource flag is set, the buyer-type row is hidden even if the item has
        // customer types.
        hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);
        title = (TextView) view.findViewById(R.id.stencil__new_shopping_xp_name);
        totalCents = (TextView) view.findViewById(R.id.textViewPriceViewCurrencySymbol);
        price = (TextView) view.findViewById(R.id.textViewPriceViewPrice);
        cents = (TextView) view.findViewById(R.id.textViewPriceViewCents);
        detail = (TextView) view.findViewById(R.id.stencil__new_shopping_xp_detail_desc);
        skuTv = (TextView) view.findViewById(R.id.stencil__new_shopping_xp_detail_sku);
        linearBuyerType = (LinearLayout) view.findViewById(R.id.stencil__new_shopping_xp_buyer_type);

        cartName = (TextView) view.findViewById(R.id.stencil__lab_name);
        mAddItem = (TextView) view.findViewById(R.id.stencil__lab_add_to);
        mLabAddTo = (ImageView) view.findViewById(R.id.stencil__image_add_to);
        mLabRemove = (ImageView) view.findViewById(R.id.stencil__image_remove_to);
        mitemQuantity = (TextView) view.findViewById(R.id.stencil__item_quantity);

        // Arguments are required. "name" holds the serialized item, and "sku" (used only for the
        // asset query) is read separately from the item's own Sku.
        Bundle args = getArguments();
        itemCatalog = (OrderItem) args.getSerializable("name");
        catalogId = args.getString("catalogId");
        boolean hidePrice = args.getBoolean("hidePrice");
        fromCatalog = args.getBoolean("fromCatalog");
        hasResources = args.getBoolean("bookresources", false);
        isActivePurchase = args.getBoolean("isActivePurchase");
        String sku = args.getString("sku");

        mCartUtils = new CartUtils(getActivity());
        // Set before any click listener is attached, so newCartWithItem can always call back into
        // this fragment.
        mCartUtils.setNewCartWithItemListener(newCartWithItemListener);

        if (itemCatalog != null) {
            // NumberUtils splits the price string into its integer and fractional parts, which are
            // shown in separate views.
            String price = String.valueOf(itemCatalog.Price);
            String priceValue = NumberUtils.getDecimalNumberParts(price)[0];
            String centsValue = NumberUtils.getDecimalNumberParts(price)[1];

            // The literal text "null" is treated as empty, and Description must itself be non-null
            // here.
            String strTitle = !itemCatalog.Description.equals("null") ? itemCatalog.Description : "";
            title.setText(Html.fromHtml(strTitle));
            String strDetailDesc = itemCatalog.ProductDetail;
            // Falls back to Description when ProductDetail is null or empty.
            if (strDetailDesc == null || strDetailDesc.isEmpty())
                strDetailDesc = itemCatalog.Description;

            // The literal "null" becomes empty before the text is wrapped in a grey-styled body
            // for Html.fromHtml.
            strDetailDesc = "<body style=\"color:#666666\">" + (strDetailDesc.equals("null") ? "" : strDetailDesc) + "</body>";

            detail.setText(Html.fromHtml(strDetailDesc));

            String sku2 = itemCatalog.Sku;
            skuTv.setText(sku2);
            // When customerType is null the row is left at its layout-defined visibility.
            if (itemCatalog.customerType != null) {
                if (hasShopFactor) {
                    linearBuyerType.setVisibility(View.INVISIBLE);
                } else {
                    linearBuyerType.setVisibility(View.VISIBLE);
                    CustomerTypes.fillBuyerTypeLinearlayout(linearBuyerType, itemCatalog.customerType);
                }
            }

            // Hiding the price hides all three price views, and none of the text is set.
            if (hidePrice) {
                this.totalCents.setVisibility(View.GONE);
                this.price.setVisibility(View.GONE);
                this.cents.setVisibility(View.GONE);
            } else {
                this.price.setVisibility(View.VISIBLE);
                this.cents.setVisibility(View.VISIBLE);
                this.price.setText(priceValue);

                this.totalCents.setText(currency);

                // An active purchase shows the currency code and the cents. Otherwise the price
                // counts as points: the currency is hidden, the cents view shows the points label,
                // and the cart name shows the rewards label.
                if (isActivePurchase) {
                    this.totalCents.setVisibility(View.VISIBLE);
                    this.cents.setText(centsValue);
                } else {
                    this.totalCents.setVisibility(View.GONE);
                    cents.setText(getResources().getString(R.string.stencil__currency_points));
                    cartName.setText(getResources().getString(R.string.stencil__detail_item_rewards));
                }
            }
            // The item already belongs to a cart, so the add label shows its current quantity
            // through the stencil__detail_items format, and the cart's name is shown.
            if (itemCatalog.cartId != null && !itemCatalog.cartId.isEmpty()) {
                ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
                CartItem cartItem = contentUriCarts.getCartItemById(itemCatalog.cartId);
                // Only the local CartItem is renamed; the changed name is used solely for the
                // label below.
                if (cartItem != null && cartItem.isMyShoppingCart()) {
                    cartItem.setName(getString(R.string.stencil__shopping_cart));

                }
                String valueString = mCartUtils.getItemQuantity(itemCatalog);
                String nameLabAdd = String.format(Locale.getDefault(), getString(R.string.stencil__detail_items), valueString);
                mAddItem.setText(nameLabAdd);
                if (cartItem != null) {
                    cartName.setText(cartItem.getName());
                }
            } else {
                // With no cart, the name and add label are hidden, but the click listeners below
                // are still attached.
                cartName.setVisibility(View.GONE);
                mAddItem.setVisibility(View.GONE);
            }
            mAddItem.setOnClickListener(this);
            mLabAddTo.setOnClickListener(this);
            mLabRemove.setOnClickListener(this);

        }

        // A single-thread executor runs the task's future off the UI thread. shutdown() lets the
        // submitted task finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new ResourcesLoaderAsyncTask(getActivity(), sku).future());
        executor.shutdown();
    }

    /**
     * Only reachable when itemCatalog is non-null, because the listeners are attached inside that
     * check in initViewPager.
     */
    @Override
    public void onClick(View v) {
        if (itemCatalog.cartId != null && !itemCatalog.cartId.isEmpty()) {
            // Coming from the catalog, only the add label reacts: it adds the item and closes the
            // screen.
            if (fromCatalog) {
                if (v == mAddItem) {
                    mCartUtils.addItemCart(itemCatalog);
                    getActivity().finish();
                }
            } else {
                if (v == mAddItem) {
                    onFragmentInteraction(itemCatalog);
                } else if (v == mLabAddTo) {
                    mCartUtils.addItemCart(itemCatalog);
                } else if (v == mLabRemove) {
                    mCartUtils.removeItemCart(itemCatalog);
                }
                // Refreshes the quantity after any click in this branch and shows "0" when
                // CartUtils returns null.
                String resultQuantity = mCartUtils.getItemQuantity(itemCatalog);
                if (resultQuantity != null) {
                    mitemQuantity.setText(resultQuantity);
                } else {
                    mitemQuantity.setText("0");
                }
            }
        } else {
            // With no cart, an active purchase opens the new-cart dialog, and
            // newCartWithItemListener finishes the flow. Otherwise the stored order is updated and
            // the activity is closed.
            if (isActivePurchase) {
                showDialogOnTop(mCartUtils.newCartWithItem(itemCatalog.partyId, itemCatalog.customerType));
            } else {
                updateData();
                getActivity().finish();
            }
        }
    }

    /**
     * Items with variants open VariantDialogActivity with every fragment argument plus the step
     * count, the item, and member type "Promoter" for signed-in users or "Base" for anonymous
     * ones. onActivityResult completes the add. Items without variants are added at once.
     */
    public void onFragmentInteraction(OrderItem itemCatalog) {
        Intent intent = new Intent(getActivity(), VariantDialogActivity.class);
        intent.putExtras(getArguments());
        if (itemCatalog.hasVariants()) {
            intent.putExtra("max_steps", itemCatalog.variantsCount);
            intent.putExtra("item_catalog", itemCatalog);
            if (!authenticatorService.isAnonymousUser()) {
                intent.putExtra("member_type", "Promoter");
            } else {
                intent.putExtra("member_type", "Base");
            }
            startActivityForResult(intent, VariantDialogActivity.REQUEST_VARIANTS);
        } else {
            mCartUtils.addItemCart(itemCatalog);
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code must match the one used in onFragmentInteraction. RESULT_FIRST_USER is
        // distinct from RESULT_OK and carries the chosen variant under "variants".
        if (requestCode == VariantDialogActivity.REQUEST_VARIANTS) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // The "variants" extra holds the chosen variant item, which is added in place of
                // the base item.
                OrderItem itemCatalog = (OrderItem) data.getParcelableExtra("variants");
                mCartUtils.addItemCart(itemCatalog);
                getActivity().finish();
            }
        }
    }

    /**
     * Reads the stored order JSON, increments Qty on every line whose Sku matches (for example a
     * line at 2 becomes 3), and appends a new line with Qty 1 and the item's price, with the other
     * figures zeroed, when none matches. It then writes the JSON back. data.submitOrder and its
     * Items list must be present.
     */
    private void updateData() {
        MyOrderNavegationManager myOrderNavegationManager = new MyOrderNavegationManager(getActivity());
        String json = myOrderNavegationManager.getJsonData();
        OrderPojo data = gson.fromJson(json, OrderPojo.class);
        boolean containProduct = false;
        for (OrderItem orderItem : data.submitOrder.Items) {
            if (orderItem.Sku.equals(itemCatalog.Sku)) {
                orderItem.Qty++;
                containProduct = true;
            }
        }
        if (!containProduct) {
            OrderItem orderItem = new OrderItem();
            orderItem.Sku = itemCatalog.Sku;
            orderItem.Description = itemCatalog.Description;
            orderItem.AvailQty = 0;
            orderItem.PV = 0.000;
            orderItem.Price = itemCatalog.Price;
            orderItem.QV = 0.000;
            orderItem.Qty = 1;
            orderItem.BkOdrQty = 0;
            data.submitOrder.Items.add(orderItem);
        }
        String jsonData = gson.toJson(data);
        myOrderNavegationManager.setJsonData(jsonData);
    }

    /**
     * Collects the pager's images off the UI thread. It takes first the asset rows whose assetid
     * starts with the SKU and a hyphen and that pass isItemThumbAsset, then the product's
     * resources from ResourcesLoader. onSuccess hands the combined list to the adapter.
     */
    private class ResourcesLoaderAsyncTask extends RoboAsyncTask<List<Resource>> {

        private final String sku;

        protected ResourcesLoaderAsyncTask(Context context, String sku) {
            super(context);
            this.sku = sku;
        }

        @Override
        public List<Resource> call() throws Exception {
            List<Resource> resources = new ArrayList<>();

            StencilContentUri content = new StencilContentUri(getActivity());

            Cursor cursor;
            String selection = "assetid LIKE ?";
            // LIKE with sku + "-%" matches ids such as "876D934D-2.png" but not "876D934D.png".
            cursor = getActivity().getContentResolver().query(content.getAssetUri(), AssetQuery.PROJECTION, selection, new String[]{sku + "-%"}, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Columns 1 and 5 are the asset id and path, in the order given by
                    // AssetQuery.PROJECTION.
                    String assetId = cursor.getString(1);
                    String path = cursor.getString(5);
                    boolean flagIsThumb = isItemThumbAsset(sku, assetId, path);
                    if (flagIsThumb) {
                        resources.add(Resource.create(cursor));
                    }
                }
                cursor.close();
            }

            if (!hasResources) {
            }

            // Yields "products.catalogId=? AND products.sku=?" when there is a catalog id, else
            // "products.sku=?". The argument arrays below match each form.
            selection = (catalogId == null ? "" : "products.catalogId=? AND ") + "products" + "." + "sku" + "=?";

            if (itemCatalog != null) {
                AsyncTaskLoader<List<Resource>> cl = new ResourcesLoader(getActivity(), null, resourceService, selection,
                        catalogId == null ? new String[]{itemCatalog.Sku} : new String[]{catalogId, itemCatalog.Sku});

                // loadInBackground is called directly on this worker thread rather than through a
                // LoaderManager.
                resources.addAll(cl.loadInBackground());
            }

            return resources;
        }

        @Override
        protected void onSuccess(List<Resource> result) {
            // Each completed run replaces the adapter, and the indicator is bound only after the
            // adapter exists.
            mRecyclerView.setAdapter(new LayoutAdapter(getActivity(), ttaService, mRecyclerView, result));
            indicator.setRecyclerViewPager(mRecyclerView);
        }
    }

    /**
     * Only paths containing ".pnglf" or ".jpglf" qualify. With SKU "876D934D" (length 8),
     * "876D934D-2.png" has its last hyphen at 8, and its suffix "2" is digits, so it is true.
     * "876D934D-A.png" is false. A last hyphen before index 8, or none at all (-1), is true. One
     * after index 8 is false.
     */
    private boolean isItemThumbAsset(String sku, String assetId, String path) {
        boolean isThumb = false;
        if (path.contains(".pnglf") || path.contains(".jpglf")) {
            int lastSeparatorPosition = assetId.lastIndexOf("-");
            // Uses the first dot, so any suffix is cut at the first extension dot.
            int extensionPosition = assetId.indexOf(".");

            int skuEnd = sku.length() - 1;

            // SKU-Number.pnglf
            if (lastSeparatorPosition == skuEnd + 1) {
                String subSkuNumber;
                if (extensionPosition > lastSeparatorPosition) {
                    // 876D934D-2.png
                    subSkuNumber = assetId.substring(lastSeparatorPosition + 1, extensionPosition);
                } else {
                    // 876D934D-2
                    subSkuNumber = assetId.substring(lastSeparatorPosition + 1);
                }
                // Needs one or more digits, so an empty suffix such as "876D934D-.png" is
                // rejected.
                if (subSkuNumber.matches("[0-9]+")) {
                    isThumb = true;
                }
                // SKU.pnglf
            } else if (lastSeparatorPosition <= skuEnd + 1) {
                isThumb = true;
            }
        }
        return isThumb;
    }
}
