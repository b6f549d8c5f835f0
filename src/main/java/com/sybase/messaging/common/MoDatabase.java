/*
 * Keeps one process-wide SQLite helper for the workflow database MoDB. The first getInstance call
 * builds it, and its constructor opens a writable connection straight away, so the platform runs
 * onCreate or onUpgrade at that moment. onCreate builds the version 5 schema in one pass.
 * onUpgrade replays each step after the stored version, so older databases gain the tables and
 * columns added since. The version 3 step also writes rows of the retired files table out to disk
 * and then drops that table. Other classes share the connection through getDb, release closes it
 * and clears the singleton, and dropDB also deletes the file.
 */
package com.sybase.messaging.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sybase.mo.MocaLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Database helper class used for managing all workflow objects that are stored
 * in the database.
 */
public class MoDatabase extends SQLiteOpenHelper
{
    public static final String TABLE_WORKFLOW_MESSAGES = "WORKFLOW_MESSAGES";
    public static final String TABLE_WORKFLOWS = "WORKFLOWS";
    /**
     * Kept private because onCreate never creates this table; it is only read and dropped by the
     * version 3 step of onUpgrade.
     */
    private static final String TABLE_WORKFLOW_FILES = "WORKFLOW_FILES";
    public static final String TABLE_WORKFLOW_CREDENTIALS = "WORKFLOW_CREDENTIALS";
    public static final String TABLE_WORKFLOW_RMI_CACHE = "WORKFLOW_RMI_CACHE";
    public static final String TABLE_WORKFLOW_STORAGE = "WORKFLOW_STORAGE";
    public static final String TABLE_WORKFLOW_SHARED_STORAGE = "WORKFLOW_SHARED_STORAGE";
    public static final String TABLE_WORKFLOW_MEDIA_CACHE = "WORKFLOW_MEDIA_CACHE";
    public static final String DATABASE_NAME = "MoDB";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so a new step
     * belongs there and also in onCreate, since a fresh install skips onUpgrade entirely.
     */
    public static final int DATABASE_VERSION = 5;

    /**
     * Synchronized lazy singleton, so two threads cannot build two helpers on the same file; the
     * first call opens the database and may run creation or migration on the caller's thread.
     */
    public static synchronized MoDatabase getInstance()
    {
        if ( s_oInstance == null )
        {
            s_oInstance = new MoDatabase();
        }
        return s_oInstance;
    }

