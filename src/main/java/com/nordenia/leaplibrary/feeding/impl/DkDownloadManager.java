/*
 * Keeps a database-backed queue of feed asset downloads for the current subscriber and runs one
 * background worker that drains it. Each worker pass either reconciles feeds against stored server
 * sequence numbers or synchronizes subscribed feeds. After that it takes pending rows one by one,
 * hands each URL to Android's system DownloadManager, polls progress, checks the MD5 of the ".tmp"
 * file and renames it into place. Feed entries enter through processQueue, which serializes the
 * FeedEntry into the row and merges it with any row already queued for that asset. Callers steer
 * the worker through the shared cancelDownload and pauseAllDownload flags and wake it by notifying
 * its monitor; getInstance returns null until create has run.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.FileMD5Hash;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.communications.ComunicationFailure;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

public class DkDownloadManager {

    /**
     * Set only by create. Each call to create builds a new manager, and every constructor starts
     * its own worker thread.
     */
    private static DkDownloadManager instance;
    /** Logging variable */
    private static final String TAG = "DownloadManager";

    private static final String INITIAL_CDN_URL = "cdn.softlayer.net";

    /**
     * Upper bound on the worker's wait between passes (120000 ms). It is also the last entry of
     * the wait table, so the table never exceeds it.
     */
    private static final int MAX_SLEEP_TIME = 2 * 60 * 1000; //ms
    /**
     * A row whose failedCount goes above this (11 or more attempts) stops being retried:
     * processDownload reports the error and marks it not downloadable, and processCurrentDownload
     * finishes such rows without downloading.
     */
    private static final int MAX_RETRIES = 10;

    /**
     * Monitor for processQueue, so that concurrent callers look up, merge and save queue rows one
     * at a time.
     */
    private Boolean locked = true;

    /**
     * Wait of the current pass in ms. notifyDK and a cancelled pass set it to zero, and
     * checkSubscribedFeeds reads it only to decide on a log line.
     */
    private int sleepTime;
    private static final int SLEEP_TIME = 5 * 1000;
    /**
     * When non-null, getFromQueue only takes rows of this feed. In this class only
     * notityStopUpdateFeed assigns it, and it assigns null.
     */
    private String updatingFeed;
    /**
     * Id the system DownloadManager returned for the latest enqueue. Both downloadFile overloads
     * overwrite it.
     */
    private long mDownloadId;
    /**
     * Cursor column indexes, resolved once per download and reused on every poll of the same
     * cursor.
     */
    private int mStatusIndex;
    private int mBytesSoFarIndex;
    private int mTotalBytesIndex;

    /**
     * The worker also serves as the monitor that run waits on and that resume, pause,
     * setPauseAllDownload and notifyDK notify.
     */
    private DownloaderThread thread = null;

    /**
     * Set by pause, notifyLogin and setPauseAllDownload. When true, processCurrentDownload stops
     * taking rows, feed synchronization is skipped and the run loop does not wait. resume clears
     * it, and so does checkSubscribedFeeds when it breaks out of its feed loop.
     */
    private boolean cancelDownload = false;
    /**
     * While true, getFromQueue returns null, so no further queue row is started.
     */
    private boolean pauseAllDownload = false;



    /**
     * Name of the folder under the app's external files directory that holds every feed directory.
     * It is read from the factory when the manager is built.
     */
    private String applicationCode = MobileLibraryFactory.getInstance().getApplicationCode();
    private float currentProgress = 0;
    /**
     * Feed names that set the order of a pass. The entries "*TABLE*" and "*ASSET*" match every
     * feed of type Table or Document.
     */
    private Vector<String> priorityFeeds;
    /**
     * When true, rows with an empty checksum are still downloaded and onFinishDownload skips their
     * MD5 comparison.
     */
    private boolean ignoreEmptyChecksum = FeedingModuleFactory.getInstance().ignoreNochecksumDowns();

    /**
     * Worker that loops forever. Each pass runs reconcile or sync, then waits for a delay taken
     * from the table, so idle passes grow further apart until a notify or a cancel cuts the wait
     * short.
     */
    private class DownloaderThread extends Thread {
        /**
         * Wait times in ms, indexed by step. step stops at the last index, so from the ninth wait
         * on every wait is 120000 ms, until a cancelled pass resets step to 0.
         */
        private int fibonacci[] = { 5000, 10000, 15000, 20000, 25000, 30000, 45000, 60000, MAX_SLEEP_TIME };
        private int step = 0;


        public DownloaderThread() {
            super("DownloaderThread");
        }

        /**
         * Synchronized on the thread object itself, so the worker holds its own monitor for a
         * whole pass and releases it only inside wait. Any caller that notifies it blocks until
         * the worker reaches wait.
         */
        @Override
        public synchronized void run() {
            while (true) {
                // The factory flag is read on every pass. conciliateSubscribedFeeds clears it once
                // a reconciliation with stored sequences has completed.
                if(MobileLibraryFactory.getInstance().isConciliationMode()){
                    conciliateSubscribedFeeds();
                }
                else{
                    checkSubscribedFeeds();
                }

                // A cancelled pass skips the wait and loops straight into the next pass. The reset
                // step makes the next normal wait start again at 5000 ms.
                if (!cancelDownload) {
                    try {

                        sleepTime = fibonacci[step];

                        if(sleepTime > MAX_SLEEP_TIME){
                            sleepTime = MAX_SLEEP_TIME;
                        }
                        Log.v(TAG, ">>> Sleep " + sleepTime);
                        // Releases the monitor until the timeout or a notify. An
                        // InterruptedException falls into the catch below and the loop simply
                        // continues.
                        wait(sleepTime);

                        // Advance the table only after a wait has completed without an exception.
                        if (step < fibonacci.length - 1) {
                            step++;
                        }

                    } catch (Exception e) {
                        // Nothing to do...
                        Log.i("DownloaderThread", "DownloaderThread");
                    }
                } else {
                    sleepTime = 0;
                    step = 0;
                }

                Log.w(TAG, "loop");
                // Try again...
            }
        }
    }

    /**
     * The worker starts inside the constructor, so its first pass can begin before create has
     * stored the instance.
     */
    private DkDownloadManager(String urlWebSocket, Vector<String> priorityFeeds) {

        this.priorityFeeds = priorityFeeds;

        this.thread = new DownloaderThread();
        thread.start();

    }

    public static DkDownloadManager getInstance(){
        return instance;
    }

    public static DkDownloadManager create(String urlWebSocket, Vector<String> priorityFeeds){
        instance = new DkDownloadManager(urlWebSocket, priorityFeeds);
        return instance;
    }

    public Vector<String> getPriorityFeeds() {
        return priorityFeeds;
    }

    /**
     * Turns an incoming feed entry into a queue row. It builds an AssetDownload, merges it with
     * any row already queued for the same feed, asset and subscriber, decides whether the row may
     * download, and saves it. An entry with action 2 or 3 and nothing queued is processed at once
     * and never queued. Exceptions are logged and swallowed.
     */
    public void processQueue(FeedEntry feedEntry, boolean isOptimized) {

        synchronized (locked) {

            // Append "lf" to both the asset id and the asset name.
            feedEntry.getAssetContent().assetId += "lf";
            // The ids change before the queue lookup and the serialization, so both the stored row
            // and the stored entry carry the suffix. An asset id "a.zip" becomes "a.ziplf", which
            // conciliateFeed later tests for.
            feedEntry.getAssetContent().name += "lf";

            try{

                Context context = MobileLibraryFactory.getInstance().getContext();
                // Each method reads the current subscriber from the "Session" preferences again
                // instead of caching it, so a change of subscriber applies from the next call.
                SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
                String subscriberId = sharedPreferences.getString("currentSubscriber", null);

                AssetDAOImpl assetDAO = new AssetDAOImpl();

                AssetDownload assetDownload = new AssetDownload();
                assetDownload.feedId = feedEntry.getFeedId();
                assetDownload.assetId = feedEntry.getAssetContent().assetId;
                assetDownload.checkIn = new Date().getTime();
                assetDownload.failedCount++;
                assetDownload.url = feedEntry.getAssetContent().remoteUrl;
                assetDownload.onDemand = feedEntry.getAssetContent().downloadOnlyOnDemmand ? 1 : 0;
                assetDownload.subscriberId = subscriberId;
                assetDownload.onlyWifi = feedEntry.getAssetContent().downloadOnlyOnWifi ? 1 : 0;
                assetDownload.optimized = isOptimized;
                assetDownload.size = feedEntry.getAssetContent().fileLength;
                // An id of 0 means the row has not been handed to the system DownloadManager. The
                // failure paths reset it to 0 before saving the row again.
                assetDownload.downloadManagerId = 0;
                assetDownload.clearances = feedEntry.getClearances();

                String checksum = feedEntry.getAssetContent().checksum;
                // The literal text "null" counts as no checksum. Rows without a checksum are
                // finished undownloaded by processCurrentDownload unless ignoreEmptyChecksum is
                // set.
                if (checksum.equals("null")){
                    checksum = "";
                }
                assetDownload.checksum = checksum;

                // The whole entry is stored in the row as Base64 of its writeObject bytes.
                // processDownload, conciliateFeed, procesBackgroundDownload and
                // processAssetDownload rebuild it with readObject.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                feedEntry.writeObject(dos);
                dos.close();
                byte[] data = baos.toByteArray();
                assetDownload.feedEntry = new String(Base64.encode(data));

                AssetDownload assetDownloadReturn = assetDownload;


                AssetDownloadDAO assetDownloadQueueDAO = new AssetDownloadDAOImpl();
                AssetDownload assetDownloadQueue = assetDownloadQueueDAO.getAssetDownload(feedEntry.getFeedId(), feedEntry.getAssetContent().assetId, subscriberId);

                if(assetDownloadQueue != null){
                    // The merge can return null, for example for a new action 2 or for an action
                    // pair with no rule. In that case nothing below is saved.
                    assetDownloadReturn = processAssetDownload(assetDownload,assetDownloadQueue);
                }
                else if(feedEntry.getAssetContent().getAction() == 2 || feedEntry.getAssetContent().getAction() == 3){

                    // No queued row to merge with, so the change or delete goes straight to the
                    // asset store and UpdateFeedManager. The return also leaves the synchronized
                    // block.
                    assetDAO.process(feedEntry, subscriberId);
                    UpdateFeedManager.getInstance().notifyFeedEntry(feedEntry);
                    return;
                }


                // Example: autoAcceptOnDemand "false", checksum "" and ignoreEmptyChecksum false
                // give downloable = false. The row is still saved, but the download loop will not
                // pick it.
                if (assetDownloadReturn != null) {

                    String autoAcceptOnDemandPref = sharedPreferences.getString("autoAcceptOnDemand", "false");
                    boolean isOnDemand = feedEntry.getAssetContent().accessible;
                    boolean autoAcceptOnDemand = Boolean.parseBoolean(autoAcceptOnDemandPref);

                    if (autoAcceptOnDemand && isOnDemand) {
                        assetDownloadReturn.downloable = true;
                    } else {

                        // && binds tighter than ||, so this reads: (checksum present and
                        // non-empty) or ignoreEmptyChecksum.
                        if(assetDownloadReturn.checksum != null && !assetDownloadReturn.checksum.equals("") || ignoreEmptyChecksum){
                            assetDownloadReturn.downloable = isOnDemand && assetDAO.isDownloable(feedEntry,subscriberId, feedEntry.getAssetContent().downloadOnlyOnDemmand);
                        }
                        else{
                            assetDownloadReturn.downloable = false;
                        }
                    }

                    // Checked before saving. With an empty queue the row is saved even for action
                    // 2; otherwise action 2 rows are not saved.
                    boolean empty = assetDownloadQueueDAO.isEmpty();

                    if (assetDownloadReturn != null) {
                        assetDownloadReturn.subscriberId = subscriberId;

                        if (empty) {
                            assetDownloadQueueDAO.save(assetDownloadReturn);
                        }
                        else if(feedEntry.getAssetContent().action != 2){
                            assetDownloadQueueDAO.save(assetDownloadReturn);
                        }
                    }
                }

            }catch(Exception e){
                Logger.log(1, this, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * For each pending row of the feed, rebuilds its entry and checks the file already in the feed
     * directory. A matching MD5 finishes the row, imports the entry and notifies conciliation. A
     * mismatch leaves the row pending. For a missing ".ziplf" file with a checksum,
     * FeedServiceSync is asked to confirm the download, and the row is finished when it declines.
     * Afterwards the feed's conciliate flag is cleared and the worker resumed. Any exception skips
     * the remaining rows and both final steps.
     */
    public void conciliateFeed(String feedId){
        Log.d(TAG, ">>> conciliateFeed()");
        AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();

        try{

            Context context = MobileLibraryFactory.getInstance().getContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
            String subscriberId = sharedPreferences.getString("currentSubscriber", null);

            ArrayList<AssetDownload> pendingDownloads = assetDownloadDAO.getFeedPendingDownload(feedId);
            for(AssetDownload assetDownload : pendingDownloads){

                // fileInDirectory throws IOException if the asset id resolves outside the feed
                // directory, which ends the whole method through the outer catch.
                File contentFile = fileInDirectory(getFeedDirectory(feedId, subscriberId), assetDownload.assetId);
                Log.d(TAG,">>> conciliateFile " + contentFile.getAbsolutePath());
                FeedEntry feedEntry = new FeedEntry();
                byte[] data = Base64.decode(assetDownload.feedEntry);
                ByteArrayInputStream baos = new ByteArrayInputStream(data);
                DataInputStream dos = new DataInputStream(baos);
                feedEntry.readObject(dos);
                dos.close();

                feedEntry.getAssetContent().setContentPath(contentFile.getAbsolutePath());

                if(contentFile.exists()){

                    String checksum = FileMD5Hash.getMD5Checksum(contentFile.getAbsolutePath());

                    if(checksum.equals(assetDownload.checksum)){
                        //send to importer
                        assetDownloadDAO.finishDownload(assetDownload);
                        AssetDAOImpl assetDAO = new AssetDAOImpl();
                        assetDAO.process(feedEntry, subscriberId);
                        Feed subscribedFeed = new Feed();
                        SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
                        subscribedFeed = subscribedFeedDAO.find(feedId, subscriberId);
                        FeedVO feedVO = subscribedFeed.toVO();
                        FeedServiceSync.getInstance().notifyConciliation(feedEntry.toVO(), feedVO);
                        Log.d(TAG,">>> conciliateFile REMOVE");

                    }
                    else{

                        // A mismatch only logs. The row stays pending, so the normal download loop
                        // fetches the file again.
                        Log.d(TAG,">>> conciliateFile DOWNLOAD");
                    }


                }
                else{

                    Log.d(TAG,">>> conciliateFile DOESNT EXIST");
                    String fileUrl = contentFile.getPath();
                    // Lowercased with the default locale so that ".ZIPLF" matches as well.
                    fileUrl = fileUrl.toLowerCase(Locale.getDefault());

                    boolean isAssetContent = fileUrl.endsWith(".ziplf");

                    if (isAssetContent) {

                        if(assetDownload.checksum != null){

                            AssetContentVO assetContentVO = feedEntry.getAssetContent().toVO();

                            Feed subscribedFeed = new Feed();

                            SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
                            subscribedFeed = subscribedFeedDAO.find(feedId, subscriberId);
                            FeedVO feedVO = subscribedFeed.toVO();

                            boolean confirmedDownload = FeedServiceSync.getInstance().confirmConciliationDownload(assetContentVO, feedVO);

                            if(!confirmedDownload){
                                assetDownloadDAO.finishDownload(assetDownload);
                            }
                        }
                    }
                }
            }

            StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
            StatusFeed statusFeed = statusFeedDAO.find(feedId);
            statusFeed.conciliate = false;
            statusFeedDAO.save(statusFeed);

            // Wakes the worker, or starts it if it is not alive, once this feed is reconciled.
            resume();

        }catch(Exception error){

            Log.d(TAG,">>> conciliateFeed ERROR");
            error.printStackTrace();
        }
    }

    /**
     * Completes the rows that the DAO reports as downloaded in the background by running
     * onFinishDownload on each, which verifies the ".tmp" file and moves it into place. One
     * FeedEntry object is reused, and readObject refills it for every row. The first exception
     * stops the remaining rows. getFromQueue calls this at the start of every fetch.
     */
    public void procesBackgroundDownload(){

        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
        String subscriberId = sharedPreferences.getString("currentSubscriber", null);

        AssetDownloadDAOImpl assetDownloadDAO = new AssetDownloadDAOImpl();

        try {

            FeedEntry feedEntry = new FeedEntry();
            List<AssetDownload> downloads = assetDownloadDAO.getDownloadedOnBackground(subscriberId);
            for(AssetDownload assetDownload : downloads){

                byte[] data = Base64.decode(assetDownload.feedEntry);
                ByteArrayInputStream baos = new ByteArrayInputStream(data);
                DataInputStream dos = new DataInputStream(baos);
                feedEntry.readObject(dos);
                dos.close();
                onFinishDownload(feedEntry, assetDownload);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the row's entry, downloads the file when a checksum exists or empty checksums are
     * allowed, then always runs onFinishDownload to verify and publish it. Any exception counts as
     * a failed attempt: the row is reset, counted and saved for a later try. Example: failedCount
     * 10 becomes 11, which is greater than MAX_RETRIES, so the error is reported and the row made
     * not downloadable.
     */
    private void processDownload(AssetDownload assetDownload) throws Exception {

        Log.d(TAG, ">>> processDownload(): " + assetDownload.assetId + " - " + assetDownload.clearances);
        AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
        String subscriberId = sharedPreferences.getString("currentSubscriber", null);

        FeedEntry feedEntry = new FeedEntry();

        try {

            byte[] data = Base64.decode(assetDownload.feedEntry);
            ByteArrayInputStream baos = new ByteArrayInputStream(data);
            DataInputStream dos = new DataInputStream(baos);
            feedEntry.readObject(dos);
            dos.close();

            // With an empty checksum and ignoreEmptyChecksum false, neither branch downloads, yet
            // onFinishDownload below still runs on whatever file is present.
            if (ignoreEmptyChecksum && assetDownload.checksum.equals("")) {
                //Without checksum always download the file.
                downloadFile(feedEntry, assetDownload);
            } else if (!assetDownload.checksum.equals("")) {

                downloadFile(feedEntry, assetDownload);
            }

            onFinishDownload(feedEntry, assetDownload);

        } catch (Exception e) {

            FeedingModuleManagerImpl.writeDownLog("FAIL: " + e.getMessage() + " -- " + e.toString());
            Logger.log(1, this, e.toString());

            // Makes the row look unsent again. checkIn records the time of this failure.
            assetDownload.downloadManagerId = 0;
            assetDownload.checkIn = new Date().getTime();
            assetDownload.failedCount++;

            if (assetDownload.failedCount > MAX_RETRIES) {
                //Save last exception in order to be shown to the user.
                notifyDownloadError(processException(e), feedEntry, subscriberId);
                assetDownload.downloable = false;
            }

            assetDownloadDAO.save(assetDownload);
        }
    }



    /**
     * Publishes a finished download. It compares the ".tmp" file's MD5 with the row's checksum. On
     * a mismatch outside conciliation mode it deletes both files and records a failed attempt.
     * Otherwise it renames ".tmp" to the final name, sends progress 1 or a cancel notice, finishes
     * the row, imports managed feeds and notifies UpdateFeedManager. It does nothing when the
     * subscriber id is empty.
     */
    private void onFinishDownload(FeedEntry feedEntry, AssetDownload assetDownload) throws Exception {

        AssetDAOImpl assetDAO = new AssetDAOImpl();
        AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();

        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
        String subscriberId = sharedPreferences.getString("currentSubscriber", null);

        if (!subscriberId.isEmpty()) {

            File contentFile;
            File contentFileTmp;

            try{
                // A null content path makes the File constructor throw NullPointerException. The
                // fallback rebuilds both paths from the feed directory and the asset id, the same
                // names downloadFile uses.
                contentFile = new File(feedEntry.getAssetContent().getContentPath());
                contentFileTmp = new File(feedEntry.getAssetContent().getContentPath() + ".tmp");
            }catch(NullPointerException e){

                //Without a content path, fall back to the feed directory.
                contentFile = fileInDirectory(getFeedDirectory(assetDownload.feedId, subscriberId), assetDownload.assetId);
                contentFileTmp = fileInDirectory(getFeedDirectory(assetDownload.feedId, subscriberId), assetDownload.assetId + ".tmp");
                e.printStackTrace();
            }

            // The entry always points at the final file name, so the entry later passed to
            // AssetDAO.process names the renamed file.
            feedEntry.getAssetContent().setContentPath(contentFile.getAbsolutePath());

            String checksum  = "";

            // An empty checksum with ignoreEmptyChecksum set copies "" into checksum, so the
            // comparison below matches and the success path runs without hashing.
            if(assetDownload.checksum.equals("") && ignoreEmptyChecksum){
                checksum = assetDownload.checksum;
            }
            else{
                checksum = FileMD5Hash.getMD5Checksum(contentFileTmp.getAbsolutePath());
            }

            Log.d(TAG, "Checksum: " + checksum + " <=====> " + assetDownload.checksum);
            Log.d(TAG, contentFile.getAbsolutePath());

            // In conciliation mode even a mismatch takes the success path.
            if (!checksum.equals(assetDownload.checksum) && !MobileLibraryFactory.getInstance().isConciliationMode()) {

                if (contentFile.exists()) {
                    contentFile.delete();
                }

                if (contentFileTmp.exists()) {
                    contentFileTmp.delete();
                }

                // While cancelled, the failed attempt is not counted or saved, so the row keeps
                // its previous state.
                if (!cancelDownload) {

                    assetDownload.downloadManagerId = 0;
                    assetDownload.checkIn = new Date().getTime();
                    assetDownload.failedCount++;

                    if (assetDownload.failedCount > MAX_RETRIES) {
                        assetDownload.downloable = false;
                    }

                    assetDownloadDAO.save(assetDownload);
                }
            } else {

                Feed subscribedFeed = new Feed();

                SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
                subscribedFeed = subscribedFeedDAO.find(assetDownload.feedId, subscriberId);

                AssetContent assetContentTmp = new AssetContent();
                AssetContentVO assetContentVO = feedEntry.getAssetContent().toVO();
                FeedVO feedVO = subscribedFeed.toVO();

                if(contentFileTmp.isFile()){
                    // Renamed only if the ".tmp" file exists. The boolean result of renameTo is
                    // not checked.
                    contentFileTmp.renameTo(contentFile);
                }

                if (cancelDownload) {
                    Log.d(TAG, ">>> cancelDownload(): " + assetContentVO.getAssetId());
                    FeedServiceSync.getInstance().notifyCancelDownload(assetContentVO, feedVO);
                } else {
                    FeedServiceSync.getInstance().notifyProgress(1, 0, assetContentVO, feedVO);
                }

                // The row is finished even when cancelled, so a completed but cancelled download
                // is not fetched again.
                assetDownloadDAO.finishDownload(assetDownload);
                Log.d(TAG, ">>> finishDownload(): " + assetDownload.assetId);

                // Only managed feeds are imported into the asset store. UpdateFeedManager is
                // notified for every feed.
                if (subscribedFeed.isManaged()) {

                    assetDAO.process(feedEntry, subscriberId);
                }

                //Notify the processed FeedEntry to the UpdateFeedManager.
                UpdateFeedManager.getInstance().notifyFeedEntry(feedEntry);
            }

        }
    }



    /**
     * Prepares the feed directory, deletes old final and ".tmp" files, enqueues the URL with the
     * system DownloadManager to land in ".tmp", stores the system id in the row, then polls until
     * the status is no longer running or pending. The final status is not inspected here;
     * onFinishDownload's checksum decides the outcome. It is skipped when the subscriber id is
     * empty.
     */
    private void downloadFile(FeedEntry feedEntry, AssetDownload assetDownload) throws Exception {

        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
        String subscriberId = sharedPreferences.getString("currentSubscriber", null);

        if (!subscriberId.isEmpty()) {
            Feed subscribedFeed = new Feed();

            SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
            subscribedFeed = subscribedFeedDAO.find(assetDownload.feedId, subscriberId);
            FeedVO feedVO = subscribedFeed.toVO();

            Cursor mCursor = null;
            File contentFile;
            File contentFileTmp;

            try {
                File path = this.getFeedDirectory(assetDownload.feedId, subscriberId);

                File noMedia = new File(path, ".nomedia");
                // The ".nomedia" marker tells Android media scanners not to index this folder.
                noMedia.createNewFile();

                contentFile = fileInDirectory(path, assetDownload.assetId);
                if (contentFile.exists()) {
                    contentFile.delete();
                }

                contentFileTmp = fileInDirectory(path, assetDownload.assetId + ".tmp");
                if (contentFileTmp.exists()) {
                    contentFileTmp.delete();
                }

                Uri uri = Uri.parse(assetDownload.url);

                DownloadManager mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(uri);

                // Downloading under the ".tmp" name keeps the final file absent until its checksum
                // has been checked.
                request.setDestinationUri(Uri.parse("file://" + contentFileTmp.getAbsolutePath()));

                request.setVisibleInDownloadsUi(false);
                request.setTitle(feedEntry.getAssetContent().description);
                mDownloadId = mDownloadManager.enqueue(request);
                // The row is saved as soon as the system id is known, before polling starts.
                assetDownload.downloadManagerId = mDownloadId;
                AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
                assetDownloadDAO.save(assetDownload);

                mCursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId));

                // A filter on one id should yield exactly one row. Anything else throws, and
                // processDownload counts that as a failed attempt.
                if (mCursor == null || mCursor.isClosed() || mCursor.getCount() != 1) {
                    throw new RuntimeException("Cursor is in an unexpected state.");
                }

                mCursor.moveToFirst();

                mStatusIndex = mCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                mBytesSoFarIndex = mCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                mTotalBytesIndex = mCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                // Set before the first notification, so progress events carry the path the file
                // will have after the rename.
                feedEntry.getAssetContent().setContentPath(contentFile.getAbsolutePath());

                AssetContent assetContentTmp = new AssetContent();
                AssetContentVO assetContentVO = feedEntry.getAssetContent().toVO();

                FeedServiceSync.getInstance().notifyProgress(0, 0, assetContentVO, feedVO);

                long bytesSoFar = mCursor.getLong(mBytesSoFarIndex);
                long totalLength = mCursor.getLong(mTotalBytesIndex);

                int status = mCursor.getInt(mStatusIndex);

                long initAccSoFar = 0;
                long initAccTime = System.currentTimeMillis();
                int currentSpeed = 0;

                Log.i(TAG, "download status=" + this.getDMStatusText(status));

                // just one cursor result is expected.
                while ((status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING)
                        && mCursor.requery() && mCursor.getCount() == 1) {

                    // The loop does not sleep between requeries. The time check below limits
                    // notifications to about one per second.
                    mCursor.moveToFirst();

                    long timeA = System.currentTimeMillis();

                    // Throttle: read and report only when more than 1000 ms have passed. The speed
                    // is the bytes since the last report divided by 1024. Example: 1572864 bytes
                    // now and 524288 before give 1024.
                    if (timeA - initAccTime > 1000) {

                        bytesSoFar = mCursor.getLong(mBytesSoFarIndex);
                        totalLength = mCursor.getLong(mTotalBytesIndex);

                        float percent = (float) bytesSoFar / (float) totalLength;

                        if (bytesSoFar - initAccSoFar > 0) {
                            currentSpeed = (int) ((bytesSoFar - initAccSoFar) / 1024);
                        }

                        // Capped at 0.99, so the value 1 is only sent by onFinishDownload after
                        // the file has been checked. Example: 1000 of 1000 bytes reports 0.99.
                        float progress = Math.min(percent, 0.99f);
                        FeedServiceSync.getInstance().notifyProgress(progress, currentSpeed, assetContentVO, feedVO);

                        initAccTime = System.currentTimeMillis();
                        initAccSoFar = bytesSoFar;
                    }

                    status = mCursor.getInt(mStatusIndex);

                    // Note: Do NOT use cursor.getInt() or other similar "get" methods
                    // unless you're sure the column exists! Otherwise, exceptions such
                    // as "CursorIndexOutOfBoundsException" will be thrown.
                }

            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        }
    }

    /**
     * Downloads one URL synchronously into the feed directory, outside the queue. It derives the
     * file name, polls progress, renames ".tmp" to the final name and returns the final absolute
     * path. It returns null when the subscriber id is empty. No checksum is checked and exceptions
     * propagate to the caller.
     */
    public String downloadFile(String feedId, String assetId, String url, String description) throws Exception {

        // The name is the asset id up to its first dot, plus the URL's text from its last dot,
        // plus "lf". Example: asset id "report.pdf" and a url ending in "/doc.PDF" give
        // "report.PDFlf". An asset id without a dot makes substring throw.
        int cutIndex = assetId.indexOf(".");
        String name = assetId.substring(0, cutIndex);
        int extensionIndex = url.lastIndexOf(".");
        String extension = url.substring(extensionIndex);
        String fileName = name + extension + "lf";
        String resultPath = null;

        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
        String subscriberId = sharedPreferences.getString("currentSubscriber", null);

        if (subscriberId.isEmpty()) {
            return null;
        }

        Cursor mCursor = null;
        File contentFile;
        File contentFileTmp;

        try {

            File path = this.getFeedDirectory(feedId, subscriberId);

            File noMedia = new File(path, ".nomedia");
            noMedia.createNewFile();

            contentFile = fileInDirectory(path, fileName);
            if (contentFile.exists()) {
                contentFile.delete();
            }

            contentFileTmp = fileInDirectory(path, fileName + ".tmp");
            if (contentFileTmp.exists()) {
                contentFileTmp.delete();
            }

            Uri uri = Uri.parse(url);


            DownloadManager mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            request.setDestinationUri(Uri.parse("file://" + contentFileTmp.getAbsolutePath()));
            request.setVisibleInDownloadsUi(false);
            request.setTitle(description);
            mDownloadId = mDownloadManager.enqueue(request);
            mCursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId));

            if (mCursor == null || mCursor.isClosed() || mCursor.getCount() != 1) {
                throw new RuntimeException("Cursor is in an unexpected state.");
            }

            mCursor.moveToFirst();

            mStatusIndex = mCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            mBytesSoFarIndex = mCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            mTotalBytesIndex = mCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            Feed subscribedFeed = new Feed();

            SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
            subscribedFeed = subscribedFeedDAO.find(feedId, subscriberId);
            FeedVO feedVO = subscribedFeed.toVO();
            AssetDAO assetDAO = new AssetDAOImpl();
            AssetContent assetContent = new AssetContent();
            // Looked up with the original asset id, not the derived file name. It is used only for
            // the progress notifications.
            AssetContentVO assetContentVO = assetDAO.getAsset(feedId, subscriberId, assetId);

            int status = mCursor.getInt(mStatusIndex);

            Log.i(TAG, "download status=" + this.getDMStatusText(status));


            long bytesSoFar = mCursor.getLong(mBytesSoFarIndex);
            long totalLength = mCursor.getLong(mTotalBytesIndex);
            long initAccSoFar = 0;
            long initAccTime = System.currentTimeMillis();
            int currentSpeed = 0;

            // just one cursor result is expected.
            while ((status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) && mCursor.requery() && mCursor.getCount() == 1) {

                mCursor.moveToFirst();

                long timeA = System.currentTimeMillis();

                if (timeA - initAccTime > 1000) {

                    bytesSoFar = mCursor.getLong(mBytesSoFarIndex);
                    totalLength = mCursor.getLong(mTotalBytesIndex);

                    float percent = (float) bytesSoFar / (float) totalLength;

                    if (bytesSoFar - initAccSoFar > 0) {
                        currentSpeed = (int) ((bytesSoFar - initAccSoFar) / 1024);
                    }

                    float progress = Math.min(percent, 0.99f);
                    FeedServiceSync.getInstance().notifyProgress(progress, currentSpeed, assetContentVO, feedVO);

                    initAccTime = System.currentTimeMillis();
                    initAccSoFar = bytesSoFar;
                }

                status = mCursor.getInt(mStatusIndex);

            }

            // Runs whatever status ended the loop. resultPath is the final path whether or not a
            // rename took place.
            onFinishDownload(feedId, fileName, contentFile.getAbsolutePath());
            resultPath = contentFile.getAbsolutePath();

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return resultPath;
    }

    /**
     * Only moves the ".tmp" file to its final name when it exists. There is no checksum check, row
     * update or notification here.
     */
    private void onFinishDownload(String feedId, String assetName, String contentPath) throws Exception {

        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
        String subscriberId = sharedPreferences.getString("currentSubscriber", null);

        if (!subscriberId.isEmpty()) {

            File contentFile;
            File contentFileTmp;
            try{
                contentFile = new File(contentPath);
                contentFileTmp = new File(contentPath + ".tmp");
            }catch(NullPointerException e){

                //Without a content path, fall back to the feed directory.
                contentFile = fileInDirectory(getFeedDirectory(feedId, subscriberId), assetName);
                contentFileTmp = fileInDirectory(getFeedDirectory(feedId, subscriberId), assetName + ".tmp");
                e.printStackTrace();
            }

            if(contentFileTmp.isFile()){
                contentFileTmp.renameTo(contentFile);
            }
        }
    }

    /**
     * Readable text for a system DownloadManager status, used to log the first status of a
     * download.
     */
    private String getDMStatusText(int status) {

        String text;

        switch (status) {
            case DownloadManager.STATUS_FAILED:
                text = "Failed";
                break;

            case DownloadManager.STATUS_PAUSED:
                text = "Paused";
                break;

            case DownloadManager.STATUS_PENDING:
                text = "Pending";
                break;

            case DownloadManager.STATUS_RUNNING:
                text = "Running";
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                text = "Successful";
                break;

            default:
                text = "Unexpected download status=" + status;
                break;
        }

        return text;
    }

    /**
     * Picks the directory layout from the feed's stored optimized flag. A feed with no StatusFeed
     * row is treated as optimized. It returns null when the lookup throws; fileInDirectory then
     * resolves names against the working directory.
     */
    public File getFeedDirectory(String feedId, String subscriberId) {
         File feedDir = null;
        StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
        try {

            StatusFeed statusFeed = statusFeedDAO.find(feedId);
            if (statusFeed != null) {
                feedDir = getFeedDirectory(feedId, subscriberId, statusFeed.optimized);
            }else{
                feedDir = getFeedDirectory(feedId, subscriberId, true);
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException iae) {
            iae.printStackTrace();
        }
        return feedDir;
    }

    /**
     * Builds external storage/Android/data/package/files/applicationCode/dir. dir is the feed id
     * for optimized feeds, and GUID.string2GUID(feedId + subscriberId) otherwise, which gives each
     * subscriber its own folder. Example: "F1" and "S9", not optimized, use
     * GUID.string2GUID("F1S9"). A missing folder is created with mkdirs, whose result is not
     * checked.
     */
    private File getFeedDirectory(String feedId, String subscriberId, boolean optimized) {

        String directory = feedId;

        if (!optimized) {
            directory = GUID.string2GUID(feedId + subscriberId);
        }

        String cahePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + MobileLibraryFactory.getInstance().getContext().getPackageName() + "/files/";
        File dir = new File(cahePath + applicationCode + "/" + directory);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Resolves a name inside dir and rejects any whose canonical path is not strictly below dir.
     * Example: dir /a/feed with name "../other" resolves to /a/other, which does not start with
     * "/a/feed/", so IOException is thrown. The name "." fails too, because the separator is
     * required.
     */
    private static File fileInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // A null dir uses the working directory as base, which matches how new File(null, name)
        // resolves the name.
        String basePath = (dir != null ? dir : new File(".")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("File name outside feed directory: " + name);
        }
        return file;
    }

    /**
     * Reports the error for the entry together with its subscribed feed, using an empty Feed when
     * none is stored. It returns quietly if either argument is null.
     */
    private void notifyDownloadError(LeapException lex, FeedEntry feedEntry, String subscriberId) throws DataAccessException {

        if (feedEntry == null || lex == null) {
            return;
        }

        SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
        Feed subscribedFeed = subscribedFeedDAO.find(feedEntry.getFeedId(), subscriberId);

        FeedVO feedVO = new Feed();

        if (subscribedFeed != null) {
            feedVO = subscribedFeed.toVO();
        }

        FeedServiceSync.getInstance().notifyDownloadError(lex, feedEntry.toVO(), feedVO);

    }


    /**
     * Merges the incoming row with the queued row by the action codes of their decoded entries.
     * When asset and feed ids match, the queued row is finished and the result is what
     * processQueue saves. Incoming 0 returns the incoming row. 1 over queued 0, and 3 over queued
     * 0, return a merged row. 1 over 1 and 3 over 1 or 3 return the incoming row. Incoming 2 or
     * other pairs return null. If the ids differ or decoding fails, it returns null and leaves the
     * queued row untouched.
     */
    private AssetDownload processAssetDownload(AssetDownload assetDownload, AssetDownload assetDownloadQueue){

        AssetDownload assetDownloadReturn = null;

        try {

            FeedEntry feedEntryAssetDownload = new FeedEntry();
            byte[] dataUpdate1 = Base64.decode(assetDownload.feedEntry);
            ByteArrayInputStream bais = new ByteArrayInputStream(dataUpdate1);
            DataInputStream dis = new DataInputStream(bais);

            feedEntryAssetDownload.readObject(dis);
            dis.close();

            FeedEntry feedEntryAssetDownloadQueue = new FeedEntry();
            byte[] dataUpdate2 = Base64.decode(assetDownloadQueue.feedEntry);
            ByteArrayInputStream bais1 = new ByteArrayInputStream(dataUpdate2);
            DataInputStream dis1 = new DataInputStream(bais1);

            feedEntryAssetDownloadQueue.readObject(dis1);
            dis1.close();

            AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();

            if(feedEntryAssetDownload.getAssetContent().assetId.equals(feedEntryAssetDownloadQueue.getAssetContent().assetId) && feedEntryAssetDownload.getFeedId().equals(feedEntryAssetDownloadQueue.getFeedId()))
            {

                if(feedEntryAssetDownload.getAssetContent().getAction() == 0) {

                    assetDownloadReturn = assetDownload;
                }
                if(feedEntryAssetDownload.getAssetContent().getAction() == 1) {

                    switch (feedEntryAssetDownloadQueue.getAssetContent().getAction()){
                        case 0:
                            assetDownloadReturn = serializedFeedEntry(feedEntryAssetDownload,feedEntryAssetDownloadQueue,1,0);
                            // The merged row is new, so the incoming optimized flag is copied onto
                            // it.
                            assetDownloadReturn.optimized = assetDownload.optimized;
                            break;

                        case 1:
                            assetDownloadReturn = assetDownload;
                            break;
                        default:
                            break;
                    }
                }
                if(feedEntryAssetDownload.getAssetContent().getAction() == 3) {

                    switch (feedEntryAssetDownloadQueue.getAssetContent().getAction()){
                        case 0:
                            assetDownloadReturn = serializedFeedEntry(feedEntryAssetDownload,feedEntryAssetDownloadQueue,3,0);
                            assetDownloadReturn.optimized = assetDownload.optimized;
                            break;

                        case 1:
                            assetDownloadReturn = assetDownload;

                            break;

                        case 3:
                            assetDownloadReturn = assetDownload;
                            break;
                        default:
                            break;
                    }

                }
                if(feedEntryAssetDownload.getAssetContent().action == 2)
                {
                    assetDownloadReturn = null;
                }

                try {
                    // Done once the ids match, whatever the result, so the incoming row, if any,
                    // replaces the queued one.
                    assetDownloadDAO.finishDownload(assetDownloadQueue);
                } catch (DataAccessException exeption) {

                    Logger.log(1, this, exeption.toString());
                    exeption.printStackTrace();
                }
            }


        } catch (IOException exe) {
            Logger.log(1,this,exe.toString());
            exe.printStackTrace();
        }
        return  assetDownloadReturn;
    }


    /**
     * Builds a fresh row from fUpdate, sets the entry's action to actionOnQueue and stores the
     * serialized fUpdate in the row. For newAction 3, the url, checksum, size, id and several
     * content fields come from the queued entry, so the queued file is kept while the rest of the
     * update applies. Otherwise fUpdate's own url and size are used, and its checksum unless it is
     * "null". fUpdate itself is modified.
     */
    private AssetDownload serializedFeedEntry(FeedEntry fUpdate, FeedEntry fInQueue,int newAction, int actionOnQueue){
        AssetDownload assetDownloadUpdate = new AssetDownload();

        if(newAction == 3){
            assetDownloadUpdate.url = fInQueue.getAssetContent().remoteUrl;
            assetDownloadUpdate.checksum = fInQueue.getAssetContent().checksum;
            assetDownloadUpdate.size = fInQueue.getAssetContent().fileLength;
            assetDownloadUpdate.assetId = fInQueue.getAssetContent().assetId;

            fUpdate.getAssetContent().remoteFile =  fInQueue.getAssetContent().remoteFile;
            fUpdate.getAssetContent().remoteUrl =  fInQueue.getAssetContent().remoteUrl;
            fUpdate.getAssetContent().fileLength =  fInQueue.getAssetContent().fileLength;
            fUpdate.getAssetContent().assetId =  fInQueue.getAssetContent().assetId;
            fUpdate.getAssetContent().name =  fInQueue.getAssetContent().name;
            fUpdate.getAssetContent().creationDate  = fInQueue.getAssetContent().creationDate;
            fUpdate.getAssetContent().updateAt =  fInQueue.getAssetContent().updateAt;
            fUpdate.getAssetContent().version =  fInQueue.getAssetContent().version;
            fUpdate.getAssetContent().checksum =  fInQueue.getAssetContent().checksum;

        }
        else{
            assetDownloadUpdate.assetId = fUpdate.getAssetContent().assetId;
            assetDownloadUpdate.url = fUpdate.getAssetContent().remoteUrl;


            if(fUpdate.getAssetContent().getChecksum().equals("null")){
                assetDownloadUpdate.checksum = fInQueue.getAssetContent().checksum;
            }
            else {
                assetDownloadUpdate.checksum = fUpdate.getAssetContent().checksum;
            }
            assetDownloadUpdate.size = fUpdate.getAssetContent().fileLength;
        }

        // Example: an action-1 update over a queued action-0 entry is stored with action 0.
        fUpdate.getAssetContent().action = actionOnQueue;
        assetDownloadUpdate.feedId = fUpdate.getFeedId();
        assetDownloadUpdate.downloadManagerId = 0;
        assetDownloadUpdate.checkIn = new Date().getTime();
        assetDownloadUpdate.failedCount = assetDownloadUpdate.failedCount;
        assetDownloadUpdate.onDemand = fUpdate.getAssetContent().downloadOnlyOnDemmand ? 1 : 0;
        assetDownloadUpdate.onlyWifi = fUpdate.getAssetContent().downloadOnlyOnWifi ? 1 : 0;

        // Save the changes
        ByteArrayOutputStream baosUpdate = new ByteArrayOutputStream();
        DataOutputStream dosUpdate = new DataOutputStream(baosUpdate);
        // On an IOException the bytes written so far are still encoded below.
        try {
            fUpdate.writeObject(dosUpdate);
            dosUpdate.close();
        } catch (IOException exa) {
            Logger.log(1, this, exa.toString());
            exa.printStackTrace();
        }

        byte[] dataUpdateSave = baosUpdate.toByteArray();
        assetDownloadUpdate.feedEntry = new String(Base64.encode(dataUpdateSave));

        return assetDownloadUpdate;
    }

    public boolean isCancelDownload() {
        return cancelDownload;
    }

    public void setCancelDownload(boolean cancelDownload) {
        this.cancelDownload = cancelDownload;
    }

    public boolean isPauseAllDownload() {
        return pauseAllDownload;
    }

    /**
     * Sets both flags to the same value, so pausing also stops the current draining and unpausing
     * clears the cancel. It then wakes the worker, blocking until the worker releases its monitor
     * in wait.
     */
    public void setPauseAllDownload(boolean pauseAllDownload) {

        Log.d(TAG, "setPauseAllDownload");
        this.pauseAllDownload = pauseAllDownload;
        this.cancelDownload = pauseAllDownload;

        synchronized (this.thread) {
            thread.notifyAll();
        }
    }

    /**
     * Maps a failure to a LeapException. A missing connection gives 602 and a
     * communication-failure notice, other connection errors give 633, JSON-RPC errors keep the
     * server's code with source "LeapCentral", and anything else gives 0. The types are tested in
     * this order, so the first match wins.
     */
    private LeapException processException(Exception e) throws LeapException {
        LeapException lex;

        if (e instanceof NoConnectionException) {
            ComunicationFailure.sendNotification();

            lex = new LeapException(602, "LeapFeedingModule", e);
        } else if (e instanceof ConnectionException) {
            lex = new LeapException(633, "LeapFeedingModule", e);
        } else if (e instanceof JSONRPCException) {
            int erroCode = ((JSONRPCException) e).getErrorCode();
            lex = new LeapException(erroCode, "LeapCentral", e);
        } else {
            lex = new LeapException(0, "LeapFeedingModule", e);
        }
        return lex;
    }

    /**
     * First completes background downloads, then returns the next pending row for the subscriber
     * given by ProfileServiceImpl. Optimized rows come first, then any row, and only rows of
     * updatingFeed when it is set. It returns null when paused, when nothing is pending, or on a
     * DAO error.
     */
    public AssetDownload getFromQueue() {

        procesBackgroundDownload();

        AssetDownload assetDownload = null;

        if (isPauseAllDownload()) {
            assetDownload = null;
        } else {

            ProfileServiceImpl profileService = new ProfileServiceImpl();
            String subscriberId = profileService.getCurrentSubscriber();

            assetDownload = null;

            AssetDownloadDAOImpl assetDownloadDAO = new AssetDownloadDAOImpl();

            if (updatingFeed != null) {
                try {
                    assetDownload = assetDownloadDAO.getNextPendingDownloadOptimized(subscriberId, updatingFeed);
                    if (assetDownload == null) {
                        assetDownload = assetDownloadDAO.getNextPendingDownload(subscriberId, updatingFeed);
                    }

                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    assetDownload = assetDownloadDAO.getNextPendingDownloadOptimized(subscriberId);
                    if (assetDownload == null) {

                        assetDownload = assetDownloadDAO.getNextPendingDownload(subscriberId);
                    }

                } catch (DataAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return assetDownload;
    }

    /**
     * Clears the cancel flag and wakes the worker. If the thread is not alive it calls start;
     * start on a thread that has already run throws IllegalThreadStateException, which the catch
     * logs.
     */
    public void resume() {

        Log.i(TAG, "resume");
        this.cancelDownload = false;

        synchronized (thread) {
            try {
                if (thread.isAlive()) {
                    thread.notifyAll();
                } else {
                    thread.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the cancel flag and wakes the worker. processCurrentDownload stops before its next row,
     * and the feed loop stops after the current feed. While the flag stays set the run loop does
     * not wait between passes.
     */
    public void pause() {

        Log.i(TAG, "pause");
        this.cancelDownload = true;

        synchronized (thread) {
            try {
                thread.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs. updatingFeed is left unchanged.
     */
    public void notityStartUpdateFeed(String feedId) {

        Log.d(TAG, "notityStartUpdateFeed");
    }

    public void notityStopUpdateFeed(String feedId) {

        Log.d(TAG, "notityStopUpdateFeed");
        this.updatingFeed = null;
    }

    /**
     * One synchronization pass. It fetches subscribed feeds, orders them by priorityFeeds and
     * announces the start. For each feed whose optimized flag is unchanged it synchronizes and
     * drains the queue when auto-processing is allowed; a feed whose flag changed is subscribed
     * again. It ends with a finished notice, or with a count of pending failures. Any exception
     * aborts the pass through the outer catch.
     */
    private synchronized void checkSubscribedFeeds() {

        try {

            Log.v(TAG, ">>> checkSubscribedFeeds()");

            UpdateFeedManager updateFeedManager = UpdateFeedManager.getInstance();
            FeedServiceSync feedingService = FeedServiceSync.getInstance();
            FeedList feedList = feedingService.retrieveSubscribedFeedsWithoutCallFlag(3);

            FeedList prioritizedFeeds = new FeedList();

            // Each name adds at most one feed with that exact name, while wildcards add every feed
            // of the matching type. Feeds matched by no entry are left out. Example: ["A",
            // "*TABLE*"] over A (Document), B (Table) and C (Document) gives [A, B], and C is
            // skipped this pass.
            for (int i = 0; i < priorityFeeds.size(); i++) {
                String feedName = priorityFeeds.elementAt(i);
                for (int j = 0; j < feedList.size(); j++) {
                    Feed feed = feedList.get(j);

                    if (feed.name.equals(feedName) && !prioritizedFeeds.contains(feed)) {
                        prioritizedFeeds.add(feed);
                        break;
                    }

                    if ((feedName.equals("*TABLE*") && feed.type.equals("Table")) || (feedName.equals("*ASSET*") && feed.type
                            .equals("Document"))) {
                        if (!prioritizedFeeds.contains(feed)) {
                            prioritizedFeeds.add(feed);
                        }
                    }
                }
            }

            // Falls back to the full list when there are no priority names or none of them
            // matched.
            if (priorityFeeds.size() == 0 || prioritizedFeeds.size() == 0) {
                prioritizedFeeds = feedList;
            }

            //Notify user and details about reconciling
            int feedsToReconcile = 0;

            Context context = MobileLibraryFactory.getInstance().getContext();
            SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);

            String sequences = sharedPreferences.getString("sequences", "");
            String autoAcceptOnDemandPref = sharedPreferences.getString("autoAcceptOnDemand", "false");
            boolean autoAcceptOnDemand = Boolean.parseBoolean(autoAcceptOnDemandPref);

            // Counts the "id:seq;" entries stored by clearData. Example: "f1:5;f2:9;" splits into
            // 2, because String.split drops the trailing empty entry.
            if (sequences != null && sequences.length() > 0) {
                String[] feedSeqs = sequences.split(";");
                feedsToReconcile = feedSeqs.length;
            }
            feedingService.feedingSynchronizationStartedNotification(prioritizedFeeds.size(), feedsToReconcile);

            SubscribedFeedDAO subscribedFeedDAO = new SubscribedFeedDAOImpl();
            String subscriberId = sharedPreferences.getString("currentSubscriber", null);

            for (int i = 0; i < prioritizedFeeds.size(); i++) {

                // Counts down the feeds left, including the current one: 3, 2, 1 for three feeds.
                feedingService.feedingFeedsAvailableForSyncNotification(prioritizedFeeds.size() - i);

                Feed feed = prioritizedFeeds.get(i);
                boolean oldOptimization = feed.optimized;
                // The stored record is read again, and its optimized flag is compared with the one
                // from the service list to detect a change.
                feed = subscribedFeedDAO.find(feed.idFeed, subscriberId);

                if (oldOptimization == feed.isOptimized()) {

                    // Example: download true, onlyWifi true and no Wi-Fi reachable give false
                    // unless autoAcceptOnDemand, so this feed is neither synchronized nor drained.
                    boolean autoProcessDownloads = autoAcceptOnDemand || (feed.download && (feed.onlyWifi && DeviceConnection
                            .networkWifiReachable() || !feed.onlyWifi));

                    if (autoProcessDownloads) {
                        try {
                            if (!cancelDownload) {
                                // This test only logs; synchronize runs either way.
                                if (sleepTime == 0 && (feed.name.endsWith("_Parties") || feed.name
                                        .endsWith("_Orders") || feed.name.endsWith("_Products") || feed.name.endsWith("_Payments"))) {
                                    Log.d(TAG, ">>> processSync() jump parties!");
                                }

                                updateFeedManager.synchronize(feed.idFeed);
                            }

                            Log.d(TAG, ">>> processCurrentDownload() canceled: " + cancelDownload);
                            // The queue is drained after each feed's sync. When cancelled,
                            // processCurrentDownload returns at once.
                            this.processCurrentDownload();
                            Log.d(TAG, ">>> processSync() " + feed.getName());

                            // The cancel is consumed here: the flag is cleared and the remaining
                            // feeds are skipped, but the finish notice below is still sent.
                            if (cancelDownload) {
                                cancelDownload = false;
                                break;
                            }

                        } catch (Exception ex) {
                            Logger.log(ex);
                            ex.printStackTrace();
                        }
                    }

                    // An on-demand feed that is not downloaded automatically is announced to the
                    // user instead.
                    if (!autoAcceptOnDemand && feed.onDemand && !feed.download) {
                        feedingService.notifyReceiveOnDemandContent(feed);
                    }
                } else {
                    // The optimization setting changed, so subscribe to the feed again.
                    feedingService.cancelSubscription(feed.idFeed, 0);
                    feedingService.subscribeToFeed(feed.idFeed, feed.isManaged, 0);
                }
            }

            try {
                AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
                // The number of pending failed rows decides which finish notification is sent.
                ArrayList<AssetDownload> failList = assetDownloadDAO.getPendingFailedDownload(subscriberId);

                int pendingsSize = failList.size();

                if (pendingsSize > 0) {

                    Log.d(TAG, ">>> processDownloadFinished with " + pendingsSize + " fails.");
                    feedingService.feedingSynchronizationFinishedWithPendingNotification(pendingsSize);
                } else {
                    feedingService.feedingSynchronizationFinishedNotification();
                }

            } catch (DataAccessException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            Logger.log(e);
            e.printStackTrace();
        }
    }

    public void notifySubscription(){
    }



    /**
     * Takes rows from getFromQueue until none is left, a cancel is set, or storage permission is
     * missing. Rows with no checksum (unless allowed) or more than MAX_RETRIES failures are
     * finished without downloading; the rest go to processDownload. A row saved back with a higher
     * failedCount may be picked again in this same loop, so its retries can run back to back.
     */
    private void processCurrentDownload() {

        while (true) {
            AssetDownload document = getFromQueue();

            if (document == null || cancelDownload || !appHasPermissions()) {
                break;
            }

            try {

                if (document.checksum.length() == 0 && !ignoreEmptyChecksum) {
                    AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
                    assetDownloadDAO.finishDownload(document);
                } else if (document.failedCount > MAX_RETRIES) {
                    FeedingModuleManagerImpl.writeDownLog("FAIL: " + document.assetId);
                    AssetDownloadDAO assetDownloadDAO = new AssetDownloadDAOImpl();
                    assetDownloadDAO.finishDownload(document);
                } else {
                    FeedingModuleManagerImpl.writeDownLog("TRY: " + document.assetId);
                    this.processDownload(document);
                    FeedingModuleManagerImpl.writeDownLog("FINISH: " + document.assetId);
                }
            } catch (Exception e) {
                FeedingModuleManagerImpl.writeDownLog("FAIL: " + document.assetId);
                e.printStackTrace();
            }
        }

    }

    /**
     * Reconciliation pass: notifies the start, saves server sequences and drops feed tables
     * through clearData, then compares sequences in conciliate. When conciliate did work, it
     * drains the queue, synchronizes, leaves conciliation mode and notifies the finish. Otherwise
     * it only synchronizes and the mode stays on, so the next pass reconciles again and clearData
     * runs again.
     */
    private void conciliateSubscribedFeeds() {

        try {
            Log.d(TAG, ">>> conciliateSubscribedFeeds");
            FeedServiceSync.getInstance().notifyReconcileStarted();
            clearData();
            boolean conciliationStill = conciliate();

            if (conciliationStill) {
                processCurrentDownload();
                checkSubscribedFeeds();
                MobileLibraryFactory.getInstance().setInConciliationMode(false);
                FeedServiceSync.getInstance().notifyReconcileFinished();

            }
            else {
                checkSubscribedFeeds();
            }
            Log.d(TAG, ">>> conciliateSubscribedFeeds Finished");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the "isLogged" preference parses as true. It stores "id:seq;" for every
     * subscribed feed under "sequences", then drops every table whose name matches LIKE 'feed%'
     * and recreates the status, download and visibility tables through their DAOs. Example: feeds
     * f1 at 5 and f2 at 9 store "f1:5;f2:9;".
     */
    private void clearData() throws Exception {

        Log.d(TAG, ">>> clearData");
        SharedPreferences sharedPreferencesSession = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", Context.MODE_PRIVATE);
        String isLogged = sharedPreferencesSession.getString("isLogged", null);
        if (Boolean.parseBoolean(isLogged)) {

            FeedVOList feedListToSubscribed = FeedServiceSync.getInstance().retrieveSubscribedFeeds("LITE_CONTENT_MANAGEMENT");
            String sequences = "";
            for (FeedVO feed : feedListToSubscribed) {
                sequences += feed.getIdFeed() + ":" + feed.getSequenceNumber() + ";";
            }

            SharedPreferences.Editor editor = sharedPreferencesSession.edit();
            editor.putString("sequences", sequences);
            editor.commit();
            DataBaseHelper databaseHelper = DataBaseHelper.getInstance();

            // The sqlite_master query runs before any DROP, so the list of tables to drop is
            // complete before dropping starts.
            Cursor c = databaseHelper.getDataBase().rawQuery("SELECT name FROM sqlite_master WHERE type='table' and name like 'feed%'", null);
            String result;
            while (c.moveToNext()) {
                result = c.getString(0);
                databaseHelper.getDataBase().execSQL("DROP TABLE IF EXISTS " + result);

            }

            c.close();
            StatusFeedDAOImpl statusFeedDAO = new StatusFeedDAOImpl();
            statusFeedDAO.createTable();

            AssetDownloadDAOImpl assetDownloadDAO = new AssetDownloadDAOImpl();
            assetDownloadDAO.createTable();

            AssetVisibilityDAOImpl assetVisibilityDAO = new AssetVisibilityDAOImpl();
            assetVisibilityDAO.createTable();

            Log.d(TAG, ">>> clearData OK");

        }
    }

    /**
     * When "sequences" is non-empty, orders feeds as checkSubscribedFeeds does. For each feed with
     * a StatusFeed row it sets conciliate if the local sequence is below the stored server one,
     * saves it and synchronizes; per-feed errors are reported with code 0. It returns true only
     * when sequences were present. The preference is always cleared at the end, so a second call
     * returns false.
     */
    private boolean conciliate() {
        Log.d(TAG, ">>> conciliate");
        boolean reconcileDone = false;
        Context context = MobileLibraryFactory.getInstance().getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
        try {
            String sequences = sharedPreferences.getString("sequences", "");

            if (sequences != null && sequences.length() > 0) {
                FeedServiceSync feedingService = FeedServiceSync.getInstance();

                reconcileDone = true;

                String[] feedSeqs = sequences.split(";");

                FeedList feedListToSubscribed = FeedingModuleFactory.getInstance().getFeedService().retrieveSubscribedFeeds(0);
                FeedList prioritizedFeeds = new FeedList();

                for (int i = 0; i < priorityFeeds.size(); i++) {
                    String feedName = priorityFeeds.elementAt(i);
                    for (int j = 0; j < feedListToSubscribed.size(); j++) {
                        Feed feed = feedListToSubscribed.get(j);

                        if (feed.name.equals(feedName) && !prioritizedFeeds.contains(feed)) {
                            prioritizedFeeds.add(feed);
                            break;
                        }

                        if ((feedName.equals("*TABLE*") && feed.type.equals("Table")) || (feedName.equals("*ASSET*") && feed.type
                                .equals("Document"))) {
                            if (!prioritizedFeeds.contains(feed)) {
                                prioritizedFeeds.add(feed);
                            }
                        }
                    }
                }

                if (priorityFeeds.size() == 0 || prioritizedFeeds.size() == 0) {
                    prioritizedFeeds = feedListToSubscribed;
                }

                StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();

                feedingService.feedingSynchronizationStartedNotification(prioritizedFeeds.size(), feedSeqs.length);

                for (int i = 0; i < prioritizedFeeds.size(); i++) {

                    feedingService.feedingFeedsAvailableForSyncNotification(prioritizedFeeds.size() - i);

                    Feed feed = prioritizedFeeds.get(i);
                    String seq = getSequenceNumber(feedSeqs, feed.getIdFeed());

                    try {
                        StatusFeed statusFeed = statusFeedDAO.find(feed.getIdFeed());
                        if (statusFeed != null) {
                            Log.d(TAG, ">>> conciliateSubscribedFeeds " + statusFeed.name);
                            UpdateFeedManager updateFeedManager = UpdateFeedManager.getInstance();
                            updateFeedManager.setEvent("conciliate");

                            // Example: local "5" and stored "9" mark the feed for conciliation. A
                            // feed missing from the stored list gets "", which makes parseInt
                            // throw, and the per-feed catch reports it.
                            if (Integer.parseInt(statusFeed.sequenceNumber) < Integer.parseInt(seq)) {
                                statusFeed.conciliate = true;
                                feedingService.feedingFeedSyncStartedNotification(feed.getIdFeed(), true);

                            } else {
                                statusFeed.conciliate = false;
                                feedingService.feedingFeedSyncStartedNotification(feed.getIdFeed(), false);
                            }
                            statusFeedDAO.save(statusFeed);
                            updateFeedManager.synchronize(feed.idFeed);
                            feedingService.feedingFeedSyncFinishedNotification(feed.getIdFeed(), false, null);
                        }
                    } catch (Exception error) {
                        Log.d(TAG, ">>> clearData error");
                        error.printStackTrace();
                        Logger.log(1, this, error.toString());
                        LeapException lex = new LeapException(0, "LeapFeedingModule", error);
                        feedingService.feedingFeedSyncFinishedNotification(feed.getIdFeed(), false, lex);
                    }

                }
            }
        } catch (LeapException e) {
            Log.d(TAG, ">>> conciliate error");
            e.printStackTrace();
        }
        // Cleared even after a LeapException, so stored sequences are used at most once.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("sequences", "");
        editor.commit();
        Log.d(TAG, ">>> conciliate OK");

        return reconcileDone;
    }

    /**
     * Linear search of "id:seq" entries; returns the sequence of the first entry whose id matches,
     * or "". Example: ["f1:5", "f2:9"] with "f2" gives "9". An entry without ':' makes substring
     * throw.
     */
    private String getSequenceNumber(String[] feedSeqs, String feedId) {
        String seq = "";
        for (int i = 0; i < feedSeqs.length; i++) {
            String temp = feedSeqs[i].substring(0, feedSeqs[i].indexOf(":"));

            seq = feedSeqs[i].substring(feedSeqs[i].indexOf(":") + 1);

            if (temp.equals(feedId)) {
                return seq;
            }
        }

        return "";
    }

    /**
     * Sets the cancel flag without waking the worker, so it only takes effect at the worker's next
     * check.
     */
    public void notifyLogin() {

        Log.v(TAG, ">>> notifyLogin()");
        this.cancelDownload = true;

    }

    /**
     * Zeroes sleepTime but not step, so the next wait still follows the table. Uses notify, which
     * wakes one waiter; in this class only the worker waits on that monitor.
     */
    public void notifyDK() {
        this.sleepTime = 0;
        try {
            // Woken from another thread, as resume is: the worker holds its monitor during a pass,
            // and the caller may be the main thread.
            Thread wake = new Thread("notifyDK") {
                @Override
                public void run() {
                    synchronized (thread) {
                        thread.notify();
                    }
                }
            };
            wake.setDaemon(true);
            wake.start();
        } catch (Exception exception) {
            Log.i("notifyDK", "Exception" + exception);
        }
    }

    /**
     * On API 23 and above, returns true only when WRITE_EXTERNAL_STORAGE is granted; below 23 it
     * always returns true. processCurrentDownload stops taking rows when this is false.
     */
    private boolean appHasPermissions(){
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+
            Context mContext = MobileLibraryFactory.getInstance().getContext();

            int permissionCheck = ContextCompat.checkSelfPermission(mContext,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                hasPermission = false;
            } else {
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    hasPermission = false;
                } else {
                    hasPermission = true;
                }
            }

        }
        Log.d("APP PERMISSIONS", "Has permissions "+hasPermission);
        return hasPermission;
    }
}
