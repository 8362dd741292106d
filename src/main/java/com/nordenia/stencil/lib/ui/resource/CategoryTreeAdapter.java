/*
 * Binds a list of ResourceTreeItem rows, each either a category or a resource, to inflated row
 * views, choosing thumbnails by ResourceType and showing unread, share and download controls. swap
 * replaces the rows under a static lock, and getView reads them back through getItem. The share
 * button serializes a link request with Gson, sends it through the messaging service on a
 * background task, and opens a share chooser with the links in the reply. The download button
 * claims the single ResultReceiver slot of ResourcesService for the row's holder, then starts a
 * download or asks to delete the existing local file, and releases the slot when the task ends.
 * getView hands that slot to whichever recycled holder is currently showing the downloading asset.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.app.DialogFragment;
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
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.ImageCacheService;
import com.nordenia.stencil.lib.ui.gallery3d.utils.ThreadPool;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.AsyncTask;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ThumbnailGeneratorUtils;
import com.lylc.widget.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryTreeAdapter extends BaseAdapter {
	
	/**
	 * Static, so one lock is shared by every CategoryTreeAdapter instance; a swap on one adapter
	 * also blocks getCount and getItem on the others.
	 */
	private static final Object syncObj = new Object();
	
	/**
	 * Read or changed only while holding syncObj; swap clears and refills this same list instead
	 * of replacing it.
	 */
	private final List<ResourceTreeItem> items = new ArrayList<ResourceTreeItem>();
	
	private final LayoutInflater inflater;
	
	private final Context ctx;
	
	private ImageCacheService cacheService;
	
	private String mEmailUser;
	
	private ResourceType resourceType;
	
	private final Resources res;
	
	private final ThreadPool mThreadPool = new ThreadPool();
	
    private final MessagingModuleManager messagingModuleManager;
    
    private final ResourcesService resouceService;
	
    /**
     * Leaves resouceService null. getView dereferences it for resource rows inside a try block, so
     * with this constructor the catch path runs: the download button is hidden and no download
     * listener is attached.
     */
    public CategoryTreeAdapter(Context ctx, ResourceType resourceType, String mEmailUser, MessagingModuleManager messagingModuleManager) {
    	inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.ctx = ctx;
    	cacheService = new ImageCacheService(ctx, resourceType.rDrawableDefaultThumbnailOne);
    	this.mEmailUser = mEmailUser;
    	this.messagingModuleManager = messagingModuleManager;
    	
    	this.resourceType = resourceType;
    	
    	res = ctx.getResources();
    	
    	this.resouceService = null;
    }
    
    /**
     * Same setup as the other constructor, plus the ResourcesService whose single registered
     * ResultReceiver coordinates download progress across rows.
     */
    public CategoryTreeAdapter(Context ctx, ResourceType resourceType, String mEmailUser, MessagingModuleManager messagingModuleManager, ResourcesService resouceService) {
    	inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.ctx = ctx;
    	cacheService = new ImageCacheService(ctx, resourceType.rDrawableDefaultThumbnailOne);
    	this.mEmailUser = mEmailUser;
    	this.messagingModuleManager = messagingModuleManager;
    	this.resourceType = resourceType;
    	
    	res = ctx.getResources();
    	
    	this.resouceService = resouceService;
    }

    /**
     * Copies data's elements into the internal list under the lock, so later additions or removals
     * in the caller's list don't change the rows; a null argument leaves the adapter empty.
     */
    public void swap(List<ResourceTreeItem> data) {
    	
			synchronized (syncObj) {
				items.clear();
				if (data!=null)
					items.addAll(data);
			}
		
    	notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
    	synchronized (syncObj) {
			return items.size();
		}
    }

    @Override
    public Object getItem(int position) {
    	synchronized (syncObj) {
    		// Returns a new ResourceTreeItem constructed from the stored one rather than the
    		// stored instance. A position outside 0..getCount()-1 throws
    		// IndexOutOfBoundsException.
    		return new ResourceTreeItem(items.get(position));
		}
    }

    /**
     * Linear search that returns the stored instance itself, unlike getItem(int), matching id
     * against the category's hierarchy or its id. The first match wins, rows without a category
     * are skipped, and null is returned when nothing matches. id must be non-null whenever a
     * category row exists.
     */
    public Object getItem(String id) {
      	synchronized (syncObj) {
      		ResourceTreeItem foundItem = null;
      		for (ResourceTreeItem item:items) {
          		if ((item.category!=null) && ( id.equals(item.category.getHierarchy()) || id.equals(item.category.getId())) ){
          			foundItem = item;
          			break;
          		}
      		} 
      		return foundItem;
  		}
     }
    
    
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids don't stay with an item across swap.
        return position;
    }

    /**
     * Per-row view cache that is also the ResultReceiver that ResourcesService sends download
     * progress to, and the listener for the delete dialog. Android recycles row views, so one
     * holder can show different items over time.
     */
    private static class ViewHolder extends ResultReceiver implements MyAlertDialogFragment.MyAlertDialogFragmentListener {
    	SimpleDraweeView draweeView;
		ImageView image;
		TextView text;
		ImageView imgUnread;
		ImageView share;
		ImageView download;
		LinearLayout linearModules;
		ImageView playIcon;
		ProgressBar progressBarSend;
		CircularProgressBar cProgress;
		/**
		 * String form of the asset id being downloaded through this holder; getView compares it
		 * with each resource row's assetId to hand the receiver over to the holder now showing
		 * that asset.
		 */
		String downloadingId;
		

		public ViewHolder(Handler handler) {
			super(handler);
		}

		@Override
		public void onPositiveClick(int requestCode) {
			
		}
		@Override
		public void onNegativeClick(int requestCode) {
			// The negative answer keeps the file, so the row keeps the trash icon that marks an
			// existing local copy.
			download.setImageResource(R.drawable.ic_trash);
			
			
		}
		@Override
		public void onHelpClick(int requestCode) {
			
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			ResourcesNotification progress = (ResourcesNotification) resultData.getSerializable("progress");
			resultData.getInt("speed");
			// getDownloadingPercentage is scaled by 100, so a value of 0.42 sets the circular bar
			// to 42.
			cProgress.setProgress((int)(progress.getDownloadingPercentage()*100));
		}
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated and its views are cached in a new ViewHolder stored as the tag;
        // a recycled row reuses its holder, so every visibility and image below must be set again
        // for each item.
        final ViewHolder holder;
        if(convertView == null) {
        	// Created on the thread calling getView, normally the UI thread; ResultReceiver posts
        	// onReceiveResult through this Handler, so progress updates can touch the row views.
        	Handler mHandler = new Handler();
            convertView = inflater.inflate(R.layout.stencil__item_resource, parent, false);
            
            holder = new ViewHolder(mHandler);

            holder.draweeView = (SimpleDraweeView) convertView.findViewById(R.id.my_image_view);
            holder.image = (ImageView)convertView.findViewById(R.id.stencil__resource_item_image);
            holder.text = (TextView)convertView.findViewById(R.id.stencil__resource_item_text);
            holder.imgUnread = (ImageView)convertView.findViewById(R.id.img_resource_unread);
            holder.share = (ImageView)convertView.findViewById(R.id.img_resource_share);
            holder.download = (ImageView)convertView.findViewById(R.id.img_resource_download);
            holder.progressBarSend = (ProgressBar)convertView.findViewById(R.id.progressBar_send);
            holder.progressBarSend.getIndeterminateDrawable().setColorFilter(convertView.getResources().getColor(R.color.stencil__blue), PorterDuff.Mode.MULTIPLY);
            holder.linearModules = (LinearLayout) convertView.findViewById(R.id.linear_modules);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.stencil__resource_item_play);
            holder.cProgress = (CircularProgressBar) convertView.findViewById(R.id.circularprogress_indicator);
            convertView.setTag(holder);
            ValidatorUtils.getAllPopupEditTextFromView(convertView);
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // item is a newly constructed ResourceTreeItem, so changes made to it here are not written
        // back into the list.
        final ResourceTreeItem item = (ResourceTreeItem) getItem(position);
        
        // Documents use width/height 0.75 (portrait thumbnails); every other type uses 1.33
        // (landscape).
        if (resourceType == ResourceType.DOCUMENT)
        	holder.draweeView.setAspectRatio(0.75f);
        else
        	holder.draweeView.setAspectRatio(1.33f);
        
        if (item.type != ItemType.ITEM_CATEGORY) {
        	holder.image.setVisibility(View.GONE);
        	holder.draweeView.setVisibility(View.VISIBLE);
        	
        	if (resourceType == ResourceType.DOCUMENT) {
        		Uri uri = Uri.fromFile(new File(item.resource.getPreviewImagePath()));
        		holder.draweeView.setImageURI(uri);
        	}
        	else {
        		
        		// Local video files may end in "mp4lf". Mapping that back gives the path a frame
        		// is taken from: "/x/clip.mp4lf" becomes "/x/clip.mp4". A path without "mp4" is
        		// loaded directly as an image.
        		String defBitmapName = item.resource.getFilePath().replace("mp4lf", "mp4");
        		
        		if (defBitmapName.contains("mp4"))
        		{
        			// createVideoThumbnail returns null when it cannot decode a frame, and the
        			// preview image is shown in that case.
        			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(defBitmapName, Thumbnails.MINI_KIND);
        			if (bitmap != null)
        				holder.draweeView.setImageBitmap(bitmap);
        			else {
        				Uri uri = Uri.fromFile(new File(item.resource.getPreviewImagePath()));
                		holder.draweeView.setImageURI(uri);
        			}
        		}
        		else {
        			Uri uri = Uri.fromFile(new File(item.resource.getFilePath()));
            		holder.draweeView.setImageURI(uri);
        		}
        		
        	}
            
        } else {
        	holder.draweeView.setVisibility(View.VISIBLE);
        	holder.image.setVisibility(View.GONE);
        	Bitmap bmp = null;
        	// Category rows get a generated bitmap only for DOCUMENT and VIDEO; for any other
        	// ResourceType bmp stays null and the drawee image is cleared.
        	if(resourceType == ResourceType.DOCUMENT)
        		bmp = ThumbnailGeneratorUtils.getDocumentBitmap(res, new ThumbnailItem(item.category), true);
        	else if (resourceType == ResourceType.VIDEO)
        		bmp = ThumbnailGeneratorUtils.getVideoBitmap(res, new ThumbnailItem(item.category), true);

        	holder.draweeView.setImageBitmap(bmp);
        	
        }
        
        
		// Hidden by default. The stream checks below turn it back on only for the row whose asset
		// the registered receiver is downloading.
		holder.cProgress.setVisibility(View.GONE);
        
        if(item.type == ItemType.ITEM_CATEGORY) {
            // INVISIBLE rather than GONE keeps the badge's space, so row layout does not shift
            // between read and unread items.
            if(item.category.isReaded()) {
            	holder.imgUnread.setVisibility(View.INVISIBLE);
            } else {
            	holder.imgUnread.setVisibility(View.VISIBLE);
            }
            holder.text.setText(item.category.getName());
            
            holder.playIcon.setVisibility(View.INVISIBLE);
            holder.linearModules.setVisibility(View.INVISIBLE);
            
        } else if(item.type == ItemType.ITEM_RESOURCE) {
            if(item.resource.isReaded()) {
            	holder.imgUnread.setVisibility(View.INVISIBLE);
            } else {
            	holder.imgUnread.setVisibility(View.VISIBLE);
            }
            
            // Only documents set the modules and play icon here; for other types these views keep
            // whatever visibility the recycled row last had.
            if (resourceType == ResourceType.DOCUMENT) {
            	holder.linearModules.setVisibility(View.INVISIBLE);
            	holder.playIcon.setVisibility(View.INVISIBLE);
            }
            
            String name = item.resource.getContent().custom1;
            
            // Removes the first "Name:" label wherever it occurs, so "Name:Brochure" shows as
            // "Brochure". The argument is a regular expression, though this one has no special
            // characters. custom1 must be non-null.
            String nameToShow = name.replaceFirst("Name:", "");
            
            holder.text.setText(nameToShow);
            
            // Each bind attaches a fresh listener that captures this item and holder, replacing
            // the listener the recycled row had.
            holder.share.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					new AsyncTask<Void, Void, String>() {
					
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							
							holder.progressBarSend.setVisibility(View.VISIBLE);
						}

						@Override
						protected String doInBackground(Void... params) {
							String messageGUID = null;
							// Keeps the timestamp within the unsigned 32-bit range (2^32 =
							// 4294967296) before building the GUID that becomes the message id.
							long currentMillis = System.currentTimeMillis() % 4294967296L;
				        	messageGUID = new GUID(currentMillis).toString();
				        	String jsonStringResponse = null;
							
			        	    List<Resource> resources = new ArrayList<Resource>();
			        	    
			        	    // This local res, the outgoing Resource, shadows the adapter's
			        	    // Resources field of the same name within this method.
			        	    Resource res = new Resource(item);
			        	    resources.add(res);
			        	    
			        	    ShareAssetLinkRequest shareAssetLinkRequest = new ShareAssetLinkRequest();
			        	    shareAssetLinkRequest.setFrom(mEmailUser);
			        	    shareAssetLinkRequest.setFiles(resources);
			        	    shareAssetLinkRequest.setSendPushNotification(false);
			        	    shareAssetLinkRequest.setToMail("");
			        	    
			        		JSONObject jsonObject = null;
			        		try {
			        			Gson gson = new Gson();
			        			// Gson turns the request into a JSON string, which is then
			        			// re-parsed into a JSONObject. If that parse fails, jsonObject
			        			// stays null, nothing is sent and the task returns null.
			        			jsonObject = new JSONObject(gson.toJson(shareAssetLinkRequest));
			        		} catch (JSONException e) {
			        			e.printStackTrace();
			        		}
			        		if (jsonObject != null) {
								SubscriberMessageVO postObj = new SubscriberMessageVO();
								postObj.setId(messageGUID);
								postObj.setMessageType(ctx.getString(R.string.MESSAGETYPE_SHARE_ASSET_LINK_REQUEST));
								postObj.setTtl(0);
								postObj.setMessageEncoding("json");
								Log.i("ResourceResponse", "Content: " +jsonObject.toString());
								postObj.setContent(jsonObject.toString());
								postObj.setPostedAt(new Date());
								try {

									MessagingServiceImpl messagingService = messagingModuleManager.getMessagingService();
									StagedMessageVO stagedMessageVO = messagingService.sendMessage(postObj);
									// The staged message's text is the reply that onPostExecute
									// parses as the list of links; a LeapException leaves it null.
									jsonStringResponse = stagedMessageVO.getMessage();
									
									
									Log.i("ResourceResponse", jsonStringResponse + " User: " + mEmailUser);
								} catch (LeapException e) {
									e.printStackTrace();
								}
							}
			        		return jsonStringResponse;
						}

						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							
							// A null result, from failed serialization or sending, skips the
							// chooser but still hides the spinner below.
							if (result!=null) {
								String linksTogether = "";
								boolean isTrash = false;
								try {
									// Expects an array of objects with "filename" and "url". Each
									// becomes a "filename - url" line. A parse error shares
									// nothing.
									JSONArray array = new JSONArray(result);
									for (int i = 0; i<array.length(); i++) {
										JSONObject jo = (JSONObject) array.get(i);
										String fileName = jo.getString("filename");
										String url = jo.getString("url");
										linksTogether += fileName + " - " + url + System.getProperty("line.separator");
									}

								} catch (JSONException e) {
									e.printStackTrace();
									holder.progressBarSend.setVisibility(View.GONE);
									return;
								}
	
								// Shares the collected links as plain text through the system
								// chooser; a reply with two entries gives two "filename - url"
								// lines.
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_TEXT, linksTogether);
								
								
								if (isTrash == true) {
									Uri bmpUri = null;
									intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
									 intent.setType("*/*");
									 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								 } else {
									 intent.setType("text/plain");
								 }
	
								ctx.startActivity(Intent.createChooser(intent, "Share"));
							}
							
							
							// Reached after the chooser opens or after a null result; the JSON
							// error path hides the spinner itself before returning early.
							holder.progressBarSend.setVisibility(View.GONE);
						}
						
					}.execute();
					
					
				}
			});
            
            
            // Everything that needs the content paths and resouceService runs inside this try. Any
            // exception, such as a contentPath or contentUrl without a dot or a null
            // resouceService, lands in the catch at the bottom, which hides the download button.
            try {
            	if (item.resource.getContent().isStream) {
					String fileName = item.resource.getContent().contentPath;
					String urlFileName = item.resource.getContent().contentUrl;
					// The local copy's path is contentPath with its extension replaced by the
					// URL's extension plus "lf". For example, contentPath "/d/v/a.tmp" with a
					// contentUrl ending "clip.mp4" gives "/d/v/a.mp4lf". The download task builds
					// the same path the same way, so both must change together.
					String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));
					String extensionUrlFilename = urlFileName.substring(urlFileName.lastIndexOf("."));
					fileNameWithoutExtension += extensionUrlFilename + "lf";
					File file = new File (fileNameWithoutExtension);
					if (file.exists()){//if exists, set trash
						holder.download.setImageResource(R.drawable.ic_trash);
					}
					else
						holder.download.setImageResource(R.drawable.ic_cloud_download);
					holder.download.setVisibility(View.VISIBLE);
				}
				else
					holder.download.setVisibility(View.INVISIBLE);
            	
            	//If the registered receiver shows this item, show the circular progress and register this holder instead
            	ResultReceiver currentResultReceiver = resouceService.getResoultReceiverRegistered();
            	// Only one receiver is registered at a time, and rows are matched by the asset it
            	// is downloading. When a recycled view now shows that asset, this holder takes
            	// over the progress updates.
            	if (currentResultReceiver != null) {
            		// The cast expects the registered receiver to be a ViewHolder; any other
            		// receiver throws ClassCastException, which the catch below turns into a
            		// hidden download button.
            		ViewHolder receiver = (ViewHolder) currentResultReceiver;
            		if (String.valueOf(item.resource.getContent().assetId).equals(receiver.downloadingId))
            		{
            			holder.cProgress.setVisibility(View.VISIBLE);
            			holder.download.setVisibility(View.GONE);
            			holder.downloadingId = receiver.downloadingId;
            			// Registering this holder moves progress updates here; the previous
            			// holder, now off-screen or showing another item, stops receiving them.
            			resouceService.registerResultReceiver(holder);
            		}
            		else {
            			holder.cProgress.setVisibility(View.GONE);
            			// Resets state a recycled row may carry: the bar is hidden and the
            			// button's visibility follows isStream again, matching the check above.
            			holder.download.setVisibility(item.resource.getContent().isStream ? View.VISIBLE : View.INVISIBLE);
            		}
            	}
            	else {
            		holder.cProgress.setVisibility(View.GONE);
        			holder.download.setVisibility(item.resource.getContent().isStream ? View.VISIBLE : View.INVISIBLE);
            	}
            	
            	holder.download.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						
						new AsyncTask<Void, Void, String>() {
							// True only when this click's onPreExecute registered its holder. It
							// decides whether onPostExecute resets the receiver and frees the
							// slot, so a click made while another download runs leaves that
							// download's registration in place.
							private boolean claimed;
							

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								
								// One download at a time: if another receiver holds the slot, this
								// click keeps the normal download button, and the background step
								// will not start a download.
								if (resouceService!=null) {
									if (resouceService.getResoultReceiverRegistered()==null) {
										// downloadingId is set before registering, so getView can
										// match the asset as soon as rows rebind.
										holder.downloadingId = String.valueOf(item.resource.getContent().assetId);
										claimed = true;
										resouceService.registerResultReceiver(holder);
										holder.cProgress.setVisibility(View.VISIBLE);
										holder.download.setVisibility(View.GONE);
									}
									else {
										holder.cProgress.setVisibility(View.GONE);
										holder.download.setVisibility(View.VISIBLE);
									}
								}
								
								holder.progressBarSend.setVisibility(View.GONE);
								
							}

							@Override
							protected String doInBackground(Void... params) {
								boolean downloaded = true;
								try {
									String fileName = item.resource.getContent().contentPath;
									String urlFileName = item.resource.getContent().contentUrl;
									String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));
									String extensionUrlFilename = urlFileName.substring(urlFileName.lastIndexOf("."));
									fileNameWithoutExtension += extensionUrlFilename + "lf";
									
									File file = new File(fileNameWithoutExtension);
									// An existing local copy turns the click into a delete prompt;
									// DeleteListenerFragment receives the file and holder and
									// handles the dialog's answer. ctx must be a
									// BaseFragmentActivity, otherwise the cast throws and the
									// exception is only printed.
									if (file.exists())  {
										//File already exist
		    							DeleteListenerFragment fragment = new DeleteListenerFragment();
		    				 			fragment.setFile(file);
		    				 			fragment.setHolder(holder);
		    				 			
		    				 			try {
		    					 			DialogFragment dialog = MyAlertDialogFragment.newInstance(fragment, 0 , MyAlertDialogFragment.ARG_DIALOG_GENERAL, ctx.getString(R.string.stencil__campaing__confirm) , ctx.getString(R.string.stencil__catalog_delete_video) , ctx.getString(R.string.yes), ctx.getString(R.string.no), null);
		    					 			/**
		    					 			 * Ask whether to delete the downloaded file
		    					 			*/
		    					 			((BaseFragmentActivity)ctx).getSupportFragmentManager()
		    					 				.beginTransaction()
		    					 				.add(dialog, null)
		    					 				.commit();
		    					 			
		    					 			
		    		 						} catch(Exception ex) {
		    		 							ex.printStackTrace();
		    		 						}
		    				 			downloaded = false;
									}
									else {
										
										// After onPreExecute the circular bar is visible only when
										// that step claimed the receiver slot, so a download
										// starts only for the click that owns the slot. The row's
										// displayed name is passed as the last argument.
										if (holder.cProgress.getVisibility() == View.VISIBLE) {
											//Service to download
											DkDownloadManager.getInstance().downloadFile(item.resource.getContent().feedId, item.resource.getContent().assetId, item.resource.getContent().contentUrl, holder.text.getText().toString());
										} else {
											downloaded = false;
										}
										
										
									}
	
								} catch(Exception ex) {
									ex.printStackTrace();
								}
								
								// Returned as text that onPostExecute compares with
								// String.valueOf(true); it is "false" when the file already
								// existed or the slot was not claimed.
								return String.valueOf(downloaded);
							}

							@Override
							protected void onPostExecute(String result) {//Once the download finishes, set the trash image
								// When this click claimed the slot, the registered receiver may be a
								// different, recycled holder than this one, so both are reset.
								ViewHolder receiver = claimed ? (ViewHolder)resouceService.getResoultReceiverRegistered() : null;
								// That receiver is the holder showing the asset now, since getView
								// may have handed the slot to another recycled holder, so it gets
								// the same reset as this holder.
								if (receiver!=null) {
									receiver.progressBarSend.setVisibility(View.GONE);
									receiver.cProgress.setVisibility(View.GONE);
									receiver.download.setVisibility(View.VISIBLE);
									if (result.equals(String.valueOf(true)))
										receiver.download.setImageResource(R.drawable.ic_trash);
	    							else
	    								receiver.download.setImageResource(R.drawable.ic_cloud_download);
								}
								
								
								
								// The trash icon marks a local copy that can be deleted, and the
								// cloud icon marks an asset that can be downloaded.
								if (result.equals(String.valueOf(true)))
									holder.download.setImageResource(R.drawable.ic_trash);
    							else
    								holder.download.setImageResource(R.drawable.ic_cloud_download);
								
								// Clearing progress to 0 keeps the holder from showing this
								// download's last percentage when it next shows the bar.
								holder.cProgress.setProgress(0);
								holder.progressBarSend.setVisibility(View.GONE);
								holder.cProgress.setVisibility(View.GONE);
								holder.download.setVisibility(View.VISIBLE);
								
								// Frees the slot only when this task claimed it, which lets the
								// next click register.
								if (resouceService!=null && claimed) {
									resouceService.registerResultReceiver(null);
								}
								
							}
							
						}.execute();
						
					}
				});
            	
            	
			} catch (Exception e) {
				// Also means no download listener is attached during this bind.
				holder.download.setVisibility(View.GONE);
			}
        }
        return convertView;
    }
}
