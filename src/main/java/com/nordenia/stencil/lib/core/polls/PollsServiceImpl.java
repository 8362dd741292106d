/*
 * Keeps a local copy of polls delivered on a content feed and sends a user's answers back as
 * messages. prepare registers a listener and works out the polls feed id, and notifyLogin records
 * the subscriber and subscribes to that feed if needed. The listener calls receiveChange, which
 * reads each changed poll's JSON document and inserts, updates or deletes poll and option rows
 * through the content resolver, then tells the registered observers. answerPoll, dismissPoll and
 * markPollAsReaded record read marks per subscriber. findPolls then queries the stored polls with
 * the subscriber id and clearances.
 */
package com.nordenia.stencil.lib.core.polls;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.StencilObservable;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.database.PollsDAO;
import com.nordenia.stencil.lib.core.database.PollsDAOImp;
import com.nordenia.stencil.lib.core.database.ReadTableInfo;
import com.nordenia.stencil.lib.core.database.ReadedDAO;
import com.nordenia.stencil.lib.core.database.ReadedDAOImpl;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.Module;
import com.nordenia.stencil.lib.core.executor.Executor;
import com.nordenia.stencil.lib.core.executor.SubscribeToFeedCommand;
import com.nordenia.stencil.lib.core.polls.entity.Poll;
import com.nordenia.stencil.lib.core.polls.entity.PollOptionAnswer;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Module with priority 1 that registers itself with the director when constructed; its state is
 * shared by the feed callbacks and the UI-facing PollsService methods.
 */
class PollsServiceImpl extends Module implements PollsService{
	
	@Inject private Context context;
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private LiteContentMModuleManager liteContentMModuleManager;
	@Inject private DatabaseOpenHelper dataBaseOpenHelper;
	@Inject private MessagingModuleManager messagingModuleManager;
	@Inject private FeedingModuleManager feedingModuleManager;
	@Inject private Executor executor;
	@Inject private AuthenticatorService authenticatorModule;
	
	/**
	 * Prefixed to POST_POLL_ANSWER to build the outgoing message type, so an account code "Abc"
	 * gives "AbcPostPollAnswer".
	 */
	private final String configAccountCode;
	
	private final String configFeedPrefix;
	
	/**
	 * When true, on-demand content for the polls feed is downloaded right away in
	 * receiveOnDemandContent; when false such content is ignored here.
	 */
	private boolean autoAcceptOnDemand;
	
	private static final Logger LOG = LoggerFactory
			.getLogger(PollsServiceImpl.class);
	
	private static final int PRIORITY = 1;
    public static final String DOMAIN = "StencilPolls";
    public static final String POST_POLL_ANSWER = "PostPollAnswer";
    private static final String SUFFIX_POLLS = "_Polls";
	/**
	 * Null until prepare runs; isPollsFeed and notifyLogin compare against it, so prepare must
	 * come first.
	 */
	private String pollsFeedId;
	private StencilObservable observableFeeds;
	/**
	 * Set by notifyLogin, or lazily by findPolls; until then deletes and read marks use a null
	 * subscriber id.
	 */
	private String subscriberId;

	/**
	 * Config values are read once here from string and bool resources, so changing them needs a
	 * new instance.
	 */
	@Inject
    public PollsServiceImpl(final DirectorService director, Application application) {
        super(PRIORITY);
        observableFeeds = new StencilObservable();
        director.addModule(this);

        configAccountCode = application.getString(R.string.ACCOUNT_CODE);

        configFeedPrefix = application.getString(R.string.FEED_PREFIX);
        
        autoAcceptOnDemand = application.getResources().getBoolean(R.bool.AUTOACCEPT_ONDEMAND);

    }
	
	/* (non-Javadoc)
	 * @see com.nordenia.stencil.lib.core.director.Module#prepare()
	 */
	@Override
	public void prepare() {
		
		// The lite-content module must be registered with the library manager before its service
		// is asked for below.
		mobileLibraryManager.registerModule(liteContentMModuleManager);
		PollsListener listener = new PollsListener(this);
		
		liteContentMModuleManager
				.getLiteContentMService()
				.registerLiteContentMListener(listener);
		
		// Compute feed ids:
		pollsFeedId = configFeedPrefix + SUFFIX_POLLS;

		// The id is derived from the configured prefix plus "_Polls" and then mapped by
		// FeedUtil.name2Id, so it matches the ids carried by feed entries.
		pollsFeedId = FeedUtil.name2Id(pollsFeedId);
	}

