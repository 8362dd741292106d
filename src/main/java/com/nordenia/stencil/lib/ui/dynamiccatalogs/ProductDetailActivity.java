/*
 * Shows one catalog product in a detail screen and lets the user add it to an order or cart.
 * onCreate reads an OrderItem and flags from the launching intent's extras, fills the title,
 * price, SKU, buyer type and image, and picks which add and remove controls appear depending on
 * whether the item carries a cart id. Clicks go through onClick to one of three paths: CartUtils,
 * a new-cart dialog whose listener returns the new cart id, or a JSON order stored by
 * MyOrderNavegationManager. When the bookresources extra is set, two loaders fill a category strip
 * and a resource grid, which share currentCategory as the selected category. Items with variants
 * are configured in fragments driven by VariantsHelper before being added.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.util.LogoutGenericTask;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.myorder.entity.OrderPojo;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesCategoriesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesLoader;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.resource.Helper;
import com.nordenia.stencil.lib.ui.resource.ResourceItemAdapter;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;
import com.nordenia.stencil.lib.ui.variants.VariantsHelper;
import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeValue;
import com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for the add, increment and remove controls and the resource grid,
 * and as the alert-dialog listener for the logout confirmation.
 */
public class ProductDetailActivity extends BaseFragmentActivity implements TwoWayAdapterView.OnItemClickListener, View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
    /**
     * Extra keys read from the launching intent; NAME holds the serialized OrderItem rather than a
     * display name.
     */
    public static final String NAME = "name";
    public static final String CATALOG_ID = "catalogId";
    public final static String DISCRIMINATOR = "discriminator";
    public final static String SKU = "sku";
    public final static String HIDEPRICE = "hidePrice";
    public final static String HIDEADDPRODUCT = "hideAddProduct";
    public final static String IS_ACTIVE_PURCHASE = "isActivePurchase";
    public final static String DETAIL = "detail";
    public final static String PRICE = "price";
    public final static String CART_ID = "catalogId";
    public final static String PATH = "path";
    public static final String FROM_CATALOG = "fromCatalog";
    private ImageView close;
    private TextView title, price, cents, detail, sku, totalCents;
    private LinearLayout linearBuyerType;
    private ImageView thumbnail;
    private TwoWayGridView resourcesList;
    private LinearLayout mLayoutItem;
    /**
     * Category whose resources the grid shows; null until the first category is selected, and
     * onStart uses that null to decide whether to start the loaders.
     */
    private String currentCategory;
    private ResourceItemAdapter catGridAdapter;
    private View resLinearLayout;
    private LinearLayout categoriesLayout;
    private RelativeLayout containerAdd;
    private ImageFetcherUsingThumbnailGenerator imageFetcher;
    /**
     * Product being shown; when the NAME extra is missing this stays null and onCreate skips all
     * view setup.
     */
    private OrderItem itemCatalog;
    private boolean hasShopFactor;
    private boolean hasResources;
    private boolean isActivePurchase;
    private boolean fromCatalog;
    private TextView mAddItem;
    private ImageView mLabAddTo;
    private ImageView mLabRemove;
    private TextView mitemQuantity;
    /**
     * Created only when a product with variants is being added; onBackPressed checks it to decide
     * whether to pop a variant step or close.
     */
    private VariantsHelper mVariantsHelper;
    private String catalogId;
    /**
     * Called by CartUtils once the new-cart dialog has created a cart: it adds this item to that
     * cart, saves the cart as the current order, and returns the id under "cartId" to the parent
     * activity when one exists, otherwise to this activity's caller, then closes.
     */
    CreateCartDialogFragment.NewCartContentListener newCartWithItemListener = new CreateCartDialogFragment.NewCartContentListener() {
        @Override
        public void newCart(String cartId) {
            mCartUtils.addItemNewCart(cartId, itemCatalog);
            CartPreferences.setOrderId(getApplicationContext(), cartId);
            Intent data = new Intent();
            data.putExtra("cartId", cartId);
            if (ProductDetailActivity.this.getParent() == null) {
                ProductDetailActivity.this.setResult(Activity.RESULT_OK, data);
            } else {
                ProductDetailActivity.this.getParent().setResult(Activity.RESULT_OK, data);
            }
            ProductDetailActivity.this.finish();
        }
    };
    @Inject
    private TTAHelper ttaService;
    @Inject
    private ResourcesService resourceService;
    @Inject
    private SettingsManager sm;
    private CartUtils mCartUtils;
    /**
     * Loads the resources of the selected category for this product; the SQL selection binds
     * catalogId and the item SKU in that order. The 100 ms update throttle limits how often
     * content changes reload the list.
     */
    private LoaderManager.LoaderCallbacks<List<Resource>> resourcesLoader = new LoaderManager.LoaderCallbacks<List<Resource>>() {
        @Override
        public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
            String selection = "products.catalogId=? AND products.sku=?";
            AsyncTaskLoader<List<Resource>> cl = new ResourcesLoader(ProductDetailActivity.this, currentCategory, resourceService, selection, new String[]{catalogId, itemCatalog.Sku});
            cl.setUpdateThrottle(100);
            return cl;
        }

        @Override
        public void onLoadFinished(Loader<List<Resource>> loader, List<Resource> data) {
            // The adapter's data is replaced in full on each load; on reset it receives null.
            catGridAdapter.swap(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Resource>> loader) {
            catGridAdapter.swap(null);
        }
    };
    /**
     * Loads the names of the resource categories for this product and builds one clickable
     * CategoryTextView per name in the category strip.
     */
    private LoaderManager.LoaderCallbacks<List<String>> categoriesLoader = new LoaderManager.LoaderCallbacks<List<String>>() {
        @Override
        public Loader<List<String>> onCreateLoader(int id, Bundle args) {
            AsyncTaskLoader<List<String>> cl = new ResourcesCategoriesLoader(ProductDetailActivity.this, resourceService, catalogId, itemCatalog.Sku);
            cl.setUpdateThrottle(100);
            return cl;
        }

        @Override
        public void onLoadFinished(Loader<List<String>> loader, final List<String> categories) {
            //update category list
            categoriesLayout.removeAllViews();
            for (final String category : categories) {
                CategoryTextView child = new CategoryTextView(ProductDetailActivity.this);
                child.setText(category);
                child.setPadding(10, 10, 40, 10);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting a category stores it, reloads the resource grid with loader 1,
                        // then invalidates every category view so each one redraws with the
                        // selected or unselected color.
                        currentCategory = category;
                        getSupportLoaderManager().restartLoader(1, null, resourcesLoader);
                        parseLayoutEntity(categoriesLayout);
                    }
                });
                categoriesLayout.addView(child);
            }
            // Clicking the first category selects it by default, which also starts its resource
            // load; the resources section is made visible only when at least one category exists,
            // so an empty result leaves it hidden.
            if (categoriesLayout.getChildCount() > 0) {
                categoriesLayout.getChildAt(0).performClick();
                resLinearLayout.setVisibility(View.VISIBLE);
            }
        }

        // Walks a LinearLayout tree recursively and posts an invalidate to each CategoryTextView;
        // other children are searched again, and anything that is not a LinearLayout ends the
        // walk.
        public void parseLayoutEntity(Object le) {
            if (le instanceof LinearLayout) {
                int childcount = ((LinearLayout) le).getChildCount();
                for (int i = 0; i < childcount; i++) {
                    View v = ((LinearLayout) le).getChildAt(i);
                    if (v instanceof CategoryTextView) {
                        v.postInvalidate();
                    } else {
                        parseLayoutEntity(v);
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<String>> loader) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets follow the sensor within landscape; other devices are fixed to portrait.
        setRequestedOrientation(isTablet() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.stencil__detail_dialog);
        hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);
        close = (ImageView) findViewById(R.id.img_product_detail_close);
        title = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_title);
        thumbnail = (ImageView) findViewById(R.id.stencil__dynamic_catalog_detail_image);
        totalCents = (TextView) findViewById(R.id.textViewPriceViewCurrencySymbol);
        price = (TextView) findViewById(R.id.textViewPriceViewPrice);
        cents = (TextView) findViewById(R.id.textViewPriceViewCents);
        detail = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_desc);
        sku = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_sku);
        linearBuyerType = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_buyer_type);
        categoriesLayout = (LinearLayout) findViewById(R.id.stencil__dynamic_catalog_resources_categories);
        resourcesList = (TwoWayGridView) findViewById(R.id.stencil__dynamic_catalog_list_resources);
        containerAdd = (RelativeLayout) findViewById(R.id.stencil_detail_container_add);
        mAddItem = (TextView) findViewById(R.id.stencil__lab_add_to);
        mLabAddTo = (ImageView) findViewById(R.id.stencil__image_add_to);
        mLabRemove = (ImageView) findViewById(R.id.stencil__image_remove_to);
        mitemQuantity = (TextView) findViewById(R.id.stencil__item_quantity);
        mLayoutItem = (LinearLayout) findViewById(R.id.layout_quantity);

        Bundle args = getIntent().getExtras();

        // args is used without a null check, so this screen expects to be started with extras.
        itemCatalog = (OrderItem) args.getSerializable(NAME);
        catalogId = args.getString(CATALOG_ID);

        boolean hidePrice = args.getBoolean(HIDEPRICE);
        fromCatalog = args.getBoolean(FROM_CATALOG);
        // This key is written as a literal rather than a constant; it turns on the resource
        // categories and grid.
        hasResources = args.getBoolean("bookresources", false);
        isActivePurchase = args.getBoolean(IS_ACTIVE_PURCHASE);

        mCartUtils = new CartUtils(this);
        // The listener must be set before any new-cart dialog is shown, because CartUtils calls it
        // with the created cart id.
        mCartUtils.setNewCartWithItemListener(newCartWithItemListener);

        if (itemCatalog != null) {
            // The price string is split in two: the first part goes to the main price view and the
            // second to the cents view.
            String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(itemCatalog.Price));
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];

            // Descriptions holding the literal text "null" are shown as empty; other text is
            // rendered as HTML.
            title.setText(Html.fromHtml((itemCatalog.Description.equals("null") ? "" : itemCatalog.Description)));
            detail.setText(Html.fromHtml((itemCatalog.ProductDetail.equals("null") ? "" : itemCatalog.ProductDetail)));
            sku.setText(itemCatalog.Sku);
            if (itemCatalog.customerType != null) {
                // With shop factor enabled the buyer type strip is hidden but keeps its space
                // (INVISIBLE rather than GONE).
                if (hasShopFactor) {
                    linearBuyerType.setVisibility(View.INVISIBLE);
                } else {
                    linearBuyerType.setVisibility(View.VISIBLE);
                    CustomerTypes.fillBuyerTypeLinearlayout(linearBuyerType, itemCatalog.customerType);
                }
            }

            if (hidePrice) {
                totalCents.setVisibility(View.GONE);
                price.setVisibility(View.GONE);
                cents.setVisibility(View.GONE);
            } else {
                price.setVisibility(View.VISIBLE);
                cents.setVisibility(View.VISIBLE);

                price.setText(priceValue);
                // In active purchase mode the currency symbol and cents are shown; otherwise the
                // cents view shows the points label in place of cents.
                if (isActivePurchase) {
                    totalCents.setVisibility(View.VISIBLE);
                    cents.setText(centsValue);
                } else {
                    totalCents.setVisibility(View.GONE);
                    cents.setText(getResources().getString(R.string.stencil__currency_points));
                }
            }

            String imagePath = getPathImageProduct(itemCatalog.Sku);
            if (imagePath != null) {
                File imgFile = new File(imagePath);

                // If no file exists at the looked-up path, including when the lookup returned an
                // empty path, the default product image is shown.
                if (imgFile.exists()) {
                    thumbnail.setImageDrawable(null);
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    thumbnail.setImageBitmap(myBitmap);
                } else {
                    thumbnail.setImageResource(R.drawable.default_product_image_big);
                }
            } else {
                thumbnail.setImageResource(R.drawable.default_product_image_big);
            }

            // An item that belongs to a cart gets the quantity label built from CartUtils; without
            // a cart id the add label and its container are hidden.
            if (itemCatalog.cartId != null && !itemCatalog.cartId.isEmpty()) {
                ContentUriCarts contentUriCarts = new ContentUriCarts(this);
                CartItem cartItem = contentUriCarts.getCartItemById(itemCatalog.cartId);
                if (cartItem != null && cartItem.isMyShoppingCart()) {
                    // Only the name of the local CartItem object is changed here; nothing is
                    // written back to the provider.
                    cartItem.setName(getResources().getString(R.string.stencil__shopping_cart));
                }

                String itemQuantity = mCartUtils.getItemQuantity(itemCatalog);
                String nameLabAdd = String.format(Locale.getDefault(), getString(R.string.stencil__detail_items), itemQuantity);
                mAddItem.setText(nameLabAdd);
            } else {
                mAddItem.setVisibility(View.GONE);
                if (containerAdd != null) {
                    containerAdd.setVisibility(View.GONE);
                }
            }
            mAddItem.setOnClickListener(this);
            mLabAddTo.setOnClickListener(this);
            mLabRemove.setOnClickListener(this);
            // The close button always finishes, whatever the variant back stack holds.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finish();

                }
            });


            //Extra code for resources
            if (hasResources) {
                //Retrieved views
                resLinearLayout = findViewById(R.id.stencil__dynamic_catalog_resources_layout);

                // The image fetcher and adapter are created only when resources are enabled, so
                // the loader callbacks that use catGridAdapter depend on hasResources being true.
                imageFetcher = Helper.createImageFetcher(this, getSupportFragmentManager(), ResourceType.DOCUMENT_AND_VIDEO);
                catGridAdapter = new ResourceItemAdapter(this, imageFetcher);
                if (isTablet()) catGridAdapter.isWhiteBG = true;
                resourcesList.setAdapter(catGridAdapter);
                resourcesList.setOnItemClickListener(this);
            } //if hasResources

        }//if itemcatalog != null

        // Posted rather than called directly so the action bar is hidden after the current
        // lifecycle callback has returned.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                showActionBar(false);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // While more than one variant step is on the back stack, Back pops one step and tells the
        // helper; otherwise it closes the screen.
        if (mVariantsHelper != null && getSupportFragmentManager().getBackStackEntryCount() > 1) {
            super.onBackPressed();
            mVariantsHelper.onBackPressed();
        } else {
            finish();
        }
    }

    /**
     * Method gets path from the system for product image
     *
     * @param sku Item SKU in returns String with system path
     */
    private String getPathImageProduct(String sku) {

        StencilContentUri content = new StencilContentUri(this);
        String selection = "assetid=?";
        String s = (sku.contains("#") ? sku.substring(0, sku.indexOf("#")) : sku);

        Cursor cursor = getContentResolver().query(content.getAssetUri(), AssetQuery.PROJECTION, selection, new String[]{s + "-01"}, null);

        String path = "";

        while (cursor.moveToNext()) {
            path = cursor.getString(5);
        }
        cursor.close();
        return path;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mobileLibraryManager.trackActivityStart(this);
        // Loaders start only while no category has been chosen yet, so returning to a screen that
        // already has a selection does not reset it.
        if (hasResources && currentCategory == null) {
            getSupportLoaderManager().initLoader(0, null, categoriesLoader);
            getSupportLoaderManager().initLoader(1, null, resourcesLoader);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mobileLibraryManager.trackActivityStop(this);

        // The action bar is hidden again, deferred for the same reason as in onCreate.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                showActionBar(false);
            }
        });
    }

    public void showActionBar(boolean isVisible) {
        if (isVisible) {
            ActionBarCustomizationUtil.showActionBar(this);
        } else {
            ActionBarCustomizationUtil.hideActionBar(this);
        }
    }

    @Override
    public void onItemClick(TwoWayAdapterView<?> parent, View v, int position, long id) {
        Resource resource = (Resource) parent.getItemAtPosition(position);
        if (Utils.openFile(this, ttaService, resource)){
            String resourceId = resource.getContent().assetId;
            // For example custom1 "Name: Brochure " gives the title "Brochure".
            String titleCatalog = resource.getContent().custom1.replaceAll("Name:", "").trim(); //strip the "Name:" label and surrounding spaces
            resourceService.setAsReaded(resource.getType(), resourceId);
            ttaService.sendLog("ViewContent", resource.getType().toString(), titleCatalog, "", resource.getFilePath(), "");
        }
    }

    @Override
    public void onClick(View v) {
        // An item with a cart id uses the cart controls: from the catalog only the add label
        // reacts; otherwise add, increment and remove all act on the cart, and the shown quantity
        // is refreshed, showing "0" when CartUtils returns null.
        if (itemCatalog.cartId != null && !itemCatalog.cartId.isEmpty()) {
            if (fromCatalog) {
                if (v == mAddItem)
                    onFragmentInteraction(itemCatalog);

            } else {
                if (v == mAddItem) {
                    onFragmentInteraction(itemCatalog);
                } else if (v == mLabAddTo) {
                    mCartUtils.addItemCart(itemCatalog);
                } else if (v == mLabRemove) {
                    mCartUtils.removeItemCart(itemCatalog);
                }
                String itemQuantity = mCartUtils.getItemQuantity(itemCatalog);
                if (itemQuantity != null)
                    mitemQuantity.setText(itemQuantity);
                else
                    mitemQuantity.setText("0");
            }

        } else if (isActivePurchase)

        {
            showDialogOnTop(mCartUtils.newCartWithItem(itemCatalog.partyId, itemCatalog.customerType));
        } else

        {
            // Any other case adds the item to the stored JSON order and closes the screen.
            updateData();
            finish();
        }

    }

    /**
     * Method that adds items to MyOrder
     */
    private void updateData() {

        MyOrderNavegationManager myOrderNavegationManager = new MyOrderNavegationManager(this);

        Gson gson = new Gson();

        OrderPojo data = gson.fromJson(myOrderNavegationManager.getJsonData(), OrderPojo.class);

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
            orderItem.PV = 0.0d;
            orderItem.Price = itemCatalog.Price;
            orderItem.QV = 0.0d;
            orderItem.Qty = 1;
            orderItem.BkOdrQty = 0;
            data.submitOrder.Items.add(orderItem);
        }

        myOrderNavegationManager.setJsonData(gson.toJson(data));

    }

    /**
     * Items with variants get an intent holding the current extras plus step count, item and
     * member type; its extras are passed to a new VariantsHelper, which shows the steps as
     * fragments. Items without variants are added to the cart at once and the screen closes.
     */
    public void onFragmentInteraction(OrderItem itemCatalog) {
        Intent intent = new Intent(this, VariantDialogActivity.class);
        intent.putExtras(getIntent().getExtras());
        if (itemCatalog.hasVariants()) {
            intent.putExtra("max_steps", itemCatalog.variantsCount);
            intent.putExtra("item_catalog", itemCatalog);
            // Member type order: a non-empty fixed price list resource wins, then "Promoter" for
            // signed-in users, then "Base" for anonymous ones.
            String priceList = getString(R.string.FIXED_PRICE_LIST);
            if (!priceList.isEmpty()) {
                intent.putExtra("member_type", priceList);
            } else if (!this.authenticatorService.isAnonymousUser()) {
                intent.putExtra("member_type", "Promoter"); //if it's Member puts Promoter
            } else {
                intent.putExtra("member_type", "Base");
            }

            mVariantsHelper = new VariantsHelper(this, intent.getExtras(), mOnInteractionListener);
        } else {
            mCartUtils.addItemCart(itemCatalog);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a REQUEST_VARIANTS result with RESULT_FIRST_USER carries a chosen variant, under
        // the "variants" extra; it is added to the cart and the screen closes.
        if (requestCode == VariantDialogActivity.REQUEST_VARIANTS && resultCode == Activity.RESULT_FIRST_USER) {
            OrderItem itemCatalog = data.getParcelableExtra("variants");
            mCartUtils.addItemCart(itemCatalog);
            finish();
        }
    }

    /**
     * Receives the variant flow's events: a finished choice adds the chosen item and closes, and
     * each step fragment is stacked on description_frame.
     */
    private VariantsHelper.OnInteractionListener mOnInteractionListener = new VariantsHelper.OnInteractionListener() {

        @Override
        public void onTitleChanged(String title) {

        }

        @Override
        public void onResult(VariantAttributeValue result) {
            mCartUtils.addItemCart(result.itemCatalog);
            finish();
        }

        @Override
        public void replaceFragment(Fragment fragment) {
            // Steps are always added on top rather than replaced, so Back can return through them
            // one at a time.
            addFragment2(fragment);
        }

        @Override
        public void addFragment2(Fragment fragment) {
            FragmentManager fm = getSupportFragmentManager();
            // Each step goes onto the back stack, which is the count onBackPressed compares
            // against 1.
            fm.beginTransaction()
                    .add(R.id.description_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    };

    /**
     * After the base lock handling, shows the unlock screen with the SessionExpired flag unless
     * the PIN is remembered or the user is anonymous.
     */
    @Override
    public void lockApp() {
        super.lockApp();
        Log.i("@@@CatalogActivity", "lockApp...");

        boolean remeberMePin = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("rememberMePin", false);
        if (!remeberMePin && !isUserAnonymous()) {
            // An activity declared under this metadata name is preferred; the library's
            // UnlockActivity is the fallback.
            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.UnlockActivity"); //custom Intent
            if (intent == null) {
                intent = new Intent(this, UnlockActivity.class);
            }
            intent.putExtra("SessionExpired", true);
            startActivity(intent);
        }

    }//lockApp

    @Override
    public void onPositiveClick(int id) {
        // Dialog id 100 confirms logout; the logout task runs with a progress dialog built from an
        // empty message.
        if (id == 100) {
            DialogFragment progress = (DialogFragment) MyProgressDialogFragment.newInstance("");
            new LogoutGenericTask(this, progress, mobileLibraryManager, sm).execute();
        }
    }

    @Override
    public void onNegativeClick(int id) {
    }

    @Override
    public void onHelpClick(int id) {
    }

    /**
     * Category label in the resource strip that picks its color at draw time: blue when its text
     * equals currentCategory, grey otherwise.
     */
    class CategoryTextView extends AppCompatTextView {

        public CategoryTextView(Context context) {
            super(context);
            setTextAppearance(context, R.style.Stencil_AssociatedResourceCategory_TextView);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // currentCategory is compared on every draw, so the selection handler sets it before
            // invalidating the strip.
            if (currentCategory.equals(getText().toString())) {
                setTextColor(getResources().getColor(R.color.stencil__blue));
            } else {
                setTextColor(getResources().getColor(R.color.stencil__grey));
            }
            super.onDraw(canvas);
        }
    }
}//ProductDetailActivity
