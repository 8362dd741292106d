/*
 * Shows every non-host cart of one party in a fixed-header table, with one group row per cart
 * followed by its item rows, plus grand-total and receivable labels, and an action bar whose
 * buttons depend on the party status. Cart, item and payment data are read from the content
 * provider each time OrderAdapter is built, which happens in onResume and onItemSelected. Party
 * status comes from the parties table and decides whether checkout, closing, details or
 * sampler-order actions proceed or show a dialog. Dialog button presses return through
 * onPositiveClick keyed by dialog id. A sampler-order status request sent from onViewCreated
 * answers through onResponse or onError.
 */
package com.nordenia.partyplanning.ui;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderDetailInfo;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.partyplanning.core.entity.Party;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.provider.StencilProvider;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * My Orders
 */
public class PartyCartsFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener
{
    /**
     * Grid that OrderAdapter fills; it is replaced with a new adapter on every resume and item
     * selection.
     */
    private TableFixHeaders tableFixHeaders;
    /**
     * Labels under the table, written by the OrderAdapter constructor, so they must be found in
     * onViewCreated before any adapter is built.
     */
    private TextView totalPendingPaymentText, totalText;

    /**
     * Supplies the donations catalog id checked before closing a party or checking out a cart.
     */
    @Inject private CatalogsService catalogsService;
    @Inject private MobileLibraryManager mobileLibraryManager;
    /**
     * Supplies the rewards flag and the settings list that gate closing and checkout.
     */
    @Inject private CommonsService commonModuleManager;


    /**
     * Read from the "Party_ID" argument; it is the key for every party, cart and sampler-order
     * query in this class.
     */
    private long partyId;
    private String partyName;
    /**
     * Values used by the code: 3 selects the first action-bar layout, 2 allows closing, 0 makes
     * checkout, closing and sampler order show a dialog with a details button instead.
     */
    private int partyStatus;
    /**
     * Dialog id passed to MyAlertDialogFragment; a positive click on a dialog with this id opens
     * the party details screen.
     */
    private final int CLOSE_PARTY = 3;
    /**
     * Dialog id for the create-sampler-order prompt; a positive click starts
     * PartySamplerOrderActivity.
     */
    private final int DIALOG_CREATE_SAMPLE_ORDER = 4;
    /**
     * Set by obtainData from the stored party JSON; left null when no matching party row exists.
     */
    private String mPartyDate;
    private String mCorporateId;

    @Override
    public void onPositiveClick(int which)
    {
        if(which == CLOSE_PARTY)
        {
            detailsParty();
        }
        else if(which == DIALOG_CREATE_SAMPLE_ORDER)
        {
            // The party id is put in a Bundle under "partyId", the same key samplerOrder uses with
            // putExtra, so the activity gets it either way.
            Intent i = new Intent(getActivity(), PartySamplerOrderActivity.class);
            Bundle extras = new Bundle();
            extras.putLong("partyId", partyId);
            i.putExtras(extras);
            startActivity(i);
        }
    }

    @Override
    public void onNegativeClick(int which)
    {
    }

