package com.sybase.mo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sybase.messaging.common.AppLogDatabase;
import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.PlatformUtils;
import com.sybase.messaging.common.PropertyID;
import com.sybase.messaging.common.persist.Property;

import java.util.GregorianCalendar;
import java.util.Vector;

/**
*	this is the application log
*/
public final class AppLog
{
	/**
	* starts the application log and opens it.
	* This call sets the log size equal to the Max
	* log size property in the application properties.
	*/
	public synchronized void open()
	{
		// Reads the max log entries property by id; the value is assumed to be an Integer, so any
		// other type throws ClassCastException here.
		ClientConfig oConfig = new ClientConfig();
		Property oProp = oConfig.getProperty(PropertyID.ADVANCED_STATUS_COUNT, true);
		int iNumLogEntries = (Integer) oProp.getValue();
		open(iNumLogEntries);
	}

	/**
	* start the application log and opens it.
	* This call sets the log size equal to the log size passed in.
	* @param iMaxLogEntries the max number of entries this log will persist
	* @throws IllegalStateException
	*/
	public synchronized void open(int iMaxLogEntries) throws IllegalStateException
	{
		// Reopening an open log first writes its in-memory entries back to the table, so nothing
		// logged since the last open is lost.
		if (m_bInitialized)
			close();

		m_iMaxLogEntries = iMaxLogEntries;
		// Zero is rejected because the trim rule in internalLogMsg would then let the log grow
		// without bound. Negative sizes are not rejected.
		if (m_iMaxLogEntries == 0)
			throw new IllegalStateException("Invalid log size");

		if (m_oLogEntries != null)
			m_oLogEntries.clear();
		else
			m_oLogEntries = new Vector<String>();

		SQLiteDatabase oDb = AppLogDatabase.getInstance().getDb();
		Cursor oCurs = null;

		try
		{
			// seq_num ascending loads the oldest rows first, so the vector ends oldest to newest,
			// the same order internalLogMsg appends in.
			oCurs = oDb.query("APP_LOG", new String[]{ "LOG_ENTRY" }, null, null, null, null, "seq_num ASC");

			for (boolean bMore = oCurs.moveToFirst(); bMore; bMore = oCurs.moveToNext())
			{
				String sLogEntry = PlatformUtils.getTrimmedDBString(oCurs, 0);
				m_oLogEntries.add(sLogEntry);
			}

			oCurs.close();
			oCurs = null;

			// delete if over the max
			if (m_iMaxLogEntries < m_oLogEntries.size())
			{
				// When the stored rows exceed the new max, the whole log is dropped, both in
				// memory and in the table, rather than trimmed to size.
				oDb.beginTransaction();
				try
				{
					m_oLogEntries.clear();
					oDb.execSQL("delete from APP_LOG");
					oDb.setTransactionSuccessful();
				}
				finally
				{
					oDb.endTransaction();
				}
			}
		}
		finally
		{
			if (oCurs != null)
				oCurs.close();
		}

		// m_bInitialized is set before the listeners run, so a listener that calls getEntries or
		// getCount here sees the loaded entries.
		m_bInitialized = true;

		notifyListeners();
	}

	/**
	* Closes the application log
	*/
	public synchronized void close()
	{
		if (!m_bInitialized)
			return;

		// copy all the entries in this app log over to the db
		// possible that the number of entries could exceed
		// the max size of the app log, in which case, the db
		// will have more entries in it
		SQLiteDatabase oDb = AppLogDatabase.getInstance().getDb();
		// Delete and rewrite share one transaction, so a failed insert rolls back and the previous
		// table contents stay intact.
		oDb.beginTransaction();

		try
		{
			oDb.execSQL("delete from APP_LOG");

			int iSize = m_oLogEntries.size();
			for (int i=0; i<iSize; i++)
			{
				ContentValues oVals = new ContentValues();
				oVals.put("LOG_ENTRY", m_oLogEntries.elementAt(i));
				oDb.insertOrThrow("APP_LOG", "", oVals);
			}
			oDb.setTransactionSuccessful();
		}
		finally
		{
			oDb.endTransaction();
		}

		// Entries live only in the table after this; logging calls are dropped until open is
		// called again.
		reset();
	}

	/**
	* Resizes this application log to int iMaxLogEntries
	* @param iMaxLogEntries
	* @throws IllegalStateException
	*/
	public synchronized void resize(int iMaxLogEntries) throws IllegalStateException
	{
		// Do nothing if we're already open at the requested size.
		if (m_bInitialized && m_iMaxLogEntries == iMaxLogEntries)
			return;

		// Close and Resize the log if it was already initialized.
		if (m_bInitialized)
			close();
		// When the log was not open, this opens it anyway, so resize also serves as an open with
		// an explicit size.
		open(iMaxLogEntries);
	}

