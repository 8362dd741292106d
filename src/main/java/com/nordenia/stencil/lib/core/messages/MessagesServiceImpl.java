/*
 * Maintains an in-memory list of messages built from the asset rows of a single feed, whose id is
 * derived from the configured feed prefix plus "_Messages". It filters those rows by start date
 * and clearance, and it tracks which ones the current subscriber has read through a read-state
 * DAO. The constructor registers the module with the director, prepare attaches the content
 * listener and computes the feed id, and notifyLogin stores the subscriber, reloads the list and
 * queues a feed subscription if none exists. Incoming changes are written through the content
 * resolver, and notifyChangeData then posts a count notification to observers on the main thread.
 * Feed status updates use a second observable, and suggestions are sent as JSON subscriber
 * messages.
 */
package com.nordenia.stencil.lib.core.messages;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.database.AssetsDAO;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadTableInfo;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.utils.FeedUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Messages module implementation
 * </p>
 * Instances of this module are created through Guice injection
 * and obtained via MessagesService.class injection.
 */
class MessagesServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements MessagesService {

    public static final String DOMAIN = "StencilMessages";
    /**
     * Appended to the configured feed prefix in prepare to form the messages feed name; for
     * example, a prefix "News" gives "News_Messages".
     */
    private static final String SUFFIX_MESSAGES = "_Messages";
    
    private static final Logger LOG = LoggerFactory.getLogger(MessagesServiceImpl.class);
    /**
     * Priority handed to the Module superclass constructor.
     */
    private static final int PRIORITY = 1;

    /**
     * These fields are filled by Guice field injection after the constructor returns, so the
     * constructor cannot use them; prepare and the later calls do.
     */
    @Inject private Executor executor;
    @Inject private Context context;
    @Inject private MobileLibraryManager mobileLibraryManager;
    @Inject private DatabaseOpenHelper dataBaseOpenHelper;
    @Inject private LiteContentMModuleManager liteContentMModuleManager;
    @Inject private MessagingModuleManager messagingModuleManager;
    @Inject private FeedingModuleManager feedingModuleManager;

    /** The list of all messages*/
    private List<Messages> messages;

    /** List of observers of messages change*/
    private StencilObservable observable;
    /**
     * A separate observer set for feed status updates coming from receiveFeedUpdate, independent
     * of the message-count observers.
     */
    private StencilObservable observableFeeds;

    /** Account code from the app resources */
    private final String configAccountCode;
    /** Feed prefix from the app resources */
    private final String configFeedPrefix;

    /**
     * Set by notifyLogin. countMessages and hasUnreadedMessages fill it from the current profile
     * when it is still null, and every read-state query is keyed by it.
     */
    private String subscriberId;
    /**
     * Null until prepare runs, so isMessagesFeed matches nothing and reloadMessages queries a null
     * feed id before then.
     */
    private String messagesFeedId;

    /**
     * Bound to the main looper, so runnables posted through it reach observers on the UI thread
     * whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Used as the "sender" value in the JSON body of each suggestion.
     */
    private String sendSuggestionMail;
    
    /**
     * Appended to the account code to form the message type of sent suggestions.
     */
    private String suggestionMessageType; 
    /**
     * When true, receiveOnDemandContent downloads on-demand content for the messages feed without
     * further action.
     */
    private boolean autoAcceptOnDemand;

    /**
     * Constructors are invoked whenever Guice creates a specific MessagesService instance
     */
    @Inject
    public MessagesServiceImpl(DirectorService director, Application application) {
        super(PRIORITY);
        observable = new StencilObservable();
        this.observableFeeds = new StencilObservable();
        messages = new ArrayList<Messages>();
        director.addModule(this);
        configAccountCode = application.getString(R.string.ACCOUNT_CODE);
        configFeedPrefix = application.getString(R.string.FEED_PREFIX);
        sendSuggestionMail = application.getString(R.string.SUGGESTION_DEFAULT_EMAIL);
        suggestionMessageType = application.getString(R.string.SUGGESTION_MESSAGETYPE);
        // The boolean resource is read as a string and parsed with Boolean.valueOf, so any text
        // other than "true" (ignoring case) yields false.
        autoAcceptOnDemand = Boolean.valueOf(application.getString(R.bool.AUTOACCEPT_ONDEMAND));
    }

    @Override
    public void prepare() {
        // Registers the lite-content module with the library manager before a listener is attached
        // to its service.
        mobileLibraryManager.registerModule(liteContentMModuleManager);
        MessagesListener messagesListener = new MessagesListener(this);
        liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(messagesListener);

        String feedName = configFeedPrefix + SUFFIX_MESSAGES;
        // Every later feed comparison uses this id produced by FeedUtil.name2Id, not the readable
        // name.
        messagesFeedId = FeedUtil.name2Id(feedName);
    }

