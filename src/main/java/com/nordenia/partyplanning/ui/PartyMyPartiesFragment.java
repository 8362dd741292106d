/*
 * Shows the current user's parties in a scrollable table with a fixed header row and a fixed
 * status column, and lets the user filter them by state, start a sync and open a party's carts or
 * a new-party screen. Each time a PartyAdapter is built, it queries the parties provider for the
 * user's rows and the carts provider once per party, and wraps each result in a PartyName whose
 * data array feeds the table cells. A new adapter replaces the old one on resume, on every filter
 * spinner selection and after a successful sync. The spinner's ItemMenu array carries the selected
 * flag that SpinnerAdpater uses to style each entry.
 */
package com.nordenia.partyplanning.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.order.NothingSelectedSpinnerAdapter;
import com.nordenia.partyplanning.core.commons.PartyPlanningService;
import com.nordenia.partyplanning.core.commons.PartyPlanningServiceImpl;
import com.nordenia.partyplanning.core.entity.PartyEntity;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Component in charge of showing a table of the {@link com.nordenia.partyplanning.core.entity.PartyEntity
 * Parties} created by current user, which can be filtered by state.
 */
public class PartyMyPartiesFragment extends BaseFragment implements AdapterView.OnItemSelectedListener
{
    /**
     * Table adapter shown on screen; this field is reassigned only in onResume and after a
     * successful sync, while filter changes install their own adapter instance.
     */
    private BaseTableAdapter baseTableAdapter;

    private TableFixHeaders tableFixHeaders;
    private TextView synchronizeText;
    private MyProgressDialogFragment progressSyncParties;
    /**
     * State value that marks a closed party; getParties uses it to exclude closed parties, and
     * PartyName uses it to choose the closed or open label.
     */
    private final static int STATUS_PARTY_CLOSE = 3;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private PartyPlanningService partyPlanningService;

    private Spinner stateFilterSpinner;

    /**
     * Filter entries backing the state spinner, one per string in the filter array; their selected
     * flags are rewritten by checkItemSelectMenuRight.
     */
    private ItemMenu[] valuesRight;

    /**
     * Filter code meaning no state restriction; getParties then matches only on subscriber and a
     * non-zero party id.
     */
    private final int FILTER_ALL = -1;

    public static final String EXTRA_CART_TYPE = "cartType";

