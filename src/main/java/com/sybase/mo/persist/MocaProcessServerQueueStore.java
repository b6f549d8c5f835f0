package com.sybase.mo.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sybase.messaging.common.MocaServerQueueDatabase;
import com.sybase.mo.MoException;
import com.sybase.mo.MoUtil;
import com.sybase.mo.QueueBlob;
import com.sybase.mo.ServerQueueBlob;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the server queue's stored responses, one row per server request id, in
 * MocaServerQueueDatabase. The params of each response sit in a ServerQueueBlob whose file name
 * is the row's DATA.
 */
public class MocaProcessServerQueueStore
{
	private final static String COL_REQUEST_ID = "SERVER_REQUEST_ID";
	private final static String COL_PARAM_COUNT = "PARAM_COUNT";
	private final static String COL_DATA = "DATA";

	public static synchronized MocaProcessServerQueueStore getInstance()
	{
		if (s_oInstance == null)
		{
			s_oInstance = new MocaProcessServerQueueStore();
		}
		return s_oInstance;
	}

	private MocaProcessServerQueueStore()
	{
	}

	/**
	 * A stored response: its request id, the count of params it holds and the blob holding them.
	 */
	public class MocaResponse
	{
		public MocaResponse(int iRequestID, int iParamCount, QueueBlob oBlob)
		{
			m_iRequestID = iRequestID;
			m_iParamCount = iParamCount;
			m_oBlob = oBlob;
		}

		public int getParamCount()
		{
			return m_iParamCount;
		}

		/**
		 * A stream over the stored params. The caller does not close it, so the file is read
		 * whole and closed here.
		 */
		public InputStream getDataStream() throws IOException
		{
			// The whole blob is held in memory, so the response size is bounded by the heap.
			return new ByteArrayInputStream(MoUtil.readAndClose(m_oBlob.openDataInputStream()));
		}

		private int m_iRequestID;
		private int m_iParamCount;
		private QueueBlob m_oBlob;
	}

	/**
	 * @throws MoException 5618 if no response is stored for the request id.
	 */
	public synchronized MocaResponse get(int iRequestID) throws MoException
	{
		SQLiteDatabase oDb = MocaServerQueueDatabase.getInstance().getDb();
		Cursor oCurs = oDb.query(MocaServerQueueDatabase.TABLE_MOCA_SERVER_RESPONSES,
			new String[] { COL_PARAM_COUNT, COL_DATA },
			COL_REQUEST_ID + "=?", new String[] { Integer.toString(iRequestID) },
			null, null, null);
		try
		{
			if (!oCurs.moveToFirst())
				throw new MoException(5618);

			return new MocaResponse(iRequestID, oCurs.getInt(0), new ServerQueueBlob(oCurs.getString(1)));
		}
		catch (IOException e)
		{
			throw new MoException(5628, 0, e.toString());
		}
		finally
		{
			oCurs.close();
		}
	}

	/**
	 * Stores the response, replacing any response stored under the same request id.
	 */
	public synchronized void add(MocaResponse oResponse) throws MoException
	{
		ContentValues oValues = new ContentValues();
		oValues.put(COL_REQUEST_ID, oResponse.m_iRequestID);
		oValues.put(COL_PARAM_COUNT, oResponse.m_iParamCount);
		oValues.put(COL_DATA, oResponse.m_oBlob.getTempFileName());

		try
		{
			// Fails with 5628 when the row cannot be written.
			MocaServerQueueDatabase.getInstance().getDb().replaceOrThrow(
				MocaServerQueueDatabase.TABLE_MOCA_SERVER_RESPONSES, null, oValues);
		}
		catch (SQLException e)
		{
			throw new MoException(5628, 0, e.toString());
		}
	}

	/**
	 * Deletes the response stored under the request id, with its blob; does nothing if none is.
	 */
	public synchronized void delete(int iRequestID) throws MoException
	{
		SQLiteDatabase oDb = MocaServerQueueDatabase.getInstance().getDb();
		String[] asArgs = new String[] { Integer.toString(iRequestID) };
		Cursor oCurs = oDb.query(MocaServerQueueDatabase.TABLE_MOCA_SERVER_RESPONSES,
			new String[] { COL_DATA }, COL_REQUEST_ID + "=?", asArgs, null, null, null);
		try
		{
			// No row is not an error here: nothing is deleted and the delete below removes no row.
			if (oCurs.moveToFirst())
				new ServerQueueBlob(oCurs.getString(0)).delete();
		}
		catch (IOException e)
		{
			throw new MoException(5628, 0, e.toString());
		}
		finally
		{
			oCurs.close();
		}
		// Reached only if the blob delete did not throw, so the row outlives a failed file delete.
		oDb.delete(MocaServerQueueDatabase.TABLE_MOCA_SERVER_RESPONSES, COL_REQUEST_ID + "=?", asArgs);
	}

	/**
	 * Deletes every stored response and every server blob file.
	 */
	public synchronized void deleteAll()
	{
		MocaServerQueueDatabase.getInstance().getDb().delete(
			MocaServerQueueDatabase.TABLE_MOCA_SERVER_RESPONSES, null, null);
		// Removes the files of the rows deleted above.
		ServerQueueBlob.clearTempFiles();
	}

	private static MocaProcessServerQueueStore s_oInstance = null;
}