    @Override
    public void notifyLogin(String subscriberId) {
        this.subscriberId = subscriberId;
        // Notice that reloadMessages require subscriberId set
        reloadMessages();
        // Runs after the reload so the subscriber id is already stored when the subscription check
        // happens.
        checkSubscriptions();
    }

    private void checkSubscriptions() {
        FeedVOList subscribedAssetFeedList;
        try {
            subscribedAssetFeedList = this.liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
        } catch (LeapException e) {
            // On failure an empty list is used, so the check below treats the feed as unsubscribed
            // and queues a subscription.
            subscribedAssetFeedList = new FeedVOList();
        }
        if (!FeedUtil.isFeedIdSubscribed(this.messagesFeedId, subscribedAssetFeedList)) {
            subscribeToFeed(this.messagesFeedId, "Document");
        }
    }

    private void subscribeToFeed(String feedId, String type) {
        FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
        SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(feedServiceSync, feedId, type);
        // The subscription runs as a command on the executor, so this method returns without
        // waiting for the feed service.
        executor.add(subscribeCmd);
    }

    @Override
    public void executePoissonPill(String subscriberId) {
        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        // Delegates to the read-state DAO for the MESSAGE table entry and the given subscriber id;
        // the DAO decides which rows are removed.
        readedDAO.deleteByPoissonPill(ReadTableInfo.MESSAGE, subscriberId);
    }

    @Override
    public void registerObserver(Observer observer) {
        observable.addObserver(observer);
        // Pushes the current state right away, so a new observer does not wait for a change; every
        // registered observer receives this notification, not only the new one.
        notifyChangeData();
    }

    @Override
    public void unregisterObserver(Observer observer) {
        observable.deleteObserver(observer);
    }

