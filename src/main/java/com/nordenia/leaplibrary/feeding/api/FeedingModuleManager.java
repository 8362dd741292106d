/*
 * Declares the contract for the feeding module on top of Module: queries returning booleans and
 * strings, a registration call taking an int type, and accessors for the FeedServiceSync and the
 * Android Context.
 */
package com.nordenia.leaplibrary.feeding.api;

import android.content.Context;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.feeding.impl.FeedServiceSync;

/**
 * 
 * Defines interface for the feeding module.
 *
 * 
 */
public interface FeedingModuleManager extends Module{

	public boolean isVirtualTables();
	public boolean isRealTimeFeeds();
	public boolean ignoreNochecksumDowns();
	public String getFeedsBatchSize();
	public String getFeedsDefaultBatchSize();
	public void notifyDK();
	public boolean isLiteContetManagement();
	public boolean isInitialized();
	public String getSleepTimeForSizeNotifications();
	public void registerModule(int type);
	public FeedServiceSync getFeedService();
	public Context getContext();
	public boolean persistVt();
	
}
