/*
 * Lists the current member's recurring autoship orders, lets the user pause, resume or delete each
 * one, and opens the next screen to edit an order or create a new one. When the view resumes it
 * sends a "PPGetAutoship" request through MessengerTask; replies come back to onResponse, which
 * rebuilds the list adapter and then starts a background profile fetch. Row actions store the
 * chosen order and its position in fields, send a status or delete request, and apply the result
 * to the adapter when that reply arrives. Selecting a row or the action-bar button packs the
 * order, consumer and totals into the navigation manager's JSON and pushes the fragment it
 * returns.
 */
package com.nordenia.level.app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
import com.nordenia.level.app.entity.ExtensionProfileVO;
import com.nordenia.level.app.gateway.level.AutoshipPojo;
import com.nordenia.level.app.gateway.level.AutoshipResponse;
import com.nordenia.level.app.gateway.level.DetailProduct;
import com.nordenia.level.app.ui.adapter.AutoshipsAdapter;
import com.nordenia.level.app.ui.adapter.AutoshipsTabletAdapter;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.autoship.entity.NBGetAutoOrder;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its data and events through four listener roles: server replies (TaskListener), row
 * events from the phone and the tablet adapters, and dialog button clicks. Phone and tablet
 * layouts keep separate adapters and lists, chosen by isTablet() on every path.
 */
