/*
 * Shows one party's carts in an expandable list split between an open tab and a closed tab, along
 * with the party total and the summed rewards. It also drives party closing, host cart closing,
 * guest checkout and sampler orders. Carts, payments and items are read from the local content
 * provider on every load, and each load also updates partyStatus and totalReward as side effects.
 * Server work goes through MessengerTask under a message type tag, and replies come back to
 * onResponse, which routes them by that tag. The closeParty and closeHostCart flags record which
 * closing path started a request, so the asynchronous sampler status reply can resume that path.
 */
package com.nordenia.partyplanning.ui;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.nordenia.invitation.InvitationFragment;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Party;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.responses.ClosePartyResponse;
import com.nordenia.partyplanning.core.entity.responses.OrderTrackingResponse;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.partyplanning.core.task.OrderTrackingTaskListener;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.partyplanning.ui.adapter.ExpandableListAdapter;
import com.nordenia.partyplanning.ui.adapter.OrderTrackingAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorServiceImpl;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.provider.StencilProvider;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CreateCartDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the list adapter's checkout, tracking and dialog callbacks, the order
 * tracking task, the alert dialogs, the options popup menu and spinner selection, so all of these
 * events land in this one instance and share its fields.
 */
public class PartyCartsExpandableFragment extends BaseFragment implements AdapterView.OnItemSelectedListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener, OrderTrackingTaskListener,
        OrderTrackingAdapter.OnTrackNumberListener, ExpandableListAdapter.OnCheckoutListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Carts last loaded for display; onResume and the cart creation refresh replace it, while a
     * tab switch builds its adapter from a separate list and leaves this field as it was.
     */
    List<Cart> carts;
    @Inject
    private CatalogsService catalogsService;
    @Inject
    private CommonsService commonModuleManager;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    private long partyId;
    private String partyName;
    /**
     * Tag of the selected tab, which is the localized open or close status label; onResume
     * compares it with the open label to pick filter 0 or 1.
     */
    private String currantTab;
    private String partyExtraData;
    private TextView totalPendingPaymentText;
    private TextView totalText;
    private TabHost tabHost;
    /**
     * Indicator view of the previously selected tab, kept so the tab listener can reset its text
     * to white before painting the newly selected one blue.
     */
    private View tmpView;
    /**
     * closeParty and closeHostCart mark which closing path is in progress. They are set before
     * validatePartyClosing and read again in proccessResponse when the sampler status reply
     * arrives, so they must keep their values until that reply is handled.
     */
    private boolean closeParty;
    private boolean closeHostCart;
    /**
     * Party date and corporate id taken from the stored party JSON by obtainData; the date gates
     * closing and the corporate id goes into sampler status requests.
     */
    private String mPartyDate;
    private String mCorporateId;
    private StencilContentUri stencilContent;
    private Button mBtnCloseParty;
    private Button mBtnAddCart;
    private ExpandableListView expandableListView;
    private ExpandableListAdapter adapter;
    /**
     * Party readiness as used here: 2 when every cart carries the synchronized bit, 1 when some
     * cart lacks it, and 3 when the Party_Status argument is 3, the value updateCloseParty writes
     * once the server reports the party closed. It stays 0 only if nothing has set it yet or the
     * argument passed to onActivityResult's fallback is 0, and samplerOrder treats 0 as
     * unsynchronized.
     */
    private int partyStatus;
    /**
     * Running sum of reward quantity times price. Every getCarts call adds to it and only
     * onViewCreated resets it, so it is read for display right after the first two loads.
     */
    private double totalReward;
    private OrderTrackingHelper mOrderTrackingHelper;
    private TableFixHeaders tableFixHeaders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.party__card_expandable_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must exist before obtainData, which queries the parties URI through it.
        stencilContent = new StencilContentUri(getActivity());
        mOrderTrackingHelper = new OrderTrackingHelper(getActivity(), commonModuleManager.getSettings());

        // The argument bundle must carry Party_ID, Party_Name, Party_ExtraData, Party_Total and
        // Party_Status. Party_Total has to parse as a double further down, so a missing or
        // non-numeric value throws there.
        partyId = getArguments().getLong("Party_ID");
        partyName = getArguments().getString("Party_Name");
        partyExtraData = getArguments().getString("Party_ExtraData");
        String partyTotal = getArguments().getString("Party_Total");
        String partyReward = getArguments().getString("Party_Rewards");
        totalReward = 0;

        // Runs after partyId is read, because the party query filters on it.
        obtainData();
        // The adapter starts with an empty list; onResume then loads the selected tab's carts and
        // refreshes this adapter.
        carts = new ArrayList<Cart>();
        expandableListView = (ExpandableListView) view.findViewById(R.id.party__card_expandable_list);
        // The host activity must be a BaseFragmentActivity, or this cast throws
        // ClassCastException.
        adapter = new ExpandableListAdapter((BaseFragmentActivity) getActivity(), carts);
        adapter.setListener(this);
        expandableListView.setAdapter(adapter);
        totalPendingPaymentText = (TextView) view.findViewById(R.id.total_pending_payment_text);
        totalText = (TextView) view.findViewById(R.id.total_text);
        tabHost = (TabHost) view.findViewById(R.id.tabHost);
        tabHost.setup();

        // Each tab's tag is its localized label, and the tab change listener compares the incoming
        // tag with the open label to choose filter 0 or 1.
        TabHost.TabSpec spec1 = tabHost.newTabSpec(getString(R.string.party_planning__myparties_status_open));
        spec1.setContent(R.id.partyplanning__view_list_party_open);
        spec1.setIndicator(PartyPartiesOrdersFragment.getTabIndicator(tabHost.getContext(), getString(R.string.party_planning__myparties_status_open), R.color.stencil__blue));
        tabHost.addTab(spec1);
        TabHost.TabSpec spec2 = tabHost.newTabSpec(getString(R.string.party_planning__myparties_status_close));
        spec2.setContent(R.id.partyplanning__view_list_party_close);
        spec2.setIndicator(PartyPartiesOrdersFragment.getTabIndicator(tabHost.getContext(),
                getString(R.string.party_planning__myparties_status_close), R.color.stencil__white));
        tabHost.addTab(spec2);
        currantTab = getString(R.string.party_planning__myparties_status_open);
        // The open tab is selected first, so its indicator is the first one the listener resets.
        tmpView = tabHost.getCurrentTabView();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Resets the old indicator's text to white, colors the new one blue, then
                // remembers the new one for the next change.
                TextView tv = (TextView) tmpView.findViewById(R.id.textView);
                tv.setTextColor(getResources().getColor(R.color.stencil__white));
                View view = tabHost.getCurrentTabView();
                tv = (TextView) view.findViewById(R.id.textView);
                tv.setTextColor(getResources().getColor(R.color.stencil__blue));
                tmpView = view;
                currantTab = tabId;
                // Any tag other than the open label is treated as the closed tab.
                if (tabId.equals(getString(R.string.party_planning__myparties_status_open))) {
                    Log.w("tabs", "tab1");
                    selectTab(0);
                } else {
                    Log.w("tabs", "tab2");
                    selectTab(1);
                }
            }
        });

        mBtnCloseParty = (Button) view.findViewById(R.id.partyplanning__close_party);
        mBtnCloseParty.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Party closing path: the host cart flag is cleared so a pending sampler status
                // reply resumes only the party closing branch.
                closeHostCart = false;
                closeParty = true;
                validatePartyClosing();
            }
        });

        mBtnAddCart = (Button) view.findViewById(R.id.partyplanning__add_cart);
        mBtnAddCart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                createCart();
            }
        });

        // Status 3 is the closed state, so a closed party offers neither closing nor new carts.
        if (getArguments().getInt("Party_Status") == 3) {
            mBtnCloseParty.setVisibility(View.GONE);
            mBtnAddCart.setVisibility(View.GONE);
        }

        TextView price = (TextView) view.findViewById(R.id.stencil__collected_price);
        TextView cents = (TextView) view.findViewById(R.id.stencil__collected_price_cents);
        // The total is round-tripped through double before it is split into whole and fractional
        // display parts, so "12" is passed on as "12.0".
        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(Double.parseDouble(partyTotal)));
        String intValue = numberParts[0];
        String decValue = numberParts[1];

        price.setText(getString(R.string.stencil__currency_symbol) + " " + intValue);
        cents.setText(decValue);

        TextView intRew = (TextView) view.findViewById(R.id.stencil__view_listorder_price);
        TextView decRew = (TextView) view.findViewById(R.id.stencil__view_listorder_price_cents);
        // Loading the open and the closed carts sums their rewards into totalReward.
        getCarts(0);
        getCarts(1);
        // totalReward is complete at this point because both loads above run synchronously.
        numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalReward));
        intValue = numberParts[0];
        decValue = numberParts[1];

        intRew.setText(getString(R.string.stencil__currency_symbol) + " " + intValue);
        decRew.setText(decValue);

        // With the sampler feature on, the status is checked straight away with both closing flags
        // false. As a result, only an error, Empty or Created reply shows a dialog, and Shipped or
        // any other reply does nothing.
        if (Utils.hasSamplerOrder(getActivity())) {
            closeParty = false;
            Party party = new Party();
            party.PartyId = String.valueOf(partyId);
            party.CorporateId = mCorporateId;
            final String json = gson.toJson(party);
            MessengerTask.execute(getActivity(), this, json, "PPSamplerOrderStatus");
        }
        closeHostCart = false;
    }

    /**
     * Builds a new adapter for the chosen filter instead of refreshing the current one. The loaded
     * list is not stored in carts, and loading open carts can set partyStatus to 2, while loading
     * closed carts never changes it.
     */
    private void selectTab(int filterOrder) {
        List<Cart> cards = getCarts(filterOrder);
        adapter = new ExpandableListAdapter((BaseFragmentActivity) getActivity(), cards);
        adapter.setListener(this);
        expandableListView.setAdapter(adapter);

    }

    /**
     * Checks run in order, and the first failure shows an error dialog with id 1, which no click
     * handler acts on. Party closing needs partyStatus 2, because the else-if only reaches the
     * date check for a host cart or a ready party. Both paths need a valid closing date in
     * mPartyDate.
     */
    private void validatePartyClosing() {
        if (closeParty && partyStatus != 2) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    getString(R.string.party_planning_closing_error_dialog_title),
                    getString(R.string.party_planning_closing_not_ready_dialog_message), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
            return;
        } else if (!Utils.isValidPartyClosingDate(mPartyDate)) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    getString(R.string.party_planning_closing_error_dialog_title),
                    getString(R.string.party_planning_closing_outdated_dialog_message), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
            return;
        }

        // With sampler orders enabled the closing flow continues in proccessResponse, after the
        // sampler order status reply. Otherwise it continues here directly.
        if (Utils.hasSamplerOrder(getActivity())) {
            Party party = new Party();
            party.PartyId = String.valueOf(partyId);
            party.CorporateId = mCorporateId;
            final String json = gson.toJson(party);
            MessengerTask.execute(getActivity(), this, json, "PPSamplerOrderStatus");
        } else if (closeParty) {
            showConfirmCloseParty();
        } else if (closeHostCart) {
            closeHostCart();
        }
    }

    /**
     * Asks whether to close the party; confirming sends the close request (onPositiveClick).
     */
    private void showConfirmCloseParty() {
        String title = getString(R.string.party_planning_close_party_title_dialog);
        String message = getString(R.string.party_planning_close_party_message_dialog);
        // Id 5 routes the confirm button to closeParty(); cancel does nothing because
        // onNegativeClick only acts on id 6.
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(this,
                DIALOG_CONFIRM_CLOSE_PARTY, MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message,
                getString(R.string.party_planning_close_party_dialog_confirm),
                getString(R.string.party_planning_close_party_dialog_cancel), null);
        showDialogOnTop(myAlertDialogFragment);
    }

    /**
     * Host cart closing requires that rewards exist and that the donations catalog has at least
     * one product, each only when its resource flag demands it. Otherwise the user is asked to
     * download data. When both are satisfied, closing continues in PartyClosingActivity, whose
     * result returns to onActivityResult under request code 1.
     */
    private void closeHostCart() {
        boolean isRewardsRequired = getResources().getBoolean(R.bool.PP_REWARDS_REQUIRED);
        boolean hasRewards = commonModuleManager.hasRewards();

        boolean isDonationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
        String donationCatId = catalogsService.getDonationsCatalogId();
        boolean hasDonations = containsProductInCatalog(donationCatId);

        if ((isRewardsRequired && !hasRewards) || (isDonationsRequired && !hasDonations)) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                    null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else {
            // Tells the closing screen whether the party is already in the closed state 3.
            boolean partyClosed = getArguments().getInt("Party_Status") == 3;
            Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
            intent.putExtra("partyId", partyId);
            intent.putExtra("partyClosed", partyClosed);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Closing needs the server, so without a reachable network only an info dialog is shown and
     * nothing is sent.
     */
    private void closeParty() {
        if (DeviceConnection.networkReachable()) {
            sendCloseParty();
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                    getString(R.string.party_planning_closing_not_connection_dialog_message), getString(android.R.string.ok),
                    null, null);
            showDialogOnTop(dialog);
        }
    }

    private void sendCloseParty() {
        // The reply comes back through onResponse tagged "PPCloseParty" and is handled by
        // proccessCloseParty, or it arrives at onError and is shown as a toast.
        MessengerTask.execute(getActivity(), this, getCloseParty(), "PPCloseParty");
    }

    /**
     * Builds the close request body from the party JSON passed in Party_ExtraData, for example
     * {"CorporateId":"C1","PartyId":"P1","HostId":"H1"}. If a put fails, the exception is only
     * printed and the object keeps the fields added before it.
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

    private void createCart() {
        // Without a catalog marked default no cart can be created, so the user is asked to
        // download data instead.
        Catalog catalog = getDefaultCatalog();
        if (catalog == null) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                    null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
            return;
        }

        String name = catalog.getContent().assetId;
        // Drops the last six characters of the asset id: a 10-character id keeps its first 4, and
        // an id shorter than 6 throws StringIndexOutOfBoundsException.
        String catalogName = name.substring(0, name.length() - 6);
        // The buyer type handed to the dialog is the "|"-terminated discriminator list built by
        // getDiscriminators.
        String discriminator = getDiscriminators(catalogName);

        CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", 2);
        args.putString("buyerType", discriminator);
        args.putString("partyId", String.valueOf(partyId));
        args.putInt("partyStatus", 1);
        shopCartDialogFragment.setArguments(args);
        showDialogOnTop(shopCartDialogFragment);
        // Once the dialog reports a new cart, open carts (filter 0) are reloaded into whichever
        // adapter is current at that moment.
        shopCartDialogFragment.setRefreshCartListContentListener(new DynamicCatalogListFragment.RefreshCartListContentListener() {
            @Override
            public void refreshCartList() {
                carts = getCarts(0);
                adapter.refreshCarts(carts);

            }
        });
        // Switches to the open tab, which is the list the refresh listener reloads.
        tabHost.setCurrentTab(0);
    }

    /**
     * Returns the first catalog, in the order getCatalogs gives them, whose asset custom9 contains
     * "default", or null when none does.
     */
    private Catalog getDefaultCatalog() {
        List<Catalog> catalogs = catalogsService.getCatalogs();
        for (Catalog catalog : catalogs) {
            if (catalog.getAsset().custom9.contains("default")) {
                return catalog;
            }
        }
        return null;
    }

    /**
     * Merges the "|"-separated values in the first column of every row into one list without
     * duplicates, each entry followed by "|". Rows "A|B" and "B|C" give "A|", then "A|B|". "B" is
     * skipped because "|A|B|" already contains "|B|", and "C" makes "A|B|C|". Prefixing "|" to the
     * result is what lets the first entry match too. With no rows the result is "".
     */
    public String getDiscriminators(String catalogId) {
        ContentResolver contentResolver;
        Cursor cursor;
        StencilContentUri content = new StencilContentUri(getContext());
        contentResolver = getContext().getContentResolver();
        cursor = contentResolver.query(content.getProductDiscriminatorUri(), AuthenticatorServiceImpl.ProductsQueryDiscriminator.PROJECTION, null, null, null);
        String returnDiscriminator = "";
        while (cursor.moveToNext()) {
            // "[|]" is a character class, so the pipe is matched literally instead of acting as
            // regex alternation.
            String[] discriminators = cursor.getString(0).split("[|]");
            for (String discriminator : discriminators) {
                if (!(("|" + returnDiscriminator).contains("|" + discriminator + "|"))) {
                    returnDiscriminator = returnDiscriminator + discriminator + "|";
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return returnDiscriminator;
    }

    @Override
    public void onResume() {
        super.onResume();
        partyId = getArguments().getLong("Party_ID");
        showActionBar(true);
        // getPartyStatus runs before drawActionBar, so the bar shows a status computed from all
        // carts. The getCarts call that follows can still raise partyStatus to 2 when every open
        // cart carries the flag.
        getPartyStatus();
        drawActionBar();
        // Reloads the selected tab's carts on every resume, so changes made on the checkout or
        // closing screens appear on return.
        carts = getCarts(currantTab.equals(getString(R.string.party_planning__myparties_status_open)) ? 0 : 1);
        adapter.refreshCarts(carts);

        if (getArguments().getInt("Party_Status") == 3) {
            mBtnCloseParty.setVisibility(View.GONE);
            mBtnAddCart.setVisibility(View.GONE);
        }
    }

    /**
     * Both launches of PartyClosingActivity use request code 1. When it reports partyClosed, the
     * status is recomputed from the stored carts; otherwise it falls back to the Party_Status
     * argument. The action bar is redrawn either way, and that resets partyStatus to 3 when the
     * argument is 3.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1:
            if (resultCode == Activity.RESULT_OK) {
                partyClosed = data.getBooleanExtra("partyClosed", false);
                if (partyClosed) {
                    // This load refreshes partyStatus and totalReward; getPartyStatus then
                    // overwrites partyStatus with the value over all carts.
                    List<Cart> carts = getCarts(0);
                    partyStatus = getPartyStatus();
                } else {
                    partyStatus = getArguments().getInt("Party_Status");
                }
                drawActionBar();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Reads the current subscriber's row for this party. When the profile lookup fails, the
     * subscriber id is "" and only rows stored with that value match. Column 6 holds the party
     * JSON. If several rows match, the last one's date and corporate id win, and with none both
     * stay null.
     */
    private void obtainData() {
        String subscriberId;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;

        } catch (LeapException e) {
            e.printStackTrace();
            subscriberId = "";
        }
        final String selection = "subscriber_id=? AND party_id=?";
        Cursor cursor = getActivity().getContentResolver().query(stencilContent.getPartiesUri(), PartyQuery.PROJECTION,
                selection, new String[] { subscriberId, String.valueOf(partyId) }, null);
        while (cursor.moveToNext()) {
            PartyPojo partyData = gson.fromJson(cursor.getString(6), PartyPojo.class);
            mPartyDate = partyData.PartyDate;
            mCorporateId = partyData.CorporateId;
        }
        cursor.close();
    }

    /**
     * Two layouts. A party whose argument status is 3 gets details, checkout, back and, with the
     * sampler feature on, sampler order buttons, and partyStatus is forced to 3 first. Any other
     * party gets an options icon that opens the popup menu and a back button that pops the back
     * stack.
     */
    private void drawActionBar() {
        if (getArguments().getInt("Party_Status") == 3) {
            partyStatus = 3;
            ActionBarCustomizationUtil.makeActionBar(
                    partyName,
                    partyStatus,
                    getString(R.string.party_planning__details),
                    0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CreatePartyFragment newPartyFragment = new CreatePartyFragment();
                            Bundle extra = new Bundle();
                            extra.putBoolean("fromParty", true);
                            extra.putString("partyId", String.valueOf(partyId));
                            newPartyFragment.setArguments(extra);
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            fm.beginTransaction()
                                    .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in,
                                            R.anim.slide_right_out).replace(R.id.content_frame, newPartyFragment)
                                    .addToBackStack(null).commit();
                        }
                    },
                    getString(R.string.party_planning__checkout),
                    0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reopens the closing screen with partyClosed set to true; its result
                            // returns to onActivityResult under request code 1.
                            Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
                            intent.putExtra("partyId", partyId);
                            intent.putExtra("partyClosed", true);
                            startActivityForResult(intent, 1);
                        }
                    },
                    getString(R.string.party_planning__back),
                    R.drawable.back_big,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getActivity().onBackPressed();
                        }
                    }, Utils.hasSamplerOrder(getActivity()) ? getString(R.string.party_planning_sampler_order) : "",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            samplerOrder();

                        }
                    }, this.getActivity());
        } else {
            ActionBarCustomizationUtil.makeActionBar(
                    partyName,
                    partyStatus,
                    "",
                    0,
                    null,
                    "",
                    R.drawable.ic_options,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPopup(v);
                        }
                    },
                    getString(R.string.party_planning__back),
                    R.drawable.ic_previous,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFragmentManager().popBackStack();
                        }
                    }, "", null, this.getActivity());
        }
    }

    public void showPopup(View v) {
        // The popup takes its look from the wrapped theme; item clicks go to onMenuItemClick.
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.popupMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, v);
        popup.setOnMenuItemClickListener(this);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_party_detail_options, popup.getMenu());

        popup.show();
    }

    /**
     * Needs network. A partyStatus of 0 counts as unsynchronized and shows a dialog with id 3,
     * whose positive button opens the party details through onPositiveClick.
     */
    private void samplerOrder() {
        if (DeviceConnection.networkReachable()) {
            if (partyStatus != 0) {
                Intent intent = new Intent(getActivity(), PartySamplerOrderActivity.class);
                // partyId is sent as a long extra here; the dialog paths in onPositiveClick and
                // onNegativeClick send it inside a bundle.
                intent.putExtra("partyId", partyId);
                startActivity(intent);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 3, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                        null, getString(R.string.party_planning_sampler_order_party_unsynchronized_dialog_message),
                        getString(R.string.party_planning__details), getString(android.R.string.cancel), null);
                showDialogOnTop(dialog);
            }
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                    getString(R.string.party_planning_closing_not_connection_dialog_message), getString(android.R.string.ok),
                    null, null);
            showDialogOnTop(dialog);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.action_tasting_detail) {
            if (DeviceConnection.networkReachable()) {
                detailsParty();
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                        getString(R.string.party_planning_closing_not_connection_dialog_message), getString(android.R.string.ok),
                        null, null);
                showDialogOnTop(dialog);
            }
            result = true;
        } else if (item.getItemId() == R.id.action_sampler_order) {
            if (Utils.hasSamplerOrder(getActivity())) {
                samplerOrder();
            }
            result = true;
        } else if (item.getItemId() == R.id.action_invitations) {
            viewInvitation();
            result = true;
        }
        return result;
    }

    /**
     * Invitations depend on the network, so without it only an alert is shown.
     */
    private void viewInvitation() {
        if (DeviceConnection.networkReachable()) {
            InvitationFragment invitationFragment = InvitationFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("partyId", String.valueOf(partyId));
            invitationFragment.setArguments(args);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in,
                            R.anim.slide_right_out).replace(R.id.content_frame, invitationFragment).addToBackStack(null)
                    .commit();
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_ALERT,
                    null, getString(R.string.party_planning_closing_not_connection_dialog_message),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }
    }

    /**
     * Opens the party form for this party in the content frame and adds it to the back stack, so
     * back returns here.
     */
    private void detailsParty() {
        CreatePartyFragment newPartyFragment = new CreatePartyFragment();
        Bundle extra = new Bundle();
        extra.putBoolean("fromParty", true);
        extra.putString("partyId", String.valueOf(partyId));
        newPartyFragment.setArguments(extra);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in,
                        R.anim.slide_right_out).replace(R.id.content_frame, newPartyFragment).addToBackStack(null)
                .commit();
    }

    /**
     * True when the product price query returns at least one row for the catalog id; a null id, a
     * null cursor or no rows all give false.
     */
    private boolean containsProductInCatalog(String catalogId) {
        boolean containsProduct = false;
        if (catalogId != null) {
            final String selection = "products.catalogId=?";
            Cursor cursor = getActivity().getContentResolver().query(stencilContent.getProductPriceUri(),
                    ProductsQuery.PROJECTION, selection, new String[] { catalogId }, null);
            if (cursor != null && cursor.moveToNext()) {
                containsProduct = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return containsProduct;
    }

    /**
     * Builds one ProductItem per cart item row of the given cart with ProductItem.initWithCursor;
     * an empty cart gives an empty list.
     */
    private List<ProductItem> getCartItems(String cartId) {
        List<ProductItem> list = new ArrayList<ProductItem>();
        final String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(stencilContent.getCartItemsUri(),
                CartItemsQuery.PROJECTION, selection, new String[] { cartId }, null);
        while (cursor.moveToNext()) {
            ProductItem item = ProductItem.initWithCursor(cursor);
            list.add(item);
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Sums basePrice times quantity over the cart's items and returns the sum as a string. Items
     * priced "2.5" ×4 and "1.0" ×3 give "13.0".
     */
    private String getTotalCart(Cart cart) {
        double total = 0;
        for (Object cartItem : cart.items) {
            total = total + Double.parseDouble(((CartItem) cartItem).basePrice) * ((CartItem) cartItem).quantity;
        }
        return String.valueOf(total);
    }

    /**
     * Filter 0 selects open carts, whose sincronized value is exactly 0 or 4. Filter 1 selects
     * closed carts: value 1 or any value with bit 0 set, so 1, 3 and 5 qualify while 0, 2 and 4 do
     * not. Both filters also require the current subscriber as buyer and this party, and rows come
     * back sorted by name.
     */
    private List<Cart> getCarts(int filterOrder) {
        String selection;
        String[] selectionArgs;
        String subscriberId = "";
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        if (filterOrder == 0) {
            selection = "buyer=? AND party_id=? AND (sincronized =? OR (sincronized = 4 ))";
            selectionArgs = new String[] { subscriberId, String.valueOf(partyId), String.valueOf(filterOrder) };
        } else {
            selection = "buyer=? AND party_id=? AND (sincronized =? OR (sincronized & ? > 0) )";
            selectionArgs = new String[] { subscriberId, String.valueOf(partyId), String.valueOf(filterOrder),
                    String.valueOf(filterOrder) };
        }
        final ContentUriCarts content = new ContentUriCarts(getActivity());
        List<Cart> list = new ArrayList<Cart>();
        Cursor cursor = content.query(CartsQuery.PROJECTION, selection, selectionArgs, "name ASC");
        // With no rows this stays true, so an empty open-tab list still sets partyStatus to 2. When
        // some cart lacks the flag, partyStatus is left at whatever value it held before.
        boolean readyToClose = true;
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            Cart cart = new Cart();
            cart.id = cursor.getLong(1);
            // Keeps the text before the first "-", trimmed, so "Kitchen - 3" becomes "Kitchen".
            cart.name = cursor.getString(3).split("-")[0].trim();
            cart.type = cursor.getString(6);
            cart.total = cursor.getString(4);
            cart.syncronized = cursor.getInt(7);

            cart.credit = cursor.getString(8);
            cart.extraData = cursor.getString(9);
            cart.partyId = cursor.getString(10);

            // Each cart triggers two more queries, one for its payments and one for its items.
            cart.pendingPayment = getPayments(cart.id);
            cart.items = getItems(cart.id);

            cart.isRemote = cursor.getInt(13);

            // extraData must be JSON with an Order holding a Rewards list. Each reward adds Qty ×
            // RewardPrice, so rewards of 2 × 3.5 and 1 × 4.0 add 11.0 to totalReward.
            CheckOutPojo extras = gson.fromJson(cart.extraData, CheckOutPojo.class);
            List<Reward> rewards = extras.Order.Rewards;
            for (Reward reward : rewards) {
                totalReward += reward.Qty * reward.RewardPrice;
            }

            // A value of 1 marks the host's cart, whose buyer type becomes "Host";
            // checkoutListenerCart uses that to send it through the closing path.
            int isHost = cursor.getInt(11);
            if (isHost == 1) {
                cart.buyerType = "Host";
            } else {
                cart.buyerType = cursor.getString(5);
            }
            list.add(cart);
            // The party can only be closed when every cart carries the synchronized flag
            if (readyToClose && (cart.syncronized & 1) > 0) {
                readyToClose = true;
            } else {
                readyToClose = false;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // Only the open filter can promote the party to 2; the closed filter never changes
        // partyStatus.
        if (readyToClose && filterOrder == 0) {
            partyStatus = 2;
        }
        return list;
    }

    /**
     * Sums the cart's payment amounts by querying the provider's database directly. This requires
     * the provider to run in this process, since getLocalContentProvider returns null otherwise.
     * The cursor is closed before the client is released.
     */
    private double getPayments(long cartId) {
        final ContentProviderClient client = getActivity().getContentResolver().acquireContentProviderClient(
                getString(R.string.PROVIDER_AUTORITY));
        final StencilProvider provider = (StencilProvider) client.getLocalContentProvider();
        final SQLiteDatabase dbHandle = provider.getOpenHelper().getReadableDatabase();
        double payments = 0;
        Cursor cursor = dbHandle.rawQuery("SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?",
                new String[] { String.valueOf(cartId) });
        if (cursor.moveToNext()) {
            payments = cursor.getDouble(0);
        }
        cursor.close();
        client.release();
        return payments;
    }

    /**
     * On tablets a TableHeader is inserted first, so the list always holds one more entry than the
     * cart has items. That is why checkoutListenerCart requires more than one entry on tablets.
     */
    private List<Object> getItems(long cartId) {
        List<Object> items = new ArrayList<Object>();
        final String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(stencilContent.getCartItemsUri(),
                CartItemsQuery.PROJECTION, selection, new String[] { String.valueOf(cartId) }, null);
        while (cursor.moveToNext()) {
            CartItem item = new CartItem();
            item.cartId = cursor.getLong(0);
            item.sku = cursor.getString(5);
            item.name = cursor.getString(1);
            // The price is kept as the string form of the double, so 3 becomes "3.0".
            item.basePrice = String.valueOf(cursor.getDouble(4));
            item.quantity = cursor.getInt(2);
            item.BkOdrQty = cursor.getInt(8);
            items.add(item);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (isTablet()) {
            TableHeader header = new TableHeader();
            items.add(0, header);
        }
        return items;
    }

    /**
     * Looks at every cart of the party, whatever its sincronized value, and sets partyStatus to 2
     * when each one has bit 0 set or there are none, otherwise to 1. The value is also returned.
     */
    private int getPartyStatus() {
        String selection;
        String[] selectionArgs;
        String subscriberId = "";
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        selection = "buyer=? AND party_id=?";
        selectionArgs = new String[] { subscriberId, String.valueOf(partyId) };
        ContentUriCarts content = new ContentUriCarts(getActivity());
        Cursor cursor = content.query(CartsQuery.PROJECTION, selection, selectionArgs, "name ASC");
        boolean readyToClose = true;
        while (cursor.moveToNext()) {
            Cart cart = new Cart();
            cart.syncronized = cursor.getInt(7);
            if (readyToClose && (cart.syncronized & 1) > 0) {
                readyToClose = true;
            } else {
                readyToClose = false;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        if (readyToClose) {
            partyStatus = 2;
        } else {
            partyStatus = 1;
        }
        return partyStatus;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Styles the shown item of the spinner grey at text size 17, which setTextSize reads as
        // scaled pixels.
        TextView textView = (TextView) adapterView.getChildAt(0);
        if (textView != null) {
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__greyhint));
            textView.setTextSize(17);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Dispatches by dialog id: 3 opens party details, 4 opens the sampler order screen, 2 (shown
     * after a successful close) pops back, and 5 closes the party. Other ids, such as 0 and 1, do
     * nothing.
     */
    @Override
    public void onPositiveClick(int id) {
        if (id == 3) {
            detailsParty();
        } else if (id == DIALOG_CREATE_SAMPLE_ORDER) {
            Intent intent = new Intent(getActivity(), PartySamplerOrderActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("partyId", partyId);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (id == DIALOG_CLOSE_PARTY) {
            getFragmentManager().popBackStack();
        } else if (id == DIALOG_CONFIRM_CLOSE_PARTY) {
            closeParty();
        }
    }

    @Override
    public void onNegativeClick(int id) {
        // Only the Created-status dialog (id 6) acts on its second button, which opens the sampler
        // order screen.
        if (id == DIALOG_UPDATE_SAMPLE_ORDER) {
            Intent intent = new Intent(getActivity(), PartySamplerOrderActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("partyId", partyId);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Builds an alert from a LeapException with code 414 and shows it; reached through
     * showDialogCart from the adapter.
     */
    private void showDialog() {
        LeapException leapException = new LeapException();
        leapException.code = 414;
        String positiveButton = getString(android.R.string.yes);
        String errorTitle = getString(R.string.stencil__dialog_alert_title);

        DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException, errorTitle, positiveButton);
        showDialogOnTop(dialog);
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
     * Dialog ids passed to MyAlertDialogFragment.newInstance and matched in the click handlers;
     * elsewhere, 0 and 1 are used as literals for dialogs that need no click action, and 3 for the
     * unsynchronized sampler prompt.
     */
    private final int DIALOG_CLOSE_PARTY = 2;
    private final int CLOSE_PARTY = 3;
    private final int DIALOG_CREATE_SAMPLE_ORDER = 4;
    private final int DIALOG_CONFIRM_CLOSE_PARTY = 5;
    private final int DIALOG_UPDATE_SAMPLE_ORDER = 6;
    /**
     * Set from the closing screen's result in onActivityResult.
     */
    private boolean partyClosed = false;

    @Override
    public void onResponse(String messageType, String msg) {
        // Replies arrive under the same tag their request used; tags other than these two are
        // ignored.
        if ("PPSamplerOrderStatus".equals(messageType)) {
            proccessResponse(gson.fromJson(msg, SamplerOrder.class));
        } else if ("PPCloseParty".equals(messageType)) {
            proccessCloseParty(gson.fromJson(msg, ClosePartyResponse.class));
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
        // A messenger failure is only shown as a toast with the exception message, and the closing
        // flags keep their values.
        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * An error with a non-empty code is shown as it is. "Empty" offers to create a sampler order
     * (id 4) and "Created" offers to update it (id 6), whatever the closing flags hold. "Shipped"
     * lets the pending closing path continue. Any other status blocks a pending close with a
     * not-ready dialog whose proceed button opens the sampler order screen.
     */
    private void proccessResponse(SamplerOrder samplerOrder) {
        if (samplerOrder.Error != null && !samplerOrder.Error.ErrorCode.equals("")) {
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(samplerOrder.Error, errorTitle,
                    getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else if (samplerOrder.SamplerStatus.equals("Empty")) {
            String title = getString(R.string.party_planning_created_order_sample_dialog_title);
            String message = getString(R.string.party_planning_created_order_sample_dialog_message);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_CREATE_SAMPLE_ORDER,
                    MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message, getString(R.string.proceed),
                    getString(R.string.maybe_later), null);
            showDialogOnTop(dialog);
        } else if (samplerOrder.SamplerStatus.equals("Created")) {
            MyAlertDialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_UPDATE_SAMPLE_ORDER,
                    MyAlertDialogFragment.ARG_DIALOG_GENERAL, null,
                    getString(R.string.party_planning_closing_sampler_order_not_shipped_dialog_message),
                    getString(R.string.party_planning_already_created_sampler_order_button),
                    getString(R.string.party_planning_created_sampler_order_button), null);
            // Stacks the two long button labels vertically.
            dialog.toggleOrientation(LinearLayout.VERTICAL);
            showDialogOnTop(dialog);
        } else if (samplerOrder.SamplerStatus.equals("Shipped")) {
            // For party closing after shipment: status 2 asks for confirmation, 0 reports
            // unsynchronized carts, and any other value reports that the party is not ready.
            if (closeParty) {
                if (partyStatus == 2) {
                    showConfirmCloseParty();
                } else if (partyStatus == 0) {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0,
                            MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                            getString(R.string.party_planning_closing_party_unsynchronized_dialog_message),
                            getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0,
                            MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                            getString(R.string.party_planning_closing_not_ready_dialog_message),
                            getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            } else if (closeHostCart) {
                closeHostCart();
            }
        } else {

            if (closeParty || closeHostCart) {
                String title = getString(R.string.party_planning_closing_error_dialog_title);
                String message = getString(R.string.party_planning_closing_not_ready_dialog_message);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_CREATE_SAMPLE_ORDER,
                        MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message, getString(R.string.proceed),
                        getString(R.string.maybe_later), null);
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * A non-empty error code shows the server error. A PartyStatus of "closed", in any letter
     * case, writes the closed state locally and shows a success dialog whose OK (id 2) pops this
     * screen. Any other status reports a closing problem.
     */
    private void proccessCloseParty(ClosePartyResponse response) {

        if (response.Error != null && !response.Error.ErrorCode.isEmpty()) {
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            MyAlertDialogFragment stencilDialogFragment = MyAlertDialogFragment.newInstance(response.Error, errorTitle,
                    getString(R.string.stencil__ok));
            showDialogOnTop(stencilDialogFragment);
        } else if (response.PartyStatus.equalsIgnoreCase("closed")) {
            updateCloseParty();
            String title = getString(R.string.party_planning_close_party);
            String message = getString(R.string.party_planning_close_party_message_close);
            MyAlertDialogFragment stencilDialogFragment = MyAlertDialogFragment.newInstance(this, DIALOG_CLOSE_PARTY, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, title, message, getString(R.string.stencil__ok), null, null);
            showDialogOnTop(stencilDialogFragment);
        } else {
            String title = getString(R.string.party_planning_close_party);
            String message = getString(R.string.party_planning_close_party_message_problem_close);
            MyAlertDialogFragment stencilDialogFragment = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_ERROR, title, message, getString(R.string.stencil__ok), null, null);
            showDialogOnTop(stencilDialogFragment);
        }
    }

    /**
     * Sets the party row's state to 3, the same value the Party_Status argument checks compare
     * against; the carts are not touched.
     */
    private void updateCloseParty() {
        final StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        ContentValues valuesParty = new ContentValues();
        valuesParty.put("state", Integer.valueOf(3));
        getActivity().getContentResolver().update(stencilContentUri.getPartiesUri(), valuesParty, "party_id=?",
            new String[] { String.valueOf(partyId) });
    }

    @Override
    public void onResponse(final View parentView, final OrderTrackingResponse response) {
        // The helper renders tracking results into the given parent view and uses this fragment as
        // the target for tracking number clicks.
        mOrderTrackingHelper.onResponse(parentView, response, this);
    }

    @Override
    public void onClick(final String url) {
        // The floating tracking view is closed before the tracking URL opens in ViewerActivity.
        mOrderTrackingHelper.closeFloatingView();

        final Intent intent = new Intent(getActivity(), ViewerActivity.class);
        final Uri path = Uri.parse(url);
        intent.setData(path);
        startActivity(intent);
    }

    @Override
    public void checkoutListenerCart(Cart cart) {
        // A cart counts as non-empty when its list has more than one entry on tablets, the first
        // being the header, or any entry on phones. The host's cart goes through
        // validatePartyClosing as host cart closing, and any other cart goes straight to checkout.
        if (isTablet() && cart.items.size() > 1 || (!isTablet() && cart.items.size() > 0)) {

            if (cart.buyerType.equals("Host")) {
                closeHostCart = true;
                closeParty = false;
                validatePartyClosing();
            } else {
                closeHostCart = false;
                checkoutCart(cart);
            }
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                    getString(R.string.party_planning_error_empty_cart), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }
    }

    /**
     * Checkout needs downloaded settings and, when the resource flag requires them, donation
     * products; otherwise the data download dialog is shown. The cart's extraData and remote flag
     * are passed to the checkout screen.
     */
    private void checkoutCart(Cart cart) {
        List<Setting> settings = commonModuleManager.getSettings();

        boolean isDonationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
        String donationCatId = catalogsService.getDonationsCatalogId();
        boolean hasDonations = containsProductInCatalog(donationCatId);

        if (settings.size() <= 0 || (isDonationsRequired && !hasDonations)) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                    null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else {
            Bundle extras = new Bundle();
            extras.putString("extraData", cart.extraData);
            extras.putInt("extraIsRemote", cart.isRemote);
            extras.putBoolean("extraBar", true);
            extras.putBoolean("extraFromCatalog", false);
            CheckOutCartFragment.viewCheckOutCart(getActivity(), extras);
        }
    }

    @Override
    public void onTrack(final View parent, final Cart cart) {
        // The helper reports back through onResponse(View, OrderTrackingResponse).
        mOrderTrackingHelper.onTrack(parent, cart, this);
    }

    @Override
    public void showDialogCart() {
        showDialog();
    }

    /**
     * Header row placed at the start of tablet item lists. As an inner class it reads its labels
     * from the fragment's resources when created, so it must be built while the fragment is
     * attached.
     */
    public class TableHeader {
        public String sku = getString(R.string.stencil_product_sku);
        public String name = getString(R.string.stencil_product_name);
        public String price = getString(R.string.stencil_product_price);
        public String quantity = getString(R.string.stencil_product_quantity);
        public String total = getString(R.string.stencil_product_total);
    }

}
