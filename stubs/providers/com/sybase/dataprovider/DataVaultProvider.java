/*
 * Test stand-in for the separate provider app (package com.sybase.dataprovider) that owns
 * content://com.sybase.dataprovider.datavaultprovider, where SharedDataVault keeps its items.
 * One in-memory SQLite table with the DataProviderConstants columns; getType on
 * .../existence/<url-encoded vault id> answers "1" when the vault has rows, else "0".
 */
package com.sybase.dataprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Rows live only in an in-memory database and are gone after shutdown; query, insert, update and
 * delete ignore the uri and work on the single table, and no write sends a change notification.
 */
public class DataVaultProvider extends ContentProvider
{
	private static final String TABLE_NAME = "data_vault";

	private SQLiteDatabase m_oDb = null;

	@Override
	public boolean onCreate()
	{
		/* a null name gives an in-memory database */
		SQLiteOpenHelper oHelper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("create table " + TABLE_NAME + " ( "
					+ DataProviderConstants.DATA_VAULT_COL_DATA_VAULT_ID + " text, "
					+ DataProviderConstants.DATA_VAULT_COL_DATA_VAULT_KEY + " text, "
					+ DataProviderConstants.DATA_VAULT_COL_DATA_VAULT_VALUE + " blob, "
					+ DataProviderConstants.DATA_VAULT_COL_DATA_VAULT_IS_CONFIG + " integer )");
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
	public Cursor query(Uri uri, String[] asProjection, String sSelection, String[] asSelectionArgs, String sSortOrder)
	{
		return m_oDb.query(TABLE_NAME, asProjection, sSelection, asSelectionArgs, null, null, sSortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, m_oDb.insert(TABLE_NAME, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String sSelection, String[] asSelectionArgs)
	{
		return m_oDb.update(TABLE_NAME, values, sSelection, asSelectionArgs);
	}

	@Override
	public int delete(Uri uri, String sSelection, String[] asSelectionArgs)
	{
		return m_oDb.delete(TABLE_NAME, sSelection, asSelectionArgs);
	}

	@Override
	public String getType(Uri uri)
	{
		String sPrefix = "/" + DataProviderConstants.DATA_VAULT_CONTENT_URI_EXISTENCE_SUFFIX + "/";
		/* the caller encodes the id with URLEncoder */
		String sVaultId = URLDecoder.decode(uri.getEncodedPath().substring(sPrefix.length()), StandardCharsets.UTF_8);

		long lRows = DatabaseUtils.queryNumEntries(m_oDb, TABLE_NAME,
			DataProviderConstants.DATA_VAULT_COL_DATA_VAULT_ID + " = ?", new String[] { sVaultId });
		return (lRows > 0) ? "1" : "0";
	}
}
