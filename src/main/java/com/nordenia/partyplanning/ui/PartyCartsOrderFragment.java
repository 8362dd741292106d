/*
 * Shows one party's shopping carts in two tabs, open and closed, using the carts table's
 * "sincronized" column (0 for open, 1 for closed). Users can open, create and delete carts, and
 * can close the party through server messages. Cart, item, payment and party data are read from
 * and written to the local content provider. Server replies arrive in onResponse and onError, and
 * dialog buttons come back through onPositiveClick and onNegativeClick by dialog id. Shared fields
 * carry state between these calls: carts, closeParty, isDelete, deleteCartId and
 * deleteCartPosition. onViewCreated must call obtainData before it sends the sampler status
 * request, because that request needs mCorporateId.
 */
package com.nordenia.partyplanning.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.invitation.InvitationFragment;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.partyplanning.core.commons.PartyPlanningService;
import com.nordenia.partyplanning.core.entity.Party;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.responses.ClosePartyResponse;
import com.nordenia.partyplanning.core.entity.responses.OrderTrackingResponse;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.partyplanning.core.task.OrderTrackingTaskListener;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.partyplanning.ui.adapter.OrderTrackingAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorServiceImpl;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.provider.StencilProvider;
import com.nordenia.stencil.lib.ui.catalogs.widget.BuyerTypeView;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartPreferences;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CreateCartDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.OrderItemFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PartyCartsOrderFragment extends BaseFragment implements OrderTrackingTaskListener,
        OrderTrackingAdapter.OnTrackNumberListener, MyAlertDialogFragment.MyAlertDialogFragmentListener, OnMenuItemClickListener {

    /**
     * Bundle keys for the arguments given to OrderItemFragment when a cart row is tapped.
     * EXTRA_PARTY_ID is also the key for the party id sent to PartySamplerOrderActivity.
     */
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";
    public static final String EXTRA_CART_TOTAL = "total";
    public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";
    public static final String EXTRA_REMOTECART = "extraIsRemote";
    public static final String EXTRA_SYNCRONIZED = "sincronized";
    public static final String EXTRA_PARTY_ID = "partyId";

    /**
     * Read from the "Party_ID" argument; it limits every cart, item and party query in this class
     * and every state update.
     */
    private long partyId;
    private String partyName;
    /**
     * JSON of a PartyPojo from the "Party_ExtraData" argument. getCloseParty takes the corporate,
     * party and host member ids from it rather than from the parties table.
     */
    private String partyExtraData;
    private StencilContentUri contentUri;

    /**
     * Equal to the -1 that getCart treats as "no filter", so passing it drops the sincronized
     * condition and returns carts of every status.
     */
    private final int WITHOUT_STATUS = -1;

    /**
     * Same value as WITHOUT_STATUS; validateGuestEmptyCarts uses it to check every cart whatever
     * the selected tab.
     */
    private final int FILTER_ALL = -1;


    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private Application application;

    private String partyTotal;
    /**
     * Holds the list from the most recent getCart call that refreshed a tab. Delete confirmation
     * removes the row at deleteCartPosition from this list, so it is expected to be the list the
     * long-pressed adapter shows.
     */
    private List<Cart> carts;
    private OrderAdapter orderAdapterOpen;
    private OrderAdapter orderAdapterClose;

    /**
     * Indicator of the tab that is highlighted now, kept so onTabChanged can turn its text white
     * before it turns the newly selected tab blue.
     */
    private View tmpView;

    /**
     * Tag of the last selected tab, null until the user first changes tabs. Every reader treats
     * null as the open tab.
     */
    private String currantTab;

    /**
     * Filled by obtainData from the party row's JSON. They stay null if no party row matches.
     */
    private String mPartyDate;
    private String mCorporateId;

    /**
     * Dialog ids sent back to onPositiveClick and onNegativeClick. Dialogs created with id 0 or 1
     * match none of these, so no branch there reacts to their buttons.
     */
    private final int DIALOG_CREATE_SAMPLE_ORDER = 4;
    private final int DIALOG_CLOSE_PARTY = 2;
    private final int DIALOG_CONFIRM_CLOSE_PARTY = 3;
    private final int DIALOG_DELETE_ORDER = 5;
    private final int DIALOG_UPDATE_SAMPLE_ORDER = 6;

    @Inject
    private CommonsService commonModuleManager;

    private OrderTrackingHelper mOrderTrackingHelper;
    /**
     * Decides what a "PPSamplerOrderStatus" reply leads to: false for the check sent from
     * onViewCreated, true when the close button started the request.
     */
    private boolean closeParty;

    @Inject
    private PartyPlanningService partyPlanningService;

    @Inject
    private CatalogsService catalogsService;

    private boolean hidePriceCatalog;
    /**
     * Set by a long press on a deletable row and cleared by either button of the delete dialog.
     * While it is true, tapping a row does not open the cart.
     */
    private boolean isDelete = false;

    /**
     * Taken from the PartyClosingActivity result in onActivityResult.
     */
    private boolean partyClosed = true;
    /**
     * Status held in memory. getCart sets it to 2 when every cart it loads has bit 1 of
     * sincronized set. drawActionBar sets it to 3 when the Party_Status argument is 3, and
     * onActivityResult may read it from the parties table.
     */
    private int partyStatus;


    private Button mBtnCloseParty;
    private Button mBtnCreateCart;


    @Inject
    private TTAHelper ttaService;

    /**
     * Adapter position of the cart waiting for delete confirmation, stored together with
     * deleteCartId by deleteCart.
     */
    private int deleteCartPosition;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplannin__activity_view_listcardsorder,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // updateStatusParty, getPartyStatus, getItems and getCountItem all use this instance, so
        // none of them may run before onViewCreated.
        contentUri = new StencilContentUri(getActivity());
        hidePriceCatalog = getResources().getBoolean(R.bool.HIDE_PRICE);

        // Built once per view; track-link taps, tracking replies and closing the floating view all
        // go through this helper.
        mOrderTrackingHelper = new OrderTrackingHelper(getActivity(), commonModuleManager.getSettings());

        partyId = getArguments().getLong("Party_ID");
        partyName = getArguments().getString("Party_Name");
        partyTotal = getArguments().getString("Party_Total");
        partyExtraData = getArguments().getString("Party_ExtraData");

        CartPreferences.setPartyId(getContext(), String.valueOf(partyId));

        // Filter 0 loads the open carts. Both adapters are then given this same list object until
        // a tab change or refresh gives each adapter its own list.
        carts = getCart(0);

        orderAdapterOpen = new OrderAdapter(carts);
        orderAdapterClose = new OrderAdapter(carts);

        RecyclerView cartListOpen = (RecyclerView) view.findViewById(R.id.partyplanning__order_list_open);
        cartListOpen.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        cartListOpen.setAdapter(orderAdapterOpen);

        RecyclerView cartListClosed = (RecyclerView) view.findViewById(R.id.partyplanning__order_list_close);
        cartListClosed.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        cartListClosed.setAdapter(orderAdapterClose);

        RecyclerView.LayoutManager layoutManagerOpen = new LinearLayoutManager(getActivity());
        cartListOpen.setLayoutManager(layoutManagerOpen);

        RecyclerView.LayoutManager layoutManagerClosed = new LinearLayoutManager(getActivity());
        cartListClosed.setLayoutManager(layoutManagerClosed);

        // tabs for open and closed carts
        final TabHost tabHost = (TabHost) view.findViewById(R.id.tabHostOrder);
        // A TabHost found with findViewById must have setup() called before tabs are added.
        tabHost.setup();
        // Each tab's tag is its localized label. onTabChanged, createCart's refresh and onResume
        // all compare currantTab with the open label, so the tag and those comparisons must use
        // the same string resource.
        TabSpec spec = tabHost.newTabSpec(getString(R.string.party_planning__myparties_status_open));
        spec.setContent(R.id.partyplanning__order_list_open);
        spec.setIndicator(getTabIndicator(tabHost.getContext(), getString(R.string.party_planning__myparties_status_open), R.color.stencil__blue));
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec(getString(R.string.party_planning__myparties_status_close));
        spec.setContent(R.id.partyplanning__order_list_close);
        spec.setIndicator(getTabIndicator(tabHost.getContext(), getString(R.string.party_planning__myparties_status_close), R.color.stencil__white));
        tabHost.addTab(spec);
        // The first tab added is the one selected, so its indicator starts blue and is remembered
        // as the one to turn white on the next change.
        tmpView = tabHost.getCurrentTabView();
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                TextView tv = (TextView) tmpView.findViewById(R.id.textView);
                tv.setTextColor(getResources().getColor(R.color.stencil__white));
                View view = tabHost.getCurrentTabView();
                tv = (TextView) view.findViewById(R.id.textView);
                tv.setTextColor(getResources().getColor(R.color.stencil__blue));
                tmpView = view;

                currantTab = tabId;
                // The open tab shows rows whose sincronized is 0, and the closed tab shows rows
                // whose value is exactly 1. Rows with any other value appear only in unfiltered
                // reads such as validateGuestEmptyCarts.
                if (tabId.equals(getString(R.string.party_planning__myparties_status_open))) {
                    carts = getCart(0);
                    orderAdapterOpen.addAll(carts);
                } else {
                    carts = getCart(1);
                    orderAdapterClose.addAll(carts);
                }
            }
        });

        mBtnCloseParty = (Button) view.findViewById(R.id.partyplanning__close_party);
        mBtnCloseParty.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                validatePartyClosing();
            }
        });

        mBtnCreateCart = (Button) view.findViewById(R.id.partyplanning__shop_now);
        mBtnCreateCart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                createCart();
            }
        });

        // A Party_Status argument of 3 hides both the close and shop buttons. onResume repeats
        // this check each time the fragment resumes.
        if (getArguments().getInt("Party_Status") == 3) {
            mBtnCloseParty.setVisibility(View.GONE);
            mBtnCreateCart.setVisibility(View.GONE);
        }

        // party total
        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(Double.parseDouble(partyTotal)));
        String priceValue = numberParts[0];
        String centsValue = numberParts[1];

        TextView price = (TextView) view.findViewById(R.id.stencil__view_listorder_price);
        TextView cents = (TextView) view.findViewById(R.id.stencil__view_listorder_price_cents);
        price.setText(getString(R.string.stencil__currency_symbol) + " " + priceValue);
        cents.setText(centsValue);

        // Must come before the request below, because obtainData fills mCorporateId and the
        // request carries that value as party.CorporateId.
        obtainData();

        // The request sent on entry uses closeParty false. Replies that carry an error, "Empty" or
        // "Created" still show dialogs, while "Shipped" and unknown statuses show nothing.
        if (Utils.hasSamplerOrder(getActivity())) {
            closeParty = false;
            Party party = new Party();
            party.PartyId = String.valueOf(partyId);
            party.CorporateId = mCorporateId;

            String data = gson.toJson(party);

            MessengerTask.execute(getActivity(), this, data, "PPSamplerOrderStatus");
        }
    }

    @Override
    public String getSectionId() {
        return "PartyOrdersTable";
    }

    /**
     * Runs the checks in order: every guest cart is closed, the closing date is valid by Utils,
     * and then the sampler order state. The first check that fails shows its dialog and stops. The
     * confirmation is shown directly only when sampler orders are off; otherwise proccessResponse
     * decides after the server replies.
     */
    private void validatePartyClosing() {
        if (!validateGuestEmptyCarts()) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                    1, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    getString(R.string.party_planning_closing_error_dialog_title),
                    getString(R.string.party_planning_closing_not_ready_dialog_message),
                    getString(android.R.string.ok), null, null
            );

            showDialogOnTop(dialog);

        } else if (!Utils.isValidPartyClosingDate(mPartyDate)) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                    1, MyAlertDialogFragment.ARG_DIALOG_ERROR, null,
                    getString(R.string.party_planning_closing_outdated_dialog_message),
                    getString(android.R.string.ok), null, null
            );

            showDialogOnTop(dialog);

        } else if (Utils.hasSamplerOrder(getActivity())) {
            // With closeParty true, a "Shipped" reply goes on to the confirmation dialog and an
            // unknown status shows the not-ready dialog.
            closeParty = true;

            Party party = new Party();
            party.PartyId = String.valueOf(partyId);
            party.CorporateId = mCorporateId;

            String data = gson.toJson(party);

            MessengerTask.execute(getActivity(), this, data, "PPSamplerOrderStatus");
        } else {
            showConfirmCloseParty();
        }
    }

    /**
     * Asks whether to close the party; confirming sends the close request (onPositiveClick).
     */
    private void showConfirmCloseParty() {
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(this,
                DIALOG_CONFIRM_CLOSE_PARTY,
                MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                getString(R.string.party_planning_close_party_title_dialog),
                getString(R.string.party_planning_close_party_message_dialog),
                getString(R.string.party_planning_close_party_dialog_confirm),
                getString(R.string.party_planning_close_party_dialog_cancel),
                null
        );
        showDialogOnTop(myAlertDialogFragment);
    }

    /**
     * Returns true only if every non-host cart of the party has bit 1 of "sincronized" set. An
     * empty list, or one with only a host cart, also gives true. All carts are checked, whatever
     * tab is showing.
     */
    private boolean validateGuestEmptyCarts() {
        boolean allClosed = true;

        for (Cart cart : getCart(FILTER_ALL)) {
            if (!cart.buyerType.equals("Host")){

                if (allClosed && (cart.syncronized & 1) > 0) {
                    allClosed = true;
                } else {
                    allClosed = false;
                }
            }
        }

        return allClosed;
    }

    private void createCart() {

        // Without a default catalog, an info dialog about downloading data is shown instead of the
        // cart dialog.
        Catalog catalog = getDefaultCatalog();
        if (catalog == null) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                    null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
            return;
        }

        String name = catalog.getContent().assetId;
        // Drops the last six characters of the asset id; for example, a ten-character id keeps its
        // first four. An id shorter than six characters throws StringIndexOutOfBoundsException.
        String catalogName = name.substring(0, name.length() - 6);
        String discriminator = getDiscriminators(catalogName);

        CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", 2);
        args.putString("buyerType", discriminator);
        args.putString("partyId", String.valueOf(partyId));
        args.putInt("partyStatus", 1);
        shopCartDialogFragment.setArguments(args);

        showDialogOnTop(shopCartDialogFragment);
        // The listener is attached after the dialog is shown. When the dialog asks for a refresh,
        // the carts of the current tab are loaded again, with a null currantTab counting as open.
        shopCartDialogFragment.setRefreshCartListContentListener(new DynamicCatalogListFragment.RefreshCartListContentListener() {
            @Override
            public void refreshCartList() {

                if (currantTab == null || currantTab.equals(getString(R.string.party_planning__myparties_status_open))) {
                    carts = getCart(0);
                    orderAdapterOpen.addAll(carts);
                } else {
                    carts = getCart(1);
                    orderAdapterClose.addAll(carts);
                }
            }
        });
    }

    /**
     * Returns the first catalog whose asset custom9 contains "default", or null when none matches,
     * including when the list is empty.
     */
    private Catalog getDefaultCatalog() {

        List<Catalog> catalogs = catalogsService.getCatalogs();

        Catalog catalog = null;

        for (Catalog catalog1 : catalogs) {
            if (catalog1.getAsset().custom9.contains("default")) {
                catalog = catalog1;
                break;
            }
        }
        return catalog;
    }

    /**
     * Merges the "|"-separated values of every discriminator row, keeps each value once in order
     * of first appearance, and ends every entry with "|". For example, rows "A|B" and "B|C" give
     * "A|B|C|": the second "B" is skipped because "|A|B|" already contains "|B|".
     */
    public String getDiscriminators(String catalogId) {

        StencilContentUri content = new StencilContentUri(getContext());
        Cursor cursor = getContext().getContentResolver().query(content.getProductDiscriminatorUri(), AuthenticatorServiceImpl.ProductsQueryDiscriminator.PROJECTION, null, null, null);

        String returnDiscriminator = "";
        while (cursor.moveToNext()) {
            String[] discriminators = cursor.getString(0).split("[|]");
            for (String discriminator : discriminators) {

                // The duplicate check matches whole "|"-delimited entries in the text built so far.
                if (("|" + returnDiscriminator).contains("|" + discriminator + "|")) {
                    continue;
                } else {
                    returnDiscriminator += discriminator + "|";
                }
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return returnDiscriminator;
    }


    /**
     * Reads the JSON in column 6 of PartyQuery.PROJECTION for this subscriber and party. If
     * several rows match, the last row's values remain; if none match, mPartyDate and mCorporateId
     * keep their earlier values. If the profile lookup throws, the query runs with an empty
     * subscriber id.
     */
    private void obtainData() {

        String subscriberId = "";
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "subscriber_id=? AND party_id=?";

        Cursor cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION, selection, new String[]{subscriberId, String.valueOf(partyId)}, null /* sort order */);

        while (cursor.moveToNext()) {
            PartyPojo partyData = gson.fromJson(cursor.getString(6), PartyPojo.class);
            mPartyDate = partyData.PartyDate;
            mCorporateId = partyData.CorporateId;

        }

        cursor.close();

    }

    /**
     * Opens CreatePartyFragment in content_frame on the back stack, so Back returns here. It
     * passes showSendHost false, which the action bar's edit button does not pass.
     */
    private void viewPartyDetail() {
        CreatePartyFragment newPartyFragment = new CreatePartyFragment();
        Bundle extra = new Bundle();
        extra.putBoolean("fromParty", true);
        extra.putString("partyId", String.valueOf(partyId));
        extra.putBoolean("showSendHost", false);

        newPartyFragment.setArguments(extra);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
                .replace(R.id.content_frame, newPartyFragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        orderAdapterOpen.notifyDataSetChanged();

        // getCart runs before the status test and, when it finds no rows, sets partyStatus to 2.
        // So for a party with no carts the second test always passes, and state 2 is written to
        // the parties row.
        if (getCart(WITHOUT_STATUS).size() == 0 && partyStatus != 3) {
            partyStatus = 2;
            updateStatusParty();
        }

        drawActionBar();

        if (currantTab == null || currantTab.equals(getString(R.string.party_planning__myparties_status_open))) {
            carts = getCart(0);
            orderAdapterOpen.addAll(carts);
        } else {
            carts = getCart(1);
            orderAdapterClose.addAll(carts);
        }

        if (getArguments().getInt("Party_Status") == 3) {
            mBtnCloseParty.setVisibility(View.GONE);
            mBtnCreateCart.setVisibility(View.GONE);
        }
    }

    /**
     * Writes state 2 to this party's row; partyStatus in memory is left unchanged.
     */
    private void updateStatusParty() {
        ContentValues valuesParty = new ContentValues();

        valuesParty.put("state", 2);

        getActivity().getContentResolver().update(contentUri.getPartiesUri(),
                valuesParty, "party_id=?", new String[]{String.valueOf(partyId)});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the checkout action that starts PartyClosingActivity; other
        // codes are ignored. With RESULT_OK, data must be non-null, because getBooleanExtra is
        // called on it.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                    partyClosed = data.getBooleanExtra("partyClosed", false);

                    // After a close, the status is read again from the parties table; otherwise
                    // the fragment goes back to the status it was opened with.
                    if (partyClosed) {
                        partyStatus = getPartyStatus();
                    } else {
                        partyStatus = getArguments().getInt("Party_Status");
                    }

                    drawActionBar();

                    // Once the party is closed, this screen is left by popping the back stack.
                    if (partyClosed) {
                        getFragmentManager().popBackStack();
                    }
                }
        }
    }

    /**
     * The branch is chosen from the Party_Status argument, not from the partyStatus field, so
     * changes to the field alone do not switch the bar's layout.
     */
    private void drawActionBar() {
        this.showActionBar(true);

        // Status 3 gets edit, checkout and back actions, and partyStatus is forced to 3 to match.
        if (getArguments().getInt("Party_Status") == 3) {
            partyStatus = 3;

            ActionBarCustomizationUtil
                    .makeActionBar(partyName, partyStatus, "", 0,
                            new OnClickListener() {
                                @Override
                                public void onClick(View view) { // edit
                                    CreatePartyFragment newPartyFragment = new CreatePartyFragment();
                                    Bundle extra = new Bundle();
                                    extra.putBoolean("fromParty", true);
                                    extra.putString("partyId", String.valueOf(partyId));
                                    newPartyFragment.setArguments(extra);

                                    FragmentManager fm = getActivity().getSupportFragmentManager();
                                    fm.beginTransaction()
                                            .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
                                            .replace(R.id.content_frame, newPartyFragment)
                                            .addToBackStack(null).commit();

                                }
                            }, getString(R.string.party_planning__checkout), 0, new OnClickListener() {
                                @Override
                                public void onClick(View view) { //close party
                                    // The result of this activity comes back to onActivityResult
                                    // under request code 1, where the partyClosed extra decides
                                    // what happens next.
                                    Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
                                    intent.putExtra("partyId", partyId);
                                    intent.putExtra("partyClosed", true);
                                    startActivityForResult(intent, 1);
                                }
                            }, getString(R.string.party_planning__back), 0, new OnClickListener() { //back
                                @Override
                                public void onClick(View view) {
                                    getFragmentManager().popBackStack();
                                }
                            }, "", null, getActivity());
        } else {
            // Any other status gets an options button that opens showPopup and a back button.
            ActionBarCustomizationUtil.makeActionBar(partyName, -1, "", 0,
                    null, "", R.drawable.ic_options,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPopup(v);
                        }
                    }, "", R.drawable.ic_previous, new OnClickListener() { // back
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            }, "", null, getActivity());
        }
    }

    public void showPopup(View v) {
        // The popup is themed through a ContextThemeWrapper, and its selections go to
        // onMenuItemClick on this fragment.
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.popupMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, v);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_party_detail_options, popup.getMenu());
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the three known items. The sampler order item is reported as handled
        // even when sampler orders are off and nothing happens.
        boolean isActionEvent = false;
        if (item.getItemId() == R.id.action_tasting_detail) {
            isActionEvent = true;
            viewPartyDetail();
        }
        else if (item.getItemId() == R.id.action_sampler_order) {
            isActionEvent = true;
            if (Utils.hasSamplerOrder(getActivity())) {
                samplerOrder();
            }
        }
        else if (item.getItemId() == R.id.action_invitations) {
            isActionEvent = true;
            viewInvitation();
        }
        
        return isActionEvent;
    }

    /**
     * Nothing is sent while the network is unreachable; an alert is shown instead.
     */
    private void closeParty() {
        if (DeviceConnection.networkReachable()) {
            sendCloseParty();
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                    0, MyAlertDialogFragment.ARG_DIALOG_ALERT,
                    null, getString(R.string.party_planning_closing_not_connection_dialog_message),
                    getString(android.R.string.ok), null, null
            );

            showDialogOnTop(dialog);
        }
    }

    private void sendCloseParty() {
        MessengerTask.execute(getActivity(), this, getCloseParty(), "PPCloseParty");
    }

    /**
     * Builds the "PPCloseParty" body with the keys CorporateId, PartyId and HostId from
     * partyExtraData. A JSONException is only printed, and whatever was put before it is still
     * returned.
     */
    private String getCloseParty() {
        PartyPojo data = gson.fromJson(partyExtraData, PartyPojo.class);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CorporateId", data.CorporateId);
            jsonObject.put("PartyId", data.PartyId);
            jsonObject.put("HostId", data.Host.MemberId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void samplerOrder() {
        if (DeviceConnection.networkReachable()) {
            createSamplerOrder();
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                    0, MyAlertDialogFragment.ARG_DIALOG_ALERT,
                    null, getString(R.string.party_planning_closing_not_connection_dialog_message),
                    getString(android.R.string.ok), null, null
            );

            showDialogOnTop(dialog);
        }
    }

    private void viewInvitation() {
        if (DeviceConnection.networkReachable()) {

            InvitationFragment  invitationFragment = InvitationFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("partyId", String.valueOf(partyId));
            invitationFragment.setArguments(args);

            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
                    .replace(R.id.content_frame, invitationFragment)
                    .addToBackStack(null).commit();

        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                    0, MyAlertDialogFragment.ARG_DIALOG_ALERT,
                    null, getString(R.string.party_planning_closing_not_connection_dialog_message),
                    getString(android.R.string.ok), null, null
            );

            showDialogOnTop(dialog);
        }
    }

    /**
     * Returns column 3 of PartyQuery.PROJECTION from the first matching party row, or 0 when no
     * row matches.
     */
    private int getPartyStatus() {
        int partyStatus = 0;
        String selection = "party_id=?";

        Cursor cursor = getActivity().getContentResolver().query(contentUri.getPartiesUri(), PartyQuery.PROJECTION, selection, new String[]{String.valueOf(partyId)}, null);
        if (null != cursor && cursor.moveToNext()) {
            partyStatus = cursor.getInt(3);
            cursor.close();
        }

        return partyStatus;
    }

    /**
     * A filter of -1 returns all of this subscriber's carts for the party; any other value returns
     * only rows whose sincronized equals it. Results are sorted host cart first, then by name. As
     * a side effect, partyStatus may be set to 2 (see readyToClose).
     */
    private List<Cart> getCart(int filter) {

        String subscriberId = "";

        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;

        } catch (LeapException e) {
            e.printStackTrace();
        }

        String selection;
        String[] selectionArgs;

        if (filter == -1) {
            selection = "buyer=? AND party_id=?";
            selectionArgs = new String[]{subscriberId, String.valueOf(partyId)};
        } else {
            selection = "buyer=? AND party_id=? AND sincronized=?";
            selectionArgs = new String[]{subscriberId, String.valueOf(partyId), String.valueOf(filter)};
        }

        ContentUriCarts content = new ContentUriCarts(getActivity());
        List<Cart> list = new ArrayList<Cart>();
        // The projection and the sort string refer to the same carts table; the getters below
        // depend on the column order in CartsQuery.PROJECTION.
        Cursor cursor = content.query(CartsQuery.PROJECTION, selection, selectionArgs, "is_host DESC, name ASC");
        if (cursor != null) {
            // Stays true only while every row has bit 1 of sincronized set: values 1 and 3 keep
            // it, 0 and 2 clear it. A query with no rows also leaves it true, which sets
            // partyStatus to 2. Nothing here ever lowers partyStatus.
            boolean readyToClose = true;
            while (cursor.moveToNext()) {
                Cart cart = new Cart();

                // Every index follows CartsQuery.PROJECTION; reordering that projection changes
                // what each field receives.
                cart.id = cursor.getLong(1);
                // Keeps the text before the first "-", trimmed, so "Cart A - guest" becomes "Cart
                // A".
                cart.name = cursor.getString(3).split("-")[0].trim();
                cart.type = cursor.getString(6);
                cart.total = cursor.getString(4);
                cart.syncronized = cursor.getInt(7);
                cart.credit = cursor.getString(8);
                cart.extraData = cursor.getString(9);
                cart.isRemote = cursor.getInt(13);
                // Each cart causes one payments query and one items query, so loading time grows
                // with the number of carts.
                cart.pendingPayment = getPayments(cart.id);
                cart.items = getItems(cart.id);

                // Column 11 equal to 1 marks the host cart. The label "Host" is what
                // validateGuestEmptyCarts and the adapter check for.
                if(cursor.getInt(11) == 1) {
                    cart.buyerType = "Host";
                } else {
                    cart.buyerType = cursor.getString(5);
                }
                list.add(cart);

                if (readyToClose && (cart.syncronized & 1) > 0) {
                    readyToClose = true;
                } else {
                    readyToClose = false;
                }
            }
            if (readyToClose){
                partyStatus = 2;
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Sums the payment amounts for one cart with raw SQL on the provider's database. The cast
     * needs the provider for this authority to be a StencilProvider in this process, because
     * getLocalContentProvider returns null for a provider that is not local.
     */
    private double getPayments(long cartId) {
        double payments = 0d;

        ContentProviderClient contentProviderClient = getActivity().getContentResolver().acquireContentProviderClient(getString(R.string.PROVIDER_AUTORITY));

        StencilProvider provider = (StencilProvider) contentProviderClient.getLocalContentProvider();

        SQLiteDatabase dbHandle = provider.getOpenHelper().getReadableDatabase();

        String sql = "SELECT SUM(payments.amount ) FROM payments " +
                "WHERE payments.cart_id =?";
        Cursor cursor = dbHandle.rawQuery(sql, new String[]{String.valueOf(cartId)});

        if (null != cursor && cursor.moveToNext()) {
            // SUM over no matching rows gives NULL, and getDouble reads that as 0.0, so a cart
            // without payments gives 0.
            payments = cursor.getDouble(0);
            cursor.close();
        }
        // The client is released after the read so the provider reference is not held.
        contentProviderClient.release();

        return payments;
    }

    /**
     * Builds one CartItem per item row of the cart, with columns mapped by
     * CartItemsQuery.PROJECTION. basePrice is the text of the stored double, so 4.5 becomes "4.5".
     */
    private List<Object> getItems(long cartId) {
        List<Object> items = new ArrayList<Object>();
        String selection = "cart_id=?";

        Cursor cursor = getActivity().getContentResolver().query(contentUri.getCartItemsUri(),
                CartItemsQuery.PROJECTION, selection, new String[]{String.valueOf(cartId)}, null);

        while (cursor.moveToNext()) {
            CartItem item = new CartItem();

            item.cartId = cursor.getLong(0);
            item.sku = cursor.getString(5);
            item.name = cursor.getString(1);
            item.basePrice = String.valueOf(cursor.getDouble(4));
            item.quantity = cursor.getInt(2);
            item.BkOdrQty = cursor.getInt(8);

            items.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Adds up the quantity column (index 2) across the cart's item rows, so rows with quantities 2
     * and 3 give 5. It runs on every bind and every tap, so the count always reflects the table.
     */
    private int getCountItem(long cartId) {

        String selection = "cart_id=?";

        Cursor cursor = getActivity().getContentResolver().query(contentUri.getCartItemsUri(),
                CartItemsQuery.PROJECTION, selection, new String[]{String.valueOf(cartId)}, null);
        int count = 0;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                count = count + cursor.getInt(2);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    @Override
    public void onResponse(View parentView,
                           OrderTrackingResponse response) {
        // Tracking results go to the helper, which gets this fragment as the listener for
        // tracking-number links.
        mOrderTrackingHelper.onResponse(parentView, response, this);
    }

    @Override
    public void onClick(String url) {
        // The floating tracking view is closed before the link opens in ViewerActivity, with the
        // URL as the intent data.
        mOrderTrackingHelper.closeFloatingView();
        Intent intent = new Intent(getActivity(), ViewerActivity.class);
        Uri path = Uri.parse(url);
        intent.setData(path);
        startActivity(intent);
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
     * Routes replies by message type; any other type is ignored.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        if ("PPSamplerOrderStatus".equals(messageType)) {
            proccessResponse(gson.fromJson(msg, SamplerOrder.class));
        } else if ("PPCloseParty".equals(messageType)) {
            proccessCloseParty(gson.fromJson(msg, ClosePartyResponse.class));
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
        // A failed close request gets the close-problem message; every other failed request gets
        // the no-connection message.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                0, MyAlertDialogFragment.ARG_DIALOG_ALERT,
                null, "PPCloseParty".equals(messageType)
                        ? getString(R.string.party_planning_close_party_message_problem_close)
                        : getString(R.string.party_planning_closing_not_connection_dialog_message),
                getString(android.R.string.ok), null, null
        );

        showDialogOnTop(dialog);
    }

    /**
     * Decides the next step from a sampler order status reply, using closeParty to tell a close
     * attempt from the check made on entry.
     */
    private void proccessResponse(SamplerOrder samplerOrder) {

        // A non-null Error with a non-empty code shows the server's error. A null Error, or one
        // with an empty code, goes on to the status checks.
        if (!(samplerOrder.Error == null || samplerOrder.Error.ErrorCode.equals(""))) {
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(samplerOrder.Error, errorTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);

        } else if (samplerOrder.SamplerStatus.equals("Empty")) {
            String title = getString(R.string.party_planning_created_order_sample_dialog_title);
            String message = getString(R.string.party_planning_created_order_sample_dialog_message);

            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_CREATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message,
                    getString(R.string.proceed), getString(R.string.maybe_later), null);

            showDialogOnTop(dialog);

        } else if (samplerOrder.SamplerStatus.equals("Created")) {

            // The negative button uses id 6, which onNegativeClick turns into opening the sampler
            // order activity.
            MyAlertDialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_UPDATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL, null,
                    getString(R.string.party_planning_closing_sampler_order_not_shipped_dialog_message), getString(R.string.party_planning_already_created_sampler_order_button),
                    getString(R.string.party_planning_created_sampler_order_button), null
            );

            dialog.toggleOrientation(1);

            showDialogOnTop(dialog);
        } else if (samplerOrder.SamplerStatus.equals("Shipped")) {
            // A shipped sampler order lets the close continue to confirmation only during a close
            // attempt.
            if (closeParty) {
                showConfirmCloseParty();
            }
        } else if (closeParty) {
            // An unknown status during a close shows the not-ready message under id 4, so the
            // positive button opens the sampler order activity.
            String title = getString(R.string.party_planning_closing_error_dialog_title);
            String message = getString(R.string.party_planning_closing_not_ready_dialog_message);

            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_CREATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message,
                    getString(R.string.proceed), getString(R.string.maybe_later), null);

            showDialogOnTop(dialog);
        }
    }

    private void proccessCloseParty(ClosePartyResponse response) {
        // Same error test as proccessResponse. The status "closed" is compared without regard to
        // case.
        if (!(response.Error == null || response.Error.ErrorCode.isEmpty())) {
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            MyAlertDialogFragment stencilDialogFragment = MyAlertDialogFragment.newInstance(response.Error, errorTitle, getString(R.string.stencil__ok));
            showDialogOnTop(stencilDialogFragment);

        } else if (response.PartyStatus.equalsIgnoreCase("closed")) {
            // Writes state 3 locally, tells the service about the change with value 3, and shows a
            // success dialog with id 2, which onNegativeClick handles by popping the back stack.
            updateCloseParty();

            this.partyPlanningService.notifyChangeData(3);
            String title = getString(R.string.party_planning_close_party);
            String message = getString(R.string.party_planning_close_party_message_close);
            MyAlertDialogFragment stencilDialogFragment = MyAlertDialogFragment.newInstance(this, DIALOG_CLOSE_PARTY,
                    MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, title, message, getString(R.string.stencil__ok), null, null
            );

            showDialogOnTop(stencilDialogFragment);

        } else {
            String title = getString(R.string.party_planning_close_party);
            String message = getString(R.string.party_planning_close_party_message_problem_close);
            MyAlertDialogFragment stencilDialogFragment = MyAlertDialogFragment.newInstance(this, 0,
                    MyAlertDialogFragment.ARG_DIALOG_ERROR, title, message, getString(R.string.stencil__ok), null, null
            );

            showDialogOnTop(stencilDialogFragment);
        }
    }

    private void updateCloseParty() {
        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues valuesParty = new ContentValues();

        valuesParty.put("state", 3);

        getActivity().getContentResolver().update(content.getPartiesUri(),
                valuesParty, "party_id=?", new String[]{String.valueOf(partyId)});
    }

    @Override
    public void onPositiveClick(int id) {
        // Id 4 opens the sampler order activity, id 3 starts closeParty, and id 5 deletes the cart
        // stored by deleteCart.
        if (id == DIALOG_CREATE_SAMPLE_ORDER) {
            createSamplerOrder();

        } else if (id == DIALOG_CONFIRM_CLOSE_PARTY) {
            closeParty();


        } else if (id == DIALOG_DELETE_ORDER) {
            String where = "cart_id=?";

            ContentUriCarts content = new ContentUriCarts(getActivity());
            // The cart's items are deleted first, then the cart row, both matched by the id saved
            // in deleteCartId.
            getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[]{deleteCartId});
            content.delete(where, new String[]{deleteCartId});

            String detailActionParams = ";action=delete;";
            ttaService.sendLog("UseFeature", "List",
                    "0", detailActionParams,
                    "", "");

            isDelete = false;

            // Removes the row at the position saved from the long-pressed bind, then refreshes
            // both adapters, because which one shows carts is not tracked here.
            carts.remove(deleteCartPosition);

            orderAdapterOpen.notifyDataSetChanged();
            orderAdapterClose.notifyDataSetChanged();

            // When the list is empty after the delete and the status is not 3, state 2 is written
            // to the party row.
            if (carts.size() == 0 && partyStatus != 3) {
                updateStatusParty();
            }

        }
    }

    /**
     * Id of the cart waiting for delete confirmation, set in deleteCart and used in
     * onPositiveClick.
     */
    private String deleteCartId;

    @Override
    public void onNegativeClick(int id) {
        // Id 6 opens the sampler order activity, id 2 leaves this screen, and id 5 clears isDelete
        // so row taps open carts again.
        if (id == DIALOG_UPDATE_SAMPLE_ORDER) {
            createSamplerOrder();
        } else if (id == DIALOG_CLOSE_PARTY) {
            getFragmentManager().popBackStack();
        } else if (id == DIALOG_DELETE_ORDER) {
            isDelete = false;
        }
    }

    @Override
    public void onHelpClick(int id) {

    }

    private void createSamplerOrder() {
        // Started without a request code, so nothing comes back to onActivityResult from this
        // activity.
        Intent intent = new Intent(getActivity(), PartySamplerOrderActivity.class);

        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_PARTY_ID, partyId);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Binds Cart rows from the list it holds. Row taps open OrderItemFragment and long presses
     * start the delete dialog.
     */
    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyViewHolder> {

        private List<Cart> ordersList;

        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView name;
            TextView amount;
            TextView price;
            TextView cents;
            TextView trackOrder;
            LinearLayout layout;
            BuyerTypeView type;
            LinearLayout container;

            public MyViewHolder(View view) {
                super(view);
                layout = (LinearLayout) view.findViewById(R.id.linear_total);
                name = (TextView) view.findViewById(R.id.stencil__view_listorder_name);
                amount = (TextView) view.findViewById(R.id.stencil__view_listorder_amount);
                price = (TextView) view.findViewById(R.id.stencil__view_listorder_price);
                cents = (TextView) view.findViewById(R.id.stencil__view_listorder_price_cents);
                trackOrder = (TextView) view.findViewById(R.id.party_cart_expandable_track);
                type = (BuyerTypeView) view.findViewById(R.id.stencil__view_listorder_type);
                container  = (LinearLayout)view.findViewById(R.id.item_linear_container);
            }
        }


        public OrderAdapter(List<Cart> ordersList) {
            this.ordersList = ordersList;
        }

        /**
         * Clears the list object it held before taking the new one, so any other holder of that
         * same object sees it emptied.
         */
        public void addAll(List<Cart> ordersList) {
            this.ordersList.clear();
            this.ordersList = ordersList;
            notifyDataSetChanged();
        }

        @Override
        public OrderAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.stencil__activity_view_listorder_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(OrderAdapter.MyViewHolder holder, final int position) {
            final Cart cartItem = ordersList.get(position);

            // Only the host cart shows a buyer-type badge.
            if (cartItem.buyerType.equals("Host")) {
                holder.type.setBuyerType("Host");
                holder.type.setVisibility(View.VISIBLE);
            } else {
                holder.type.setVisibility(View.GONE);
            }

            // The track link appears only when sincronized is exactly 1. INVISIBLE keeps its
            // space, so rows stay aligned either way.
            if (cartItem.syncronized == 1) {
                holder.trackOrder.setVisibility(View.VISIBLE);
            } else {
                holder.trackOrder.setVisibility(View.INVISIBLE);
            }

            holder.trackOrder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOrderTrackingHelper.onTrack(v, cartItem, PartyCartsOrderFragment.this);
                }
            });

            // The cart total string is split as stored, without the parse step used for the party
            // total.
            String[] numberParts = NumberUtils.getDecimalNumberParts(cartItem.total);
            final String priceValue = numberParts[0];
            final String centsValue = numberParts[1];

            int count = getCountItem(cartItem.id);
            String countLab = getString(R.string.stencil__catalog_list_item, String.valueOf(count));
            holder.amount.setText(countLab);

            holder.name.setText(cartItem.name);

            // The HIDE_PRICE resource hides the price block and moves the item count to the right.
            if (hidePriceCatalog) {
                holder.layout.setVisibility(View.GONE);
                holder.amount.setGravity(Gravity.RIGHT);
            } else {
                holder.layout.setVisibility(View.VISIBLE);
                holder.amount.setGravity(Gravity.LEFT);
                String priceLab = getString(R.string.stencil__currency_symbol) + " " + priceValue;
                holder.price.setText(priceLab);
                holder.cents.setText(centsValue);
            }


            holder.container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Counts the items again at tap time so the argument matches the current
                    // table.
                    int count = getCountItem(cartItem.id);
                    OrderItemFragment orderItemFragment = new OrderItemFragment();
                    Bundle args = new Bundle();
                    args.putLong(EXTRA_CART_ID, cartItem.id);
                    args.putString(EXTRA_CART_NAME, cartItem.name);
                    args.putString(EXTRA_CART_TOTAL, cartItem.total);
                    args.putInt(EXTRA_CART_TOTAL_ITEMS, count);
                    args.putBoolean(EXTRA_FROM_CATALOGS, false);
                    args.putInt(EXTRA_REMOTECART, cartItem.isRemote);
                    args.putInt(EXTRA_SYNCRONIZED, cartItem.syncronized);
                    args.putLong(EXTRA_PARTY_ID, partyId);

                    orderItemFragment.setArguments(args);

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // onLongClick returns false, so a long press is not consumed and a click can
                    // follow it. This guard stops the cart from opening over the delete dialog.
                    // The fragment is added with the tag "order", not used as a replacement.
                    if (!isDelete) {
                        fm.beginTransaction()
                                .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
                                .add(R.id.content_frame, orderItemFragment, "order")
                                .addToBackStack(null).commit();
                    }

                }
            });

            // Only carts with "sincronized" other than 1 can be deleted. isDelete is set only for
            // those.
            holder.container.setOnLongClickListener(new OnLongClickListener() {
                // Only carts whose sincronized is not 1 can start the delete flow; the return
                // value lets the click still be delivered.
                @Override
                public boolean onLongClick(View view) {
                    if (cartItem.syncronized != 1) {
                        isDelete = true;
                        deleteCart(String.valueOf(cartItem.id), position);
                    }

                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return ordersList.size();
        }
    }

    /**
     * Stores the cart id and row position in fields so onPositiveClick can find them when the
     * delete dialog is confirmed.
     */
    private void deleteCart(String cartId, int position) {
        this.deleteCartId = cartId;
        this.deleteCartPosition = position;
        String title = null;
        String message = getString(R.string.stencil__catalog_delete_order);
        String positiveButton = getString(android.R.string.yes);
        String negativeButton = getString(android.R.string.no);

        DialogFragment dialog = MyAlertDialogFragment.newInstance(
                this, DIALOG_DELETE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message, positiveButton, negativeButton, null
        );

        showDialogOnTop(dialog);
    }

    private View getTabIndicator(Context context, String title, int colorText) {


        // Inflates the tab_layout view with no parent, then sets the label, its color resource and
        // a text size of 16sp.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        tv.setTextColor(getResources().getColor(colorText));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return view;
    }
}
