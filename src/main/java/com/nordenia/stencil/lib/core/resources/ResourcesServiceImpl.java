/*
 * Loads resource categories from a virtual-table feed and document and video assets from the local
 * database, groups them into category maps and three trees (mixed, video, documents), and answers
 * lookups, counts and child listings from them. Login queues subscriptions to any missing feeds
 * and starts a reload, and feed callbacks write asset changes through the content resolver before
 * also starting a reload. Each reload runs in a TreeBuilderTask, which rebuilds behind snapshot
 * copies so readers keep seeing the previous data, then queues notifications that reach the
 * per-type observables on the main looper. Download progress goes to a single registered
 * ResultReceiver. The feed ids that login and every callback compare against are set in prepare,
 * so prepare has to run first.
 */
package com.nordenia.stencil.lib.core.resources;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.database.AssetsDAO;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadTableInfo;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.SettingsDAO;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Command;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.CategoryTree;
import com.nordenia.stencil.lib.core.resources.entity.MutableTree;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.core.utils.PackUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Module registered with the director, implementing ResourcesService. The category maps, trees and
 * resource list are rebuilt on an AsyncTask worker thread while callers read them from other
 * threads. The static lock guards the snapshot swap and the reads that choose between snapshot and
 * live data.
 */
class ResourcesServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements ResourcesService {

	private static final Logger LOG = LoggerFactory.getLogger(ResourcesServiceImpl.class);

	/**
	 * Passed to the Module super constructor.
	 */
	private static final int PRIORITY = 1;

	@Inject
	private FeedingModuleManager feedingModuleManager;

	@Inject
	private Context context;

	@Inject
	private LiteContentMModuleManager liteContentMModuleManager;

	@Inject
	private VirtualTablesModuleManager virtualTablesModuleManager;

	@Inject
	private Executor executor;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;

	@Inject
	private AuthenticatorService authenticatorService;

	/**
	 * Bound to the main looper, so observer callbacks posted through it run on the UI thread
	 * whichever thread posts them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The constructor fills this with one StencilObservable for every Type value, so get(type) in
	 * registerObserver, unregisterObserver and notifyChangeData(Type) never returns null.
	 */
	private Map<Type, StencilObservable> observers = new HashMap<Type, StencilObservable>();

	/**
	 * Mixed map keyed by category id. reloadCategories seeds it with a "root" entry and the table
	 * rows, and reloadResources replaces entries with copies that carry resources. mixedTree is
	 * built from its values.
	 */
	private Map<String, Category> categories = new ConcurrentHashMap<String, Category>();
	private Map<String, Category> videoCategories = new ConcurrentHashMap<String, Category>();
	private Map<String, Category> documentCategories = new ConcurrentHashMap<String, Category>();
	/**
	 * Filled only through reloadResources, which clears it and adds only categories that received
	 * at least one asset. Being a TreeMap, its values come out sorted by id. createTempMap uses it
	 * for DOCUMENT_AND_VIDEO and FAVORITES.
	 */
	private Map<String, Category> documentVideoCategories = new TreeMap<String, Category>();

	/**
	 * Replaced with new trees at the end of each rebuild rather than changed in place.
	 * createTempTree hands callers copies of them.
	 */
	private CategoryTree mixedTree = new CategoryTree();
	private CategoryTree videoTree = new CategoryTree();
	private CategoryTree documentsTree = new CategoryTree();
	private List<Resource> allResources = new ArrayList<Resource>();
	/**
	 * Observers get each StatusFeed passed to receiveFeedUpdate.
	 */
	private StencilObservable observableFeeds = new StencilObservable();
	private StencilObservable observableDownloads = new StencilObservable();

	/**
	 * Overrides categories beacuse of they are modifying during generate the tree
	 */
	private Map<String, Category> oldDocumentVideoCategories;
	/**
	 * These snapshot fields are non-null only between the two synchronized blocks of
	 * reloadVideoDocuments. They are read under the same lock.
	 */
	private Map<String, Category> oldVideoCategories;
	private Map<String, Category> oldDocumentCategories;
	private CategoryTree oldMixedTree;
	private CategoryTree oldVideoTree;
	private CategoryTree oldDocumentsTree;
	private List<Resource> oldAllResources;

	/**
	 * Hashtable to store the downloading assets
	 */

	private Map<String, Asset> assets = new Hashtable<String, Asset>();

	/**
	 * Read once from string resources. prepare appends the suffix constants below to it to build
	 * the four feed names.
	 */
	private final String configFeedPrefix;
	/**
	 * Read from a boolean resource. When false, receiveOnDemandContent downloads nothing.
	 */
	private boolean autoAcceptOnDemand;

	/**
	 * Appended to configFeedPrefix. For example, a prefix "P" gives the category feed name
	 * "P_Category".
	 */
	private static final String SUFFIX_CATEGORY = "_Category";
	private static final String SUFFIX_DOCUMENTS = "_ContentDocs";
	private static final String SUFFIX_VIDEOS = "_ContentVideos";
	private static final String SUFFIX_VIDEO_STREAMS = "_VideoStreams";
	private static final String THUMBNAIL = "Thumbnail";
	/**
	 * Set in prepare from the feed names through FeedUtil.name2Id. They stay null until prepare
	 * runs.
	 */
	public String resourcesDocumentFeedId;
	public String resourcesVideoFeedId;
	public String resourcesVideoStreamFeedId;
	private String resourcesDocumentFeedName;
	private String resourcesVideoFeedName;
	private String resourcesVideoStreamFeedName;
	private String resourcesCategoryFeedId;
	private String resourcesCategoryFeedName;
	private static final String THUMBNAIL_CATEGORY_ID = "ContentCategories_1";
	/**
	 * Only one receiver is held. Registering another replaces it.
	 */
	private ResultReceiver mResultReceiver;