    private MoDatabase()
    {
        super(AndroidContext.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here means creation or migration finishes inside the constructor, so an
        // exception thrown by onUpgrade reaches the caller of getInstance and no instance is
        // stored.
        m_oDb = getWritableDatabase();
    }
    /**
     * Creates all tables of the current schema.
     */
    @Override
    public void onCreate(SQLiteDatabase pDB) {
        // These statements must match the result of the upgrade steps; for example, WORKFLOWS
        // already ends with client_variables and file_set_idx, which onUpgrade222 adds to version
        // 4 databases.
        String[] asCreateStmts =
        {
            "create table SUP_CID_MAP ( cid integer primary key, app_name text)",
            "create table SUP_PIM_MAP ( sup_pim_map_id integer primary key AUTOINCREMENT, cid integer, pim_uid text )",
            "create table WORKFLOWS ( workflow_id integer primary key AUTOINCREMENT, module_id integer, module_version integer, module_name text, icon_index integer, status text, xml_definition blob, display_name text, request_handle integer, expiry_date integer, user_invocable integer, del_msg_after_processed integer, mark_msg_as_processed integer, already_processed_form text, support_credentials_cache integer, credentials_key text, credentials_screen text, requires_activation integer, activated integer, activation_form text, activation_key text, support_shared_storage integer default 0, shared_storage_key text, custom_icon text, is_default integer default 0, is_packaged integer default 0, packaged_path text, client_variables text, file_set_idx integer default 0  )",
            "create table WORKFLOW_MESSAGES ( message_id integer primary key AUTOINCREMENT, module_id integer, module_version integer, transform_data text,icon_index integer, processed integer, msg_to text, msg_from text, subject text, mail_info integer, credential_refresh integer, received_date integer, read )",
            "create table WORKFLOW_CREDENTIALS ( credentials_key text primary key, username text, password blob, expired int )",
            "create table WORKFLOW_RMI_CACHE ( workflow_id integer, expiry_time long, lang_code text, rmi_hash text, rmi_request text, rmi_response text, primary key ( workflow_id, lang_code, rmi_request ) )",
            "create table WORKFLOW_STORAGE ( record_id integer primary key AUTOINCREMENT, workflow_id integer, store text, key_string text, value blob)",
            "create table WORKFLOW_SHARED_STORAGE ( record_id integer primary key AUTOINCREMENT, store text, key_string text, value blob)",
            "create table WORKFLOW_MEDIA_CACHE ( media_id integer primary key AUTOINCREMENT, workflow_id integer, resource_url text, mime_type text)",
        };

        // execSQL runs a single statement per call, hence one call for each entry.
        for (String sStmt : asCreateStmts)
        {
            pDB.execSQL(sStmt);
        }
    }
    /**
     * Migrates the schema step by step from the old version to the new one
     * inside a single transaction.
     */
    @Override
    public void onUpgrade(SQLiteDatabase pDB, int oldVersion, int newVersion)
    {
        Log.w("upg", "Upgrading workflow database from version " + oldVersion + " to "
            + newVersion);

        // Only forward migrations are handled; with equal or lower versions nothing runs.
        if (newVersion > oldVersion)
        {
            // One transaction covers every step, so an exception in any step rolls all of them
            // back and the next open starts again from the same old version.
            pDB.beginTransaction();

            try
            {
                // The checks use <= so the steps cascade; for example, oldVersion 2 runs the 2, 3
                // and 4 blocks in that order, and oldVersion 3 runs only 3 and 4. Rows in the old
                // store table are discarded here, not carried over.
                if (oldVersion <= 1)
                {
                    // re-create the store table from scratch
                    pDB.execSQL("drop table if exists WORKFLOW_STORAGE;");
                    pDB
                        .execSQL("create table WORKFLOW_STORAGE ( record_id integer primary key AUTOINCREMENT, workflow_id integer, store text, key_string text, value blob)");
                }

                if (oldVersion <= 2)
                {
                    // add the new columns for support shared storage and the new shared storage
                    // table.
                    pDB
                        .execSQL("alter table WORKFLOWS add column support_shared_storage integer default 0");
                    pDB.execSQL("alter table WORKFLOWS add column shared_storage_key text");
                    pDB
                        .execSQL("create table WORKFLOW_SHARED_STORAGE ( record_id integer primary key AUTOINCREMENT, store text, key_string text, value blob)");
                }

                if (oldVersion <= 3)
                {
                    pDB.execSQL("alter table WORKFLOWS add column custom_icon text");
                    pDB.execSQL("alter table WORKFLOWS add column is_default integer default 0");
                    pDB.execSQL("alter table WORKFLOWS add column is_packaged integer default 0");
                    pDB.execSQL("alter table WORKFLOWS add column packaged_path");
                    pDB
                        .execSQL("create table WORKFLOW_MEDIA_CACHE ( media_id integer primary key AUTOINCREMENT, workflow_id integer, resource_url text, mime_type text)");
                    // export existing files from sqllite db to the file system
                    Cursor oCursor =
                        pDB.query(TABLE_WORKFLOW_FILES, null, null, null, null, null, null);

                    // With a null cursor both the export and the drop are skipped, so the files
                    // table stays in place.
                    if (oCursor != null)
                    {
                        // Files land at <files dir>/hwc/<workflow_id>/<filename>; for example,
                        // workflow 7 with filename a/b.html becomes hwc/7/a/b.html.
                        String sRootPath =
                            new File(AndroidContext.getContext().getFilesDir(), "hwc").getPath();

                        while (oCursor.moveToNext())
                        {
                            int iWorkflowId =
                                oCursor.getInt(oCursor.getColumnIndex("workflow_id"));
                            String sFileName = oCursor.getString(oCursor.getColumnIndex("filename"));
                            byte[] abFileData =
                                oCursor.getBlob(oCursor.getColumnIndex("file_data"));

                            File oFile = new File(sRootPath + "/" + iWorkflowId + "/" + sFileName);
                            File oDir = oFile.getParentFile();

                            // If the directories cannot be made, opening the stream below throws
                            // IOException and the catch block aborts the upgrade.
                            if (!oDir.exists())
                            {
                                oDir.mkdirs();
                            }

                            OutputStream oOutputStream = null;

                            try
                            {
                                oOutputStream = new FileOutputStream(oFile);
                                oOutputStream.write(abFileData);
                            }
                            catch (IOException ex)
                            {
                                // The unchecked rethrow skips setTransactionSuccessful, so the new
                                // columns and tables roll back too. Files written before the
                                // failure stay on disk and are truncated and rewritten on the next
                                // attempt.
                                MocaLog.getAmpHostLog().logMessage(
                                    "Failed to create file " + sFileName + " - " + ex.toString(),
                                    MocaLog.eMocaLogLevel.Normal);
                                // fail the upgrade, so the transaction keeps the table
                                oCursor.close();
                                throw new RuntimeException(ex);
                            }
                            finally
                            {
                                // A close failure is ignored, so it does not abort the upgrade.
                                try
                                {
                                    if (oOutputStream != null)
                                    {
                                        oOutputStream.close();
                                    }
                                }
                                catch (IOException e)
                                {
                                }
                            }

                        }

                        // Dropped only after every row is on disk and still inside the
                        // transaction, so a failure in the later version 4 step brings the table
                        // back.
                        pDB.execSQL("drop table " + TABLE_WORKFLOW_FILES);
                        oCursor.close();
                    }
                }

                if (oldVersion <= 4)
                {
                    // Runs last so every older version ends with the version 5 columns.
                    onUpgrade222(pDB, oldVersion, newVersion);
                }

                // Reached only when no step threw; without it, endTransaction rolls everything
                // back.
                pDB.setTransactionSuccessful();
            }
            finally
            {
                pDB.endTransaction();
            }
        }
    }
    
    /**
     * The shared connection is closed before the file is deleted; a later getInstance then creates
     * a fresh database through onCreate.
     */
    public void dropDB()
    {
        release();
        AndroidContext.getContext().deleteDatabase(DATABASE_NAME);
    }

    public SQLiteDatabase getDb()
    {
        // Returns the connection opened in the constructor; a reference kept past release points
        // at a closed database.
        return m_oDb;        
    }
    
    /**
     * Closes the connection and forgets the instance, so the next getInstance builds a new helper
     * and reopens the file.
     */
    public static synchronized void release()
    {
        s_oInstance.m_oDb.close();
        s_oInstance = null;
    }

    private static MoDatabase s_oInstance = null;
    SQLiteDatabase m_oDb = null;

    /**
     * Adds the client variables and file set index columns to the workflow table.
     */
    private void onUpgrade222(SQLiteDatabase pDB, int oldVersion, int newVersion)
    {
        // Existing rows get null client_variables and file_set_idx 0 from the column default.
        pDB.execSQL("alter table WORKFLOWS add column client_variables text");
        pDB.execSQL("alter table WORKFLOWS add column file_set_idx integer default 0");
    }
}
