package com.sybase.mo;

import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.PropertyDefinition;
import com.sybase.messaging.common.persist.Property;

import java.util.Calendar;
import java.util.Vector;

/**
 * SettingsExchange keeps the client configuration in step with the server. Both requests are
 * queued on the device-to-server queue (command 135) and never block the caller; the replies come
 * back to the response object, which is registered under RESPONSE_OBJECT_NAME.
 *
 * <p>Get settings: the request carries the "since" timestamp and the by-ref params the server
 * fills: a recordset of changed settings (Id, Value, DisplayMode), a recordset of deleted
 * setting ids (Id) and the new config timestamp. Set settings: the request carries a recordset
 * of the client's changed settings (Id, Value, DisplayMode). Values travel as strings, converted
 * with PropertyDefinition.</p>
 */
public class SettingsExchange extends MoObject
{
	// Server-side settings object and its methods
	public static final String SERVER_SETTINGS_OBJECT = "SettingsExchange";
	public static final String SERVER_GET_SETTINGS_METHOD = "GetSettings";
	public static final String SERVER_SET_SETTINGS_METHOD = "SetSettings";

	// Methods the server calls on MocaSettingsExchange
	public static final String S2D_SETTINGS_CHANGED_METHOD = "SettingsChanged";
	public static final String S2D_GET_CLIENT_SETTINGS_METHOD = "GetClientSettings";

	// Name the replies are routed to
	public static final String RESPONSE_OBJECT_NAME = "SettingsExchangeResponse";

	// Params
	public static final String PARAM_SINCE = "Since";           // DateTime, by value
	public static final String PARAM_INIT = "Init";             // boolean, by value
	public static final String PARAM_SETTINGS = "Settings";     // recordset; by ref for get, by value for set
	public static final String PARAM_DELETED = "Deleted";       // recordset of ids, by ref
	public static final String PARAM_TIMESTAMP = "Timestamp";   // DateTime, by ref

	// Recordset fields
	public static final String FIELD_ID = "Id";                 // FT_INT
	public static final String FIELD_VALUE = "Value";           // FT_STRING, null for no value
	public static final String FIELD_DISPLAY_MODE = "DisplayMode"; // FT_INT

	// Year used when no config timestamp is stored yet: asks for every setting
	public static final int ALL_SETTINGS_YEAR = 2002;

	// Delay before the restart that applies changed connection settings
	static final int RESTART_DELAY_SECONDS = 5;

	public SettingsExchange(MoConnection oConnection)
	{
		super(oConnection);
	}

	public MocaAsyncResponse getResponseObject()
	{
		return m_oResponse;
	}

	/**
	 * Queues a request for the settings changed on the server since the stored config timestamp.
	 */
	public void requestServerSettings() throws MoException
	{
		// With a stored timestamp, only changes since the last exchange are asked for.
		Calendar oSince = m_oConfig.getConfigTimestamp();
		if (null == oSince)
			oSince = yearStart(ALL_SETTINGS_YEAR);

		requestServerSettings(oSince, false);
	}

	/**
	 * Queues a request for the settings changed on the server since 1 January of iYear.
	 * @param bInit   sent to the server as PARAM_INIT
	 */
	public void requestServerSettingsSinceYear(int iYear, boolean bInit) throws MoException
	{
		requestServerSettings(yearStart(iYear), bInit);
	}

