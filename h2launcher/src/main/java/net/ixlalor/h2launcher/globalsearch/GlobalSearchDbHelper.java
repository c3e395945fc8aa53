/*
 * Creates and opens the SQLite file behind search history. It holds one table of launched apps and
 * one of contacts, and both track a launch count and a history time. Column names are public
 * constants for building queries elsewhere. Any version change drops both tables and recreates
 * them empty.
 */
package net.ixlalor.h2launcher.globalsearch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GlobalSearchDbHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "search_history.db";
	
	public static final String APP_TABLE_NAME = "global_search_apps";
	public static final String CONTACT_TABLE_NAME = "global_search_contacts";
	
	public static final String COLUMN_ID = "_id";
	
	public static final String COMPONENT_NAME = "component_name";
	public static final String PACKAGE_NAME = "package_name";
	
	public static final String DISPLAY_NAME = "display_name";
	public static final String PHOTO_THUMBNAIL_URI = "photo_thumbnail_uri";
	
	public static final String LAUNCH_COUNT = "launch_count"; 
	public static final String HISTORY_TIME = "history_time";
	
	public GlobalSearchDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + APP_TABLE_NAME + " ("
				 + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				 + COMPONENT_NAME + " CHAR, "
				 + PACKAGE_NAME + " CHAR, "
				 + LAUNCH_COUNT + " INTEGER, "
				 + HISTORY_TIME + " INTEGER);");
		// Unlike the app table, the contact table's _id is not a primary key and has no
		// uniqueness, so one id may appear in several rows.
		db.execSQL("CREATE TABLE " + CONTACT_TABLE_NAME + " ("
				 + COLUMN_ID + " INTEGER, "
				 + DISPLAY_NAME + " CHAR, "
				 + PHOTO_THUMBNAIL_URI + " CHAR, "
				 + LAUNCH_COUNT + " INTEGER, "
				 + HISTORY_TIME + " INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards all stored history instead of migrating it.
		db.execSQL("DROP TABLE IF EXISTS " + APP_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CONTACT_TABLE_NAME);
		onCreate(db);
	}
}
