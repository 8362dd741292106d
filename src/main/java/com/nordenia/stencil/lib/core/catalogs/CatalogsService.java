/*
 * Defines how UI code reads catalogs, product categories and assets, and how it subscribes to
 * changes. Listeners attach either as Android ResultReceivers or as java.util Observers, with
 * separate observer lists for catalogs and feeds. Each register method has an unregister
 * counterpart that takes the same object. Notification gives a compact snapshot of download
 * progress and unread state.
 */
package com.nordenia.stencil.lib.core.catalogs;

import android.os.ResultReceiver;

import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.resources.entity.Category;

import java.util.List;
import java.util.Observer;

public interface CatalogsService {

    /**
     * Read-only view of download and unread state: whether a download runs, its fraction and name,
     * and an unread count.
     */
    public interface Notification {
        
        public boolean isDownloading();
        
        public boolean hasUnread();
        
        public int getCount();
        
        public float getDownloadingPercentage();
        
        public String getDownloadingName();
    }

    /**
     * Shared int constant that implementations and callers of this interface both refer to.
     */
    public static final int UPDATE_PROGRESS = 8344;
    
    public void registerResultReceiver(ResultReceiver resultReceiver);
    
    public void unRegisterResultReceiver(ResultReceiver resultReceiver);

	public void registerObserver(Observer observer);

	public void unregisterObserver(Observer observer);

	public void registerFeedsObserver(Observer observer);

	public void unregisterFeedsObserver(Observer observer);

	public Catalog getCatalog(int position);

	public List<Catalog> getCatalogs();
	
	public List<Category> getProductCategories();

    public boolean hasUnreadedCatalog();

    public void setAsReaded(String assetId);

	public int countCatalogs();

    public void setClearanceFilter(String clearance);

    public String getMasterCatalogId();
    
    public String getCatalogReedemPointsId();
    
    public String getDonationsCatalogId();
    
    public Asset getAsset(String assetId);

}