	/**
	 * Queues the settings the client changed (the dirty properties) for the server.
	 */
	public synchronized void sendClientSettings() throws MoException
	{
		MoRecordset oSettings = newSettingsRecordset();
		// With no dirty properties, an empty recordset is still queued.
		Vector<Property> vDirty = m_oConfig.getDirtyProperties();
		for (int i = 0; i < vDirty.size(); i++)
		{
			Property oProp = vDirty.elementAt(i);
			MoRow oRow = oSettings.newRow();
			// Column indexes 0, 1 and 2 follow the field order of newSettingsRecordset: Id, Value,
			// DisplayMode.
			oRow.setInt(0, oProp.getID());
			oRow.setString(1, PropertyDefinition.valueToString(oProp.getID(), oProp.getValue()));
			oRow.setInt(2, oProp.getDisplayMode());
			oSettings.addRow(oRow);
		}

		MocaLog.getLog().logMessage("SettingsExchange: sending " + vDirty.size() + " client settings", MocaLog.eMocaLogLevel.Detailed);

		// The params of the previous request are cleared first, since the param list belongs to
		// this object.
		clearParams();
		createParam(PARAM_SETTINGS, 11, false, oSettings);
		queue(SERVER_SET_SETTINGS_METHOD);
	}

	private synchronized void requestServerSettings(Calendar oSince, boolean bInit) throws MoException
	{
		MocaLog.getLog().logMessage("SettingsExchange: requesting server settings", MocaLog.eMocaLogLevel.Detailed);

		clearParams();
		// The type codes match the param comments above: 14 is DateTime, 2 boolean and 11
		// recordset. The third argument marks the by-ref params that the server fills.
		createParam(PARAM_SINCE, 14, false, oSince);
		createParam(PARAM_INIT, 2, false, bInit);
		// The recordsets start empty; the server fills them in its reply.
		createParam(PARAM_SETTINGS, 11, true, new MoRecordset());
		createParam(PARAM_DELETED, 11, true, new MoRecordset());
		// The timestamp starts as the since value and is replaced by the server's new config
		// timestamp.
		createParam(PARAM_TIMESTAMP, 14, true, oSince);
		queue(SERVER_GET_SETTINGS_METHOD);
	}

	private void queue(String sMethodName) throws MoException
	{
		MoRequestOptions oOptions = new MoRequestOptions();
		// With 135 the call is queued rather than sent, so execute returns without a reply. The
		// answer arrives at the object named RESPONSE_OBJECT_NAME.
		oOptions.setCommand(135);
		oOptions.setAsyncObjectName(RESPONSE_OBJECT_NAME);
		execute(oOptions, SERVER_SETTINGS_OBJECT, sMethodName);
	}

	private static MoRecordset newSettingsRecordset()
	{
		MoRecordset oSettings = new MoRecordset();
		oSettings.createField(FIELD_ID, MoRecordset.FT_INT);
		oSettings.createField(FIELD_VALUE, MoRecordset.FT_STRING);
		oSettings.createField(FIELD_DISPLAY_MODE, MoRecordset.FT_INT);
		return oSettings;
	}

	private static Calendar yearStart(int iYear)
	{
		Calendar oCal = Calendar.getInstance();
		// clear() drops the time of day, so the result is midnight of 1 January in the default
		// time zone.
		oCal.clear();
		oCal.set(iYear, Calendar.JANUARY, 1);
		return oCal;
	}

	// The settings the MocaClient is built from (ClientApp.initialize); a change needs a restart.
	private static boolean isConnectionProperty(int iPropertyID)
	{
		return iPropertyID == 1 || iPropertyID == 2 || iPropertyID == 3 || iPropertyID == 10001 || iPropertyID == 10002;
	}

