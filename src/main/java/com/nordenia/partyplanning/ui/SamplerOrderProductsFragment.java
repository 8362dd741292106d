/*
 * Lets a host build or view the sampler order for one party: choose a sampler, an optional host
 * gift and an optional add-on, and see the running totals. When the view is created, the draft
 * order is restored from JSON held by the navigation manager, and it is thrown away if it belongs
 * to another party. A status request then goes out, and its response fills the order fields and
 * fires an inventory request. The inventory response fills the sample list and the gift and add-on
 * arrays, and unlocks or locks editing according to the order status. The selection handlers keep
 * samplerPrice and addOnPrice so the subtotal can be recomputed as their sum, onPause writes the
 * draft back, and Next advances only if no request has failed and a sampler is chosen.
 */
package com.nordenia.partyplanning.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartySamplerOrderNavigationManager;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.responses.OrderTrackingResponse;
import com.nordenia.partyplanning.core.samplerorder.entity.AddOn;
import com.nordenia.partyplanning.core.samplerorder.entity.Gift;
import com.nordenia.partyplanning.core.samplerorder.entity.Sample;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerInventoryResponse;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrderPojo;
import com.nordenia.partyplanning.core.task.OrderTrackingTaskListener;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.partyplanning.ui.adapter.AddOnAdapter;
import com.nordenia.partyplanning.ui.adapter.GiftAdapter;
import com.nordenia.partyplanning.ui.adapter.OrderTrackingAdapter;
import com.nordenia.partyplanning.ui.adapter.SamplerProductsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.interfaces.RecyclerListener;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the two messenger responses and their errors, the order-tracking results, alert-dialog
 * button callbacks and taps on tracking numbers.
 */