	/**
	 * Static, so it is shared by every instance. It guards the old* snapshot fields and the reads
	 * in getCategories, getCategory, getResources and createTempTree.
	 */
	private static final Object lock = new Object();
	/**
	 * Static flag. A TreeBuilderTask sets it before rebuilding and clears it in onPostExecute, and
	 * notifyLogin also clears it. While it is true, a new task returns FALSE and rebuilds nothing.
	 */
	private static boolean isLoading = false;

	// THIS CHAR IS USE TO DETECT A THUMBNAIL JUST ADDIND IT IN THE START OF A
	// THUMBNAILS NAME
	private static final String THUMBNAIL_PREFIX = "--T--";
	/**
	 * Set by notifyLogin, or fetched lazily by hasUnreaded. While it is null, the count methods
	 * return 0 and read state is looked up with a null subscriber.
	 */
	private String subscriberId;

	@Inject
	public ResourcesServiceImpl(DirectorService _director, Application application) {
		// Priority 1 is handed to the Module base class.
		super(PRIORITY);
		// Registers with the director from inside the constructor. With Guice field injection, the
		// @Inject fields are still null at this point, so only the constructor arguments are used
		// here.
		_director.addModule(this);
		configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		autoAcceptOnDemand = application.getResources().getBoolean(R.bool.AUTOACCEPT_ONDEMAND);
		// Ensures every Type has an observable before any observer registers.
		for (Type type : Type.values()) {
			observers.put(type, new StencilObservable());
		}
	}

	@Override
	public void prepare() {
		// Both module managers are registered with the library before their services are asked
		// for, and the same ResourcesListener instance is attached to the lite-content service and
		// the virtual-tables service.
		mobileLibraryManager.registerModule(liteContentMModuleManager);
		mobileLibraryManager.registerModule(virtualTablesModuleManager);
		ResourcesListener resourcesListener = new ResourcesListener(this);
		liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(resourcesListener);
		virtualTablesModuleManager.getVirtualTablesService().registerVitualTablesListener(resourcesListener);
		// Each feed name is the prefix plus its suffix, and each id is derived from that name. The
		// callbacks below match incoming feeds against these ids.
		resourcesCategoryFeedName = configFeedPrefix + SUFFIX_CATEGORY;
		resourcesCategoryFeedId = FeedUtil.name2Id(resourcesCategoryFeedName);
		resourcesDocumentFeedName = configFeedPrefix + SUFFIX_DOCUMENTS;
		resourcesDocumentFeedId = FeedUtil.name2Id(resourcesDocumentFeedName);
		resourcesVideoFeedName = configFeedPrefix + SUFFIX_VIDEOS;
		resourcesVideoFeedId = FeedUtil.name2Id(resourcesVideoFeedName);
		resourcesVideoStreamFeedName = configFeedPrefix + SUFFIX_VIDEO_STREAMS;
		resourcesVideoStreamFeedId = FeedUtil.name2Id(resourcesVideoStreamFeedName);
	}

	/**
	 * Stores the subscriber, then checks the category feed against the subscribed table feeds and
	 * the three asset feeds against the subscribed asset feeds. For each one that is not
	 * subscribed, it queues a subscribe command. The category feed is subscribed with type "Table"
	 * and the asset feeds with type "Document". It ends by starting a reload.
	 */
	@Override
	public void notifyLogin(String _subscriberId) {
		subscriberId = _subscriberId;
		FeedVOList tableFeedSubscribedList;
		try {
			tableFeedSubscribedList = virtualTablesModuleManager.getVirtualTablesService().retrieveSubscribedTableFeeds();
		} catch (LeapException e) {
			tableFeedSubscribedList = new FeedVOList();
		}
		if (!FeedUtil.isFeedIdSubscribed(resourcesCategoryFeedId, tableFeedSubscribedList)) {
			// Only queued on the executor here, so the subscription may still be pending when the
			// reload below starts.
			subscribeToFeed(resourcesCategoryFeedId, "Table");
		}
		FeedVOList assetFeedSubcribedList;
		try {
			assetFeedSubcribedList = liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		} catch (LeapException e) {
			assetFeedSubcribedList = new FeedVOList();
		}
		if (!FeedUtil.isFeedIdSubscribed(resourcesDocumentFeedId, assetFeedSubcribedList)) {
			subscribeToFeed(resourcesDocumentFeedId, "Document");
		}
		if (!FeedUtil.isFeedIdSubscribed(resourcesVideoFeedId, assetFeedSubcribedList)) {
			subscribeToFeed(resourcesVideoFeedId, "Document");
		}
		if (!FeedUtil.isFeedIdSubscribed(resourcesVideoStreamFeedId, assetFeedSubcribedList)) {
			subscribeToFeed(resourcesVideoStreamFeedId, "Document");
		}
		// Clears a flag left set by an earlier task so the reload started next can rebuild.
		isLoading = false;
		notifyChangeData();
	}

	@Override
	public void executePoissonPill(String _subscriberId) {
		// Calls deleteByPoissonPill on the document, video and combined read tables for the given
		// subscriber.
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO = new ReadedDAOImpl(db);
		readedDAO.deleteByPoissonPill(ReadTableInfo.DOCUMENT, _subscriberId);
		readedDAO.deleteByPoissonPill(ReadTableInfo.VIDEO, _subscriberId);
		readedDAO.deleteByPoissonPill(ReadTableInfo.DOCUMENT_AND_VIDEO, _subscriberId);
	}

	private void subscribeToFeed(String feedId, String feedType) {
		FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
		// The command is handed to the executor rather than run on the calling thread.
		SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(feedServiceSync, feedId, feedType);
		executor.add(subscribeCmd);
	}

	@Override
	public void registerObserver(Type type, Observer observer) {
		// After adding the observer, it queues a NotifierCommand for this type so the current
		// count and unread state arrive without waiting for the next reload. Every observer of
		// that type receives it, not only the new one.
		observers.get(type).addObserver(observer);
		executor.add(new NotifierCommand(type));
	}

