/*
 * Shows the lines of one stored cart as an editable list with its total, and sends the checkout
 * button to the checkout screen, to party closing, or first to a remote sampler-order status
 * check. Arguments read in onViewCreated fix the cart id, party id and sync flags. onResume then
 * reloads the items from the content provider, recomputes the total and enables or disables
 * checkout. Quantity changes from the adapter pass through OnItemRemoved and deleteItem, which
 * write to the store and reload. Deleting the whole cart, or its last unit, goes through a
 * confirmation dialog that is answered in onPositiveClick, and remote requests sent with
 * MessengerTask are answered in onResponse by message type.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.partyplanning.core.checkout.JsonExtraData;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.profiling.core.entity.ProfilingDetail;
import com.nordenia.profiling.core.interfaces.ProfilingInfoInterface;
import com.nordenia.profiling.ui.fragment.ProfilingFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.adapter.OrderItemAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Implements the adapter's removal listener, the messenger task listener and the alert dialog
 * listener, so all three kinds of callback arrive on this one instance and share its fields.
 */
public class OrderItemFragment extends BaseFragment implements OrderItemAdapter.OnItemRemovedListener, TaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
    /**
     * Key of the cart on screen, read from the arguments and used as the cart_id selection value
     * in the cart and cart-item queries.
     */
    private long cartId;
    /**
     * Zero when the cart has no party. When the cart is not synchronized, a nonzero value makes
     * checkout ask for the sampler order status first.
     */
    private long partyId;
    private OrderItemAdapter adapter;
    private String cartName;
    private TextView titleTv;
    private TextView subTitleTv;
    private TextView priceTv, centsTv;
    private TextView totalItemsTv;
    private Button checkoutButton, addProductButton;
    private ImageView backIv, deleteIv;
    private List<CartItem> items;
    /**
     * Total as passed in the arguments; it is shown only until onResume recomputes it from the
     * stored items.
     */
    private String cartTotal;
    private int totalItems;
    /**
     * These three fields hold the context captured when a delete dialog opens, so onPositiveClick
     * can act on the right cart, position and item after the user confirms.
     */
    private String deleteCartId;
    private int deleteCartPosition;
    private CartItem deleteCartItem;
    private boolean fromCatalogs;
    /**
     * Read from the arguments and handed unchanged to the checkout screen as extraIsRemote.
     */
    private int remoteCard;
    @Inject private DynamicCatalogService dynamicCatalogService;
    @Inject private TTAHelper ttaService;
    @Inject private MobileLibraryManager mobileLibraryManager;
    private ImageView mImgProfiling;
    private ImageView mImgProfilingAction;
    private TextView mLabProfiling;
    private TextView mLabProducts;
    private ProfilingDetail profilingDetails;
    private TextView mLabProfilingTitle;
    private RelativeLayout mLayoutProfilingButton;
    private CartUtils mCartUtils;


    /**
     * Optional binding, so this field stays null when nothing is bound; setProfiling calls it only
     * inside the branch guarded by Utils.hasProfiling.
     */
    @Inject(optional = true)
    private ProfilingInfoInterface profilingInfoInterface;

    /**
     * Request ids given to the dialogs; onPositiveClick matches them again to choose what a
     * confirmation does, and any other id, such as 0, does nothing there.
     */
    private final int DIALOG_DELETE_CART = 9;
    private final int DIALOG_DELETE_CART_ITEM = 10;
    private TextView mBagtext;
    private ImageView mBagimage;
    @Inject private Application application;
    private final int DIALOG_CREATE_SAMPLE_ORDER = 4;
    /**
     * Sync flags from the arguments, zero when absent. When bit 1 is set the adapter gets no
     * removal listener, so the list is read-only. The exact value 1 also switches the button label
     * and the checkout path.
     */
    private int syncronized = 0;

    /**
     * True when ContentUriCarts reports this cart as its party's host cart. Host carts hide the
     * delete icon and close the party instead of checking out.
     */
    private boolean isHostCart= false;
    @Inject private CommonsService commonModuleManager;
    @Inject private CatalogsService catalogsService;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.stencil__view_listorder_itemlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resource flag; when it is true the price views are made invisible, but refreshTotal
        // still writes their text.
        Boolean hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);

        Bundle args = getArguments();
        if (args != null) {
            cartId = args.getLong("cartId");
            partyId = args.getLong("partyId");
            cartName = args.getString("cartName");
            cartTotal = args.getString("total");
            totalItems = args.getInt("totalItems");
            fromCatalogs = args.getBoolean("fromCatalogs");
            remoteCard = args.getInt("extraIsRemote");
            // Only set when the key is present, so syncronized keeps its default of 0 otherwise.
            if(args.containsKey("sincronized"))
                syncronized = args.getInt("sincronized");
            // Records the current cart id through CartPreferences as soon as the arguments are
            // read, before any view is built.
            CartPreferences.setOrderId(getActivity(), String.valueOf(cartId));
        }

        // Kept for the extra-data reads in setProfiling, clearOrderId and the delete-cart
        // confirmation.
        mCartUtils = new CartUtils(getActivity());

        titleTv = view.findViewById(R.id.stencil__title_textview);
        subTitleTv = view.findViewById(R.id.stencil__cart_items);

        backIv = view.findViewById(R.id.stencil__back_imageview);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backFragment();
            }
        });

        deleteIv = view.findViewById(R.id.stencil__delete_imageview);
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCart(String.valueOf(cartId));
            }
        });

        // Loaded here so the adapter starts with the cart's lines; onResume reads them again
        // through notifyChange.
        items = getOrderItems(cartId);
        ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
        // Computed before the adapter and the button labels are set up, because both the
        // delete-item confirmation and the label choice depend on it.
        isHostCart = contentUriCarts.isHostCart(String.valueOf(partyId), String.valueOf(cartId));

        adapter = new OrderItemAdapter(getActivity(), items);
        // Synchronized carts can't be edited
        if ((syncronized & 1) == 0)
            adapter.setOnItemRemovedListener(this);

        ListView orderItemsList = view.findViewById(R.id.stencil__view_listorder_item_list);
        orderItemsList.setAdapter(adapter);

        TextView priceTvTitle = view.findViewById(R.id.textViewPriceViewCurrencySymbol);
        priceTv = view.findViewById(R.id.textViewPriceViewPrice);
        centsTv = view.findViewById(R.id.textViewPriceViewCents);
        // Index 0 of the split total goes to the whole-price view and index 1 to the cents view;
        // refreshTotal later repeats this with the computed sum.
        String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);
        String priceValue = numberParts[0];
        String centsValue = numberParts[1];
        if (hidePriceCatalog) {
            priceTvTitle.setVisibility(View.INVISIBLE);
            priceTv.setVisibility(View.INVISIBLE);
            centsTv.setVisibility(View.INVISIBLE);
        } else {
            priceTvTitle.setVisibility(View.VISIBLE);
            priceTv.setVisibility(View.VISIBLE);
            centsTv.setVisibility(View.VISIBLE);
            priceTv.setText(priceValue);
            centsTv.setText(centsValue);
        }

        mImgProfiling = view.findViewById(R.id.img_profiling);
        mImgProfilingAction = view.findViewById(R.id.img_next);
        mLabProfiling = view.findViewById(R.id.lab_profiling);
        mLabProducts = view.findViewById(R.id.lab_products);
        mLabProfilingTitle = view.findViewById(R.id.lab_profiling_title);
        mLayoutProfilingButton = view.findViewById(R.id.layout_profiling_button);

        checkoutButton = view.findViewById(R.id.stencil__checkout_order);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The exact value 1 for syncronized sends host carts to closeParty and other carts
                // to checkout. Otherwise, party carts check the sampler status first and carts
                // with partyId 0 go straight to checkout. For example, syncronized 0 and partyId
                // 42 calls validateSampler.
                if (syncronized == 1) {
                    if (isHostCart) {
                        closeParty();
                    } else {
                        checkoutOrder();
                    }
                } else {
                    if (partyId != 0) {
                        validateSampler();
                    } else {
                        checkoutOrder();
                    }
                }
            }
        });
        addProductButton = view.findViewById(R.id.stencil__add_product);
        addProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goCatalog();
            }
        });

        // Synchronized carts get the view label and no delete icon, host carts get the
        // close-host-order label and no delete icon, and every other cart shows the checkout label
        // and the delete icon.
        if (syncronized == 1) {
            deleteIv.setVisibility(View.INVISIBLE);
            checkoutButton.setText(getString(R.string.orders_view));
        } else if (isHostCart) {
            checkoutButton.setText(getString(R.string.party_planning_close_host_order));
            deleteIv.setVisibility(View.INVISIBLE);
        } else {
            checkoutButton.setText(getString(R.string.stencil__checkout_order));
            deleteIv.setVisibility(View.VISIBLE);
        }

        // Empty-cart background, shown or hidden by refreshViews.
        mBagtext = view.findViewById(R.id.cart_background_bag_text);
        mBagimage = view.findViewById(R.id.cart_background_bag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so profiling state, items and total are rebuilt
        // from the store after edits made elsewhere. refreshViews comes after notifyChange so it
        // sees the reloaded count.
        showActionBar(false);
        setProfiling();
        notifyChange();
        refreshViews();
    }

    private void refreshViews() {
        // An empty adapter disables checkout and shows the empty-bag image and text in its place.
        if (adapter.getCount() > 0) {
            checkoutButton.setEnabled(true);
            mBagimage.setVisibility(View.INVISIBLE);
            mBagtext.setVisibility(View.INVISIBLE);
        } else {
            checkoutButton.setEnabled(false);
            mBagimage.setVisibility(View.VISIBLE);
            mBagtext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens DynamicCatalogActivity for each catalog whose custom9 contains default and that is
     * either dynamic or, on a non-tablet, book-dynamic. Several matches start several activities,
     * and no match starts nothing.
     */
    private void goCatalog(){
        List<Catalog> catalogs = catalogsService.getCatalogs();

        for(Catalog catalog : catalogs) {
            if (catalog.getAsset().custom9.contains("default")) {
                String name = catalog.getContent().assetId;
                // Drops the last six characters of the asset id to form the catalog name; for
                // example, abcdefghijkl becomes abcdef.
                String catalogName = name.substring(0,(name.length() - 6));
                String contentPath = catalog.getContent().contentPath;
                String preview = catalog.getPreviewImagePath();
                boolean bookdynamic = catalog.isBookDynamic();
                boolean bookproducts = catalog.isBookWithProducts();
                boolean bookresources = catalog.hasReources();
                boolean dynamic = catalog.isDynamic();

                Bundle args = new Bundle();
                args.putString("catalogId", catalogName);
                // Removes every occurrence of Name: from custom1 and trims what is left, giving
                // the title.
                args.putString("title", catalog.getContent().custom1.replaceAll("Name:","").trim());
                args.putString("name",catalogName);
                args.putString("file", contentPath);
                args.putString("preview", preview);
                args.putBoolean("bookdynamic",bookdynamic);
                args.putBoolean("bookproduct",bookproducts);
                args.putBoolean("bookresources",bookresources);
                args.putBoolean("dynamic", dynamic);
                args.putString("partyid", String.valueOf(partyId));
                // Counts the catalog's products with a separate provider query for each matching
                // catalog.
                args.putInt("productscount", getProductInCatalog(catalog.getContent().assetId));

                if(dynamic || (bookdynamic && !getResources().getBoolean(R.bool.isTablet))){
                    Intent catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);
                    catalogActivity.putExtras(args);
                    startActivity(catalogActivity);
                }

            }

        }
    }

    /**
     * Returns the row count of the product-price query for one catalog, or 0 when no row matches.
     */
    private int getProductInCatalog(String catalogId){
        int totalProduct = 0;
        Cursor cursor;
        StencilContentUri content = new StencilContentUri(getActivity());

        String selection = "products.catalogId=?";

        cursor = getActivity().getContentResolver().query(content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, new String[]{catalogId}, null);
        // moveToNext succeeds only when at least one row exists, so an empty result keeps the
        // count at 0.
        if (cursor.moveToNext()) {

            totalProduct = (cursor.getCount());
        }
        if (cursor != null) {
            cursor.close();
        }
        return totalProduct;
    }

    private void setProfiling() {

        // The profiling block appears only when profiling is enabled and the current user is not
        // anonymous; otherwise it is hidden in the else branch.
        if (Utils.hasProfiling(getActivity()) && !isUserAnonymous()) {

            if (mLabProducts != null)
                mLabProducts.setVisibility(View.GONE);

            mLayoutProfilingButton.setVisibility(View.VISIBLE);

            Gson gson = new Gson();
            // The cart's stored extra data is parsed as CheckOutPojo; Gson gives null for null
            // input, which leads to the default-profile branch.
            CheckOutPojo dataCart = gson.fromJson(mCartUtils.getExtraData(String.valueOf(cartId)), CheckOutPojo.class);

            if (dataCart == null) {
                mLabProfiling.setText(R.string.profiling__default_profiling_type);
                mLabProfilingTitle.setVisibility(View.GONE);
                // Passes an empty classification to get the icon, since no profile has been chosen
                // yet.
                mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), ""));
                mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToProfilingFragment();
                    }
                });

            } else {
                profilingDetails = dataCart.profileDetails;

                // Extra data exists but carries no profile details, so the title is shown along
                // with the default type and a button to the profiling screen.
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
                    profilingInfoInterface.setPopupMenu(getActivity(), String.valueOf(cartId), false);
                    String classification = profilingDetails.profile.get("Classification");
                    // Capitalises only the first letter of the stored classification, so basic
                    // becomes Basic.
                    mLabProfiling.setText(classification.substring(0, 1).toUpperCase() + classification.substring(1));
                    if (mImgProfilingAction != null) {
                        mImgProfilingAction.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_menu_menu, null));
                    }
                    mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), profilingDetails.profile.get("Classification")));
                    mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            profilingInfoInterface.onProfilingButtonClick(v);
                            // After the profiling module handles the tap, a back-stack watcher is
                            // added to bring the action bar back when the stack returns to two
                            // entries.
                            addBackStack();
                        }

                    });
                }

            }
        } else {
            mLayoutProfilingButton.setVisibility(View.GONE);
        }

    }

    private void goToProfilingFragment() {
        // Opens the profiling screen for this cart, with all three flags set to false and the cart
        // id as a string.
        ProfilingFragment profilingFragment = ProfilingFragment.newInstance(false, false, false, String.valueOf(cartId));
        ((BaseFragmentActivity) getActivity()).addFragment2(profilingFragment);
        addBackStack();
    }


    /**
     * A profile with a non-empty anonymousId counts as anonymous. A LeapException while reading
     * the profile is printed, and the user is treated as not anonymous.
     */
    public boolean isUserAnonymous() {
        try {
            Profile profile =  mobileLibraryManager.getProfileService().getCurrentProfile();
            if(profile.anonymousId != null && !profile.anonymousId.equals("")){
                return true;
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Pops synchronously, so the entry is gone before the caller continues, which matters where
     * two steps follow each other.
     */
    private void backFragment() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    // Party-Planning feature
    private void validateSampler() {
        // Sends the party id and its corporate id as a PPSamplerOrderStatus request; the reply
        // arrives later in onResponse.
        com.nordenia.partyplanning.core.entity.Party party = new com.nordenia.partyplanning.core.entity.Party();
        party.PartyId = String.valueOf(partyId);
        party.CorporateId = getCorporateID();
        String json = gson.toJson(party);
        String type = "PPSamplerOrderStatus";
        MessengerTask.execute(getActivity(), this, json, type);
    }

    /**
     * Reads CorporateId from the party JSON in column 6 of the rows stored for the current
     * subscriber and this party. If several rows match, the last one wins; with no match, or after
     * a profile error, the result stays an empty string.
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
        Cursor cursor;
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "subscriber_id=? AND party_id=?";
        cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION, selection, new String[]{subscriberId, String.valueOf(partyId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PartyPojo partyData = gson.fromJson(cursor.getString(6), PartyPojo.class);
                corporateId = partyData.CorporateId;
            }
            cursor.close();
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

    @Override
    public void onResponse(String messageType, String msg) {
        if ("PPSamplerOrderStatus".equals(messageType)) {
            proccessResponse(gson.fromJson(msg, SamplerOrder.class));
        }
        else if ("PPVoidOrder".equals(messageType)) {
            clearOrderId();
            backFragment();
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
    }


    /**
     * A null response does nothing. A non-empty error code shows the error. Otherwise the status
     * decides: Shipped continues to closing or checkout, and Created, Empty and any other status
     * offer to create a sampler order.
     */
    private void proccessResponse(SamplerOrder samplerOrder) {
        if (samplerOrder != null) {


            if (samplerOrder.Error != null && !samplerOrder.Error.ErrorCode.equals("")) {
                String title = this.getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, samplerOrder.Error,
                                                                            title, this.getString(android.R.string.ok));
                showDialogOnTop(dialog);
            } else if (samplerOrder.SamplerStatus.equals("Created")) {
                MyAlertDialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_CREATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                        null, getString(R.string.party_planning_closing_sampler_order_not_shipped_dialog_message),
                        getString(R.string.party_planning_already_created_sampler_order_button),
                        getString(R.string.party_planning_created_sampler_order_button), null);
                dialog.toggleOrientation(1);
                showDialogOnTop(dialog);
            } else if (samplerOrder.SamplerStatus.equals("Empty")) {
                String title = this.getString(R.string.party_planning_created_order_sample_dialog_title);
                String message = this.getString(R.string.party_planning_created_order_sample_dialog_message);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_CREATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                                                                            title, message, getString(R.string.proceed),
                                                                            getString(R.string.maybe_later), null);
                showDialogOnTop(dialog);
            } else if (samplerOrder.SamplerStatus.equals("Shipped")) {
                // Shipped samplers need no further step, so the cart proceeds as if synchronized.
                if (isHostCart) {
                    closeParty();
                } else {
                    checkoutOrder();
                }
            } else {
                String title = this.getString(R.string.party_planning_created_order_sample_dialog_title);
                String message = this.getString(R.string.party_planning_created_order_sample_dialog_message);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_CREATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                        title, message, getString(R.string.proceed),
                        getString(R.string.maybe_later), null);
                showDialogOnTop(dialog);
            }
        }
    }

    private void closeParty() {
        // Closing is blocked with a data-download notice when rewards are required but absent, or
        // when donations are required but the donations catalog has no products. For example,
        // required donations and an empty catalog show the notice even when rewards exist.
        boolean rewardsRequired = this.getResources().getBoolean(R.bool.PP_REWARDS_REQUIRED);
        boolean hasRewards = commonModuleManager.hasRewards();
        boolean donationsRequired = this.getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
        String donationsCatalogId = catalogsService.getDonationsCatalogId();
        boolean hasDonations = containsProductInCatalog(donationsCatalogId);
        if ((rewardsRequired && !hasRewards) || (donationsRequired && !hasDonations)) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                    null, getString(R.string.stencil__data_download),
                    this.getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else {
            Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
            intent.putExtra("partyId", partyId);
            // Request code 1 is matched again in onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful party close pops two back-stack entries at once; any other result or
        // request code leaves the stack alone.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
                break;
            default:
                break;
        }
    }

    private void checkoutOrder() {
        // Without a network connection the offline dialog is shown. Checkout continues only when
        // the partyPlanning flag is on; with the flag off nothing happens.
        if (DeviceConnection.networkReachable()) {
            boolean hasPP = getResources().getBoolean(R.bool.partyPlanning);
            if (hasPP) {
                List<Setting> settings = commonModuleManager.getSettings();
                boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
                String donationsCatalogId = catalogsService.getDonationsCatalogId();
                boolean hasDonations = containsProductInCatalog(donationsCatalogId);
                // Needs at least one stored setting, and donations only when they are required.
                // For example, donations not required with one setting proceeds even if the
                // donations catalog is empty.
                if (settings.size() > 0 && (!donationsRequired || hasDonations)) {
                    ContentUriCarts content = new ContentUriCarts(getActivity());
                    String selection = "cart_id=?";
                    Cursor cursor = content.query(CartsQuery.PROJECTION, selection, new String[]{String.valueOf(cartId)}, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        // Column 9 of the cart row holds the extra-data JSON that is handed to the
                        // checkout screen.
                        String extraData = cursor.getString(9);
                        cursor.close();
                        Bundle extras = new Bundle();
                        extras.putString("extraData", extraData);
                        extras.putBoolean("extraBar", true);
                        extras.putBoolean("extraFromCatalog", false);
                        extras.putInt("extraIsRemote",remoteCard);
                        CheckOutCartFragment.viewCheckOutCart(getActivity(), extras);
                        showActionBar(false);
                    }
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                            null, getString(R.string.stencil__data_download),
                            this.getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            }
        } else {
            showDialog();
        }

    }

    /**
     * True only when the product-price query for the catalog returns at least one row; a null
     * catalog id or a null cursor gives false.
     */
    private boolean containsProductInCatalog(String catalogId) {
        boolean containsProduct = false;
        if (catalogId != null) {
            StencilContentUri content = new StencilContentUri(getActivity());
            String selection = "products.catalogId=?";
            Cursor cursor = getActivity().getContentResolver().query(content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, new String[]{catalogId}, null);
            if (cursor != null && cursor.moveToNext()) {
                containsProduct = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return containsProduct;
    }

    private void sendOrder() {
        // Replaces the content frame with SendCartFragment and adds the change to the back stack,
        // so back returns here; the cart id is passed as a string.
        SendCartFragment sendCartFragment = new SendCartFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("cartId", String.valueOf(cartId));
        bundle.putString("cartName", cartName);
        bundle.putBoolean("fromCatalogs", fromCatalogs);
        bundle.putInt("sendCart", 2);
        sendCartFragment.setArguments(bundle);
        fm.beginTransaction().setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,
                R.anim.slide_right_in, R.anim.slide_right_out).replace(R.id.content_frame,
                sendCartFragment).addToBackStack(null).commit();
    }

    /**
     * Runs the cart-items query for the given cart and turns the cursor into a list with
     * CartItem.getListWithCursor.
     */
    private List<CartItem> getOrderItems(long cartId) {
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(),
                CartItemsQuery.PROJECTION, selection, new String[]{String.valueOf(cartId)}, null);
        return CartItem.getListWithCursor(cursor);
    }

    private void notifyChange() {
        // Swaps the adapter's content for a fresh read, so quantity changes and removals show up,
        // then recomputes the total.
        items = getOrderItems(cartId);
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
        refreshTotal();
    }

    private void refreshTotal() {
        // Reads the items again and sums basePrice times quantity, plus the quantities. For
        // example, lines at 2.50 × 2 and 1.00 × 3 give a total of 8.0 and 5 items. basePrice must
        // parse as a double.
        items = getOrderItems(cartId);
        double total = 0.0d;
        int totalItems = 0;
        for (CartItem cartItem : items) {
            total = total + (Double.parseDouble(cartItem.basePrice) * cartItem.quantity);
            totalItems = totalItems + cartItem.quantity;
        }
        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));
        String priceValue = numberParts[0];
        String centsValue = numberParts[1];
        priceTv.setText(priceValue);
        centsTv.setText(centsValue);
        // On tablets the name and item count share the title; on phones the count goes to the
        // subtitle, padded by %2d to width two, so 5 becomes " 5".
        if (isTablet()) {
            titleTv.setText(getResources().getString(R.string.stencil__catalog_dimamic_title, cartName, totalItems));
        } else {
            titleTv.setText(cartName);
            subTitleTv.setText(getResources().getString(R.string.stencil__catalog_list_item, String.valueOf(String.format(Locale.getDefault(), "%2d",totalItems))));
            subTitleTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void OnItemRemoved(CartItem item, int position, boolean hasAdded) {
        if (items.size() == 1) {
            if (item.quantity == 1 && !hasAdded && !isHostCart) {
                showMessageDeleteCart(String.valueOf(cartId), position, item);
            } else {
                deleteItem(position, item, hasAdded);
            }
        } else {
            deleteItem(position, item, hasAdded);
        }
    }

    private void deleteItem(int position, CartItem item, boolean hasAdded) {
        // Moves the quantity by one in either direction. At zero the line is removed from the list
        // and the service deletes the product, given the remaining items; otherwise CartUtils
        // rewrites the stored line. Both cases end with a reload.
        if (hasAdded) {
            item.quantity++;
        } else {
            item.quantity--;
        }
        items.set(position, item);
        if (item.quantity == 0) {
            items.remove(position);
            dynamicCatalogService.deleteProductItem(String.valueOf(cartId),item.sku, item.basePrice, "1", "0", items);
        } else {
            CartUtils cartUtils = new CartUtils(getActivity());
            ContentUriCarts contentUriCarts = new ContentUriCarts(getContext());
            cartUtils.modifyCartItem(contentUriCarts.getCartItem(String.valueOf(cartId), item.sku, cartUtils.getCartTotal(String.valueOf(cartId))), hasAdded);
        }
        notifyChange();
    }

    /**
     * Deleting the whole cart always goes through the confirmation dialog first.
     */
    private void deleteCart(String cartId) {
        showMessageDeleteCart(cartId);
    }

    private void showMessageDeleteCart(String cartId) {
        // Saves the id for onPositiveClick, which handles DIALOG_DELETE_CART.
        deleteCartId = cartId;

        String title = null;

        String messageError = getString(R.string.stencil__catalog_delete_order);
        MyAlertDialogFragment myAlertDialogFragment =
                MyAlertDialogFragment.newInstance(this,
                        DIALOG_DELETE_CART, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                        title, messageError, getString(android.R.string.yes),
                        getString(android.R.string.no), null);
        showDialogOnTop(myAlertDialogFragment);
    }

    private void clearOrderId() {
        // Clears both order identifiers so the cart no longer refers to the voided order. A cart
        // deleted before its order was voided has nothing left to clear.
        CheckOutPojo dataCart = gson.fromJson(mCartUtils.getExtraData(String.valueOf(cartId)), CheckOutPojo.class);
        if (dataCart == null) {
            return;
        }
        dataCart.Order.OrderID = null;
        dataCart.totals.initialOrderTotals.OrderNumber = null;
        String jsonData = gson.toJson(dataCart);
        CartUtils cartUtils = new CartUtils(getActivity());
        // Writes back under the cartId stored in the JSON itself, not the cartId field.
        cartUtils.updateExtraData(dataCart.cartId, jsonData);
    }

    private void showMessageDeleteCart(String cartId, int position, CartItem item) {
        // Also saves the position and the item, so the pending decrement can finish after the user
        // confirms.
        deleteCartId = cartId;
        deleteCartPosition = position;
        deleteCartItem = item;
        String title = null;

        String messageError = getString(R.string.stencil__catalog_delete_order);
        MyAlertDialogFragment myAlertDialogFragment =
                MyAlertDialogFragment.newInstance(this,
                        DIALOG_DELETE_CART_ITEM, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                        title, messageError, getString(android.R.string.ok),
                        getString(android.R.string.no), null);
        showDialogOnTop(myAlertDialogFragment);
    }

    private void showDialog() {
        // Offline notice using id 0, which onPositiveClick does not act on.
        String title = getString(R.string.stencil__myoder_not_connection_title);
        String messageError = getString(R.string.stencil__myoder_not_connection_message);
        MyAlertDialogFragment myAlertDialogFragment =
                MyAlertDialogFragment.newInstance(this,
                        0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                        title, messageError, getString(android.R.string.yes),
                        null, null);
        showDialogOnTop(myAlertDialogFragment);
    }

    private void addBackStack() {
        // The listener removes itself the first time the stack count reaches two, so each
        // registration shows the action bar at most once. The null check covers callbacks that
        // arrive after this fragment is detached.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() == 2) {
                    showActionBar(true);
                    getFragmentManager().removeOnBackStackChangedListener(this);

                }
            }
        });
    }

    @Override
    public void onPositiveClick(int id) {
        // Acts on the confirmation chosen by the dialog id; ids with no branch, including 0, are
        // ignored.
        if (id == DIALOG_CREATE_SAMPLE_ORDER) {
            createSamplerOrder();
        } else if (id == DIALOG_DELETE_CART) {
            String where = "cart_id=?";
            ContentUriCarts content = new ContentUriCarts(getActivity());
            // Reads the cart's extra data first, then deletes its item rows and the cart row.
            CheckOutPojo dataCart = gson.fromJson(mCartUtils.getExtraData(deleteCartId), CheckOutPojo.class);
            getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[]{deleteCartId});
            content.delete(where, new String[]{deleteCartId});

            String detailActionParams = ";action=delete;";
            ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");

            // An editable, non-remote order that already has an order id must be voided remotely,
            // and the screen is left only when the PPVoidOrder reply reaches onResponse. Any other
            // cart leaves at once.
            if (dataCart != null && dataCart.editableOrder && !dataCart.isRemoteOrder && dataCart.Order.OrderID != null) {
                String jsonData = JsonExtraData.getJsonVoidOrder(dataCart);
                MessengerTask.execute(getActivity(), this, jsonData,
                        "PPVoidOrder");
            }
            else {
                backFragment();
            }
        } else if (id == DIALOG_DELETE_CART_ITEM) {
            String where = "cart_id=?";
            ContentUriCarts content = new ContentUriCarts(getActivity());
            // Deletes the whole cart, then runs the pending decrement so the in-memory list drops
            // its last line, and finally leaves the screen.
            getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[]{deleteCartId});
            content.delete(where, new String[]{deleteCartId});
            String detailActionParams = ";action=delete;";
            ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");

            deleteItem(deleteCartPosition, deleteCartItem, false);
            backFragment();
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }

    private void createSamplerOrder() {
        // Opens the sampler-order screen for this party; the result is not awaited.
        Intent intent = new Intent(getActivity(), PartySamplerOrderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("partyId", Long.valueOf(partyId));
        intent.putExtras(bundle);
        startActivity(intent);
    }


}
