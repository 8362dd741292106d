/*
 * Subscribes, after login, to three feeds whose names come from a configured prefix: a settings
 * table, a brand document feed and a rewards table. It reloads settings and rewards from the
 * virtual tables into in-memory lists and tells observers on the main thread. prepare() registers
 * one CommonsListener that sends table and asset events back here. Brand asset changes go to the
 * asset content provider, and finished brand downloads either fill the variant tables from JSON or
 * unpack a pack before feed observers are told. Lookups for login icons, backgrounds, terms and
 * images match the part of an asset's custom1 after its first colon, and prepare() must run first
 * because it sets the feed ids.
 */
package com.nordenia.stencil.lib.core.commons;

import android.app.Application;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.api.vo.TableVO;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.entity.Reward;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.database.AssetsDAOImp;
import com.nordenia.stencil.lib.core.database.AttributeTypesDAOImpl;
import com.nordenia.stencil.lib.core.database.AttributeValuesDAOImpl;
import com.nordenia.stencil.lib.core.database.PriceProductRelationsDAOImpl;
import com.nordenia.stencil.lib.core.database.ReadTableInfo;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.database.VariantDAOImpl;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.core.utils.PackUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.variants.model.Variant;
import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeType;
import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeValue;
import com.nordenia.stencil.lib.ui.variants.model.VariantPriceProductRelation;
import com.nordenia.stencil.lib.ui.variants.model.Variants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a director module with priority 1; the constructor adds itself to the director, which is
 * expected to call prepare() and the login and feed callbacks.
 */
class CommonsServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements CommonsService {
	
	private static final Logger LOG = LoggerFactory.getLogger(CommonsServiceImpl.class);
	
	/**
	 * Each suffix is added to configFeedPrefix to build a feed name; with a prefix "P", the
	 * settings feed name is "P_Settings" and its id comes from FeedUtil.name2Id.
	 */
	private static final String SUFFIX_BRAND = "_Brand";
	private static final String SUFFIX_SETTINGS = "_Settings";
	private static final String SUFFIX_REWARDS = "_PPRewards";
	private static final String SUFFIX_CONTENT = "_Content";

	/**
	 * Background asset names must start with "login_background", and login icons with "login_";
	 * both also carry one of the density suffixes below.
	 */
	private static final String PREFIX_LOGIN = "login_";
	private static final String PREFIX_BACKGROUND = PREFIX_LOGIN + "background";
	private static final String SUFFIX_ICON_MDPI = "_mdpi";
	private static final String SUFFIX_ICON_HDPI = "_hdpi";
	private static final String SUFFIX_ICON_XHDPI = "_xhdpi";
	private static final String SUFFIX_ICON_XXHDPI = "_xxhdpi";
  /**
   * Landscape variants used only for background lookup when the isTablet resource is true, e.g.
   * "_land_xhdpi".
   */
  private static final String SUFFIX_ICON_LAND_MDPI = "_land" + SUFFIX_ICON_MDPI;
  private static final String SUFFIX_ICON_LAND_HDPI = "_land" + SUFFIX_ICON_HDPI;
  private static final String SUFFIX_ICON_LAND_XHDPI = "_land" + SUFFIX_ICON_XHDPI;
  private static final String SUFFIX_ICON_LAND_XXHDPI = "_land" + SUFFIX_ICON_XXHDPI;

	/**
	 * Compared exactly against the part of custom1 after its first colon.
	 */
	private static final String ENROLL_TERMS_CONDITIONS_ES = "enroll_terms_conditions_es.html";
	private static final String ENROLL_TERMS_CONDITIONS_EN = "enroll_terms_conditions_en.html";

	private static final int PRIORITY = 1;

	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private LiteContentMModuleManager liteContentMModuleManager;
	@Inject
	private ClickthroughModuleManager clickthroughModuleManager;
	@Inject
	private VirtualTablesModuleManager virtualTablesModuleManager;
	@Inject
	private FeedingModuleManager feedingModuleManager;

	/**
	 * Read once from the FEED_PREFIX string resource; the feed names and ids are built from it.
	 */
	private final String configFeedPrefix;

	/**
	 * Null until prepare() runs; the isSettingsFeed, isRewardsFeed and isBrandFeed checks call
	 * equals on these fields, so events must not arrive before prepare().
	 */
	private String commonsSettingsFeedId;
	private String commonsBrandFeedId;
	private String commonsRewardsFeedId;
	private String commonsSettingsFeedName;
	private String commonsBrandFeedName;
	private String commonsRewardsFeedName;

