/*
 * Backs a list of video folders and video resources, binding each ResourceTreeItem to a recycled
 * row that shows a name, an unread mark, a type icon and a thumbnail taken from a preview image, a
 * decoded video frame or the file itself. Resource rows carry two background actions: share sends
 * a link request through the messaging service and opens a chooser with the returned file names
 * and URLs, and download either starts a stream download or asks before deleting the file already
 * downloaded. Each row's holder is also a ResultReceiver, and the resources service exposes a
 * single registered receiver, so only one row at a time shows download progress. getView hands
 * that registration to whichever holder now shows the downloading asset, and swap replaces the
 * whole list before refreshing the view.
 */
package com.nordenia.stencil.lib.ui.videos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.feeding.impl.DkDownloadManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.sendresource.entity.Resource;
import com.nordenia.networkbuilder.core.sendresource.entity.ShareAssetLinkRequest;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.resources.ItemType;
import com.nordenia.stencil.lib.core.resources.ResourcesNotification;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Future;
import com.nordenia.stencil.lib.ui.gallery3d.utils.FutureListener;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.AsyncTask;
import com.lylc.widget.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosAdapter extends BaseAdapter {

	private final ThreadPool mThreadPool = new ThreadPool();

	private final LayoutInflater inflater;
	private final Context mContext;
	private final ImageCacheService cacheService;
	private final ResourcesService resouceService;

	private final String mEmailUser;
	private final MessagingModuleManager messagingModuleManager;

	/**
	 * Owned by the adapter: swap copies incoming items into this list rather than keeping the
	 * caller's list, so later changes to the caller's list do not reach the rows.
	 */
	private final List<ResourceTreeItem> resources = new ArrayList<ResourceTreeItem>();

	/**
	 * Static, so getItem(String) calls on every adapter instance share this one lock.
	 */
	private static final Object syncObj=new Object();

	/**
	 * A null argument just empties the list, so the view then shows no rows.
	 */
	public void swap(List<ResourceTreeItem> newResources) {
		resources.clear();
		if (newResources != null)
			resources.addAll(newResources);
		notifyDataSetChanged();
	}

	public VideosAdapter(Context context,ResourceType resourceType,String emailUser,MessagingModuleManager messagingModuleManager) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		cacheService= new ImageCacheService(context, resourceType.rDrawableDefaultThumbnailOne);
		mEmailUser=emailUser;
		this.messagingModuleManager=messagingModuleManager;
		resouceService=null;
	}

	/**
	 * Download controls need the service, so rows only get a working download button when the
	 * adapter is built with this form.
	 */
	public VideosAdapter(Context context,ResourceType resourceType,String emailUser,MessagingModuleManager messagingModuleManager,ResourcesService resouceService) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		cacheService= new ImageCacheService(context, resourceType.rDrawableDefaultThumbnailOne);
		mEmailUser=emailUser;
		this.messagingModuleManager=messagingModuleManager;
		this.resouceService=resouceService;
	}

	public int getCount() {
		return resources.size();
	}

	public Object getItem(int position) {
		return resources.get(position);
	}

	/**
	 * Returns the first item whose category hierarchy or category id equals the argument, or null
	 * when none match; resource items have no category and are skipped. The argument must be
	 * non-null, since equals is called on it.
	 */
	public Object getItem(String hierarchy) {
		synchronized (syncObj) {
			Iterator<ResourceTreeItem> iterator = resources.iterator();
			ResourceTreeItem item = null;
			while (iterator.hasNext()) {
				item = iterator.next();
				if (item.category != null && ((hierarchy.equals(item.category.getHierarchy())) || (hierarchy.equals(item.category.getId())))){
					break;
				}else{
					// Resetting here keeps the loop from returning the last item examined when
					// nothing matches.
					item=null;
				}
			}
			return item;
		}
	}

	/**
	 * The id is the position, so it does not follow an item across a swap.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder dw = null;

		if (convertView == null) {

			// A Handler made here binds to the thread running getView, the UI thread, so progress
			// results delivered to this holder run where its views may be touched.
			final Handler mHandler = new Handler();

			convertView = inflater.inflate(R.layout.stencil__layout_item_video, parent, false);
			dw = new ViewHolder(mHandler);
			dw.imgThumbnail=(ImageView)convertView.findViewById(R.id.img_resource_thumbnail);
			dw.draweeView= (SimpleDraweeView)convertView.findViewById(R.id.my_image_view);
			dw.imgUnread=(ImageView)convertView.findViewById(R.id.img_resource_unread);
			dw.imgType=(ImageView)convertView.findViewById(R.id.img_resource_type);
			dw.name=(TextView)convertView.findViewById(R.id.lab_resource_name);
			dw.share= (ImageView) convertView.findViewById(R.id.img_resource_share);
			dw.imgSend= (ImageView) convertView.findViewById(R.id.img_resource_send);
			dw.download = (ImageView)convertView.findViewById(R.id.img_resource_download);
			dw.cProgress = (CircularProgressBar)convertView.findViewById(R.id.circularprogress_indicator);
			dw.linearModules = (LinearLayout)convertView.findViewById(R.id.linear_modules);
			dw.progressBarSend= (ProgressBar) convertView.findViewById(R.id.progressBar_send);

			convertView.setTag(dw);
			ValidatorUtils.getAllPopupEditTextFromView(convertView);
		} else {
			dw = (ViewHolder) convertView.getTag();
		}

		ResourceTreeItem next = (ResourceTreeItem)getItem(position);
		// Recycled rows may still show a spinner from an earlier item, so progress starts hidden
		// and is only re-shown below for the downloading asset.
		dw.cProgress.setVisibility(View.GONE);
		if (next.type==ItemType.ITEM_CATEGORY){

			dw.imgUnread.setVisibility(next.category.isReaded() ? View.INVISIBLE : View.VISIBLE);

			dw.name.setText(next.category.getName());
			dw.imgType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_folder));
			dw.imgSend.setVisibility(View.GONE);
			dw.download.setVisibility(View.GONE);
			dw.share.setVisibility(View.GONE);
		}else if(next.type==ItemType.ITEM_RESOURCE){

			dw.imgUnread.setVisibility(next.resource.isReaded() ? View.INVISIBLE : View.VISIBLE);

			String name=next.resource.getContent().custom1;
			// replaceFirst takes a regex, but this pattern has no special characters; "Name:Intro"
			// becomes "Intro". custom1 must be non-null here.
			name=name.replaceFirst("Name:","");
			dw.name.setText(name);
			dw.imgType.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_play));

			// Send Module
			final ViewHolder finalHolder = dw;
			dw.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs the share request off the UI thread; the small send spinner is visible
					// from onPreExecute until onPostExecute or a parse failure hides it.
					new AsyncTask<Void, Void, String>(){
						@Override
						protected void onPreExecute() { super.onPreExecute();
							finalHolder.progressBarSend.setVisibility(View.VISIBLE);}
						@SuppressWarnings("deprecation")
						@Override
						protected String doInBackground(Void... arg0) {
							// The remainder keeps the id in 0..4294967295, so it is always
							// non-negative and fits in 32 unsigned bits.
							long id = (System.currentTimeMillis() % 4294967296L);
							GUID guid = new GUID(id);
							List<Resource> list = new ArrayList<>();
							Resource resource = new Resource(next);
							list.add(resource);
							//Create message for send multiple files
							ShareAssetLinkRequest mSuppliersResources = new ShareAssetLinkRequest();
							mSuppliersResources.setFrom(mEmailUser);
							mSuppliersResources.setFiles(list);
							mSuppliersResources.setSendPushNotification(false);
							mSuppliersResources.setToMail("");

							// Convert the request to a JSON object
							JSONObject jsonObj = null;
							try {
								// Gson serializes the request, and the JSON text is parsed again
								// so it can be logged and sent as a string; a parse failure leaves
								// jsonObj null and the method returns null.
								jsonObj = new JSONObject(gson.toJson(mSuppliersResources));
							} catch (JSONException e) {e.printStackTrace();}

							// Send Message framework to server
							if (jsonObj != null) {
								SubscriberMessageVO calculateEnrollVO = new SubscriberMessageVO();
								calculateEnrollVO.setId(guid.toString());
								calculateEnrollVO.setMessageType(mContext.getString(R.string.MESSAGETYPE_SHARE_ASSET_LINK_REQUEST));
								calculateEnrollVO.setTtl(0);
								calculateEnrollVO.setMessageEncoding("json");
								Log.i("ResourceResponse", "Content: " + jsonObj.toString());
								calculateEnrollVO.setContent(jsonObj.toString());
								calculateEnrollVO.setPostedAt(new Date());

								try {
									MessagingServiceImpl messagingService = messagingModuleManager.getMessagingService();
									// The send runs synchronously on this background thread; a
									// LeapException is only logged and the task returns null.
									StagedMessageVO responseEnrollVO = messagingService.sendMessage(calculateEnrollVO);
									String response = responseEnrollVO.getMessage();
									Log.i("ResourceResponse", response + " User: " + mEmailUser);
									return response;
								} catch (LeapException e) {
									e.printStackTrace();
								}
							}
							return null;
						}
						@Override
						protected void onPostExecute(String response) {
							super.onPostExecute(response);
							// A null response skips the chooser, and the spinner is hidden at the
							// end either way.
							if (response!=null){
								JSONArray re = null;
								String filepath = "";

								try {
									// The response is read as a JSON array of objects with
									// filename and url; for [{"filename":"a.mp4","url":"u"}] the
									// shared text is "a.mp4 - u" followed by the line separator.
									re=new JSONArray(response);
									for (int i = 0 ; i < re.length(); i ++){
										JSONObject c = (JSONObject) re.get(i);
										String name = c.getString("filename");
										String url = c.getString("url");
										filepath += name + " - " + url + System.getProperty("line.separator");
									}

								} catch (JSONException e) {
									e.printStackTrace();
									// On malformed JSON the spinner is hidden here because the
									// early return skips the hide at the end.
									finalHolder.progressBarSend.setVisibility(View.GONE);
									return;
								}

								// Share Resources
								Uri bmpUri = null;
								Intent shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND);
								shareIntent.putExtra(Intent.EXTRA_TEXT, filepath);
								if (bmpUri != null) {
									shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
									shareIntent.setType("*/*");
									shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}else{
									shareIntent.setType("text/plain");
								}
								// createChooser lets the user pick the target app each time.
								mContext.startActivity(Intent.createChooser(shareIntent, "Share"));
							}
							finalHolder.progressBarSend.setVisibility(View.GONE);
						}
					}.execute();
				}
			});

			try {
				// Download Module
				if (next.resource.getContent().isStream) {
					String contentPath = next.resource.getContent().contentPath;
					String urlStream = next.resource.getContent().contentUrl;
					String fPath = contentPath.substring(0,	contentPath.lastIndexOf("."));
					String fExtension = urlStream.substring(urlStream.lastIndexOf("."));
					fPath = fPath + fExtension+ "lf";

					File file = new File(fPath);
					// A downloaded file shows the trash icon, which leads to the delete prompt on
					// click; otherwise the cloud icon starts a download.
					if (file.exists())
						dw.download.setImageResource(R.drawable.ic_trash);
					else
						dw.download.setImageResource(R.drawable.ic_cloud_download);

					dw.download.setVisibility(View.VISIBLE);

				} else {
					dw.download.setVisibility(View.INVISIBLE);
				}

				// The tag holds the asset id so onReceiveResult can ignore progress for any other
				// asset.
				dw.cProgress.setTag(next.resource.getContent().assetId);

				// With the first constructor resouceService is null, so this call throws; the
				// catch below then hides the download button and no click listener is set. When
				// the registered receiver is downloading this row's asset, this row is the one
				// downloading, so the fresh holder takes over the registration and keeps getting
				// progress.
				ViewHolder currentReceiver=(ViewHolder)	resouceService.getResoultReceiverRegistered();
				if (	currentReceiver !=null	&&	String.valueOf(next.resource.getContent().assetId).equals(currentReceiver.downloadingId)){
					dw.cProgress.setVisibility(View.VISIBLE);
					dw.download.setVisibility(View.GONE);
					dw.downloadingId = currentReceiver.downloadingId;
					resouceService.registerResultReceiver(dw);
				}else {
					dw.cProgress.setVisibility(View.GONE);
					// Needed because a recycled holder may have hidden the button while it showed
					// another row's progress.
					dw.download.setVisibility(next.resource.getContent().isStream ? View.VISIBLE : View.INVISIBLE);
				}
				dw.download.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// The download click goes through three steps: claim the receiver slot on
						// the UI thread, then delete or download in the background, then reset
						// icons and release the slot.
						new AsyncTask < Void, Void, String > (){
							private boolean claimed;
							@Override
							protected void onPreExecute() { super.onPreExecute();

								if(resouceService!=null)
								{
									// Only one download is tracked: if another holder is
									// registered, this click leaves the button showing, and since
									// the spinner stays hidden doInBackground starts nothing.
									if ((resouceService.getResoultReceiverRegistered()==null)) {
										finalHolder.downloadingId = String.valueOf(next.resource.getContent().assetId);
										// Records that this task took the slot, so onPostExecute
										// only releases a registration it made itself.
										claimed = true;
										resouceService.registerResultReceiver(finalHolder);
										finalHolder.cProgress.setVisibility(View.VISIBLE);
										finalHolder.download.setVisibility(View.GONE);
									} else {
										finalHolder.cProgress.setVisibility(View.GONE);
										finalHolder.download.setVisibility(View.VISIBLE);
									}
								}

								finalHolder.progressBarSend.setVisibility(View.GONE); }

							@SuppressWarnings("deprecation")
							@Override
							protected String doInBackground(Void... arg0) {
								boolean download = true ;
								try {
									String contentPath = next.resource.getContent().contentPath;
									String urlStream = next.resource.getContent().contentUrl;
									// Same derivation as in getView, so the existence check
									// matches the icon that was shown.
									String fPath = contentPath.substring(0,contentPath.lastIndexOf("."));
									String fExtension = urlStream.substring(urlStream.lastIndexOf("."));
									fPath = fPath + fExtension+ "lf";
									File file = new File(fPath);
									// An existing file leads to a confirmation dialog rather than
									// a download; download becomes false, so onPostExecute shows
									// the cloud icon until the dialog's answer.
									if (file.exists()) {
										DeleteListenerFragment frag = new DeleteListenerFragment ();
										frag.setFile (file);
										frag.setHolder(finalHolder);
										download = false;
										try{
											DialogFragment newFragment = MyAlertDialogFragment.newInstance(
													frag, 0, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
													mContext.getString(R.string.stencil__campaing__confirm),
													mContext.getString(R.string.stencil__catalog_delete_video),
													mContext.getString(R.string.yes),
													mContext.getString(R.string.no),
													null);
											FragmentTransaction ft = ((BaseFragmentActivity)mContext).getSupportFragmentManager().beginTransaction();
											ft.add(newFragment, null);
											ft.commit();
										}catch (Exception e){e.printStackTrace();}
									} else {
										// The visible spinner is the sign that onPreExecute
										// claimed the slot, so the download only starts for a
										// claiming click.
										if (finalHolder.cProgress.getVisibility()==View.VISIBLE) {
											DkDownloadManager.getInstance().downloadFile(
													next.resource.getContent().feedId,
													next.resource.getContent().assetId,
													next.resource.getContent().contentUrl,
													finalHolder.name.getText().toString());
										}else {
											download = false;
										}
									}
								}catch (Exception e){e.printStackTrace();}
								// The result is "true" or "false" as text, and onPostExecute
								// compares against String.valueOf(true).
								return String.valueOf(download);
							}
							@Override
							protected void onPostExecute(String downloaded ) {
								// When this click claimed the slot, the registered holder may belong
								// to a different row than this click's holder, so both get reset.
								ViewHolder currentReceiver	= (ViewHolder)resouceService.getResoultReceiverRegistered();
								if (currentReceiver!=null && claimed){
									currentReceiver.progressBarSend.setVisibility(View.GONE);
									currentReceiver.cProgress.setVisibility(View.GONE);
									currentReceiver.download.setVisibility(View.VISIBLE);
									if (downloaded.equals(String.valueOf(true))){
										currentReceiver.download.setImageResource(R.drawable.ic_trash);
									}else {
										currentReceiver.download.setImageResource(R.drawable.ic_cloud_download);
									}
								}
								// "true" shows the trash icon, since the file is then expected on
								// disk; "false" shows the cloud icon.
								if (downloaded.equals(String.valueOf(true))){
									finalHolder.download.setImageResource(R.drawable.ic_trash);
								}else {
									finalHolder.download.setImageResource(R.drawable.ic_cloud_download);
								}
								finalHolder.cProgress.setProgress(0);
								finalHolder.progressBarSend.setVisibility(View.GONE);
								finalHolder.cProgress.setVisibility(View.GONE);
								finalHolder.download.setVisibility(View.VISIBLE);
								if(resouceService!=null && claimed)
									resouceService.registerResultReceiver(null);
							}
						}.execute();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while setting up the download controls hides the button, so the row
				// shows no download action.
				dw.download.setVisibility(View.GONE);
			}
		}
		// The ImageView thumbnail is always hidden; the drawee view carries every thumbnail.
		dw.imgThumbnail.setVisibility(View.GONE);

		if (next.type!=ItemType.ITEM_CATEGORY) {

			String videoPath = (next.resource.getFilePath());
			// Paths with "mp4lf" are downloaded streams, matching the name derived for downloads;
			// they use the preview image when it exists, else a decoded frame. Other paths load
			// straight from the file.
			if (videoPath.contains("mp4lf")) {
				if (next.resource.getPreviewImagePath() != null && new File(next.resource.getPreviewImagePath()).exists()) {
					Uri uri = Uri.fromFile(new File(next.resource.getPreviewImagePath()));
					dw.draweeView.setImageURI(uri);
				} else {
					Bitmap videoThumb = videoThumb(videoPath);
					if (videoThumb != null)
						dw.draweeView.setImageBitmap(videoThumb);
				}
			}else   {
				Uri uri = Uri.fromFile(new File(next.resource.getFilePath()));
				dw.draweeView.setImageURI(uri);
			}
		}else {
			// Folders show their preview resource, which must be non-null: its preview image, else
			// a decoded frame, else the file itself as a URI.
			com.nordenia.stencil.lib.core.resources.entity.Resource prevRes = next.category.getPreviewResource();
			if(prevRes.getPreviewImagePath() != null && new File(prevRes.getPreviewImagePath()).exists()){
				Uri uri = Uri.fromFile(new File(prevRes.getPreviewImagePath()));
				dw.draweeView.setImageURI(uri);
			}else {
				Bitmap videoThumb = videoThumb(prevRes.getFilePath());
				if (videoThumb != null)
					dw.draweeView.setImageBitmap(videoThumb);
				else{
					Uri uri = Uri.fromFile(new File(prevRes.getFilePath()));
					dw.draweeView.setImageURI(uri);
				}
			}
		}
		return convertView;
	}

	/**
	 * Holds one row's views and, as a ResultReceiver, takes download progress from the resources
	 * service; downloadingId is the asset id as text while this holder tracks a download.
	 */
	private static class ViewHolder extends ResultReceiver{
		//Progress
		CircularProgressBar cProgress;
		SimpleDraweeView draweeView;
		ImageView imgThumbnail;
		ImageView imgUnread;
		ImageView imgType;
		TextView name;
		//Share Resources
		ImageView share;
		//Download Modules
		ImageView download;
		LinearLayout linearModules;
		ImageView imgSend;
		ProgressBar progressBarSend;
		String downloadingId;


		public ViewHolder(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			// Expects a Serializable ResourcesNotification under "progress"; the "speed" value is
			// only logged.
			ResourcesNotification progress = (ResourcesNotification)resultData.getSerializable("progress");
			int seekProgress = resultData.getInt("speed");
			Log.i(	">>",	cProgress.getTag().toString()+ " " +progress.getDownloadingName()  + " " + seekProgress);

			// A fraction of 0.427 becomes 42, since the cast truncates; the update only happens
			// when the tagged asset id equals the notification's downloading name.
			if (cProgress.getTag().toString().equals(progress.getDownloadingName())  )
				cProgress.setProgress((int) (progress.getDownloadingPercentage()*100));
		}
	}

	/**
	 * Answers the delete prompt for a downloaded file: yes deletes it and leaves the cloud icon
	 * already set by the download task, while no puts the trash icon back.
	 */
	public  static class DeleteListenerFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

		File file;
		ViewHolder holder;
		public void setFile(File file){	this.file=file;}
		public void setHolder(ViewHolder holder){this.holder=holder;}
		@Override
		public void onPositiveClick(int pk) {if (file!=null)file.delete();}
		@Override
		public void onNegativeClick(int pk) {
			if (holder!=null) {
				holder.download.setImageResource(R.drawable.ic_trash);
			}}
		@Override
		public void onHelpClick(int pk) {}
	}

	/**
	 * Receives a decoded bitmap from a future and applies it on the UI thread; mContext must be an
	 * Activity, otherwise the swallowed exception means the image is never set.
	 */
	class ImageCacheListener implements Runnable,FutureListener<Bitmap> {

		private Future<Bitmap> mFuture;

		final ImageView image;

		ImageCacheListener(ImageView  image){
			this.image=image;
		}

		public void onFutureDone(Future<Bitmap> future) {
			mFuture = future;
			// mFuture is stored before posting so run can read the finished result.
			try{ ((Activity) mContext).runOnUiThread(this); } catch(Exception e){}
		}

		public void run() {
			image.setImageBitmap(mFuture.get());
		}
	}

	protected final Gson gson = new Gson();


	public void notifyProgress(float f) {
	}

	// VideoThumb
	private Bitmap videoThumb(String mLocalFilePath){
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bitmap = null;
		try {
			retriever.setDataSource(mLocalFilePath);
			// The time is in microseconds, so this asks for the first sync frame at or after 10
			// ms, which avoids returning nothing for a frame that cannot be decoded alone.
			bitmap = retriever.getFrameAtTime(10000L,MediaMetadataRetriever.OPTION_NEXT_SYNC);
		} catch(IllegalArgumentException ex) {
		} catch (RuntimeException ex) {
		} finally {
			// The retriever is released on every path, and failures from release are ignored so
			// the bitmap is still returned.
			try {	retriever.release(); } catch (IOException | RuntimeException ex) {}
		}
		return bitmap;
	}
}