    @Inject
    private CommonsService commonModuleManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.party__fragment_myparties, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        TextView labCreateParty = (TextView)view.findViewById(R.id.lab_create_party);
        labCreateParty.setVisibility(View.VISIBLE);
        labCreateParty.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createParty();
            }
        });

        // Every filter entry starts with selected true, so all of them render highlighted until
        // the first spinner selection clears the flags.
        String[] spinnerFilerStates = getActivity().getResources().getStringArray(R.array.stencil__spinner_filter_state);
        valuesRight = new ItemMenu[spinnerFilerStates.length];

        for (int i = 0; i < spinnerFilerStates.length; i++)
        {
            ItemMenu item = new ItemMenu(i, spinnerFilerStates[i], true);
            valuesRight[i] = item;
        }

        stateFilterSpinner = (Spinner)view.findViewById(R.id.state_filter_sppiner);

        SpinnerAdpater adapterRight = new SpinnerAdpater(getActivity(), R.layout.spinner_item, valuesRight);

        stateFilterSpinner.setPrompt(getActivity().getResources().getString(R.string.stencil__spinner_filter_state_name));
        stateFilterSpinner.setOnItemSelectedListener(this);

        // The wrapper shows a placeholder layout until the user picks something, which is why
        // onItemSelected subtracts one from the position before marking the menu entry.
        stateFilterSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapterRight, R.layout.networkbuilder_filter_state_not_select, getActivity()));

        tableFixHeaders = (TableFixHeaders)view.findViewById(R.id.table);

        // Table height is fixed at 67 percent of the screen height; the multiplication runs before
        // the integer division, so 1920 px gives 1920 * 67 / 100 = 1286 px.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tableFixHeaders.getLayoutParams();
        params.height = height * 67/100 ;
        tableFixHeaders.setLayoutParams(params);

        synchronizeText = (TextView)view.findViewById(R.id.synchronize_text);
        synchronizeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress dialog must be shown before the sync starts, because both listener
                // callbacks call dismiss on it.
                progressSyncParties = MyProgressDialogFragment.newInstance("");
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction().
                        add(progressSyncParties, null);
                ft.commit();

                // The listener reloads the table once the synchronization finishes.
                partyPlanningService.setListener(listener);
                partyPlanningService.ppSyncProccess();
            }

        });

    }

    /**
     * Rebuilds the table with every party of the user on each resume, so a returning user sees
     * fresh data but the table no longer follows the filter chosen earlier.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        baseTableAdapter = new PartyAdapter(getActivity(), -1);
        tableFixHeaders.setAdapter(baseTableAdapter);
        String title = getString(R.string.party_planning__orders_my_parties);
        ActionBarCustomizationUtil.makeActionBar(title, getActivity());
    }

    /**
     * Opens CreatePartyFragment with fromParty set; when the network is reachable it passes
     * isOfflineParty false, otherwise it either passes true if the OFFLINE_PARTY resource flag
     * allows offline creation, or shows a no-connection alert and opens nothing.
     */
    private void createParty()
    {
        CreatePartyFragment newPartyFragment = new CreatePartyFragment();
        Bundle extra = new Bundle();
        extra.putBoolean("fromParty", true);

        if (DeviceConnection.networkReachable())
        {
            extra.putBoolean("isOfflineParty", false);

            newPartyFragment.setArguments(extra);

            FragmentManager fm = getActivity().getSupportFragmentManager();

            // Replacing content_frame and adding to the back stack lets the back button return to
            // this list.
            fm.beginTransaction()
                    .setCustomAnimations(
                            R.animator.slide_left_in, R.animator.slide_left_out,
                            R.animator.slide_right_in, R.animator.slide_right_out)
                    .replace(R.id.content_frame, newPartyFragment, "order").addToBackStack(null)
                    .commit();
        } else
        {
            boolean offline = getContext().getResources().getBoolean(R.bool.OFFLINE_PARTY);
            if (offline)
            {
                extra.putBoolean("isOfflineParty", true);

                newPartyFragment.setArguments(extra);
                FragmentManager fm = getActivity().getSupportFragmentManager();

                fm.beginTransaction()
                        .setCustomAnimations(
                                R.animator.slide_left_in, R.animator.slide_left_out,
                                R.animator.slide_right_in, R.animator.slide_right_out)
                        .replace(R.id.content_frame, newPartyFragment, "order").addToBackStack(null)
                        .commit();
            } else
            {
                // alert dialog showing the message
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        PartyMyPartiesFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                        getString(R.string.stencil__myoder_not_connection_title),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Counts the carts linked to a party and sums their amounts, returning both as strings that
     * the PartyAdapter constructor parses back; for carts with amounts "10.5" and "4" it returns
     * {"2", "14.5"}, and a party with no carts gives {"0", "0.0"}.
     */
    private String[] getCardQuantityAndTotal(long partyId)
    {
        String [] total = new String[2];
        double totalCard = 0;
        int quantityCard = 0;

        final StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "party_id=?";

        Cursor cursor = getActivity().getContentResolver().query(content.getCartsUri(), CartsQuery.PROJECTION, selection, new String[] {
                String.valueOf(partyId)
        }, null);

        while (cursor.moveToNext())
        {
            quantityCard += 1;
            // Column 4 of CartsQuery.PROJECTION is read as the cart amount; a null or non-numeric
            // value there makes parseDouble throw and stops the adapter from being built.
            totalCard += Double.parseDouble(cursor.getString(4));
        }

        if (cursor != null)
            cursor.close();

        total[0] = String.valueOf(quantityCard);
        total[1] = String.valueOf(totalCard);
        return total;
    }

    /**
     * Reads the current user's parties sorted by name, skipping rows whose party_id is 0; the
     * filter argument picks one of three queries: FILTER_ALL for no state condition, 4 for every
     * state except closed, and any other value for parties whose state equals it.
     */
    private List<PartyEntity> getParties(int filterSincronized)
    {
        String subscriberId = "";
        Profile profile;

        try
        {
            profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        }
        catch (LeapException e)
        {
            // When the profile lookup fails, subscriberId stays empty and the query runs with an
            // empty subscriber id.
            e.printStackTrace();
        }

        String selection = "";
        String[] selectionArgs = null;

        if (filterSincronized == FILTER_ALL)
        {
            selection = "subscriber_id=? AND party_id!=?";
            selectionArgs = new String[] {
                    subscriberId, "0"

            };
        } else if (filterSincronized == 4)
        {
            selection = "subscriber_id=? AND state !=? AND party_id!=?";
            selectionArgs = new String[] {
                    subscriberId, String.valueOf(STATUS_PARTY_CLOSE), "0"
            };

        } else
        {
            selection = "subscriber_id=? AND state =? AND party_id!=?";
            selectionArgs = new String[] {
                    subscriberId, String.valueOf(filterSincronized), "0"
            };
        }

        final StencilContentUri content = new StencilContentUri(getActivity());

        List<PartyEntity> list = new ArrayList<PartyEntity>();
        Cursor cursor = getActivity().getContentResolver().query(
                content.getPartiesUri(),
                PartyQuery.PROJECTION,
                selection,
                selectionArgs,
                "name ASC");

        while (cursor.moveToNext())
        {
            PartyEntity party = new PartyEntity();
            // Column positions 1 to 7 must follow the order of PartyQuery.PROJECTION; a change
            // there shifts every field read here.
            party.partyId = cursor.getLong(1);

            party.subscriberId = cursor.getString(2);
            party.state = cursor.getInt(3);
            party.name = cursor.getString(4);
            party.host = cursor.getString(5);
            party.jsonData = cursor.getString(6);
            party.creationDate = cursor.getLong(7);
            list.add(party);
        }

        if (cursor != null)
            cursor.close();

        return list;
    }

    /**
     * Feeds TableFixHeaders, where row -1 is the fixed header row and column -1 the fixed status
     * column, so arrays holding one entry per column are indexed with column + 1.
     */
    public class PartyAdapter extends BaseTableAdapter
    {
        private final float density;

        /**
         * Eight titles cover columns -1 to 6: index 0 is the blank corner cell, and the blank last
         * title sits over the play-button column.
         */
        private final String[] headers = { "   ", "ID",

                getResources().getString(R.string.party_planning__myparties_alias),
                getResources().getString(R.string.party_planning__myparties_host),
                getResources().getString(R.string.party_planning__myparties_date),
                getResources().getString(R.string.party_planning__myparties_total),
                getResources().getString(R.string.party_planning__myparties_status),
                "   ",
                };

        /**
         * Column widths in dp for columns -1 to 6, scaled by density in getWidth.
         */
        private final int[] widths = { 15, 30, 55, 60, 45, 25, 30, 25 };

        /**
         * One PartyName per party, in the same order as parties, so a table row index maps
         * straight to its entry.
         */
        private final PartyName[] familys;

        /**
         * Gravity per body column 0 to 6, indexed by column in getBody; the centered gravity at
         * index 7 is never reached by a body column.
         */
        private final int[] gravities = { Gravity.START | Gravity.CENTER_VERTICAL,
                Gravity.START | Gravity.CENTER_VERTICAL, Gravity.START | Gravity.CENTER_VERTICAL,
                Gravity.START | Gravity.CENTER_VERTICAL, Gravity.START | Gravity.CENTER_VERTICAL,
                Gravity.START | Gravity.CENTER_VERTICAL, Gravity.START | Gravity.CENTER_VERTICAL,
                Gravity.CENTER, };
        private List<PartyEntity> parties;

        /**
         * Runs the party query and one cart query per party on the calling thread while the
         * adapter is built, so construction cost grows with the number of parties.
         */
        private PartyAdapter(Context context, int filterSincronized)
        {
            parties = getParties(filterSincronized);
            this.familys = new PartyName[parties.size()];

            int indexCart = 0;

            for (PartyEntity partyEntity : parties)
            {
                String[] totalsCard = getCardQuantityAndTotal(partyEntity.partyId);
                int quantityCards = Integer.parseInt(totalsCard[0]);
                double totalCards = Double.parseDouble(totalsCard[1]);

                familys[indexCart] = new PartyName(partyEntity.partyId, partyEntity.name, partyEntity.host,
                    partyEntity.creationDate, quantityCards, totalCards, partyEntity.state, partyEntity.jsonData);
                indexCart++;
            }

            density = context.getResources().getDisplayMetrics().density;

        }

        @Override
        public int getRowCount()
        {
            return parties.size();
        }

        @Override
        public int getColumnCount()
        {
            // Seven scrollable columns 0 to 6 (id, alias, host, date, total, status, play), plus
            // the fixed column -1 that TableFixHeaders adds.
            return 7;
        }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent)
        {
            final View view;

            // getItemViewType only returns 0 to 3, so the default branch is reached only if that
            // mapping changes.
            switch (getItemViewType(row, column)) {
                case 0:
                    view = getFirstHeader(row, column, convertView, parent);
                    break;
                case 1:
                    view = getHeader(row, column, convertView, parent);
                    break;
                case 2:
                    view = getFirstBody(row, column, convertView, parent);
                    break;
                case 3:
                    view = getBody(row, column, convertView, parent);
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return view;
        }

        /**
         * Corner cell at row -1 and column -1, showing the blank first title in bold white.
         */
        private View getFirstHeader(int row, int column, View convertView, ViewGroup parent)
        {
            if (null == convertView)
            {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.networkbuilder__item_table_header_first, parent, false);
            }

            final TextView textView = (TextView)convertView.findViewById(android.R.id.text1);

            textView.setText(headers[0]);
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            return convertView;
        }

        /**
         * Header cells show headers[column + 1]; column 1, for example, shows headers[2], the
         * alias title.
         */
        private View getHeader(int row, int column, View convertView, ViewGroup parent)
        {
            if (null == convertView)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table_header,
                    parent, false);
            }

            final TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
            textView.setText(headers[column + 1]);
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textView.setPadding(10, 0, 0, 0);
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            return convertView;
        }

        /**
         * Status column cell: data[0] holds the party state, picked up as data[column + 1] because
         * column is -1 here.
         */
        private View getFirstBody(int row, int column, View convertView, ViewGroup parent)
        {
            if (null == convertView)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table_first,
                    parent, false);

            }
            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));
            TextView textView = (TextView)convertView.findViewById(android.R.id.text1);

            if (column == -1)
            {
                int status = Integer.parseInt(getParty(row).data[column + 1]);
                // States 0, 1 and 4 show the synchronized icon, 2 the ready icon and 3 the closed
                // icon; any other state leaves the drawable as it was.
                switch (status) {
                    case 0:

                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_synchronized, 0, 0, 0);

                        break;

                    case 1:

                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_synchronized, 0, 0, 0);
                        break;

                    case 2:
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_ready, 0, 0, 0);
                        break;

                    case 3:
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed, 0, 0, 0);
                        break;

                    case 4:
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_synchronized, 0, 0, 0);
                        break;
                    default:
                        break;
                }

            }

            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            return convertView;
        }

        /**
         * Body cells read data[column + 1], so column 0 is the party id, 1 the name, 2 the host, 3
         * the date, 4 the total and 5 the status label, while column 6 holds the play button
         * instead of text.
         */
        private View getBody(int row, int column, View convertView, ViewGroup parent)
        {
            if (null == convertView)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table, parent,
                    false);
            }

            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));
            TextView textView = (TextView)convertView.findViewById(android.R.id.text1);

            if (column == 3)
            {
                String date = getParty(row).data[column + 1];
                textView.setText(com.nordenia.stencil.lib.ui.util.Utils.getFormatPartyDateMMMDDYYYY(date));
            } else if (column == 4)
            {
                // Splits the total string such as "14.5" into whole and decimal parts and renders
                // them through the sup_number HTML template.
                String[] numberParts = NumberUtils.getDecimalNumberParts(getParty(row).data[column + 1]);
                String priceValue = numberParts[0];
                String centsValue = numberParts[1];

                textView
                    .setText(Html.fromHtml(PartyMyPartiesFragment.this.getResources().
                            getString(R.string.sup_number, priceValue, centsValue)));
            } else if (column == 6)
            {
                ImageView imageView = (ImageView)convertView.findViewById(R.id.btn_play);
                imageView.setImageResource(R.drawable.ic_play);
                imageView.setVisibility(View.VISIBLE);

                // The 25 is a dp value scaled by density, so at density 2.0 each side gets 50 px.
                int paddingPixel = 25;
                int paddingDp = (int)(paddingPixel * density);
                imageView.setPadding(paddingDp, 0, paddingDp, 0);

                // Hiding the text keeps the button alone in this cell; the else branch below hides
                // the button and shows the text again, because cell views are reused across
                // columns.
                textView.setVisibility(View.GONE);

                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {

                        PartyCartsExpandableFragment fragment = new PartyCartsExpandableFragment();
                        // The row is read when the button is clicked, so it uses familys of this
                        // adapter, not the adapter on screen at that time.
                        long partyId = getParty(row).partyId;
                        String name = getParty(row).name;
                        int status = getParty(row).status;

                        Bundle extra = new Bundle();
                        extra.putLong("Party_ID", partyId);
                        extra.putString("Party_Name", name);
                        extra.putInt("Party_Status", status);

                        fragment.setArguments(extra);

                        ((MainActivity)getActivity()).addFragment(fragment);
                    }
                });
            } else
            {
                String s = getParty(row).data[column + 1];

                textView.setText(getParty(row).data[column + 1]);
                textView.setClickable(false);
                ImageView imageView = (ImageView)convertView.findViewById(R.id.btn_play);

                imageView.setVisibility(View.GONE);

                textView.setVisibility(View.VISIBLE);

            }

            textView.setGravity(gravities[column]);
            textView.setPadding(10, 0, 10, 0);
            return convertView;
        }

        @Override
        public int getWidth(int column)
        {
            // Shifts by one for the fixed column; column 2 uses widths[3] = 60 dp, which is 120 px
            // at density 2.0.
            return Math.round(widths[column + 1] * density);
        }

        @Override
        public float getHeight(int row)
        {
            // Header row is 35 dp and body rows 45 dp; at density 2.0 these become 70 and 90 px.
            final int height;
            if (row == -1)
            {
                height = 35;
            } else
            {
                height = 45;
            }

            return Math.round(height * density);
        }

        /**
         * Type 0 is the corner, 1 the header row, 2 the fixed status column and 3 the body, and
         * getView dispatches on these same values.
         */
        @Override
        public int getItemViewType(int row, int column)
        {
            final int itemViewType;
            if (row == -1 && column == -1)
            {
                itemViewType = 0;
            } else if (row == -1)
            {
                itemViewType = 1;
            } else if (column == -1)
            {
                itemViewType = 2;
            } else
            {
                itemViewType = 3;
            }
            return itemViewType;
        }

        @Override
        public int getViewTypeCount()
        {
            return 3 + 2;
        }

        private PartyName getParty(int row)
        {
            return familys[row];
        }
    }

    /**
     * Row model for one party: keeps id, name and state for the play button, and data, the strings
     * the table cells show.
     */
    private class PartyName
    {
        private long partyId;
        private String name;
        private int status;
        private String[] data;

        PartyName(long partyId, String name, String host, long creationDate, int quantityCard, double total, int state,
                  String extraData)
        {
            this.partyId = partyId;
            this.name = name;
            this.status = state;

            // Get date from json
            String date = gson.fromJson(extraData, PartyPojo.class).PartyDate;

            String everyBit = "";

            // Builds the cart-count text with the singular string for exactly one cart and the
            // plural otherwise; the result is not stored in data.
            if (quantityCard == 1)
            {
                everyBit = quantityCard + " " +
                        getResources().getString(R.string.party_planning__myparties_carro);
            } else
            {
                everyBit = quantityCard + " " +
                        getResources().getString(R.string.party_planning__myparties_carros);
            }

            String status_text = "";

            if (state == STATUS_PARTY_CLOSE)
            {
                status_text = getResources().getString(R.string.party_planning__myparties_status_close);
            } else {
                status_text = getResources().getString(R.string.party_planning__myparties_status_open);
            }

            // Index order is state, id, name, host, date, total, status label, empty; getFirstBody
            // and getBody rely on it through column + 1.
            this.data = new String[] {
                    String.valueOf(state), String.valueOf(partyId), name, host, date, String.valueOf(total),
                    status_text, ""
                    };
        }
    }

    /**
     * Spinner entry holding its position id, its display text and whether SpinnerAdpater should
     * highlight it.
     */
    public static class ItemMenu
    {
        private int id;
        private String name;
        private boolean selected;

        public ItemMenu()
        {
        }

        public ItemMenu(int id, String name, boolean selected)
        {
            super();
            this.id = id;
            this.name = name;
            this.selected = selected;
        }

        public int getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }
    }

    /**
     * Clears every selected flag and then marks one entry; a negative position, which comes from
     * the placeholder row, marks entry 0, so spinner position 0 and 1 both highlight the first
     * entry.
     */
    private void checkItemSelectMenuRight(int position)
    {
        for (int i = 0; i < valuesRight.length; i++)
        {
            valuesRight[i].setSelected(false);
        }

        if (position < 0)
        {
            valuesRight[0].setSelected(true);
        } else if (position >= 0)
        {
            valuesRight[position].setSelected(true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The first child of the spinner is its collapsed view, restyled on each selection; it can
        // be null before that view is laid out.
        TextView textView = ((TextView)parent.getChildAt(0));
        if (textView != null)
        {
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__greyligth));
            textView.setTextSize(17);
        }

        // Defaults to the all-parties table, used when the event comes from a spinner other than
        // the state filter.
        PartyAdapter baseTableAdapter = new PartyAdapter(getActivity(), -1);

        if (parent == stateFilterSpinner)
        {
            checkItemSelectMenuRight(position - 1);

            if (textView != null)
                textView.setGravity(Gravity.LEFT);
            
            // Spinner positions are mapped to a state code; position 3, for example, gives state
            // 3, and the table then lists only closed parties.
            baseTableAdapter = new PartyAdapter(getActivity(), getRightFilterPosition(position));
        }

        tableFixHeaders.setAdapter(baseTableAdapter);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Renders the filter entries for both the collapsed spinner and its drop-down, styling each by
     * its ItemMenu selected flag.
     */
    private class SpinnerAdpater extends ArrayAdapter<ItemMenu>
    {
        ItemMenu[] values;

        public SpinnerAdpater(Context ctx, int txtViewResourceId, ItemMenu[] objects)
        {
            super(ctx, txtViewResourceId, objects);
            this.values = objects;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
        {
            return getCustomView(position, cnvtView, prnt, true);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt)
        {
            return getCustomView(pos, cnvtView, prnt, false);
        }

        /**
         * Inflates a new row on every call instead of reusing convertView; drop-down rows get
         * extra padding, and selected entries show white bold text while others show grey.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, boolean isDropDown)
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.spinner_item, parent, false);
            TextView main_text = (TextView)view.findViewById(android.R.id.text1);

            if (isDropDown)
            {
                main_text.setPadding(10, 13, 10, 13);
            }

            main_text.setText(values[position].getName());
            main_text.setTextSize(17);

            if (values[position].isSelected())
            {
                main_text.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
                main_text.setTypeface(Typeface.DEFAULT_BOLD);
            } else
            {
                main_text.setTextColor(getActivity().getResources().getColor(R.color.stencil__greytitle));
            }
            return view;
        }
    }

    /**
     * Maps a spinner position to the code getParties takes: 0 and 1 give FILTER_ALL, 2 and 4 give
     * 4 (not closed), 3 gives 3 (closed) and 5 gives 2; any other position keeps the initial -1,
     * which is the same as FILTER_ALL.
     */
    private int getRightFilterPosition(int positionFilterState)
    {
        int filterState = -1;
        switch (positionFilterState) {
            case 0:
                filterState = FILTER_ALL;
                break;

            case 1:
                filterState = FILTER_ALL;
                break;

            case 2:
                filterState = 4;
                break;

            case 3:
                filterState = 3;
                break;

            case 4:
                filterState = 4;
                break;

            case 5:
                filterState = 2;
                break;

        }

        return filterState;
    }

    /**
     * Sync callback registered by the sync button; it dismisses the progress dialog and on success
     * reloads every party on the UI thread, ignoring the filter currently chosen in the spinner.
     */
    private PartyPlanningServiceImpl.NotifyCompleteSync listener = new PartyPlanningServiceImpl.NotifyCompleteSync() {

        @Override
        public void onCompleteSuccess() {
            progressSyncParties.dismiss();
            // Returns early when the fragment is detached, and checks again inside the Runnable
            // because the fragment may detach before it runs.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() == null)
                        return;
                    baseTableAdapter = new PartyAdapter(getActivity(), FILTER_ALL);
                    tableFixHeaders.setAdapter(baseTableAdapter);
                }
            });

        }

        @Override
        public void onCompleteError(String errorCode) {
            // A failed sync only closes the progress dialog; the table and the error code are left
            // as they are.
            progressSyncParties.dismiss();
        }

    };

    public static final String EXTRA_MEMBER_TYPE = "MemberType";
}