	/**
	 * Bound to the main looper, so every observer notification posted through it runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Observers of settings and rewards data; the feed-level events (downloads, reconcile end,
	 * pending counts) go through observableFeeds instead.
	 */
	private StencilObservable observable = new StencilObservable();
	/**
	 * Settings is a synchronized list, while rewards is a plain list; both are rebuilt only from
	 * code that holds this object's monitor.
	 */
	private List<Setting> settings = Collections.synchronizedList(new ArrayList<Setting>());
	private List<Reward> rewards = new ArrayList<>();

	private StencilObservable observableFeeds = new StencilObservable();
	/**
	 * Set by notifyReconcileStarted and consumed by the next notifyLogin, which clears the read
	 * records and resets it.
	 */
	private boolean reconcileActive = false;
	/**
	 * Kept from the last notifyLogin so clearToRecolcile can remove that subscriber's read
	 * records.
	 */
	private String subscriberId;

	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;
	@Inject
	private AuthenticatorService mAuthenticatorService;
	@Inject
	private Executor executor;

	private Application application;
	/**
	 * From the AUTOACCEPT_ONDEMAND resource; when false, receiveOnDemandContent does nothing.
	 */
	private boolean autoAcceptOnDemand;
	private boolean isTablet;

	@Inject
	public CommonsServiceImpl(DirectorService director, Application app) {
		// Priority is passed to the base module before registering, so the director sees the final
		// priority.
		super(PRIORITY);
		director.addModule(this);
		application = app;
		configFeedPrefix = application.getString(R.string.FEED_PREFIX);
		autoAcceptOnDemand = application.getResources().getBoolean(R.bool.AUTOACCEPT_ONDEMAND);
		isTablet = application.getResources().getBoolean(R.bool.isTablet);
	}

	@Override
	public void prepare() {

		mobileLibraryManager.registerModule(liteContentMModuleManager);
		mobileLibraryManager.registerModule(virtualTablesModuleManager);
		mobileLibraryManager.registerModule(clickthroughModuleManager);

		CommonsListener commonsListener = new CommonsListener(this);
		liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(commonsListener);
		virtualTablesModuleManager.getVirtualTablesService().registerVitualTablesListener(commonsListener);

		commonsSettingsFeedName = configFeedPrefix + SUFFIX_SETTINGS;
		commonsSettingsFeedId = FeedUtil.name2Id(commonsSettingsFeedName);
		commonsBrandFeedName = configFeedPrefix + SUFFIX_BRAND;
		commonsBrandFeedId = FeedUtil.name2Id(commonsBrandFeedName);
		commonsRewardsFeedName = configFeedPrefix + SUFFIX_REWARDS;
		commonsRewardsFeedId = FeedUtil.name2Id(commonsRewardsFeedName);
	}


	@Override
	public void notifyLogin(String subscriberId) {

		this.subscriberId = subscriberId;

		FeedVOList tableFeedSubscribedList;
		try {
			tableFeedSubscribedList = virtualTablesModuleManager.getVirtualTablesService().retrieveSubscribedTableFeeds();
		} catch (LeapException e) {
			tableFeedSubscribedList = new FeedVOList();
		}

		if (!FeedUtil.isFeedIdSubscribed(commonsSettingsFeedId, tableFeedSubscribedList)) {
			// Subscriptions are only queued on the executor; this method continues without waiting
			// for them.
			subscribeToFeed(commonsSettingsFeedId, "Table");
		}

		FeedVOList assetFeedSubcribedList;
		try {
			assetFeedSubcribedList = liteContentMModuleManager.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		} catch (LeapException e) {
			assetFeedSubcribedList = new FeedVOList();
		}
		if (!FeedUtil.isFeedIdSubscribed(commonsBrandFeedId, assetFeedSubcribedList)) {
			subscribeToFeed(commonsBrandFeedId, "Document");
		}

		if (!FeedUtil.isFeedIdSubscribed(commonsRewardsFeedId, tableFeedSubscribedList)) {
			subscribeToFeed(commonsRewardsFeedId, "Table");
		}

		// Read records are cleared only once the user is known, because clearToRecolcile needs the
		// subscriberId set above.
		if (this.reconcileActive) {
			clearToRecolcile();
			this.reconcileActive = false;
		}

		// Reloads settings and rewards so observers get data right after login, even before any
		// feed change arrives.
		notifyChangeData();
	}

