/*
 * Keeps the client request queue in its own SQLite database, opened through a lazy singleton whose
 * constructor opens a writable connection. When the file is first created, onCreate builds the
 * request table and then moves any older copy of that table out of MoDatabase. The rows are copied
 * inside a transaction on the new database, and the old table is dropped only after that commit.
 * Because of this, the first getInstance also opens the workflow database if it is not open yet.
 * release closes the connection and clears the singleton, and dropDB also deletes the file.
 */
package com.sybase.messaging.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper class is used to interact with the client queue.
 */
public class MocaClientQueueDatabase extends SQLiteOpenHelper
{
    public static final String TABLE_MOCA_CLIENT_REQUESTS = "MOCA_CLIENT_REQUESTS";
    /**
     * The order matters: onCreate declares types by these indexes and updateTable reads cursor
     * columns by the same positions, so index 6 is DATA in both.
     */
    private static final String[] COLUMNS_MOCA_CLIENT_REQUESTS = new String[]
    {
        "CLIENT_REQUEST_ID", "OBJECT_NAME", "METHOD_NAME", "ASYNC_OBJECT_NAME", "PARAM_COUNT",
        "RETRY_COUNT", "DATA"
    };

    public static final String DATABASE_NAME = "MocaClientQueueDB";
    public static final int    DATABASE_VERSION = 1;
    
    /**
     * Synchronized lazy singleton; the first call opens the file and may run onCreate, along with
     * its data move, on the caller's thread.
     */
    public static synchronized MocaClientQueueDatabase getInstance()
    {
        if ( s_oInstance == null )
        {
            s_oInstance = new MocaClientQueueDatabase();
        }
        return s_oInstance;
    }

