package com.sybase.messaging.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper class is used to interact with the server queue.
 */
public class MocaServerQueueDatabase extends SQLiteOpenHelper
{
    public static final String TABLE_MOCA_SERVER_RESPONSES = "MOCA_SERVER_RESPONSES";
    private static final String[] COLUMNS_MOCA_SERVER_RESPONSES = new String[]
    {
        "SERVER_REQUEST_ID", "PARAM_COUNT", "DATA"
    };

    public static final String DATABASE_NAME = "MocaServerQueueDB";
    public static final int    DATABASE_VERSION = 1;
    
    /**
     * Lazily creates the shared helper; synchronized so concurrent callers get one instance.
     */
    public static synchronized MocaServerQueueDatabase getInstance()
    {
        if ( s_oInstance == null )
        {
            s_oInstance = new MocaServerQueueDatabase();
        }
        return s_oInstance;
    }

    private MocaServerQueueDatabase()
    {
        super(AndroidContext.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        m_oDb = getWritableDatabase();
    }

    /**
     * Creates the table used for storing server responses.
     */
    @Override
    public void onCreate(SQLiteDatabase pDB)
    {
        String[] asCreateStmts =
        {
            "create table " + TABLE_MOCA_SERVER_RESPONSES + " (" +
            COLUMNS_MOCA_SERVER_RESPONSES[0] + " integer primary key, " +
            COLUMNS_MOCA_SERVER_RESPONSES[1] + " integer, " +
            COLUMNS_MOCA_SERVER_RESPONSES[2] + " blob)"
        };
        
        for (String sStmt : asCreateStmts)
        {
            pDB.execSQL(sStmt);
        }
        
        // Runs only when this database is first created, so the server responses in MoDB are moved
        // over once.
        updateTable(pDB); // copy any items from the old MocaDB to this new database...
    }
    
    /**
     * Nothing is migrated or dropped here, despite what the log message says. Raising
     * DATABASE_VERSION needs real migration code.
     */
    @Override
    public void onUpgrade(SQLiteDatabase pDB, int oldVersion, int newVersion) {
        Log.w("upg", "Upgrading moca server queue database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
    }

    /**
     * Copies the server queue table from the old MoDB database into this one and then drops
     * it from MoDB.
     * 
     * @param pNewDb
     *            the new database.
     */
    private void updateTable(SQLiteDatabase pNewDb)
    {
        Cursor oCurs = null;
        ContentValues oContentValues = new ContentValues();
        SQLiteDatabase oMoDB = MoDatabase.getInstance().getDb();

        // check if table exists...
        oCurs = oMoDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='"
            + MocaServerQueueDatabase.TABLE_MOCA_SERVER_RESPONSES + "'", null);
        try
        {
            // A count of zero means MoDB has no such table, so there is nothing to copy.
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

        try
        {
            // now lets copy!
            oCurs =
                oMoDB.query(MocaServerQueueDatabase.TABLE_MOCA_SERVER_RESPONSES,
                    COLUMNS_MOCA_SERVER_RESPONSES, null, null, null, null, null);

            try
            {
                for (boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext())
                {
                    int iServerReqID = oCurs.getInt(0);
                    int iParamCount = oCurs.getInt(1);
                    String sData = oCurs.getString(2);

                    oContentValues.clear();
                    // The original request id is kept, because SERVER_REQUEST_ID is the primary
                    // key.
                    oContentValues.put(COLUMNS_MOCA_SERVER_RESPONSES[0], iServerReqID);
                    oContentValues.put(COLUMNS_MOCA_SERVER_RESPONSES[1], iParamCount);
                    oContentValues.put(COLUMNS_MOCA_SERVER_RESPONSES[2], sData);

                    pNewDb.insert(MocaServerQueueDatabase.TABLE_MOCA_SERVER_RESPONSES, null,
                        oContentValues);
                }
            }
            finally
            {
                oCurs.close();
            }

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
     * Drops the moca server queue table from the old MoDB database.
     */
    private void deleteMyTableFromOldDB(SQLiteDatabase pMoDB)
    {
        pMoDB.beginTransaction();

        try
        {
            String oDropTable =
                "DROP TABLE IF EXISTS " + MocaServerQueueDatabase.TABLE_MOCA_SERVER_RESPONSES;
            pMoDB.execSQL(oDropTable);

            pMoDB.setTransactionSuccessful(); // perform commit
        }
        finally
        {
            // end transaction...
            pMoDB.endTransaction();
        }
    }

    /**
     * Drop this database
     */
    public void dropDB()
    {
        release();
        AndroidContext.getContext().deleteDatabase(DATABASE_NAME);        
    }
    
    public SQLiteDatabase getDb()
    {
        return m_oDb;        
    }
        
    /**
     * Throws a NullPointerException if there is no live instance; a later getInstance() reopens
     * the database.
     */
    public static synchronized void release()
    {
        s_oInstance.m_oDb.close();
        s_oInstance = null;
    }

    private static MocaServerQueueDatabase s_oInstance = null;
    SQLiteDatabase m_oDb = null;
}
