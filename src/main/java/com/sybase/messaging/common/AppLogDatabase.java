/*
 * Keeps the app log in its own SQLite database behind one shared helper instance. When the
 * database file is first created, onCreate builds APP_LOG and copies any APP_LOG rows out of the
 * database held by MoDatabase. Once that copy commits, it drops the old table. release closes the
 * connection and clears the instance, so the next getInstance reopens it.
 */
package com.sybase.messaging.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppLogDatabase extends SQLiteOpenHelper {
	
	public static final String TABLE_APP_LOG = "APP_LOG";

    private static AppLogDatabase s_oInstance = null;

	public static synchronized AppLogDatabase getInstance() {
		if (s_oInstance == null) {
			s_oInstance = new AppLogDatabase();
		}
		return s_oInstance;
	}
	
	private AppLogDatabase() {
		super(AndroidContext.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		// Opening here runs onCreate on a fresh install, so the migration happens during the first
		// getInstance call, inside its lock.
		m_oDb = getWritableDatabase();
	}

	
    public static final String DATABASE_NAME = "AppLogDB";
    public static final int DATABASE_VERSION = 1;
    
    private static final String[] COLUMNS_APP_LOG = {"SEQ_NUM", "LOG_ENTRY"};

	@Override
	public void onCreate(SQLiteDatabase db) {
		String[] asCreateStmts = new String[1];
        // SEQ_NUM is AUTOINCREMENT, so SQLite never reuses a number; old rows keep their own
        // numbers and later entries are numbered above them.
        asCreateStmts[0] = "create table " + TABLE_APP_LOG + " " +
			"(" + 
				COLUMNS_APP_LOG[0] + " integer primary key AUTOINCREMENT, " +
				COLUMNS_APP_LOG[1] + " text" +
			")";
		for (String sStmt: asCreateStmts) {
			db.execSQL(sStmt);
		}
		updateTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("upg", "Upgrading app log database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
	}
	
	// Moves the log table from the old shared database into this one
	private void updateTable(SQLiteDatabase db) {
		Cursor oCurs = null;
		ContentValues oContentValues = new ContentValues();
		SQLiteDatabase oMoDB = MoDatabase.getInstance().getDb();

		String sQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_APP_LOG + "'";
		oCurs = oMoDB.rawQuery(sQuery, null);
		try {
			// If the old table is absent, the new table stays empty and nothing is dropped; the
			// finally still closes the cursor on this early return.
			if (oCurs.getCount() == 0) {
				// table does not exist in old db, abort
				return;
			}
		}
		finally { oCurs.close(); }

		db.beginTransaction();
		try {

			oCurs = oMoDB.query(TABLE_APP_LOG, COLUMNS_APP_LOG, null, null, null, null, null);
			try {
				for (boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext()) {
					int iSeqNum = oCurs.getInt(0);
					String sLogEntry = oCurs.getString(1);
					
					// One ContentValues is reused, so it is cleared per row to keep no keys from
					// the previous row.
					oContentValues.clear();
					oContentValues.put(COLUMNS_APP_LOG[0], iSeqNum);
					oContentValues.put(COLUMNS_APP_LOG[1], sLogEntry);
					db.insert(TABLE_APP_LOG, null, oContentValues);
				}
			}
			finally { oCurs.close(); }

			db.setTransactionSuccessful();
		}
		finally { db.endTransaction(); }

		// Reached only after the copy commits; an exception while copying rolls back the inserts
		// and skips this drop, leaving the old rows in place.
		deleteMyTableFromOldDB(oMoDB);
	}

	private void deleteMyTableFromOldDB(SQLiteDatabase db) {
		String[] asStmts = new String[1];
		asStmts[0] = "DROP TABLE IF EXISTS " + TABLE_APP_LOG;
		db.beginTransaction();
		try {
			for (String sStmt: asStmts) {
				db.execSQL(sStmt);
			}
			db.setTransactionSuccessful();
		}
		finally { db.endTransaction(); }
	}
    
	public void dropDB() {
		// Closes the connection before the file is deleted.
		release();
		AndroidContext.getContext().deleteDatabase(AppLogDatabase.DATABASE_NAME);
	}
	
	public SQLiteDatabase getDb() {
		return m_oDb;
	}

	public static synchronized void release() {
		s_oInstance.m_oDb.close();
		s_oInstance = null;
	}

	SQLiteDatabase m_oDb = null;

}