	/* (non-Javadoc)
	 * @see com.nordenia.stencil.lib.core.director.Module#executePoissonPill(java.lang.String)
	 */
	@Override
	public void executePoissonPill(String subscriberId) {

	}
	
	@Override
	public void notifyLogin(String subscriberId) {
		FeedVOList listFeeds;
		this.subscriberId = subscriberId;
		try {
			listFeeds = liteContentMModuleManager
					.getLiteContentMService().retrieveSubscribedAssetsFeeds();
		} catch (LeapException e1) {
			// On failure an empty list is used, so the feed looks unsubscribed and a subscription
			// is requested anyway.
			listFeeds = new FeedVOList();
		}
			
		if (!FeedUtil.isFeedIdSubscribed(pollsFeedId, listFeeds)) {
			// subscribe to polls feed
			subscribeToFeed(pollsFeedId, "Document");
		}
	}
	
	/* Subscribe the user to a feed sending a SubscribeToFeedCommand */
	private void subscribeToFeed(String feedId, String type) {
		FeedServiceSync feedServiceSync = feedingModuleManager.getFeedService();
		SubscribeToFeedCommand subscribeCmd = new SubscribeToFeedCommand(
				feedServiceSync, feedId, type);
		executor.add(subscribeCmd);
	}
	
	/**
	 * Only reacts to the polls feed and only if auto-accept is configured; a failed download is
	 * logged and not retried here.
	 */
	public void receiveOnDemandContent(FeedVO feedVO) {
		String feedId = feedVO.getIdFeed();		
		if(isPollsFeed(feedId) && autoAcceptOnDemand) {
			//Accept On Demanded Asset
			FeedServiceSync feedService = this.feedingModuleManager.getFeedService();
			LOG.debug("Activation to feed '{}' successful", feedId);

			try {
				feedService.downloadOnDemandFeed(feedId, true, feedVO.getType());
			} catch (LeapException e) {
				LOG.error("Activation to feed '" + feedId + "' failed", e);
			}
		}
	}

	
	/**
	 * Called by PollsListener for each changed feed entry; entries of other feeds are ignored.
	 */
	void receiveChange(FeedEntryLiteContentMVO feedEntryLiteContentMVO) {
		if(isPollsFeed(feedEntryLiteContentMVO.getFeedId())) {

			AssetContentVO assetContentVO = feedEntryLiteContentMVO.getDocumentContent();
			
			String assetId=assetContentVO.getAssetId();
			String contentPath = assetContentVO.getContentPath();
			boolean isMandatory = false;
			// The mandatory flag is true only when the custom6 value ends with "True"; any other
			// ending, including "true", gives false.
			if(assetContentVO.getCustom6().endsWith("True")) isMandatory = true;
			JSONObject jsonObject;
			String acls = "";
			String clearances = "";
			
			String[] aclsArray	= assetContentVO.getAcl();
			String[] clearanceArray = assetContentVO.getClearances();
			
			// Joins each entry with a trailing semicolon, so ["a","b"] gives "a;b;" and an empty
			// array gives "".
			for(int i = 0; i < aclsArray.length;i++) acls= acls + aclsArray[i] + ";"; 
			for(int i = 0; i < clearanceArray.length;i++) clearances= clearances + clearanceArray[i] + ";";
			
			// action: 0 = insert, 1 = update, 2 = delete
			switch (assetContentVO.getAction()) {
	            case 0:
	            	jsonObject = readDocument(contentPath);  
	            	loadInsertPoll(assetId,jsonObject,acls,clearances,isMandatory);
	                break;
	            case 1:
	            	jsonObject = readDocument(contentPath);  
	            	loadUpdatePoll(assetId,jsonObject,acls,clearances,isMandatory);
	                break;
	            case 2:
	            	deletePoll(assetId,subscriberId);
	                break;
	            default:
	            	break;
	        }
			
			// Observers get the "Poll" argument after every polls-feed entry, whatever the action,
			// including unknown ones.
			observableFeeds.setChanged();
			observableFeeds.notifyObservers("Poll");
		}
	}
	

