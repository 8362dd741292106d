/*
 * Lists the signed-in subscriber's parties in two tabs, open and closed, and lets the user create
 * a party, open one, or start a sync from the action bar. A single loader (id 0) is restarted with
 * a "party_status" argument each time the tab changes and whenever the fragment resumes.
 * onCreateLoader records in isOpenStatusParty which tab the query serves, and onLoadFinished uses
 * that flag to pick which adapter gets the rows. Each row shows the party's cart count and total,
 * which come from a separate content-provider query run during binding. The
 * "isStartSynchronizedTasting" preference is shared by the reload button and onLoadFinished: it
 * blocks a second sync and keeps the reload animation running.
 */
package com.nordenia.partyplanning.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.partyplanning.core.commons.PartyPlanningService;
import com.nordenia.partyplanning.core.commons.PartyPlanningServiceImpl;
import com.nordenia.partyplanning.core.entity.PartyEntity;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.ui.loader.PartiesCursorLoader;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener, sync-completion callback and loader callback, so all three
 * routes lead back into the same fields.
 */
public class PartyPartiesOrdersFragment extends BaseFragment
        implements View.OnClickListener,
        PartyPlanningServiceImpl.NotifyCompleteSync, LoaderManager.LoaderCallbacks<List<PartyEntity>> {

    public final int ACTION_BAR_WITH_EFFECT = 1;

    private final int FILTER_ALL = -1;
    public static final int STATUS_SYNCHRONIZED = 1;
    public static final int STATUS_UNSYNCHRONIZED = 0;
    /**
     * ARGS_OPEN and ARGS_CLOSE are the values stored under "party_status" in loader arguments;
     * onCreateLoader treats any value other than ARGS_OPEN as closed.
     */
    private static final int ARGS_OPEN = 1;
    private static final int ARGS_CLOSE = 2;
    public static final int STATUS_READY_CLOSE = 2;
    /**
     * STATUS_CLOSE is the only state the loader query compares against: open means state differs
     * from it, closed means state equals it.
     */
    public static final int STATUS_CLOSE = 3;

    @Inject
    private Application application;

    /**
     * Read once from a boolean resource in onViewCreated; when true, each party row hides its
     * total block.
     */
    private boolean hidePriceCatalog;

    @Inject
    private CommonsService commonModuleManager;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private PartyPlanningService partyPlanningService;
    @Inject
    private TTAHelper ttaService;

    /**
     * Starting list handed to both adapters, so until addAllParties gives each adapter its own
     * list, clearing one also empties the other.
     */
    private List<PartyEntity> parties;
    private PartiesAdapter partiesOpenAdapter;
    private PartiesAdapter partiesClosedAdapter;
    private MyProgressDialogFragment progressSyncParties;
    private TabHost tabHost;
    private Button createParty;
    private ImageButton helpStatusParty;
    private LinearLayout layoutNoContent;
    /**
     * Written by onCreateLoader and read by onLoadFinished to route results, and by onResume to
     * reselect the tab last loaded.
     */
    private boolean isOpenStatusParty = true;

    private String currantTab;
    /**
     * Indicator view of the tab selected before the current one, kept so onTabChanged can turn its
     * label back to white.
     */
    View tmpView;

    private String[] orderStates;

    /**
     * Builds a tab indicator from the tab_layout layout, with the given title and text color and
     * the label fixed at 17sp.
     */
    public static View getTabIndicator(Context context, String title, int resourceColorText) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        ValidatorUtils.getAllPopupEditTextFromView(view);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        tv.setTextColor(context.getResources().getColor(resourceColorText));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.party_planning__activity_view_listparty, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutNoContent = (LinearLayout) view.findViewById(R.id.layout_no_content_tasting);
        // Read through the injected Application, so the value does not depend on the hosting
        // activity.
        hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);

        parties = new ArrayList<>();
        // The two adapters are fed separately by onLoadFinished, each for its own RecyclerView and
        // tab.
        partiesOpenAdapter = new PartiesAdapter(parties);
        partiesClosedAdapter = new PartiesAdapter(parties);
        RecyclerView partyListOpen = (RecyclerView) view.findViewById(R.id.partyplanning__view_list_party_open);
        partyListOpen.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        partyListOpen.setAdapter(partiesOpenAdapter);

        RecyclerView partyListClosed = (RecyclerView) view.findViewById(R.id.partyplanning__view_list_party_close);
        partyListClosed.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        partyListClosed.setAdapter(partiesClosedAdapter);

        LinearLayoutManager layoutManagerOpen = new LinearLayoutManager(getActivity());
        partyListOpen.setLayoutManager(layoutManagerOpen);

        LinearLayoutManager layoutManagerClosed = new LinearLayoutManager(getActivity());
        partyListClosed.setLayoutManager(layoutManagerClosed);

        createParty = (Button) view.findViewById(R.id.partyplanning__new_party);
        createParty.setOnClickListener(this);

        helpStatusParty = (ImageButton) view.findViewById(R.id.partyplanning__help_party);
        helpStatusParty.setOnClickListener(this);

        tabHost = (TabHost) view.findViewById(R.id.tabHost);
        // A TabHost found by id must have setup() called before tabs are added.
        tabHost.setup();

        // The tab tag is the localized label itself; onTabChanged matches tabId against the same
        // string to tell the open tab from the closed one.
        TabHost.TabSpec spec = tabHost.newTabSpec(getString(R.string.party_planning__myparties_status_open));
        spec.setContent(R.id.partyplanning__view_list_party_open);
        // The open tab starts with a blue label and the closed tab with a white one, which matches
        // the open tab being current when the listener is installed.
        spec.setIndicator(getTabIndicator(tabHost.getContext(),
                getString(R.string.party_planning__myparties_status_open), R.color.stencil__blue));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(getString(R.string.party_planning__myparties_status_close));
        spec.setContent(R.id.partyplanning__view_list_party_close);
        spec.setIndicator(getTabIndicator(tabHost.getContext(),
                getString(R.string.party_planning__myparties_status_close), R.color.stencil__white));
        tabHost.addTab(spec);

        currantTab = getString(R.string.party_planning__myparties_status_open);
        // Seeds the "previous tab" reference with the initially current open tab, so the first
        // change has an indicator to recolor.
        tmpView = tabHost.getCurrentTabView();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                // Turns the old selection white and the new one blue, then remembers the new one
                // for the next change.
                TextView tv = (TextView) tmpView.findViewById(R.id.textView);
                tv.setTextColor(getResources().getColor(R.color.stencil__white));

                View view = tabHost.getCurrentTabView();
                TextView tv1 = (TextView) view.findViewById(R.id.textView);
                tv1.setTextColor(getResources().getColor(R.color.stencil__blue));
                tmpView = view;

                currantTab = tabId;
                // Restarting with id 0 drops the previous tab's query, so only one party list
                // loads at a time.
                if (tabId.equals(getString(R.string.party_planning__myparties_status_open))) {
                    Bundle args = new Bundle();
                    args.putInt("party_status", ARGS_OPEN);
                    restartLoader(args);
                    // The status-help button is shown only on the open tab.
                    helpStatusParty.setVisibility(View.VISIBLE);
                } else {
                    Bundle args = new Bundle();
                    args.putInt("party_status", ARGS_CLOSE);
                    restartLoader(args);
                    helpStatusParty.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == createParty) {
            createParty();
        } else if (view == helpStatusParty) {
            StatusPartyDialogFragment statusPartyDialogFragment = StatusPartyDialogFragment.newInstance();
            // Passes the help button's height to the dialog before showing it.
            statusPartyDialogFragment.setHeightButton(helpStatusParty.getHeight());
            statusPartyDialogFragment.show(getFragmentManager(), StatusPartyDialogFragment.TAG);
        }
    }

    /**
     * Sets up the action bar with a reload button that starts a sync and a menu button that
     * toggles the start drawer, then attaches help for this section.
     */
    private void drawActionBar() {
        showActionBar(true);
        String title = getString(R.string.party_planning__orders_my_parties);

        ActionBarCustomizationUtil.makeActionBar(title, ""
                , R.drawable.ic_reload,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SharedPreferences prefs = PreferenceManager
                                .getDefaultSharedPreferences(application);
                        // This flag acts as the in-progress marker shared with onLoadFinished;
                        // while it is true, pressing reload only shows a "sync parties" alert.
                        boolean isStartSynchronized = prefs.getBoolean(
                                "isStartSynchronizedTasting", false);
                        if (!isStartSynchronized) {
                            // Save status into Preference
                            SharedPreferences.Editor prefEditor = prefs
                                    .edit();
                            prefEditor.putBoolean(
                                    "isStartSynchronizedTasting", true);
                            // The flag is committed before the sync starts, so a second tap or a
                            // load finishing during the sync already sees it set.
                            prefEditor.commit();

                            ActionBarCustomizationUtil
                                    .startAnimation(getContext());
                            // Completion is reported back through onCompleteSuccess and
                            // onCompleteError.
                            partyPlanningService.ppSyncProccess();
                        } else {
                            DialogFragment dialog = MyAlertDialogFragment
                                    .newInstance(
                                            PartyPartiesOrdersFragment.this,
                                            1,
                                            3,
                                            null,
                                            getString(R.string.party_planning__sync_parties),
                                            getString(android.R.string.ok), null,
                                            null);

                            showDialogOnTop(dialog);
                        }
                    }
                }, "", R.drawable.ic_menu_menu,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Assumes the host is MainActivity; any other activity makes this cast
                        // fail.
                        final DrawerLayout dLayout = ((MainActivity) getActivity())
                                .getDrawerLayout();

                        dLayout.closeDrawers();
                        if (dLayout.isDrawerOpen(Gravity.START)) {
                            dLayout.closeDrawer(Gravity.START);
                        } else {
                            dLayout.openDrawer(Gravity.START);
                        }
                    }
                }, getActivity(),
                1);

        // Help is looked up by the member id and the section id returned by getSectionId.
        String memberId = Utils.getCurrentMemberId(getActivity(),
                mobileLibraryManager);
        // Call the Help
        new HelpManager(getActivity(), getSectionId(), memberId);
    }

    /**
     * Key that HelpManager receives for this screen.
     */
    @Override
    public String getSectionId() {
        return "TastingsTable";
    }

    /**
     * Fixed column labels drawn in the first row on tablets.
     */
    private class TableHeader {
        public String status = "";
        public String id = "ID";
        public String alias = "Name";
        public String host = "Host";
        public String date = "Date";
        public String carts = "Carts";
        public String total = "Total";
    }

    public PartyPartiesOrdersFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = new Bundle();
    }

    @Override
    public void onCompleteSuccess() {
    }

    /**
     * Expects the message as "code;message", for example "E12;Timeout" becomes ErrorCode "E12" and
     * Message "Timeout". A message without a semicolon shows no dialog.
     */
    @Override
    public void onCompleteError(String errorMessage) {
        if (errorMessage.contains(";")) {
            // The -1 limit keeps trailing empty fields, and because a semicolon is present the
            // split always yields at least two parts, so parts[1] exists.
            String[] parts = errorMessage.split(";", -1);
            com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = parts[0];
            error.Message = parts[1];
            String titleError = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(error,
                    titleError, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        }
    }

    /**
     * Loader id 0 is shared by both tabs, so a restart replaces whichever query was running.
     */
    private void restartLoader(Bundle args) {
        getLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Opens the party creation screen online when the network is reachable, offline when the
     * OFFLINE_PARTY resource allows it, and otherwise shows a no-connection alert.
     */
    private void createParty() {
        CreatePartyFragment newPartyFragment = new CreatePartyFragment();
        Bundle extra = new Bundle();
        extra.putBoolean("fromParty", true);
        extra.putBoolean("showSendHost", true);
        // Both paths that open the screen differ only in the isOfflineParty flag; adding to the
        // back stack lets Back return to this list.
        if (DeviceConnection.networkReachable()) {
            extra.putBoolean("isOfflineParty", false);
            newPartyFragment.setArguments(extra);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_left_in,
                            R.anim.slide_left_out, R.anim.slide_right_in,
                            R.anim.slide_right_out)
                    .replace(R.id.content_frame, newPartyFragment, "order")
                    .addToBackStack(null).commit();
        } else {
            // Without a network, this boolean resource decides whether a party can still be
            // created offline.
            boolean offline = getContext().getResources().getBoolean(R.bool.OFFLINE_PARTY);
            if (offline) {
                extra.putBoolean("isOfflineParty", true);
                newPartyFragment.setArguments(extra);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.slide_left_in,
                                R.anim.slide_left_out, R.anim.slide_right_in,
                                R.anim.slide_right_out)
                        .replace(R.id.content_frame, newPartyFragment, "order")
                        .addToBackStack(null).commit();
            } else {
                // With no network and offline creation disabled, no fragment is opened.
                DialogFragment dialog = MyAlertDialogFragment
                        .newInstance(
                                this,
                                1,
                                3,
                                null,
                                getString(R.string.stencil__myoder_not_connection_title),
                                getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Reloads the open list on every resume, then reselects the tab that was shown last.
     */
    @Override
    public void onResume() {
        super.onResume();
        drawActionBar();
        // Captured before the restart because onCreateLoader, called by that restart, resets
        // isOpenStatusParty to true for ARGS_OPEN.
        boolean openTabSelected = isOpenStatusParty;
        Bundle args = new Bundle();
        args.putInt("party_status", ARGS_OPEN);
        currantTab = getString(R.string.party_planning__myparties_status_open);
        // currantTab and the loader are reset to the open tab before the tab is reselected.
        getLoaderManager().restartLoader(0, args, this);
        // Selecting the closed tab fires onTabChanged, which restarts the loader with ARGS_CLOSE
        // and hides the help button.
        if (!openTabSelected) {
            tabHost.setCurrentTab(1);
        } else {
            tabHost.setCurrentTab(0);
        }
    }

    /**
     * Load quantity of the cards and total from data base
     *
     * @param partyId id of the party whose carts are counted
     * @return card quantity, total and rewards total
     */
    private String[] getCardQuantityAndTotal(long partyId) {
        // Result layout: [0] cart count, [1] sum of cart totals, [2] rewards total, each as a
        // String.
        String[] total = new String[3];
        double totalCard = 0;
        double totalReward = 0;
        int quantityCard = 0;

        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "party_id=?";
        // Queries every cart row whose party_id matches; a null cursor leaves the count at 0 and
        // the total at 0.0.
        Cursor cursor = getActivity().getContentResolver().query(
                content.getCartsUri(),
                CartsQuery.PROJECTION,
                selection, new String[]{String.valueOf(partyId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                quantityCard++;
                // Column 4 of CartsQuery.PROJECTION is parsed as a number; a null or non-numeric
                // value there throws. For carts "10.5" and "4", the count is 2 and the total is
                // 14.5.
                totalCard += Double.parseDouble(cursor.getString(4));
            }
            cursor.close();
        }
        // The count is converted from an int ("2") and the totals from doubles ("14.5", "0.0").
        total[0] = String.valueOf(quantityCard);
        total[1] = String.valueOf(totalCard);
        total[2] = String.valueOf(totalReward);
        return total;
    }

    /**
     * Binds PartyEntity rows; on tablets position 0 shows column headers instead of a party, so
     * the entity at index 0 is not drawn there.
     */
    public class PartiesAdapter extends RecyclerView.Adapter<PartiesAdapter.MyViewHolder> {

        /**
         * Replaced, not copied, by addAllParties; a null list gives a count of 0.
         */
        private List<PartyEntity> partiesList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            View viewLock;
            TextView name;
            TextView host;
            TextView quantityCards;
            TextView creationDate;
            TextView price;
            TextView cents;
            TextView id;
            ImageView viewParty;
            ImageView status;
            LinearLayout container;
            View layout;

            public MyViewHolder(View view) {
                super(view);
                ValidatorUtils.getAllPopupEditTextFromView(view);

                layout = view.findViewById(R.id.linear_total);
                viewLock = view.findViewById(R.id.view_lock);
                name = (TextView) view.findViewById(R.id.partyplanning__name);
                host = (TextView) view.findViewById(R.id.partyplanning_host);
                quantityCards = (TextView) view.findViewById(R.id.partyplanning__quantity_cards);
                creationDate = (TextView) view.findViewById(R.id.partyplanning__date_party);
                price = (TextView) view.findViewById(R.id.partyplanning__price);
                cents = (TextView) view.findViewById(R.id.partyplanning__price_cents);
                id = (TextView) view.findViewById(R.id.partyplanning__party_id);
                viewParty = (ImageView) view.findViewById(R.id.partyplanning__view_party);
                status = (ImageView) view.findViewById(R.id.partyplanning__status);
                container = (LinearLayout) view.findViewById(R.id.linear_cart_container);

                ValidatorUtils.getAllPopupEditTextFromView(view);
            }
        }

        public PartiesAdapter(List<PartyEntity> partiesList) {
            this.partiesList = partiesList;
        }

        /**
         * Empties the current list in place, then adopts data as the new backing list and redraws
         * every row.
         */
        public void addAllParties(List<PartyEntity> data) {
            if (this.partiesList != null) {
                this.partiesList.clear();
            }
            this.partiesList = data;
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(PartyPartiesOrdersFragment.this.getContext())
                    .inflate(R.layout.party_planning__view_listo_party_item, parent, false);
            return new MyViewHolder(itemView);
        }

        /**
         * Holders are recycled between header and party rows, so each branch sets every visibility
         * and typeface the other branch changes.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // On tablets the first row is used as the table header
            if(position == 0 && isTablet()) {
                TableHeader header = new TableHeader();
                holder.status.setVisibility(View.INVISIBLE);
                holder.id.setText(header.id);
                holder.id.setTypeface(null, Typeface.BOLD);
                holder.name.setText(header.alias);
                holder.name.setTypeface(null, Typeface.BOLD);
                holder.host.setText(header.host);
                holder.host.setTypeface(null, Typeface.BOLD);
                holder.creationDate.setText(header.date);
                holder.creationDate.setTypeface(null, Typeface.BOLD);
                holder.quantityCards.setText(header.carts);
                holder.quantityCards.setTypeface(null, Typeface.BOLD);
                holder.price.setText(header.total);
                holder.price.setTypeface(null, Typeface.BOLD);
                holder.cents.setVisibility(View.INVISIBLE);
                holder.viewParty.setVisibility(View.INVISIBLE);
                holder.viewLock.setVisibility(View.GONE);
                // The header row gets no click listener and a white background, so tapping it does
                // nothing.
                holder.container.setOnClickListener(null);
                holder.container.setBackgroundColor(getResources().getColor(R.color.stencil__white));
            } else{
                holder.cents.setVisibility(View.VISIBLE);

                if(holder.viewParty != null) {
                    holder.viewParty.setVisibility(View.VISIBLE);
                }

                // On tablets, position 0 never reaches this line, so partiesList.get(0) is read
                // only on phones.
                final PartyEntity partyEntity = partiesList.get(position);

                holder.container.setBackgroundColor(getResources().getColor(R.color.stencil__white));
                // Tablet rows undo the bold header styling; phone rows use smaller bold price
                // text.
                if (isTablet()) {
                    holder.price.setTextColor(getResources().getColor(R.color.stencil__black60));
                    holder.price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    holder.price.setTypeface(null, Typeface.NORMAL);
                    holder.cents.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    holder.cents.setTypeface(null, Typeface.NORMAL);
                    holder.id.setTypeface(null, Typeface.NORMAL);
                    holder.name.setTypeface(null, Typeface.NORMAL);
                    holder.host.setTypeface(null, Typeface.NORMAL);
                    holder.creationDate.setTypeface(null, Typeface.NORMAL);
                    holder.quantityCards.setTypeface(null, Typeface.NORMAL);

                }else{
                    holder.price.setTextColor(getResources().getColor(R.color.stencil__greydark));
                    holder.price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    holder.price.setTypeface(null, Typeface.BOLD);
                    holder.cents.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    holder.cents.setTypeface(null, Typeface.BOLD);
                }

                // Parties with state 100 or above show a lock overlay and ignore taps (see the
                // click listener below).
                if (partyEntity.state >= 100) {
                    holder.viewLock.setVisibility(View.VISIBLE);
                } else {
                    holder.viewLock.setVisibility(View.GONE);
                }
                holder.name.setText(partyEntity.name);
                holder.host.setText(partyEntity.host);

                // Runs a cart query for each bind and writes the results into the entity, so
                // openDetailParty later passes the totals from the last bind.
                String[] totalsCard = getCardQuantityAndTotal(partyEntity.partyId);
                partyEntity.total = totalsCard[1];
                partyEntity.rewardsTotal = totalsCard[2];
                double totalCards = Double.parseDouble(totalsCard[1]);

                // The total goes back through String.valueOf, for example 14.5 gives "14.5".
                // NumberUtils then supplies the whole and fractional parts shown in the price and
                // cents views.
                String[] numberParts = NumberUtils.getDecimalNumberParts(String
                        .valueOf(totalCards));
                String priceValue = numberParts[0];
                String centsValue = numberParts[1];

                // When the inflated row has no id view, the quantity view shows the party id and
                // the date uses yyyy-MM-dd. Otherwise the id, the cart count and a "MMM dd, yyyy"
                // date fill their own views.
                if(holder.id == null){
                    holder.quantityCards.setText(String.valueOf(partyEntity.partyId));
                    holder.creationDate.setText(getDate(gson.fromJson(partyEntity.jsonData, PartyPojo.class).PartyDate, "yyyy-MM-dd"));
                } else{
                    holder.id.setText(String.valueOf(partyEntity.partyId));
                    holder.quantityCards.setText(totalsCard[0]);
                    holder.creationDate.setText(getDate(gson.fromJson(partyEntity.jsonData, PartyPojo.class).PartyDate, "MMM dd, yyyy"));
                }

                holder.status.setVisibility(View.VISIBLE);
                // States 0, 1 and 4 share the synchronized icon, 2 shows ready and 3 shows closed;
                // the default case leaves the image unchanged.
                switch (partyEntity.state) {
                    case 0:
                        holder.status.setImageResource(R.drawable.ic_status_synchronized);
                        break;
                    case 1:
                        holder.status.setImageResource(R.drawable.ic_status_synchronized);
                        break;
                    case 2:
                        holder.status.setImageResource(R.drawable.ic_status_ready);
                        break;
                    case 3:
                        holder.status.setImageResource(R.drawable.ic_status_closed);
                        break;
                    case 4:
                        holder.status.setImageResource(R.drawable.ic_status_synchronized);
                        break;
                    default:
                        break;
                }

                String priceLab =  getString(R.string.stencil__currency_symbol) + " " + priceValue;
                holder.price.setText(priceLab);
                holder.cents.setText(centsValue);

                // The total block exists only in some row layouts, hence the null check before
                // applying hidePriceCatalog.
                if (holder.layout != null) {
                    if (hidePriceCatalog) {
                        holder.layout.setVisibility(View.GONE);
                    } else {
                        holder.layout.setVisibility(View.VISIBLE);
                    }
                }

                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only parties below state 100 open their details.
                        if (partyEntity.state <100) {
                            openDetailParty(partyEntity);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Null-safe because onLoaderReset passes null to addAllParties.
            return partiesList == null ? 0 : partiesList.size();
        }
    }

    /**
     * On tablets, opens an expandable cart view through MainActivity.addFragment; on phones,
     * replaces the content frame with a cart-order screen on the back stack. Both get the same
     * extras.
     */
    private void openDetailParty(PartyEntity partyEntity) {
        if (isTablet()) {
            PartyCartsExpandableFragment fragment = new PartyCartsExpandableFragment();
            Bundle extra = new Bundle();
            extra.putLong("Party_ID", partyEntity.partyId);
            extra.putString("Party_Name", partyEntity.name);
            extra.putString("Party_ExtraData", partyEntity.jsonData);
            extra.putInt("Party_Status", partyEntity.state);
            extra.putString("Party_Total", partyEntity.total);
            extra.putString("Party_Rewards", partyEntity.rewardsTotal);
            fragment.setArguments(extra);
            ((MainActivity) getActivity()).addFragment(fragment);
        } else {
            PartyCartsOrderFragment fragment = new PartyCartsOrderFragment();
            Bundle extra = new Bundle();
            extra.putLong("Party_ID", partyEntity.partyId);
            extra.putString("Party_Name", partyEntity.name);
            extra.putString("Party_ExtraData", partyEntity.jsonData);
            extra.putInt("Party_Status", partyEntity.state);
            extra.putString("Party_Total", partyEntity.total);
            extra.putString("Party_Rewards", partyEntity.rewardsTotal);
            fragment.setArguments(extra);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,
                            R.anim.slide_right_in, R.anim.slide_right_out)
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null).commit();
        }
    }

    /**
     * Reparses a yyyy-MM-dd string and formats it with the given pattern in the default locale.
     * Input that does not parse gives "".
     */
    private String getDate(String tastingDate, String dateFormat) {
        DateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");

        Date dateWork = null;
        try {
            // The input pattern is fixed, so the dateFormat argument affects only the output.
            dateWork = formatter1.parse(tastingDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String date = "";

        // The Calendar round trip keeps the same instant, so the output shows the same day as the
        // input.
        if(dateWork != null) {
            long milliSeconds = dateWork.getTime();
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliSeconds);

            date = formatter.format(calendar.getTime());
        }

        return date;
    }

    /**
     * Builds a query for the current subscriber, excluding party_id 0, sorted by custom4
     * ascending, for the open or closed tab.
     */
    @Override
    public Loader<List<PartyEntity>> onCreateLoader(int id, Bundle args) {
        // If the profile lookup throws LeapException, the id stays "" and the query matches
        // subscriber_id equal to "".
        String susbscriberId = "";
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
             susbscriberId= profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        // Every caller in this class supplies "party_status", so args is never read without it.
        int typeTasting = args.getInt("party_status");

        String selection = "";
        String[] selectionArgs = new String[3];

        // Set here, before loading starts, so onLoadFinished for this same load sends the rows to
        // the matching adapter.
        if(typeTasting == ARGS_OPEN) {
            isOpenStatusParty = true;
            selection = "subscriber_id=? AND state !=? AND party_id!=?";
            selectionArgs[0] = susbscriberId;
            selectionArgs[1] = String.valueOf(STATUS_CLOSE);
            // String.valueOf("0") is just "0"; selectionArgs always has exactly three entries for
            // the three placeholders.
            selectionArgs[2] = String.valueOf("0");
        } else {
            isOpenStatusParty = false;
            selection = "subscriber_id=? AND state =? AND party_id!=?";
            selectionArgs[0] = susbscriberId;
            selectionArgs[1] = String.valueOf(STATUS_CLOSE);
            selectionArgs[2] = String.valueOf("0");
        }
        AsyncTaskLoader<List<PartyEntity>> cl = new PartiesCursorLoader(getActivity(), partyPlanningService, selection, selectionArgs,
                "custom4 ASC");
        return cl;
    }

    /**
     * Runs after each load: sets the empty-content view from the row count, syncs the reload
     * animation with the preference flag, then hands the rows to one adapter.
     */
    @Override
    public void onLoadFinished(Loader<List<PartyEntity>> loader, List<PartyEntity> data) {
        if(data.size() == 0){
            layoutNoContent.setVisibility(View.GONE);
        }else { if (data.size() == 1) {
            if (data.get(0).jsonData == null) {
                layoutNoContent.setVisibility(View.VISIBLE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
            }
        } else {
            layoutNoContent.setVisibility(View.GONE);
        }
        }
        // The same flag the reload button sets; while it is true the animation keeps running
        // across reloads.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        boolean isStartSynchronized = prefs.getBoolean("isStartSynchronizedTasting", false);
        if (!isStartSynchronized) {
            ActionBarCustomizationUtil.stopAnimation();
        } else {
            ActionBarCustomizationUtil.startAnimation(getContext());
        }

        // Only the adapter for the tab that was queried is replaced; the other keeps its previous
        // rows.
        if(isOpenStatusParty) {
            partiesOpenAdapter.addAllParties(data);
        }else{
            partiesClosedAdapter.addAllParties(data);
        }
    }

    /**
     * Both adapters drop their lists, so both RecyclerViews show zero rows until the next load.
     */
    @Override
    public void onLoaderReset(Loader<List<PartyEntity>> loader) {
        partiesOpenAdapter.addAllParties(null);
        partiesClosedAdapter.addAllParties(null);
    }
}
