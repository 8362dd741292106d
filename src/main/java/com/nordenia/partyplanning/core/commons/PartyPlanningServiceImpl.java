/*
 * Copies a subscriber's party-planning data from four per-consumer table feeds (parties, orders,
 * products, payments) into local party, cart and cart-item rows through the content resolver.
 * notifyLogin must run first, because it sets the four feed ids that every later feed check
 * compares against, and it subscribes any feed not yet subscribed. ppSyncProccess locks the local
 * parties, stores a new SyncId in shared preferences and sends the party ids with MessengerTask; a
 * reply without an error code calls proccessSubscription. receiveChangeTableFinish counts finished
 * feeds, and once all four are in it runs checkParties, which reads only rows carrying the stored
 * SyncId, inserts or updates parties and carts, then unlocks parties and notifies key-3 observers.
 */
package com.nordenia.partyplanning.core.commons;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.JsonExtraData;
import com.nordenia.partyplanning.core.checkout.OrderCheckOut;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Party;
import com.nordenia.partyplanning.core.entity.PartyEntity;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.SyncProcessResponse;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a director module with priority 1. As a TaskListener it receives the result of the
 * MessengerTask sync request in onResponse and onError. Feed ids, the four finish flags, the last
 * cart id and the completion listener are instance state kept between calls, so the ids set by
 * notifyLogin stay in effect until the next login replaces them.
 */
public class PartyPlanningServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements PartyPlanningService, TaskListener {
    private static final int PRIORITY = 1;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private FeedingModuleManager feedingModuleManager;
    @Inject
    private VirtualTablesModuleManager virtualTablesModuleManager;
    /**
     * The four finish flags are set one by one in receiveChangeTableFinish as each feed reports
     * that its table finished. They are cleared together as soon as all four are true, and prepare
     * also clears them, so a round only completes when every feed has reported since the last
     * reset.
     */
    private boolean ppOrdersFinish;
    /**
     * Feed names have the form prefix_consumerId_Orders (and likewise _Parties, _Products,
     * _Payments), and each id is derived from its name by FeedUtil.name2Id in notifyLogin. Until
     * notifyLogin runs the ids are null, so the isXxxFeed checks would throw NullPointerException
     * on equals.
     */
    private String ppOrderFeedId;
    private String ppOrderFeedName;
    private boolean ppPartiesFinish;
    private String ppPartiesFeedId;
    private String ppPartiesFeedName;
    private boolean ppProductsFinish;
    private String ppProductFeedId;
    private String ppProductFeedName;
    private boolean ppPaymentsFinish;
    private String ppPaymentFeedId;
    private String ppPaymentFeedName;
    private Application application;
    /**
     * Resource string read once in the constructor; it is the shared first segment of all four
     * feed names built in notifyLogin.
     */
    private final String configFeedPrefix;
    @Inject
    private Executor executor;
    /**
     * Receives onCompleteError from onResponse (error code in the reply) and onError, and
     * onCompleteSuccess whenever all four feeds finish; every call site checks for null, so
     * running without a listener is allowed.
     */
    private NotifyCompleteSync listener;
    /**
     * Bound to the main looper so notifyChangeData can be called from any thread while observers
     * still run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Gson gson = new Gson();

    /**
     * Set by reloadPPParties to true only when the last row read was an end-of-feed marker and no
     * party row was collected. checkParties then skips all inserts and updates yet still returns
     * true, so the sync finishes and parties are unlocked.
     */
    private boolean partyAllClose;
    /**
     * Last cart id handed out by insertOrder or updatePartyAndOrders. Keeping it lets ids stay
     * strictly increasing within one millisecond: with the clock at 5000 and lastCartId 5000, the
     * next id is 5001, and the one after is 5002 until the clock passes it.
     */
    private long lastCartId;

    /**
     * Equals the offset that operationParties adds to or removes from a party state;
     * operationParties itself uses a local 100.
     */
    public static final int OPERATION_PARTY = 100;
    /**
     * Passed to operationParties; OPERATION_LOCK shifts states up, and any other value,
     * OPERATION_UNLOCK included, shifts them back down.
     */
    public static final int OPERATION_LOCK = 1;
    public static final int OPERATION_UNLOCK = 2;

    /**
     * Callback for the end of a sync round: error text from the reply or an exception, or success
     * once all four feeds have finished.
     */
    public interface NotifyCompleteSync {
        void onCompleteError(String msg);

        void onCompleteSuccess();
    }

    /**
     * Observables keyed by an int. The constructor creates only key 3, so registerObserver,
     * unregisterObserver or notifyChangeData with any other key gets null from the map and throws
     * NullPointerException.
     */
    private Map<Integer, StencilObservable> observers = new HashMap<Integer, StencilObservable>();

    @Inject
    Context contex;

    @Inject
    public PartyPlanningServiceImpl(DirectorService director, Application application) {
        super(PartyPlanningServiceImpl.PRIORITY);
        director.addModule(this);
        this.application = application;
        configFeedPrefix = this.application.getString(R.string.FEED_PREFIX);
        this.observers.put(3, new StencilObservable());
    }

    @Override
    public void setListener(NotifyCompleteSync listener) {
        this.listener = listener;
        operationParties(OPERATION_LOCK);
        notifyChangeData(3);
    }

    @Override
    public void prepare() {
        mobileLibraryManager.registerModule(virtualTablesModuleManager);
        PartyPlanningListener feedListener = new PartyPlanningListener(this);
        virtualTablesModuleManager.getVirtualTablesService().registerVitualTablesListener(feedListener);
        this.ppPartiesFinish = false;
        this.ppOrdersFinish = false;
        this.ppProductsFinish = false;
        this.ppPaymentsFinish = false;
        this.partyAllClose = false;
    }

    @Override
    public void executePoissonPill(String dkFeedId) {

    }

    @Override
    public void proccessSubscription() {
        feedingModuleManager.notifyDK();
    }

    @Override
    public void notifyLogin(String consumerId) {
        this.ppPartiesFeedName = configFeedPrefix + "_" + consumerId + "_Parties";
        this.ppPartiesFeedId = FeedUtil.name2Id(ppPartiesFeedName);

        this.ppOrderFeedName = configFeedPrefix + "_" + consumerId + "_Orders";
        this.ppOrderFeedId = FeedUtil.name2Id(ppOrderFeedName);

        this.ppProductFeedName = configFeedPrefix + "_" + consumerId + "_Products";
        this.ppProductFeedId = FeedUtil.name2Id(ppProductFeedName);

        this.ppPaymentFeedName = configFeedPrefix + "_" + consumerId + "_Payments";
        this.ppPaymentFeedId = FeedUtil.name2Id(ppPaymentFeedName);

        FeedVOList tableFeedSubscribedList;
        try {
            tableFeedSubscribedList = virtualTablesModuleManager.getVirtualTablesService().retrieveSubscribedTableFeeds();
        } catch (LeapException e) {
            tableFeedSubscribedList = new FeedVOList();
        }
        // Each feed is checked on its own, so a login where only some feeds are already subscribed
        // subscribes just the missing ones.
        if (!FeedUtil.isFeedIdSubscribed(ppPartiesFeedId, tableFeedSubscribedList)) {
            subscribeToFeed(ppPartiesFeedId, "Table");
        }
        if (!FeedUtil.isFeedIdSubscribed(ppOrderFeedId, tableFeedSubscribedList)) {
            subscribeToFeed(ppOrderFeedId, "Table");
        }

        if (!FeedUtil.isFeedIdSubscribed(ppProductFeedId, tableFeedSubscribedList)) {
            subscribeToFeed(ppProductFeedId, "Table");
        }

        if (!FeedUtil.isFeedIdSubscribed(ppPaymentFeedId, tableFeedSubscribedList)) {
            subscribeToFeed(ppPaymentFeedId, "Table");
        }
    }

    /**
     * Adds a SubscribeToFeedCommand to the executor instead of subscribing inline, so the
     * subscription happens when the executor runs the command, not before this method returns.
     */
    private void subscribeToFeed(String idFeed, String typeOdFeed) {
        FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
        SubscribeToFeedCommand subscribeTableCmd = new SubscribeToFeedCommand(feedServiceSync, idFeed, typeOdFeed);
        executor.add(subscribeTableCmd);
    }

    public void receiveFeedUpdate(StatusFeed statusFeed) {
        // Only updates on the parties feed are acted on, and only by printing the feed name;
        // updates on the other three feeds are ignored here.
        if (isPartiesFeed(statusFeed.idFeed)) {
            System.out.println("<>-> update " + statusFeed.name);
        }
    }

    public void receiveOnDemandContent(FeedVO feed) {

    }

    @Override
    public void registerFeedsObserver(Observer observer) {

    }

    @Override
    public void unregisterFeedsObserver(Observer observer) {

    }

    @Override
    public void registerObserver(int observer, Observer notifier) {
        StencilObservable observable = this.observers.get(observer);
        observable.addObserver(notifier);
    }

    @Override
    public void unregisterObserver(int observer, Observer notifier) {
        StencilObservable observable = this.observers.get(observer);
        observable.deleteObserver(notifier);
    }