	/**
	* @returns the size of this application log.
	*/
	public synchronized int getMaxSize() {return m_iMaxLogEntries;}

	/**
	* logs a message to the application log
	* @param iErrorCode the error code of this entry
	* @param sErrMsg a string containing the users data.
	*/
	public synchronized void logError(int iErrorCode, String sErrMsg)
	{
		if (!m_bInitialized)
			return;
		internalLogMsg(eLogType.Error, iErrorCode, sErrMsg);
	}

	/**
	* logs a message to the application log
	* @param iStatusCode the status code of this entry
	* @param sStatusMsgToAppend a string containing the users data.
	*/
	public synchronized void logStatus(int iStatusCode, String sStatusMsgToAppend)
	{
		if (!m_bInitialized)
			return;
		internalLogMsg(eLogType.Status, iStatusCode, sStatusMsgToAppend);
	}

   /**
   * logs a message to the application log with the respective network
   * connectivity status.
   * @param eStatus status of the server connection.
   * @param sStatusMsgToAppend a string containing the users data.
   */
   public synchronized void logStatus(eConnectionStatus eStatus, String sStatusMsgToAppend)
   {
      // Maps each connection status to the numeric status code stored in the entry; unlisted
      // statuses are logged with code 0.
      if(eStatus == eConnectionStatus.CONNECTED)
         logStatus( 3, sStatusMsgToAppend);
      else if(eStatus == eConnectionStatus.DISCONNECTED)
         logStatus( 8, sStatusMsgToAppend);
      else if(eStatus == eConnectionStatus.DEVICE_IN_FLIGHT_MODE)
        logStatus( 9, sStatusMsgToAppend);
      else if(eStatus == eConnectionStatus.DEVICE_OUT_OF_NETWORK_COVERAGE)
        logStatus( 10, sStatusMsgToAppend);
      else if(eStatus == eConnectionStatus.WAITING_TO_CONNECT)
        logStatus( 11, sStatusMsgToAppend);
      else if(eStatus == eConnectionStatus.DEVICE_ROAMING)
        logStatus( 20, sStatusMsgToAppend);
      else if(eStatus == eConnectionStatus.DEVICE_LOW_STORAGE)
        logStatus( 33, sStatusMsgToAppend);
      else if(eStatus == eConnectionStatus.WAITING_FOR_NOTIFICATION)
        logStatus( 34, sStatusMsgToAppend);
      else
         logStatus(0, sStatusMsgToAppend);
   }

	/**
	* returns the list of strings, newest first
	* @returns list of strings that are application log entries.
	*/
	public synchronized String[] getEntries()
	{
		if (m_bInitialized)
		{
			int iSize = m_oLogEntries.size();
			String[] oLogCopy = new String[iSize];
			int count = 0;

			// Copies in reverse so index 0 is the newest entry; the internal vector stays oldest
			// first.
			for (int i=iSize-1; i>=0; i--)
			{
				oLogCopy[count] = m_oLogEntries.elementAt(i);
				count++;
			}

			return oLogCopy;
		}
		else
			return null;
	}

	/**
	* returns the size of this app log.
	*/
	public synchronized int getCount()
	{
		if (m_bInitialized)
			return m_oLogEntries.size();
		else
			return 0;
	}

	/**
	* Clears this AppLog and closes it.
	*/
	public synchronized void clearAndReset()
	{
		// Unlike close, nothing is written back, so both the table and the in-memory entries are
		// discarded.
		SQLiteDatabase oDb = AppLogDatabase.getInstance().getDb();
		oDb.beginTransaction();
		try
		{
			oDb.execSQL("delete from APP_LOG");
			oDb.setTransactionSuccessful();
		}
		finally
		{
			oDb.endTransaction();
		}
		reset();
	}