	/**
	 * Stores the server's reply to a get settings request.
	 */
	private void storeServerSettings(MoParamList oParams) throws MoException
	{
		Calendar oTimestamp = oParams.getParamByName(PARAM_TIMESTAMP).getDateTime();
		MoRecordset oSettings = oParams.getParamByName(PARAM_SETTINGS).getDataSet();
		MoRecordset oDeleted = oParams.getParamByName(PARAM_DELETED).getDataSet();
		boolean bRestart = false;

		// Field indexes are looked up by name, so the server may order the columns as it likes.
		int iIdField = oSettings.getFieldIndexByName(FIELD_ID);
		int iValueField = oSettings.getFieldIndexByName(FIELD_VALUE);
		int iModeField = oSettings.getFieldIndexByName(FIELD_DISPLAY_MODE);
		for (int i = 0; i < oSettings.getRowCount(); i++)
		{
			MoRow oRow = oSettings.getRow(i);
			// A null Id cell reads as 0.
			int iPropertyID = oRow.getInt(iIdField);
			if (!PropertyDefinition.isPropertySupportedByClient(iPropertyID))
			{
				MocaLog.getLog().logMessage("SettingsExchange: skipping unsupported setting " + iPropertyID, MocaLog.eMocaLogLevel.Detailed);
				continue;
			}

			try
			{
				// The old value is read before the set, to tell whether a connection setting
				// actually changed.
				Object oOldValue = m_oConfig.getProperty(iPropertyID, true).getValue();

				Property oProp = new Property();
				oProp.setID(iPropertyID);
				oProp.setValue(PropertyDefinition.stringToValue(iPropertyID, oRow.getString(iValueField)));
				oProp.setDisplayMode(oRow.getInt(iModeField));
				m_oConfig.setPropertyByServer(oTimestamp, oProp);

				// A connection setting set to its current value does not cause a restart.
				if (isConnectionProperty(iPropertyID) && !oProp.getValue().equals(oOldValue))
					bRestart = true;
			}
			catch (IllegalArgumentException e)
			{
				MocaLog.getLog().logMessage("SettingsExchange: refused setting " + iPropertyID + ": " + e.getMessage(), MocaLog.eMocaLogLevel.Normal);
			}
		}

		iIdField = oDeleted.getFieldIndexByName(FIELD_ID);
		for (int i = 0; i < oDeleted.getRowCount(); i++)
		{
			int iPropertyID = oDeleted.getRow(i).getInt(iIdField);
			// Unsupported ids are ignored here too, as in the settings loop.
			if (PropertyDefinition.isPropertySupportedByClient(iPropertyID))
				m_oConfig.deleteProperty(iPropertyID);
		}

		// The timestamp is stored after all changes, so the next request asks only for later ones.
		m_oConfig.setConfigTimestamp(oTimestamp);
		m_oConfig.commit();
		m_oConfig.notifySettingsExchangeComplete();

		if (bRestart)
		{
			MocaLog.getLog().logMessage("SettingsExchange: connection settings changed, restarting", MocaLog.eMocaLogLevel.Normal);
			// The restart flag is committed before the restart is requested, so it is still stored
			// when the restart takes place.
			m_oConfig.setRestartFlag(ClientConfig.RESTART_FLAG_SETTINGS_EXCHANGE);
			m_oConfig.commit();
			ClientApp.RestartOnThread(RESTART_DELAY_SECONDS);
		}
	}

	/**
	 * Receives the replies to the queued requests, on the client queue thread.
	 */
	private class SettingsResponse extends MocaAsyncResponse
	{
		SettingsResponse()
		{
			super(RESPONSE_OBJECT_NAME);
		}

		public void response(int iRequestID, MoException oException, String sMethodName, MoParamList oParams) throws Exception
		{
			// A failed request is dropped: dirty settings stay dirty and go out with the next send.
			if (oException != null)
			{
				MocaLog.getLog().logMessage("SettingsExchange: " + sMethodName + " failed: " + oException.toString(), MocaLog.eMocaLogLevel.Normal);
				return;
			}

			// sMethodName is the server method the reply answers; any other name is ignored.
			if (sMethodName.equals(SERVER_GET_SETTINGS_METHOD))
			{
				storeServerSettings(oParams);
			}
			else if (sMethodName.equals(SERVER_SET_SETTINGS_METHOD))
			{
				// Dirty flags are cleared only once the server confirms the set request.
				m_oConfig.clearDirtyProperties();
				m_oConfig.notifySettingsComplete();
			}
		}
	}

	private ClientConfig m_oConfig = new ClientConfig();
	private SettingsResponse m_oResponse = new SettingsResponse();
}