	/**
	 * Writes one poll row and one row per option; a JSONException stops the loop, so rows inserted
	 * before the failing key stay in place.
	 */
	private void loadInsertPoll(String assetId,
			JSONObject jsonPolls,String acl,String clearances,boolean isMandatory) 
	{

		ContentValues valuesPoll = new ContentValues();
		StencilContentUri uri = new StencilContentUri(context);

		try {
				
			String pollId = jsonPolls.getString("Id");
	
			valuesPoll.put("assetid",assetId);
			valuesPoll.put("id",pollId);
			valuesPoll.put("body",jsonPolls.getString("Body"));
			// The date strings are converted to epoch millis by getDateLong, with the text "null"
			// stored as 0.
			valuesPoll.put("expiresat",getDateLong(jsonPolls.getString("ExpiresAt")));
			valuesPoll.put("multiplechoice",jsonPolls.getInt("MultipleChoice"));
			valuesPoll.put("publishedat",getDateLong(jsonPolls.getString("PublishedAt")));
			valuesPoll.put("startat",getDateLong(jsonPolls.getString("StartAt")));
			valuesPoll.put("subject",jsonPolls.getString("Subject"));
			valuesPoll.put("updatedat",getDateLong(jsonPolls.getString("UpdatedAt")));
			valuesPoll.put("acl",acl);
			valuesPoll.put("clearences",clearances);
			valuesPoll.put("mandatory", isMandatory ? 1 : 0);
			
			context.getContentResolver().insert(uri.getPollsUri(), valuesPoll);
	
			JSONArray jsonArrayOptions = jsonPolls.getJSONArray("Options");
	
			for(int i = 0; i < jsonArrayOptions.length(); i++) {
				
				JSONObject jsonOption = jsonArrayOptions.getJSONObject(i);
	
				ContentValues valuesPollOption = new ContentValues();
	
				valuesPollOption.put("pollid",pollId);	
				valuesPollOption.put("id",jsonOption.getString("Id"));
				valuesPollOption.put("body",jsonOption.getString("Body"));
				valuesPollOption.put("assetid",assetId);
				valuesPollOption.put("sequence",jsonOption.getInt("Sequence"));
				// ShowTextBox is stored as 1 or 0 because the column is written as an integer, not
				// a boolean.
				if(jsonOption.getBoolean("ShowTextBox"))
					valuesPollOption.put("showTextBox", 1);
				else
					valuesPollOption.put("showTextBox",0);
	
				context.getContentResolver().insert(uri.getPollsOptionUri(), valuesPollOption);
	    	} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates the poll row matched by its JSON Id and each option matched by poll id and option
	 * id; an option with no existing row is not added by this path.
	 */
	private void loadUpdatePoll(String assetId,
			JSONObject jsonPolls,String acl,String clearances,boolean isMandatory) 
	{
		
		ContentValues valuesPoll = new ContentValues();
		StencilContentUri uri = new StencilContentUri(context);
		
		try {
			
			String pollId = jsonPolls.getString("Id");

			valuesPoll.put("assetid",assetId);
			valuesPoll.put("body",jsonPolls.getString("Body"));
			valuesPoll.put("expiresat",getDateLong(jsonPolls.getString("ExpiresAt")));
			valuesPoll.put("multiplechoice",jsonPolls.getInt("MultipleChoice"));
			valuesPoll.put("publishedat",getDateLong(jsonPolls.getString("PublishedAt")));
			valuesPoll.put("startat",getDateLong(jsonPolls.getString("StartAt")));
			valuesPoll.put("subject",jsonPolls.getString("Subject"));
			// Unlike the insert path, a missing UpdatedAt key is tolerated here and stored as 0.
			if(jsonPolls.has("UpdatedAt"))
				valuesPoll.put("updatedat",getDateLong(jsonPolls.getString("UpdatedAt")));
			else 
				valuesPoll.put("updatedat",0);
			valuesPoll.put("acl",acl);
			valuesPoll.put("clearences",clearances);
			valuesPoll.put("mandatory", isMandatory ? 1 : 0);
			
			String WHERE = "id=?";
	        String[] whereArgs = {pollId};		
			
			context.getContentResolver().update(uri.getPollsUri(), valuesPoll,WHERE,whereArgs);
	
			JSONArray jsonArrayOptions = jsonPolls.getJSONArray("Options");
	
			for(int i = 0; i < jsonArrayOptions.length(); i++) {
				
				JSONObject jsonOption = jsonArrayOptions.getJSONObject(i);
	
				ContentValues valuesPollOption = new ContentValues();
	
				String optionId = jsonOption.getString("Id");
	
				valuesPollOption.put("pollid",pollId);	
				valuesPollOption.put("id",optionId);
				valuesPollOption.put("body",jsonOption.getString("Body"));
				valuesPollOption.put("assetid",assetId);
				valuesPollOption.put("sequence",jsonOption.getInt("Sequence"));
				if(jsonOption.getBoolean("ShowTextBox"))
					valuesPollOption.put("showTextBox", 1);
				else
					valuesPollOption.put("showTextBox",0);
	
				WHERE = "pollid=? AND id=?";
				whereArgs = new String[]  {pollId,optionId};		
	        
	        	context.getContentResolver().update(uri.getPollsOptionUri(), valuesPollOption,WHERE,whereArgs);
	    	} 
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the poll and its options by asset id through the content resolver, then the read
	 * marks for this subscriber directly in the database.
	 */
	private void deletePoll(String assetId,String subscriberId) {
		// Built from ReadTableInfo column names, so the read-mark table layout is defined there,
		// not here.
		String WHERE_POLLSREADED = ReadTableInfo.POLL.getEntityIdAttribute() + "=? AND " +
				ReadTableInfo.POLL.getSubscriberIdAttribute() + "=?";
	    
		StencilContentUri uri = new StencilContentUri(context);
		context.getContentResolver().delete(uri.getPollsUri(), "assetid=?", new String[] { assetId });
		context.getContentResolver().delete(uri.getPollsOptionUri(), "assetid=?", new String[] { assetId });

		SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
		db.delete(ReadTableInfo.POLL.getTableName(), WHERE_POLLSREADED, new String[] { assetId,subscriberId});
			
	}
	
	/* Parses a "/Date(millis[-HHMM])/" string; "null" gives 0 */
	private long getDateLong(String dateStr) {
		long dateLong;
		
		// The string "null" maps to 0, the same value loadUpdatePoll uses for a missing UpdatedAt.
		if(!dateStr.equals("null")) {
		
			// Only a '-' is searched for; with it, the millis run from after '(' to the dash, and
			// the two digits after the dash are taken as whole hours.
			int index = dateStr.indexOf("-");
			if(index != -1) {
				long timeMillis;
				timeMillis = Long.valueOf(dateStr.substring(dateStr.indexOf("(")+1,index));
				// For "/Date(1000-0500)/" the hours are "05", giving 5 * 3600000 = 18000000 added
				// to 1000, so 18001000; the minute digits are not read.
				long timeZone = (1000 * 60 * 60) * Long.valueOf(dateStr.substring(index+1, index+3));
				dateLong = timeMillis + timeZone;
			}
			else 
				dateLong = Long.valueOf(dateStr.substring(dateStr.indexOf("(")+1, dateStr.length()-2));
			
		}
		else dateLong = 0;
		return dateLong;
	}
	
	@Override
	public boolean answerPoll(Poll poll,List<String> selectedOptionsId,List<PollOptionAnswer> optionsAnswer) {
		
		// Keeps the timestamp below 2^32 before seeding the GUID used as the message id.
		long timestamp = System.currentTimeMillis() % 4294967296L;
        GUID guid = new GUID(timestamp);		
        String id= guid.toString();
        
        JSONArray jsoArrayOptionId = new JSONArray();
        for(String optionId : selectedOptionsId) 
        	jsoArrayOptionId.put(optionId);
		
        JSONArray jsoArrayOptions = new JSONArray();
		// A JSONException on one option is logged and that option is still added, possibly without
		// its fields.
		for(PollOptionAnswer pollOptionAnswer : optionsAnswer) {	
			JSONObject jsoOptionAnswer = new JSONObject();
			try {
				jsoOptionAnswer.put("OptionId",pollOptionAnswer.id);
				jsoOptionAnswer.put("Body",pollOptionAnswer.body);
			} catch (JSONException e) {
				LOG.error("answerPoll: exception parsing json: {}", e.getMessage());		
			}
			jsoArrayOptions.put(jsoOptionAnswer);
		}
		
        JSONObject jso = new JSONObject();
		try {
			jso.put("PollId",poll.id);
			jso.put("PostedAt",createPostedAt());
			// The answer carries the current member id from Utils, next to the PostedAt string in
			// the same /Date(...)/ style getDateLong parses.
			jso.put("CorporateId", Utils.getCurrentMemberId(context, mobileLibraryManager));
			jso.put("OptionIds",jsoArrayOptionId);
			jso.put("PollOptionAnswers",jsoArrayOptions);
			
			SubscriberMessageVO vo = new SubscriberMessageVO();
			vo.setId(id);
			vo.setMessageType(configAccountCode + POST_POLL_ANSWER);
			vo.setTtl(0);
			vo.setMessageEncoding("json");
			// Strips every backslash from the serialized JSON, including escapes the writer adds
			// to the /Date(...)/ text and any backslashes in answer bodies.
			vo.setContent(jso.toString().replace("\\", ""));
			vo.setPostedAt(new Date());
			MessagingServiceImpl messagingService = messagingModuleManager.getMessagingService();
			messagingService.sendMessage(vo);

            // The read mark is written only after sendMessage returned without an exception, so an
            // unsent answer leaves the poll unread.
            SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
            ReadedDAO readedDAO = new ReadedDAOImpl(db);
            readedDAO.markAsReaded(ReadTableInfo.POLL, poll.id, subscriberId);
			
			return true;
		} catch (JSONException e) {
			LOG.error("answerPoll: exception parsing json: {}", e.getMessage());
		} catch (LeapException e) {
			LOG.error("sendMessageFailed: {}", e.description);
		}
		
		return false;
		
	}
	
	/**
	 * Returns null if the file is missing, unreadable or not valid JSON; line breaks are dropped
	 * while joining lines, which JSON does not need.
	 */
	private JSONObject readDocument(String path) {
        JSONObject jso = null;
        try {
        	File file = new File(path);
        	boolean exists = file.exists();
        	if(exists) {
            	FileInputStream fis = new FileInputStream(file);
            	InputStreamReader isr = new InputStreamReader(fis);
            	BufferedReader bufferedReader = new BufferedReader(isr);
            	StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                String msg = sb.toString();
                // The reader is closed only on the success path; if readLine throws, the stream
                // stays open.
                bufferedReader.close();

                jso = new JSONObject(msg);

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jso;
    }
	
	/**
	 * Exact, case-sensitive comparison with the id computed in prepare.
	 */
	private boolean isPollsFeed(String feedId) {
		return feedId.equals(pollsFeedId);
	}
	
	/**
	 * Uses the stored subscriber id, fetching it from the current profile if login has not set it
	 * yet.
	 */
	@Override
	public Poll findPolls() {

		SQLiteDatabase db =  dataBaseOpenHelper.getWritableDatabase();
		PollsDAO pollsDAO = new PollsDAOImp(db);
		ClearanceLevelVOList clearanceLevelVOList = new ClearanceLevelVOList();

		try {
			if (subscriberId == null) {
				subscriberId = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
			}
			clearanceLevelVOList = authenticatorModule.getClearances();

		} catch (LeapException e) {
			// If the profile or clearance lookup fails, the query still runs, using an empty
			// clearance list.
			e.printStackTrace();
		}
		return pollsDAO.findPolls(subscriberId, clearanceLevelVOList);
	}
	
    public void markPollAsReaded(String pollId, String assetId) {
        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        readedDAO.markAsReaded(ReadTableInfo.POLL, pollId, subscriberId);
    }
    
    /**
     * Builds "/Date(millis+HHMM)/" with the device's zone offset, so 1000 ms in a +0100 zone gives
     * "/Date(1000+0100)/".
     */
    private String createPostedAt() {
    	
       Date date = new Date();
    	
       SimpleDateFormat sdfTimeZone = new SimpleDateFormat("Z");
       String currentTimeZone = sdfTimeZone.format(date);
       
       long timeMillis = date.getTime();
       
       String postedAt =  "/Date(" + Long.toString(timeMillis)+ currentTimeZone +")/";
        
       return postedAt;
    }

	/**
	 * Observers are called from receiveChange with "Poll" after each polls-feed change.
	 */
	@Override
	public void registerFeedsObserver(Observer observer) {
		observableFeeds.addObserver(observer);		
	}
	
	@Override
	public void unregisterFeedsObserver(Observer observer) {
		observableFeeds.deleteObserver(observer);
		
	}

	/**
	 * Dismissing only writes a read mark for the current subscriber; no message is sent and the
	 * poll rows stay stored.
	 */
	@Override
	public void dismissPoll(String id) {
        SQLiteDatabase db = dataBaseOpenHelper.getWritableDatabase();
        ReadedDAO readedDAO = new ReadedDAOImpl(db);
        readedDAO.markAsReaded(ReadTableInfo.POLL, id, subscriberId);
	}
}
