package com.nordenia.stencil.lib.core.resources;

import android.os.ResultReceiver;

import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.core.resources.entity.ResourceTreeItem;

import java.util.List;
import java.util.Observer;

public interface ResourcesService {

	public interface Notification{
		public int getCount();
		public boolean hasUnread();
		public boolean isDownloading();
		public float getDownloadingPercentage();
		public String getType();
		public String getDownloadingName();
	}

	public static final int UPDATE_PROGRESS = 8345;
	
	public void registerResultReceiver(ResultReceiver resultReceiver);
	public void unRegisterResultReceiver(ResultReceiver resultReceiver);
	
	/* Resources list managment */
	public void registerFeedsObserver(Observer observer);
	public void unregisterFeedsObserver(Observer observer);
	
	public void registerDownloadsObserver(Observer observer);
	public void unregisterDownloadsObserver(Observer observer);
	
	/* Categories management */
	public void registerObserver(Type type, Observer observer);
	public void unregisterObserver(Type type, Observer observer);
	
	public void notifyChangeData();
	/** Change the readed flag of the resource to readed. It will not be highlited */
	public void setAsReaded(Type type, String path);
	
	public int count(Type type);
	public int count(Type type, String path);
	
	public int countAll(Type type, String path);

	/** Returns the list of resources*/
	public List<Resource> getResources();
	
	
	/* Categories management */
	
	/** Returns the summary of all category resources of the specified type */
	public List<Category> getCategories(Type type);
	
	/** Returns the summary of all first children of the category that belongs to the specified category */
	public List<Category> getCategories(Type type, String categoryPathId);
	
	/** Returns the category with the specified id */
	public Category getCategory(Type type, String categoryId);

	/** Returns the category name */
	public String getCategoryName(String categoryId);

	/** Returns the ResourceTreeItems under the specified category */
	public List<ResourceTreeItem> getChildren(Type type, Category category);
	
	public Category getCategoryByHierarchy(Type type, String hierarchy);

	/** Returns the category name*/
	public String getCategoryNameByHierarchy(Type type, String hierarchy);
	
	public boolean hasUnreaded(Type type);
	public boolean hasUnreaded(Type type, String path);	

	public void notifyReconcileFinished();
	
	public void addDownloadingAsset(Asset asset);

	public void removeDownloadingAsset(Asset asset);

	public boolean isDownlading(Asset asset);
	
	public ResultReceiver getResoultReceiverRegistered();
	
}
