/*
 * Keeps an in-memory, sorted list of catalogs in step with the asset and table feeds stored in the
 * local database, and tells observers when the list or its unread count changes. prepare derives
 * the feed names and registers a listener, so it must run before notifyLogin. notifyLogin rebuilds
 * the lists from the assets database, queues subscriptions for any feeds that are missing, and
 * loads product categories. The receive methods handle download progress, document changes and
 * table row changes: they write rows through the content resolver, unpack packages and reprice
 * open carts, then rebuild the list. Observer notifications are always posted to the main looper,
 * and the catalog list is read and rebuilt under the instance lock in the synchronized getters and
 * in the change handlers.
 */
package com.nordenia.stencil.lib.core.catalogs;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVO;
import com.nordenia.leaplibrary.feeding.api.vo.RowChangesVOList;
import com.nordenia.leaplibrary.feeding.api.vo.RowContentItemVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.UpdateFeedManager;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductUpdate;
import com.nordenia.stencil.lib.core.database.AssetsDAO;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadTableInfo;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.SettingsDAO;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.executor.UnsubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.core.utils.PackUtils;
import com.nordenia.stencil.lib.core.utils.VTFiller;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.gallery3d.utils.BitmapUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catalogs Stencil
 *
 */
class CatalogsServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements CatalogsService {

  private static final Logger LOG = LoggerFactory.getLogger(CatalogsServiceImpl.class);

  /**
   * isCatalog excludes any asset whose id starts with this prefix.
   */
  private static final String PREFIX_PREVIEW_HTML = "--T--";

  /**
   * isAssetCatalog and isCatalog both exclude any asset whose id starts with this prefix.
   */
  private static final String PREFIX_PREVIEW_ZIP = "FP_";
  /**
   * saveListFile removes this marker from image file names before using them as asset ids.
   */
  private static final String SUFIX_IMAGE = "-L";

  /**
   * The suffixes are appended to configFeedPrefix in prepare, giving the three fixed feed names
   * this module watches.
   */
  private static final String SUFFIX_CONTENT = "_Content";
  private static final String SUFFIX_PRICES = "_PL_Base";
  private static final String SUFFIX_PRODUCT_CATEGORY = "_ProductCategory";
  private static final String SUFFIX_CATALOGS = "_Catalogs";

  /**
   * Passed to the director Module superclass when the constructor registers this instance.
   */
  private static final int PRIORITY = 1;

  @Inject private MobileLibraryManager mobileLibraryManager;
  @Inject private LiteContentMModuleManager liteContentMModuleManager;
  @Inject private FeedingModuleManager feedingModuleManager;
  @Inject private VirtualTablesModuleManager virtualTablesModuleManager;
  @Inject private Executor executor;
  @Inject private DatabaseOpenHelper dataBaseOpenHelper;

  /**
   * Bound to the main looper, so every observer notification runs on the UI thread whatever thread
   * the feed callback arrives on.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Carries catalog count and unread notifications; observableFeeds carries feed status updates to
   * a separate set of observers.
   */
  private StencilObservable observable = new StencilObservable();
  private StencilObservable observableFeeds = new StencilObservable();

  @Inject private Context context;
  @Inject private AuthenticatorService authenticatorService;

  /**
   * Visible catalogs, kept sorted by comparator; donationsCatalogs collects the assets that
   * reloadCatalogs sets aside.
   */
  private List<Catalog> catalogs = new ArrayList<Catalog>();
  private List<Catalog> donationsCatalogs = new ArrayList<Catalog>();
  private List<String> pricesLists;

  /**
   * Keyed by category Id; it is cleared and refilled on every reload, so readers can see a partly
   * filled map during a reload.
   */
  private Map<String, Category> productCategories = new ConcurrentHashMap<String, Category>();

  /**
   * An empty filter makes contains("") true, so until setClearanceFilter is called the clearance
   * check lets every asset through.
   */
  private String clearanceFilter = "";
  private String subscriberId;
  private String catalogsFeedName;
  private String catalogsFeedId;
  private String contentFeedName;
  private String contentFeedId;

  private String accountCode;
  private boolean autoAcceptOnDemand;
  private String productCategoryFeedId;
  private String productCategoryFeedName;
  private final String configFeedPrefix;
  private boolean isTablet;
  private String masterCatalogId;
  /**
   * Names of product table feeds learned in checkSubscriptions and receiveDownload; the
   * table-change handler applies rows only from feeds in this set.
   */
  private final Set<String> productFeedNames = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Orders catalogs by a number taken from custom11, or from custom13 when custom11 has no
   * "Sequence" text, and falls back to assetId order when either custom11 is null.
   */
  private static final Comparator<Catalog> comparator =
      new Comparator<Catalog>() {

        @Override
        public int compare(Catalog lhs, Catalog rhs) {
          int res = 0;
          String custom11L = lhs.getContent().custom11;
          String custom11R = rhs.getContent().custom11;
          if (custom11L != null && custom11R != null) {
            String sequenceL = custom11L;
            if (!custom11L.contains("Sequence")) {
              sequenceL = lhs.getContent().custom13;
            }
            String sequenceR = custom11R;
            if (!custom11R.contains("Sequence")) {
              sequenceR = rhs.getContent().custom13;
            }
            // The defaults differ by one so that when neither number parses, the left catalog
            // sorts first (999 - 1000 = -1).
            int leftSequence = 999;
            int rightSequence = 1000;
            try {
              // Takes the text after the first colon, e.g. "Sequence: 4" becomes 4; with no colon
              // indexOf gives -1 and the whole string is parsed, and a null custom13 throws and
              // keeps the default.
              String lSeq = sequenceL.substring(sequenceL.indexOf(":") + 1).trim();
              leftSequence = Integer.parseInt(lSeq);
            } catch (Exception e) {

            }
            try {
              String rSeq = sequenceR.substring(sequenceR.indexOf(":") + 1).trim();
              rightSequence = Integer.parseInt(rSeq);
            } catch (Exception e) {
            }
            // E.g. left 2 and right 5 give -3, so the left catalog comes first.
            res = leftSequence - rightSequence;
          } else {
            res = lhs.getContent().assetId.compareTo(rhs.getContent().assetId);
          }
          return res;
        }
      };

  /**
   * Registers with the director and reads the feed prefix, account code, on-demand flag, price
   * list names and tablet flag from resources once, at construction.
   */
  @Inject
  public CatalogsServiceImpl(
      DirectorService director,
      Application application) {
    super(PRIORITY);
    director.addModule(this);
    configFeedPrefix = application.getString(R.string.FEED_PREFIX);
    accountCode = application.getString(R.string.ACCOUNT_CODE);
    autoAcceptOnDemand = application.getResources().getBoolean(R.bool.AUTOACCEPT_ONDEMAND);
    String[] prices = application.getResources().getStringArray(R.array.PRICES_LISTS);
    // Each entry names one price list; checkSubscriptions and receiveDownload build a price feed
    // name per entry, and the table handler matches feed names against them as suffixes.
    pricesLists = Arrays.asList(prices);
    isTablet = application.getResources().getBoolean(R.bool.isTablet);
  }

  private static boolean isMasterCatalog(String custom10) {
    return custom10 != null && custom10.contains("Master");
  }

  private static boolean isDonationsCatalog(String custom10) {
    return custom10 != null && custom10.contains("Donations");
  }