	@Override
	public void unregisterObserver(Type type, Observer observer) {
		observers.get(type).deleteObserver(observer);
	}

	@Override
	public void notifyChangeData() {
		// Only starts a background rebuild. Observers hear about it after the task finishes,
		// through onPostExecute.
		reloadResources();
	}

	/**
	 * setChanged is called in the posted task right before notifyObservers because, as with
	 * java.util.Observable, notifyObservers does nothing on an unchanged observable, and each
	 * delivery clears the flag. Delivery happens on the main looper. Every type
	 * except DOCUMENT is labelled "Video".
	 */
	void notifyChangeData(Type _type) {
		// The count and unread flag are computed here on the calling thread. Only the delivery is
		// deferred. When no subscriber is known, count gives 0.
		final StencilObservable observer = observers.get(_type);
		final String s = Type.DOCUMENT == _type ? "Document" : "Video";
		final ResourcesService.Notification notification = new ResourcesNotification(count(_type), hasUnreaded(_type), false, null, 0, s);
		handler.post(new Runnable() {

			@Override
			public void run() {
				observer.setChanged();
				observer.notifyObservers(notification);
			}
		});
	}

	/**
	 * Categories, resources and trees are all reloaded in the background task.
	 */
	private synchronized void reloadResources() {
		// Each call creates a new task. Because of isLoading, only one task rebuilds at a time;
		// the others return FALSE and queue no notifications.
		new TreeBuilderTask().execute();
	}

	/**
	 * Reloads the categories and rebuilds the mixed, video and document trees. The current maps,
	 * trees and resource list are first copied into the old* fields under the lock. While a rebuild
	 * runs, createTempMap, createTempTree and getResources serve those copies instead of the
	 * structures being cleared and refilled here. Nulling them at the end switches readers back to
	 * the rebuilt data.
	 */
	private void reloadVideoDocuments() {
		// The copies are taken under the lock so a reader never sees the snapshot fields
		// half-assigned.
		synchronized (lock) {
			oldDocumentVideoCategories = new TreeMap<String, Category>(categories);
			oldDocumentCategories = new TreeMap<String, Category>(documentCategories);
			oldVideoCategories = new TreeMap<String, Category>(videoCategories);
			oldMixedTree = new CategoryTree(mixedTree);
			oldVideoTree = new CategoryTree(videoTree);
			oldDocumentsTree = new CategoryTree(documentsTree);
			oldAllResources = Lists.newArrayList(allResources);
			// A new list is assigned so a list already handed out by getResources is not emptied
			// by the refill that follows.
			allResources = new ArrayList<Resource>();
		}
		// Categories are reloaded first because reloadResources looks each asset's category up in
		// the freshly seeded maps. A null feed id is passed to the assets DAO.
		reloadCategories();
		allResources.clear();
		reloadResources(null, Type.DOCUMENT_AND_VIDEO, documentVideoCategories);
		// The trees are built only after every resource has been attached to its category, so
		// their counts include the new assets.
		mixedTree = new CategoryTree(categories.values());
		videoTree = new CategoryTree(videoCategories.values());
		documentsTree = new CategoryTree(documentCategories.values());
		synchronized (lock) {
			// Nulling the snapshots under the lock switches createTempMap, createTempTree and
			// getResources back to the rebuilt structures.
			oldDocumentVideoCategories = null;
			oldVideoCategories = null;
			oldDocumentCategories = null;
			oldMixedTree = null;
			oldVideoTree = null;
			oldDocumentsTree = null;
			oldAllResources = null;
		}
	}

	/**
	 * Queries every category row, scans them in hierarchy order and returns the URL-decoded name
	 * of the first row whose Id matches. It returns "" when the query fails, the table is empty,
	 * or no row matches.
	 */
	@Override
	public String getCategoryName(String _categoryId) {
		String categoryName = "";
		TableVO table = null;
		try {
			String select = "Id,Name,Hierarchy";
			String from = resourcesCategoryFeedId;
			String where = null;
			String orderby = "Hierarchy ASC";
			table = virtualTablesModuleManager.getVirtualTablesService().queryTable(select, from, where, orderby);
		} catch (LeapException e) {
			LOG.error("Can't query categories", e);

		}
		if (table != null) {
			while (table.next()) {
				String id = table.getValue("Id").stringValue();
				if (id != null && id.equals(_categoryId)) {
					categoryName = URLDecoder.decode(table.getValue("Name").stringValue());
					break;
				}
			}
			// The table is closed whether or not a match was found.
			table.close();
		}
		return categoryName;
	}

	/**
	 * If the query fails, it returns before clearing, so the maps keep their previous contents.
	 * Otherwise it seeds a video root keyed by the video feed id, a documents root keyed by the
	 * document feed id and a mixed root keyed by "root". It then adds every row whose hierarchy is
	 * not "Thumbnail" (ignoring case).
	 */
	private void reloadCategories() {
		TableVO table;
		try {
			String select = "Id,Name,Hierarchy,SequenceRule";
			String from = resourcesCategoryFeedId;
			String where = null;
			String orderby = "Name ASC, SequenceRule ASC";
			table = virtualTablesModuleManager.getVirtualTablesService().queryTable(select, from, where, orderby);
		} catch (LeapException e) {
			LOG.error("Can't query categories", e);
			return;
		}
		categories.clear();
		videoCategories.clear();
		documentCategories.clear();
		Category tmpCategory = Category.create(resourcesVideoFeedId, "Videos", "root", "0");
		videoCategories.put(resourcesVideoFeedId, tmpCategory);

		tmpCategory = Category.create(resourcesDocumentFeedId, "Documents", "root", "0");
		documentCategories.put(resourcesDocumentFeedId, tmpCategory);

		tmpCategory = Category.create("root", "DocumentsVideos", "root", "0");
		categories.put("root", tmpCategory);

		while (table.next()) {
			String id = table.getValue("Id").stringValue();
			String name = URLDecoder.decode(table.getValue("Name").stringValue());
			String hierarchy = table.getValue("Hierarchy").stringValue();
			String sequenceRule = table.getValue("SequenceRule").stringValue();

			// AVOID TO ADD THUMBNAIL CATEGORY
			if (!hierarchy.equalsIgnoreCase(THUMBNAIL)) {

				// A separate Category is created for each map, so resources added to one map's
				// entry do not show up in the others. The hierarchy is prefixed, so "Sales.Q1"
				// becomes "root.Sales.Q1".
				categories.put(id, Category.create(id, name, "root." + hierarchy, sequenceRule));
				documentCategories.put(id, Category.create(id, name, "root." + hierarchy, sequenceRule));
				videoCategories.put(id, Category.create(id, name, "root." + hierarchy, sequenceRule));
			}
		}
		table.close();
	}

