/*
 * Keeps the user's presentation list as a JSON string, syncs it with a versioned extension on the
 * user's profile, and builds the local files that presentation assets point at. notifyLogin and
 * feedingSynchronizationFinish clear the cached JSON, reload the local and remote version numbers
 * and restart a single background SavePresentationsJob. savePresentations and updatePresentations
 * change the JSON and wake that job through this object's monitor, which also guards the queue of
 * pending saves. The job drains the queue by rendering or linking each asset's files. When the
 * queue is empty, it syncs with the server, recreates any missing asset files, then waits.
 */
package com.nordenia.stencil.lib.core.presentations;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.presentations.entity.Presentation;
import com.nordenia.stencil.lib.core.presentations.entity.PresentationAsset;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.utils.SymLink;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Registers itself with the DirectorService in its constructor; prepare hooks a
 * PresentationsListener into the lite content service, so the end of a synchronization reaches
 * feedingSynchronizationFinish.
 */
class PresentationServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements PresentationService {

	@Inject private LiteContentMModuleManager liteContentMModuleManager;
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private AuthenticatorService mAuthenticatorService;

	private final Application mApplication;
	private final SharedPreferences session;
	private final String configAccountCode;
	private final String configApplicationCode;
	private StencilContentUri content;

    private static final String KEY__STORED_PRESENTATION = "storedPresentations";
    private static final String KEY__STORED_PRESENTATION_VERSION = "storedPresentationVersion";

    private final SymLink mSymLink;

    private List<Presentation> presentations;
    /**
     * Pending saves from savePresentations, consumed first-in first-out by the job, and touched
     * only while holding this object's monitor.
     */
    private final Deque<SavePresentation> assetsQueues = new LinkedList<SavePresentation>();
    private final Gson gson = new Gson();
    private ThreadPool mThreadPool = new ThreadPool();
    private SavePresentationsJob mSaveJob;
    /**
     * storedPresentationVersion is the server copy's version from the profile extension,
     * localVersion is the one last saved in SharedPreferences for this subscriber, and json is the
     * cached list; syncData compares the two versions to decide whether to pull or push json.
     */
    private int storedPresentationVersion = 0;
    private int localVersion;
    private String json;
    private String subscriberId;

	@Inject public PresentationServiceImpl(DirectorService director, Application app) {
		super(1);
    	director.addModule(this);
		mApplication = app;
		mSymLink = new SymLink(app);
    	session = app.getSharedPreferences("Session", Context.MODE_PRIVATE);
		configAccountCode = app.getString(R.string.ACCOUNT_CODE);
		configApplicationCode = app.getString(R.string.APPLICATION_CODE);
		this.content = new StencilContentUri(mApplication);
    }

    @Override
    public void prepare() {
    	mobileLibraryManager.registerModule(liteContentMModuleManager);
        PresentationsListener resourcesListener = new PresentationsListener(this);
        liteContentMModuleManager.getLiteContentMService().registerLiteContentMListener(resourcesListener);
    }

    @Override
    public void executePoissonPill(String subscriberId) {}

    @Override
    public void notifyLogin(String subscriberId) {
    	Log.d("PresService", ">> notifyLogin");
    	json = null;
    	this.subscriberId = subscriberId;
    	// The per-subscriber key is the version key with the subscriber id appended; the value is
    	// 0 when nothing was stored for this subscriber.
    	localVersion = session.getInt(KEY__STORED_PRESENTATION_VERSION+subscriberId,0);
		try {
			final Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			final ExtensionVO extension = mAuthenticatorService.getExtension(profile, KEY__STORED_PRESENTATION_VERSION);
			// When the extension is missing, or its value is not a number,
			// storedPresentationVersion keeps whatever it held before.
			if(extension!=null) {
				storedPresentationVersion = Integer.parseInt(extension.getValue());
			}
		} catch (LeapException e) {
			e.printStackTrace();
		} catch(NumberFormatException nfe){
			nfe.printStackTrace();
		}
    	// Each call stops the previous SavePresentationsJob and starts another on the same pool.
    	if(mSaveJob!=null){ mSaveJob.stop(); }
    	mSaveJob = new SavePresentationsJob();
    	mThreadPool.submit(mSaveJob);
    }