public class SamplerOrderProductsFragment extends BaseFragment implements TaskListener,
        OrderTrackingTaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener,
        OrderTrackingAdapter.OnTrackNumberListener {
    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * Holds the draft order JSON that is shared across the sampler-order screens, and supplies
     * this screen's title and the next fragment.
     */
    private PartySamplerOrderNavigationManager samplerOrderNavigationManager;
    private RecyclerView mRecyclerSamples;
    /**
     * The draft order that every handler here reads and writes. onViewCreated replaces it as a
     * whole, a non-Empty status response replaces its samplerOrder part, and onPause saves it.
     */
    private SamplerOrderPojo data;
    private TextView giftTv, addonTv, shipStatus, trackTv;
    private SamplerOrderGiftHelper mSamplerOrderGiftHelper;
    private SamplerOrderAddOnHelper mSamplerOrderAddOnHelper;
    private OrderTrackingHelper mOrderTrackingHelper;
    private String partyId;
    /**
     * Stays null until an inventory response arrives with at least one gift or add-on; the lookups
     * below return -1 while it is null.
     */
    private Gift.Gifts[] arrayGifts;
    private AddOn.AddOns[] arrayAddOns;
    /**
     * The same list instance is handed to the sampler adapter, so it is cleared and refilled in
     * place rather than reassigned.
     */
    private List<Sample> listSampler = new ArrayList<>();
    /**
     * Prices of the current sampler and add-on. Each selection change sets the subtotal to their
     * sum, for example 49.0 + 10.0 = 59.0.
     */
    private double samplerPrice = 0.0;
    private double addOnPrice = 0.0;

    private SamplerProductsAdapter mAdapterSamples;

    private TotalsHelper mTotalsHelper = new TotalsHelper();

    /**
     * Passes the party id as a long under "PartyId"; onViewCreated reads it back and turns it into
     * a decimal string, so 42L becomes "42".
     */
    public static void viewProducts(PartySamplerOrderActivity activity, Long partyId) {
        SamplerOrderProductsFragment hostCartFragment = new SamplerOrderProductsFragment();
        Bundle extra = new Bundle();
        extra.putLong("PartyId", partyId);
        hostCartFragment.setArguments(extra);
        activity.addFragment(hostCartFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplanning__fragment_sampler_order_products, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, savedInstanceState);
        mOrderTrackingHelper = new OrderTrackingHelper(getActivity(),
                commonModuleManager.getSettings());

        giftTv = (TextView) view.findViewById(R.id.stencil_sampler_order_gift_tv);
        addonTv = (TextView) view.findViewById(R.id.stencil_sampler_order_addon_tv);
        trackTv = (TextView) view.findViewById(R.id.stencil_sampler_order_track_tv);
        // SamplerOrderId comes from the status response; this label is made visible only after a
        // non-null id has arrived.
        trackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderTrackingHelper.onTrack(v, data.samplerOrder.SamplerOrderId,
                        SamplerOrderProductsFragment.this);
            }
        });

        mSamplerOrderGiftHelper = new SamplerOrderGiftHelper(view.getContext(), giftTv);
        mSamplerOrderAddOnHelper = new SamplerOrderAddOnHelper(getActivity(), addonTv);

        giftTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works as a toggle: with no gift chosen it highlights the label and opens the
                // gift list, and with one chosen a tap clears it.
                if (data.samplerOrder.HostGiftInventoryId == null) {
                    giftTv.setTextColor(getResources().getColor(R.color.stencil__blue));
                    mSamplerOrderGiftHelper.openList(arrayGifts, mOnGiftListener);
                } else {
                    setGift(null);
                }
            }
        });

        addonTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for the add-on; clearing also drops addOnPrice from the subtotal
                // through setAddOn.
                if (data.samplerOrder.AddOnInventoryId == null) {
                    addonTv.setTextColor(getResources().getColor(R.color.stencil__blue));
                    mSamplerOrderAddOnHelper.openList(arrayAddOns, mOnAddOnListener);
                } else {
                    setAddOn(null);
                }
            }
        });

        partyId = String.valueOf(getArguments().getLong("PartyId"));
        samplerOrderNavigationManager = new PartySamplerOrderNavigationManager(getActivity());

        // The draft is dropped only when it names a different party, for example a draft for "17"
        // when this screen is for "42". A draft with a null PartyId is kept.
        String json = samplerOrderNavigationManager.getJsonData();
        data = gson.fromJson(json, SamplerOrderPojo.class);
        if (data.party.PartyId != null && !partyId.equals(data.party.PartyId)) {
            data = new SamplerOrderPojo();
        }

        mRecyclerSamples = (RecyclerView) view.findViewById(R.id.recycler_products);
        mAdapterSamples = new SamplerProductsAdapter(listSampler);
        // Tablets scroll the sampler list horizontally, other devices vertically.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(),
                isTablet() ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false);
        mRecyclerSamples.setLayoutManager(mLayoutManager);
        mRecyclerSamples.setItemAnimator(new DefaultItemAnimator());

        mAdapterSamples.setOnItemClickListener(new RecyclerListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position -1 means the sampler was deselected, which clears its id and price.
                // Shipping, tax and total are zeroed because only the server supplies them; for
                // example, sampler 49.0 plus add-on 10.0 shows a subtotal of 59.0 and a total of
                // 0.0.
                if (position == -1) {
                    data.samplerOrder.Sampler_InventoryId = null;
                    samplerPrice = 0.0;
                } else {
                    data.samplerOrder.Sampler_InventoryId =
                            listSampler.get(position).InventoryId;
                    // The sampler's Price is turned into a double with Double.valueOf.
                    samplerPrice = Double.valueOf(listSampler.get(position).Price);
                }
                data.totals.initialOrderTotals.SubtotalAmount = samplerPrice + addOnPrice;
                data.totals.initialOrderTotals.ShippingCost = 0.0;
                data.totals.initialOrderTotals.TaxAmount = 0.0;
                data.totals.initialOrderTotals.TotalAmount = 0.0;
                mTotalsHelper.mTotals = data.totals;
                mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
            }
        });

        mRecyclerSamples.setAdapter(mAdapterSamples);

        shipStatus = (TextView) view.findViewById(R.id.stencil_sampler_order_ship_status);

        // First of two chained requests: the status response reaching onResponse is what sends the
        // inventory request.
        MessengerTask.execute(getActivity(), this, prepareJsons(), "PPSamplerOrderStatus");
    }

    /**
     * Fills in the current member's id and this screen's party id on data.party before serializing
     * only the party part, so the draft itself is changed as a side effect.
     */
    private String prepareJsons() {
        data.party.CorporateId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        data.party.PartyId = String.valueOf(partyId);
        return gson.toJson(data.party);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title and the Next/Cancel action bar are rebuilt each time
        // the screen comes back.
        String title = samplerOrderNavigationManager.getFragmentTitle(this);
        getActivity().setTitle(title);
        ActionBarCustomizationUtil.makeActionBar(title,
                getString(R.string.stencil__next), 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        nextFragment();
                    }
                }, getString(R.string.stencil__cancel), 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel finishes the whole activity; onPause still stores the draft on
                        // the way out.
                        getActivity().finish();
                    }
                }, getActivity());

        // Pushes the draft's totals to the helper again, since they may have changed while the
        // screen was away.
        mTotalsHelper.mTotals = data.totals;
        mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the draft, selections and totals included, so onViewCreated can restore it when
        // this screen is built again.
        String jsonData = gson.toJson(data);
        samplerOrderNavigationManager.setJsonData(jsonData);
    }

    /**
     * Starts true and is set false by a null or error response or a request failure. Nothing in
     * this class sets it back to true, so Next stays inert for the life of this fragment.
     */
    private boolean isValidData = true;


    /**
     * Requires isValidData, a chosen sampler and check(false) to pass. This fragment's arguments,
     * including PartyId, are passed on to the next fragment. If the host is not a
     * PartySamplerOrderActivity, the fragment is created but never added.
     */
    private void nextFragment() {
        if (isValidData) {
            if (data.samplerOrder.Sampler_InventoryId != null) {
                if(check(false)) {
                    Fragment fragment = samplerOrderNavigationManager.next(this);
                    fragment.setArguments(getArguments());
                    if (this.getActivity() instanceof PartySamplerOrderActivity) {
                        ((PartySamplerOrderActivity) this.getActivity()).addFragment(fragment);
                    }
                }
            } else {
                // A missing sampler is the only case that shows an error dialog from Next; a
                // failed check or an invalid state simply does nothing here.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0,
                        MyAlertDialogFragment.ARG_DIALOG_ERROR,
                        getString(R.string.stencil__dialog_Error),
                        getString(R.string.party_planning_sampler_order_sampler_required),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }

        }
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        // Dialogs raised by MyAlertDialogFragment are shown and dismissed through the base
        // fragment's top-dialog helpers.
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messageType, String msg) {
        // Dispatches on the message type; the parsed class picks which proccessResponse overload
        // runs. Other message types are ignored.
        if ("PPSamplerOrderStatus".equals(messageType)) {
            proccessResponse(gson.fromJson(msg, SamplerOrder.class));
        } else if ("PPSamplerInventory".equals(messageType)) {
            proccessResponse(gson.fromJson(msg, SamplerInventoryResponse.class));
        }
    }

    /**
     * Failures clear isValidData, so Next does nothing from then on, and show an error.
     */
    @Override
    public void onError(String messageType, Exception e) {
        isValidData = false;
        // The dialog has no title and shows the generic text whichever request failed, and nothing
        // is retried here.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_ERROR, null,
                getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    private void proccessResponse(SamplerOrder samplerOrder) {
        // A null response marks the data invalid without showing a dialog. An error only counts
        // when its ErrorCode is not empty.
        if (samplerOrder == null) {
            isValidData = false;
        } else if (samplerOrder.Error != null &&
                !samplerOrder.Error.ErrorCode.equals("")) {
            isValidData = false;
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog =
                    MyAlertDialogFragment.newInstance(this,
                            1,
                            samplerOrder.Error,
                            errorTitle,
                            getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else {
            // Set data
            data.samplerOrder.SamplerStatus = samplerOrder.SamplerStatus;
            // An Empty order keeps the local draft's samplerOrder, with its status updated, and
            // takes the host details from the stored party.
            if (samplerOrder.SamplerStatus.equals("Empty")) {
                data.totals.initialOrderTotals.OrderStatus = getString(R.string.party_planning_sampler_order_status_empty);
                getHostData(partyId);
            } else {
                // Any status other than Empty, Created or Shipped falls through to the voided
                // banner.
                if (samplerOrder.SamplerStatus.equals("Created")) {
                    data.totals.initialOrderTotals.OrderStatus = getString(R.string.party_planning_sampler_order_status_created);
                    // shipStatus comes from findViewById, so the banner is only styled when the
                    // layout provides that view.
                    if (shipStatus != null) {
                        shipStatus.setVisibility(View.VISIBLE);
                        shipStatus.setText(R.string.party_planning_sampler_order_status_created);
                        shipStatus.setTextColor(getResources().getColor(R.color.stencil__sampler_order_submitted));
                        shipStatus.setBackgroundColor(getResources().getColor(R.color.stencil__bg_sampler_order_submitted));
                    }
                } else {
                    if (samplerOrder.SamplerStatus.equals("Shipped")) {
                        data.totals.initialOrderTotals.OrderStatus = getString(R.string.party_planning_sampler_order_status_shipped);
                        if (shipStatus != null) {
                            shipStatus.setVisibility(View.VISIBLE);
                            shipStatus.setText(R.string.party_planning_sampler_order_status_shipped);
                            shipStatus.setTextColor(getResources().getColor(R.color.stencil__sampler_order_shipped));
                            shipStatus.setBackgroundColor(getResources().getColor(R.color.stencil__bg_sampler_order_shipped));
                        }
                    } else {
                        data.totals.initialOrderTotals.OrderStatus = getString(R.string.party_planning_sampler_order_status_voided);
                        if (shipStatus != null) {
                            shipStatus.setVisibility(View.VISIBLE);
                            shipStatus.setText(R.string.party_planning_sampler_order_status_voided);
                            shipStatus.setTextColor(getResources().getColor(R.color.white));
                            shipStatus.setBackgroundColor(getResources().getColor(R.color.stencil_color_placeholder_dark));
                        }
                    }

                    //Tracking
                    if (samplerOrder.SamplerOrderId != null) {
                        // Reached only for Shipped and voided orders; a Created order does not
                        // show tracking.
                        trackTv.setVisibility(View.VISIBLE);
                    }
                }

                // The server's order replaces the draft's order as a whole, so the local sampler,
                // gift and add-on choices are lost. setHostId then writes HostId and the addresses
                // from the stored party onto the new object.
                data.samplerOrder = samplerOrder;
                setHostId(partyId);
                // Copies the server totals into the draft; they are shown only after the inventory
                // response, when updateTotals runs.
                data.totals.initialOrderTotals.SubtotalAmount = samplerOrder.SubtotalAmount;
                data.totals.initialOrderTotals.ShippingCost = samplerOrder.ShipCost;
                data.totals.initialOrderTotals.TaxAmount = samplerOrder.TaxAmount;
                data.totals.initialOrderTotals.TotalAmount = samplerOrder.TotalAmount;
                mTotalsHelper.mTotals = data.totals;
            }
            // Sent after every successful status response, whatever the status.
            MessengerTask.execute(getActivity(), this, prepareJsons(),
                    "PPSamplerInventory");
        }
    }

    /**
     * Looks up the stored party row for the current subscriber and this party; column 6 of
     * PartyQuery.PROJECTION holds the party as JSON. If the profile lookup throws, the subscriber
     * id falls back to an empty string. When several rows match, the last one wins. When none
     * match, no field of the draft is touched.
     */
    private void getHostData(String partyId) {
        String subscriberId;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
            subscriberId = "";
        }
        Consumer host = null;
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "subscriber_id=? AND party_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getPartiesUri(),
                PartyQuery.PROJECTION, selection,
                new String[]{subscriberId, partyId}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PartyPojo partyData = gson.fromJson(cursor.getString(6),
                        PartyPojo.class);
                host = partyData.Host;
                data.samplerOrder.SamplerBillAddress = partyData.BillAddress;
                data.samplerOrder.SamplerShipAddress = partyData.ShipAddress;
                data.sameBillingAddress = partyData.sameBillingAddress;
            }
        }
        if (cursor != null) cursor.close();

        // Copies the host's id, names, email and phone, plus the party id, only when the row had a
        // host.
        if (host != null) {
            data.samplerOrder.HostId = host.MemberId;
            data.samplerOrder.PartyId = partyId;
            data.samplerOrder.HostFirstName = host.FirstName;
            data.samplerOrder.HostLastName = host.LastName;
            data.samplerOrder.SamplerHostEmail = host.Email;
            data.samplerOrder.SamplerHostPhone = host.Phone;
        }
    }

    /**
     * Runs the same lookup as getHostData but copies only the addresses and HostId, leaving names,
     * contact details and sameBillingAddress as the server order supplied them.
     */
    private void setHostId(String partyId) {
        String subscriberId;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
            subscriberId = "";
        }
        Consumer host = null;
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "subscriber_id=? AND party_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getPartiesUri(),
                PartyQuery.PROJECTION, selection,
                new String[]{subscriberId, partyId}, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                PartyPojo partyData = gson.fromJson(cursor.getString(6),
                        PartyPojo.class);
                host = partyData.Host;
                data.samplerOrder.SamplerBillAddress = partyData.BillAddress;
                data.samplerOrder.SamplerShipAddress = partyData.ShipAddress;
            }
        }
        if (cursor != null) cursor.close();

        if (host != null) {
            data.samplerOrder.HostId = host.MemberId;
        }
    }

    private void proccessResponse(SamplerInventoryResponse samplerInventoryResponse) {
        // Null and error responses are handled as in the status overload.
        if (samplerInventoryResponse == null) {
            isValidData = false;
        } else if (samplerInventoryResponse.Error != null &&
                !samplerInventoryResponse.Error.ErrorCode.equals("")) {
            isValidData = false;
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog =
                    MyAlertDialogFragment.newInstance(this,
                            1,
                            samplerInventoryResponse.Error,
                            errorTitle,
                            getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else {
            // Set data
            listSampler.clear();
            listSampler.addAll(samplerInventoryResponse.Samples);
            // Re-selects the saved sampler in the adapter. Its price and the subtotal are
            // recomputed only if that id is still in the new list.
            if (data.samplerOrder.Sampler_InventoryId != null) {
                mAdapterSamples.setSamplerIdSelected(data.samplerOrder.Sampler_InventoryId);
                int samplerPosition = getSamplerPosFromId(data.samplerOrder.Sampler_InventoryId);
                if (samplerPosition != -1) {
                    samplerPrice = Double.valueOf(listSampler.get(samplerPosition).Price);
                    data.totals.initialOrderTotals.SubtotalAmount = samplerPrice + addOnPrice;
                }
            }
            mAdapterSamples.notifyDataSetChanged();
            if (samplerInventoryResponse.Gifts.size() > 0) {
                // A Gson round trip turns the response lists into typed arrays. Empty lists leave
                // the previous arrays, or null, in place.
                arrayGifts = gson.fromJson(gson.toJson(samplerInventoryResponse.Gifts),
                        Gift.Gifts[].class);
            }
            if (samplerInventoryResponse.AddOns.size() > 0) {
                // The add-on label is made visible only when add-ons exist; gift label visibility
                // is not changed here.
                addonTv.setVisibility(View.VISIBLE);
                arrayAddOns = gson.fromJson(gson.toJson(samplerInventoryResponse.AddOns),
                        AddOn.AddOns[].class);
            }
            // A Created order stays editable. The labels are disabled only while the stored gift
            // and add-on are restored and are enabled again afterwards. Restoring the add-on
            // through setAddOn sets the subtotal to samplerPrice + addOnPrice and zeroes shipping,
            // tax and total, which replaces the server totals copied earlier.
            if (data.samplerOrder.SamplerStatus.equals("Created")) {
                int pos;
                giftTv.setEnabled(false);
                giftTv.setFocusable(false);
                addonTv.setEnabled(false);
                addonTv.setFocusable(false);
                if (data.samplerOrder.HostGiftInventoryId != null) {
                    pos = getGiftPosFromId(data.samplerOrder.HostGiftInventoryId);
                    if (pos >= 0) setGift(arrayGifts[pos]);
                }
                if (data.samplerOrder.AddOnInventoryId != null) {
                    pos = getAddOnPosFromId(data.samplerOrder.AddOnInventoryId);
                    if (pos != -1) setAddOn(arrayAddOns[pos]);
                }
                giftTv.setEnabled(true);
                giftTv.setFocusable(true);
                addonTv.setEnabled(true);
                addonTv.setFocusable(true);

            } else if (data.samplerOrder.SamplerStatus.equals("Shipped") ||
                    data.samplerOrder.SamplerStatus.equals("Void")) {
                // Readonly
                int pos;
                // Shipped and Void orders are read-only: the labels stay disabled and removing the
                // item listener stops sampler selection.
                giftTv.setEnabled(false);
                giftTv.setFocusable(false);
                addonTv.setEnabled(false);
                addonTv.setFocusable(false);
                mAdapterSamples.setOnItemClickListener(null);

                if (data.samplerOrder.HostGiftInventoryId != null) {
                    pos = getGiftPosFromId(data.samplerOrder.HostGiftInventoryId);
                    if (pos >= 0) setGift(arrayGifts[pos]);
                }
                if (data.samplerOrder.AddOnInventoryId != null) {
                    pos = getAddOnPosFromId(data.samplerOrder.AddOnInventoryId);
                    if (pos != -1) setAddOn(arrayAddOns[pos]);
                }

            } else if (data.samplerOrder.SamplerStatus.equals("Empty")) {
                // Can edit
            }

            // Runs once at the end of every successful inventory response, so the totals show
            // whatever the steps above left in mTotalsHelper.mTotals.
            mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
        }
    }

    /**
     * Shows which state the label is in: a null gift shows the prompt with an add icon, and a
     * chosen gift shows its description with a clear icon, matching the tap toggle in
     * onViewCreated. A gift never changes the totals.
     */
    private void setGift(Gift.Gifts gift) {

        if (gift == null) {
            data.samplerOrder.HostGiftInventoryId = null;
            giftTv.setTextColor(getResources().getColor(R.color.stencil__white));
            giftTv.setText(R.string.party_planning_sampler_order_gift_select);
            giftTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_item, 0,
                    0, 0);

        } else {
            giftTv.setText(gift.Description);
            giftTv.setTextColor(getResources().getColor(R.color.stencil__gray80));
            data.samplerOrder.HostGiftInventoryId = gift.GiftInventoryId;
            giftTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear_small, 0,
                    0, 0);
        }
    }

    /**
     * Keeps the add-on choice, addOnPrice and the totals in step. Clearing leaves the subtotal at
     * samplerPrice, for example 59.0 drops to 49.0. Choosing one adds its price. Shipping, tax and
     * total are zeroed in both cases because only the server supplies them.
     */
    private void setAddOn(AddOn.AddOns addon) {
        if (addon == null) {
            data.samplerOrder.AddOnInventoryId = null;
            addOnPrice = 0.0;
            data.totals.initialOrderTotals.SubtotalAmount = samplerPrice;
            data.totals.initialOrderTotals.ShippingCost = 0.0;
            data.totals.initialOrderTotals.TaxAmount = 0.0;
            data.totals.initialOrderTotals.TotalAmount = 0.0;
            mTotalsHelper.mTotals = data.totals;
            mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
            addonTv.setTextColor(getResources().getColor(R.color.stencil__white));
            addonTv.setText(R.string.party_planning_sampler_order_addon_select);
            addonTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_item, 0,
                    0, 0);
        } else {
            data.samplerOrder.AddOnInventoryId = addon.getId();
            addOnPrice = Double.valueOf(addon.Price);
            data.totals.initialOrderTotals.SubtotalAmount = samplerPrice + addOnPrice;
            data.totals.initialOrderTotals.ShippingCost = 0.0;
            data.totals.initialOrderTotals.TaxAmount = 0.0;
            data.totals.initialOrderTotals.TotalAmount = 0.0;
            mTotalsHelper.mTotals = data.totals;
            mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
            addonTv.setText(addon.Description);
            addonTv.setTextColor(getResources().getColor(R.color.stencil__gray80));
            addonTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clear_small, 0,
                    0, 0);
        }
    }

    /**
     * Picking a gift applies it and closes the list. Dismissing the list without a pick turns the
     * label from the open-list blue back to white if nothing is chosen, or gray if a gift is
     * already set.
     */
    private GiftAdapter.OnGiftListener mOnGiftListener = new GiftAdapter.OnGiftListener() {
        @Override
        public void onClick(Gift.Gifts gift) {
            setGift(gift);
            mSamplerOrderGiftHelper.closeFloatingView();
        }

        @Override
        public void onDismiss() {
            giftTv.setTextColor(getResources().getColor((data.samplerOrder.HostGiftInventoryId
                    == null) ? R.color.stencil__white : R.color.stencil__gray80));
        }
    };

    /**
     * Same behaviour as the gift listener, for the add-on label and the add-on choice.
     */
    private AddOnAdapter.OnAddOnListener mOnAddOnListener = new AddOnAdapter.OnAddOnListener() {
        @Override
        public void onClick(AddOn.AddOns addon) {
            setAddOn(addon);
            mSamplerOrderAddOnHelper.closeFloatingView();
        }

        @Override
        public void onDismiss() {
            addonTv.setTextColor(getResources().getColor(
                    (data.samplerOrder.AddOnInventoryId == null) ? R.color.stencil__white : R
                            .color.stencil__gray80));
        }
    };

    /**
     * The dialogs here only report errors, so their button callbacks need no follow-up.
     */
    @Override
    public void onPositiveClick(int id) {

    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Linear search on GiftInventoryId that returns the index, or -1 when the array is not loaded
     * or no gift matches.
     */
    private int getGiftPosFromId(String giftId) {
        if (arrayGifts == null) return -1;
        for (int i = 0; i < arrayGifts.length; i++) {
            Gift.Gifts gift = arrayGifts[i];
            if (gift.GiftInventoryId.equals(giftId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over the add-on array, matching on InventoryId.
     */
    private int getAddOnPosFromId(String addOnId) {
        if (arrayAddOns == null) return -1;
        for (int i = 0; i < arrayAddOns.length; i++) {
            AddOn.AddOns addOn = arrayAddOns[i];
            if (addOn.InventoryId.equals(addOnId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over the current sampler list; an empty list returns -1.
     */
    private int getSamplerPosFromId(String samplerId) {
        for (int i = 0; i < listSampler.size(); i++) {
            Sample sampler = listSampler.get(i);
            if (sampler.InventoryId.equals(samplerId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Called when a tracking number is tapped. It closes the tracking popup and opens the number's
     * URL in ViewerActivity as the intent data.
     */
    @Override
    public void onClick(String url) {
        //Show tracking detail
        mOrderTrackingHelper.closeFloatingView();

        Intent intent = new Intent(getActivity(), ViewerActivity.class);
        Uri path = Uri.parse(url);
        intent.setData(path);
        startActivity(intent);
    }

    @Override
    public void onResponse(View parentView, OrderTrackingResponse response) {
        // Hands the tracking result to the helper with this fragment as the listener, so taps on
        // tracking numbers come back to onClick(String).
        mOrderTrackingHelper.onResponse(parentView, response, this);
    }
}