    @Override
    public void onHelpClick(int which)
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only inflates the layout; arguments and views are wired in onViewCreated because the
        // adapter needs the total labels found there.
        return inflater.inflate(R.layout.party__card_fragment_myorders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are required: getArguments() must not be null when the fragment is shown.
        partyId = getArguments().getLong("Party_ID");
        partyName = getArguments().getString("Party_Name");
        // partyClosed is set only by onActivityResult; when true, the status is read from the
        // provider instead of the possibly outdated "Party_Status" argument.
        if(partyClosed){
            partyStatus = getPartyStatus();
        }else{
            partyStatus = getArguments().getInt("Party_Status");
        }
        tableFixHeaders = (TableFixHeaders) view.findViewById(R.id.table);
        totalPendingPaymentText = (TextView) view.findViewById(R.id.total_pending_payment_text);
        totalText = (TextView) view.findViewById(R.id.total_text);
        // Must run before the check below, which needs mPartyDate, and before building the
        // request, which needs mCorporateId.
        obtainData();
        // The status request is sent only when the party date is not a valid closing date and the
        // sampler-order feature is on.
        if(!Utils.isValidPartyClosingDate(mPartyDate) && Utils.hasSamplerOrder(getActivity()))
        {
            Party party = new Party();
            party.PartyId = String.valueOf(partyId);
            party.CorporateId = mCorporateId;
            // The request body is the JSON of a Party holding only the party id as text and the
            // corporate id; the reply arrives in onResponse or onError under the same message
            // type.
            String json = gson.toJson(party);
            MessengerTask.execute(getActivity(), this, json, "PPSamplerOrderStatus");
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reads the id again and reloads status from the provider so changes made on other
        // screens, such as closing, show up on return.
        partyId = getArguments().getLong("Party_ID");
        showActionBar(true);
        partyStatus = getPartyStatus();
        drawActionBar();
        // A fresh adapter rereads carts, items and payments from the provider and rewrites the
        // total labels, so edits made in the cart screens appear after resume.
        BaseTableAdapter orderAdapter = new OrderAdapter(getActivity());
        tableFixHeaders.setAdapter(orderAdapter);
    }

    /**
     * Becomes true when PartyClosingActivity returns RESULT_OK with "partyClosed" set; from then
     * on the status is reloaded rather than taken from the arguments.
     */
    private boolean partyClosed = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // Request code 1 is used by both launches of PartyClosingActivity, from the status-3
            // checkout button and from closeParty.
            case 1:
                if(resultCode == Activity.RESULT_OK)
                {
                    // A null Intent with RESULT_OK would throw here; the closing activity is
                    // expected to always return data with OK.
                    partyClosed = data.getBooleanExtra("partyClosed" , false);
                    if(partyClosed){
                        partyStatus = getPartyStatus();
                    }else {
                        partyStatus = getArguments().getInt("Party_Status");
                    }
                    // Redraws the buttons so they follow the possibly changed status.
                    drawActionBar();
                }
                break;
        }
    }

    private void obtainData()
    {
        // Falls back to an empty id when the profile can't be read, so the query still runs but
        // can only match rows stored with an empty subscriber.
        String subscriberId;
        try
        {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        }
        catch(LeapException e)
        {
            e.printStackTrace();
            subscriberId = "";
        }
        StencilContentUri contentUri = new StencilContentUri(getActivity());
        String where = "subscriber_id=? AND party_id=?";
        Cursor cursor = getActivity().getContentResolver().query(contentUri.getPartiesUri(),
                PartyQuery.PROJECTION, where, new String[] { subscriberId, String.valueOf(partyId) }, null);
        // When several rows match, the last one wins; column 6 of PartyQuery.PROJECTION holds the
        // party as JSON, parsed into PartyPojo.
        while(cursor.moveToNext())
        {
            PartyPojo party = gson.fromJson(cursor.getString(6), PartyPojo.class);
            mPartyDate = party.PartyDate;
            mCorporateId = party.CorporateId;
        }
        cursor.close();
    }

    private void drawActionBar()
    {
        // Status 3 gets unconditional handlers; every other status goes through network and status
        // checks in the else branch.
        if(partyStatus == 3)
        {
            // Four labelled actions are passed in order: details, checkout, back and sampler
            // order; the sampler-order label is empty when the feature is off.
            ActionBarCustomizationUtil.makeActionBar(partyName, partyStatus, getString(R.string.party_planning__details), 0, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same transaction as detailsParty, but opened without checking the network.
                    CreatePartyFragment newPartyFragment = new CreatePartyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromParty", true);
                    bundle.putString("partyId", String.valueOf(partyId));
                    newPartyFragment.setArguments(bundle);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
                            .replace(R.id.content_frame, newPartyFragment).addToBackStack(null).commit();
                }
            }, getString(R.string.party_planning__checkout), 0, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
                    intent.putExtra("partyId", partyId);
                    // Tells the closing activity the party is already closed; the result comes
                    // back in onActivityResult with request code 1.
                    intent.putExtra("partyClosed", true);
                    startActivityForResult(intent, 1);
                }
            }, getString(R.string.party_planning__back), R.drawable.back_big, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Goes back through the activity, while the other branch pops this fragment's
                    // back stack.
                    getActivity().onBackPressed();
                }
            },Utils.hasSamplerOrder(getActivity())? getString(R.string.party_planning_sampler_order) : "",new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    samplerOrder();
                }
            },getActivity());
        }
        else
        {
            ActionBarCustomizationUtil.makeActionBar(partyName, partyStatus, getString(R.string.party_planning__details), 0, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Details is opened only when the network is reachable; otherwise an info
                    // dialog with id 0 is shown, so its OK does nothing more.
                    if(DeviceConnection.networkReachable())
                    {
                        detailsParty();
                    }
                    else
                    {
                        DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(PartyCartsFragment.this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                                null, getString(R.string.party_planning_closing_not_connection_dialog_message), getString(android.R.string.ok), null, null);
                        showDialogOnTop(dialogFragment);
                    }
                }
            }, getString(R.string.party_planning__checkout), 0, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(DeviceConnection.networkReachable())
                    {
                        // Status 2 closes directly; status 0 shows the dialog with id CLOSE_PARTY,
                        // whose positive button leads to details; any other status shows a
                        // not-ready message.
                        if(partyStatus == 2)
                        {
                            closeParty();
                        }
                        else if(partyStatus == 0)
                        {
                            DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(PartyCartsFragment.this, CLOSE_PARTY, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                                    null, getString(R.string.party_planning_closing_party_unsynchronized_dialog_message), getString(R.string.party_planning__details), getString(android.R.string.cancel), null);
                            showDialogOnTop(dialogFragment);

                        }else{
                            DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(PartyCartsFragment.this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                                    null, getString(R.string.party_planning_closing_not_ready_dialog_message), getString(android.R.string.ok), null, null);
                            showDialogOnTop(dialogFragment);
                        }
                    }
                    else
                    {
                        DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(PartyCartsFragment.this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                                null, getString(R.string.party_planning_closing_not_connection_dialog_message), getString(android.R.string.ok), null, null);
                        showDialogOnTop(dialogFragment);
                    }

                }
            }, getString(R.string.party_planning__back), R.drawable.back_big, new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getFragmentManager().popBackStack();
                }
            },Utils.hasSamplerOrder(getActivity())? getString(R.string.party_planning_sampler_order) : "",  new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    samplerOrder();
                }
            },getActivity());
        }
    }

    /**
     * Opens the sampler order screen when online and the status is not 0; status 0 shows the
     * CLOSE_PARTY dialog, so pressing its positive button opens details instead.
     */
    private void samplerOrder()
    {
        if(DeviceConnection.networkReachable()){
            if(partyStatus != 0)
            {
                Intent i = new Intent(getActivity(), PartySamplerOrderActivity.class);
                i.putExtra("partyId", partyId);
                startActivity(i);
            }
            else
            {
                DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(PartyCartsFragment.this, CLOSE_PARTY, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                        null, getString(R.string.party_planning_sampler_order_party_unsynchronized_dialog_message), getString(R.string.party_planning__details), getString(android.R.string.cancel), null);
                showDialogOnTop(dialogFragment);
            }
        }else{
            DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(PartyCartsFragment.this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                    null, getString(R.string.party_planning_closing_not_connection_dialog_message), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialogFragment);
        }
    }

    /**
     * Closing is blocked by a data-download dialog when a required part is missing: rewards
     * required but absent, or donations required but the donations catalog has no products.
     */
    private void closeParty()
    {
        boolean rewardsRequired = getResources().getBoolean(R.bool.PP_REWARDS_REQUIRED);
        boolean hasRewards = commonModuleManager.hasRewards();
        boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
        String donationsCatalogId = catalogsService.getDonationsCatalogId();
        boolean hasDonations = containsProductInCatalog(donationsCatalogId);
        // Example: rewards required true and hasRewards false shows the dialog whatever the
        // donations values are; with both flags false the activity always opens.
        if((rewardsRequired && !hasRewards) || (donationsRequired && !hasDonations))
        {
            DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(PartyCartsFragment.this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                    null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialogFragment);
        }
        else
        {
            Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
            intent.putExtra("partyId", partyId);
            // Launched for result with request code 1 so onActivityResult can reload the status
            // once the party is closed.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Swaps the content frame for CreatePartyFragment with the party id as text, and adds to the
     * back stack so Back returns to this list.
     */
    private void detailsParty()
    {
        CreatePartyFragment newPartyFragment = new CreatePartyFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromParty", true);
        bundle.putString("partyId", String.valueOf(partyId));
        newPartyFragment.setArguments(bundle);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
                .replace(R.id.content_frame, newPartyFragment).addToBackStack(null).commit();
    }

    /**
     * Returns true when the product-price query finds at least one product in the catalog; a null
     * catalog id or a null cursor gives false.
     */
    private boolean containsProductInCatalog(String catalogId)
    {
        boolean containsProduct = false;
        if(catalogId != null)
        {
            final StencilContentUri contentUri = new StencilContentUri(getActivity());
            String where = "products.catalogId=?";
            Cursor cursor = getActivity().getContentResolver().query(contentUri.getProductPriceUri(), ProductsQuery.PROJECTION, where, new String[]{catalogId}, null);
            if(cursor != null && cursor.moveToNext())
            {
                containsProduct = true;
            }
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return containsProduct;
    }

    /**
     * Builds ProductItem objects from the cart-items table rows for one cart id, in provider
     * order.
     */
    private List<ProductItem> getCartItems(String cartId)
    {
        final StencilContentUri contentUri = new StencilContentUri(getActivity());
        List<ProductItem> list = new ArrayList<ProductItem>();
        String where = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(contentUri.getCartItemsUri(), CartItemsQuery.PROJECTION, where, new String[]
        { cartId }, null);
        while(cursor.moveToNext())
        {
            ProductItem item = ProductItem.initWithCursor(cursor);
            list.add(item);
        }
        if(cursor != null)
        {
            cursor.close();
        }
        return list;
    }

    /**
     * Adds basePrice times quantity over the cart's CartItem objects; for example 2.5 x 4 plus 3.0
     * x 1 gives "13.0".
     */
    private String getTotalCart(Cart item)
    {
        double total = 0;
        List<Object> items = item.items;
        // Every element must be a CartItem, as getItems creates, or the casts throw.
        for(Object cartItem : items)
        {
            total = total + (Double.parseDouble(((CartItem) cartItem).basePrice) * ((CartItem) cartItem).quantity);
        }
        return String.valueOf(total);
    }

    /**
     * Loads the current subscriber's guest carts for this party, that is rows with is_host "0",
     * sorted by name; each cart gets its items and its summed payments.
     */
    private List<Cart> getCart()
    {
        // An empty string is kept when the profile can't be read, so the query runs with an empty
        // buyer.
        String subscriberId = "";
        try
        {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        }
        catch(LeapException e)
        {
            e.printStackTrace();
        }
        final String selection = "buyer=? AND party_id=? AND is_host=?";
        final String[] selectionArgs =
        { subscriberId, String.valueOf(partyId), "0" };
        final ContentUriCarts contentUri = new ContentUriCarts(getActivity());
        List<Cart> data = new ArrayList<Cart>();
        Cursor cursor = contentUri.query(CartsQuery.PROJECTION, selection, selectionArgs, "name ASC");
        while(cursor.moveToNext())
        {
            Cart cart = new Cart();
            // The column indexes must follow the order of CartsQuery.PROJECTION; changing that
            // projection shifts every value read here.
            cart.id = cursor.getLong(1);
            cart.name = cursor.getString(3);
            cart.type = cursor.getString(6);
            cart.total = cursor.getString(4);
            cart.syncronized = cursor.getInt(7);
            cart.credit = cursor.getString(8);
            cart.extraData = cursor.getString(9);
            cart.partyId = cursor.getString(10);
            // Two extra queries run for each cart, one for payments and one for items.
            cart.pendingPayment = getPayments(cart.id);
            cart.items = getItems(cart.id);
            cart.isRemote = cursor.getInt(13);
            // Carts with no items are left out, so every group row in the table has at least one
            // item row after it.
            if(cart.items.size() > 0)
            {
                data.add(cart);
            }
        }
        if(cursor != null)
        {
            cursor.close();
        }
        return data;
    }

    /**
     * Sums payments.amount for one cart through raw SQL on the provider's own database, reached
     * through a ContentProviderClient for the authority string resource.
     */
    private double getPayments(long cartId)
    {
        ContentProviderClient mClient = getActivity().getContentResolver().acquireContentProviderClient(getString(R.string.PROVIDER_AUTORITY));
        // getLocalContentProvider only returns a provider living in this process, and the cast
        // requires it to be a StencilProvider.
        StencilProvider stencilProvider = ((StencilProvider) mClient.getLocalContentProvider());
        SQLiteDatabase db = stencilProvider.getOpenHelper().getReadableDatabase();
        String query = "SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?";
        Cursor cursor = db.rawQuery(query, new String[]
        { String.valueOf(cartId) });
        // An aggregate SUM query always yields exactly one row, so the position is valid without
        // checking the boolean result.
        cursor.moveToNext();
        double total = cursor.getDouble(0);
        cursor.close();
        // The client is released after the cursor is closed so the provider is not held beyond
        // this call.
        mClient.release();
        return total;
    }

    /**
     * Creates one CartItem per cart-items row; indexes 0, 5, 1, 4, 2 and 8 of
     * CartItemsQuery.PROJECTION give cart id, sku, name, price, quantity and back-order quantity.
     */
    private List<Object> getItems(long cartId)
    {
        List<Object> data = new ArrayList<Object>();
        final StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[]
        { String.valueOf(cartId) }, null);
        while(cursor.moveToNext())
        {
            CartItem item = new CartItem();
            item.cartId = cursor.getLong(0);
            item.sku = cursor.getString(5);
            item.name = cursor.getString(1);
            // The price is kept as text from String.valueOf, for example 12.5 becomes "12.5", and
            // OrderAdapter parses it back with Double.parseDouble.
            item.basePrice = String.valueOf(cursor.getDouble(4));
            item.quantity = cursor.getInt(2);
            item.BkOdrQty = cursor.getInt(8);
            data.add(item);
        }
        if(cursor != null)
        {
            cursor.close();
        }
        return data;
    }

    /**
     * Returns column 3 of the last matching party row, or 0 when no row matches, which the checks
     * elsewhere treat the same as status 0.
     */
    private int getPartyStatus()
    {
        int determinateStatus = 0;
        final StencilContentUri contentUri = new StencilContentUri(getActivity());
        String where = "party_id=?";
        Cursor cursor = getActivity().getContentResolver().query(contentUri.getPartiesUri(), PartyQuery.PROJECTION, where, new String[]
        { String.valueOf(partyId) }, null);
        while(cursor.moveToNext())
        {
            determinateStatus = cursor.getInt(3);
        }
        if(cursor != null)
        {
            cursor.close();
        }
        return determinateStatus;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Restyles the first child of the AdapterView, when present, then rebuilds the table like
        // onResume.
        final TextView textView = (TextView) parent.getChildAt(0);
        if(textView != null)
        {
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__greyhint));
            textView.setTextSize(17);
        }
        BaseTableAdapter orderAdapter = new OrderAdapter(getActivity());
        tableFixHeaders.setAdapter(orderAdapter);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * Info dialog with id 0 for the no-connection case of the cart checkout button.
     */
    private void showDialog()
    {
        String title = getString(R.string.stencil__myoder_not_connection_title);
        String messageError = getString(R.string.stencil__myoder_not_connection_message);
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO, title, messageError,
                getString(android.R.string.ok), null, null);
        showDialogOnTop(myAlertDialogFragment);
    }

    /**
     * Both dialog callbacks hand off to the base fragment's top-dialog helpers.
     */
    @Override
    public void onDialogShow(DialogFragment dialogFragment)
    {
        showDialogOnTop(dialogFragment);
    }

    @Override
    public void onDialogDismis(DialogFragment dialogFragment)
    {
        dismissDialogOnTop(dialogFragment);
    }

    @Override
    public void onResponse(String messageType, String response)
    {
        // Only the sampler-order status reply is handled; other message types are ignored.
        if("PPSamplerOrderStatus".equals(messageType))
        {
            proccessResponse(gson.fromJson(response,SamplerOrder.class));
        }

    }

    @Override
    public void onError(String messageType, Exception error)
    {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_ALERT,
                null, getString(R.string.party_planning_closing_not_connection_dialog_message),
                getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    /**
     * An error with a non-empty code is reported first; otherwise status "Empty" prompts to create
     * a sampler order, and any other status shows nothing.
     */
    private void proccessResponse(SamplerOrder samplerOrderResponse)
    {
        // When Error is present but its code is empty, the response is treated as successful and
        // SamplerStatus is checked.
        if(samplerOrderResponse.Error != null && !samplerOrderResponse.Error.ErrorCode.equals(""))
        {
            String title = getString(R.string.stencil__dialog_alert_title);
            // Dialog id 1 is not handled in onPositiveClick, so this dialog only informs.
            DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(this, 1, samplerOrderResponse.Error, title,
                    getString(android.R.string.ok));
            showDialogOnTop(dialogFragment);
        }
        else if(samplerOrderResponse.SamplerStatus.equals("Empty"))
        {
            String title = getString(R.string.party_planning_created_order_sample_dialog_title);
            String message = getString(R.string.party_planning_created_order_sample_dialog_message);
            // Uses DIALOG_CREATE_SAMPLE_ORDER so that the proceed button starts
            // PartySamplerOrderActivity through onPositiveClick.
            DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(this, DIALOG_CREATE_SAMPLE_ORDER,
                    MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message, getString(R.string.proceed), getString(R.string.maybe_later), null);
            showDialogOnTop(dialogFragment);
        }
    }


    /**
     * Passed to Cart.openCart by the update button; its callback does nothing, so the table is
     * rebuilt only by onResume or onItemSelected.
     */
    DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListener = new DynamicCatalogListFragment.RefreshCartListContentListener()
    {
        @Override
        public void refreshCartList()
        {

        }
    };

    /**
     * Maps carts onto the table: row -1 is the header row and column -1 is the fixed first column,
     * each cart takes a group row followed by one row per item, and the constructor also writes
     * both total labels.
     */
    public class OrderAdapter extends BaseTableAdapter
    {

        /**
         * Header text for columns -1 to 3; headers[column + 1] picks the title, so sku sits in the
         * fixed column.
         */
        private final String headers[] =
        { getResources().getString(R.string.order_table_sku), getResources().getString(R.string.order_table_name_product),
                getResources().getString(R.string.order_table_price), getResources().getString(R.string.order_table_quantity),
                getResources().getString(R.string.order_table_total) };

        /**
         * Column widths in dp, indexed by column + 1 and scaled by density in getWidth.
         */
        private final int[] widths =
        { 100, 130, 40, 40, 80 };

        /**
         * Text alignment per column for item rows, indexed by column + 1.
         */
        private final int[] gravitys =
        { Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Gravity.RIGHT | Gravity.CENTER_VERTICAL };

        /**
         * Field initializers run before the constructor body, so the carts are loaded and the
         * group array is sized before the loop fills it.
         */
        private List<Cart> cards = getCart();
        /**
         * One OrderName per cart, in the same name order as the cart query.
         */
        private final OrderName familys[] = new OrderName[cards.size()];

        public OrderAdapter(Context context)
        {
            // Two sums are built: totalGeneral over every item's price times quantity, and
            // totalPendingPaymentFinal over the stored totals of carts whose sync bit 1 is set.
            double totalGeneral = 0;
            int i = 0;
            double totalPendingPaymentFinal = 0;
            for(Cart item : cards)
            {
                String total = item.total;
                // Example: a cart with total "40.5" and syncronized 1 adds 40.5, while one with
                // syncronized 0 adds nothing.
                if((item.syncronized & 1) > 0)
                {
                    totalPendingPaymentFinal = totalPendingPaymentFinal + Double.parseDouble(item.total);
                }
                // Integer.parseInt and Double.parseDouble throw on non-numeric type or total text,
                // stopping the adapter build.
                familys[i] = new OrderName(item.id, item.name, total, Integer.parseInt(item.type), item.syncronized, item.credit, item.pendingPayment, item.extraData,
                        item.partyId, item.isRemote);
                List<Object> items = item.items;
                for(Object cItem : items)
                {
                    CartItem cartItem = (CartItem) cItem;
                    // The line total is text, for example price "2.5" with quantity 4 gives
                    // "10.0".
                    String cTotalItem = String.valueOf(Double.parseDouble(cartItem.basePrice) * cartItem.quantity);
                    totalGeneral = totalGeneral + (Double.parseDouble(cartItem.basePrice) * cartItem.quantity);
                    familys[i].list.add(new PartyOrderItem(cartItem.sku, cartItem.name, cartItem.basePrice, String.valueOf(cartItem.quantity), String.valueOf(cartItem.BkOdrQty),
                            cTotalItem));
                }
                i++;
            }
            String nPart1, nPart2;
            // The two parts returned by NumberUtils.getDecimalNumberParts are placed into the
            // total format string with the currency symbol and shown as HTML.
            String[] part = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
            nPart1 = part[0];
            nPart2 = part[1];
            totalText.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total, getString(R.string.stencil__currency_symbol), nPart1, nPart2)));
            if(totalPendingPaymentFinal >= 0)
            {
                part = NumberUtils.getDecimalNumberParts(String.valueOf(totalPendingPaymentFinal));
                nPart1 = part[0];
                nPart2 = part[1];
                totalPendingPaymentText.setText(Html.fromHtml(getResources().getString(R.string.sup_total_receivable, getString(R.string.stencil__currency_symbol), nPart1,
                        nPart2)));
            }
            // Assigned last, yet before any getWidth or getHeight call, because those run only
            // after the adapter is attached.
            density = context.getResources().getDisplayMetrics().density;
        }

        /**
         * Display density used to turn the dp sizes into pixels.
         */
        private final float density;

        /**
         * Counts one group row plus its items for every cart; for carts of 2 and 3 items this is 3
         * + 4 = 7 rows.
         */
        @Override
        public int getRowCount()
        {
            int rows = 0;
            for(Cart cartItem : cards)
            {
                rows = rows + cartItem.items.size() + 1;
            }
            return rows;
        }

        @Override
        public int getColumnCount()
        {
            // Four scrollable columns, 0 to 3; the fixed column -1 is not counted, so together
            // they match the five headers.
            return 5 - 1;
        }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent)
        {
            View view = null;

            // Delegates by the type from getItemViewType; an unknown type throws.
            switch(getItemViewType(row, column))
            {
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
                case 4:
                    view = getFamilyView(row, column, convertView, parent);
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }
            return view;
        }

        /**
         * Top-left corner cell; it always shows the first header regardless of row and column.
         */
        private View getFirstHeader(int row, int column, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table_header_first, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(headers[0]);
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            return convertView;
        }

        /**
         * Header cell for scrollable columns, titled by headers[column + 1].
         */
        private View getHeader(int row, int column, View convertView, ViewGroup parent)
        {

            if(convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table_header, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(headers[column + 1]);
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textView.setPadding(10, 0, 0, 0);
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            return convertView;
        }

        /**
         * Fixed first column of an item row, showing data[0], the sku.
         */
        private View getFirstBody(int row, int column, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table_first, parent, false);
            }

            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));

            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            PartyOrderItem item = getOrden(row);
            textView.setText(item.data[column + 1]);
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            return convertView;
        }

        /**
         * Columns 1 and 3 show price and line total as split numbers; other columns show raw text,
         * so column 0 shows the name and column 2 the quantity.
         */
        private View getBody(int row, int column, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table, parent, false);
            }
            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));

            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            if(column == 1 || column == 4)
            {
                String nPart1, nPart2;
                String[] part = NumberUtils.getDecimalNumberParts(String.valueOf(getOrden(row).data[column + 1]));
                nPart1 = part[0];
                nPart2 = part[1];
                textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number, nPart1, nPart2)));
            }
            else if(column == 3)
            {
                String nPart1, nPart2;
                // Uses column + 2 to skip data[4], the back-order count, so column 3 shows
                // data[5], the line total.
                String[] part = NumberUtils.getDecimalNumberParts(String.valueOf(getOrden(row).data[column + 2]));
                nPart1 = part[0];
                nPart2 = part[1];
                textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number, nPart1, nPart2)));
            }
            else
            {
                PartyOrderItem item = getOrden(row);
                textView.setText(item.data[column + 1]);
            }
            // Alignment comes from gravitys[column + 1], for example column 1 gets RIGHT and
            // column 2 gets CENTER_HORIZONTAL.
            textView.setGravity(gravitys[column + 1]);
            textView.setPadding(10, 0, 10, 0);
            return convertView;
        }

        /**
         * Group row for one cart; column -1 shows name and total, column 0 the receivable amount,
         * column 3 the action buttons, and other columns stay empty.
         */
        private View getFamilyView(int row, int column, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.cashcarry__item_table_family, parent, false);
            }
            final TextView titleTextView = (TextView) convertView.findViewById(android.R.id.text1);
            final TextView messageTextView = (TextView) convertView.findViewById(android.R.id.text2);
            if(column == -1)
            {
                String nPart1, nPart2;
                String[] part = NumberUtils.getDecimalNumberParts(String.valueOf(getFamily(row).total));
                nPart1 = part[0];
                nPart2 = part[1];
                // Sync bit 1 adds a "*" after the second number part to mark the cart as
                // synchronized.
                if((getFamily(row).syncronized & 1) > 0)
                {
                    titleTextView.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_family, getFamily(row).name, getString(R.string.stencil__currency_symbol),
                            nPart1, nPart2 + "*")));
                }
                else
                {
                    titleTextView.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_family, getFamily(row).name, getString(R.string.stencil__currency_symbol),
                            nPart1, nPart2)));
                }
            }
            else if(column == 0)
            {
                titleTextView.setText("");
                // The receivable is shown only when bit 2 or bit 8 of the sync value is set, since
                // 0xa is 1010 in binary.
                if((getFamily(row).syncronized & 0xa) > 0)
                {
                    double totalCredit = 0;
                    // An empty credit string counts as 0; a null one would throw here.
                    if(getFamily(row).totalCredit.length() > 0)
                    {
                        totalCredit = Double.parseDouble(getFamily(row).totalCredit);
                    }
                    // Example: credit "50.0" with 20.0 already paid shows 30.0; credit empty with
                    // 20.0 paid gives -20.0 and the text is hidden.
                    double pendingPayment = totalCredit - getFamily(row).pendingPayment;

                    if(pendingPayment > 0)
                    {
                        messageTextView.setVisibility(View.VISIBLE);
                        String nPart1, nPart2;
                        String[] part = NumberUtils.getDecimalNumberParts(String.valueOf(pendingPayment));
                        nPart1 = part[0];
                        nPart2 = part[1];
                        messageTextView.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_receivable, getString(R.string.stencil__currency_symbol), nPart1,
                                nPart2)));
                    }
                    else
                    {
                        messageTextView.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    messageTextView.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                titleTextView.setText("");
                messageTextView.setText("");
            }
            TextView checkoutButton = (TextView) convertView.findViewById(R.id.order_checkout);
            ImageView updateButton = (ImageView) convertView.findViewById(R.id.order_update);
            ImageView sendButton = (ImageView) convertView.findViewById(R.id.order_sendlist);
            ImageView creditButton = (ImageView) convertView.findViewById(R.id.order_credit);
            TextView viewButton = (TextView) convertView.findViewById(R.id.order_view);
            // Only column 3 gets the buttons; they are reset on every call so recycled views don't
            // keep another row's state.
            if(column == 3)
            {
                final ContentUriCarts cartUtils = new ContentUriCarts(getContext());
                // The container is hidden when the provider reports this cart as the party's host
                // cart.
                boolean isHostCart = cartUtils.isHostCart(getFamily(row).partyId, String.valueOf(getFamily(row).cartId));
                if(isHostCart)
                {
                    convertView.findViewById(R.id.relative_container).setVisibility(View.GONE);
                }
                else
                {
                    convertView.findViewById(R.id.relative_container).setVisibility(View.VISIBLE);
                }
                sendButton.setVisibility(View.VISIBLE);
                // Synchronized carts can be viewed and, with bit 2 or 8, credited; unsynchronized
                // ones can only be updated or checked out.
                if((getFamily(row).syncronized & 1) > 0)
                {
                    updateButton.setVisibility(View.INVISIBLE);
                    checkoutButton.setVisibility(View.INVISIBLE);
                    viewButton.setVisibility(View.VISIBLE);
                    if((getFamily(row).syncronized & 0xa) > 0)
                    {
                        creditButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        creditButton.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    updateButton.setVisibility(View.VISIBLE);
                    checkoutButton.setVisibility(View.VISIBLE);
                    viewButton.setVisibility(View.INVISIBLE);
                    creditButton.setVisibility(View.INVISIBLE);
                }
                // Listeners are set again on each bind and capture the current row, so a recycled
                // view acts on the cart it now shows.
                creditButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String cartId = String.valueOf(getFamily(row).cartId);
                        String name = getFamily(row).name;
                        String total = String.valueOf(getFamily(row).total);
                        if(getFamily(row).list.size() > 0)
                        {
                            OrderDetailInfo.openCreditCart(getActivity(), cartId, name, total);
                        }
                    }
                });
                viewButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(getFamily(row).list.size() > 0)
                        {
                            Bundle args = new Bundle();
                            args.putString("extraData", getFamily(row).extraData);
                            args.putBoolean("extraBar", true);
                            args.putInt("extraIsRemote", getFamily(row).isRemote);
                            CheckOutCartFragment.viewCheckOutCart(getActivity(), args);
                        }
                    }
                });
                updateButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String cartId = String.valueOf(getFamily(row).cartId);
                        String partyId = String.valueOf(getFamily(row).partyId);
                        String name = getFamily(row).name;
                        String total = String.valueOf(getFamily(row).total);
                        if(getFamily(row).list.size() > 0)
                        {
                            com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart.openCart(cartId, partyId, name, total, refreshCartsListener, getActivity());
                            // The action bar is hidden while the cart screen is open; onResume
                            // shows it again.
                            showActionBar(false);
                        }
                    }
                });
                checkoutButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Checkout needs the network and a non-empty cart; status 0 shows the
                        // CLOSE_PARTY dialog, which leads to details, and any other status goes to
                        // checkoutCart.
                        if(DeviceConnection.networkReachable())
                        {
                            if(getFamily(row).list.size() > 0)
                            {
                                if(partyStatus == 0)
                                {
                                    DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(PartyCartsFragment.this, CLOSE_PARTY, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                                            null, getString(R.string.party_planning_closing_party_unsynchronized_dialog_message), getString(R.string.party_planning__details),
                                            getString(android.R.string.cancel), null);
                                    showDialogOnTop(dialogFragment);
                                }
                                else
                                {
                                    checkoutCart(row);
                                }
                            }
                        }
                        else
                        {
                            showDialog();
                        }
                    }
                });
                sendButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SendCartFragment sendCartFragment = new SendCartFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        String cartId = String.valueOf(getFamily(row).cartId);
                        bundle.putString("cartId", cartId);
                        bundle.putBoolean("fromCatalogs", false);
                        bundle.putInt("sendCart", 4);
                        sendCartFragment.setArguments(bundle);
                        // The send screen is added on top of this fragment rather than replacing
                        // it, and Back removes it.
                        fragmentManager.beginTransaction().add(R.id.content_frame, sendCartFragment).addToBackStack(null).commit();
                    }
                });
            }
            else
            {
                updateButton.setVisibility(View.INVISIBLE);
                checkoutButton.setVisibility(View.INVISIBLE);
                viewButton.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                creditButton.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Example: column 0 uses widths[1] = 130 dp, which is 260 pixels at density 2.0.
         */
        @Override
        public int getWidth(int column)
        {
            return Math.round(widths[column + 1] * density);
        }

        /**
         * The header row is 35 dp and every other row 45 dp; at density 1.5 the header is 52.5,
         * rounded to 53 pixels.
         */
        @Override
        public float getHeight(int row)
        {
            return Math.round((row == -1 ? 35 : 45) * density);
        }

        @Override
        public int getItemViewType(int row, int column)
        {
            // Header checks come first; group rows come next, so a group row uses type 4 even in
            // column -1.
            if(row == -1 && column == -1)
            {
                return 0;
            }
            else if(row == -1)
            {
                return 1;
            }
            else if(isFamily(row))
            {
                return 4;
            }
            else if(column == -1)
            {
                return 2;
            }
            else
            {
                return 3;
            }
        }

        /**
         * Subtracts each group's height, items plus one, until the row is used up; landing on
         * exactly 0 means a group row. With groups of 2 and 3 items, row 3 gives 3 - 3 = 0 and is
         * a group row, while row 4 gives 1 then -3.
         */
        private boolean isFamily(int row)
        {
            int i = 0;
            while(row > 0)
            {
                row = row - (familys[i].size() + 1);
                i++;
            }
            return row == 0;
        }

        /**
         * Subtracts group heights while the row stays at or above 0, then returns the last group
         * passed; with groups of 2 and 3 items, row 4 gives 1 then -3 and returns the second
         * group.
         */
        private OrderName getFamily(int row)
        {
            int i = 0;
            while(row >= 0)
            {
                row = row - (familys[i].size() + 1);
                i++;
            }
            return familys[i - 1];
        }

        /**
         * The negative remainder counts back from the group end; with groups of 2 and 3 items, row
         * 4 leaves -3 and picks item 3 - 3 = 0 of the second group, and row 6 leaves -1 and picks
         * item 2.
         */
        private PartyOrderItem getOrden(int row)
        {
            int i = 0;
            while(row >= 0)
            {
                row = row - (familys[i].size() + 1);
                i++;
            }
            i--;
            return familys[i].get((familys[i].size() + row));
        }

        /**
         * Five types: corner, header, first column, body and group row, matching the cases in
         * getView.
         */
        @Override
        public int getViewTypeCount()
        {
            return 5;
        }

        /**
         * Opens the checkout screen for the row's cart unless settings are empty or a required
         * donations catalog has no products, in which case the data-download dialog is shown.
         */
        private void checkoutCart(int row)
        {
            List<Setting> settings = commonModuleManager.getSettings();
            boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
            String donationsCatalogId = catalogsService.getDonationsCatalogId();
            boolean hasDonations = containsProductInCatalog(donationsCatalogId);
            if(settings.size() <= 0 || (donationsRequired && !hasDonations))
            {
                DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(PartyCartsFragment.this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                        null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null, null);
                showDialogOnTop(dialogFragment);
            }else{
                Bundle args = new Bundle();
                args.putString("extraData", getFamily(row).extraData);
                args.putInt("extraIsRemote", getFamily(row).isRemote);
                args.putBoolean("extraBar", true);
                args.putBoolean("extraFromCatalog", false);
                CheckOutCartFragment.viewCheckOutCart(getActivity(), args);
            }


        }

        /**
         * Data for one cart's group row plus the item rows listed under it; its size sets how many
         * table rows follow the group row.
         */
        private final class OrderName
        {
            private final String name;
            private final String total;
            /**
             * Parsed from the cart type text and stored, but not read by the adapter.
             */
            private final int cardType;
            /**
             * Bit flags from the carts table: bit 1 marks a synchronized cart, and bits 2 or 8
             * enable the receivable text and the credit button.
             */
            private final int syncronized;
            /**
             * Sum of payments already recorded for the cart, subtracted from totalCredit in the
             * group row.
             */
            private final double pendingPayment;
            private final String extraData;
            private final List<PartyOrderItem> list;
            private final String totalCredit;
            private final String partyId;
            private final long cartId;
            private final int isRemote;


            OrderName(long id, String name, String total, int cardType, int synchronizedState, String totalCredit, double pendingPayment, String extraData, String partyId,int isRemote)
            {
                super();
                this.cartId = id;
                this.name = name;
                this.total = total;
                this.cardType = cardType;
                this.syncronized = synchronizedState;
                this.totalCredit = totalCredit;
                this.pendingPayment = pendingPayment;
                this.extraData = extraData;
                this.partyId = partyId;
                this.list = new ArrayList<PartyOrderItem>();
                this.isRemote = isRemote;
            }

            public int size()
            {
                return list.size();
            }

            public PartyOrderItem get(int i)
            {
                return list.get(i);
            }

        }

    }

    /**
     * One item row's cell texts in a fixed order: sku, name, price, quantity, back order and line
     * total; the adapter reads them by index.
     */
    private final class PartyOrderItem
    {
        private final String data[];

        private PartyOrderItem(String sku, String nameProduct, String price, String quantity, String backOrder, String total)
        {
            this.data = new String[6];
            this.data[0] = sku;
            this.data[1] = nameProduct;
            this.data[2] = price;
            this.data[3] = quantity;
            this.data[4] = backOrder;
            this.data[5] = total;
        }

    }

}
