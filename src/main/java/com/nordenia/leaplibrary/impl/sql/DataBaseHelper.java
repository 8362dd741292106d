package com.nordenia.leaplibrary.impl.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordenia.leaplibrary.impl.MobileLibraryFactory;

/**
 * The library's own SQLite database (leaplibrary.db): profiles, log and the feeding tables. Each
 * DAO creates its tables with IF NOT EXISTS, so the helper itself creates none.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	private static DataBaseHelper instance;
	private final Context context;

	private DataBaseHelper(Context context) {
		super(context, "leaplibrary.db", null, 1);
		this.context = context;
	}

	/** The database of the library's current application context; null until it has one. */
	public static synchronized DataBaseHelper getInstance() {
		Context context = MobileLibraryFactory.getInstance().getContext();
		if (context == null)
			return instance;
		context = context.getApplicationContext();
		if (instance == null || instance.context != context) {
			if (instance != null)
				instance.close();
			instance = new DataBaseHelper(context);
		}
		return instance;
	}

	public SQLiteDatabase getDataBase() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