  private static boolean isReedemPointsCatalog(String custom10) {
    return custom10 != null && custom10.contains("ReedemPoints");
  }

  /**
   * Only catalogs whose custom4 mentions "StartAt" have product and price table feeds;
   * checkSubscriptions, isPriceFeed and isProductFeed use this test.
   */
  private static boolean isAssetCatalog(String assetId, String custom4) {
    return custom4 != null
        && custom4.contains("StartAt")
        && !assetId.startsWith(PREFIX_PREVIEW_ZIP);
  }

  /**
   * Any asset with a non-null custom4 counts as a catalog unless its id has one of the two preview
   * prefixes.
   */
  private static boolean isCatalog(String assetId, String custom4) {
    return custom4 != null
        && !assetId.startsWith(PREFIX_PREVIEW_ZIP)
        && !assetId.startsWith(PREFIX_PREVIEW_HTML);
  }

  /**
   * custom3 must be non-null; only the "PresentationMode:" label is removed and the remainder is
   * compared exactly, so extra spaces make the test fail.
   */
  private static boolean isBookWithProducts(String custom3) {
    String presentationMode = custom3.replace("PresentationMode:", "");
    return presentationMode != null
        && (presentationMode.equals("doublePageBookletProductAndResources")
            || presentationMode.equals("doublePageBooklet"));
  }

  /**
   * Like the other presentation tests, it expects a non-null custom3 and compares the text after
   * the label exactly.
   */
  private static boolean hasResources(String custom3) {
    String presentationMode = custom3.replace("PresentationMode:", "");
    return presentationMode != null
        && (presentationMode.equals("doublePageBookletProductAndResources")
            || presentationMode.equals("doublePageBookletDCProductAndResources")
            || presentationMode.equals("dynamicCatalogProductAndResources")
            || presentationMode.equals("doublePageBookletResourcesOnly")
            || presentationMode.equals("doublePageBookletDCProductAndResources"));
  }

  private static boolean isDynamicCatalog(String custom3) {
    String presentationMode = custom3.replace("PresentationMode:", "");
    return presentationMode != null
        && (presentationMode.equals("dynamicCatalog")
            || presentationMode.equals("dynamicCatalogProductAndResources"));
  }

  private static boolean isBookDynamicCatalog(String custom3) {
    String presentationMode = custom3.replace("PresentationMode:", "");
    return presentationMode != null && presentationMode.equals("doublePageBookletDynamicCatalog");
  }

  /**
   * Rebuilds the catalog lists with the new filter before notifying, so observers receive a count
   * computed from the filtered list.
   */
  @Override
  public void setClearanceFilter(String clearanceFilter) {
    this.clearanceFilter = clearanceFilter;
    reloadCatalogs();
    notifyChangeData();
  }

  /**
   * Builds the names and ids of the catalogs, content and product category feeds, e.g. prefix
   * "PFX" gives "PFX_Catalogs"; later calls compare incoming feed ids against these fields, so
   * they stay null until this has run.
   */
  @Override
  public void prepare() {
    // Registers both feed modules with the library manager before attaching this service's
    // listener to their services.
    mobileLibraryManager.registerModule(liteContentMModuleManager);
    mobileLibraryManager.registerModule(virtualTablesModuleManager);

    CatalogsListener catalogsListener = new CatalogsListener(this);
    liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(catalogsListener);
    virtualTablesModuleManager.getVirtualTablesService()
            .registerVitualTablesListener(catalogsListener);

    catalogsFeedName = configFeedPrefix + SUFFIX_CATALOGS;
    catalogsFeedId = FeedUtil.name2Id(catalogsFeedName);
    contentFeedName = configFeedPrefix + SUFFIX_CONTENT;
    contentFeedId = FeedUtil.name2Id(contentFeedName);
    productCategoryFeedName = configFeedPrefix + SUFFIX_PRODUCT_CATEGORY;
    productCategoryFeedId = FeedUtil.name2Id(productCategoryFeedName);
  }

  /**
   * Stores the subscriber id used by the read-state queries, then rebuilds catalogs, checks feed
   * subscriptions and reloads categories, in that order.
   */
  @Override
  public void notifyLogin(final String subscriberId) {
    this.subscriberId = subscriberId;
    try {
      // A failure here is only printed; catalogs are still reloaded from whatever is stored
      // locally.
      liteContentMModuleManager.getLiteContentMService().acceptAutomaticallyOnDemandAssets();
    } catch (LeapException e) {
      e.printStackTrace();
    }
    reloadCatalogs();
    checkSubscriptions();
    notifyChangeDataCategories();
  }

  /**
   * Queues a subscription for each required feed that is not yet subscribed; if a list of
   * subscribed feeds cannot be fetched, it is treated as empty and every feed it covers is
   * requested again.
   */
  private void checkSubscriptions() {
    // Check subscriptions
    FeedVOList lcSubscribediFeeds;
    try {
      lcSubscribediFeeds = liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();

    } catch (LeapException e) {
      lcSubscribediFeeds = new FeedVOList();
    }

    boolean catalogSubs = FeedUtil.isFeedNameSubscribed(catalogsFeedName, lcSubscribediFeeds);
    // When the catalogs feed itself is not subscribed, only it is requested; product and price
    // feeds are checked on a later call, once catalog assets exist locally.
    if (!catalogSubs) {
      subscribeToFeed(catalogsFeedName, "Document");
    } else {

      FeedVOList vtList;
      try {
        vtList = virtualTablesModuleManager.getVirtualTablesService().retrieveSubscribedTableFeeds();
      } catch (LeapException e) {
        vtList = new FeedVOList();
      }

      SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
      AssetsDAO assetsDAO = new AssetsDAOImp(db);

      SettingsDAO settingDAO = new SettingsDAOImp(db);
      String clearances = settingDAO.getValue("clearances");

      List<Asset> assets = assetsDAO.getAssetsList(catalogsFeedId, clearances);

      // For each catalog with tables, e.g. asset "Spring.ziplf", it records the product feed name
      // and subscribes to "PFX_Spring" and to "PFX_Spring_" plus each price list name.
      for (Asset asset : assets) {
        if (isAssetCatalog(asset.assetId, asset.custom4)) {
          String catalogName = getCatalogName(asset.assetname);
          String prodName = getProductsFeedName(catalogName);
          productFeedNames.add(prodName);
          boolean subs = FeedUtil.isFeedNameSubscribed(prodName, vtList);
          if (!subs) {
            subscribeToFeed(prodName, "Table");
          }
          // subscribe to price list feeds
          for (String list : pricesLists) {
            String priceFeedName = configFeedPrefix + "_" + catalogName + "_" + list;
            subs = FeedUtil.isFeedNameSubscribed(priceFeedName, vtList);
            if (!subs) {
              subscribeToFeed(priceFeedName, "Table");
            }
          }
        }
      }
    }

    boolean contentSubs = FeedUtil.isFeedNameSubscribed(contentFeedName, lcSubscribediFeeds);
    if (!contentSubs) {
      subscribeToFeed(contentFeedName, "Document");
    }

    // The subscribed table feeds are fetched again here because this list is also needed when the
    // branch above was skipped.
    FeedVOList tableSubscribedFeeds;
    try {
      tableSubscribedFeeds = virtualTablesModuleManager.getVirtualTablesService().retrieveSubscribedTableFeeds();
    } catch (LeapException e) {
      tableSubscribedFeeds = new FeedVOList();
    }
    boolean categorySubs = FeedUtil.isFeedNameSubscribed(productCategoryFeedName, tableSubscribedFeeds);
    if (!categorySubs) {
      subscribeToFeed(productCategoryFeedName, "Table");
    }
  }