	@Override
	public String getCategoryNameByHierarchy(Type _type, String _hierarchyName) {
		Category category = getCategoryByHierarchy(_type, _hierarchyName);
		// Returns "" when no category matches.
		return category != null ? category.getName() : "";
	}

	@Override
	public Category getCategoryByHierarchy(Type _type, String _hierarchyName) {
		// Searches a copy of the tree for the type. For every type except DOCUMENT_AND_VIDEO, a
		// name that does not contain "root." anywhere gets it prepended, so "Sales" becomes
		// "root.Sales". The lookup passes find a probe whose id, name and hierarchy are all that
		// string.
		MutableTree<Category> localTree = createTempTree(_type);
		if (_type != Type.DOCUMENT_AND_VIDEO) {
			if (!_hierarchyName.contains("root.")) {
				_hierarchyName = "root." + _hierarchyName;
			}
		}
		return localTree.find(Category.create(_hierarchyName, _hierarchyName, _hierarchyName, "0"));
	}

	@Override
	public List<ResourceTreeItem> getChildren(Type _type, Category _paretCategory) {
		// A FAVORITES listing starts a background reload, but the items returned here come from
		// the data that is current now, not from that reload.
		if (_type == Type.FAVORITES) {
			reloadResources();
		}
		List<ResourceTreeItem> values = new ArrayList<ResourceTreeItem>();

		CategoryTree localTree = createTempTree(_type);
		// When the tree holds a matching category, its instance replaces the argument so its
		// resources and children are used. A null parent with no match yields an empty list.
		Category localCat = localTree.find(_paretCategory);
		if (localCat != null)
			_paretCategory = localCat;
		if (_paretCategory != null) {
			// The parent's own resources are added first, then the child categories. The sort
			// below then moves the categories ahead.
			fillResources(values, _paretCategory, _type);
			fillCategory(localTree, _paretCategory, values, _type);
		}

		// sort categories by hierarchy and place them before resources
		Collections.sort(values, new Comparator<ResourceTreeItem>() {
			@Override
			public int compare(ResourceTreeItem lhs, ResourceTreeItem rhs) {
				int to = 0;
				if (lhs != null && lhs.category != null) {
					if (rhs != null && rhs.category != null) {
						try {
							to = lhs.category.getHierarchy().compareTo(rhs.category.getHierarchy());
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else
						to = -1;

				} else {
					// A resource on the left and a category on the right gives 1, so the category
					// sorts first. Two resources give 0.
					to = (rhs != null && rhs.category != null) ? 1 : 0;
				}
				return to;
			}
		});

		return values;
	}

	private void fillCategory(CategoryTree _localTree, Category _parentCategory, List<ResourceTreeItem> _values, Type _type) {
		// A child counts only if the tree reports resources under it. It is marked read when
		// count(type, hierarchy) finds nothing unread, which includes every child when no
		// subscriber is known.
		for (Category category : _localTree.getChildren(_parentCategory)) {
			int count = _localTree.resourcesCount(category.getHierarchy(), category.getId());
			int unreaded = count(_type, category.getHierarchy());
			category.setReaded(unreaded == 0);
			// For FAVORITES, a child with resources does not appear as an item itself; its
			// favourite resources are added directly to the list.
			if (_type == Type.FAVORITES && count > 0) {
				fillResources(_values, category, _type);
			} else if (category.type == null || category.type == _type) {
				if (count > 0) {
					category.type = _type;
					ResourceTreeItem currentItem = new ResourceTreeItem();
					currentItem.category = category.clone();
					currentItem.type = ItemType.ITEM_CATEGORY;
					_values.add(currentItem);
				}
			}
		}
	}

	private void fillResources(List<ResourceTreeItem> _values, Category parentCategory, Type _type) {
		ResourceTreeItem currentItem;
		for (Resource resource : parentCategory.getResources()) {
			// Every type except FAVORITES adds all resources. FAVORITES keeps only resources whose
			// content is non-null and marked favourite.
			if (_type != Type.FAVORITES || (resource.getContent() != null && resource.getContent().isFavorite)) {
				currentItem = new ResourceTreeItem();
				currentItem.resource = resource;
				currentItem.type = ItemType.ITEM_RESOURCE;
				_values.add(currentItem);
			}
		}
	}

	private Map<String, Category> createTempMap(Type _type) {
		// Returns the live map or snapshot itself, not a copy. Callers that iterate it do so under
		// the lock. Any type other than the four handled here throws a RuntimeException.
		Map<String, Category> categories;
		if (_type == Type.DOCUMENT) {
			if (oldDocumentCategories != null) {
				categories = oldDocumentCategories;
			} else {
				categories = documentCategories;
			}
		} else if (_type == Type.VIDEO) {
			if (oldVideoCategories != null) {
				categories = oldVideoCategories;
			} else {
				categories = videoCategories;
			}
		} else if (_type == Type.DOCUMENT_AND_VIDEO || _type == Type.FAVORITES) {
			if (oldDocumentVideoCategories != null) {
				categories = oldDocumentVideoCategories;
			} else {
				categories = documentVideoCategories;
			}
		} else {
			throw new RuntimeException("Unknown type '" + _type + "'");
		}
		return categories;
	}

	@Override
	public List<Category> getCategories(Type type) {
		List<Category> categories;
		List<Category> categoriesResult = new ArrayList<Category>();
		synchronized (lock) {
			// Copies the values under the lock, then keeps only the categories that the tree for
			// this type reports as having resources.
			categories = new ArrayList<Category>(createTempMap(type).values());
			CategoryTree localTree = createTempTree(type);
			for (Category category : categories) {
				if (localTree.resourcesCount(category.getHierarchy(), category.getId()) > 0) {
					categoriesResult.add(category);
				}
			}
			return categoriesResult;
		}
	}

	@Override
	public List<Category> getCategories(Type type, String parentCategory) {
		List<Category> categories;
		List<Category> categoriesResult = new ArrayList<Category>();
		synchronized (lock) {
			// Same filter as getCategories(Type), plus the parent check in isParentCategory.
			categories = new ArrayList<Category>(createTempMap(type).values());
			CategoryTree localTree = createTempTree(type);
			for (Category category : categories) {
				if (localTree.resourcesCount(category.getHierarchy(), category.getId()) > 0 && isParentCategory(category.getHierarchy(), parentCategory)) {
					categoriesResult.add(category);
				}
			}
			return categoriesResult;
		}
	}

	/**
	 * Compares only the first dot-separated segment after any leading "root" segments of the
	 * hierarchy with the parent. Example:
	 * "Sales.Q1" matches parent "Sales". A null parent or "root" accepts every category.
	 */
	private boolean isParentCategory(String category, String parentCategory) {
		boolean is = true;
		if (parentCategory != null && !parentCategory.equals("root")) {
			String[] parts = category.split("\\.");
			int i = 0;
			// The loop stops at the last part, so parts[i] always exists. For example,
			// "root.root.Sales.Q1" skips two "root" parts and compares "Sales", while "root" alone
			// compares "root" itself.
			while (i < parts.length - 1 && parts[i].equals("root")) {
				i++;
			}
			return parts[i].equals(parentCategory);
		}
		return is;
	}

	@Override
	public Category getCategory(Type type, String categoryId) {
		synchronized (lock) {
			Map<String, Category> categories = createTempMap(type);
			// Returns null when the id is absent from the map for the type.
			return categories.get(categoryId);
		}
	}

	private void reloadResources(String feedId, Type _type, Map<String, Category> _resourceCategory) {
		// Clears the target map, then filters the assets by the account's stored clearances,
		// narrowed by the CAMPAIGN_HOME preference. Each kept asset is attached to a copy of its
		// category, and that copy goes into the target map and the mixed map. Video, video-stream
		// and document assets are also added to the per-type maps.
		_resourceCategory.clear();
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO = new ReadedDAOImpl(db);
		AssetsDAO assetsDAO = new AssetsDAOImp(db);
		SettingsDAO settingDAO = new SettingsDAOImp(db);
		String accountClearances = settingDAO.getValue("clearances");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String clearanceFilter = prefs.getString("CAMPAIGN_HOME", "");
		accountClearances = updateClearances(accountClearances, clearanceFilter);
		List<Asset> assets = assetsDAO.getAssetsList(feedId, accountClearances);
		for (Asset asset : assets) {
			// Thumbnails are skipped, except for video-stream assets, which are kept even with the
			// thumbnail prefix.
			if (isVideoStreamFeed(asset.feedId) || !isThumbnail(asset.assetId)) {
				String categoryId = asset.category;
				// Assets whose category is null or the literal string "null" are dropped.
				if (categoryId != null && !categoryId.equals("null")) {
					Category category;
					Category tmpCategory;

					category = _resourceCategory.get(categoryId);
					if (category == null) {

						// A category missing from the target map is looked up in the mixed map
						// that reloadCategories seeded.
						tmpCategory = categories.get(categoryId);
						// in edge cases when a categoryID doesn't exists.
						if (tmpCategory == null) {
							// For an id missing from the category table, the name is built from
							// custom1 with its first five characters removed, so custom1 needs at
							// least five characters here. The hierarchy is set to the id itself.
							tmpCategory = Category.create(categoryId, asset.custom1.substring(5), categoryId, "0");
						}
						category = new Category(tmpCategory);
						if (isVideoStreamFeed(asset.feedId) || !isThumbnail(asset.assetId, category.getHierarchy())) {
							_resourceCategory.put(categoryId, category);
							// Putting the copy into the mixed map replaces the plain entry, so
							// mixedTree is built from categories that hold resources. Categories
							// with a Thumbnail hierarchy are left out of both maps.
							categories.put(categoryId, category);
						}
					}

					// Read state always comes from the combined DOCUMENT_AND_VIDEO table, the same
					// table setAsReaded writes.
					boolean isReaded = readedDAO.isReaded(ReadTableInfo.DOCUMENT_AND_VIDEO, asset.assetId, subscriberId);
					// Assets from the document feed become DOCUMENT. Assets from every other feed,
					// video streams included, become VIDEO.
					Resource resource = Resource.create(asset.feedId.equals(resourcesDocumentFeedId) ? Type.DOCUMENT : Type.VIDEO, asset, isReaded, category.getName());

					category.add(resource);
					// Only associated resources whose custom3 is longer than four characters, and
					// that are not thumbnails, go into the flat list returned by getResources.
					if (resource.isAssociated() && resource.getContent().custom3.length() > 4 && !isThumbnail(asset.assetId, category.getHierarchy())) {
						allResources.add(resource);
					}

					Category videoCategory;
					if (asset.feedId.equals(resourcesVideoFeedId) && !isThumbnail(asset.assetId, category.getHierarchy())) {
						videoCategory = videoCategories.get(categoryId);
						if (videoCategory == null) {
							// An id missing from the video map gets "root." prepended to the
							// category's hierarchy. For example, a fallback category "C9" ends up
							// with the hierarchy "root.C9".
							videoCategory = Category.create(categoryId, category.getName(), "root." + category.getHierarchy(), category.getSequenceRule());
						}
						videoCategory.add(resource);
						videoCategories.put(categoryId, videoCategory);
					}

					// Video-stream assets go into the video map without the thumbnail checks
					// applied to the video feed above.
					if (asset.feedId.equals(resourcesVideoStreamFeedId)) {
						videoCategory = videoCategories.get(categoryId);
						if (videoCategory == null) {
							videoCategory = Category.create(categoryId, category.getName(), "root." + category.getHierarchy(), category.getSequenceRule());
						}
						videoCategory.add(resource);
						videoCategories.put(categoryId, videoCategory);
					}

					// The document map gets only non-thumbnail assets from the document feed.
					// Missing entries are created the same way as in the video map.
					if (asset.feedId.equals(resourcesDocumentFeedId) && !isThumbnail(asset.assetId, category.getHierarchy())) {
						videoCategory = documentCategories.get(categoryId);
						if (videoCategory == null) {
							videoCategory = Category.create(categoryId, category.getName(), "root." + category.getHierarchy(), category.getSequenceRule());
						}
						videoCategory.add(resource);
						documentCategories.put(categoryId, videoCategory);
					}
				}
			}
		}
	}

	private String updateClearances(String _accountClearances, String clearanceFilter) {

		// An empty filter leaves the clearances unchanged. Otherwise it keeps the ';'-separated
		// entries that contain "Public" or the filter. For example, "Public;TeamA;TeamB" with the
		// filter "TeamA" gives "Public;TeamA;". If nothing matches, the result is "", and the
		// stored clearances must be non-null when a filter is set.
		if (!clearanceFilter.isEmpty()) {
			String newClearances = "";
			String[] clearances = _accountClearances.split(";");
			for (String clearance : clearances) {
				if (clearance.contains("Public") || clearance.contains(clearanceFilter)) {
					newClearances += clearance + ";";
				}
			}
			_accountClearances = newClearances;
		}
		return _accountClearances;
	}

	boolean isThumbnail(String _assetID, String _categoryID) {
		// Callers pass a category hierarchy as the second argument. Either the asset prefix or a
		// hierarchy equal to "Thumbnail", ignoring case, counts as a thumbnail.
		return _assetID.startsWith(THUMBNAIL_PREFIX) || _categoryID.equalsIgnoreCase(THUMBNAIL);
	}

	boolean isThumbnail(String _assetID) {
		return _assetID.startsWith(THUMBNAIL_PREFIX);
	}

	@Override
	public void setAsReaded(Type _type, String resourceId) {
		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAO readedDAO = new ReadedDAOImpl(db);
		// Every type records into the combined read table. The full reload that follows makes the
		// counts and the read flags on categories reflect the change.
		readedDAO.markAsReaded(ReadTableInfo.DOCUMENT_AND_VIDEO, resourceId, subscriberId);
		notifyChangeData();
	}

	@Override
	public boolean hasUnreaded(Type type) {
		// Without a known subscriber, the id is fetched from the current profile. On failure it
		// stays null and the tree is still counted.
		if (subscriberId == null) {
			try {
				subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		CategoryTree localTree = createTempTree(type);
		return localTree.count() > 0;
	}

	@Override
	public boolean hasUnreaded(Type type, String node) {
		if (subscriberId == null) {
			try {
				subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		CategoryTree localTree = createTempTree(type);
		// True when the tree reports at least one unread item under the given node.
		return localTree.countNotReaded(node) > 0;
	}

	@Override
	public int count(Type type) {
		// Returns 0 until a subscriber is known, even if the tree holds resources.
		if (subscriberId == null) {
			return 0;
		}
		CategoryTree localTree = createTempTree(type);
		return localTree.count();
	}

	@Override
	public int count(Type type, String node) {
		if (subscriberId == null) {
			return 0;
		}
		CategoryTree localTree = createTempTree(type);
		// Counts only unread items under the node, whereas countAll below counts every item.
		return localTree.countNotReaded(node);
	}

	@Override
	public int countAll(Type type, String node) {
		if (subscriberId == null) {
			return 0;
		}
		CategoryTree localTree = createTempTree(type);
		return localTree.countAll(node);
	}

	/**
	 * Works under the lock on the snapshot while one exists, otherwise on the live tree, and
	 * returns a new CategoryTree built from it so the caller can walk it while a rebuild reassigns
	 * the fields. VIDEO maps to the video tree, DOCUMENT to the documents tree, and every other
	 * type to the mixed tree.
	 */
	private CategoryTree createTempTree(Type type) {
		CategoryTree localTree;
		synchronized (lock) {
			if (type == Type.VIDEO) {
				if (oldVideoTree != null) {
					localTree = new CategoryTree(oldVideoTree);
				} else {
					localTree = new CategoryTree(videoTree);
				}
			} else if (type == Type.DOCUMENT) {
				if (oldDocumentsTree != null) {
					localTree = new CategoryTree(oldDocumentsTree);
				} else {
					localTree = new CategoryTree(documentsTree);
				}
			} else {
				if (oldMixedTree != null) {
					localTree = new CategoryTree(oldMixedTree);
				} else {
					localTree = new CategoryTree(mixedTree);
				}
			}
		}
		return localTree;
	}

	// ///////////////////////////////////////////////
	// CALLBACK METHODS
	// ///////////////////////////////////////////////
	private boolean isCategoryFeed(String _feedId) {
		// Compares against a field set in prepare; before then the field is null and the equals
		// call throws.
		return resourcesCategoryFeedId.equals(_feedId);
	}

	private boolean isDocumentFeed(String _feedId) {
		return resourcesDocumentFeedId.equals(_feedId);
	}

	private boolean isVideoFeed(String _feedId) {
		return resourcesVideoFeedId.equals(_feedId);
	}

	private boolean isVideoStreamFeed(String _feedId) {
		return resourcesVideoStreamFeedId.equals(_feedId);
	}

	void receiveChangeTable(FeedEntryVTablesVO _feedEntryVTablesVO, FeedVO _feedVO) {
		// Only changes to the category feed trigger a reload. The entry contents are not used.
		if (isCategoryFeed(_feedVO.getIdFeed())) {
			notifyChangeData();
		}
	}

	void receiveChangeAsset(FeedEntryLiteContentMVO _feedEntry) {
		// Both handlers receive every entry and each one checks the feed id itself.
		receiveChangeAssetDocument(_feedEntry);
		receiveChangeAssetVideo(_feedEntry);
	}

	private void receiveChangeAssetDocument(FeedEntryLiteContentMVO _feedEntry) {
		AssetContentVO asset = _feedEntry.getDocumentContent();
		// Acts only on non-thumbnail assets from the document feed. The action codes 0 to 3 select
		// insert, update, delete and metadata update of the asset row.
		if (isDocumentFeed(_feedEntry.getFeedId()) && !isThumbnail(asset.getAssetId())) {

			FeedEntryVO feedEntryVO = getFeedEntryVO(_feedEntry);
			ContentValues values;
			StencilContentUri uri = new StencilContentUri(context);
			int action = asset.getAction();

			switch (action) {
			case 0: // insert
				values = FeedUtil.loadAsset(_feedEntry, action);
				context.getContentResolver().insert(uri.getAssetUri(), values);
				break;

			case 1: // update data
				values = FeedUtil.loadAsset(_feedEntry, action);
				// Rows are matched on both feed id and asset id.
				String whereUpdate = "feedid=? AND assetid=?";
				String[] argsUpdate = new String[] { feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
				context.getContentResolver().update(uri.getAssetUri(), values, whereUpdate, argsUpdate);
				break;

			case 2: // delete
				String whereDelete = "feedid=? AND assetid=?";
				String[] argsDelete = new String[] { feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
				context.getContentResolver().delete(uri.getAssetUri(), whereDelete, argsDelete);
				SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
				ReadedDAO readedDAO = new ReadedDAOImpl(db);
				// A deleted document also loses its read mark in the document read table.
				readedDAO.removeEntity(ReadTableInfo.DOCUMENT, asset.getAssetId());
				break;

			case 3: // update metadata
				values = FeedUtil.loadAsset(_feedEntry, action);
				String whereMetadata = "feedid=? AND assetid=?";
				String[] argsMetadata = new String[] { feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
				context.getContentResolver().update(uri.getAssetUri(), values, whereMetadata, argsMetadata);
				break;

			default:
				break;
			}

			// Reloads after every action, including unknown codes that change nothing.
			notifyChangeData();
		}
	}

	private void receiveChangeAssetVideo(FeedEntryLiteContentMVO _feedEntry) {
		AssetContentVO asset = _feedEntry.getDocumentContent();
		// Because && binds tighter than ||, video-stream entries are handled even when their asset
		// id has the thumbnail prefix, while plain video entries must not be thumbnails.
		if ((isVideoFeed(_feedEntry.getFeedId())) && !isThumbnail(asset.getAssetId()) || isVideoStreamFeed(_feedEntry.getFeedId())) {

			FeedEntryVO feedEntryVO = getFeedEntryVO(_feedEntry);
			ContentValues values;
			StencilContentUri uri = new StencilContentUri(context);
			int action = asset.getAction();

			switch (action) {
			case 0: // insert
				values = FeedUtil.loadAsset(_feedEntry, action);
				try {
					context.getContentResolver().insert(uri.getAssetUri(), values);
				} catch (Exception e) {
					String whereDelete = "feedid=? AND assetid=?";
					String[] argsDelete = new String[] { feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
					context.getContentResolver().delete(uri.getAssetUri(), whereDelete, argsDelete);
					context.getContentResolver().insert(uri.getAssetUri(), values);
				}
				notifyChangeData();
				break;

			case 1: // update data
				values = FeedUtil.loadAsset(_feedEntry, action);
				String whereUpdate = "feedid=? AND assetid=?";
				String[] argsUpdate = new String[] { feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
				context.getContentResolver().update(uri.getAssetUri(), values, whereUpdate, argsUpdate);
				// Unlike the other actions here, a data update does not start a reload.
				break;

			case 2: // delete
				String whereDelete = "feedid=? AND assetid=?";
				String[] argsDelete = new String[] { feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
				context.getContentResolver().delete(uri.getAssetUri(), whereDelete, argsDelete);
				SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
				ReadedDAO readedDAO = new ReadedDAOImpl(db);
				// Deleted videos lose their read mark in the video read table.
				readedDAO.removeEntity(ReadTableInfo.VIDEO, asset.getAssetId());
				notifyChangeData();
				break;

			case 3: // update metadata
				values = FeedUtil.loadAsset(_feedEntry, action);
				String whereMetadata = "feedid=? AND assetid=?";
				String[] argsMetadata = new String[] { feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId() };
				context.getContentResolver().update(uri.getAssetUri(), values, whereMetadata, argsMetadata);
				notifyChangeData();
				break;

			default:
				break;
			}
		}
	}

	public void receiveOnDemandContent(FeedVO feedVO) {
		String feedId = feedVO.getIdFeed();
		// only the resource feeds are activated
		if ((isDocumentFeed(feedId) || isVideoFeed(feedId) || isCategoryFeed(feedId))) {
			if (autoAcceptOnDemand) {
				FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
				LOG.debug("Activation to feed '{}' successful", feedId);
				try {
					// A failed download is logged and not rethrown.
					feedServiceSync.downloadOnDemandFeed(feedId, true, feedVO.getType());
				} catch (LeapException e) {
					LOG.error("Activation to feed '" + feedId + "' failed", e);
				}
			}
		}
	}

	private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO feedEntry) {
		// Builds a FeedEntryVO from the entry's id, feed id and content. Callers use it for the
		// feed and asset ids in their where arguments.
		FeedEntryVO feedEntryVO = new FeedEntryVO();
		feedEntryVO.setIdFeedEntry(feedEntry.getIdFeedEntry());
		feedEntryVO.setFeedId(feedEntry.getFeedId());
		feedEntryVO.setAssetContent(feedEntry.getDocumentContent());
		return feedEntryVO;
	}

	/**
	 * During a rebuild this returns the snapshot, because allResources is being refilled.
	 */
	@Override
	public List<Resource> getResources() {
		synchronized (lock) {
			// Returns the list itself, not a copy, so the caller sees whichever list the next
			// rebuild leaves in place.
			return oldAllResources == null ? allResources : oldAllResources;
		}
	}

	public void receiveFeedUpdate(final StatusFeed statusFeed) {
		// Hands the StatusFeed unchanged to every feeds observer on the main thread.
		handler.post(new Runnable() {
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
	public void registerDownloadsObserver(Observer observer) {
		observableDownloads.addObserver(observer);
	}

	@Override
	public void unregisterDownloadsObserver(Observer observer) {
		observableDownloads.deleteObserver(observer);
	}

	public void receiveDownload(float aDownloadProgress, AssetContentVO assetVO, FeedVO feedVO, int speed) {
		// When the authenticator disables downloads, the call does nothing: no unpacking and no
		// progress.
		boolean delincuent = authenticatorService.isDisableDownload();
		if (!delincuent) {
			String feedId = feedVO.getIdFeed();
			// Accepts the four resource feeds, plus thumbnail assets from any feed.
			if (isDocumentFeed(feedId) || isVideoFeed(feedId) || isVideoStreamFeed(feedId) || isCategoryFeed(feedId) || isThumbnail(assetVO.getAssetId())) {

				String downloadingName = assetVO.getAssetId();
				boolean isDocument = isDocumentFeed(feedVO.getIdFeed());
				boolean isVideo = isVideoFeed(feedVO.getIdFeed());
				boolean isThumbnail = isThumbnail(assetVO.getAssetId());
				String type = "";
				// Thumbnail wins over document and video. Video-stream and category assets get the
				// label "".
				if (isThumbnail) {
					type = "THUMBNAIL";
				} else if (isDocument) {
					type = "DOCUMENT";
				} else if (isVideo) {
					type = "VIDEO";
				}

				String contPath = assetVO.getContentPath();
				// Unpacks only when progress is exactly 1 and the path ends in ".ziplf". For
				// example, progress 0.5 unpacks nothing. Unpacking happens whether or not a
				// receiver is registered.
				if (aDownloadProgress == 1 && contPath.endsWith(".ziplf")) {
					PackUtils.unpackFile(contPath);
				}

				// Count 0 and unread false, because this notification carries only the asset id,
				// progress and label.
				ResourcesNotification notification = new ResourcesNotification(0, false, false, downloadingName, aDownloadProgress, type);
				// With no receiver registered, the progress update is dropped.
				if (mResultReceiver != null) {
					Bundle resultData = new Bundle();
					resultData.putSerializable("progress", notification);
					resultData.putSerializable("speed", speed);
					mResultReceiver.send(UPDATE_PROGRESS, resultData);
				}
			}
		}
	}

	@Override
	public void registerResultReceiver(ResultReceiver resultReceiver) {
		mResultReceiver = resultReceiver;
	}

	@Override
	public void unRegisterResultReceiver(ResultReceiver resultReceiver) {
		// Clears the receiver whatever argument is passed.
		mResultReceiver = null;
	}

	@Override
	public ResultReceiver getResoultReceiverRegistered() {
		return mResultReceiver;
	}

	@Override
	public void addDownloadingAsset(Asset _asset) {
		// Keyed by assetId. Hashtable rejects null keys, so the id must be non-null.
		assets.put(_asset.assetId, _asset);
	}

	@Override
	public void removeDownloadingAsset(Asset _asset) {
		assets.remove(_asset.assetId);
	}

	@Override
	public boolean isDownlading(Asset _asset) {
		return assets.containsKey(_asset.assetId);
	}

	@Override
	public void notifyReconcileFinished() {
		// Reconciliation is handled like any other data change: a background rebuild.
		reloadResources();
	}

	/**
	 * Notifies observers of a single type when constructed with one, and of every Type when
	 * constructed without arguments.
	 */
	private class NotifierCommand implements Command {

		private Type mType;

		NotifierCommand(Type _type) {
			mType = _type;
		}

		public NotifierCommand() {

		}

		@Override
		public void execute() {
			if (mType != null) {
				notifyChangeData(mType);
			} else {
				for (Type type : Type.values()) {
					notifyChangeData(type);
				}
			}
		}

	}

	/**
	 * doInBackground runs on a worker thread and onPostExecute on the main thread. Only a task
	 * that actually rebuilt queues the notification for all types and clears isLoading, so a
	 * skipped task leaves the running task's flag alone.
	 */
	private class TreeBuilderTask extends AsyncTask<Void, Type, Boolean> {

		@Override
		protected Boolean doInBackground(Void... datas) {
			if (isLoading) {
				return Boolean.FALSE;
			}
			isLoading = true;
			reloadVideoDocuments();
			return Boolean.TRUE;
		}

		@Override
		protected void onProgressUpdate(Type... types) {
			// Queues a notification for the first type passed to publishProgress.
			executor.add(new NotifierCommand(types[0]));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				executor.add(new NotifierCommand());
				isLoading = false;
			}
		}

	}
}