	/**
	 * Empties the four variant tables once, then rebuilds them from every brand asset whose
	 * custom1 contains "VAR_" in any case; several variant assets add up because the tables are
	 * not cleared per asset.
	 */
	public void reloadVariantsFiles(){

		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();

		db.delete("v_types", null, null);
		db.delete("v_values", null, null);
		db.delete("v_variant_value", null, null);
		db.delete("v_price_relations", null, null);

		Variants variants = null;
		AssetsDAOImp assetsDAO = new AssetsDAOImp(db);
		SettingsDAOImp settingdao = new SettingsDAOImp(db);
		// The stored clearances setting filters which brand assets the DAO returns.
		String clearances = settingdao.getValue("clearances");

		List<Asset> assets = assetsDAO.getAssetsList(commonsBrandFeedId, clearances);
		for (Asset asset : assets)
			if (asset.custom1.toUpperCase().contains("VAR_")){

				String stringParents = Utils.readStringFromPath(asset.contentPath);
				variants = new Gson().fromJson(stringParents, Variants.class);
				// Content that parses to null is skipped, and the loop goes on to the next asset.
				if(variants == null)
					continue;

				// Rows go in this order: attribute types, attribute values, variants, then price
				// relations.
				AttributeTypesDAOImpl attributeTypesDAO = new AttributeTypesDAOImpl(db);
				for (VariantAttributeType aType : variants.variantAttributeTypesArray) {
					attributeTypesDAO.insert(aType);
				}
				AttributeValuesDAOImpl attributeValuesDAO = new AttributeValuesDAOImpl(db);
				for (VariantAttributeValue vAttributeValue : variants.variantAttributeValuesArray) {
					attributeValuesDAO.insert(vAttributeValue);
				}
				VariantDAOImpl variantsDAO = new VariantDAOImpl(db);
				for (Variant aVariant : variants.variantsArray) {
					variantsDAO.insert(aVariant);
				}
				PriceProductRelationsDAOImpl pricesDAO = new PriceProductRelationsDAOImpl(db);
				for (VariantPriceProductRelation vprAttributeValue : variants.variantPriceProductRelationsArray) {
					pricesDAO.insert(vprAttributeValue);
				}
			}
	}

	/**
	 * Loads one variant JSON file into the variant tables without deleting existing rows first; a
	 * null parse inserts nothing.
	 */
	private void tmpLoadPackVariants(String rootPath){

		String stringParents = Utils.readStringFromPath(rootPath);
		Variants  variants = new Gson().fromJson(stringParents, Variants.class);
		if(variants == null)
			return;

		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		AttributeTypesDAOImpl attributeTypesDAO = new AttributeTypesDAOImpl(db);
		for (VariantAttributeType aType : variants.variantAttributeTypesArray) {
			attributeTypesDAO.insert(aType);
		}
		AttributeValuesDAOImpl attributeValuesDAO = new AttributeValuesDAOImpl(db);
		for (VariantAttributeValue vAttributeValue : variants.variantAttributeValuesArray) {
			attributeValuesDAO.insert(vAttributeValue);
		}
		VariantDAOImpl variantsDAO = new VariantDAOImpl(db);
		for (Variant aVariant : variants.variantsArray) {
			variantsDAO.insert(aVariant);
		}
		PriceProductRelationsDAOImpl pricesDAO = new PriceProductRelationsDAOImpl(db);
		for (VariantPriceProductRelation vprAttributeValue : variants.variantPriceProductRelationsArray) {
			pricesDAO.insert(vprAttributeValue);
		}
	}