  /**
   * Queues the subscription on the executor instead of running it on the calling thread.
   */
  private void subscribeToFeed(String feedName, String feedType) {
    FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
    String feedId = FeedUtil.name2Id(feedName);
    SubscribeToFeedCommand subscribeCmd =
        new SubscribeToFeedCommand(feedServiceSync, feedId, feedType);
    executor.add(subscribeCmd);
  }

  /**
   * For the "Table" type it subscribes and then synchronizes the feed straight away on the calling
   * thread, so product and price rows arrive without waiting for the executor; any other type is
   * queued like subscribeToFeed.
   */
  private void downloadTableFeed(String feedName, String feedType) {
    FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
    String feedId = FeedUtil.name2Id(feedName);

    SubscribeToFeedCommand subscribeCmd =
        new SubscribeToFeedCommand(feedServiceSync, feedId, feedType);

    if (feedType == "Table") {
      subscribeCmd.execute();
      UpdateFeedManager updateFeedManager = UpdateFeedManager.getInstance();
      updateFeedManager.synchronize(feedId);
    } else {
      executor.add(subscribeCmd);
    }
  }

  /**
   * Queued on the executor, like subscriptions.
   */
  private void unsubscribeToFeed(String feedname, String feedType) {
    FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
    String feedId = FeedUtil.name2Id(feedname);
    UnsubscribeToFeedCommand unsubscribeCmd =
        new UnsubscribeToFeedCommand(feedServiceSync, feedId, feedType);
    executor.add(unsubscribeCmd);
  }

  /**
   * Deletes the stored read marks for catalogs that belong to the given subscriber.
   */
  @Override
  public void executePoissonPill(String subscriberId) {
    SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
    ReadedDAO readedDAO = new ReadedDAOImpl(db);
    readedDAO.deleteByPoissonPill(ReadTableInfo.CATALOG, subscriberId);
  }

  /**
   * Notifies right after adding, so a new observer gets the current count; the notification goes
   * to every registered observer.
   */
  @Override
  public void registerObserver(Observer observer) {
    observable.addObserver(observer);

    notifyChangeData();
  }

  @Override
  public void unregisterObserver(Observer observer) {
    observable.deleteObserver(observer);
  }

