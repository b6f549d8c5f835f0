package com.sybase.mo;

/**
 * MocaSettingsExchange is the object the server calls on the device about settings: to say the
 * settings changed (the device then requests them) or to ask for the client's settings. The work
 * is done by the SettingsExchange it holds.
 */
public class MocaSettingsExchange extends MocaObject
{
	public static final String MOCA_SETTINGS_OBJECT = "MocaSettingsExchange";

	private SettingsExchange m_oSettingsExchange;

	public MocaSettingsExchange(String sName, SettingsExchange oSettingsExchange)
	{
		super(sName);
		m_oSettingsExchange = oSettingsExchange;
	}

	public void run(String sMethodName, MoParamList oParams) throws Exception
	{
		MocaLog.getLog().logMessage("MocaSettingsExchange.run got called with method of " + sMethodName, MocaLog.eMocaLogLevel.Detailed);
		// Method names are compared case-sensitively, and sMethodName must not be null.
		// SettingsChanged only queues a request; the settings arrive later at the SettingsExchange
		// response object.
		if (sMethodName.equals(SettingsExchange.S2D_SETTINGS_CHANGED_METHOD))
		{
			m_oSettingsExchange.requestServerSettings();
		}
		else if (sMethodName.equals(SettingsExchange.S2D_GET_CLIENT_SETTINGS_METHOD))
		{
			m_oSettingsExchange.sendClientSettings();
		}
		else
		{
			// An unknown method is reported as a client error, as MocaClientAgent does.
			MessagingClientLib.getInstance().getClientApp().logClientError(MoExceptionMessages.ROBIE_CLIENT_UNKNOWN_METHOD, " " + sMethodName);
		}
	}
}
