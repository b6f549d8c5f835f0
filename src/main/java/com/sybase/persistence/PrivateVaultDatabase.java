/*
 * Keeps one process-wide SQLite helper that stores every vault's items in a single table and holds
 * an open writable handle to it. getInstance creates the helper lazily and opens the database at
 * once, so the table exists before getDb is used. release closes that handle and drops the
 * instance; dropDB does the same and then deletes the database file, after which the next
 * getInstance starts fresh.
 */
package com.sybase.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class PrivateVaultDatabase extends SQLiteOpenHelper {

    static final int DATABASE_VERSION = 1;

    static final String DATABASE_NAME = "DataVault";

    static final String TABLE_DATA_VAULT = "DATA_VAULT";

    static synchronized PrivateVaultDatabase getInstance(Context oContext)
    {
        if (s_oInstance == null) {
            s_oInstance = new PrivateVaultDatabase(oContext);
        }
        return s_oInstance;
    }

    private PrivateVaultDatabase(Context oContext) {
        super(oContext, DATABASE_NAME, null, DATABASE_VERSION);
        m_oContext = oContext;
        // On first use getWritableDatabase runs onCreate, so the table is built here rather than
        // on the first query.
        m_oDb = this.getWritableDatabase();
    }


    @Override
    public void onCreate(SQLiteDatabase oDb) {
        // All vaults share one table; the composite key lets one item_key exist both as a config
        // row and as a data row within the same vault.
        String[] asCreateStmts =
            {
                "create table " + TABLE_DATA_VAULT + "( "
                + "vault_id text" + ", "
                + "item_key text" + ", "
                + "is_config int" + ", "
                + "item_value blob" + ", "
                + "PRIMARY KEY ( vault_id,item_key,is_config )" + " )",
            };
        for (String sStmt : asCreateStmts) {
            oDb.execSQL(sStmt);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase oDB, int iOldVersion, int iNewVersion) {
        // The version is still 1, so this only logs and changes no data.
        Log.w("Upgrade", "Upgrading database from version " + iOldVersion + " to " + iNewVersion);
    }

    void dropDB()
    {
        // The shared handle is closed first, so no open connection remains on the file being
        // deleted.
        this.release();
        m_oContext.deleteDatabase(DATABASE_NAME);
    }

    SQLiteDatabase getDb()
    {
        return m_oDb;
    }

    /**
     * Needs an existing instance: if there is none, s_oInstance is null and the dereference throws
     * NullPointerException.
     */
    static synchronized void release()
    {
        s_oInstance.m_oDb.close();
        s_oInstance = null;
    }

    private static PrivateVaultDatabase s_oInstance = null;
    private SQLiteDatabase m_oDb = null;
    private Context m_oContext;
}
