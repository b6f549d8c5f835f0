package com.sybase.mo;

import com.sybase.messaging.http.ServerConnection;
import com.sybase.messaging.traveler.TmException;
import com.sybase.messaging.traveler.TmSession;

/**
 * Response of one MO call: the connection and TM session the call runs on, the response stream,
 * and the command and param count read from the response header.
 */
class MoResponse
{
	/**
	 * oResponseStream may be null. ServerVersionInfo passes null and adds the stream with
	 * setResponseStream once the reply arrives, so close() still works if sending fails first.
	 */
	MoResponse(ServerConnection oConnection, TmSession oTmSession, MoDataInputStream oResponseStream)
	{
		m_oConnection = oConnection;
		m_oTmSession = oTmSession;
		m_oResponseStream = oResponseStream;
	}

	void setResponseStream(MoDataInputStream oResponseStream)
	{
		m_oResponseStream = oResponseStream;
	}

	MoDataInputStream getResponseStream()
	{
		return m_oResponseStream;
	}

	TmSession getTmSession()
	{
		return m_oTmSession;
	}

	/**
	 * Reads the 13-byte response header, then the class and method names that follow it. The
	 * params are left on the stream.
	 */
	void readFromStream() throws MoException
	{
		// The class and method names must be read even though they are discarded, so that the
		// stream stands at the first param header.
		MoHeader oHeader = new MoHeader();
		oHeader.readFromStream(m_oResponseStream);
		m_oResponseStream.readString(oHeader.getClassNameLength());
		m_oResponseStream.readString(oHeader.getMethodNameLength());
		m_iCommand = oHeader.getCommand();
		m_iParamCount = oHeader.getParamCount();
	}

	int getCommand()
	{
		return m_iCommand;
	}

	/**
	 * @return the param count of the whole response, all batched commands together
	 */
	int getParamCount()
	{
		return m_iParamCount;
	}

	boolean getDoNotCloseFlag()
	{
		return m_bDoNotClose;
	}

	/**
	 * Closes the response stream and stops the TM session, which also aborts a call still blocked
	 * on another thread. Errors are ignored, so it may be called more than once.
	 */
	void close()
	{
		// The field is read once into a local, so the null check and the close act on the same
		// stream.
		MoDataInputStream oStream = m_oResponseStream;
		if (oStream != null)
		{
			try
			{
				oStream.close();
			}
			catch (MoException x)
			{
				MocaLog.getLog().logMessage("MoResponse.close: " + x.toString(), MocaLog.eMocaLogLevel.Detailed);
			}
		}

		// The session is stopped even when closing the stream failed, because both errors are only
		// logged.
		if (m_oTmSession != null)
		{
			try
			{
				m_oTmSession.stopSession();
			}
			catch (TmException x)
			{
				MocaLog.getLog().logMessage("MoResponse.close: " + x.toString(), MocaLog.eMocaLogLevel.Detailed);
			}
		}
	}

	private ServerConnection m_oConnection;
	private TmSession m_oTmSession;
	private MoDataInputStream m_oResponseStream;
	private int m_iCommand = 0;
	private int m_iParamCount = 0;
	private boolean m_bDoNotClose = false;
}
