package com.sybase.messaging.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Process-wide singleton SQLite helper for the SERVER_KEYS table. It holds one writable connection
 * from the moment it is built until release().
 */
public class ServerKeysDatabase extends SQLiteOpenHelper
{
   // Database Version
   public static final int DATABASE_VERSION = 1;

   // Database Name
   public static final String DATABASE_NAME = "ServerKeysDB";

   // Table names
   public static final String TABLE_SERVER_KEYS  = "SERVER_KEYS";

   // Table columns
   private static final String[] COLUMNS_SERVER_KEYS = {"KEY_TYPE", "MODULUS", "EXPONENT"};

   /**
    * Synchronized, so concurrent first calls build only one instance. After release() the next
    * call builds a new one.
    */
   public static synchronized ServerKeysDatabase getInstance()
   {
      if ( s_oInstance ==  null )
      {
         s_oInstance = new ServerKeysDatabase();
      }

      return s_oInstance;
   }

   // Constructor should be private to prevent direct instantiation.
   // make call to static method "getInstance()" instead.
   private ServerKeysDatabase()
   {
      // AndroidContext must already hold a context before the first getInstance().
      super( AndroidContext.getContext(), DATABASE_NAME, null, DATABASE_VERSION );
      // Opening the database here runs onCreate on first use, and with it the migration from
      // MoDatabase.
      m_oDb = this.getWritableDatabase();
   }

   /**
    * Create the server keys table and move over any old rows.
    */
   @Override
   public void onCreate(SQLiteDatabase db)
   {
      // KEY_TYPE is the integer primary key, so each key type keeps one row.
      String sCreateTblStmt = "create table " + TABLE_SERVER_KEYS + " ("
                                + COLUMNS_SERVER_KEYS[0] + " integer primary key, "
                                + COLUMNS_SERVER_KEYS[1] + " blob, "
                                + COLUMNS_SERVER_KEYS[2] + " blob)";

      for( String sStmt : new String[]{sCreateTblStmt} )
      {
         db.execSQL( sStmt );
      }
      
      // This runs inside onCreate, so it runs only when this database file is first created.
      updateTable( db );  // If there's data in the MoDatabase, move it over.
   }

   @Override
   public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
   {
      Log.w( "upg","Upgrading server keys database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data" );
   }

   /**
    * Called from onCreate(), when this DB does not exist.  If the MoDatabase still has our table,
    * its rows are moved over and the table is deleted from the MoDatabase.
    */
   private void updateTable( SQLiteDatabase db )
   {
      Cursor oCurs = null;
      ContentValues oContentValues = new ContentValues();

      // Requires MoDatabase to be openable while this database is being created.
      SQLiteDatabase oMoDB = MoDatabase.getInstance().getDb();

      //Check to see if the old table exists.
      oCurs = oMoDB.rawQuery( "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE_SERVER_KEYS + "'", null );
      try
      {
         // No SERVER_KEYS table exists in MoDatabase, so there is nothing to move.
         if ( 0 == oCurs.getCount() )
         {
            return;
         }
      }
      finally
      {
         oCurs.close();
      }

      //The old table exists in the MoDB, so we move its rows over.
      db.beginTransaction();
      try
      {
         oCurs = oMoDB.query(
                   TABLE_SERVER_KEYS,   // Table to query
                   COLUMNS_SERVER_KEYS, // The columns to return
                   null,                // The columns for the where clause
                   null,                // The values for the where clause
                   null,                // don't group the rows
                   null,                // don't filter by row groups
                   null );              // Order by null
         try
         {
            for( boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext() )
            {
               int iKeyType = oCurs.getInt( 0 );
               byte[] abModulus = oCurs.getBlob( 1 );
               byte[] abExponent = oCurs.getBlob( 2 );
               
               oContentValues.clear();
               oContentValues.put( COLUMNS_SERVER_KEYS[0], iKeyType );
               oContentValues.put( COLUMNS_SERVER_KEYS[1], abModulus );
               oContentValues.put( COLUMNS_SERVER_KEYS[2], abExponent );
          
               // insert() returns -1 on a failed row instead of throwing, and the loop continues
               // past it.
               db.insert( TABLE_SERVER_KEYS, null, oContentValues );   
            }
         }
         finally
         {
            oCurs.close();
         }

         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }

      // Runs only after the copy has committed. If the copy throws, the old table is kept.
      deleteMyTableFromOldDB( oMoDB );

      return;
   }

   /**
    * Delete our table from the old database after its rows have been moved over.
    */
   private void deleteMyTableFromOldDB( SQLiteDatabase db )
   {
      db.beginTransaction();
      try
      {
         db.execSQL( "DROP TABLE IF EXISTS " + TABLE_SERVER_KEYS );
         db.setTransactionSuccessful();
      }
      finally
      {
         db.endTransaction();
      }
   }

   /**
    * Closes the shared connection first, then removes the database file. The next getInstance()
    * recreates the database and runs onCreate again.
    */
   public void dropDB()
   {
      release();
      AndroidContext.getContext().deleteDatabase( DATABASE_NAME );
   }
   
   public SQLiteDatabase getDb()
   {
      return m_oDb;
   }

   /**
    * Requires a live instance. It clears the singleton so that getInstance() opens a fresh
    * connection.
    */
   public static synchronized void release()
   {
      s_oInstance.m_oDb.close();
      s_oInstance = null;
   }

   // fields..
   SQLiteDatabase m_oDb = null;
   
   // Singleton for the class instance.
   private static ServerKeysDatabase s_oInstance = null;
}