  /**
   * Counts on the calling thread and only posts the delivery to the main looper, so each
   * notification carries the count as it was when it was posted.
   */
  private void notifyChangeData() {

    final int cnt = countCatalogs();
    final boolean hasUnreaded = hasUnreadedCatalog();

    final CatalogsService.Notification notification = CatalogsNotification.newInstance(cnt, hasUnreaded);
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            // The observable is marked changed before each notification so that the notification
            // is delivered.
            observable.setChanged();
            observable.notifyObservers(notification);
          }
        });
  }

  private void notifyChangeDataCategories() {
    reloadCategories();
  }

  /**
   * Used while a catalog starts downloading: at progress 0 it inserts a placeholder catalog, under
   * the instance lock, so the list shows it at once; the notification always reports a count of 1
   * and unread, whatever the real state.
   */
  private void notifyChangeData(float progress, AssetContentVO assetContentVO) {
    final CatalogsService.Notification notification = CatalogsNotification.newInstance(1, true);

    if (progress == 0) {
      synchronized (this) {
      Asset asset = Asset.getAsset(catalogsFeedId, assetContentVO);
      Catalog currentDownloadCatalog = Catalog.create(asset, progress, catalogsFeedId, liteContentMModuleManager);
      // Uses the same exclusions as reloadCatalogs: no duplicates by assetId, no master, donations
      // or redeem-points catalogs, and only assets whose clearances are empty or contain the
      // filter.
      if ((!existCatalog(currentDownloadCatalog))
          && (!isMasterCatalog(asset.custom10))
          && (!isDonationsCatalog(asset.custom10))
          && (!isReedemPointsCatalog(asset.custom10))
          && (asset.clearences == null
              || asset.clearences.equals("")
              || asset.clearences.contains(clearanceFilter))) {
        catalogs.add(currentDownloadCatalog);
      }
      }
    }
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            observable.setChanged();
            observable.notifyObservers(notification);
          }
        });
  }

  /**
   * Linear search by assetId; callers must hold the instance lock because it walks catalogs.
   */
  private boolean existCatalog(Catalog currentDownloadCatalog) {
    for (Catalog catalog : catalogs) {
      if (catalog
          .getContent()
          .assetId
          .equals(currentDownloadCatalog.getContent().assetId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Records the read mark for the current subscriber and then notifies, so observers see the
   * unread count drop.
   */
  @Override
  public synchronized void setAsReaded(String catalogId) {
    SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
    ReadedDAO readedDAO = new ReadedDAOImpl(db);
    readedDAO.markAsReaded(ReadTableInfo.CATALOG, catalogId, subscriberId);
    notifyChangeData();
  }

  /**
   * Returns catalogs minus read marks, e.g. 5 catalogs with 2 marked read give 3; the read count
   * comes from the database and is not checked against the current list.
   */
  @Override
  public synchronized int countCatalogs() {
    // subscriberId is null until notifyLogin runs, so it is fetched from the current profile; on
    // failure it stays null and the query runs with a null subscriber.
    if (subscriberId == null) {
      try {
        subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
      } catch (LeapException e) {
        e.printStackTrace();
      }
    }
    SQLiteDatabase db = dataBaseOpenHelper.getReadableDatabase();
    ReadedDAO readedDAO = new ReadedDAOImpl(db);
    return catalogs.size() - readedDAO.countReadedEntities(ReadTableInfo.CATALOG, subscriberId);
  }

  @Override
  public synchronized boolean hasUnreadedCatalog() {
    if (subscriberId == null) {
      try {
        subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
      } catch (LeapException e) {
        e.printStackTrace();
      }
    }
    SQLiteDatabase db = dataBaseOpenHelper.getReadableDatabase();
    ReadedDAO readedDAO = new ReadedDAOImpl(db);
    // True when there are more catalogs than read marks, e.g. 3 catalogs and 2 read marks give
    // true.
    return catalogs.size() > readedDAO.countReadedEntities(ReadTableInfo.CATALOG, subscriberId);
  }

  @Override
  public synchronized Catalog getCatalog(int position) {
    // An index outside 0 to size - 1 yields null instead of throwing.
    return position >= 0 && position < catalogs.size() ? catalogs.get(position) : null;
  }

  @Override
  public synchronized List<Catalog> getCatalogs() {
    // Returns a copy so callers can iterate while feed handlers rebuild the list.
    return new ArrayList<Catalog>(catalogs);
  }

  @Override
  public List<Category> getProductCategories() {
    // A snapshot of the map's values, in the map's own iteration order.
    List<Category> pcs = new ArrayList<Category>(productCategories.values());
    return pcs;
  }

  @Override
  public String getDonationsCatalogId() {
    // Returns the first donations catalog id without its last six characters, e.g. "Gift.ziplf"
    // becomes "Gift"; null when no donations catalog has been loaded.
    for (Catalog catalog : donationsCatalogs) {
      String catalogId = catalog.getContent().assetId;
      if(catalogId!=null) {
        // quitamos el .ziplf
        return catalogId.substring(0, catalogId.length() - 6);
      }
    }
    return null;
  }

  @Override
  public String getMasterCatalogId() {
    // Set only by reloadCatalogs; null until a master catalog asset has been seen.
    return masterCatalogId;
  }

  private synchronized void reloadCategories() {
    reloadProductCategories();
  }

  /**
   * Clears the map before querying, so if the query fails the categories stay empty until the next
   * reload.
   */
  private void reloadProductCategories() {
    productCategories.clear();
    TableVO table;
    try {
      String select = "Id,Name,Hierarchy,SequenceRule";
      String from = productCategoryFeedId;
      String where = null;
      String orderby = "Name ASC, SequenceRule ASC";

      table =
          virtualTablesModuleManager
              .getVirtualTablesService()
              .queryTable(select, from, where, orderby);
    } catch (LeapException e) {
      LOG.error("Can't query productCategories", e);
      return;
    }

    while (table.next()) {
      String id = table.getValue("Id").stringValue();
      // Names arrive URL-encoded, e.g. "Home%20Care" becomes "Home Care".
      String name = URLDecoder.decode(table.getValue("Name").stringValue());
      String hierarchy = table.getValue("Hierarchy").stringValue();
      String sequenceRule = table.getValue("SequenceRule").stringValue();

      productCategories.put(id, Category.create(id, name, hierarchy, sequenceRule));
    }
    table.close();
  }

  /**
   * Rebuilds both catalog lists from the stored catalog assets that the saved clearances allow; it
   * takes no lock itself, and the receiveChange handlers call it while holding the instance lock.
   */
  private void reloadCatalogs() {
    catalogs.clear();
    donationsCatalogs.clear();

    SQLiteDatabase db = dataBaseOpenHelper.getReadableDatabase();
    AssetsDAO assetsDAO = new AssetsDAOImp(db);

    SettingsDAO settingDAO = new SettingsDAOImp(db);
    String clearances = settingDAO.getValue("clearances");

    // An empty stored value means clearances were never saved; they are fetched from the account
    // service, stored, then read again before the asset query.
    if (clearances.length() == 0) {
      updateClearances(settingDAO);
      clearances = settingDAO.getValue("clearances");
    }

    List<Asset> assets = assetsDAO.getAssetsList(catalogsFeedId, clearances);
    for (Asset asset : assets) {
      // Video stream assets are listed as catalogs even when isCatalog rejects them.
      if (isCatalog(asset.assetId, asset.custom4) || isVideoStreamm(asset.custom4)) {
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        boolean readed = readedDAO.isReaded(ReadTableInfo.CATALOG, asset.assetId, subscriberId);
        boolean isDynamicCatalog = isDynamicCatalog(asset.custom3);
        boolean isBookDynamicCatalog = isBookDynamicCatalog(asset.custom3);
        boolean isBookWithProducts = isBookWithProducts(asset.custom3);
        boolean hasResources = hasResources(asset.custom3);

        // Master, donations and redeem-points assets, and any asset whose clearances are set but
        // do not contain the filter, are kept out of the main list.
        if ((isMasterCatalog(asset.custom10))
            || (isDonationsCatalog(asset.custom10))
            || (isReedemPointsCatalog(asset.custom10))
            || (!(asset.clearences == null
                || asset.clearences.equals("")
                || asset.clearences.contains(clearanceFilter)))) {

          // Among those set-aside assets, everything that is neither master nor redeem-points goes
          // to donationsCatalogs, including assets excluded only by the clearance filter.
          if (!(isMasterCatalog(asset.custom10))
              && (!(isReedemPointsCatalog(asset.custom10)))) {
            Catalog catalog = Catalog.create(asset, readed, isDynamicCatalog, isBookDynamicCatalog, isBookWithProducts, hasResources);
            donationsCatalogs.add(catalog);
          } else {
            if (isMasterCatalog(asset.custom10)) {
              // Only the id is kept for a master catalog, e.g. "Cat7.ziplf" becomes "Cat7"; with
              // several masters the last one in the list wins.
              masterCatalogId = asset.assetId.replace(".ziplf", "").trim();
            }
          }
        } else {
          Catalog catalog = Catalog.create(asset, readed, isDynamicCatalog, isBookDynamicCatalog, isBookWithProducts, hasResources);
          catalogs.add(catalog);
        }
      }
    }

    // Sorting after every rebuild keeps positions used by getCatalog stable across reloads with
    // the same data.
    Collections.sort(catalogs, comparator);
  }

  /**
   * Returns the first allowed catalog-feed asset whose id contains the argument as a substring,
   * e.g. "Cat1" matches "Cat1.ziplf"; null when none does.
   */
  @Override
  public Asset getAsset(String assetId) {
    SQLiteDatabase db = dataBaseOpenHelper.getReadableDatabase();
    AssetsDAO assetsDAO = new AssetsDAOImp(db);

    SettingsDAO settingDAO = new SettingsDAOImp(db);
    String clearances = settingDAO.getValue("clearances");

    if (clearances.length() == 0) {
      updateClearances(settingDAO);
      clearances = settingDAO.getValue("clearances");
    }

    List<Asset> assets = assetsDAO.getAssetsList(catalogsFeedId, clearances);
    Asset mAsset = null;
    for (Asset asset : assets) {
      if (asset.assetId.contains(assetId)) {
        mAsset = asset;
        break;
      }
    }
    return mAsset;
  }

  /**
   * Scans every allowed catalog asset without stopping, so when several are tagged redeem-points
   * the last one wins; its ".ziplf" is removed and the result trimmed.
   */
  @Override
  public String getCatalogReedemPointsId() {
    String catalogReemdemPointId = null;
    SQLiteDatabase db = dataBaseOpenHelper.getReadableDatabase();
    AssetsDAO assetsDAO = new AssetsDAOImp(db);

    SettingsDAO settingDAO = new SettingsDAOImp(db);
    String clearances = settingDAO.getValue("clearances");

    if (clearances.length() == 0) {
      updateClearances(settingDAO);
      clearances = settingDAO.getValue("clearances");
    }

    List<Asset> assets = assetsDAO.getAssetsList(catalogsFeedId, clearances);
    for (Asset asset : assets) {
      if ((isCatalog(asset.assetId, asset.custom4))) {
        if ((isReedemPointsCatalog(asset.custom10))) {
          catalogReemdemPointId = asset.assetId.replace(".ziplf", "").trim();
        }
      }
    }
    return catalogReemdemPointId;
  }

  /**
   * Builds a "realm|ring;" string from the account's clearance levels, e.g. realm A at ring 2 and
   * realm B at ring 5 give "A|2;B|5;", and saves it under "clearances".
   */
  private void updateClearances(SettingsDAO settingsDAO) {

    ClearanceLevelVOList clList = new ClearanceLevelVOList();
    try {
      AccountHandlingServiceImpl accountHandlingService =
          (AccountHandlingServiceImpl) mobileLibraryManager.getAccountHandlingService();

      // If the call fails, the list stays empty, action stays "" and nothing is written.
      clList = accountHandlingService.getClearances(accountCode);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // getValues must return at least two entries, since both the first and second are read below.
    String[] settingsClearancesValue = settingsDAO.getValues("clearances");
    String action = "";
    ClearanceLevelVO clearanceLevelVO;

    for (Iterator<ClearanceLevelVO> i = clList.iterator(); i.hasNext(); ) {
      clearanceLevelVO = i.next();
      String realm = clearanceLevelVO.realm;
      String ring = String.valueOf(clearanceLevelVO.ring);

      action = action + realm + "|" + ring + ";";
    }

    // When both stored values are empty the string is inserted; when the first is non-empty it is
    // updated; when only the second is non-empty nothing is written.
    if (!(settingsClearancesValue[0].length() == 0 && settingsClearancesValue[1].length() == 0)) {
      if (settingsClearancesValue[0].length() > 0
          && settingsClearancesValue[1].length() >= 0
          && action.length() > 0) {
        settingsDAO.update("clearances", action);
      }
    } else {
      if (action.length() > 0) {
        settingsDAO.insert("clearances", action);
      }
    }
  }

  /**
   * Drops the last extension, e.g. "Spring.ziplf" gives "Spring"; a name without a dot is returned
   * unchanged.
   */
  private String getCatalogName(String assetName) {
    int idx = assetName.lastIndexOf('.');
    return (idx >= 0) ? assetName.substring(0, idx) : assetName;
  }

  private String getProductsFeedName(String catalogName) {
    return configFeedPrefix + "_" + catalogName;
  }

  /**
   * Yields prefix, underscore, catalog name and the fixed "_PL_Base" suffix, e.g.
   * "PFX_Spring_PL_Base".
   */
  private String getPricesFeedName(String catalogName) {
    return configFeedPrefix + "_" + catalogName + SUFFIX_PRICES;
  }

  private boolean isCatalogFeed(String feedId) {
    return feedId.equals(catalogsFeedId);
  }

  /**
   * False when custom4 is null.
   */
  private boolean isVideoStreamm(String custom4) {
    return custom4 != null && custom4.contains("VideoStream");
  }

  private boolean isContentFeed(String feedId) {
    return feedId.equals(contentFeedId);
  }

  private boolean isProductCategoryFeed(String feedId) {
    return feedId.equals(productCategoryFeedId);
  }

  /**
   * Opens the assets database and checks every table-bearing catalog, so each call costs a full
   * asset query.
   */
  private boolean isPriceFeed(String feedName) {

    SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
    AssetsDAO assetsDAO = new AssetsDAOImp(db);

    SettingsDAO settingsDAO = new SettingsDAOImp(db);
    String clearances = settingsDAO.getValue("clearances");

    List<Asset> assets = assetsDAO.getAssetsList(catalogsFeedId, clearances);
    for (Asset asset : assets) {
      if (!isAssetCatalog(asset.assetId, asset.custom4)) {
        continue;
      }

      String catalogName = getCatalogName(asset.assetname);

      String priceFeedName = getPricesFeedName(catalogName);

      if (priceFeedName.equals(feedName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same scan as isPriceFeed but matching the "PFX_Spring" style product feed name.
   */
  private boolean isProductFeed(String feedName) {
    SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
    AssetsDAO assetsDAO = new AssetsDAOImp(db);

    SettingsDAO settingsDAO = new SettingsDAOImp(db);
    String clearances = settingsDAO.getValue("clearances");

    List<Asset> assets = assetsDAO.getAssetsList(catalogsFeedId, clearances);
    for (Asset asset : assets) {
      if (!isAssetCatalog(asset.assetId, asset.custom4)) {
        continue;
      }

      String catalogName = getCatalogName(asset.assetname);
      String productFeedName = getProductsFeedName(catalogName);

      if (productFeedName.equals(feedName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Accepts an on-demand download only for the catalogs, product category, product or price feeds,
   * only when auto-accept is configured and only while downloads are not disabled.
   */
  public void receiveOnDemandContent(FeedVO feedVO) {
    String feedId = feedVO.getIdFeed();
    boolean isDelinquent = authenticatorService.isDisableDownload();
    // The cheap id comparisons come first; the two name checks that query the database run only
    // when they fail.
    if ((isCatalogFeed(feedId)
            || isProductCategoryFeed(feedId)
            || isProductFeed(feedVO.getName())
            || isPriceFeed(feedVO.getName()))
        && autoAcceptOnDemand
        && !isDelinquent) {
      FeedServiceSync feedService = feedingModuleManager.getFeedService();
      try {
        feedService.downloadOnDemandFeed(feedId, true, feedVO.getType());
        LOG.debug("Activation to onDemand feed '{}' successful", feedVO.getName());
      } catch (LeapException e) {
        LOG.error("Activation to onDemand feed '" + feedVO.getName() + "' failed", e);
      }
    }
  }

  /**
   * At most one receiver at a time; it receives intermediate download progress.
   */
  private ResultReceiver mResultReceiver;

  /**
   * The progress value decides the action: 1 means finished (unpack the package), 0 means started
   * (add a placeholder and fetch its tables), and any other value is forwarded to the result
   * receiver.
   */
  void receiveDownload(float progress, int speed, AssetContentVO assetVO, FeedVO feedVO) {
    boolean isDelinquent = authenticatorService.isDisableDownload();
    if (isCatalogFeed(feedVO.getIdFeed())
        && (isCatalog(assetVO.getAssetId(), assetVO.getCustom4())
            || isVideoStreamm(assetVO.getCustom4()))
        && !isDelinquent) {
      if ((progress == 1) && (!isMasterCatalog(assetVO.getCustom10()))) {
        String packetPath = assetVO.getContentPath();
        // Only ".ziplf" packages are unpacked; master catalogs are never unpacked here.
        if (packetPath.endsWith(".ziplf")) {
          if (assetVO.getCustom4().equals("ContentType:Docs")) {
            PackUtils.unpackFile(packetPath);
          } else {
            try {
              // E.g. "/d/Cat.ziplf" is unpacked into "/d/Cat_zip_single", and page images are
              // built from there into "/d/Cat_zip".
              File folder = new File(packetPath.replace(".ziplf", "_zip"));
              File folderSingle = new File(packetPath.replace(".ziplf", "_zip_single"));
              if (!folder.isDirectory()) {
                folder.mkdirs();
              }
              if (!folderSingle.isDirectory()) {
                folderSingle.mkdirs();
              }
              // Both folders are created first because unpacking and page building write into
              // them; any failure is printed and leaves the folders partly filled.
              PackUtils.unpackFile(packetPath, folderSingle);

              BitmapUtils.createCatalogPages(folderSingle, folder, isTablet, context);
              BitmapUtils.renameSingleImageCatalog(folderSingle);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      } else if (progress == 0) {
        // Posted to the main looper; notifyChangeData then posts the observer delivery again, so
        // it reaches observers one loop pass later.
        handler.post(
            new Runnable() {
              @Override
              public void run() {
                notifyChangeData(progress, assetVO);
              }
            });
        String catalogName = getCatalogName(assetVO.getName());
        String prodName = getProductsFeedName(catalogName);
        // Recording the name lets the table-change handler accept rows from this product feed even
        // before checkSubscriptions runs again.
        productFeedNames.add(prodName);
        downloadTableFeed(prodName, "Table");
        // subscribe to price list feeds
        for (String list : pricesLists) {
          String priceFeedName = configFeedPrefix + "_" + catalogName + "_" + list;
          downloadTableFeed(priceFeedName, "Table");
        }
      } else {
        if (mResultReceiver != null) {
          Bundle resultData = new Bundle();
          resultData.putFloat("progress", progress);
          resultData.putInt("speed", speed);
          // The bundle carries "progress" and "speed" under the UPDATE_PROGRESS code; when no
          // receiver is registered the update is dropped.
          mResultReceiver.send(UPDATE_PROGRESS, resultData);
        }
      }
    }
  }

  /**
   * Applies a document change to the assets table: catalog-feed entries for catalogs or video
   * streams in the first branch, content-feed entries in the second, each followed by a rebuild
   * and notification under the instance lock.
   */
  void receiveChange(final FeedEntryLiteContentMVO feedEntry) {
    boolean isDelinquent = authenticatorService.isDisableDownload();
    AssetContentVO asset = feedEntry.getDocumentContent();
    if (isCatalogFeed(feedEntry.getFeedId())
        && (isCatalog(asset.getAssetId(), asset.getCustom4())
            || isVideoStreamm(asset.getCustom4()))
        && !isDelinquent) {
      synchronized (CatalogsServiceImpl.this) {
        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        FeedEntryVO feedEntryVO = getFeedEntryVO(feedEntry);

        StencilContentUri contentUri = new StencilContentUri(context);
        int action = asset.getAction();
        // Action 0 adds, 1 and 3 update, and 2 deletes; any other code skips straight to the
        // rebuild.
        switch (action) {
          case 0:
            {
              String selection = "feedid=? AND assetid=?";
              String[] arg = {
                feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()
              };
              Cursor cursor =
                  context
                      .getContentResolver()
                      .query(contentUri.getAssetUri(), AssetQuery.PROJECTION, selection, arg, null);

              // An existing row for the same feed and asset is updated instead of inserted, so a
              // repeated add does not create a duplicate.
              if (cursor.moveToNext()) {
                ContentValues values = FeedUtil.loadAsset(feedEntry, action);
                context
                    .getContentResolver()
                    .update(
                        contentUri.getAssetUri(),
                        values,
                        "feedid=? AND assetid=?",
                        new String[] {
                          feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()
                        });
              } else {
                ContentValues values = FeedUtil.loadAsset(feedEntry, action);
                context.getContentResolver().insert(contentUri.getAssetUri(), values);
              }
              cursor.close();
              break;
            }
          case 1:
            {
              ContentValues values = FeedUtil.loadAsset(feedEntry, action);
              context
                  .getContentResolver()
                  .update(
                      contentUri.getAssetUri(),
                      values,
                      "feedid=? AND assetid=?",
                      new String[] {
                        feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()
                      });
              break;
            }
          case 2:
            {
              context
                  .getContentResolver()
                  .delete(
                      contentUri.getAssetUri(),
                      "feedid=? AND assetid=?",
                      new String[] {
                        feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()
                      });

              // Removing a catalog also drops its product and price feed subscriptions, its read
              // marks and its unpacked files.
              String catalogName = getCatalogName(asset.getName());
              String prodName = getProductsFeedName(catalogName);
              unsubscribeToFeed(prodName, "Table");

              for (String list : pricesLists) {
                String priceFeedName = configFeedPrefix + "_" + catalogName + "_" + list;
                unsubscribeToFeed(priceFeedName, "Table");
              }

              ReadedDAO readedDAO = new ReadedDAOImpl(db);
              readedDAO.removeEntity(ReadTableInfo.CATALOG, asset.getAssetId());

              String packetPath = asset.getContentPath();
              if ((packetPath != null) && (packetPath.endsWith(".ziplf"))) {
                PackUtils.removeUnpacked(packetPath);
              }
              break;
            }
          case 3:
            {
              ContentValues values = FeedUtil.loadAsset(feedEntry, action);
              context
                  .getContentResolver()
                  .update(
                      contentUri.getAssetUri(),
                      values,
                      "feedid=? AND assetid=?",
                      new String[] {
                        feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()
                      });
              break;
            }
        }

        reloadCatalogs();
        notifyChangeData();
      }
    } else if (isContentFeed(feedEntry.getFeedId())) {
      // Content-feed assets do not appear in the catalog list, yet the list is still rebuilt and
      // observers notified after each change.
      synchronized (CatalogsServiceImpl.this) {

        StencilContentUri contentUri = new StencilContentUri(context);
        FeedEntryVO feedEntryVO = getFeedEntryVO(feedEntry);
        String sourceFileName = feedEntryVO.getDocumentContent().getContentPath();

        int action = asset.getAction();
        switch (action) {
          case 0:
            {
              ContentValues values = FeedUtil.loadAsset(feedEntry, action);
              context.getContentResolver().insert(contentUri.getAssetUri(), values);
              // Only ".ziplf" content is unpacked, and its product images are then registered as
              // assets by saveListFile.
              if (sourceFileName.endsWith(".ziplf")) {
                PackUtils.unpackFile(sourceFileName);
                saveListFile(sourceFileName, feedEntry.getFeedId());
              }
              break;
            }
          case 1:
            {
              ContentValues values = FeedUtil.loadAsset(feedEntry, action);
              context
                  .getContentResolver()
                  .update(
                      contentUri.getAssetUri(),
                      values,
                      "feedid=? AND assetid=?",
                      new String[] {
                        feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()
                      });
              break;
            }
          case 2:
            {
              context
                  .getContentResolver()
                  .delete(
                      contentUri.getAssetUri(),
                      "feedid=? AND assetid=?",
                      new String[] {
                        feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()
                      });

              if (sourceFileName.endsWith(".ziplf")) {
                PackUtils.removeUnpacked(sourceFileName);
              }
              break;
            }
          case 3:
            {
              ContentValues values = FeedUtil.loadAsset(feedEntry, action);
              context
                  .getContentResolver()
                  .update(
                      contentUri.getAssetUri(),
                      values,
                      "feedid=? AND assetid=?",
                      new String[] {
                        feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()
                      });
              break;
            }
        }

        reloadCatalogs();
        notifyChangeData();
      }
    }
  }

  /**
   * Registers each unpacked product image as an asset row in the given feed and renames the file
   * to end with "lf"; the "_zip" folder must exist, since its listing is read without a check.
   */
  private void saveListFile(String sourceFileName, String feedId) {
    String folderPath = sourceFileName.replace(".ziplf", "_zip");
    File folder = new File(folderPath);
    File[] files = folder.listFiles();
    String productImageFilesExtension =
        context.getString(R.string.PRODUCT_IMAGEFILE_EXTENSION);
    for (int i = 0; i < files.length; i++) {
      String name = files[i].getName();

      if (name.contains(productImageFilesExtension)) {
        try {
          // E.g. "P1-L.jpg" with extension "jpg" gives "P1-L", then "P1" after the marker is
          // removed; the stored path becomes ".../P1-L.jpglf".
          int pos = name.lastIndexOf(".");
          if (pos > 0) {
            name = name.substring(0, pos);
          }

          String pathFile = files[i].getAbsolutePath();
          if (!pathFile.endsWith("lf")) {
            pathFile = pathFile + "lf";
          }

          StencilContentUri contentUri = new StencilContentUri(context);
          ContentValues values = new ContentValues();
          values.put("feedid", feedId);
          name = name.replace(SUFIX_IMAGE, "");
          name = name.replace("." + productImageFilesExtension, "");
          values.put("assetid", name.trim());
          values.put("assetname", name);
          values.put("contentpath", pathFile);

          // The row is inserted before the rename, so contentpath already points to the new name;
          // on any failure the file is deleted.
          context.getContentResolver().insert(contentUri.getAssetUri(), values);

          files[i].renameTo(new File(pathFile));
        } catch (Exception e) {
          e.printStackTrace();

          files[i].delete();
        }
      }
    }
  }

  /**
   * Routes a table change by feed name: price feeds update prices and carts, the product category
   * feed reloads categories, and known product feeds update products; names not starting with the
   * account code are ignored, as is everything while downloads are disabled.
   */
  void receiveChange(FeedEntryVTablesVO feedEntryVTablesVO, FeedVO feedVO) {
    boolean isDelinquent = authenticatorService.isDisableDownload();

    String feedName = feedVO.getName();

    StencilContentUri contentUri = new StencilContentUri(context);

    if (feedName.startsWith(accountCode) && !isDelinquent) {
      // The second underscore-separated part is taken as the catalog id and, for price feeds, the
      // fourth as the price list, so price feed names need at least four parts.
      String catalogId = feedName.split("_")[1];
      if (isListPriceFeed(feedName)) {
        String priceList = feedName.split("_")[3];
        notifyChangePriceVT(
            feedEntryVTablesVO,
            catalogId,
            priceList,
            priceFiller,
            contentUri.getPriceUri(),
            "_id");
      } else if (isProductCategoryFeed(feedVO.getIdFeed())) {
        notifyChangeDataCategories();
      } else {
        // Only the product feeds of catalogs, as in "ACC_Spring", are applied: every table feed
        // (settings, rewards, categories) reaches this listener.
        if (productFeedNames.contains(feedName)) {
          notifyChangeGenericVT(
              feedEntryVTablesVO, catalogId, productFiller, contentUri.getProductUri(), "_id");
        }
      }
    }
  }

  /**
   * True when the name ends with any configured price list name.
   */
  private boolean isListPriceFeed(String feedName) {
    for (String listSufix : pricesLists) {
      if (feedName.endsWith(listSufix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Applies row changes to one content table: 0 inserts with the catalog id added, 1 updates by
   * row id, 2 deletes by row id, and 4 deletes every row of the catalog; other codes are ignored.
   */
  private void notifyChangeGenericVT(
      FeedEntryVTablesVO feedEntryVTablesVO,
      String catalogId,
      VTFiller filler,
      Uri uri,
      String rowIdColumnName) {

    TableContentVO tableContent = feedEntryVTablesVO.getTableContent();
    RowChangesVOList changesList = tableContent.getRowChanges();
    for (RowChangesVO rowChangesVO : changesList) {
      String rowId = rowChangesVO.getRowId();
      RowContentItemVOList rowContentItemVOList = rowChangesVO.getContent();
      switch (rowChangesVO.getAction()) {
        case 0:
          {
            ContentValues values = filler.convert(rowId, rowContentItemVOList);

            // Only inserts are tagged with the catalog id; updates keep whatever catalogId the row
            // already has.
            values.put("catalogId", catalogId);

            context.getContentResolver().insert(uri, values);
            break;
          }
        case 1:
          {
            ContentValues values = filler.convert(rowId, rowContentItemVOList);
            context
                .getContentResolver()
                .update(uri, values, rowIdColumnName + "=?", new String[] {rowId});
            break;
          }
        case 2:
          {
            context.getContentResolver().delete(uri, rowIdColumnName + "=?", new String[] {rowId});
            break;
          }
        case 4:
          {
            context.getContentResolver().delete(uri, "catalogId=?", new String[] {catalogId});
            break;
          }
      }
    }
  }

  /**
   * Like notifyChangeGenericVT but scoped to one price list, and it also collects updated prices
   * so open carts can be repriced after all rows are applied.
   */
  private void notifyChangePriceVT(
      FeedEntryVTablesVO feedEntryVTablesVO,
      String catalogId,
      String priceList,
      VTFiller filler,
      Uri uri,
      String rowIdColumnName) {

    TableContentVO tableContent = feedEntryVTablesVO.getTableContent();
    RowChangesVOList changesList = tableContent.getRowChanges();

    List<ProductUpdate> products = new ArrayList<ProductUpdate>();
    for (RowChangesVO rowChangesVO : changesList) {
      String rowId = rowChangesVO.getRowId();
      RowContentItemVOList rowContentItemVOList = rowChangesVO.getContent();
      switch (rowChangesVO.getAction()) {
        case 0:
          {
            ContentValues values = filler.convert(rowId, rowContentItemVOList);

            values.put("catalogId", catalogId);
            values.put("priceList", priceList);

            context.getContentResolver().insert(uri, values);
            break;
          }
        case 1:
          {
            ProductUpdate productUp = new ProductUpdate();

            ContentValues values = filler.convert(rowId, rowContentItemVOList);
            context
                .getContentResolver()
                .update(uri, values, rowIdColumnName + "=?", new String[] {rowId});

            // sku and ammount are read back from the converted values, so the price filler must
            // produce those two keys.
            productUp.sku = values.getAsString("sku");
            productUp.ammount = values.getAsString("ammount");

            products.add(productUp);

            break;
          }
        case 2:
          {
            context.getContentResolver().delete(uri, rowIdColumnName + "=?", new String[] {rowId});
            break;
          }
        case 4:
          {
            context
                .getContentResolver()
                .delete(
                    uri, "catalogId=? AND priceList=?", new String[] {catalogId, priceList});
            break;
          }
      }
    }

    // Carts are touched only when at least one row was updated; inserts and deletes never reprice
    // carts.
    if (products.size() > 0) {
      updateCarts(products);
    }
  }

  private void showDialogUpdatePrice() {
    // Requires the injected Context to be the ApplicationBack application, or the cast fails.
    ApplicationBack.notifyUpdatePrice((ApplicationBack) context);
  }

  /**
   * Reprices every unsynchronized cart of the current subscriber with the updated prices,
   * recomputes each cart's total, and shows the price-update dialog when any cart item was
   * changed.
   */
  private void updateCarts(List<ProductUpdate> products) {

    // If the profile cannot be read, the empty subscriber id matches only carts whose buyer is
    // empty.
    String subscriberId = "";

    try {
      Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
      subscriberId = profile.subscriberId;
    } catch (LeapException e) {
      e.printStackTrace();
    }

    ContentUriCarts _ContentUri = new ContentUriCarts(context);

    String selection = "buyer=? AND sincronized=?";
    String[] arg = {subscriberId, String.valueOf(0)};
    Cursor cursor =
            _ContentUri.query(CartsQuery.PROJECTION, selection, arg, "name ASC");

    boolean updateCart = false;
    while (cursor.moveToNext()) {

      for (ProductUpdate productUp : products) {

        // Column 1 of the carts projection is taken as the cart id; the order of
        // CartsQuery.PROJECTION must keep it there.
        if (updatePriceItemsCart(cursor.getLong(1), productUp.sku, productUp.ammount)) {
          updateCart = true;
        }
      }

      // Every matching cart's total is recomputed, even when none of its items changed.
      updateTotalCart(cursor.getLong(1));
    }

    if (cursor != null) {
      cursor.close();
    }

    if (updateCart) {
      showDialogUpdatePrice();
    }
  }

  /**
   * Updates every item of the cart with this sku and returns whether any such item exists; columns
   * 3 and 4 are read as origin price and unit price, following CartItemsQuery.PROJECTION.
   */
  private boolean updatePriceItemsCart(long cartId, String sku, String ammount) {

    StencilContentUri contentUri = new StencilContentUri(context);

    String selection = "cart_id=? AND sku=?";
    String[] arg = {String.valueOf(cartId), sku};

    Cursor cursor =
        context
            .getContentResolver()
            .query(contentUri.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, arg, null);

    while (cursor.moveToNext()) {

      ContentValues valuesItems = new ContentValues();

      String origin_price = cursor.getString(3);
      String unit_price = String.valueOf(cursor.getDouble(4));

      // An item whose unit price differs from its origin price keeps its unit price and only takes
      // the new origin price; otherwise both are set, e.g. 10 and 10 with a new amount of 12
      // become 12 and 12.
      if (Double.parseDouble(origin_price) != Double.parseDouble(unit_price)) {
        valuesItems.put("origin_price", ammount);
      } else {
        valuesItems.put("origin_price", ammount);
        valuesItems.put("unit_price", ammount);
      }

      context
          .getContentResolver()
          .update(
              contentUri.getCartItemsUri(),
              valuesItems,
              "cart_id=? AND sku =?",
              new String[] {String.valueOf(cartId), sku});
    }

    boolean found = cursor.getCount() > 0;

    if (cursor != null) {
      cursor.close();
    }

    return found;
  }

  /**
   * Sums unit price (column 4) times quantity (column 2) over the cart's items, e.g. 3.5 × 2 + 1.0
   * × 4 = 11.0, and stores it as text; a cart with no items gets "0.0".
   */
  private void updateTotalCart(long cartId) {

    StencilContentUri contentUri = new StencilContentUri(context);

    String selection = "cart_id=? ";
    String[] arg = {String.valueOf(cartId)};

    Cursor cursor =
        context
            .getContentResolver()
            .query(contentUri.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, arg, null);

    double priceTotal = 0;

    while (cursor.moveToNext()) {
      String unit_price = String.valueOf(cursor.getDouble(4));
      String qty = String.valueOf(cursor.getDouble(2));

      priceTotal = priceTotal + (Double.parseDouble(unit_price) * Double.parseDouble(qty));
    }

    ContentValues values = new ContentValues();
    values.put("total", String.valueOf(priceTotal));

    context
        .getContentResolver()
        .update(
            contentUri.getCartsUri(),
            values,
            "cart_id=?",
            new String[] {String.valueOf(cartId)});

    if (cursor != null) {
      cursor.close();
    }
  }

  /**
   * Maps product feed columns to product table columns with their value types; built with "_id",
   * the same column name used by the update and delete selections.
   */
  private static final VTFiller productFiller =
      new VTFiller.Builder("_id")
          .map("CatalogPage", "catalogPage", VTFiller.Type.VTString)
          .map("Description", "description", VTFiller.Type.VTString)
          .map("DetailsTemplateSelector", "detailsTemplateSelector", VTFiller.Type.VTString)
          .map("Discriminator", "customerType", VTFiller.Type.VTString)
          .map("HotSpotPolygon", "hotSpotPolygon", VTFiller.Type.VTString)
          .map("InventoryLevel", "inventoryLevel", VTFiller.Type.VTInteger)
          .map("InventoryUpdatedAt", "inventoryUpdateAt", VTFiller.Type.VTTimeISO)
          .map("Name", "name", VTFiller.Type.VTString)
          .map("ProductCategory", "productCategory", VTFiller.Type.VTString)
          .map("Sku", "sku", VTFiller.Type.VTString)
          .map("UpdatedAt", "updateAt", VTFiller.Type.VTTimeISO)
          .map("InventoryStatus", "inventoryStatus", VTFiller.Type.VTString)
          .map("Custom1", "custom1", VTFiller.Type.VTString)
          .map("Custom2", "custom2", VTFiller.Type.VTString)
          .map("Custom3", "custom3", VTFiller.Type.VTString)
          .map("Custom4", "custom4", VTFiller.Type.VTString)
          .map("Custom5", "custom5", VTFiller.Type.VTString)
          .map("Custom6", "custom6", VTFiller.Type.VTString)
          .map("Custom7", "custom7", VTFiller.Type.VTString)
          .map("Custom8", "custom8", VTFiller.Type.VTString)
          .map("Custom9", "custom9", VTFiller.Type.VTString)
          .map("Custom10", "custom10", VTFiller.Type.VTString)
          .map("Custom11", "custom11", VTFiller.Type.VTString)
          .map("Custom12", "custom12", VTFiller.Type.VTString)
          .map("Custom13", "custom13", VTFiller.Type.VTString)
          .map("Custom14", "custom14", VTFiller.Type.VTString)
          .map("Custom15", "custom15", VTFiller.Type.VTString)
          .create();

  /**
   * Maps price feed columns to price table columns; "Ammount" is read back as the "ammount" key
   * when carts are repriced.
   */
  private static final VTFiller priceFiller =
      new VTFiller.Builder("_id")
          .map("Ammount", "ammount", VTFiller.Type.VTFloat)
          .map("UOM", "uom", VTFiller.Type.VTString)
          .map("UpdatedAt", "updateAt", VTFiller.Type.VTTimeISO)
          .map("SKU", "sku", VTFiller.Type.VTString)
          .create();

  /**
   * Wraps a document feed entry so the handlers can read feed id and asset id through one type.
   */
  private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO feedEntry) {
    FeedEntryVO feedEntryVO = new FeedEntryVO();
    feedEntryVO.setIdFeedEntry(feedEntry.getIdFeedEntry());
    feedEntryVO.setFeedId(feedEntry.getFeedId());
    feedEntryVO.setAssetContent(feedEntry.getDocumentContent());
    return feedEntryVO;
  }

  /**
   * Forwards feed status to the feeds observers on the main looper, apart from the catalog
   * observers.
   */
  public void receiveFeedUpdate(final StatusFeed statusFeed) {
    handler.post(
        new Runnable() {
          @Override
          public void run() {
            observableFeeds.setChanged();
            observableFeeds.notifyObservers(statusFeed);
          }
        });
  }

  @Override
  public void registerFeedsObserver(Observer observer) {
    observableFeeds.addObserver(observer);
  }

  @Override
  public void unregisterFeedsObserver(Observer observer) {
    observableFeeds.deleteObserver(observer);
  }

  @Override
  public void registerResultReceiver(ResultReceiver resultReceiver) {
    mResultReceiver = resultReceiver;
  }

  /**
   * Clears the stored receiver whatever receiver is passed.
   */
  @Override
  public void unRegisterResultReceiver(ResultReceiver resultReceiver) {
    mResultReceiver = null;
  }

  /**
   * Reloads product categories under the instance lock.
   */
  public void notifyReconcileFinished() {
    reloadCategories();
  }

  public void notifyFeedsSyncWithPending(int pendingFiles) {}
}