    @Override
    public void notifyChangeData(int observer) {
        // The observable is looked up now, on the calling thread, while the change is flagged and
        // delivered later inside the posted runnable.
        final StencilObservable observable = this.observers.get(observer);
        // observers are notified on the main thread
        handler.post(new Runnable() {
            public void run() {
                // setChanged must precede notifyObservers, following java.util.Observable, where
                // notification is skipped unless the changed flag is set.
                observable.setChanged();
                observable.notifyObservers();
            }
        });
    }

    @Override
    public List<PartyEntity> getParties(String condition, String[] values) {
        StencilContentUri contentUri = new StencilContentUri(contex);
        Cursor cursor = contex.getContentResolver().query(contentUri.getPartiesUri(), PartyQuery.PROJECTION, condition, values, "name ASC");
        List<PartyEntity> list = new ArrayList<PartyEntity>();
        boolean isTablet = this.application.getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            list.add(0, new PartyEntity());
        }
        PartyEntity data;
        while (cursor.moveToNext()) {
            data = new PartyEntity();
            // Columns are read by position in PartyQuery.PROJECTION: 1 party id, 2 subscriber, 3
            // state, 4 name, 5 host, 6 JSON data, 7 creation date. getParties, getParty and
            // operationParties use the same indices, so changing the projection order affects all
            // of them.
            data.partyId = cursor.getLong(1);
            data.subscriberId = cursor.getString(2);
            data.state = cursor.getInt(3);
            data.name = cursor.getString(4);
            data.host = cursor.getString(5);
            data.jsonData = cursor.getString(6);
            data.creationDate = cursor.getLong(7);
            list.add(data);
        }
        cursor.close();
        return list;
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {

    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {

    }

    @Override
    public void onResponse(String messageType, String response) {
        Gson gson = new Gson();
        SyncProcessResponse syncProcessResponse = gson.fromJson(response, SyncProcessResponse.class);
        if (syncProcessResponse.Error != null && !syncProcessResponse.Error.ErrorCode.isEmpty()) {
            if (listener != null) {
                String messageError = syncProcessResponse.Error.ErrorCode + ";" + syncProcessResponse.Error.Message;
                listener.onCompleteError(messageError);
            }
        } else {
            proccessSubscription();
        }
    }

    @Override
    public void onError(String messageType, Exception error) {
        error.printStackTrace();
        if (listener != null) {
            listener.onCompleteError(error.getMessage());
        }
    }

    @Override
    public void ppSyncProccess() {
        List<PartyEntity> list = getParties();
        operationParties(OPERATION_LOCK);
        notifyChangeData(3);
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            String consumerId = profile.subscriberId;
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (PartyEntity partyEntity : list) {
                jsonArray.put(String.valueOf(partyEntity.partyId));
            }
            // The SyncId is the current time in milliseconds. It is committed to the syncId
            // preferences under TO_KEY_SYNCID before the request is sent, because reloadPPParties,
            // reloadPPOrders, reloadPPProducts and reloadPPPaymemts later read only rows whose
            // SyncId equals this stored value.
            long syncId = new Date().getTime();

            SharedPreferences sharedPreferences = this.application.getSharedPreferences("syncId", Context.MODE_PRIVATE);
            sharedPreferences.edit().putLong("TO_KEY_SYNCID", syncId).commit();

            // The body looks like
            // {"Parties":["12","15"],"SubscriberId":...,"CorporateId":...,"SyncId":123,"SyncVersion":"2.0"},
            // with party ids sent as strings.
            jsonObject.put("Parties", jsonArray);
            jsonObject.put("SubscriberId", consumerId);
            jsonObject.put("CorporateId", Utils.getCurrentMemberId(this.application, mobileLibraryManager));
            jsonObject.put("SyncId", syncId);
            jsonObject.put("SyncVersion", "2.0");
            MessengerTask.execute(contex, this, jsonObject.toString(), "PPSyncProcess");
        } catch (LeapException e) {
            operationParties(OPERATION_UNLOCK);
            notifyChangeData(3);
            onError("PPSyncProcess", e);
        } catch (JSONException e) {
            operationParties(OPERATION_UNLOCK);
            notifyChangeData(3);
            onError("PPSyncProcess", e);
        }
    }

    /**
     * Applies one round of feed data. A party already stored locally is updated with its orders. A
     * new party first gets a host cart id: the id of a host order from the orders feed, or else a
     * new millisecond timestamp for which a host cart is created. It then gets its party row and
     * carts. Returns false only when partyAllClose is false and no party row was read, which
     * leaves the caller's start flag set and the parties locked.
     */
    private boolean checkParties() {
        boolean result = true;
        Log.d("checkParties", "INIT");
        List<PartyPojo> partyPojoList = reloadPPParties();
        if (!partyAllClose) {
            if (partyPojoList.size() == 0) {
                return false;
            } else {
                for (PartyPojo partyPojo : partyPojoList) {
                    PartyEntity partyEntity = getParty(partyPojo.PartyId);
                    if (partyEntity != null) {
                        updatePartyAndOrders(partyPojo, partyEntity);
                    } else {
                        String idOrderHost = hasHostOrder(partyPojo.PartyId);
                        if (idOrderHost == null) {
                            // hostCartId must be set before insertParty, because insertParty
                            // stores the whole pojo as json_data and updatePartyAndOrders later
                            // reads hostCartId back from there.
                            String timestamp = String.valueOf(System.currentTimeMillis());
                            partyPojo.hostCartId = timestamp;
                            createHostCart(partyPojo);
                        } else {
                            partyPojo.hostCartId = idOrderHost;
                        }
                        // insertOrder runs after insertParty and ends with checkPartyStatus, so
                        // the state written by insertParty is replaced by the one worked out
                        // there.
                        insertParty(partyPojo);
                        insertOrder(partyPojo.PartyId);
                    }
                }
                Log.d("checkParties", "FIN");
            }
        }

        return result;
    }

    private void checkPartyStatus(String partyId) {
        // Verificar si tenemos una fiesta abierta
        StencilContentUri contentUri = null;
        ContentUriCarts cartsUri = new ContentUriCarts(this.application);
        int status;
        if (cartsUri.hasOpenCarts(partyId)) {
            status = 1;
        } else {
            if (Utils.hasSamplerOrder(this.application)) {
                Party party = new Party();
                party.PartyId = String.valueOf(partyId);
                party.CorporateId = Utils.getCurrentMemberId(this.application, mobileLibraryManager);
                String dataToSend = gson.toJson(party);
                // Verificar el estado de la orden
                try {
                    // syncExecute blocks the calling thread until the reply arrives, so this runs
                    // the request on whatever thread is applying the feed data.
                    String response = MessengerTask.syncExecute(this.application, dataToSend, "PPSamplerOrderStatus");
                    SamplerOrder lSamplerOrder = gson.fromJson(response, SamplerOrder.class);
                    if (lSamplerOrder.SamplerStatus.equals("Shipped")) {
                        status = 2;
                    } else {
                        status = 1;
                    }
                } catch (Exception e) {
                    status = 0;
                    e.printStackTrace();
                }
            } else {
                status = 2;
            }
        }
        contentUri = new StencilContentUri(this.application);
        ContentValues valuesParty = new ContentValues();
        valuesParty.put("state", status);
        this.application.getContentResolver().update(contentUri.getPartiesUri(), valuesParty, "party_id=?", new String[]{partyId});
    }

    private void insertParty(PartyPojo partyPojo) {
        // Inserts a party row from feed data. Status open maps to state 4, closed to 2 and
        // anything else to 5. The subscriber id is null if the profile cannot be read. The host
        // name is first and last name joined by a space, and is_remote is 1.
        String consumerId = null;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            consumerId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        int statusParty;
        // PartyStatus comes from reloadPPParties, which substitutes an empty string for null, so
        // it is never null here; an empty status falls to state 5.
        if (partyPojo.PartyStatus.equals("open")) {
            statusParty = 4;
        } else {
            if (partyPojo.PartyStatus.equals("closed")) {
                statusParty = 2;
            } else {
                statusParty = 5;
            }
        }
        StencilContentUri contentUri = new StencilContentUri(this.application);
        ContentValues valuesParty = new ContentValues();
        valuesParty.put("party_id", partyPojo.PartyId);
        valuesParty.put("subscriber_id", consumerId);
        valuesParty.put("name", partyPojo.PartyName);
        valuesParty.put("host_name", partyPojo.Host.FirstName + " " + partyPojo.Host.LastName);
        valuesParty.put("state", statusParty);
        valuesParty.put("json_data", gson.toJson(partyPojo));
        valuesParty.put("creation_date", partyPojo.SyncDate.getTime());
        valuesParty.put("is_remote", 1);
        this.application.getContentResolver().insert(contentUri.getPartiesUri(), valuesParty);
    }

