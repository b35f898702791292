/*
 * Stand-in for the cocos2d-x engine's local storage (the JS localStorage): a key/value table in an
 * SQLite database of the context given to setContext. init must run before getItem/setItem.
 */
package org.cocos2dx.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Cocos2dxLocalStorage {
	private static Context context;
	private static SQLiteDatabase db;
	private static String table;

	public static void setContext(Context c) {
		context = c;
	}

	/** Opens (or creates) the database and creates the table if missing; false when that fails. */
	public static synchronized boolean init(String dbName, String tableName) {
		// The table name goes into the SQL text, so it must be a plain identifier.
		if (context == null || tableName == null || !tableName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			Log.e("cocos", "local storage init: no context or bad table name " + tableName);
			return false;
		}
		try {
			SQLiteDatabase d = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			d.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (key TEXT PRIMARY KEY, value TEXT)");
			if (db != null && db != d) {
				db.close();
			}
			db = d;
			table = tableName;
			return true;
		} catch (RuntimeException e) {
			Log.e("cocos", "local storage init failed: " + e);
			return false;
		}
	}

	/** The value stored under key, or null when there is none. */
	public static synchronized String getItem(String key) {
		try (Cursor c = open().query(table, new String[] { "value" }, "key=?", new String[] { key }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Stores value under key, replacing what was there. */
	public static synchronized void setItem(String key, String value) {
		ContentValues v = new ContentValues();
		v.put("key", key);
		v.put("value", value);
		open().insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static SQLiteDatabase open() {
		if (db == null) {
			throw new IllegalStateException("Cocos2dxLocalStorage.init has not succeeded");
		}
		return db;
	}
}