public class AutoShipsFragment extends BaseFragment implements TaskListener, AutoshipsAdapter.OnAutoshipSelectedListener, AutoshipsTabletAdapter.OnAutoshipTabletSelectedListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    private ListView lvAutoships;
    /**
     * Phone-layout backing list; it is only used for the initial empty adapter, since
     * processAutoship builds the replacement adapter over a fresh list.
     */
    private List<AutoshipOrder> autoshipOrders;
    private AutoshipsAdapter autoshipsAdapter;
    private AutoshipsTabletAdapter autoshipsTabletAdapter;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private SettingsManager sm;

    private TextView textWaitCreateAutoship;
    private String memberType;
    /**
     * Navigation manager that supplies the title and, through setJsonData and next, the fragment
     * to open with the prepared JSON.
     */
    private AutoshipNavegationManager enm;
    private String corporateID;
    /**
     * Whole server response as JSON, passed on under AUTOSHIP_ORDERS_TAG when a row is selected;
     * it is assigned only in proccessGetAutoship.
     */
    private JSONObject jsonResponseAllOrders;
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * Tells processAutoshipStatus whether the pending reply belongs to a delete or to a
     * pause/resume toggle.
     */
    private boolean isDeleteItem;
    /**
     * Order from the last row event, kept so the asynchronous reply and the delete confirmation
     * can still refer to it.
     */
    private AutoshipOrder autoshipOrder;

    //Tablet
    private List<Object> oAutoshipOrders;

    /**
     * Dialog id that onPositiveClick matches to know the delete confirmation was accepted.
     */
    private final int DELETE_AUTOSHIP = 2;

    /**
     * Profile extension key whose JSON value holds the promoter's ShippingAddress; also checked by
     * RetrieveProfileTask.
     */
    private final String EXTENSION_PROMOTER_INFO = "PromoterInfo";

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable
    ViewGroup container, @Nullable
    Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.stencil__fragment_autoships, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be created here, before the title, the action-bar listener and the row handlers use
        // it.
        enm = new AutoshipNavegationManager(getActivity());
        String title = this.enm.getFragmentTitle(this);
        getActivity().setTitle(title);

        String aUserInfo = sm.getAnonymousUserInfo();
        AnonymousUserInfo userInfo = new Gson().fromJson(aUserInfo, AnonymousUserInfo.class);

        // Anonymous users with stored anonymous info get a plain title bar; signed-in users get
        // the bar with the "more" button; an anonymous user without stored info gets no custom
        // bar.
        if (authenticatorService.isAnonymousUser() && userInfo != null) {
            ActionBarCustomizationUtil.makeActionBar(title, getActivity());
        }
        else if (!authenticatorService.isAnonymousUser()) {
            ActionBarCustomizationUtil.makeActionBar(this.enm.getFragmentTitle(this), null, R.drawable.ic_more, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both drawers are closed before navigating so the new fragment is not covered
                    // by an open drawer.
                    DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
                    dLayout.closeDrawers();
                    if (dLayout.isDrawerOpen(Gravity.START)) {
                        dLayout.closeDrawer(Gravity.START);
                    }

                    try {
                        // Clears the manager's JSON first so nothing from a previous order leaks
                        // into the new-autoship data.
                        enm.setJsonData("{}");
                        JSONObject jsonObj = new JSONObject();
                        // A new autoship starts from the current profile instead of an existing
                        // order, and its totals are an empty Totals object, so the next screen
                        // opens with nothing priced yet.
                        jsonObj.put("PLACE_AUTOSHIP_TAG", fillDataWithResponsePromoter());
                        jsonObj.put("TOTALS", new JSONObject(newTotal()));
                        enm.setJsonData(jsonObj.toString());
                        Fragment fragment = enm.next(AutoShipsFragment.this);
                        Bundle bundle = getArguments();
                        // Reuses this fragment's arguments, so MemberType travels on to the next
                        // screen together with editable=true.
                        bundle.putBoolean("editable", true);
                        fragment.setArguments(bundle);
                        ((BaseFragmentActivity) getActivity()).addFragment(fragment);

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, getActivity());
        }

        // Decides whose id every request uses: "Promoter" uses corporateID, anything else uses
        // getCurrentUserId.
        memberType = getArguments().getString("MemberType");

        corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);

        lvAutoships = (ListView) view.findViewById(R.id.stencil__autoships);

        // Empty adapters are attached at once so the list is valid before the first reply; they
        // have no selection listener until processAutoship replaces them.
        if (isTablet()) {
            oAutoshipOrders = new ArrayList<Object>();
            autoshipsTabletAdapter = new AutoshipsTabletAdapter(getActivity(), oAutoshipOrders);
            lvAutoships.setAdapter(autoshipsTabletAdapter);
        } else {
            autoshipOrders = new ArrayList<AutoshipOrder>();
            autoshipsAdapter = new AutoshipsAdapter(getActivity(), autoshipOrders, authenticatorService);
            lvAutoships.setAdapter(autoshipsAdapter);
        }

        textWaitCreateAutoship = (TextView) view.findViewById(R.id.stencil__autoships_text);

        // Runs after the list and text views are found, over the whole inflated view.
        ValidatorUtils.getAllPopupEditTextFromView(view);

    }

    @Override
    public void onResume() {

        super.onResume();

        String jsonRequest;
        // The request body is built by string concatenation; with corporateID "A1" it is
        // {"MemberId":"A1"}.
        if (memberType.equals("Promoter")) {
            jsonRequest = "{\"MemberId\":\"" + corporateID + "\"}";
        } else {
            jsonRequest = "{\"MemberId\":\"" + getCurrentUserId(getActivity()) + "\"}";
        }

        // Runs on every resume, so returning from the edit screen reloads the list; the reply
        // arrives in onResponse under the same message type.
        MessengerTask.execute(getActivity(), this, jsonRequest, "PPGetAutoship");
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

        // Dispatches on the message type given when the request was sent; status and delete
        // replies share one handler that reads isDeleteItem to tell them apart.
        if (messageType.equals("PPGetAutoship")) {
            processAutoship(msg);
            // The profile fetch starts only after the list is built, so its progress dialog
            // appears over the loaded list.
            new RetrieveProfileTask().execute();
        } else if (messageType.equals("PPSetAutoshipStatus")) {
            processAutoshipStatus(msg);
        } else if (messageType.equals("PPDeleteAutoshipStatus")) {
            processAutoshipStatus(msg);
        }
    }

    @Override
    public void onError(String messageType, Exception e) {
    }

    /**
     * Builds the body shared by the pause, resume and delete requests, with MemberId chosen by
     * memberType as in onResume; a JSONException is only printed, leaving a partly filled object.
     */
    private String getAutoshipStatus(String orderId, String action) {

        JSONObject jsonObject = new JSONObject();
        try {
            if (memberType.equals("Promoter")) {
                jsonObject.put("MemberId", corporateID);
            } else {
                jsonObject.put("MemberId", getCurrentUserId(getActivity()));
            }
            jsonObject.put("OrderId", orderId);
            jsonObject.put("Action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void processAutoshipStatus(String message) {

        // Boolean.valueOf is true only for "true" in any case; any other reply, including null,
        // leaves the list untouched.
        if (message != null && Boolean.valueOf(message)) {
            if (!isDeleteItem) {
                // New state is the opposite of the state recorded when the request was sent: an
                // active order becomes inactive after "Pause".
                boolean autoShipOrderActivate = autoshipOrder.IsActive ? false : true;
                if (isTablet()) {
                    autoshipsTabletAdapter.setActivate(position, autoShipOrderActivate);
                } else {
                    autoshipsAdapter.setActivate(position, autoShipOrderActivate);
                }
            } else {
                if (isTablet()) {
                    autoshipsTabletAdapter.removeItem(position);
                    // Only the header row is left
                    if (autoshipsTabletAdapter.getCount() == 1) {
                        textWaitCreateAutoship.setVisibility(View.VISIBLE);
                        textWaitCreateAutoship.setText(getResources().getString(R.string.stencil__wait_autoships_text));
                    } else {
                        textWaitCreateAutoship.setVisibility(View.GONE);
                    }
                } else {
                    autoshipsAdapter.removeItem(position);
                    // The phone adapter has no header, so zero means the list is empty.
                    if (autoshipsAdapter.getCount() == 0) {
                        textWaitCreateAutoship.setVisibility(View.VISIBLE);
                        textWaitCreateAutoship.setText(getResources().getString(R.string.stencil__wait_autoships_text));
                    } else {
                        textWaitCreateAutoship.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * A null reply shows a generic error dialog; otherwise the empty-state text is shown or hidden
     * and a new adapter with this fragment as listener replaces the old one.
     */
    private void processAutoship(String message) {

        if (message != null) {
            List<AutoshipOrder> orders = getAutoshipOrders(message);

            if (orders.size() == 0) {
                textWaitCreateAutoship.setVisibility(View.VISIBLE);
                textWaitCreateAutoship.setText(getResources().getString(R.string.stencil__wait_autoships_text));
            } else {
                textWaitCreateAutoship.setVisibility(View.GONE);
            }

            if (isTablet()) {
                oAutoshipOrders = new ArrayList<Object>();
                // Header placeholder first, so the tablet adapter can draw a column header above
                // the orders.
                oAutoshipOrders.add("Header");
                oAutoshipOrders.addAll(orders);
                autoshipsTabletAdapter = new AutoshipsTabletAdapter(getActivity(), oAutoshipOrders);
                autoshipsTabletAdapter.setAutoshipSelectedListener(AutoShipsFragment.this);
                lvAutoships.setAdapter(autoshipsTabletAdapter);
            } else {

                autoshipsAdapter = new AutoshipsAdapter(getActivity(), orders, authenticatorService);
                autoshipsAdapter.setAutoshipSelectedListener(AutoShipsFragment.this);
                lvAutoships.setAdapter(autoshipsAdapter);
            }
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(102, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    null, getResources().getString(R.string.stencil__error_generic),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }
    }

    /**
     * Converts the server's array of autoship responses into AutoshipOrder objects, one per
     * response, copying shipping, billing, totals, card and item fields; every item and the order
     * carry the account currency.
     */
    private List<AutoshipOrder> getAutoshipOrders(String msg) {
        String currency = authenticatorService.getCurrencyCode();

        List<AutoshipOrder> autoshipOrders = new ArrayList<AutoshipOrder>();
        // Parses with the gson instance the fragment inherits; an empty array yields an empty
        // list.
        AutoshipPojo autoshipPojo = gson.fromJson(msg, AutoshipPojo.class);
        if (autoshipPojo.size() > 0) {
            for (AutoshipResponse autoshipResponse : autoshipPojo) {
                AutoshipOrder autoshipOrder = new AutoshipOrder();
                autoshipOrder.OrderID = String.valueOf(autoshipResponse.Info.OrderID);
                autoshipOrder.FirstName = autoshipResponse.Info.FirstName;
                autoshipOrder.LastName = autoshipResponse.Info.LastName;
                Address autoshipAddress = new Address();
                autoshipAddress.Address1 = autoshipResponse.Info.ShipStreet1;
                autoshipAddress.Address2 = autoshipResponse.Info.ShipStreet2;
                autoshipAddress.City = autoshipResponse.Info.ShipCity;
                autoshipAddress.State = autoshipResponse.Info.ShipState;
                autoshipAddress.Zip = autoshipResponse.Info.ShipPostalCode;
                autoshipAddress.Country = autoshipResponse.Info.ShipCountry;
                autoshipOrder.AutoshipAddress = autoshipAddress;
                autoshipOrder.ShipMethod = autoshipResponse.Info.ShipMethod;
                OrderTotal orderTotal = new OrderTotal();
                orderTotal.SubtotalAmount = autoshipResponse.Info.NetPrice;
                orderTotal.ShippingCost = autoshipResponse.Info.ShippingCost;
                orderTotal.TaxAmount = autoshipResponse.Info.TaxCost;
                orderTotal.TotalPV = autoshipResponse.Info.OrderVolume;
                orderTotal.TotalAmount = autoshipResponse.Info.OrderTotal;
                autoshipOrder.OrderTotal = orderTotal;
                autoshipOrder.NextRun = autoshipResponse.Info.NextRunDate;
                Address billingAddress = new Address();
                billingAddress.Address1 = autoshipResponse.Info.BillStreet1;
                billingAddress.Address2 = autoshipResponse.Info.BillStreet2;
                billingAddress.City = autoshipResponse.Info.BillCity;
                billingAddress.State = autoshipResponse.Info.BillState;
                billingAddress.Zip = autoshipResponse.Info.BillPostalCode;
                billingAddress.Country = autoshipResponse.Info.BillCountry;
                autoshipOrder.BillingAddress = billingAddress;
                autoshipOrder.IsActive = autoshipResponse.Info.IsActive;

                Card card = new Card();
                card.PaymentToken = autoshipResponse.Info.PaymentMethodId;
                card.CardName = autoshipResponse.Info.PaymentMethodNameONCard;
                // The expiration string is split by position: characters 0-1 become the month and
                // 2-3 the year, so "1226" gives "12" and "26"; a string shorter than four
                // characters throws.
                card.ExpirationMonth = autoshipResponse.Info.PaymentMethodExpiration.substring(0, 2);
                card.ExpirationYear = autoshipResponse.Info.PaymentMethodExpiration.substring(2, 4);
                card.CardType = "Credit";
                // The card's address is the shipping address object, the same instance the order
                // holds.
                card.Address_2 = autoshipAddress;

                autoshipOrder.Cards = new ArrayList<Card>();
                autoshipOrder.Cards.add(card);

                ArrayList<OrderItem> newList = new ArrayList<OrderItem>();

                for (DetailProduct detailProduct : autoshipResponse.Details) {
                    OrderItem orderItem = new OrderItem();

                    // An item with a nonzero package number and a parent SKU is a package
                    // component and is marked disabled; every other item stays editable.
                    if (detailProduct.PackageNumber != 0 && detailProduct.ParentSku != null) {
                        orderItem.disabled = true;
                    } else {
                        orderItem.disabled = false;
                    }
                    orderItem.OrderItemID = String.valueOf(detailProduct.ProductID);
                    orderItem.Sku = detailProduct.ProductSKU;
                    orderItem.Description = detailProduct.ProductName;
                    orderItem.Qty = detailProduct.Quantity;
                    orderItem.QV = detailProduct.QV;
                    orderItem.Price = detailProduct.Price;
                    orderItem.ParentSKU = detailProduct.ParentSku;
                    orderItem.PackageNumber = detailProduct.PackageNumber;
                    orderItem.currency = currency;

                    newList.add(orderItem);
                }

                // Package grouping runs over the complete item list before it is attached to the
                // order.
                Utils.groupPackageItems(newList);
                autoshipOrder.OrderItems = newList;
                autoshipOrder.currency = currency;
                autoshipOrders.add(autoshipOrder);
            }
        }

        return autoshipOrders;
    }

    /**
     * Alternative loader working on an NBGetAutoOrder object: an empty or null error code means
     * success, and it stores the whole response in jsonResponseAllOrders before building the
     * adapters; any error code shows the server's message in a dialog.
     */
    private void proccessGetAutoship(NBGetAutoOrder orders) {

        String errorCode = orders.getResponseStatus().ErrorCode;
        String errorMessage = orders.getResponseStatus().Message;

        if (errorCode == null || errorCode.length() == 0) {
            try {
                jsonResponseAllOrders = new JSONObject(gson.toJson(orders));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Same empty-state rule as processAutoship, based on the order count without the
            // header.
            if (orders.getAutoOrders().size() == 0) {
                textWaitCreateAutoship.setVisibility(View.VISIBLE);
                textWaitCreateAutoship.setText(getResources().getString(R.string.stencil__wait_autoships_text));
            } else {
                textWaitCreateAutoship.setVisibility(View.GONE);
            }

            if (isTablet()) {
                oAutoshipOrders = new ArrayList<Object>();
                oAutoshipOrders.add("Header");
                oAutoshipOrders.addAll(orders.getAutoOrders());
                autoshipsTabletAdapter = new AutoshipsTabletAdapter(getActivity(), oAutoshipOrders);
                autoshipsTabletAdapter.setAutoshipSelectedListener(AutoShipsFragment.this);
                lvAutoships.setAdapter(autoshipsTabletAdapter);
            } else {
                autoshipsAdapter = new AutoshipsAdapter(getActivity(), orders.getAutoOrders(), authenticatorService);
                autoshipsAdapter.setAutoshipSelectedListener(AutoShipsFragment.this);
                lvAutoships.setAdapter(autoshipsAdapter);
            }
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(1, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    null, errorMessage, getString(android.R.string.ok),
                    null, null);
            showDialogOnTop(dialog);
        }
    }

    @Override
    public void OnItemChangeState(AutoshipOrder autoshipOrder, int position) {
        isDeleteItem = false;
        this.autoshipOrder = autoshipOrder;
        this.position = position;

        String action = null;

        // The action follows the order's current state: active orders are paused, inactive ones
        // resumed.
        if (autoshipOrder.IsActive) {
            action = "Pause";
        } else {
            action = "Resume";
        }

        MessengerTask.execute(getActivity(), this, getAutoshipStatus(autoshipOrder.OrderID, action), "PPSetAutoshipStatus");

    }

    /**
     * Row position of the last row event, set before each request and read when its reply arrives.
     */
    private int position;

    @Override
    public void OnItemRemoved(AutoshipOrder autoshipOrder, int position) {
        isDeleteItem = true;
        this.autoshipOrder = autoshipOrder;
        this.position = position;

        String title = getString(R.string.stencil__autoships_dialog_title);
        String message = getString(R.string.stencil__autoships_dialog_message);

        // Passing this fragment as the listener and DELETE_AUTOSHIP as id routes the confirm
        // button to onPositiveClick.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, DELETE_AUTOSHIP, MyAlertDialogFragment.ARG_DIALOG_INFO, title,
                message, getString(R.string.stencil__autoships_dialog_confirm),
                getString(R.string.stencil__autoships_dialog_cancel), null);
        showDialogOnTop(dialog);

    }

    @Override
    public void OnItemSelect(AutoshipOrder autoshipOrder) {

        try {

            // Resetting to "{}" and reading it back gives an empty object, so each selection
            // starts from clean navigation data.
            enm.setJsonData("{}");
            JSONObject jsonObj = new JSONObject(enm.getJsonData());
            jsonObj.put("PLACE_AUTOSHIP_TAG", fillDataWithResponse(autoshipOrder));
            // Sends every loaded order along with the selected one.
            jsonObj.put("AUTOSHIP_ORDERS_TAG", jsonResponseAllOrders);
            jsonObj.put("TOTALS", new JSONObject(calculateTotals(autoshipOrder)));
            enm.setJsonData(jsonObj.toString());

            Fragment fragment = enm.next(this);

            Bundle bundle = getArguments();

            String aUserInfo = sm.getAnonymousUserInfo();

            // The next screen is editable only when anonymous user info is stored; the action-bar
            // path always sets it to true.
            bundle.putBoolean("editable", aUserInfo != null);
            fragment.setArguments(bundle);

            ((BaseFragmentActivity) getActivity()).addFragment(fragment);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Changes the given order itself: it sets CustomerID and, when NextRun is present, trims it
     * and derives AutoshipDay and StartDate before the order is serialized with its consumer.
     */
    private JSONObject fillDataWithResponse(AutoshipOrder autoshipOrder) throws JSONException {
        NBPlaceAutoship autoship = new NBPlaceAutoship();

        autoship.Consumer = getConsumer(autoshipOrder);
        // The order belongs to the one it is shipped to: the member, or the customer by her user id.
        autoshipOrder.CustomerID = autoship.Consumer.EnrolleeID;

        if (autoshipOrder.NextRun != null && !autoshipOrder.NextRun.isEmpty()) {
            // Keeps the first ten characters, cutting off any time part of the stored run date.
            autoshipOrder.NextRun = autoshipOrder.NextRun.substring(0, 10);
            // Day is the last two characters as a number, so "05" becomes "5"; NextRun must now be
            // at least ten characters long or substring fails.
            autoshipOrder.AutoshipDay = String.valueOf(Integer.parseInt(autoshipOrder.NextRun.substring(autoshipOrder.NextRun.length() - 2, autoshipOrder.NextRun.length())));
            // StartDate is one less than the number at characters 5-6, so "03" gives "2".
            autoshipOrder.StartDate = String.valueOf(Integer.parseInt(autoshipOrder.NextRun.substring(5, 7)) - 1);
        }

        autoship.AutoshipOrder = autoshipOrder;

        return new JSONObject(gson.toJson(autoship));
    }

    /**
     * Builds the consumer from the order's name, contact and shipping address; EnrolleeID follows
     * the same memberType rule as the requests.
     */
    private Consumer getConsumer(AutoshipOrder autoshipOrder) {
        Consumer consumer = new Consumer();

        if (memberType.equals("Promoter")) {
            consumer.EnrolleeID = corporateID;
        } else {
            consumer.EnrolleeID = getCurrentUserId(getActivity());
        }
        consumer.FirstName = autoshipOrder.FirstName;
        consumer.LastName = autoshipOrder.LastName;
        consumer.Email = autoshipOrder.Email;
        consumer.Phone = autoshipOrder.Phone;
        consumer.ShipAddress = autoshipOrder.AutoshipAddress;

        return consumer;
    }

    /**
     * Builds a new-autoship payload from the current profile with no items; if reading the profile
     * throws LeapException, the payload is serialized without the profile data.
     */
    private JSONObject fillDataWithResponsePromoter() throws JSONException {
        NBPlaceAutoship autoship = new NBPlaceAutoship();
        autoship.AutoshipOrder = new AutoshipOrder();
        try {

            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            autoship.AutoshipOrder.FirstName = profile.firstName;
            autoship.AutoshipOrder.LastName = profile.lastName;

            Consumer consumer = new Consumer();

            if (memberType.equals("Promoter")) {
                consumer.EnrolleeID = corporateID;
            } else {
                consumer.EnrolleeID = getCurrentUserId(getActivity());
            }

            consumer.FirstName = profile.firstName;
            consumer.LastName = profile.lastName;
            // Email is copied only when "#" appears after the first character, and the copy keeps
            // everything up to and including that "#"; otherwise Email stays unset.
            int index = profile.email.indexOf("#");

            if (index > 0) {
                consumer.Email = profile.email.substring(0, (index + 1));
            }

            // Mobile phone wins; the home phone is used only when the mobile one is null.
            consumer.Phone = (profile.mobilePhone != null) ? profile.mobilePhone : profile.homePhone;
            consumer.ShipAddress = getAddres();

            autoship.AutoshipOrder.AutoshipAddress = consumer.ShipAddress;

            autoship.Consumer = consumer;

        } catch (LeapException e) {
            e.printStackTrace();
        }
        return new JSONObject(gson.toJson(autoship));
    }

    /**
     * Reads the ShippingAddress object from the promoter extension; with no extension, or on an
     * error, the address is returned with only the fields filled so far.
     */
    private Address getAddres() {
        Address address = new Address();

        try {

            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO extensionVO = authenticatorService.getExtension(profile, EXTENSION_PROMOTER_INFO);

            if (extensionVO != null) {
                @SuppressWarnings("deprecation")
                JSONObject jsonObjectAddress = new JSONObject(extensionVO.getValue()).getJSONObject("ShippingAddress");
                // getString throws when a key is missing, so a missing Address2 leaves Address2,
                // City and Zip unset.
                address.Country = jsonObjectAddress.getString("Country");
                address.State = jsonObjectAddress.getString("State");
                address.Address1 = jsonObjectAddress.getString("Address1");
                address.Address2 = jsonObjectAddress.getString("Address2");
                address.City = jsonObjectAddress.getString("City");
                address.Zip = jsonObjectAddress.getString("Zip");
            }

        } catch (LeapException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Serializes a Totals holding only this order's totals; OnItemSelect parses the string back
     * into a JSONObject.
     */
    public String calculateTotals(AutoshipOrder autoshipOrder) {
        Totals mTotals = new Totals();
        mTotals.autoshipOrderTotals = autoshipOrder.OrderTotal;
        String result = gson.toJson(mTotals);
        return result;
    }

    /**
     * Serialized Totals with nothing set, used as the starting totals for a new autoship.
     */
    public String newTotal() {
        Totals mTotals = new Totals();
        String result = gson.toJson(mTotals);
        return result;
    }

    /**
     * Returns the member id when no anonymous info is stored, otherwise the UserId from the
     * profile's AnonymousUserInfo extension; it returns "" if that extension is missing or the
     * profile cannot be read.
     */
    private String getCurrentUserId(Context context) {

        String aUserInfo = sm.getAnonymousUserInfo();
        String currentMemberId = "";
        if (aUserInfo == null) {
            currentMemberId = Utils.getCurrentMemberId(context, mobileLibraryManager);
        } else {

            try {
                ProfileService profileService = mobileLibraryManager.getProfileService();
                Profile profile = profileService.getCurrentProfile();
                ExtensionVO extensionVO = authenticatorService.getExtension(profile, "AnonymousUserInfo");
                if (extensionVO != null) {
                    ExtensionProfileVO extensionProfile = new Gson().fromJson(extensionVO.getValue(), ExtensionProfileVO.class);
                    currentMemberId = extensionProfile.UserId;
                }
            } catch (LeapException e) {

            }
        }
        return currentMemberId;
    }

    @Override
    public void onPositiveClick(int id) {

        // Only the delete confirmation is handled; other dialog ids are ignored.
        if (id == DELETE_AUTOSHIP) {

            String action = null;
            action = "Delete";

            // Uses the order saved by OnItemRemoved, and the reply goes through
            // processAutoshipStatus with isDeleteItem still true.
            MessengerTask.execute(getActivity(), this, getAutoshipStatus(autoshipOrder.OrderID, action), "PPDeleteAutoshipStatus");

        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Makes sure the promoter extension is on hand for later address lookups: if the cached
     * profile lacks it, the full profile is fetched again off the UI thread, behind a progress
     * dialog.
     */
    public class RetrieveProfileTask extends AsyncTask<Void, Void, Void> {

        private String message;
        private boolean errors;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            // The dialog is shown on the UI thread before the work starts and dismissed in
            // onPostExecute, including after a LeapException.
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The cast is needed because retrieveProfile is called on ProfileServiceImpl, not
                // on the ProfileService interface.
                ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                Profile profile = profileService.getCurrentProfile();
                ExtensionVO extensionVO = authenticatorService.getExtension(profile, EXTENSION_PROMOTER_INFO);

                // Fetches again only when the extension is missing, so a profile that already has
                // it costs no extra request.
                if (extensionVO == null) {
                    profileService.retrieveProfile();
                }

            } catch (LeapException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissDialogOnTop(progress);

        }

    }

}