    private void insertOrder(String partyId) {
        // Creates one cart and its item rows for each order of the party in the orders feed. A
        // null list, meaning the orders query failed, is treated as no orders, so the party still
        // gets its status check at the end.
        List<CheckOutPojo> list = reloadPPOrders(partyId);
        if (list == null) {
            list = new ArrayList<CheckOutPojo>();
        }
        ContentUriCarts cartsUri = new ContentUriCarts(this.application);
        long timeInMillis;
        for (CheckOutPojo body : list) {
            // The cart id is the current time in milliseconds, or one more than the previous cart
            // id when that is larger. The item rows below reuse the same value to link to this cart.
            timeInMillis = lastCartId = Math.max(new Date().getTime(), lastCartId + 1);
            ContentValues cartValues = new ContentValues();
            cartValues.put("cart_id", timeInMillis);
            cartValues.put("cart_type", "0");
            cartValues.put("is_host", body.hostOrder);
            cartValues.put("creation_date", body.syncDate.getTime());
            cartValues.put("name", body.Customer.FirstName + " - " + Utils.convertNameDate(body.syncDate.getTime()));
            // The total comes from initialOrderTotals.TotalAmount, which reloadPPOrders fills from
            // OrderTotal_TotalAmount.
            cartValues.put("total", Double.valueOf(body.totals.initialOrderTotals.TotalAmount));
            cartValues.put("buyerType", body.Customer.MemberType);
            cartValues.put("buyer", body.customerId);
            cartValues.put("type_order", 0);
            // A cart counts as synchronized (1) only when the order status is exactly Closed; any
            // other text, including closed in lower case, gives 0.
            cartValues.put("sincronized", body.orderStatus.equals("Closed") ? 1 : 0);
            cartValues.put("extra_data", gson.toJson(body));
            cartValues.put("party_id", partyId);
            cartValues.put("is_remote", 1);
            cartsUri.insert(cartValues);
            List<OrderItem> items;
            // A host order keeps its items under party.HostOrder, other orders under
            // Order.OrderItems, matching how reloadPPOrders stored them; a null item list, as
            // returned when the products query fails, gives a cart with no items.
            if (body.hostOrder == 1) {
                items = body.party.HostOrder.Items;
            } else {
                items = body.Order.OrderItems;
            }
            if (items == null) {
                items = new ArrayList<OrderItem>();
            }
            for (OrderItem item : items) {
                ContentValues valuesCart = new ContentValues();
                valuesCart.put("product_name", item.Description);
                valuesCart.put("description", item.Description);
                valuesCart.put("sku", item.Sku);
                valuesCart.put("drawable_path", item.Path);
                valuesCart.put("origin_price", Double.valueOf(item.Price));
                valuesCart.put("unit_price", Double.valueOf(item.Price));
                valuesCart.put("customs", "");
                valuesCart.put("uom", "USD");
                valuesCart.put("cart_id", timeInMillis);
                valuesCart.put("quantity", String.valueOf(item.Qty));
                this.application.getContentResolver().insert(cartsUri.getCartItemsUri(), valuesCart);
            }
        }
        checkPartyStatus(partyId);
    }

    @Override
    public void operationParties(int type) {
        String consumerId = "";
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            consumerId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        StencilContentUri contentUri = new StencilContentUri(this.application);
        String selection = "subscriber_id=? AND state !=? ";
        String[] selectionArgs = {consumerId, String.valueOf(3)};
        Cursor cursor = this.application.getContentResolver().query(contentUri.getPartiesUri(), PartyQuery.PROJECTION, selection, selectionArgs, "name ASC");
        int value = 100;
        if (cursor != null) {
            PartyEntity partyEntity;
            ContentValues values;
            while (cursor.moveToNext()) {
                values = new ContentValues();
                partyEntity = new PartyEntity();
                partyEntity.partyId = cursor.getLong(1);
                partyEntity.name = cursor.getString(4);
                partyEntity.subscriberId = cursor.getString(2);
                partyEntity.state = cursor.getInt(3);
                if (type == OPERATION_LOCK) {
                    if (partyEntity.state <= value) {
                        values.put("state", partyEntity.state + value);
                        this.application.getContentResolver().update(contentUri.getPartiesUri(), values, "subscriber_id=? AND party_id=?", new String[]{consumerId, String.valueOf(partyEntity.partyId)});
                    }
                } else {
                    if (partyEntity.state >= value) {
                        values.put("state", partyEntity.state - value);
                        this.application.getContentResolver().update(contentUri.getPartiesUri(), values, "subscriber_id=? AND party_id=?", new String[]{consumerId, String.valueOf(partyEntity.partyId)});
                    }
                }
            }
        }
        cursor.close();
    }

    private String hasHostOrder(String idParty) {
        // Returns the OrderId of the host order in the party's orders; when several are host
        // orders the last one wins. Returns null when there is none or when the orders query
        // failed.
        String result = null;
        List<CheckOutPojo> list = reloadPPOrders(idParty);
        if (list == null) {
            return null;
        }
        for (CheckOutPojo orderPojo : list) {
            if (orderPojo.hostOrder == 1) {
                result = orderPojo.party.HostOrder.OrderId;
            }
        }
        return result;
    }

    private void updatePartyAndOrders(PartyPojo partyPojo, PartyEntity partyEntity) {
        // Refreshes a known party and its carts. Status open maps to state 4, closed to 3 and
        // anything else to 5, and is_remote becomes 2. Each order from the feed is then deleted
        // (Void), updated in place when a cart already refers to it, or added as a new cart.
        String consumerId = null;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            consumerId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        int statusParty;
        if (partyPojo.PartyStatus.equals("open")) {
            statusParty = 4;
        } else {
            if (partyPojo.PartyStatus.equals("closed")) {
                statusParty = 3;
            } else {
                statusParty = 5;
            }
        }
        // The host cart id saved in the stored JSON is copied onto the new pojo, so rewriting
        // json_data below keeps the link to the host cart created when the party was first
        // inserted.
        PartyPojo currentParty = gson.fromJson(partyEntity.jsonData, PartyPojo.class);
        if (currentParty.hostCartId != null) {
            partyPojo.hostCartId = currentParty.hostCartId;
        }
        StencilContentUri contentUri = new StencilContentUri(this.application);
        ContentValues valuesParty = new ContentValues();
        valuesParty.put("party_id", partyPojo.PartyId);
        valuesParty.put("subscriber_id", consumerId);
        valuesParty.put("name", partyPojo.PartyName);
        valuesParty.put("host_name", partyPojo.Host.FirstName + " " + partyPojo.Host.LastName);
        valuesParty.put("state", statusParty);
        valuesParty.put("json_data", gson.toJson(partyPojo));
        valuesParty.put("creation_date", partyPojo.SyncDate.getTime());
        valuesParty.put("is_remote", 2);
        this.application.getContentResolver().update(contentUri.getPartiesUri(), valuesParty, "party_id=?", new String[]{partyPojo.PartyId});
        ContentUriCarts cartsUri = new ContentUriCarts(this.application);
        StencilContentUri uri = new StencilContentUri(this.application);
        List<CheckOutPojo> list = reloadPPOrders(partyPojo.PartyId);
        String field;
        if (list != null) {
            for (CheckOutPojo body : list) {
                // Only the exact status Void removes a cart. The match is a LIKE on extra_data, so
                // every cart of the party whose stored JSON contains the order id as text is
                // deleted.
                if (body.orderStatus.equals("Void")) {
                    // Eliminar  el order
                    String selection = "party_id=? AND extra_data LIKE ?";
                    field = "";
                    if (body.hostOrder == 1) {
                        field = body.party.HostOrder.OrderId;
                    } else {
                        field = body.Order.OrderID;
                    }
                    this.application.getContentResolver().delete(uri.getCartsUri(), selection, new String[]{body.partyId, "%" + field + "%"});
                } else {
                    field = "";
                    if (body.hostOrder == 1) {
                        field = body.party.HostOrder.OrderId;
                    } else {
                        field = body.Order.OrderID;
                    }
                    // existOrder returns the stored extra_data or an empty string, so a non-empty
                    // result means a cart for this order already exists and is updated rather than
                    // inserted.
                    String data = existOrder(partyPojo.PartyId, field);
                    if (data.length() > 0) {
                        ContentValues cartValues = new ContentValues();
                        // Only extra_data and sincronized change on an existing cart; its id, name
                        // and total stay as first inserted. The new extra_data is the saved JSON
                        // with its payment cards replaced.
                        cartValues.put("extra_data", updateExtraDataOrder(body));
                        cartValues.put("sincronized", body.orderStatus.equals("Closed") ? 1 : 0);
                        String idCard = getCartId(partyPojo.PartyId, field);
                        this.application.getContentResolver().update(uri.getCartsUri(), cartValues, "party_id=? AND cart_id=?", new String[]{body.partyId, idCard});
                        proccessItemsCard(body, Long.valueOf(idCard));
                    } else {
                        ContentValues cartValues = new ContentValues();
                        // A new cart gets the current time in milliseconds, or one more than the
                        // previous cart id, as its id, and its items are linked under that same value.
                        long timeInMillis = lastCartId = Math.max(new Date().getTime(), lastCartId + 1);
                        cartValues.put("cart_id", timeInMillis);
                        cartValues.put("cart_type", "0");
                        cartValues.put("is_host", body.hostOrder);
                        cartValues.put("creation_date", body.syncDate.getTime());
                        cartValues.put("name", body.Customer.FirstName + " - " + Utils.convertNameDate(body.syncDate.getTime()));
                        cartValues.put("total", Double.valueOf(body.totals.initialOrderTotals.TotalAmount));
                        cartValues.put("buyerType", body.Customer.MemberType);
                        cartValues.put("buyer", body.customerId);
                        cartValues.put("type_order", 0);
                        cartValues.put("sincronized", body.orderStatus.equals("Closed") ? 1 : 0);
                        cartValues.put("extra_data", gson.toJson(body));
                        cartValues.put("party_id", partyPojo.PartyId);
                        cartValues.put("is_remote", 1);
                        cartsUri.insert(cartValues);
                        proccessItemsCard(body, timeInMillis);
                    }
                }
            }
        }
        // A closed party keeps state 3 set above; every other status has its state recalculated by
        // checkPartyStatus from open carts and sampler status.
        if (!partyPojo.PartyStatus.equals("closed")) {
            checkPartyStatus(partyPojo.PartyId);
        }
    }

