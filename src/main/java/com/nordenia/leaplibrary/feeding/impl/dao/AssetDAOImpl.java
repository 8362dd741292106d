/*
 * Stores and reads the assets of document feeds, one row per feed id, subscriber id and asset id.
 * process serializes the whole FeedEntry with writeObject, Base64-encodes it and stores it in the
 * entry column; the reads decode that column and rebuild the entry with readObject, so the two
 * formats must stay in step. A delete entry removes the stored file and the row instead of writing
 * one. isDownloable consults the subscribed-feed record rather than this table.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;

import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/** Table "feedasset": the assets of managed document feeds each subscriber has received. */
public class AssetDAOImpl implements AssetDAO {

	@Override
	public void process(FeedEntry feedEntry, String subscriberId) throws DataAccessException {
		try {
			// Any IOException or RuntimeException, including a null asset, comes out as a
			// DataAccessException.
			SQLiteDatabase db = FeedDB.db(FeedDB.ASSET);
			String[] key = { feedEntry.getFeedId(), subscriberId, feedEntry.getAssetContent().assetId };
			if (feedEntry.getAssetContent().getAction() == 2) {
				// The file path comes from the stored entry, so a delete for an asset that was
				// never stored removes no file.
				AssetContentVO old = getAsset(key[0], subscriberId, key[2]);
				if (old != null && old.contentPath != null)
					new File(old.contentPath).delete();
				db.delete("feedasset", "feedId=? AND subscriberId=? AND assetId=?", key);
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			feedEntry.writeObject(out);
			// Closing flushes the DataOutputStream, so all bytes are in the buffer before
			// toByteArray.
			out.close();
			ContentValues v = new ContentValues();
			v.put("feedId", key[0]);
			v.put("subscriberId", subscriberId);
			v.put("assetId", key[2]);
			v.put("name", feedEntry.getAssetContent().name);
			v.put("clearances", feedEntry.getClearances());
			v.put("entry", new String(Base64.encode(bytes.toByteArray())));
			// An insert that conflicts with an existing row replaces that row instead of failing.
			db.insertWithOnConflict("feedasset", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (IOException e) {
			throw new DataAccessException(e);
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}

	/** On-demand assets are downloaded only once the subscriber accepted the feed's content. */
	@Override
	public boolean isDownloable(FeedEntry feedEntry, String subscriberId, boolean onDemand) throws DataAccessException {
		// Assets of feeds that are not on demand are always downloadable, without a database read.
		if (!onDemand)
			return true;
		Feed feed = new SubscribedFeedDAOImpl().find(feedEntry.getFeedId(), subscriberId);
		// A feed record that is missing for this subscriber counts as not accepted.
		return feed != null && feed.download;
	}

	@Override
	public AssetContentVO getAsset(String feedId, String subscriberId, String assetId) throws DataAccessException {
		return one("assetId", feedId, subscriberId, assetId);
	}

	@Override
	public AssetContentVO getAssetByName(String feedId, String subscriberId, String name) throws DataAccessException {
		return one("name", feedId, subscriberId, name);
	}

	private AssetContentVO one(String column, String feedId, String subscriberId, String value) throws DataAccessException {
		try {
			// column is concatenated into the SQL, so only the fixed names passed by getAsset and
			// getAssetByName belong here; the values stay bound parameters.
			Cursor c = FeedDB.db(FeedDB.ASSET).rawQuery("SELECT entry FROM feedasset WHERE feedId=? AND subscriberId=? AND " + column + "=?",
					new String[] { feedId, subscriberId, value });
			try {
				// Only the first matching row is read, so a name shared by several assets returns
				// just one of them.
				if (!c.moveToFirst())
					return null;
				FeedEntry entry = new FeedEntry();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decode(c.getString(0))));
				entry.readObject(in);
				in.close();
				return entry.getAssetContent().toVO();
			} finally {
				// The cursor is closed on every path, including the early null return.
				c.close();
			}
		} catch (IOException e) {
			throw new DataAccessException(e);
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}
}