	/**
	 * Empties the variant tables and sets the brand feed's stored sequenceNumber to "-1"; a
	 * DataAccessException is printed and swallowed, and any tables already cleared stay empty.
	 */
	private void resetFeedContent(){
		try {
		SQLiteDatabase sqLiteDatabase = dataBaseOpenHelper.getWritableDatabase();
		sqLiteDatabase.delete("v_types", null, null);
		sqLiteDatabase.delete("v_values", null, null);
		sqLiteDatabase.delete("v_variant_value", null, null);
		sqLiteDatabase.delete("v_price_relations", null, null);
			StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
			StatusFeed brandFeed = statusFeedDAO.find(commonsBrandFeedId);
			if (brandFeed != null){
				brandFeed.sequenceNumber = "-1";
				statusFeedDAO.save(brandFeed);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void executePoissonPill(String subscriberId) {
	}

	/**
	 * Wraps the subscription in a SubscribeToFeedCommand for the executor, with type "Table" or
	 * "Document" as chosen by notifyLogin.
	 */
	private void subscribeToFeed(String feedId, String type){
		FeedServiceSync feedingService = feedingModuleManager.getFeedService();
		SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(feedingService, feedId, type);
		executor.add(subscribeCmd);
	}

	/**
	 * The type argument is not used; adding an observer triggers a full reload and a posted
	 * notification, so every registered observer gets current data.
	 */
	public void registerObserver(Type type, Observer observer) {
		observable.addObserver(observer);
		notifyChangeData();
	}

	public void unregisterObserver(Type type, Observer observer) {
		observable.deleteObserver(observer);
	}

	/**
	 * Reloads under this object's monitor so reader methods never see half-built lists, then posts
	 * the notification to the main thread.
	 */
	void notifyChangeData() {
		synchronized (this) {
			reloadSettings();
			reloadRewards();
		}
		// Only marks observableFeeds as changed; its observers are not notified here.
		observableFeeds.setChanged();
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				// The change flag is set inside the posted task, just before notifying.
				CommonsServiceImpl.this.observable.setChanged();
				CommonsServiceImpl.this.observable.notifyObservers();
			}
		});
	}

	private boolean isSettingsFeed(String feedId) {
		return commonsSettingsFeedId.equals(feedId);
	}

	private boolean isRewardsFeed(String feedId) {
		return commonsRewardsFeedId.equals(feedId);
	}

	private boolean isBrandFeed(String feedId) {
		return commonsBrandFeedId.equals(feedId);
	}

	/**
	 * Entry content is not read; any change to the settings or rewards feed re-queries both tables
	 * in full.
	 */
	void receiveChangeTable(FeedEntryVTablesVO entry, FeedVO feedVO) {
		if (isSettingsFeed(feedVO.getIdFeed()) || isRewardsFeed(feedVO.getIdFeed())) {
			notifyChangeData();
		}
	}

	/**
	 * Only brand feed entries are handled: the asset row is written first, then data observers are
	 * told.
	 */
	void receiveChangeAsset(FeedEntryLiteContentMVO entry) {
		if (isBrandFeed(entry.getFeedId())) {
			receiveChange(entry);
			notifyChangeData();
		}
	}