    private void proccessItemsCard(CheckOutPojo body, long idCart) {
        // Upserts item rows for one cart keyed by cart id and sku: existing rows are updated with
        // description, price and quantity, missing ones inserted. Only skus present in the feed
        // are touched. Neither branch writes drawable_path, unlike insertOrder.
        ContentUriCarts cartsUri = new ContentUriCarts(this.application);
        List<OrderItem> items;
        if (body.hostOrder == 1) {
            items = body.party.HostOrder.Items;
        } else {
            items = body.Order.OrderItems;
        }
        if (items == null) {
            return;
        }
        for (OrderItem item : items) {
            ContentValues valuesCart = new ContentValues();
            if (existItemCard(String.valueOf(idCart), item.Sku)) {
                valuesCart.put("product_name", item.Description);
                valuesCart.put("description", item.Description);
                valuesCart.put("sku", item.Sku);
                valuesCart.put("origin_price", Double.valueOf(item.Price));
                valuesCart.put("unit_price", Double.valueOf(item.Price));
                valuesCart.put("customs", "");
                valuesCart.put("uom", "USD");
                valuesCart.put("cart_id", idCart);
                valuesCart.put("quantity", String.valueOf(item.Qty));
                this.application.getContentResolver().update(cartsUri.getCartItemsUri(), valuesCart, "cart_id=? AND sku=?", new String[]{String.valueOf(idCart), item.Sku});
            } else {
                valuesCart.put("product_name", item.Description);
                valuesCart.put("description", item.Description);
                valuesCart.put("sku", item.Sku);
                valuesCart.put("origin_price", Double.valueOf(item.Price));
                valuesCart.put("unit_price", Double.valueOf(item.Price));
                valuesCart.put("customs", "");
                valuesCart.put("uom", "USD");
                valuesCart.put("cart_id", idCart);
                valuesCart.put("quantity", String.valueOf(item.Qty));
                this.application.getContentResolver().insert(cartsUri.getCartItemsUri(), valuesCart);
            }
        }
    }

    private String updateExtraDataOrder(CheckOutPojo checkOutPojo) {
        // Builds the extra_data for an order that already has a cart: the stored JSON is read back
        // and only its payment cards are replaced with those just read from the payments feed, so
        // other saved fields survive the sync. Returns an empty string when no stored cart
        // matches.
        String idOrder;
        if (checkOutPojo.hostOrder == 1) {
            idOrder = existOrder(checkOutPojo.partyId, checkOutPojo.party.HostOrder.OrderId);
        } else {
            idOrder = existOrder(checkOutPojo.partyId, checkOutPojo.Order.OrderID);
        }
        String jsonData;
        if (idOrder.length() > 0) {
            CheckOutPojo cardSaved = gson.fromJson(idOrder, CheckOutPojo.class);
            // A saved order without Payment gets an empty one so the card list can be attached.
            if (cardSaved.submitOrder.Payment == null) {
                cardSaved.submitOrder.Payment = new Payment();
            }
            cardSaved.submitOrder.Payment.Cards = checkOutPojo.submitOrder.Payment.Cards;
            jsonData = gson.toJson(cardSaved);
        } else {
            jsonData = "";
        }
        return jsonData;
    }

