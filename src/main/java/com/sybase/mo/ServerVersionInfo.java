package com.sybase.mo;

import com.sybase.messaging.http.ServerConnection;
import com.sybase.messaging.traveler.TmConstants;
import com.sybase.messaging.traveler.TmException;
import com.sybase.messaging.traveler.TmPacket;
import com.sybase.messaging.traveler.TmSession;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Cached server version information (server version, MO protocol version, capabilities and how
 * often to refresh them), fetched from the server with a plain MO call sent at the TM level.
 */
public class ServerVersionInfo
{
	/**
	 * The request: an MO call to this object and method, with no params.
	 */
	public static final String VERSION_OBJECT = "MOInternalMO";
	public static final String VERSION_METHOD = "GetServerVersion";

	/**
	 * The reply: an MO response (command 101) carrying these params. ServerVersion,
	 * MoProtocolVersion and Capabilities are strings, RefreshPeriod is an int in seconds (0 or less
	 * means never refresh again). Capabilities lists feature names, e.g. "jmo", separated by
	 * CAPABILITY_DELIMITER. A missing param gives null (RefreshPeriod 0). The params may have any
	 * pass type; the reply's class and method names are not checked.
	 */
	public static final String PARAM_SERVER_VERSION = "ServerVersion";
	public static final String PARAM_MO_PROTOCOL_VERSION = "MoProtocolVersion";
	public static final String PARAM_REFRESH_PERIOD = "RefreshPeriod";
	public static final String PARAM_CAPABILITIES = "Capabilities";
	public static final String CAPABILITY_DELIMITER = ",";

	private ServerVersionInfo()
	{
	}

	/**
	 * The instance is created lazily. After reset() the next call returns a fresh instance with no
	 * values.
	 */
	public static synchronized ServerVersionInfo getInstance()
	{
		if (s_oInstance == null)
			s_oInstance = new ServerVersionInfo();
		return s_oInstance;
	}

	/**
	 * Drops the cached information, so the next call fetches it again.
	 */
	public static synchronized void reset()
	{
		// Callers still holding the old instance keep its values; only getInstance returns the new
		// one.
		s_oInstance = null;
	}

	/**
	 * @return the refresh period in seconds
	 */
	public int getRefreshPeriod()
	{
		return m_iRefreshPeriod;
	}

	/**
	 * @return the time of the last successful refresh, or null if there was none
	 */
	public Date getLastRefreshTime()
	{
		return m_dtLastRefresh;
	}

	/**
	 * @return the server version, or null until one is known
	 */
	public String getServerVersion()
	{
		return m_sServerVersion;
	}

	public String getMoProtocolVersion()
	{
		return m_sMoProtocolVersion;
	}

	/**
	 * @return true if the server listed the feature among its capabilities
	 */
	public boolean isServerCapableOf(String sFeature)
	{
		// The field is read once, since a refresh may replace it meanwhile.
		String sCapabilities = m_sCapabilities;
		if (sCapabilities == null)
			return false;
		// split takes a regular expression, but "," has no special meaning in one. Example: "jmo,
		// push" gives "jmo" and " push", and both match after trim, ignoring case.
		String[] asCapabilities = sCapabilities.split(CAPABILITY_DELIMITER);
		for (int i = 0; i < asCapabilities.length; i++)
		{
			if (asCapabilities[i].trim().equalsIgnoreCase(sFeature))
				return true;
		}
		return false;
	}

	/**
	 * Compares two dotted versions part by part as numbers; a missing part counts as 0.
	 * Example: "2.2.2" is greater than or equal to "2.2.0.0".
	 */
	public boolean isServerVersionGreaterOrEqual(String sServerVersion, String sRequired)
	{
		// The dot is escaped because split takes a regex. Parts are compared as numbers, so "2.10"
		// is greater than "2.9". A non-numeric part throws NumberFormatException.
		String[] asServer = sServerVersion.split("\\.");
		String[] asRequired = sRequired.split("\\.");
		int iParts = Math.max(asServer.length, asRequired.length);
		for (int i = 0; i < iParts; i++)
		{
			int iServer = i < asServer.length ? Integer.parseInt(asServer[i].trim()) : 0;
			int iRequired = i < asRequired.length ? Integer.parseInt(asRequired[i].trim()) : 0;
			if (iServer != iRequired)
				return iServer > iRequired;
		}
		// All parts are equal, and equal counts as satisfied.
		return true;
	}