    @Override
	public List<Presentation> getPresentations(){
		// With json null, Gson returns null and Arrays.asList throws, so the catch turns a missing
		// list into an empty one; a non-empty result is a fixed-size list backed by the array.
		final Presentation[] array = gson.fromJson(json, Presentation[].class);
		List<Presentation> list;
		try{ list = Arrays.asList(array); } catch(Exception e){ list = new ArrayList<Presentation>(); }
		return list;
	}

	@Override
	public void updatePresentations(List<Presentation> presentations) {
		// Only the cached JSON changes here; the notifyAll wakes the job so that its next syncData
		// pass sees the new list.
		json = gson.toJson(presentations);
		try {
			synchronized (PresentationServiceImpl.this) { PresentationServiceImpl.this.notifyAll(); }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
	public void savePresentations(List<Presentation> presentations, List<Integer> selectedIndexes, Asset mAsset) {

		// Leave edit mode on every presentation
		for(Presentation presentation: presentations){
			presentation.isInEditMode = false;
		}

		// Save temp assets
		for(final int index: selectedIndexes){

			// Each selected index must be a valid position in presentations.
			Presentation presentation = presentations.get(index);

			// Asset kinds are checked in order: stream, .pdflf, video, image, .ziplf; an asset
			// that matches none of them adds no entry.
			if(mAsset.isStream) {

				final PresentationAsset presentationAsset = new PresentationAsset();
				presentationAsset.assetType = Presentation.AssetTypes.VIDEO.toString();
				// assetname needs at least two characters; for example "clip01" gives "clip", so
				// the id becomes feedId + "clip".
				final String filename = mAsset.assetname.substring(0, mAsset.assetname.length() - 2); // Drop the last two characters
				presentationAsset.assetId = mAsset.feedId + filename;
				presentationAsset.visible = "1";
				presentation.assets.add(presentationAsset);

			}else if(mAsset.contentPath.contains(".pdflf")){

				File file = new File(mAsset.contentPath);
				PdfiumCore pdfiumCore = new PdfiumCore(mApplication);

				try {

					// Adds one entry per page, with ids ending in " p.1", " p.2" and so on;
					// createAsset writes the page images under these same names. If the file can't
					// be opened, the error is printed and no page entries are added.
					ParcelFileDescriptor fd = mApplication.getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
					PdfDocument pdfDocument = pdfiumCore.newDocument(fd);
					int pageCount = pdfiumCore.getPageCount(pdfDocument);

					for(int i=0; i<pageCount; i++){

						final PresentationAsset presentationAsset = new PresentationAsset();
						presentationAsset.assetType = Presentation.AssetTypes.PDF_PAGE.toString();
						presentationAsset.assetId = mAsset.feedId + mAsset.custom11 + " p." + (i + 1);
						presentationAsset.visible = "1";
						presentation.assets.add(presentationAsset);

					}

					pdfiumCore.closeDocument(pdfDocument);
					fd.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}else if(Utils.isVideo(mAsset.contentPath)){

				final PresentationAsset presentationAsset = new PresentationAsset();
				presentationAsset.assetType = Presentation.AssetTypes.VIDEO.toString();
				presentationAsset.assetId = mAsset.feedId + mAsset.custom11;
				presentationAsset.visible = "1";
				presentation.assets.add(presentationAsset);

			}else if(Utils.isImage(mAsset.contentPath)){

				final PresentationAsset presentationAsset = new PresentationAsset();
				presentationAsset.assetType = Presentation.AssetTypes.IMAGE.toString();
				presentationAsset.assetId = mAsset.feedId + mAsset.custom11;
				presentationAsset.visible = "1";
				presentation.assets.add(presentationAsset);

			}else if(mAsset.contentPath.contains(".ziplf")){

				final PresentationAsset presentationAsset = new PresentationAsset();
				presentationAsset.assetType = Presentation.AssetTypes.HTML.toString();
				presentationAsset.assetId = mAsset.feedId + mAsset.custom11;
				presentationAsset.visible = "1";
				presentation.assets.add(presentationAsset);

			}

		}

		// The JSON is updated right away, while the file work for mAsset is queued; LinkedList.add
		// always returns true, so the job is always notified.
		json = gson.toJson(presentations);
		try {
			synchronized (PresentationServiceImpl.this) {
				if(assetsQueues.add(new SavePresentation(presentations, selectedIndexes, mAsset))){
					PresentationServiceImpl.this.notifyAll();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void createAsset(SavePresentation savePresentation){
		createAsset(savePresentation.mAsset);
	}

	/**
	 * Builds files only when custom2 does not parse to a map. A null mAsset throws inside the try
	 * when custom2 is read, and the null check then skips it, so a null from
	 * createAssetFromPresentationAsset does nothing here.
	 */
	private void createAsset(Asset mAsset){

		HashMap<String,String> assets = null;

		try {
			assets = gson.fromJson(mAsset.custom2, HashMap.class);
		} catch (Exception e) {

		}

		if(assets==null && mAsset!=null && mAsset.contentPath!=null){

			if(mAsset.contentPath.contains(".pdflf")){

				File file = new File(mAsset.contentPath);
				PdfiumCore pdfiumCore = new PdfiumCore(mApplication);

				try {

					ParcelFileDescriptor fd = mApplication.getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
					PdfDocument pdfDocument = pdfiumCore.newDocument(fd);
					int pageCount = pdfiumCore.getPageCount(pdfDocument);

					for(int index=0; index<pageCount; index++){

						pdfiumCore.openPage(pdfDocument, index);
						int width = pdfiumCore.getPageWidthPoint(pdfDocument, index);
						int height = pdfiumCore.getPageHeightPoint(pdfDocument, index);
						// Each page is rendered 600 pixels wide, with its height taken from the
						// page's aspect ratio; a 612 x 792 point page gives 792/612 ≈ 1.294 and a
						// 600 x 776 bitmap.
						final float aRatio = height/(float)width;

						// ARGB_8888 - best quality, high memory usage, higher possibility of OutOfMemoryError
						// RGB_565 - little worse quality, twice less memory usage
						final Bitmap bitmap = Bitmap.createBitmap(
								600, (int) (600 * aRatio),
								Bitmap.Config.ARGB_8888);

						pdfiumCore.renderPageBitmap(pdfDocument, bitmap, index, 0, 0,
								600, (int) (600 * aRatio));
						// The PNG name matches the assetId that savePresentations gives this page,
						// and the same name is then passed with the PDF path to createSymLink, as
						// for the other asset kinds.
						final String fileName = mAsset.feedId + mAsset.custom11 + " p." + (index + 1);
						saveImage(bitmap, fileName);
						bitmap.recycle();

						mSymLink.createSymLink(mAsset.contentPath, fileName);

					}

					pdfiumCore.closeDocument(pdfDocument);
					fd.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}else if(mAsset.contentPath.contains(".ziplf")){
				// HTML packages, videos and images get no rendered file, only the symlink named
				// feedId + custom11.
				saveVideoImage(mAsset.contentPath, mAsset.feedId + mAsset.custom11);
			}else if(Utils.isVideo(mAsset.contentPath) || Utils.isImage(mAsset.contentPath)){
				saveVideoImage(mAsset.contentPath, mAsset.feedId + mAsset.custom11);

			}

		}

	}

	/**
	 * Only logs whether the link was made; updatePresentationsDirectory tries again on a later
	 * pass if the path is still missing.
	 */
	private void saveVideoImage(String contentPath, String fileName) {
		final boolean symlink = mSymLink.createSymLink(contentPath, fileName);
		if(symlink){
			Log.d("PresentationService", "SymLink creation OK: " + contentPath);
		}else{
			Log.d("PresentationService", "SymLink creation Failed: " + contentPath);
		}
	}

	@Override
	public String saveImage(Bitmap bmp, String filename){
		FileOutputStream out = null;
		try {
			File folder = new File(FOLDER);
			if(!folder.exists()){ folder.mkdirs(); }
			final File file = new File(folder, filename);
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 95, out);
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		} finally {
				try{ if (out != null) out.close(); }catch(Exception e1){}
		}
	}

	@Override
	public Asset createAssetFromPresentationAsset(PresentationAsset presentationAsset){

		Asset asset = null;

		// The asset id is bound as an argument instead of being concatenated into the SQL
		final String assetSelection = "? LIKE '%'||SUBSTR(assetname, 0, LENGTH(assetname) -1)||'%'"
				+ " AND custom1 IS NOT NULL";
		final String[] assetSelectionArgs = new String[]{ String.valueOf(presentationAsset.assetId) };

		Cursor mapCursor = mApplication.getContentResolver()
				.query(content.getAssetUri(), AssetQuery.PROJECTION, assetSelection, assetSelectionArgs, null);

		// Only the first matching row is used; with no match the method returns null.
		if(mapCursor.moveToNext()){
			asset = Asset.create(mapCursor);
		}

		mapCursor.close();
		return asset;

	}

	@Override
	public void feedingSynchronizationFinish() {
		Log.d("PresService", ">> feedingSynchronizationFinish");
		json = null;
		// Same reload as in notifyLogin, but subscriberId keeps the value from the last login.
		localVersion = session.getInt(KEY__STORED_PRESENTATION_VERSION+subscriberId,0);
		try {
			final Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			final ExtensionVO extension = mAuthenticatorService.getExtension(profile, KEY__STORED_PRESENTATION_VERSION);
			if(extension!=null) {
				storedPresentationVersion = Integer.parseInt(extension.getValue());
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
		}
		if(mSaveJob!=null){ mSaveJob.stop(); }
		mSaveJob = new SavePresentationsJob();
		mThreadPool.submit(mSaveJob);
	}

	/**
	 * Walks every asset in the cached list and rebuilds only those whose symlink path no longer
	 * exists on disk.
	 */
	private void updatePresentationsDirectory(){

		List<Presentation> presentations = getPresentations();

		for(Presentation presentation: presentations){
			for(PresentationAsset presentationAsset: presentation.assets){
				final String path = mSymLink.getPath(presentationAsset.assetId);
				File realFile = new File(path);
				if(!realFile.exists()){
					createAsset(createAssetFromPresentationAsset(presentationAsset));
				}
			}
		}

	}

	/**
	 * Long-running worker of which only one is current; a replaced job leaves its loop once stop
	 * sets mStopped and wakes it.
	 */
	private class SavePresentationsJob implements ThreadPool.Job<Void> {

		private volatile boolean mStopped;

		void stop() {
			mStopped = true;
			synchronized (PresentationServiceImpl.this) {
				PresentationServiceImpl.this.notifyAll();
			}
		}

		private ThreadPool.CancelListener mNotifier = new ThreadPool.CancelListener() {
			@Override
			public void onCancel() {
				synchronized (PresentationServiceImpl.this) {
					PresentationServiceImpl.this.notifyAll();
				}
			}
		};

		@Override
		public Void run(ThreadPool.JobContext jc) {

			jc.setMode(0);
			jc.setCancelListener(mNotifier);

			while(!jc.isCancelled() && !mStopped) {

				SavePresentation savePresentation = null;

				// Popping, syncing and the decision to wait all happen under the monitor, so
				// savePresentations, which also takes the monitor, cannot add an item between the
				// empty check and the call to Utils.waitWithoutInterrupt.
				synchronized (PresentationServiceImpl.this) {
					try{
						// removeFirst throws on an empty deque; the catch leaves savePresentation
						// null.
						savePresentation = assetsQueues.removeFirst();
					}catch(NoSuchElementException ignore){}

					if(savePresentation==null && !jc.isCancelled() && !mStopped){
						try {
							syncData();
						} catch (LeapException e) {
							e.printStackTrace();
						}
						updatePresentationsDirectory();
						Utils.waitWithoutInterrupt(PresentationServiceImpl.this);
					}
				}

				// Rendering and linking run outside the lock, so callers of savePresentations are
				// not blocked while PDF pages are drawn.
				if (savePresentation != null) {
					createAsset(savePresentation);
				}

			}

			return null;
		}

	}

	private class SavePresentation{

		final List<Presentation> presentations;
		final List<Integer> selectedIndexes;
		final Asset mAsset;

		SavePresentation(List<Presentation> presentations, List<Integer> selectedIndexes, Asset mAsset){
			this.presentations = presentations;
			this.selectedIndexes = selectedIndexes;
			this.mAsset = mAsset;
		}

	}

	/**
	 * Reconciles the cached JSON with the profile extensions. When the server version is ahead or
	 * unset, it adopts that version and pulls the list (local 3 and stored 5 set local to 5).
	 * Otherwise a non-null json is pushed under the next version (local 5 and stored 5 become 6 on
	 * both sides), and a null json is loaded from the server.
	 */
	private void syncData() throws LeapException {

		final ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
		final Profile userExtensionVO = profileService.getCurrentProfile();

		if(localVersion<storedPresentationVersion || storedPresentationVersion==0){

			if(storedPresentationVersion==0){
				// On first use, version 1 is created on the server before it is adopted locally.
				storedPresentationVersion = 1;
				mAuthenticatorService.createExtension(KEY__STORED_PRESENTATION_VERSION, "String", String.valueOf(storedPresentationVersion));
			}
			localVersion = storedPresentationVersion;
			session.edit().putInt(KEY__STORED_PRESENTATION_VERSION+subscriberId,localVersion).commit();
			if(json==null) {
				final ExtensionVO extension = mAuthenticatorService.getExtension(userExtensionVO, KEY__STORED_PRESENTATION);
				if(extension!=null) {
					json = extension.getValue();
				}
			}
			// Round-trips through getPresentations, so a missing list is stored as an empty JSON
			// array.
			json = gson.toJson(getPresentations());

		}else{

			if(json!=null) {

				localVersion++;
				storedPresentationVersion = localVersion;
				session.edit().putInt(KEY__STORED_PRESENTATION_VERSION+subscriberId, localVersion).commit();

				saveExtension(userExtensionVO, KEY__STORED_PRESENTATION_VERSION, String.valueOf(storedPresentationVersion));
				saveExtension(userExtensionVO, KEY__STORED_PRESENTATION, json);
				// Both extension values are set on the profile object first, and this single
				// update then sends them.
				profileService.updateProfile(userExtensionVO);

			}else {

				final ExtensionVO extension = mAuthenticatorService.getExtension(userExtensionVO, KEY__STORED_PRESENTATION);
				if(extension!=null) {
					json = extension.getValue();
				}

			}

		}

	}

	/**
	 * An existing matching extension is changed in place and is sent later by updateProfile; a new
	 * one is written straight away with this app's account and application codes.
	 */
	private void saveExtension(Profile profileVO, String key,
							   String value) {
		ExtensionVO extensionVO = findExtension(profileVO, "String", key);
		if (extensionVO != null) {
			extensionVO.setValue(value);
		} else {
			extensionVO = profileVO.createExtensionVO();
			extensionVO.setKey(key);
			extensionVO.setValue(value);
			extensionVO.setType("String");
			extensionVO.setAccountCode(configAccountCode);
			extensionVO.setApplication(configApplicationCode);
			try {
				profileVO.writeExtension( (Extension) extensionVO);
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the first extension whose key, type, account code and application code all match, or
	 * null if none does.
	 */
	private ExtensionVO findExtension(Profile profileVO, String type,
									  String key) {
		ExtensionVO response = null;
		for (ExtensionVO extensionVO : profileVO.extensions) {
			if (extensionVO.getKey().equals(key)
					&& extensionVO.getType().equals(type)
					&& extensionVO.getAccountCode()
					.equals(configAccountCode)
					&& extensionVO.getApplication().equals(
					configApplicationCode)) {
				response = extensionVO;
				break;
			}
		}
		return response;
	}

}