    private List<PartyPojo> reloadPPParties() {
        // Reads the parties feed rows of the current SyncId into pojos. Rows flagged RowEOF are
        // skipped. Every text column is URL-decoded as UTF-8, with null read as an empty string.
        // Any exception stops reading and returns the pojos gathered so far.
        List<PartyPojo> list = new ArrayList<PartyPojo>();
        TableVO tableVO = null;
        try {
            String fields = "SyncId,RowEOF,SyncDate,PartyId,PartyName,Description,Directions,PartyDate,StartTime,EndTime,PartyType,DistributionType,OrgUnit,CorporateId,PartyStatus,PartyAddress_Address1,PartyAddress_Address2,PartyAddress_City,PartyAddress_County,PartyAddress_State,PartyAddress_Zip,PartyAddress_Country,BillAddress_Address1,BillAddress_Address2,BillAddress_City,BillAddress_County,BillAddress_State,BillAddress_Zip,BillAddress_Country,ShipAddress_Address1,ShipAddress_Address2,ShipAddress_City,ShipAddress_County,ShipAddress_State,ShipAddress_Zip,ShipAddress_Country,PartyTotals_AmountHostOrder,PartyTotals_AmountGuestOrders,PartyTotals_GuestOrders,PartyTotals_AmountOutsideOrders,PartyTotals_OutsideOrders,Host_MemberId,Host_FirstName,Host_MiddleName,Host_LastName,Host_PreferredName,Host_Company,Host_NIN,Host_NIN2,Host_Gender,HostDateOfBirth,Host_MemberType,Host_Email,Host_Phone,Host_Phone2,Host_Mobile,Host_Fax,Host_MailAddress_Address1,Host_MailAddress_Address2,Host_MailAddress_City,Host_MailAddress_County,Host_MailAddress_State,Host_MailAddress_Zip,Host_MailAddress_Country,Host_BillAddress_Address1,Host_BillAddress_Address2,Host_BillAddress_City,Host_BillAddress_County,Host_BillAddress_State,Host_BillAddress_Zip,Host_BillAddress_Country,Host_ShipAddress_Address1,Host_ShipAddress_Address2,Host_ShipAddress_City,Host_ShipAddress_County,Host_ShipAddress_State,Host_ShipAddress_Zip,Host_ShipAddress_Country";
            String tableName = ppPartiesFeedId;
            SharedPreferences sharedPreferences = this.application.getSharedPreferences("syncId", Context.MODE_PRIVATE);
            long synId = sharedPreferences.getLong("TO_KEY_SYNCID", 0);

            // The SyncId is numeric and inserted without quotes; a missing preference gives 0,
            // which matches only rows stored with SyncId 0.
            String where = "SyncId = " + synId;
            String orderBy = null;
            tableVO = virtualTablesModuleManager.getVirtualTablesService().queryTable(fields, tableName, where, orderBy);
            PartyPojo body;
            Address addressPojo;
            boolean isEOF = false;
            while (tableVO.next()) {
                isEOF = tableVO.getValue("RowEOF").booleanValue();
                if (!isEOF) {
                    // ensureNotNull provides the Host object, so the Host fields set below never
                    // hit a null Host.
                    body = ensureNotNull();
                    body.SyncDate = Utils.convertStringToDate(tableVO.getValue("SyncDate").toString());
                    body.PartyId = URLDecoder.decode(tableVO.getValue("PartyId").stringValue() != null ? tableVO.getValue("PartyId").stringValue() : "", "UTF-8");
                    body.PartyName = URLDecoder.decode(tableVO.getValue("PartyName").stringValue() != null ? tableVO.getValue("PartyName").stringValue() : "", "UTF-8");
                    String prodDate = URLDecoder.decode(tableVO.getValue("PartyDate").stringValue() != null ? tableVO.getValue("PartyDate").stringValue() : "", "UTF-8");
                    // PartyDate keeps only the text before the first space, so a value D T becomes
                    // D; a value without a space is kept whole.
                    int pos = prodDate.indexOf(" ");
                    if (pos >= 0) {
                        body.PartyDate = prodDate.substring(0, pos);
                    } else {
                        body.PartyDate = prodDate;
                    }
                    body.StartTime = URLDecoder.decode(tableVO.getValue("StartTime").stringValue() != null ? tableVO.getValue("StartTime").stringValue() : "", "UTF-8");
                    body.EndTime = URLDecoder.decode(tableVO.getValue("EndTime").stringValue() != null ? tableVO.getValue("EndTime").stringValue() : "", "UTF-8");
                    body.Directions = URLDecoder.decode(tableVO.getValue("Directions").stringValue() != null ? tableVO.getValue("Directions").stringValue() : "", "UTF-8");
                    body.CorporateId = URLDecoder.decode(tableVO.getValue("CorporateId").stringValue() != null ? tableVO.getValue("CorporateId").stringValue() : "", "UTF-8");
                    body.OrgUnit = URLDecoder.decode(tableVO.getValue("OrgUnit").stringValue() != null ? tableVO.getValue("OrgUnit").stringValue() : "", "UTF-8");
                    body.PartyStatus = URLDecoder.decode(tableVO.getValue("PartyStatus").stringValue() != null ? tableVO.getValue("PartyStatus").stringValue() : "", "UTF-8");
                    body.Description = URLDecoder.decode(tableVO.getValue("Description").stringValue() != null ? tableVO.getValue("Description").stringValue() : "", "UTF-8");
                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("PartyAddress_Address1").stringValue() != null ? tableVO.getValue("PartyAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("PartyAddress_Address2").stringValue() != null ? tableVO.getValue("PartyAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("PartyAddress_City").stringValue() != null ? tableVO.getValue("PartyAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("PartyAddress_County").stringValue() != null ? tableVO.getValue("PartyAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("PartyAddress_State").stringValue() != null ? tableVO.getValue("PartyAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("PartyAddress_Zip").stringValue() != null ? tableVO.getValue("PartyAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("PartyAddress_Country").stringValue() != null ? tableVO.getValue("PartyAddress_Country").stringValue() : "", "UTF-8");
                    body.PartyAddress = addressPojo;
                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("BillAddress_Address1").stringValue() != null ? tableVO.getValue("BillAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("BillAddress_Address2").stringValue() != null ? tableVO.getValue("BillAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("BillAddress_City").stringValue() != null ? tableVO.getValue("BillAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("BillAddress_County").stringValue() != null ? tableVO.getValue("BillAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("BillAddress_State").stringValue() != null ? tableVO.getValue("BillAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("BillAddress_Zip").stringValue() != null ? tableVO.getValue("BillAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("BillAddress_Country").stringValue() != null ? tableVO.getValue("BillAddress_Country").stringValue() : "", "UTF-8");
                    body.BillAddress = addressPojo;
                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("ShipAddress_Address1").stringValue() != null ? tableVO.getValue("ShipAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("ShipAddress_Address2").stringValue() != null ? tableVO.getValue("ShipAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("ShipAddress_City").stringValue() != null ? tableVO.getValue("ShipAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("ShipAddress_County").stringValue() != null ? tableVO.getValue("ShipAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("ShipAddress_State").stringValue() != null ? tableVO.getValue("ShipAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("ShipAddress_Zip").stringValue() != null ? tableVO.getValue("ShipAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("ShipAddress_Country").stringValue() != null ? tableVO.getValue("ShipAddress_Country").stringValue() : "", "UTF-8");
                    body.ShipAddress = addressPojo;
                    // Host
                    body.Host.FirstName = URLDecoder.decode(tableVO.getValue("Host_FirstName").stringValue() != null ? tableVO.getValue("Host_FirstName").stringValue() : "", "UTF-8");
                    body.Host.LastName = URLDecoder.decode(tableVO.getValue("Host_LastName").stringValue() != null ? tableVO.getValue("Host_LastName").stringValue() : "", "UTF-8");
                    body.Host.MemberId = URLDecoder.decode(tableVO.getValue("Host_MemberId").stringValue() != null ? tableVO.getValue("Host_MemberId").stringValue() : "", "UTF-8");
                    body.Host.MemberType = URLDecoder.decode(tableVO.getValue("Host_MemberType").stringValue() != null ? tableVO.getValue("Host_MemberType").stringValue() : "", "UTF-8");
                    // EnrollerID and SponsorID of the host are both taken from the party's
                    // CorporateId column.
                    body.Host.EnrollerID = URLDecoder.decode(tableVO.getValue("CorporateId").stringValue() != null ? tableVO.getValue("CorporateId").stringValue() : "", "UTF-8");
                    body.Host.SponsorID = URLDecoder.decode(tableVO.getValue("CorporateId").stringValue() != null ? tableVO.getValue("CorporateId").stringValue() : "", "UTF-8");
                    body.Host.Phone = URLDecoder.decode(tableVO.getValue("Host_Phone").stringValue() != null ? tableVO.getValue("Host_Phone").stringValue() : "", "UTF-8");
                    body.Host.Email = URLDecoder.decode(tableVO.getValue("Host_Email").stringValue() != null ? tableVO.getValue("Host_Email").stringValue() : "", "UTF-8");

                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("Host_BillAddress_Address1").stringValue() != null ? tableVO.getValue("Host_BillAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("Host_BillAddress_Address2").stringValue() != null ? tableVO.getValue("Host_BillAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("Host_BillAddress_City").stringValue() != null ? tableVO.getValue("Host_BillAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("Host_BillAddress_County").stringValue() != null ? tableVO.getValue("Host_BillAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("Host_BillAddress_State").stringValue() != null ? tableVO.getValue("Host_BillAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("Host_BillAddress_Zip").stringValue() != null ? tableVO.getValue("Host_BillAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("Host_BillAddress_Country").stringValue() != null ? tableVO.getValue("Host_BillAddress_Country").stringValue() : "", "UTF-8");
                    body.Host.BillAddress = addressPojo;
                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("Host_ShipAddress_Address1").stringValue() != null ? tableVO.getValue("Host_ShipAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("Host_ShipAddress_Address2").stringValue() != null ? tableVO.getValue("Host_ShipAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("Host_ShipAddress_City").stringValue() != null ? tableVO.getValue("Host_ShipAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("Host_ShipAddress_County").stringValue() != null ? tableVO.getValue("Host_ShipAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("Host_ShipAddress_State").stringValue() != null ? tableVO.getValue("Host_ShipAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("Host_ShipAddress_Zip").stringValue() != null ? tableVO.getValue("Host_ShipAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("Host_ShipAddress_Country").stringValue() != null ? tableVO.getValue("Host_ShipAddress_Country").stringValue() : "", "UTF-8");
                    body.Host.ShipAddress = addressPojo;
                    // Marks the pojo as coming from the feed; it is serialized into json_data with
                    // this flag.
                    body.isRemoteOrder = true;
                    list.add(body);
                    System.out.println("<>-> add " + body.PartyName);
                }
            }
            // isEOF holds the flag of the last row read, so partyAllClose becomes true only when
            // the final row is an end marker and no party was added. An empty result leaves isEOF
            // false, so partyAllClose is false. If an exception is thrown, this line is skipped
            // and the previous value stays.
            this.partyAllClose = isEOF && list.size() == 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tableVO != null) {
                tableVO.close();
            }
        }
        return list;
    }

    private List<CheckOutPojo> reloadPPOrders(String partyId) {
        // Reads the orders of one party from the orders feed for the current SyncId, each with its
        // items and payment cards fetched by nested queries. Unlike reloadPPParties, any exception
        // makes it return null instead of a partial list, so callers must check for null.
        List<CheckOutPojo> list = new ArrayList<CheckOutPojo>();
        TableVO tableVO = null;
        try {
            String fields = "SyncId,RowEOF,SyncDate,PartyId,OrderId,ShipMethod,PriceType,OrderStatus,OrderAmount,RoundUp,BillAddress_Address1,BillAddress_Address2,BillAddress_City,BillAddress_County,BillAddress_State,BillAddress_Zip,BillAddress_Country,ShipAddress_Address1,ShipAddress_Address2,ShipAddress_City,ShipAddress_County,ShipAddress_State,ShipAddress_Zip,ShipAddress_Country,Customer_MemberId,Customer_FirstName,Customer_MiddleName,Customer_LastName,Customer_PreferredName,Customer_Company,Customer_NIN,Customer_NIN2,Customer_Gender,CustomerDateOfBirth,Customer_MemberType,Customer_Email,Customer_Phone,Customer_Phone2,Customer_Mobile ,Customer_Fax,Customer_MailAddress_Address1,Customer_MailAddress_Address2,Customer_MailAddress_City,Customer_MailAddress_County,Customer_MailAddress_State,Customer_MailAddress_Zip,Customer_MailAddress_Country,Customer_BillAddress_Address1,Customer_BillAddress_Address2,Customer_BillAddress_City,Customer_BillAddress_County,Customer_BillAddress_State,Customer_BillAddress_Zip,Customer_BillAddress_Country,Customer_ShipAddress_Address1,Customer_ShipAddress_Address2,Customer_ShipAddress_City,Customer_ShipAddress_County,Customer_ShipAddress_State,Customer_ShipAddress_Zip,Customer_ShipAddress_Country,HostOrder,OrderTotal_TotalAmount,OrderTotal_SubtotalAmount,OrderTotal_TaxPercent,OrderTotal_TaxAmount,OrderTotal_ShippingCost,OrderTotal_ShipTaxPercent,OrderTotal_ShippingTax,OrderTotal_TotalPV,OrderTotal_TotalQV";
            String tableName = ppOrderFeedId;
            SharedPreferences sharedPreferences = this.application.getSharedPreferences("syncId", Context.MODE_PRIVATE);
            long synId = sharedPreferences.getLong("TO_KEY_SYNCID", 0);
            // sqlLiteral quotes the party id, so an id a'b becomes 'a''b' and the filter stays one
            // string literal.
            String where = "SyncId = " + synId + " AND PartyId = " + sqlLiteral(partyId);
            String orderBy = null;
            tableVO = virtualTablesModuleManager.getVirtualTablesService().queryTable(fields, tableName, where, orderBy);

            CheckOutPojo body;
            Address addressPojo;
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            String corporateId = Utils.getCurrentMemberId(this.application, mobileLibraryManager);
            while (tableVO.next()) {
                boolean isEOF = tableVO.getValue("RowEOF").booleanValue();
                if (!isEOF) {
                    body = ensureOrderPojoNotNull();
                    body.partyId = URLDecoder.decode(tableVO.getValue("PartyId").stringValue() != null ? tableVO.getValue("PartyId").stringValue() : "", "UTF-8");
                    // customerId is the current subscriber's id rather than a value from the feed
                    // row; it is what insertOrder stores as the cart buyer.
                    body.customerId = profile.subscriberId;
                    body.ShipMethod = URLDecoder.decode(tableVO.getValue("ShipMethod").stringValue() != null ? tableVO.getValue("ShipMethod").stringValue() : "", "UTF-8");
                    body.syncDate = Utils.convertStringToDate(tableVO.getValue("SyncDate").toString());
                    body.hostOrder = tableVO.getValue("HostOrder").booleanValue() ? 1 : 0;
                    body.orderStatus = URLDecoder.decode(tableVO.getValue("OrderStatus").stringValue() != null ? tableVO.getValue("OrderStatus").stringValue() : "", "UTF-8");
                    body.Customer.FirstName = URLDecoder.decode(tableVO.getValue("Customer_FirstName").stringValue() != null ? tableVO.getValue("Customer_FirstName").stringValue() : "", "UTF-8");
                    body.Customer.LastName = URLDecoder.decode(tableVO.getValue("Customer_LastName").stringValue() != null ? tableVO.getValue("Customer_LastName").stringValue() : "", "UTF-8");
                    body.Customer.MemberType = URLDecoder.decode(tableVO.getValue("Customer_MemberType").stringValue() != null ? tableVO.getValue("Customer_MemberType").stringValue() : "", "UTF-8");
                    // EnrollerID and SponsorID of the customer are both the current member id,
                    // read once before the loop.
                    body.Customer.EnrollerID = corporateId;
                    body.Customer.SponsorID = corporateId;
                    body.Customer.Phone = URLDecoder.decode(tableVO.getValue("Customer_Phone").stringValue() != null ? tableVO.getValue("Customer_Phone").stringValue() : "", "UTF-8");
                    body.Customer.Email = URLDecoder.decode(tableVO.getValue("Customer_Email").stringValue() != null ? tableVO.getValue("Customer_Email").stringValue() : "", "UTF-8");
                    body.Customer.MemberId = URLDecoder.decode(tableVO.getValue("Customer_MemberId").stringValue() != null ? tableVO.getValue("Customer_MemberId").stringValue() : "", "UTF-8");

                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("Customer_BillAddress_Address1").stringValue() != null ? tableVO.getValue("Customer_BillAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("Customer_BillAddress_Address2").stringValue() != null ? tableVO.getValue("Customer_BillAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("Customer_BillAddress_City").stringValue() != null ? tableVO.getValue("Customer_BillAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("Customer_BillAddress_County").stringValue() != null ? tableVO.getValue("Customer_BillAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("Customer_BillAddress_State").stringValue() != null ? tableVO.getValue("Customer_BillAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("Customer_BillAddress_Zip").stringValue() != null ? tableVO.getValue("Customer_BillAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("Customer_BillAddress_Country").stringValue() != null ? tableVO.getValue("Customer_BillAddress_Country").stringValue() : "", "UTF-8");
                    body.Customer.BillAddress = addressPojo;

                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("Customer_ShipAddress_Address1").stringValue() != null ? tableVO.getValue("Customer_ShipAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("Customer_ShipAddress_Address2").stringValue() != null ? tableVO.getValue("Customer_ShipAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("Customer_ShipAddress_City").stringValue() != null ? tableVO.getValue("Customer_ShipAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("Customer_ShipAddress_County").stringValue() != null ? tableVO.getValue("Customer_ShipAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("Customer_ShipAddress_State").stringValue() != null ? tableVO.getValue("Customer_ShipAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("Customer_ShipAddress_Zip").stringValue() != null ? tableVO.getValue("Customer_ShipAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("Customer_ShipAddress_Country").stringValue() != null ? tableVO.getValue("Customer_ShipAddress_Country").stringValue() : "", "UTF-8");
                    body.Customer.ShipAddress = addressPojo;

                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("Customer_MailAddress_Address1").stringValue() != null ? tableVO.getValue("Customer_MailAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("Customer_MailAddress_Address2").stringValue() != null ? tableVO.getValue("Customer_MailAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("Customer_MailAddress_City").stringValue() != null ? tableVO.getValue("Customer_MailAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("Customer_MailAddress_County").stringValue() != null ? tableVO.getValue("Customer_MailAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("Customer_MailAddress_State").stringValue() != null ? tableVO.getValue("Customer_MailAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("Customer_MailAddress_Zip").stringValue() != null ? tableVO.getValue("Customer_MailAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("Customer_MailAddress_Country").stringValue() != null ? tableVO.getValue("Customer_MailAddress_Country").stringValue() : "", "UTF-8");
                    body.Customer.MailAddress = addressPojo;

                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("ShipAddress_Address1").stringValue() != null ? tableVO.getValue("ShipAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("ShipAddress_Address2").stringValue() != null ? tableVO.getValue("ShipAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("ShipAddress_City").stringValue() != null ? tableVO.getValue("ShipAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("ShipAddress_County").stringValue() != null ? tableVO.getValue("ShipAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("ShipAddress_State").stringValue() != null ? tableVO.getValue("ShipAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("ShipAddress_Zip").stringValue() != null ? tableVO.getValue("ShipAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("ShipAddress_Country").stringValue() != null ? tableVO.getValue("ShipAddress_Country").stringValue() : "", "UTF-8");
                    body.ShipAddress = addressPojo;

                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("BillAddress_Address1").stringValue() != null ? tableVO.getValue("BillAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("BillAddress_Address2").stringValue() != null ? tableVO.getValue("BillAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("BillAddress_City").stringValue() != null ? tableVO.getValue("BillAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("BillAddress_County").stringValue() != null ? tableVO.getValue("BillAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("BillAddress_State").stringValue() != null ? tableVO.getValue("BillAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("BillAddress_Zip").stringValue() != null ? tableVO.getValue("BillAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("BillAddress_Country").stringValue() != null ? tableVO.getValue("BillAddress_Country").stringValue() : "", "UTF-8");
                    body.BillAddress = addressPojo;

                    addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("ShipAddress_Address1").stringValue() != null ? tableVO.getValue("ShipAddress_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("ShipAddress_Address2").stringValue() != null ? tableVO.getValue("ShipAddress_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("ShipAddress_City").stringValue() != null ? tableVO.getValue("ShipAddress_City").stringValue() : "", "UTF-8");
                    addressPojo.County = URLDecoder.decode(tableVO.getValue("ShipAddress_County").stringValue() != null ? tableVO.getValue("ShipAddress_County").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("ShipAddress_State").stringValue() != null ? tableVO.getValue("ShipAddress_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("ShipAddress_Zip").stringValue() != null ? tableVO.getValue("ShipAddress_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("ShipAddress_Country").stringValue() != null ? tableVO.getValue("ShipAddress_Country").stringValue() : "", "UTF-8");
                    body.ShipAddress = addressPojo;

                    // The HostOrder flag decides where the OrderId, items and addresses go:
                    // party.HostOrder for a host order, Order otherwise. insertOrder,
                    // updatePartyAndOrders and hasHostOrder read the id back from the same place.
                    if (body.hostOrder == 1) {
                        body.party.HostOrder.OrderId = URLDecoder.decode(tableVO.getValue("OrderId").stringValue() != null ? tableVO.getValue("OrderId").stringValue() : "", "UTF-8");
                        body.party.HostOrder.Items = reloadPPProducts(body.party.HostOrder.OrderId);
                        body.party.HostOrder.ShipAddress = body.ShipAddress;
                        body.party.HostOrder.BillAddress = body.BillAddress;
                    } else {
                        body.Order.OrderID = URLDecoder.decode(tableVO.getValue("OrderId").stringValue() != null ? tableVO.getValue("OrderId").stringValue() : "", "UTF-8");
                        body.Order.OrderItems = reloadPPProducts(body.Order.OrderID);
                        body.Order.ShippingAddress = body.ShipAddress;
                        body.Order.BillingAddress = body.BillAddress;
                    }
                    // Totals are stored only in initialOrderTotals; the OrderTotal_TotalQV column
                    // is stored as TotalUV.
                    body.totals.initialOrderTotals.TotalAmount = tableVO.getValue("OrderTotal_TotalAmount").floatValue();
                    body.totals.initialOrderTotals.SubtotalAmount = tableVO.getValue("OrderTotal_SubtotalAmount").floatValue();
                    body.totals.initialOrderTotals.TaxPercent = tableVO.getValue("OrderTotal_TaxPercent").floatValue();
                    body.totals.initialOrderTotals.TaxAmount = tableVO.getValue("OrderTotal_TaxAmount").floatValue();
                    body.totals.initialOrderTotals.ShippingCost = tableVO.getValue("OrderTotal_ShippingCost").floatValue();
                    body.totals.initialOrderTotals.ShipTaxPercent = tableVO.getValue("OrderTotal_ShipTaxPercent").floatValue();
                    body.totals.initialOrderTotals.ShippingTax = tableVO.getValue("OrderTotal_ShippingTax").floatValue();
                    body.totals.initialOrderTotals.TotalPV = tableVO.getValue("OrderTotal_TotalPV").floatValue();
                    body.totals.initialOrderTotals.TotalUV = tableVO.getValue("OrderTotal_TotalQV").floatValue();
                    // Payment cards are looked up under the same order id chosen above;
                    // ensureOrderPojoNotNull creates Payment, so this assignment has an object to
                    // write to.
                    body.submitOrder.Payment.Cards = reloadPPPaymemts(body.hostOrder == 1 ? body.party.HostOrder.OrderId : body.Order.OrderID);
                    body.isRemoteOrder = true;
                    list.add(body);
                }
            }
        } catch (Exception e) {
            list = null;
            e.printStackTrace();
        } finally {
            if (tableVO != null) {
                tableVO.close();
            }
        }
        return list;
    }

    private List<OrderItem> reloadPPProducts(String orderId) {
        // Reads the line items of one order from the products feed for the current SyncId. Prices
        // and quantities come from the numeric column accessors; text columns are URL-decoded.
        // Returns null on any exception, which insertOrder and proccessItemsCard treat as no
        // items.
        List<OrderItem> list = new ArrayList<OrderItem>();
        TableVO tableVO = null;
        try {
            String fields = "SyncId,RowEOF,SyncDate,OrderId,ItemType,ItemTypeReferenceId,ItemCategory,OrderItemId,Sku,Description,Price,Qty,AvailQty,BkOdrQty,PV,QV,ItemTypeRefDesc,ItemRewardOrPromoType";
            String tableName = ppProductFeedId;
            SharedPreferences sharedPreferences = this.application.getSharedPreferences("syncId", Context.MODE_PRIVATE);
            long synId = sharedPreferences.getLong("TO_KEY_SYNCID", 0);
            String where = "SyncId = " + synId + " AND OrderId = " + sqlLiteral(orderId);
            String orderBy = null;
            tableVO = virtualTablesModuleManager.getVirtualTablesService().queryTable(fields, tableName, where, orderBy);
            while (tableVO.next()) {
                boolean isEOF = tableVO.getValue("RowEOF").booleanValue();
                if (!isEOF) {
                    OrderItem orderItem = new OrderItem();
                    orderItem.OrderId = URLDecoder.decode(tableVO.getValue("OrderId").stringValue() != null ? tableVO.getValue("OrderId").stringValue() : "", "UTF-8");
                    orderItem.OrderItemID = URLDecoder.decode(tableVO.getValue("OrderItemId").stringValue() != null ? tableVO.getValue("OrderItemId").stringValue() : "", "UTF-8");
                    orderItem.Sku = URLDecoder.decode(tableVO.getValue("Sku").stringValue() != null ? tableVO.getValue("Sku").stringValue() : "", "UTF-8");
                    orderItem.Description = URLDecoder.decode(tableVO.getValue("Description").stringValue() != null ? tableVO.getValue("Description").stringValue() : "", "UTF-8");
                    orderItem.ItemRewardOrPromoType = URLDecoder.decode(tableVO.getValue("ItemRewardOrPromoType").stringValue() != null ? tableVO.getValue("ItemRewardOrPromoType").stringValue() : "", "UTF-8");
                    orderItem.Price = tableVO.getValue("Price").floatValue();
                    orderItem.Qty = tableVO.getValue("Qty").intValue();
                    orderItem.AvailQty = tableVO.getValue("AvailQty").intValue();
                    orderItem.BkOdrQty = tableVO.getValue("BkOdrQty").intValue();
                    orderItem.PV = tableVO.getValue("PV").floatValue();
                    orderItem.QV = tableVO.getValue("QV").floatValue();
                    // When an item has no image path, it is taken from the asset table by sku;
                    // getPathImageProduct returns an empty string if no asset matches.
                    if (orderItem.Path == null || orderItem.Path.isEmpty()) {
                        orderItem.Path = getPathImageProduct(orderItem.Sku);
                    }
                    list.add(orderItem);
                }
            }

        } catch (Exception e) {
            list = null;
            e.printStackTrace();
        } finally {
            if (tableVO != null) {
                tableVO.close();
            }
        }
        return list;
    }

    private List<Card> reloadPPPaymemts(String orderId) {
        // Reads the payment cards of one order from the payments feed for the current SyncId.
        // NumberMasked is filled from the same Card_Number column as Number, the address State
        // comes from the Card_Card_Address_State column, and County is not set. Returns null on
        // any exception.
        List<Card> list = new ArrayList<Card>();
        TableVO tableVO = null;
        try {
            String fields = "SyncId,RowEOF,SyncDate,OrderId,PaymentId,Card_PaymentToken,Card_Amount,Card_CardType,Card_Trademark,Card_NameOnCard,Card_Number,Card_ExpirationMonth,Card_ExpirationYear,Card_CVV,Card_CVV2,Card_Email,Card_Address_Address1,Card_Address_Address2,Card_Address_City,Card_Address_County,Card_Card_Address_State,Card_Address_Zip,Card_Address_Country";
            String tableName = ppPaymentFeedId;
            SharedPreferences sharedPreferences = this.application.getSharedPreferences("syncId", Context.MODE_PRIVATE);
            long synId = sharedPreferences.getLong("TO_KEY_SYNCID", 0);
            String where = "SyncId = " + synId + " AND OrderId= " + sqlLiteral(orderId);
            String orderBy = null;
            tableVO = virtualTablesModuleManager.getVirtualTablesService().queryTable(fields, tableName, where, orderBy);
            while (tableVO.next()) {
                boolean isEOF = tableVO.getValue("RowEOF").booleanValue();
                if (!isEOF) {
                    Card card = new Card();
                    card.PaymentToken = URLDecoder.decode(tableVO.getValue("Card_PaymentToken").stringValue() != null ? tableVO.getValue("Card_PaymentToken").stringValue() : "", "UTF-8");
                    card.Amount = tableVO.getValue("Card_Amount").floatValue();
                    card.CardType = URLDecoder.decode(tableVO.getValue("Card_CardType").stringValue() != null ? tableVO.getValue("Card_CardType").stringValue() : "", "UTF-8");
                    card.Trademark = URLDecoder.decode(tableVO.getValue("Card_Trademark").stringValue() != null ? tableVO.getValue("Card_Trademark").stringValue() : "", "UTF-8");
                    card.NameOnCard = URLDecoder.decode(tableVO.getValue("Card_NameOnCard").stringValue() != null ? tableVO.getValue("Card_NameOnCard").stringValue() : "", "UTF-8");
                    card.Number = URLDecoder.decode(tableVO.getValue("Card_Number").stringValue() != null ? tableVO.getValue("Card_Number").stringValue() : "", "UTF-8");
                    card.NumberMasked = URLDecoder.decode(tableVO.getValue("Card_Number").stringValue() != null ? tableVO.getValue("Card_Number").stringValue() : "", "UTF-8");
                    card.ExpirationMonth = URLDecoder.decode(tableVO.getValue("Card_ExpirationMonth").stringValue() != null ? tableVO.getValue("Card_ExpirationMonth").stringValue() : "", "UTF-8");
                    card.ExpirationYear = URLDecoder.decode(tableVO.getValue("Card_ExpirationYear").stringValue() != null ? tableVO.getValue("Card_ExpirationYear").stringValue() : "", "UTF-8");
                    card.CVV = URLDecoder.decode(tableVO.getValue("Card_CVV").stringValue() != null ? tableVO.getValue("Card_CVV").stringValue() : "", "UTF-8");
                    card.CVV2 = URLDecoder.decode(tableVO.getValue("Card_CVV2").stringValue() != null ? tableVO.getValue("Card_CVV2").stringValue() : "", "UTF-8");
                    card.Email = URLDecoder.decode(tableVO.getValue("Card_Email").stringValue() != null ? tableVO.getValue("Card_Email").stringValue() : "", "UTF-8");
                    Address addressPojo = new Address();
                    addressPojo.Address1 = URLDecoder.decode(tableVO.getValue("Card_Address_Address1").stringValue() != null ? tableVO.getValue("Card_Address_Address1").stringValue() : "", "UTF-8");
                    addressPojo.Address2 = URLDecoder.decode(tableVO.getValue("Card_Address_Address2").stringValue() != null ? tableVO.getValue("Card_Address_Address2").stringValue() : "", "UTF-8");
                    addressPojo.City = URLDecoder.decode(tableVO.getValue("Card_Address_City").stringValue() != null ? tableVO.getValue("Card_Address_City").stringValue() : "", "UTF-8");
                    addressPojo.State = URLDecoder.decode(tableVO.getValue("Card_Card_Address_State").stringValue() != null ? tableVO.getValue("Card_Card_Address_State").stringValue() : "", "UTF-8");
                    addressPojo.Zip = URLDecoder.decode(tableVO.getValue("Card_Address_Zip").stringValue() != null ? tableVO.getValue("Card_Address_Zip").stringValue() : "", "UTF-8");
                    addressPojo.Country = URLDecoder.decode(tableVO.getValue("Card_Address_Country").stringValue() != null ? tableVO.getValue("Card_Address_Country").stringValue() : "", "UTF-8");
                    card.Address_2 = addressPojo;
                    list.add(card);
                }
            }

        } catch (Exception e) {
            list = null;
            e.printStackTrace();
        } finally {
            if (tableVO != null) {
                tableVO.close();
            }
        }

        return list;
    }

    /**
     * Builds a quoted literal for the virtual table filters: null gives the unquoted word NULL,
     * and any other value is wrapped in single quotes with each inner quote doubled.
     */
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Creates a party pojo whose Host and both addresses already exist, with Address1 set to an
     * empty string. reloadPPParties relies on Host existing but replaces both addresses with new
     * objects.
     */
    private PartyPojo ensureNotNull() {
        PartyPojo data = new PartyPojo();
        data.Host = new Consumer();
        data.ShipAddress = new Address();
        data.ShipAddress.Address1 = "";
        data.BillAddress = new Address();
        data.BillAddress.Address1 = "";
        return data;
    }

    /**
     * Creates an order pojo with Customer and its ship and bill addresses, submitOrder with
     * OrderTotal and Payment, and Order with OrderTotal already present, so reloadPPOrders can
     * assign nested fields without null checks.
     */
    private CheckOutPojo ensureOrderPojoNotNull() {
        CheckOutPojo data = new CheckOutPojo();
        data.Customer = new Consumer();
        data.Customer.ShipAddress = new Address();
        data.Customer.ShipAddress.Address1 = "";
        data.Customer.BillAddress = new Address();
        data.Customer.BillAddress.Address1 = "";

        data.submitOrder = new SubmitOrder();
        data.submitOrder.OrderTotal = new OrderTotal();
        data.submitOrder.Payment = new Payment();

        data.Order = new OrderCheckOut();
        data.Order.OrderTotal = new OrderTotal();

        return data;
    }

    /**
     * Lists the current subscriber's parties, excluding state 4 and party id 0, sorted by name;
     * ppSyncProccess sends these ids. With no readable profile the subscriber id is empty.
     */
    private List<PartyEntity> getParties() {
        String consumerId = "";

        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            consumerId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        String selection = "subscriber_id=? AND state !=? AND party_id!=?";
        String[] selectionArgs = {consumerId, String.valueOf(4), "0"};
        StencilContentUri contentUri = new StencilContentUri(this.contex);
        List<PartyEntity> list = new ArrayList<PartyEntity>();
        PartyEntity data;
        Cursor cursor = this.contex.getContentResolver().query(contentUri.getPartiesUri(), PartyQuery.PROJECTION, selection, selectionArgs, "name ASC");
        while (cursor.moveToNext()) {
            data = new PartyEntity();
            data.partyId = cursor.getLong(1);
            data.subscriberId = cursor.getString(2);
            data.state = cursor.getInt(3);
            data.name = cursor.getString(4);
            data.host = cursor.getString(5);
            data.jsonData = cursor.getString(6);
            data.creationDate = cursor.getLong(7);
            list.add(data);
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Finds a party by id alone, across all subscribers, taking the first row. Column 8 becomes
     * isRemote when it equals 1. Returns null when nothing matches; checkParties uses that to
     * choose insert over update.
     */
    private PartyEntity getParty(String partyId) {
        StencilContentUri contentUri = new StencilContentUri(this.application);
        String selection = "party_id=?";
        Cursor cursor = this.contex.getContentResolver().query(contentUri.getPartiesUri(), PartyQuery.PROJECTION, selection, new String[]{partyId}, null);
        PartyEntity party = null;
        if (cursor.moveToFirst()) {
            party = new PartyEntity();
            party.partyId = cursor.getLong(1);
            party.subscriberId = cursor.getString(2);
            party.state = cursor.getInt(3);
            party.name = cursor.getString(4);
            party.host = cursor.getString(5);
            party.jsonData = cursor.getString(6);
            party.creationDate = cursor.getLong(7);
            party.isRemote = cursor.getInt(8) == 1;
        }
        if (cursor != null) {
            cursor.close();
        }
        return party;
    }

    /**
     * Returns the extra_data column (position 9 of CartsQuery.PROJECTION) of the first cart of the
     * party whose extra_data contains the order id. Returns an empty string when the id is null or
     * no cart matches, so callers test the length.
     */
    private String existOrder(String idParty, String orderId) {
        String result = "";
        if (orderId != null) {
            StencilContentUri contentUri = new StencilContentUri(this.application);
            String selection = "party_id=? AND extra_data LIKE ?";
            Cursor cursor = this.contex.getContentResolver().query(contentUri.getCartsUri(), CartsQuery.PROJECTION, selection, new String[]{idParty, "%" + orderId + "%"}, null);
            if (cursor.moveToNext()) {
                result = cursor.getString(9);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Uses the same party and LIKE match as existOrder but returns column 1, the cart id, as text;
     * an empty string means no match.
     */
    private String getCartId(String idParty, String orderId) {
        String result = "";
        if (orderId != null) {
            StencilContentUri contentUri = new StencilContentUri(this.application);
            String selection = "party_id=? AND extra_data LIKE ?";
            Cursor cursor = this.contex.getContentResolver().query(contentUri.getCartsUri(), CartsQuery.PROJECTION, selection, new String[]{idParty, "%" + orderId + "%"}, null);
            if (cursor.moveToNext()) {
                result = cursor.getString(1);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * True when at least one item row has this cart id and sku; proccessItemsCard uses it to
     * choose update over insert.
     */
    private boolean existItemCard(String idCart, String sku) {
        int value = -1;
        StencilContentUri contentUri = new StencilContentUri(this.application);
        String selection = "cart_id=? AND sku=?";
        Cursor cursor = this.contex.getContentResolver().query(contentUri.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[]{idCart, sku}, null);
        if (cursor.moveToNext()) {
            value = cursor.getCount();
        }

        if (cursor != null) {
            cursor.close();
        }
        return value > 0;
    }

    /**
     * Looks up an asset whose id equals the sku and returns its column 5. When several rows match,
     * the last one read wins; when none match, the result is an empty string.
     */
    private String getPathImageProduct(String sku) {
        StencilContentUri contentUri = new StencilContentUri(this.application);
        String selection = "assetid=?";
        Cursor cursor = this.application.getContentResolver().query(contentUri.getAssetUri(), AssetQuery.PROJECTION, selection, new String[]{sku}, null);
        String result = "";
        while (cursor.moveToNext()) {
            result = cursor.getString(5);
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts the empty host cart of a new party using the timestamp id chosen in checkParties.
     * Its name is the host's first name and the current day as yyMMdd joined by a dash, its total
     * is 0 and it is not synchronized. Its extra_data comes from JsonExtraData for this party and
     * cart. Unlike feed carts, no is_remote value is written.
     */
    private void createHostCart(PartyPojo partyPojo) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        String consumerId = null;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            consumerId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        Date currentDate = Calendar.getInstance().getTime();
        String nameDate = sdf.format(currentDate);
        ContentUriCarts cartsUri = new ContentUriCarts(this.application);
        ContentValues cartValues = new ContentValues();
        cartValues.put("cart_id", partyPojo.hostCartId);
        cartValues.put("cart_type", "0");
        cartValues.put("creation_date", String.valueOf(System.currentTimeMillis()));
        cartValues.put("name", partyPojo.Host.FirstName + " - " + nameDate);
        cartValues.put("total", "0");
        cartValues.put("buyerType", partyPojo.Host.MemberType);
        cartValues.put("buyer", consumerId);
        cartValues.put("type_order", 0);
        cartValues.put("sincronized", 0);
        cartValues.put("extra_data", JsonExtraData.getJsonItems(this.application, null, partyPojo.PartyId, partyPojo.hostCartId));
        cartValues.put("is_host", 1);
        cartValues.put("party_id", partyPojo.PartyId);
        cartsUri.insert(cartValues);
    }

    /**
     * Marks the finished feed. Once all four have finished, the flags are cleared before anything
     * else, so a finish arriving afterwards counts toward the next round. checkParties runs only
     * when the isStartSynchronizedTasting preference is true; on success that preference is
     * cleared, parties are unlocked and observers told. The listener's success call happens
     * whenever all four finish, whether or not checkParties ran or succeeded.
     */
    void receiveChangeTableFinish(String feedId) {
        if (isPartiesFeed(feedId)) {
            System.out.println("<>-> finish parties");
            this.ppPartiesFinish = true;
        } else if (isOrdersFeed(feedId)) {
            System.out.println("<>-> finish orders");
            this.ppOrdersFinish = true;
        } else if (isProductsFeed(feedId)) {
            System.out.println("<>-> finish items");
            this.ppProductsFinish = true;
        } else if (isPaymentsFeed(feedId)) {
            System.out.println("<>-> finish payments");
            this.ppPaymentsFinish = true;
        }
        // The finish order does not matter; only the fourth distinct feed to finish triggers the
        // round. Repeated finishes of one feed just set its flag again.
        if (ppPartiesFinish && ppOrdersFinish && ppProductsFinish && ppPaymentsFinish) {
            ppPartiesFinish = false;
            ppOrdersFinish = false;
            ppProductsFinish = false;
            ppPaymentsFinish = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.application);
            boolean isStartSynchronized = prefs.getBoolean("isStartSynchronizedTasting", false);
            if (isStartSynchronized) {
                // When checkParties returns false, the preference stays true and parties stay
                // locked, so the next completed round of all four feeds tries again.
                if (checkParties()) {
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putBoolean("isStartSynchronizedTasting", false);
                    prefEditor.commit();
                    operationParties(OPERATION_UNLOCK);
                    notifyChangeData(3);
                }
            }
            if (listener != null) {
                listener.onCompleteSuccess();
            }
        }
    }

    /**
     * Compares the incoming id with the one set by notifyLogin. Before notifyLogin the stored id
     * is null and this throws NullPointerException; the other three checks behave the same way.
     */
    private boolean isPartiesFeed(String feedId) {
        return ppPartiesFeedId.equals(feedId);
    }

    private boolean isOrdersFeed(String feedId) {
        return ppOrderFeedId.equals(feedId);
    }

    private boolean isProductsFeed(String feedId) {
        return ppProductFeedId.equals(feedId);
    }

    private boolean isPaymentsFeed(String feedId) {
        return ppPaymentFeedId.equals(feedId);
    }
}
