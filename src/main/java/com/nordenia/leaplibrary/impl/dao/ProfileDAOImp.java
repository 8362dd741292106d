/*
 * Stores subscriber profiles in SQLite, one row per subscriberId, with the whole Profile kept as
 * JSON in the data column and a few columns used for lookup and ordering. Every method reaches the
 * database through db(), which first creates the table if it is absent, so no call order is
 * required. Reads pass a cursor to one() or read(), which rebuild the Profile from JSON and then
 * restore pinHash from its own column.
 */
package com.nordenia.leaplibrary.impl.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.sql.DataBaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Table "profile": one row per subscriber with its login (email or anonymous guid), account, PIN
 * hash, time of the last save and the profile as JSON.
 */
public class ProfileDAOImp implements ProfileDAO {

	/**
	 * The table is created before each use, so find, save and remove still work when create() was
	 * never called or the table was just dropped.
	 */
	private SQLiteDatabase db() {
		SQLiteDatabase db = DataBaseHelper.getInstance().getDataBase();
		db.execSQL("CREATE TABLE IF NOT EXISTS profile (subscriberId TEXT PRIMARY KEY, login TEXT, accountCode TEXT, pinHash TEXT, saved INTEGER, data TEXT)");
		return db;
	}

	@Override
	public void drop() {
		DataBaseHelper.getInstance().getDataBase().execSQL("DROP TABLE IF EXISTS profile");
	}

	@Override
	public void create() {
		db();
	}

	@Override
	public Profile find(String subscriberId) {
		return one(db().rawQuery("SELECT data, pinHash FROM profile WHERE subscriberId=?", new String[] { subscriberId }));
	}

	@Override
	public Profile findByLogin(String login, String accountCode) {
		return one(db().rawQuery("SELECT data, pinHash FROM profile WHERE login=? AND accountCode=?",
				new String[] { login, accountCode }));
	}

	@Override
	public List<Profile> findAll() {
		List<Profile> list = new ArrayList<Profile>();
		Cursor c = db().rawQuery("SELECT data, pinHash FROM profile ORDER BY saved DESC", null);
		try {
			while (c.moveToNext())
				list.add(read(c));
		} finally {
			c.close();
		}
		return list;
	}

	@Override
	public void save(Profile profile) {
		try {
			ContentValues values = new ContentValues();
			values.put("subscriberId", profile.subscriberId);
			// An anonymous profile is stored under its anonymousId and a named one under its
			// email, so findByLogin matches either kind with a single query.
			values.put("login", profile.anonymousId != null ? profile.anonymousId : profile.email);
			values.put("accountCode", profile.accountCode);
			values.put("pinHash", profile.pinHash);
			values.put("saved", System.currentTimeMillis());
			values.put("data", profile.toJSON().toString());
			// CONFLICT_REPLACE on the subscriberId primary key makes a second save of the same
			// subscriber overwrite its row instead of adding a duplicate.
			db().insertWithOnConflict("profile", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void remove(String subscriberId) {
		db().delete("profile", "subscriberId=?", new String[] { subscriberId });
	}

	private static Profile one(Cursor c) {
		try {
			return c.moveToFirst() ? read(c) : null;
		} finally {
			c.close();
		}
	}

	private static Profile read(Cursor c) {
		try {
			Profile p = Profile.fromJSON(new JSONObject(c.getString(0)));
			// pinHash comes from its own column because Profile.toJSON does not write it into the
			// data JSON.
			p.pinHash = c.getString(1);
			return p;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
