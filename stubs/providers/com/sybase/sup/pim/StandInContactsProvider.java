/*
 * Test stand-in for the Android contacts provider (authority com.android.contacts, ContactsContract),
 * which Robolectric does not provide. It holds only the part ContactsManager uses: RawContacts and
 * Data rows in an in-memory SQLite database, queries of RawContactsEntity (raw contacts left-joined
 * to their data rows), batches applied in one transaction, a RawContacts delete that only sets
 * DELETED=1 unless the caller is a sync adapter, and a change notification on
 * RawContacts.CONTENT_URI after writes. Like the real provider's, the notification arrives later:
 * it is posted to the main looper.
 */
package com.sybase.sup.pim;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

/**
 * Holds only the RawContacts and Data columns created below and maps each uri by its path alone,
 * so other ContactsContract tables and columns are missing here, unlike Android's contacts
 * provider.
 */
public class StandInContactsProvider extends ContentProvider
{
  private static final String TABLE_RAW_CONTACTS = "raw_contacts";
  private static final String TABLE_DATA = "data";
  private static final String VIEW_ENTITIES = "raw_contact_entities";
  private static final int DATA_COLUMNS = 15;

  private SQLiteDatabase m_oDb = null;
  private boolean m_bInBatch = false;
  private boolean m_bChanged = false;

  @Override
  public boolean onCreate()
  {
    // A null name gives an in-memory database.
    SQLiteOpenHelper oHelper = new SQLiteOpenHelper(getContext(), null, null, 1)
    {
      @Override
      public void onCreate(SQLiteDatabase db)
      {
        StringBuilder sbData = new StringBuilder();
        StringBuilder sbEntityData = new StringBuilder();
        for (int i = 1; i <= DATA_COLUMNS; i++)
        {
          sbData.append(", data").append(i).append(" text");
          sbEntityData.append(", d.data").append(i).append(" as data").append(i);
        }

        // Raw contacts carry only these columns, with no DIRTY, VERSION or SOURCE_ID, so a query
        // naming any other RawContacts column fails here, where Android's provider answers it.
        db.execSQL("create table " + TABLE_RAW_CONTACTS + " ( "
            + BaseColumns._ID + " integer primary key autoincrement, "
            + RawContacts.ACCOUNT_NAME + " text, "
            + RawContacts.ACCOUNT_TYPE + " text, "
            + RawContacts.AGGREGATION_MODE + " integer not null default 0, "
            + RawContacts.DELETED + " integer not null default 0, "
            + RawContacts.SYNC2 + " text, "
            + RawContacts.SYNC3 + " text )");

        db.execSQL("create table " + TABLE_DATA + " ( "
            + BaseColumns._ID + " integer primary key autoincrement, "
            + Data.RAW_CONTACT_ID + " integer not null, "
            + Data.MIMETYPE + " text"
            + sbData + " )");

        db.execSQL("create view " + VIEW_ENTITIES + " as select "
            + "r." + BaseColumns._ID + " as " + BaseColumns._ID + ", "
            + "r." + RawContacts.DELETED + " as " + RawContacts.DELETED + ", "
            + "r." + RawContacts.SYNC2 + " as " + RawContacts.SYNC2 + ", "
            + "r." + RawContacts.SYNC3 + " as " + RawContacts.SYNC3 + ", "
            + "d." + Data.MIMETYPE + " as " + Data.MIMETYPE
            + sbEntityData
            + " from " + TABLE_RAW_CONTACTS + " r left join " + TABLE_DATA + " d on d."
            + Data.RAW_CONTACT_ID + " = r." + BaseColumns._ID);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int iOld, int iNew)
      {
      }
    };
    m_oDb = oHelper.getWritableDatabase();
    return true;
  }

  @Override
  public void shutdown()
  {
    m_oDb.close();
  }

  @Override
  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> lstOps) throws OperationApplicationException
  {
    boolean bNotify = false;
    m_oDb.beginTransaction();
    m_bInBatch = true;
    m_bChanged = false;
    try
    {
      ContentProviderResult[] aoResults = super.applyBatch(lstOps);
      m_oDb.setTransactionSuccessful();
      bNotify = m_bChanged;
      return aoResults;
    }
    finally
    {
      m_oDb.endTransaction();
      m_bInBatch = false;
      if (bNotify)
        notifyLater();
    }
  }

  @Override
  public Cursor query(Uri uri, String[] asProjection, String sSelection, String[] asSelectionArgs, String sSortOrder)
  {
    return m_oDb.query(tableFor(uri), asProjection, sSelection, asSelectionArgs, null, null, sSortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    long lId = m_oDb.insertOrThrow(tableFor(uri), null, values);
    changed();
    return ContentUris.withAppendedId(uri, lId);
  }

  @Override
  public int update(Uri uri, ContentValues values, String sSelection, String[] asSelectionArgs)
  {
    int iCount = m_oDb.update(tableFor(uri), values, sSelection, asSelectionArgs);
    if (iCount > 0)
      changed();
    return iCount;
  }

  @Override
  public int delete(Uri uri, String sSelection, String[] asSelectionArgs)
  {
    String sTable = tableFor(uri);
    int iCount;
    if (sTable.equals(TABLE_RAW_CONTACTS) && !uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false))
    {
      // An ordinary caller only marks the raw contact deleted; its sync adapter removes it later.
      ContentValues values = new ContentValues();
      values.put(RawContacts.DELETED, 1);
      iCount = m_oDb.update(TABLE_RAW_CONTACTS, values, sSelection, asSelectionArgs);
    }
    else
    {
      iCount = m_oDb.delete(sTable, sSelection, asSelectionArgs);
      if (sTable.equals(TABLE_RAW_CONTACTS))
      {
        m_oDb.delete(TABLE_DATA, Data.RAW_CONTACT_ID + " not in (select " + BaseColumns._ID
            + " from " + TABLE_RAW_CONTACTS + ")", null);
      }
    }
    if (iCount > 0)
      changed();
    return iCount;
  }

  @Override
  public String getType(Uri uri)
  {
    // Gives null for every uri, unlike Android's contacts provider, which returns the MIME type of
    // raw contact, data or entity rows.
    return null;
  }

  private static String tableFor(Uri uri)
  {
    String sPath = uri.getPath();
    if (RawContacts.CONTENT_URI.getPath().equals(sPath))
      return TABLE_RAW_CONTACTS;
    if (Data.CONTENT_URI.getPath().equals(sPath))
      return TABLE_DATA;
    // RawContactsEntity.CONTENT_URI, only queried
    return VIEW_ENTITIES;
  }

  private void changed()
  {
    if (m_bInBatch)
      m_bChanged = true;
    else
      notifyLater();
  }

  private void notifyLater()
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null, false);
      }
    });
  }
}
