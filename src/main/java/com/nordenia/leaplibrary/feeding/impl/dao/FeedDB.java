/*
 * Holds the CREATE TABLE IF NOT EXISTS statement of each feeding table. db returns the shared
 * library database after running the given statement, so each table exists by the time its caller
 * uses it.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

/**
 * The feeding tables of the library database. Their names start with "feed", so a
 * reconciliation drops them all; each DAO creates its table again when it next needs it.
 */
class FeedDB {
	static final String STATUS = "CREATE TABLE IF NOT EXISTS feedstatus (idFeed TEXT PRIMARY KEY, name TEXT, sequenceNumber TEXT, conciliate INTEGER, optimized INTEGER)";
	static final String SUBSCRIBED = "CREATE TABLE IF NOT EXISTS feedsubscribed (idFeed TEXT, subscriberId TEXT, name TEXT, type TEXT, isManaged INTEGER, onDemand INTEGER, download INTEGER, onlyWifi INTEGER, optimized INTEGER, PRIMARY KEY (idFeed, subscriberId))";
	/**
	 * Rows are kept per subscriber: the same asset in the same feed has one row for each
	 * subscriberId.
	 */
	static final String ASSET = "CREATE TABLE IF NOT EXISTS feedasset (feedId TEXT, subscriberId TEXT, assetId TEXT, name TEXT, clearances TEXT, entry TEXT, PRIMARY KEY (feedId, subscriberId, assetId))";
	static final String DOWNLOAD = "CREATE TABLE IF NOT EXISTS feedassetdownload (feedId TEXT, assetId TEXT, subscriberId TEXT, url TEXT, checksum TEXT, size INTEGER, clearances TEXT, feedEntry TEXT, checkIn INTEGER, failedCount INTEGER, downloadManagerId INTEGER, onDemand INTEGER, onlyWifi INTEGER, optimized INTEGER, downloable INTEGER, PRIMARY KEY (feedId, assetId, subscriberId))";
	static final String VISIBILITY = "CREATE TABLE IF NOT EXISTS feedassetvisibility (feedId TEXT, assetId TEXT, subscriberId TEXT, visible INTEGER, PRIMARY KEY (feedId, assetId, subscriberId))";

	/**
	 * Runs the statement on every call; because of IF NOT EXISTS, repeated calls leave existing
	 * tables and rows unchanged.
	 */
	static SQLiteDatabase db(String create) {
		SQLiteDatabase db = DataBaseHelper.getInstance().getDataBase();
		db.execSQL(create);
		return db;
	}
}
