// Stand-in for LitePal's LitePalApplication: keeps the context the app hands over at start-up
// and the one database file (litepal.db) that DataSupport works in.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LitePalApplication {

	/**
	 * Fixed name here; real LitePal reads it from litepal.xml.
	 */
	public static final String DB_NAME = "litepal.db";

	private static Context context;
	private static SQLiteDatabase db;

	// Called once by the app's Application. A new call drops the database opened for the old context.
	public static synchronized void initialize(Context c) {
		Context app = c.getApplicationContext();
		context = app != null ? app : c;
		if (db != null && db.isOpen()) {
			db.close();
		}
		db = null;
	}

	public static synchronized Context getContext() {
		if (context == null) {
			throw new IllegalStateException("LitePalApplication.initialize(Context) was not called");
		}
		return context;
	}

	// Opens litepal.db in the context's database dir on first use.
	public static synchronized SQLiteDatabase getDatabase() {
		if (db == null || !db.isOpen()) {
			db = getContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		}
		return db;
	}
}