    private MocaClientQueueDatabase()
    {
        super(AndroidContext.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here triggers onCreate on first use, so the copy from MoDB finishes before
        // getInstance returns.
        m_oDb = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase pDB)
    {
        String[] asCreateStmts =
        {
            "create table " + TABLE_MOCA_CLIENT_REQUESTS + " (" +
            COLUMNS_MOCA_CLIENT_REQUESTS[0] + " integer primary key AUTOINCREMENT, " +
            COLUMNS_MOCA_CLIENT_REQUESTS[1] + " text, " +
            COLUMNS_MOCA_CLIENT_REQUESTS[2] + " text, " +
            COLUMNS_MOCA_CLIENT_REQUESTS[3] + " text, " +
            COLUMNS_MOCA_CLIENT_REQUESTS[4] + " integer, " +
            COLUMNS_MOCA_CLIENT_REQUESTS[5] + " integer, " +
            COLUMNS_MOCA_CLIENT_REQUESTS[6] + " blob)"
        };

        for (String sStmt : asCreateStmts)
        {
            pDB.execSQL(sStmt);
        }

        updateTable(pDB); // copy any items from the old MocaDB to this new database...
    }

    @Override
    public void onUpgrade(SQLiteDatabase pDB, int oldVersion, int newVersion) {
        // Only logs; with version 1 nothing is dropped or altered here.
        Log.w("upg", "Upgrading moca client queue database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
    }

    /**
     * Copies the client queue table from the old MoDB database into this one and then drops
     * it from MoDB.
     * 
     * @param pNewDb
     *            the new database.
     */
    private void updateTable(SQLiteDatabase pNewDb)
    {
        Cursor oCurs = null;
        ContentValues oContentValues = new ContentValues();
        // Getting MoDatabase here opens it, which can first run that database's own creation or
        // upgrade.
        SQLiteDatabase oMoDB = MoDatabase.getInstance().getDb();

        // check if table exists...
        oCurs = oMoDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='"
            + MocaClientQueueDatabase.TABLE_MOCA_CLIENT_REQUESTS + "'", null);
        // A count of 0 means MoDB has no such table, so nothing is copied or dropped; the finally
        // still closes the cursor on that early return.
        try
        {
            if (oCurs.getCount() == 0) // no old table to update from...
            {
                return;
            }
        }
        finally
        {
            // close cursor...
            oCurs.close();
        }

        // start a transaction for the DB copying
        pNewDb.beginTransaction();

        // The copy runs in one transaction on the new database, so an exception midway leaves none
        // of the copied rows and skips the drop below.
        try
        {
            // now lets copy!
            oCurs =
                oMoDB.query(MocaClientQueueDatabase.TABLE_MOCA_CLIENT_REQUESTS,
                    COLUMNS_MOCA_CLIENT_REQUESTS, null, null, null, null, null);

            try
            {
                // moveToFirst returns false for an empty table, so no rows are inserted, but the
                // old table is still dropped afterwards.
                for (boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext())
                {
                    int iClientReqID = oCurs.getInt(0);
                    String sObjectName = oCurs.getString(1);
                    String sMethodName = oCurs.getString(2);
                    String sAsyncObjectName = oCurs.getString(3);
                    int iParamCount = oCurs.getInt(4);
                    int iRetryCount = oCurs.getInt(5);
                    String sData = oCurs.getString(6);

                    oContentValues.clear();
                    // The original CLIENT_REQUEST_ID goes in explicitly, so each request keeps its
                    // id in the new table.
                    oContentValues.put(COLUMNS_MOCA_CLIENT_REQUESTS[0], iClientReqID);
                    oContentValues.put(COLUMNS_MOCA_CLIENT_REQUESTS[1], sObjectName);
                    oContentValues.put(COLUMNS_MOCA_CLIENT_REQUESTS[2], sMethodName);
                    oContentValues.put(COLUMNS_MOCA_CLIENT_REQUESTS[3], sAsyncObjectName);
                    oContentValues.put(COLUMNS_MOCA_CLIENT_REQUESTS[4], iParamCount);
                    oContentValues.put(COLUMNS_MOCA_CLIENT_REQUESTS[5], iRetryCount);
                    oContentValues.put(COLUMNS_MOCA_CLIENT_REQUESTS[6], sData);

                    // SQLiteDatabase.insert returns -1 rather than throwing when a row fails, so
                    // such a row is passed over and the loop goes on.
                    pNewDb.insert(MocaClientQueueDatabase.TABLE_MOCA_CLIENT_REQUESTS, null,
                        oContentValues);
                }
            }
            finally
            {
                oCurs.close();
            }

            // The old table is dropped only after this commit, so source rows stay in MoDB
            // whenever the copy throws.
            pNewDb.setTransactionSuccessful(); // perform commit
        }
        finally
        {
            // end transaction...
            pNewDb.endTransaction();
        }

        // drop the table from the old DB now...
        deleteMyTableFromOldDB(oMoDB);
    }

    /**
     * Drops the moca client queue table from the old MoDB database.
     */
    private void deleteMyTableFromOldDB(SQLiteDatabase pMoDb)
    {
        // Runs in its own transaction on MoDB; IF EXISTS makes a repeat call do nothing once the
        // table is gone.
        pMoDb.beginTransaction();

        try
        {
            String oDropTable =
                "DROP TABLE IF EXISTS " + MocaClientQueueDatabase.TABLE_MOCA_CLIENT_REQUESTS;
            pMoDb.execSQL(oDropTable);

            pMoDb.setTransactionSuccessful(); // perform commit
        }
        finally
        {
            // end transaction...
            pMoDb.endTransaction();
        }
    }

    public void dropDB()
    {
        // The connection is closed before deletion; the next getInstance recreates the file and
        // reruns onCreate.
        release();
        AndroidContext.getContext().deleteDatabase(DATABASE_NAME);
    }

    public SQLiteDatabase getDb()
    {
        return m_oDb;        
    }
    
    public static synchronized void release()
    {
        // Closes the connection and clears the instance, so the next getInstance opens a new one.
        s_oInstance.m_oDb.close();
        s_oInstance = null;
    }

    private static MocaClientQueueDatabase s_oInstance = null;
    SQLiteDatabase m_oDb = null;
}
