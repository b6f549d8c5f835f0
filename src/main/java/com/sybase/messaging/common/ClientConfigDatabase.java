/*
 * Keeps client configuration in its own SQLite database with two tables: property values with a
 * display mode and a modified-by-client flag, and local id/value settings. The shared instance
 * opens the database in its constructor. On first creation, onCreate builds both tables, moves
 * their rows over from the database held by MoDatabase, then drops them there. dropDB closes the
 * instance and deletes the file, so a later getInstance starts with an empty database.
 */
package com.sybase.messaging.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ClientConfigDatabase extends SQLiteOpenHelper {
	
	public static final String TABLE_CFG_PROP_VALUES = "CFG_PROP_VALUES";
	public static final String TABLE_CFG_LOCAL_SETTINGS = "CFG_LOCAL_SETTINGS";
	
	private static final String[] COLUMNS_CFG_PROP_VALUES = {"PROP_ID", "PROP_VALUE", "DISPLAY_MODE", "MODIFIED_BY_CLIENT"};
	private static final String[] COLUMNS_CFG_LOCAL_SETTINGS = {"LOCAL_PROP_ID", "PROP_VALUE"};

    private static ClientConfigDatabase s_oInstance = null;
	
	public static synchronized ClientConfigDatabase getInstance() {
		if (s_oInstance == null) {
			s_oInstance = new ClientConfigDatabase();
		}
		return s_oInstance;
	}

	private ClientConfigDatabase() {
		super(AndroidContext.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		// Opening here runs onCreate, and so the migration, on the first getInstance call when the
		// file does not yet exist.
		m_oDb = getWritableDatabase();
	}

    public static final String DATABASE_NAME = "ClientConfigDB";
    public static final int DATABASE_VERSION = 1;

	@Override
	public void onCreate(SQLiteDatabase db) {
		String[] asCreateStmts = new String[2];
		// PROP_ID and LOCAL_PROP_ID are integer primary keys, so each id holds at most one row in
		// its table.
		asCreateStmts[0] = "create table " + TABLE_CFG_PROP_VALUES + " ( " +
			COLUMNS_CFG_PROP_VALUES[0] + " integer primary key, " +
			COLUMNS_CFG_PROP_VALUES[1] + " text, " +
			COLUMNS_CFG_PROP_VALUES[2] + " integer not null, " +
			COLUMNS_CFG_PROP_VALUES[3] + " integer not null )";
		asCreateStmts[1] = "create table " + TABLE_CFG_LOCAL_SETTINGS + " ( " +
			COLUMNS_CFG_LOCAL_SETTINGS[0] + " integer primary key, " +
			COLUMNS_CFG_LOCAL_SETTINGS[1] + " text )";
		for (String sStmt: asCreateStmts) {
			db.execSQL(sStmt);
		}
		updateTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("upg", "Upgrading client config database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
	}

	// Moves the config tables from the old shared database into this one
	private void updateTables(SQLiteDatabase db) {
		Cursor oCurs = null;
		ContentValues oContentValues = new ContentValues();
		SQLiteDatabase oMoDB = MoDatabase.getInstance().getDb();

		String sQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_CFG_PROP_VALUES + "'";
		oCurs = oMoDB.rawQuery(sQuery, null);
		try {
			// Only CFG_PROP_VALUES is looked up; if it is absent nothing is copied or dropped, and
			// the finally still closes the cursor on this return.
			if (oCurs.getCount() == 0) {
				// table does not exist in old db, abort
				return;
			}
		}
		finally { oCurs.close(); }

		// Both tables are copied inside one transaction on the new database, so either both sets
		// of rows commit or neither does.
		db.beginTransaction();
		try {
			oCurs = oMoDB.query(TABLE_CFG_PROP_VALUES, COLUMNS_CFG_PROP_VALUES, null, null, null, null, null);
			try {
				for (boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext()) {
					int iPropID = oCurs.getInt(0);
					// The value is read as a blob and stored as bytes, carrying it across without
					// turning it into a string.
					byte[] abPropValue = oCurs.getBlob(1);
					int iDisplayMode = oCurs.getInt(2);
					int iModByClient = oCurs.getInt(3);
					
					oContentValues.clear();
					oContentValues.put(COLUMNS_CFG_PROP_VALUES[0], iPropID);
					oContentValues.put(COLUMNS_CFG_PROP_VALUES[1], abPropValue);
					oContentValues.put(COLUMNS_CFG_PROP_VALUES[2], iDisplayMode);
					oContentValues.put(COLUMNS_CFG_PROP_VALUES[3], iModByClient);
					// insert returns -1 instead of throwing when a row breaks a constraint, so
					// such a row is skipped and the loop goes on.
					db.insert(TABLE_CFG_PROP_VALUES, null, oContentValues);
				}
			}
			finally { oCurs.close(); }

			oCurs = oMoDB.query(TABLE_CFG_LOCAL_SETTINGS, COLUMNS_CFG_LOCAL_SETTINGS, null, null, null, null, null);
			try {
				for (boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext()) {
					int iLocalPropID = oCurs.getInt(0);
					String sPropValue = oCurs.getString(1);
					oContentValues.clear();
					oContentValues.put(COLUMNS_CFG_LOCAL_SETTINGS[0], iLocalPropID);
					oContentValues.put(COLUMNS_CFG_LOCAL_SETTINGS[1], sPropValue);
					db.insert(TABLE_CFG_LOCAL_SETTINGS, null, oContentValues);
				}
			}
			finally { oCurs.close(); }

			db.setTransactionSuccessful();
		}
		finally { db.endTransaction(); }
		// Runs only after the copy commits; an exception during the copy leaves the old tables in
		// place.
		deleteMyTablesFromOldDB(oMoDB, new String[] { TABLE_CFG_PROP_VALUES, TABLE_CFG_LOCAL_SETTINGS });
	}

	/**
	 * All drops share one transaction, so a failure partway leaves every listed table in the old
	 * database.
	 */
	private void deleteMyTablesFromOldDB(SQLiteDatabase db, String[] asTables) {
		db.beginTransaction();
		try {
			for (String sTable: asTables) {
				db.execSQL("DROP TABLE IF EXISTS " + sTable);
			}
			db.setTransactionSuccessful();
		}
		finally { db.endTransaction(); }
	}

	public void dropDB() {
		release();
		AndroidContext.getContext().deleteDatabase(ClientConfigDatabase.DATABASE_NAME);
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
