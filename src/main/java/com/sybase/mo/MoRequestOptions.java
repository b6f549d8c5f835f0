package com.sybase.mo;

/**
 * MoRequestOptions holds the options of one MoObject request: the MO command, the client timeout,
 * routing flags and the async request data. The defaults give an ordinary synchronous invoke.
 */
public class MoRequestOptions implements Cloneable
{
	// Command of an ordinary invoke.
	private static final int DEFAULT_COMMAND = 101;
	// Seconds; the same as the ServerConnectionInfo default. 0 or less turns the timeouts off.
	private static final int DEFAULT_CLIENT_TIMEOUT = 480;

	private int m_iCommand = DEFAULT_COMMAND;
	private boolean m_bJmoRequest = false;
	/**
	 * null unless the request is queued for an async reply; it then names the MocaAsyncResponse
	 * the reply goes to. SettingsExchange sets RESPONSE_OBJECT_NAME here together with command
	 * 135.
	 */
	private String m_sAsyncObjectName = null;
	private int m_iRequestID = 0;
	private int m_iClientTimeout = DEFAULT_CLIENT_TIMEOUT;
	// No setter is called: a request never carries a passport, a no-auth flag or a SUP request id.
	private String m_sSapPassport = "";
	private boolean m_bNoAuthRequest = false;
	private String m_sSupRequestId = null;

	public MoRequestOptions()
	{
	}

	public int getCommand()
	{
		return m_iCommand;
	}

	/**
	 * SettingsExchange sets 135 here, which queues the call on the device-to-server queue instead
	 * of invoking it.
	 */
	public void setCommand(int iCommand)
	{
		m_iCommand = iCommand;
	}

	public boolean isJmoRequest()
	{
		return m_bJmoRequest;
	}

	public void setJmoRequest(boolean bJmoRequest)
	{
		m_bJmoRequest = bJmoRequest;
	}

	public String getAsyncObjectName()
	{
		return m_sAsyncObjectName;
	}

	public void setAsyncObjectName(String sAsyncObjectName)
	{
		m_sAsyncObjectName = sAsyncObjectName;
	}

	public void setRequestID(int iRequestID)
	{
		m_iRequestID = iRequestID;
	}

	public int getClientTimeout()
	{
		return m_iClientTimeout;
	}

	public void setClientTimeout(int iSeconds)
	{
		m_iClientTimeout = iSeconds;
	}

	public String getSapPassport()
	{
		return m_sSapPassport;
	}

	public boolean isNoAuthRequest()
	{
		return m_bNoAuthRequest;
	}

	public String getSupRequestId()
	{
		return m_sSupRequestId;
	}

	/**
	 * Returns a shallow copy; every field is a primitive or a String.
	 */
	@Override
	public MoRequestOptions clone()
	{
		try
		{
			return (MoRequestOptions)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen: this class implements Cloneable.
			throw new RuntimeException(e);
		}
	}
}
