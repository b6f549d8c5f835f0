/*
 * Stands in for the messaging server's settings object, on the stand-in server (StandInServer). It
 * keeps the settings the server holds for the device (the stand-in serves one device), answers
 * SettingsExchange's get settings request with the changes since the given timestamp, and takes
 * the settings the client sends. The wire names and layout are SettingsExchange's constants.
 */
package com.sybase.mo;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class StandInSettings implements StandInServer.Handler
{
	/**
	 * Registers this object with the stand-in server under SettingsExchange.SERVER_SETTINGS_OBJECT.
	 */
	public StandInSettings(StandInServer oServer)
	{
		m_oServer = oServer;
		oServer.registerHandler(SettingsExchange.SERVER_SETTINGS_OBJECT, this);
	}

	/**
	 * Sets a setting on the server side and queues the "settings changed" request to the device's
	 * MocaSettingsExchange. A null value deletes the setting.
	 * @return the id of the queued server request
	 */
	public int setServerSetting(int iId, Object oValue)
	{
		synchronized (this)
		{
			Setting oSetting = new Setting();
			if (oValue != null)
				oSetting.m_sValue = oValue.toString();
			oSetting.m_bDeleted = (oValue == null);
			oSetting.m_lChanged = now();
			m_hashServerSettings.put(Integer.valueOf(iId), oSetting);
		}
		return m_oServer.queueServerRequest(MocaSettingsExchange.MOCA_SETTINGS_OBJECT,
				SettingsExchange.S2D_SETTINGS_CHANGED_METHOD, new MoParamList());
	}

	/**
	 * Returns a copy of the settings the client has sent, id to value string.
	 */
	public synchronized HashMap<Integer, String> getClientSettings()
	{
		return new HashMap<Integer, String>(m_hashClientSettings);
	}

	public synchronized void invoke(String sMethod, MoParamList oParams) throws Exception
	{
		if (sMethod.equals(SettingsExchange.SERVER_GET_SETTINGS_METHOD))
		{
			long lSince = oParams.getParamByName(SettingsExchange.PARAM_SINCE).getDateTime().getTimeInMillis();

			MoRecordset oSettings = new MoRecordset();
			oSettings.createField(SettingsExchange.FIELD_ID, MoRecordset.FT_INT);
			oSettings.createField(SettingsExchange.FIELD_VALUE, MoRecordset.FT_STRING);
			oSettings.createField(SettingsExchange.FIELD_DISPLAY_MODE, MoRecordset.FT_INT);
			MoRecordset oDeleted = new MoRecordset();
			oDeleted.createField(SettingsExchange.FIELD_ID, MoRecordset.FT_INT);

			for (Map.Entry<Integer, Setting> oEntry : m_hashServerSettings.entrySet())
			{
				Integer oId = oEntry.getKey();
				Setting oSetting = oEntry.getValue();
				if (oSetting.m_lChanged < lSince)
					continue;
				if (oSetting.m_bDeleted)
				{
					MoRow oRow = oDeleted.newRow();
					oRow.setInt(0, oId.intValue());
					oDeleted.addRow(oRow);
				}
				else
				{
					MoRow oRow = oSettings.newRow();
					oRow.setInt(0, oId.intValue());
					oRow.setString(1, oSetting.m_sValue);
					oRow.setInt(2, 0); // display mode normal
					oSettings.addRow(oRow);
				}
			}

			oParams.getParamByName(SettingsExchange.PARAM_SETTINGS).setDataSet(oSettings);
			oParams.getParamByName(SettingsExchange.PARAM_DELETED).setDataSet(oDeleted);
			Calendar oTimestamp = Calendar.getInstance();
			oTimestamp.setTimeInMillis(now());
			oParams.getParamByName(SettingsExchange.PARAM_TIMESTAMP).setDateTime(oTimestamp);
		}
		else if (sMethod.equals(SettingsExchange.SERVER_SET_SETTINGS_METHOD))
		{
			MoRecordset oSettings = oParams.getParamByName(SettingsExchange.PARAM_SETTINGS).getDataSet();
			int iIdField = oSettings.getFieldIndexByName(SettingsExchange.FIELD_ID);
			int iValueField = oSettings.getFieldIndexByName(SettingsExchange.FIELD_VALUE);
			for (int i = 0; i < oSettings.getRowCount(); i++)
			{
				MoRow oRow = oSettings.getRow(i);
				String sValue = oRow.getString(iValueField);
				m_hashClientSettings.put(Integer.valueOf(oRow.getInt(iIdField)), (sValue == null) ? "" : sValue);
			}
		}
		else
		{
			throw new MoException(MoExceptionMessages.MOCA_OBJECT_NOT_REGISTERED, 0, "Method: '" + sMethod + "'", "");
		}
	}

	// Whole seconds: the wire keeps only 8 bits of the milliseconds. A change in the same second
	// as the last reply's timestamp is sent again, never lost.
	private static long now()
	{
		return System.currentTimeMillis() / 1000 * 1000;
	}

	private static class Setting
	{
		String m_sValue;
		boolean m_bDeleted;
		long m_lChanged;
	}

	private StandInServer m_oServer;
	private HashMap<Integer, Setting> m_hashServerSettings = new HashMap<Integer, Setting>();
	private HashMap<Integer, String> m_hashClientSettings = new HashMap<Integer, String>();
}
