package com.sybase.mo.persist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sybase.messaging.common.MocaClientQueueDatabase;
import com.sybase.mo.ClientQueueBlob;
import com.sybase.mo.MoException;
import com.sybase.mo.QueueBlob;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the client queue's requests, oldest first by their AUTOINCREMENT id, in
 * MocaClientQueueDatabase. The params of each request sit in a ClientQueueBlob whose file name
 * is the row's DATA.
 */
public class MocaProcessClientQueueStore
{
	private final static String COL_REQUEST_ID = "CLIENT_REQUEST_ID";
	private final static String COL_OBJECT_NAME = "OBJECT_NAME";
	private final static String COL_METHOD_NAME = "METHOD_NAME";
	private final static String COL_ASYNC_OBJECT_NAME = "ASYNC_OBJECT_NAME";
	private final static String COL_PARAM_COUNT = "PARAM_COUNT";
	private final static String COL_RETRY_COUNT = "RETRY_COUNT";
	private final static String COL_DATA = "DATA";

	/**
	 * Synchronized on the class, so two threads cannot create two stores.
	 */
	public static synchronized MocaProcessClientQueueStore getInstance()
	{
		if (s_oInstance == null)
		{
			s_oInstance = new MocaProcessClientQueueStore();
		}
		return s_oInstance;
	}

	private MocaProcessClientQueueStore()
	{
	}

	/**
	 * A queued request: the server object and method, the async object that gets the result,
	 * the count of params, how often it was retried and the blob holding the params.
	 */
	public static class MocaRequest
	{
		/**
		 * The request id stays 0 until add() or getFirst() sets it.
		 */
		public MocaRequest(String sObjectName, String sMethodName, String sAsyncObjectName,
			int iParamCount, QueueBlob oBlob)
		{
			m_sObjectName = sObjectName;
			m_sMethodName = sMethodName;
			m_sAsyncObjectName = sAsyncObjectName;
			m_iParamCount = iParamCount;
			m_oBlob = oBlob;
		}

		public int getRequestID() { return m_iRequestID; }
		public String getObjectName() { return m_sObjectName; }
		public String getMethodName() { return m_sMethodName; }
		public String getAsyncObjectName() { return m_sAsyncObjectName; }
		public int getParamCount() { return m_iParamCount; }
		public int getRetryCounter() { return m_iRetryCounter; }

		/**
		 * The new value is written to the database by the store's update().
		 */
		public void setRetryCounter(int iRetryCounter)
		{
			m_iRetryCounter = iRetryCounter;
			// update() writes the counter only while this flag is set.
			m_bDirty = true;
		}

		/**
		 * Opens a stream over the queued params. The caller closes it.
		 */
		public InputStream getDataStream() throws IOException
		{
			return m_oBlob.openDataInputStream();
		}

		private int m_iRequestID;
		private String m_sObjectName;
		private String m_sMethodName;
		private String m_sAsyncObjectName;
		private int m_iParamCount;
		private int m_iRetryCounter = 0;
		private QueueBlob m_oBlob;
		private boolean m_bDirty = false;
	}

	/**
	 * Queues the request.
	 * 
	 * @return The new request id, which is also set in the request.
	 */
	public synchronized int add(MocaRequest oRequest) throws MoException
	{
		ContentValues oValues = new ContentValues();
		oValues.put(COL_OBJECT_NAME, oRequest.m_sObjectName);
		oValues.put(COL_METHOD_NAME, oRequest.m_sMethodName);
		oValues.put(COL_ASYNC_OBJECT_NAME, oRequest.m_sAsyncObjectName);
		oValues.put(COL_PARAM_COUNT, oRequest.m_iParamCount);
		oValues.put(COL_RETRY_COUNT, oRequest.m_iRetryCounter);
		oValues.put(COL_DATA, oRequest.m_oBlob.getTempFileName());

		try
		{
			// The row id of the insert becomes the request id, which getFirst() orders by.
			oRequest.m_iRequestID = (int) MocaClientQueueDatabase.getInstance().getDb().insertOrThrow(
				MocaClientQueueDatabase.TABLE_MOCA_CLIENT_REQUESTS, null, oValues);
		}
		catch (SQLException e)
		{
			// The request id is left unchanged when the insert fails.
			throw new MoException(5655, 0, e.toString());
		}
		return oRequest.m_iRequestID;
	}