	/**
	* logs a message to the application log
	* @param enumLogType the type of message
	* @param iCode the error code of this entry
	* @param sExtra a string containing the users data.
	*/
	protected synchronized void internalLogMsg(eLogType enumLogType, int iCode, String sExtra)
	{
		long lNow = GregorianCalendar.getInstance().getTimeInMillis();
		// Entry format is millis:type:code, with :extra appended only when sExtra is not null. For
		// example, 1700000000000:3:42:timeout is an Error with code 42.
		String strLogData = lNow + ":" + enumLogType.toInt() + ":" + iCode;
		if (sExtra != null)
			strLogData += ":" + sExtra;

		// the app log entries should appear in the mocalog
		if (enumLogType == eLogType.Error)
			MocaLog.getLog().logMessage("Applog Error - " + strLogData, MocaLog.eMocaLogLevel.Normal);
		else if (enumLogType == eLogType.Status)
			MocaLog.getLog().logMessage("Applog Status - " + strLogData, MocaLog.eMocaLogLevel.Normal);

		// If the log is full, remove half.
		if (m_oLogEntries.size() == m_iMaxLogEntries)
		{
			// With a max of 5, iHalfWay is 2, so the three oldest entries are removed and the new
			// one makes 3. This test uses ==, so it only trims when the size equals the max
			// exactly.
			int iHalfWay = m_iMaxLogEntries / 2;
			while (m_oLogEntries.size() > iHalfWay)
				m_oLogEntries.remove(0);
		}

		m_oLogEntries.add(strLogData);

		notifyListeners(strLogData);
	}

	/**
	* Resets this AppLog. Call open again to reopen it.
	*/
	private synchronized void reset()
	{
		m_bInitialized = false;
		m_oLogEntries  = null;
	}

	/**
	* Only for testing!
	*/
	protected synchronized String[] getEntriesForTest()
	{
		//		copy to new array for thread safety
		String[] asEntries = new String[m_iMaxLogEntries];
		// The array is sized to the max, so slots past the current count are null; if the entries
		// outnumber the max, toArray returns a new array instead.
		return m_oLogEntries.toArray(asEntries);
	}

	/**
	* Add a Change listener to this AppLog
	*/
	public synchronized void addChangeListener(AppLogChangeListener oListener)
	{
		m_lstChangeListeners.add(oListener);
	}

	/**
	* Remove a Change listener from this AppLog
	*/
	public synchronized void removeChangeListener(AppLogChangeListener oListener)
	{
		m_lstChangeListeners.remove(oListener);
	}

	/**
	 * Private so getAppLog is the only way to obtain an instance.
	 */
	private AppLog(){}

	/**
	 * Called while holding the AppLog lock, so a listener that blocks on another thread which
	 * needs this log will deadlock.
	 */
	protected synchronized void notifyListeners()
	{
		for (AppLogChangeListener oListener : m_lstChangeListeners)
			oListener.onAppLogChange();
	}

	protected synchronized void notifyListeners(String  logEncoding)
	{
		for (AppLogChangeListener oListener : m_lstChangeListeners)
		{
			oListener.onAppLogChange();
			// Every listener gets the generic change callback; only AppLogChangeListener2
			// implementers also receive the encoded entry text.
			if ( oListener instanceof AppLogChangeListener2 )
				((AppLogChangeListener2) oListener).onNewLogEntry( logEncoding );
		}
	}

	/**
	 * Integer constants stand in for an enum; the values 2 and 3 are written into each entry's
	 * type field.
	 */
	public static class eLogType
	{
		public static final eLogType None   = new eLogType(0);
		public static final eLogType Status = new eLogType(2);
		public static final eLogType Error  = new eLogType(3);

		private eLogType(int iVal) {m_iVal = iVal;}
		public final int toInt() {return m_iVal;}
		public static final eLogType fromInt(int iVal)
		{
			switch (iVal)
			{
				case 0 : return None;
				case 2 : return Status;
				case 3 : return Error;
				// Unknown values map to None instead of failing, so reading an unexpected type
				// field does not throw.
				default: return None;
			}
		}
		public String toString() {return "" + m_iVal;}
		private int m_iVal;
	}

	/**
	* Our singleton instance
	*/
	private static AppLog s_oLog = null;
	/**
	 * Lazy creation is guarded by the static lock, so concurrent first calls share a single
	 * instance.
	 */
	public static synchronized AppLog getAppLog()
	{
		if (s_oLog == null)
			s_oLog = new AppLog();
		return s_oLog;
	}

	public interface AppLogChangeListener
	{
		public void onAppLogChange();
	}

	public interface AppLogChangeListener2 extends AppLogChangeListener
	{
		public void onNewLogEntry( String logEntry );
	}

	protected boolean m_bInitialized = false;

	protected Vector<String> m_oLogEntries   = null;
	protected int m_iMaxLogEntries           = 0;
	protected Vector<AppLogChangeListener> m_lstChangeListeners = new Vector<AppLogChangeListener>();
}
