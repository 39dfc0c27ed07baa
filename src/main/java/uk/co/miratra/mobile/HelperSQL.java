/*
 * Opens the local SQLite reminders database and creates its REMIND table the first time the
 * database is opened.
 */
package uk.co.miratra.mobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HelperSQL extends SQLiteOpenHelper {
	/**
	 * onUpgrade leaves the schema untouched, so raising this number would not change an existing
	 * table.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "reminders.db";
	
	public HelperSQL(Context context) {
	super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	// RemID is assigned automatically, and DoneYN starts at 0 for each new row unless a value is
	// given.
	db.execSQL("create table REMIND (RemID integer primary key autoincrement," +
			"ChanCode text, " +
			"ChanName text, " +
			"ProgName text, " +
			"StartTime integer, " +
	"DoneYN integer default 0" +
	");");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { /* Do nothing */ }
}