	/**
	 * @return The oldest queued request, or null if the queue is empty. It is the request a
	 *         later update() writes.
	 */
	public synchronized MocaRequest getFirst() throws IOException
	{
		// Cleared first, so an empty queue leaves no earlier request for update() to write.
		m_oCurrentRequest = null;

		// The limit "1" fetches only the row with the lowest id.
		Cursor oCurs = MocaClientQueueDatabase.getInstance().getDb().query(
			MocaClientQueueDatabase.TABLE_MOCA_CLIENT_REQUESTS,
			new String[] { COL_REQUEST_ID, COL_OBJECT_NAME, COL_METHOD_NAME, COL_ASYNC_OBJECT_NAME,
				COL_PARAM_COUNT, COL_RETRY_COUNT, COL_DATA },
			null, null, null, null, COL_REQUEST_ID + " ASC", "1");
		try
		{
			if (!oCurs.moveToFirst())
				return null;

			// The indexes follow the column order of the query: 0 id, 1 object, 2 method, 3 async
			// object, 4 param count, 5 retry count, 6 data.
			MocaRequest oRequest = new MocaRequest(oCurs.getString(1), oCurs.getString(2),
				oCurs.getString(3), oCurs.getInt(4), new ClientQueueBlob(oCurs.getString(6)));
			oRequest.m_iRequestID = oCurs.getInt(0);
			oRequest.m_iRetryCounter = oCurs.getInt(5);
			m_oCurrentRequest = oRequest;
			return oRequest;
		}
		finally
		{
			// Runs on every path, including the empty-queue return.
			oCurs.close();
		}
	}

	/**
	 * Deletes the queued request with its blob.
	 * 
	 * @throws MoException 5619 if no request is queued under the id.
	 */
	public synchronized void delete(int iRequestID) throws MoException
	{
		SQLiteDatabase oDb = MocaClientQueueDatabase.getInstance().getDb();
		String[] asArgs = new String[] { Integer.toString(iRequestID) };
		Cursor oCurs = oDb.query(MocaClientQueueDatabase.TABLE_MOCA_CLIENT_REQUESTS,
			new String[] { COL_DATA }, COL_REQUEST_ID + "=?", asArgs, null, null, null);
		try
		{
			// An unknown id throws before any file or row is touched.
			if (!oCurs.moveToFirst())
				throw new MoException(5619);

			// The blob file goes first; if deleting it throws, the row below is kept.
			new ClientQueueBlob(oCurs.getString(0)).delete();
		}
		catch (IOException e)
		{
			throw new MoException(5619, 0, e.toString());
		}
		finally
		{
			oCurs.close();
		}
		oDb.delete(MocaClientQueueDatabase.TABLE_MOCA_CLIENT_REQUESTS, COL_REQUEST_ID + "=?", asArgs);

		// Forgotten so a later update() does not write a deleted row.
		if (m_oCurrentRequest != null && m_oCurrentRequest.m_iRequestID == iRequestID)
			m_oCurrentRequest = null;
	}

	/**
	 * Writes the retry counter of the request last returned by getFirst(), if it was changed.
	 */
	public synchronized void update()
	{
		// Nothing to write when getFirst() found no request or the counter was not set since.
		if (m_oCurrentRequest == null || !m_oCurrentRequest.m_bDirty)
			return;

		ContentValues oValues = new ContentValues();
		oValues.put(COL_RETRY_COUNT, m_oCurrentRequest.m_iRetryCounter);
		MocaClientQueueDatabase.getInstance().getDb().update(
			MocaClientQueueDatabase.TABLE_MOCA_CLIENT_REQUESTS, oValues, COL_REQUEST_ID + "=?",
			new String[] { Integer.toString(m_oCurrentRequest.m_iRequestID) });
		// Cleared only after the write, so a repeated update() does not write again.
		m_oCurrentRequest.m_bDirty = false;
	}

	/**
	 * Deletes every queued request and every client blob file.
	 */
	public synchronized void deleteAll()
	{
		// Rows go before the files; the blob names are not read first.
		MocaClientQueueDatabase.getInstance().getDb().delete(
			MocaClientQueueDatabase.TABLE_MOCA_CLIENT_REQUESTS, null, null);
		ClientQueueBlob.clearTempFiles();
		// No request remains for update() to write.
		m_oCurrentRequest = null;
	}

	/**
	 * The blobs are stored unencrypted, so there is nothing to re-encode.
	 */
	public synchronized void encodeAll()
	{
	}

	private MocaRequest m_oCurrentRequest = null;
	private static MocaProcessClientQueueStore s_oInstance = null;
}