	/**
	 * Fetches the version information from the server. This goes straight to the TM layer, the
	 * way MoObject.execute sends a call, because execute itself refreshes first. A bad or error
	 * reply is a TmException too.
	 */
	public synchronized void refreshVersionInfo() throws TmException
	{
		// Both stay null until they are created, so the finally block cleans up only what exists.
		ServerConnection oConn = null;
		MoResponse oResponse = null;
		try
		{
			oConn = new ServerConnection();
			TmSession oTmSession = new TmSession(oConn);
			String sURI = oConn.makeServerRoutingUri("mo/rmi", false, null);

			DataOutputStream dout = new DataOutputStream(
					oTmSession.startTmMessage("", "tm", TmConstants.eCmdId.Data, sURI));
			// The response is made before the request is written, so the finally block stops the
			// TM session even if writing fails.
			oResponse = new MoResponse(oConn, oTmSession, null);

			MoHeader oHeader = new MoHeader();
			oHeader.setProtocolVersion((short) 12);
			// The command is the ordinary invoke command from the default options.
			oHeader.setCommand(new MoRequestOptions().getCommand());
			oHeader.setCharEncoding(0xffff);
			oHeader.setParamCount((short) 0);
			oHeader.setClassNameLength((short) VERSION_OBJECT.length());
			oHeader.setMethodNameLength((short) VERSION_METHOD.length());
			oHeader.calculateAndSetHeaderSize(null);
			MoDataOutputStream oOut = new MoDataOutputStream(dout, (byte) 0, false);
			oHeader.writeToStream(oOut);
			oOut.writeString(VERSION_OBJECT);
			oOut.writeString(VERSION_METHOD);

			TmPacket retPack = oTmSession.endTmMessage("tm");
			// A TM-level error is raised with its TM code, extended code and text, before any MO
			// parsing.
			if (retPack.getCmdId().isError())
			{
				throw new TmException(
						retPack.getCmdId().toInt(),
						retPack.getExtendedErrorCode(),
						"TM Error:" + retPack.getErrorString());
			}

			MoDataInputStream oIn = new MoDataInputStream(retPack.getIncomingBodyStream(), (byte) 0, false);
			oResponse.setResponseStream(oIn);
			oResponse.readFromStream();
			// Command 108 marks an error reply. Its params are not read, and the cached values
			// stay as they were.
			if (oResponse.getCommand() == 108)
			{
				throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
						"Server version request failed with an error response");
			}

			// Values are collected in locals and stored only after every param is read, so a
			// failed refresh leaves the previous values in place.
			String sServerVersion = null;
			String sMoProtocolVersion = null;
			String sCapabilities = null;
			int iRefreshPeriod = 0;
			// One header object is reused for every param.
			MoParamHeader oParamHeader = new MoParamHeader();
			for (int i = 0; i < oResponse.getParamCount(); i++)
			{
				oParamHeader.readFromStream(oIn);
				MoParam oParam = new MoParam();
				oParam.setName(oIn.readString(oParamHeader.getParamNameLength()));
				oParam.setDataType(oParamHeader.getDataType() == MoObject.BYTE_ARRAY ? 6 : oParamHeader.getDataType());
				oParam.setPassType(oParamHeader.getPassType());
				// Every param is read in full, even an unknown one, so the stream reaches the next
				// param header.
				oParam.readFromStream(null, oIn);

				if (PARAM_SERVER_VERSION.equals(oParam.getName()))
					sServerVersion = oParam.getString();
				else if (PARAM_MO_PROTOCOL_VERSION.equals(oParam.getName()))
					sMoProtocolVersion = oParam.getString();
				else if (PARAM_CAPABILITIES.equals(oParam.getName()))
					sCapabilities = oParam.getString();
				else if (PARAM_REFRESH_PERIOD.equals(oParam.getName()))
					iRefreshPeriod = oParam.getInt();
			}

			// A param missing from the reply clears the older value instead of keeping it.
			m_sServerVersion = sServerVersion;
			m_sMoProtocolVersion = sMoProtocolVersion;
			m_sCapabilities = sCapabilities;
			m_iRefreshPeriod = iRefreshPeriod;
			m_dtLastRefresh = new Date();
		}
		catch (MoException x)
		{
			// Both MoException and IOException become a TmException with the BadPacket code, so
			// callers handle a single exception type.
			throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), x.getMessage());
		}
		catch (IOException x)
		{
			throw new TmException(TmConstants.eCmdId.BadPacket.toInt(), x.getMessage());
		}
		finally
		{
			if (oResponse != null)
				oResponse.close();
			if (oConn != null)
				oConn.releaseConnectionId();
		}
	}

	private static ServerVersionInfo s_oInstance = null;

	private volatile String m_sServerVersion = null;
	private volatile String m_sMoProtocolVersion = null;
	private volatile String m_sCapabilities = null;
	private volatile int m_iRefreshPeriod = 0;
	private volatile Date m_dtLastRefresh = null;
}