    @Override
    public void notifyChangeData() {
        
        // Both values are computed on the calling thread before posting. countMessages reloads the
        // list, so hasUnreadedMessages, which does not reload, sees the fresh list.
        final int cnt = countMessages();
        final boolean hasUnreaded = hasUnreadedMessages();
        // The two-argument factory marks the notification as not downloading, with a null name and
        // zero percentage.
        final Notification notification = MessagesNotification.newInstance(cnt, hasUnreaded);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The changed flag is set inside the posted runnable, right before notifying, so
                // each post leads to its own notification.
                observable.setChanged();
                observable.notifyObservers(notification);
            }
        });
    }

    public void receiveOnDemandContent(FeedVO feedVO) {
        String feedId = feedVO.getIdFeed();
        // Acts only for the messages feed and only when auto-accept is configured; other feeds are
        // ignored here.
        if (isMessagesFeed(feedId) && autoAcceptOnDemand) {
            FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
            LOG.debug("Activation to feed '{}' successful", feedId);
            try {
                // A LeapException from the download is logged and not rethrown, so the caller does
                // not learn of the failure.
                feedServiceSync.downloadOnDemandFeed(feedId, true, feedVO.getType());
            } catch (LeapException e) {
                LOG.error("Activation to feed '" + feedId + "' failed", e);
            }
        }
    }
    
    @Override
    public synchronized int countMessages() {
        // Reloads first so the count reflects the current database rows.
        reloadMessages();

        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        // The subscriber id may still be null before login, so it is taken from the current
        // profile. If that lookup fails, the stack trace is printed and a null id is passed on to
        // the DAO.
        if(subscriberId==null){
            try {
                subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
            } catch (LeapException e) {
                e.printStackTrace();
            }
        }
        // The unread count is the loaded list size minus this subscriber's read records; for
        // example, 5 loaded messages with 2 read records gives 3.
        return messages.size() - readedDAO.countReadedEntities(ReadTableInfo.MESSAGE, subscriberId);
    }

    private boolean isMessagesFeed(String feedId) {
        // feedId must be non-null because equals is called on it.
        return feedId.equals(messagesFeedId);
    }

    /**
     * Applies one content change for the messages feed to the asset table through the content
     * resolver, then notifies observers; entries for other feeds are ignored.
     */
    void receiveChange(FeedEntryLiteContentMVO feedEntry) {
        if (isMessagesFeed(feedEntry.getFeedId())) {
            StencilContentUri uri = new StencilContentUri(context);

            AssetContentVO asset = feedEntry.getDocumentContent();

            reloadMessages();
            // Holds the same monitor as the synchronized methods, so the write and the count
            // computed in notifyChangeData do not interleave with another reload or count.
            synchronized (MessagesServiceImpl.this) {
                FeedEntryVO feedEntryVO = getFeedEntryVO(feedEntry);
                int action = asset.getAction();

                String select;
                String selectArgs[];
                // Actions: 0 insert, 1 update, 2 delete, 3 metadata update
                switch(action){
                    case 0:
                        // An insert writes the values built by FeedUtil.loadAsset as a new row,
                        // with no selection.
                        ContentValues valuesInsert = FeedUtil.loadAsset(feedEntry,action);
                        context.getContentResolver().insert(uri.getAssetUri(),valuesInsert);
                        break;

                    case 1:
                        ContentValues valuesUpdate = FeedUtil.loadAsset(feedEntry,action);
                        // Update, delete and metadata update all match the row on the pair of feed
                        // id and asset id taken from the rebuilt FeedEntryVO.
                        select = "feedid=? AND assetid=?";
                        selectArgs = new String[] { feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
                        context.getContentResolver().update(uri.getAssetUri(),valuesUpdate,select,selectArgs);
                        break;

                    case 2:
                        select = "feedid=? AND assetid=?";
                        selectArgs = new String[] { feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
                        context.getContentResolver().delete(uri.getAssetUri(),select, selectArgs);
                        break;

                    case 3:
                        //This case updates the metadata.
                        ContentValues valuesMetadata = FeedUtil.loadAsset(feedEntry,action);
                        select = "feedid=? AND assetid=?";
                        selectArgs = new String[] { feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
                        context.getContentResolver().update(uri.getAssetUri(),valuesMetadata,select,selectArgs);
                        break;
                }
                // Runs for every action, including codes outside 0 to 3 that change nothing.
                // notifyChangeData reloads the list after the write, so the posted count includes
                // this change.
                notifyChangeData();
            }
        }
    }

    /**
     * Rebuilds the list from scratch from the messages feed's asset rows, filtered by the stored
     * account clearances, then by start date and campaign preference. Each message is tagged with
     * its read state for the current subscriber.
     */
    private synchronized void reloadMessages() {
        messages.clear();

        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        AssetsDAO assetsDAO = new AssetsDAOImp(db);
        String accountClearances = new SettingsDAOImp(db).getValue("clearances");
        List<Asset> assets = assetsDAO.getAssetsList(messagesFeedId, accountClearances);
        // The default is the empty string, and every string contains "", so when the preference is
        // unset every asset passes the clearance check below.
        String clearanceFilter = PreferenceManager.getDefaultSharedPreferences(context).getString("CAMPAIGN_HOME", "");

        for (Asset asset : assets) {
            // Skip messages whose start date is still in the future
            if (!isStartAtUpper(asset.custom3)) {
                // An asset is kept when it has no clearances (null or empty) or its clearances
                // text contains the filter; for example, "A,B" passes with filter "B" and fails
                // with filter "C".
                if(asset.clearences == null || asset.clearences.equals("") || asset.clearences.contains(clearanceFilter)){
                    ReadedDAO readedDAO = new ReadedDAOImpl(db);
                    boolean idReaded = readedDAO.isReaded(ReadTableInfo.MESSAGE,asset.assetId,subscriberId);
                    messages.add(Messages.create(asset, idReaded));
                }
            }
        }
    }

    @Override
    public synchronized List<Messages> getMessages() {
        reloadMessages();
        // copying so the list is not mutated later
        List<Messages> msgs = new ArrayList<Messages>(messages);
        // Sorts newest first by creation date. Any pair where either date is null compares as
        // equal.
        Collections.sort(msgs, new Comparator<Messages>() {
            @Override
            public int compare(Messages msg1, Messages msg2) {
                if (msg1.getCreationDate() != null && msg2.getCreationDate() != null) {
                    return msg2.getCreationDate().compareTo(msg1.getCreationDate());
                } else {
                    return 0;
                }
            }
        });
        return msgs;
    }

    @Override
    public synchronized void setAsReaded(String messageId) {

        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        // Uses subscriberId as it stands; unlike the counting methods, this method does not fill
        // it from the profile. Observers are notified afterwards so counts refresh.
        readedDAO.markAsReaded(ReadTableInfo.MESSAGE, messageId, subscriberId);
        notifyChangeData();
    }

    @Override
    public synchronized boolean hasUnreadedMessages() {
        if(subscriberId==null){
            try {
                subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
            } catch (LeapException e) {
                e.printStackTrace();
            }
        }

        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        // Compares against the list as last loaded, without reloading. The result is true only
        // when the list size exceeds the read count; for example, 4 messages with 4 read records
        // gives false.
        return messages.size() > readedDAO.countReadedEntities(ReadTableInfo.MESSAGE, subscriberId);
    }

    /**
     * Returns true only when the text contains "StartAt", the remainder after removing "StartAt:"
     * and trimming parses, and the parsed date lies after now. A parse failure prints the stack
     * trace and returns false. The parsed date is midnight of that day, so a message starting
     * today is treated as started and shown.
     */
    private static boolean isStartAtUpper(String startAt){
        if (startAt.contains("StartAt")){
            String sDate = startAt.replace("StartAt:","");
            sDate = sDate.trim();
            Date currentDate = new Date();
            Date dateStartAt;
            try {
                dateStartAt = new SimpleDateFormat("yyy-MM-dd").parse(sDate);
                if(dateStartAt.getTime()>currentDate.getTime()){
                    return true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO feedEntry){
        // Carries only the entry id, feed id and document content, which is all receiveChange
        // needs to build its selection arguments.
        FeedEntryVO feedEntryVO = new FeedEntryVO();
        feedEntryVO.setIdFeedEntry(feedEntry.getIdFeedEntry());
        feedEntryVO.setFeedId(feedEntry.getFeedId());
        feedEntryVO.setAssetContent(feedEntry.getDocumentContent());
        return feedEntryVO;
    }

    @Override
    public boolean sendSugesstions(String suggestions) {

        boolean messageSent = false;

        // Reduces the current milliseconds modulo 4294967296 (2^32) before they seed the GUID used
        // as the message id.
        long time = System.currentTimeMillis() % 4294967296L;
        String id = new GUID(time).toString();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sender", sendSuggestionMail);
            jsonObject.put("message", suggestions);
            // Constructing a subscriber message
            SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
            subscriberMessageVO.setId(id);
            // Concatenates the account code and the suggestion type with no separator.
            subscriberMessageVO.setMessageType(configAccountCode + suggestionMessageType);
            subscriberMessageVO.setTtl(0);
            subscriberMessageVO.setMessageEncoding("json");
            subscriberMessageVO.setContent(jsonObject.toString());
            subscriberMessageVO.setPostedAt(new Date());

            MessagingServiceImpl messagingService = messagingModuleManager.getMessagingService();
            messagingService.sendMessage(subscriberMessageVO);
            // Set only after sendMessage returns normally; a JSON or Leap failure is logged and
            // leaves the result false.
            messageSent = true;

        } catch (JSONException e) {
            LOG.error("answerPoll: exception parsing json: {}", e.getMessage());
        } catch (LeapException e) {
            LOG.error("sendMessageFailed: {}", e.description);
        }
        return messageSent;
    }

    /**
     * A value object handed to observers as the notification argument; its fields are set once in
     * the constructor and have no setters.
     */
    static class MessagesNotification implements Notification {
        private int count;
        private boolean unread;
        
        private boolean downloading;
        private String  downloadingName;
        private float   downloadingPercentage; 
        
        public MessagesNotification(int count, boolean unread, boolean downloading, String downloadingName, float downloadingPercentage) {
            this.count = count;
            this.unread = unread;
            this.downloading = downloading;
            this.downloadingName = downloadingName;
            this.downloadingPercentage = downloadingPercentage;
        }
        
        /**
         * A count-only notification with downloading false, no name and zero percentage;
         * notifyChangeData uses this factory.
         */
        public static MessagesNotification newInstance(int cnt, boolean hasUnreaded) {
            return new MessagesNotification(cnt, hasUnreaded, false, null, 0.0f);
        }
        
        /**
         * A variant that marks a download in progress with its name and percentage.
         */
        public static MessagesNotification newInstance(int cnt, boolean hasUnreaded, String downloadingName, float downloadingPercentage) {
            return new MessagesNotification(cnt, hasUnreaded, true, downloadingName, downloadingPercentage);
        }
        
        @Override
        public int getCount() {
            return count;
        }
        
        @Override
        public boolean hasUnread() {
            return unread;
        }
        
        @Override
        public boolean isDownloading() {
            return downloading;
        }
        
        @Override
        public String getDownloadingName() {
            return downloadingName;
        }
        
        @Override
        public float  getDownloadingPercentage() {
            return downloadingPercentage;
        }
    }

    /**
     * Forwards the StatusFeed unchanged to the feed observers on the main thread; it is final
     * because the anonymous runnable captures it.
     */
    public void receiveFeedUpdate(final StatusFeed statusFeed) {
        // inject a tick to the main thread:
        handler.post(new Runnable() {
            @Override
            public void run() {
                observableFeeds.setChanged();
                observableFeeds.notifyObservers(statusFeed);
            }
        });
    }

    @Override
    public void registerFeedsObserver(final Observer observer) {
        // Unlike registerObserver, no immediate notification is sent; the observer waits for the
        // next receiveFeedUpdate.
        observableFeeds.addObserver(observer);
    }

    @Override
    public void unregisterFeedsObserver(Observer observer) {
        observableFeeds.deleteObserver(observer);
    }

}