	/**
	 * Applies one brand asset change to the content provider while holding the monitor; changes
	 * and deletes are matched on feed id plus asset id, and unknown action codes are ignored.
	 */
	void receiveChange(FeedEntryLiteContentMVO entry) {

		AssetContentVO contentVO = entry.getDocumentContent();
		synchronized (this) {
			StencilContentUri contentUri = new StencilContentUri(application);
			FeedEntryVO feedEntryVO = getFeedEntryVO(entry);
			// 0 = create, 1 = modify, 2 = delete, 3 = metadata
			switch (contentVO.getAction()) {
				// Metadata (3) updates the same row that a modify (1) does, using values FeedUtil
				// builds for that action.
				case 1:
					ContentValues values = FeedUtil.loadAsset(entry, contentVO.getAction());
					String whereChange = "feedid=? AND assetid=?";
					String[] representationChange = new String[]{feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()};
					application.getContentResolver().update(contentUri.getAssetUri(), values, whereChange, representationChange);
					break;
				case 0:
					ContentValues valuesInsert = FeedUtil.loadAsset(entry, contentVO.getAction());
					application.getContentResolver().insert(contentUri.getAssetUri(), valuesInsert);
					break;
				case 2:
					String whereDelete = "feedid=? AND assetid=?";
					String[] representationDelete = new String[]{feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()};
					application.getContentResolver().delete(contentUri.getAssetUri(), whereDelete, representationDelete);
					break;
				case 3:
					ContentValues valuesMetadata = FeedUtil.loadAsset(entry, contentVO.getAction());
					String whereMetadata = "feedid=? AND assetid=?";
					String[] representationMetadata = new String[]{feedEntryVO.getFeedId(), feedEntryVO.getAssetContent().getAssetId()};
					application.getContentResolver().update(contentUri.getAssetUri(), valuesMetadata, whereMetadata, representationMetadata);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Copies the entry's id, feed id and document content so the where arguments can take the feed
	 * and asset ids from one object.
	 */
	private FeedEntryVO getFeedEntryVO(FeedEntryLiteContentMVO entry) {
		FeedEntryVO vo = new FeedEntryVO();
		vo.setIdFeedEntry(entry.getIdFeedEntry());
		vo.setFeedId(entry.getFeedId());
		vo.setAssetContent(entry.getDocumentContent());
		return vo;
	}

	/**
	 * For the three commons feeds only, and only when auto-accept is on, starts the on-demand
	 * download right away with the feed's own type; a LeapException is logged and not rethrown.
	 */
	public void receiveOnDemandContent(FeedVO feedVO) {
		String feedId = feedVO.getIdFeed();
		if (isBrandFeed(feedId) || isSettingsFeed(feedId) || isRewardsFeed(feedId)) {
			if(autoAcceptOnDemand){
				FeedServiceSync service = feedingModuleManager.getFeedService();

				LOG.debug("Activation to feed '{}' successful", feedId);
				try {
					service.downloadOnDemandFeed(feedId, true, feedVO.getType());
				} catch (LeapException ex) {
					LOG.error("Activation to feed '" + feedId + "' failed", ex);
				}
			}
		}
	}

	/**
	 * The list is cleared before the query, so if the query fails the settings stay empty until
	 * the next reload.
	 */
	private void reloadSettings() {
		this.settings.clear();

		TableVO tableVO = null;
		try {
			final String select = "key,value,type";
			final String from = commonsSettingsFeedId;
			final String where = null;
			final String orderby = null;

			tableVO = virtualTablesModuleManager.getVirtualTablesService().queryTable(select, from, where, orderby);
		} catch (LeapException e) {
			LOG.error("Can't query categories", e);
			return;
		}

		while (tableVO.next()) {
			String key = tableVO.getValue("key").stringValue();
			String value = tableVO.getValue("value").stringValue();
			if (value != null){
				// The one-argument URLDecoder.decode uses the platform default charset; null
				// values are stored as null.
				value=URLDecoder.decode(value);
			}
			String type = tableVO.getValue("type").stringValue();
			this.settings.add(Setting.create(key, value, type));
		}

		tableVO.close();
	}

	@Override
	public synchronized List<Setting> getSettings() {
		this.reloadSettings();
		return new ArrayList<Setting>(this.settings);
	}

	@Override
	public synchronized String getValueFromSettings(String prop) {
		this.reloadSettings();
		String value = null;
		for (int i = 0; i < this.settings.size(); i++) {
			Setting setting = this.settings.get(i);
			if (setting.key.equals(prop)) {
				value = setting.value;
				break;
			}
		}
		return value;
	}


	@Override
	public synchronized List<Reward> getRewards() {
		return new ArrayList<Reward>(this.rewards);
	}

	@Override
	public synchronized List<Reward> getRewards(String categoriesIds){
		this.reloadRewards(categoriesIds);
		return new ArrayList<Reward>(this.rewards);
	}

	@Override
	public synchronized boolean hasRewards() {
		return verifyRewards();
	}

	@Override
	public String getEnrollTermsConditions(String feedId) {
		String termsAndConditiones = null;
		SQLiteDatabase sqLiteDatabase = dataBaseOpenHelper.getWritableDatabase();
		AssetsDAOImp assetsDAOImp = new AssetsDAOImp(sqLiteDatabase);
		SettingsDAOImp settingdao = new SettingsDAOImp(sqLiteDatabase);
		String clearences = settingdao.getValue("clearances");
		
		String lang = java.util.Locale.getDefault().getLanguage();
		
		List<Asset> assets = assetsDAOImp.getAssetsList(feedId, clearences);
		
		for (Asset asset : assets) {
			String sufixName = asset.custom1;
			// Only the text after the first colon is compared; "x:enroll_terms_conditions_en.html"
			// matches with an English locale.
			int index = sufixName.indexOf(":");
			if (index >= 0) {
				sufixName = sufixName.substring(index + 1, sufixName.length());
			}
			String country = lang.toUpperCase(Locale.ENGLISH);
			
			if (country.equals("ES") && sufixName.equals(ENROLL_TERMS_CONDITIONS_ES)) {
				termsAndConditiones = asset.contentPath;
				break;
			} else if (country.equals("EN") && sufixName.equals(ENROLL_TERMS_CONDITIONS_EN)) {
				termsAndConditiones = asset.contentPath;
				break;
			}
		}
		
		return termsAndConditiones;
	}
	@Override
	public String getLoginBackground(String feedId) {
		String backGround = null;
		SQLiteDatabase sqLiteDatabase = dataBaseOpenHelper.getWritableDatabase();
		AssetsDAOImp assetsDAOImp = new AssetsDAOImp(sqLiteDatabase);
		SettingsDAOImp settingdao = new SettingsDAOImp(sqLiteDatabase);
		String assetClearences = settingdao.getValue("clearances");
		
		List<Asset> assets = assetsDAOImp.getAssetsList(feedId, assetClearences);

		String representation = null;
		// For a large screen on a tablet, representation is "_land_xhdpi", so a custom1 of
		// "x:login_background_land_xhdpi.png" matches.
		int screenSize = application.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				if (isTablet) {
					representation = SUFFIX_ICON_LAND_MDPI;
				} else {
					representation = SUFFIX_ICON_MDPI;
				}
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				if (isTablet) {
					representation = SUFFIX_ICON_LAND_HDPI;
				} else {
					representation = SUFFIX_ICON_HDPI;
				}
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				if (isTablet) {
					representation = SUFFIX_ICON_LAND_XHDPI;
				} else {
					representation = SUFFIX_ICON_XHDPI;
				}
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				if (isTablet) {
					representation = SUFFIX_ICON_LAND_XXHDPI;
				} else {
					representation = SUFFIX_ICON_XXHDPI;
				}
				break;
		}
		
		for (Asset asset : assets) {
			String sufixName = asset.custom1;
			int index = sufixName.indexOf(":");
			if (index >= 0) {
				sufixName = sufixName.substring(index + 1, sufixName.length());
			}
			// Matching uses contains, so the first asset in list order that has the suffix
			// anywhere in its name and the background prefix is returned.
			if (representation != null && sufixName.contains(representation) && sufixName.startsWith(PREFIX_BACKGROUND)) {
				backGround = asset.contentPath;
				break;
			}
		}
		
		return backGround;
	}

	@Override
	public String getLoginIcon(String feedId) {
		String loginIcon = null;
		SQLiteDatabase sqLiteDatabase = dataBaseOpenHelper.getWritableDatabase();
		AssetsDAOImp assetsDAOImp = new AssetsDAOImp(sqLiteDatabase);
		SettingsDAOImp settingdao = new SettingsDAOImp(sqLiteDatabase);
		String clearences = settingdao.getValue("clearances");

		List<Asset> assets = assetsDAOImp.getAssetsList(feedId, clearences);

		String representation = null;
		int screenSize = application.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				representation = SUFFIX_ICON_MDPI;
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				representation = SUFFIX_ICON_HDPI;
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				representation = SUFFIX_ICON_XHDPI;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				representation = SUFFIX_ICON_XXHDPI;
				break;
		}
		
		for (Asset asset : assets) {
			String sufixName = asset.custom1;
			int index = sufixName.indexOf(":");
			if (index >= 0) {
				sufixName = sufixName.substring(index + 1, sufixName.length());
			}
			if (representation != null && sufixName.contains(representation) && sufixName.startsWith(PREFIX_LOGIN) && !sufixName.contains("background")) {
				loginIcon = asset.contentPath;
				break;
			}
		}
		
		return loginIcon;
	}

	@Override
	public String getImagePath(String feedId, String imageFullName) {
		String imagePath = null;
		SQLiteDatabase sqLiteDatabase = dataBaseOpenHelper.getWritableDatabase();
		AssetsDAOImp assetsDAOImp = new AssetsDAOImp(sqLiteDatabase);
		SettingsDAOImp settingdao = new SettingsDAOImp(sqLiteDatabase);
		String clearences = settingdao.getValue("clearances");
		
		List<Asset> assets = assetsDAOImp.getAssetsList(feedId, clearences);		
		for (Asset asset : assets) {
			String sufixName = asset.custom1;
			if(sufixName!= null && sufixName.contains(imageFullName)){
				imagePath = asset.contentPath;
				break;
			}else if(asset.contentPath.contains(imageFullName)){
				imagePath = asset.contentPath;
				break;				
			}
		}
		return imagePath;
	}

	@Override
	public String getImagePath(String feedId, String imageFullName, String realm) {
		String imagePath = null;
		SQLiteDatabase sqLiteDatabase = dataBaseOpenHelper.getWritableDatabase();
		AssetsDAOImp assetsDAOImp = new AssetsDAOImp(sqLiteDatabase);
		SettingsDAOImp settingdao = new SettingsDAOImp(sqLiteDatabase);
		String clearences = settingdao.getValue("clearances");
		
		List<Asset> assets = assetsDAOImp.getAssetsList(feedId, clearences);		
		for (Asset asset : assets) {
			String sufixName = asset.custom1;
			if(sufixName.contains(imageFullName) && asset.clearences.contains(realm) ){
				imagePath = asset.contentPath;
				break;
			}
		}
		return imagePath;
	}

	public void receiveFeedUpdate(StatusFeed status) {
	}

	/**
	 * Acts only on brand feed downloads at exactly 1.0 progress. Variant JSON assets are added to
	 * the variant tables and return without telling feed observers.
	 */
	public void receiveDownload(float aDownloadProgress, int averageDownloadSpeed,
								AssetContentVO assetVO, FeedVO feedVO) {
		if (isBrandFeed(feedVO.getIdFeed())) {
			if (aDownloadProgress == 1.0F) { //Download completed

				if(assetVO.getCustom1().toUpperCase().contains("VAR_")){
					String stringParents = Utils.readStringFromPath(assetVO.getContentPath());
					Variants  variants = new Gson().fromJson(stringParents, Variants.class);
					if(variants == null)
						return;

					SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
					AttributeTypesDAOImpl attributeTypesDAO = new AttributeTypesDAOImpl(db);
					for (VariantAttributeType aType : variants.variantAttributeTypesArray) {
						attributeTypesDAO.insert(aType);
					}
					AttributeValuesDAOImpl attributeValuesDAO = new AttributeValuesDAOImpl(db);
					for (VariantAttributeValue vAttributeValue : variants.variantAttributeValuesArray) {
						attributeValuesDAO.insert(vAttributeValue);
					}
					VariantDAOImpl variantsDAO = new VariantDAOImpl(db);
					for (Variant aVariant : variants.variantsArray) {
						variantsDAO.insert(aVariant);
					}
					PriceProductRelationsDAOImpl pricesDAO = new PriceProductRelationsDAOImpl(db);
					for (VariantPriceProductRelation vprAttributeValue : variants.variantPriceProductRelationsArray) {
						pricesDAO.insert(vprAttributeValue);
					}

					return;
				}

				String contPath = assetVO.getContentPath();
				// Packs are unpacked on the calling thread before observers are told, so they see
				// the unpacked files.
				if(contPath.endsWith(".ziplf")){
					PackUtils.unpackFile(contPath);
				}

				this.handler.post(new Runnable() {

					@Override
					public void run() {
						CommonsServiceImpl.this.observableFeeds.setChanged();
						// The finished asset is passed as the notification argument.
						CommonsServiceImpl.this.observableFeeds.notifyObservers(assetVO);
					}
				});
			}
		}
	}

	@Override
	public void registerFeedsObserver(Observer observer) {
		observableFeeds.addObserver(observer);
	}

	@Override
	public void unregisterFeedsObserver(Observer observer) {
		this.observableFeeds.deleteObserver(observer);
	}

	@Override
	public void reconciliate() throws LeapException {

		liteContentMModuleManager.getLiteContentMService().reconcileSubscribedFeeds();
	}

	public void notifyReconcileFinished() {
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				CommonsServiceImpl.this.observableFeeds.setChanged();
				// Notifies with no argument, which lets observers tell this apart from a download
				// (asset) or a pending count.
				CommonsServiceImpl.this.observableFeeds.notifyObservers();
			}
		});
	}

	public void notifyReconcileStarted() {
		// Only sets the flag; the read records are cleared at the next notifyLogin.
		this.reconcileActive = true;
	}


	/**
	 * Calls deleteByPoissonPill for each of the five ReadTableInfo kinds with the stored
	 * subscriberId.
	 */
	private void clearToRecolcile() {
		SQLiteDatabase sqLiteDatabase = dataBaseOpenHelper.getWritableDatabase();
		ReadedDAOImpl readedDAOImpl = new ReadedDAOImpl(sqLiteDatabase);
		readedDAOImpl.deleteByPoissonPill(ReadTableInfo.CATALOG, subscriberId);
		readedDAOImpl.deleteByPoissonPill(ReadTableInfo.DOCUMENT, subscriberId);
		readedDAOImpl.deleteByPoissonPill(ReadTableInfo.VIDEO, subscriberId);
		readedDAOImpl.deleteByPoissonPill(ReadTableInfo.DOCUMENT_AND_VIDEO, subscriberId);
		readedDAOImpl.deleteByPoissonPill(ReadTableInfo.MESSAGE, subscriberId);
	}


	public void notifyFeedsSyncWithPending(final int pending) {
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				CommonsServiceImpl.this.observableFeeds.setChanged();
				// The pending count reaches observers as an Integer argument.
				CommonsServiceImpl.this.observableFeeds.notifyObservers(pending);
			}
		});
	}
	
	
	/**
	 * Same pattern as reloadSettings: the list is cleared first, and only Name is URL-decoded (as
	 * UTF-8); the other columns are kept as read.
	 */
	private void reloadRewards() {
		this.rewards.clear();
		TableVO tableVO = null;
		try {
			final String select = "Category,Price,CurrencyId,Name,SKU";
			final String from = commonsRewardsFeedId;
			final String where = null;
			final String orderby = null;

			tableVO = virtualTablesModuleManager.getVirtualTablesService().queryTable(select, from, where, orderby);
		} catch (LeapException e) {
			LOG.error("Can't query categories", e);
			return;
		}
		while (tableVO.next()) {
			String category = tableVO.getValue("Category").stringValue();
			String price = tableVO.getValue("Price").stringValue();
			String currency = tableVO.getValue("CurrencyId").stringValue();
			String name = tableVO.getValue("Name").stringValue();
			if(name != null)
				try {
					name = URLDecoder.decode(name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			String key = tableVO.getValue("SKU").stringValue();

			this.rewards.add(Reward.create(category,price,currency,name,key));
		}
		tableVO.close();
	}

	private void reloadRewards(String categoriesIds) {
		this.rewards.clear();
		TableVO tableVO = null;
		try {
			final String select = "Category,Price,CurrencyId,Name,SKU";
			final String from = commonsRewardsFeedId;
			// Builds the filter from the caller's text, e.g. "Category IN ('A','B')" for
			// "'A','B'".
			String where = "Category IN (" + categoriesIds+")";
			final String orderby = null;

			tableVO = virtualTablesModuleManager.getVirtualTablesService().queryTable(select, from, where, orderby);
		} catch (LeapException e) {
			LOG.error("Can't query categories", e);
			return;
		}
		while (tableVO.next()) {
			String category = tableVO.getValue("Category").stringValue();
			String price = tableVO.getValue("Price").stringValue();
			String currency = tableVO.getValue("CurrencyId").stringValue();
			String name = tableVO.getValue("Name").stringValue();
			if(name != null)
				try {
					name = URLDecoder.decode(name, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			String key = tableVO.getValue("SKU").stringValue();

			this.rewards.add(Reward.create(category,price,currency,name,key));
		}
		tableVO.close();
	}
	
	/**
	 * Reads at most one row: the loop breaks on the first next(), so the result is true when the
	 * rewards table has any row.
	 */
	private boolean verifyRewards() {
		boolean hasRewards = false;
		TableVO tableVO = null;
		try {
			final String select = "Category,Price,CurrencyId,Name,SKU";
			final String from = commonsRewardsFeedId;
			final String where = null;
			final String orderby = null;

			tableVO = virtualTablesModuleManager.getVirtualTablesService().queryTable(select, from, where, orderby);
		} catch (LeapException e) {
			LOG.error("Can't query categories", e);
			return hasRewards;
		}
		while (tableVO.next()) {
			hasRewards = true;
			break;
		}
		tableVO.close();
		
		return hasRewards;
	}


	@Override
	public String getImageFromSettings(String sku) {
		String imagePath = null;

		String newImage = null;
		List<Setting> settings = getSettings();

		String imagesJson = null;

		for (Setting setting : settings) {
			if(setting.key.equals("UpgradePackImages")){
				imagesJson = setting.value;
			}
		}
		// Without the setting, a built-in map is used and the image name itself is returned, not a
		// resolved path.
		if (imagesJson == null){
			imagesJson = "{\"EXPPK01\": \"Upgrade.png\",\"PKE100-U\": \"Upgrade.png\",\"EXPPK02\": \"Upgrade.png\",\"EXPPK01-D\": \"Upgrade.png\"}";
			Gson gson = new Gson();
			HashMap<String, String> imgMap = gson.fromJson(imagesJson, HashMap.class);
			imagePath = imgMap.get(sku);

		}else {
			Gson gson = new Gson();
			HashMap<String, String> imgMap = gson.fromJson(imagesJson, HashMap.class);
			newImage = imgMap.get(sku);

			// An sku missing from the configured map gives null before any asset lookup.
			if (newImage == null){
				return null;
			}

			// The image name is resolved to a content path in the prefix + "_Content" feed; with
			// prefix "P" that is FeedUtil.name2Id("P_Content").
			String feedName = configFeedPrefix + SUFFIX_CONTENT;
			String feedId = FeedUtil.name2Id(feedName);
			imagePath = getImagePath(feedId, newImage);
		}
		return imagePath;
	}

}
