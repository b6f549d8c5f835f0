package com.sybase.messaging.traveler;

import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.Cryptographer;
import com.sybase.messaging.common.PlatCryptoException;
import com.sybase.messaging.common.PlatformUtils;
import com.sybase.messaging.common.PropertyID;
import com.sybase.messaging.common.persist.Property;
import com.sybase.messaging.http.CompositeInputStream;
import com.sybase.messaging.http.ServerConnection;
import com.sybase.messaging.http.ServerConnectionInfo;
import com.sybase.messaging.traveler.persist.TmServerKeys;
import com.sybase.mo.MessagingClientLib;
import com.sybase.mo.MocaLog;
import com.sybase.mo.RequestInfo;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class TmSession
{
	public interface TmRequestListener
	{
		void BeginRequest(RequestInfo oRequestInfo);
		void EndRequest(RequestInfo oRequestInfo);
		void BeginResponse(RequestInfo oRequestInfo);
		void EndResponse(RequestInfo oRequestInfo);
		void Interrupted(RequestInfo oRequestInfo, Exception xInterrupted);
	}
	/**
	 * PartialResponseThread thread
	 */
	protected static class PartialResponseThread extends Thread
	{
		/**
		 * PR thread constructor
		 * @param oServerInfo server info, will be used to create its own connection and session.
		 * @param isStreams stream to read into
		 * @param sRPToken token for the partial response
		 */
		protected PartialResponseThread(ServerConnectionInfo oServerInfo, CompositeInputStream isStreams,
				 String sRPToken, String sDestUri, boolean bCompress, boolean bEncrypt, String sTmPath)
		{
			m_oServerInfo = oServerInfo;
			m_isStreams = isStreams;
			m_sRPToken = sRPToken;
			m_bEncrypt = bEncrypt;
			m_bCompress = bCompress;
			m_sDestUri = sDestUri;
			m_sTmPath = sTmPath;
		}

		/**
		 * Thread run method
		 */
		@Override public void run()
		{
			try
			{
				boolean bDone = false;
				while (!bDone)
				{
					ServerConnection oConn = new ServerConnection(m_oServerInfo);
					// The session is created and the quit flag checked under the same lock that
					// stopSession takes. A stop that comes first ends the loop here; a stop that
					// comes later stops this new session, so its next start or end throws
					// EndSession.
					synchronized(this)
					{
						m_oCurrentSession = new TmSession(oConn);
						if (m_bGotQuitSignal)
							break;
					}
					m_oCurrentSession.startTmMessage("",
							m_sTmPath, TmConstants.eCmdId.Data,
							m_sDestUri + "&" + TmSession.URL_VAR_RP_TOKEN + "=" + m_sRPToken,
							m_bCompress, m_bEncrypt);
					// Passing true marks this as a partial-response request, so endTmMessage does
					// not start another thread for it.
					TmPacket packRet = m_oCurrentSession.endTmMessage(m_sTmPath, true);
					if (packRet.getCmdId().isError())
					{
						// An error reply is handed to the reader as an IOException on the
						// composite stream rather than thrown on this thread.
						m_isStreams.setIOException(new IOException(packRet.getErrorString()));
						break;
					}

					// A null token means this was the last part. The part is still added, flagged
					// as final, so the reader sees end of stream after it.
					m_sRPToken = packRet.getPartialResponseToken();
					if (m_sRPToken == null)
						bDone = true;

					m_isStreams.addStream(packRet.getIncomingBodyStream(), bDone);
				}
			}
			catch (TmException x)
			{
				m_isStreams.setIOException(new IOException(x.getMessage()));
				return;
			}
		}

		/**
		 * Any TmException from stopping the current session is discarded. The quit flag is still
		 * set, because it is assigned after the call only when no exception occurs.
		 */
		public void stopSession()
		{
			try
			{
				synchronized (this)
				{
					if (m_oCurrentSession != null)
					{
						m_oCurrentSession.stopSession();
					}
					m_bGotQuitSignal = true;
				}
			}
			catch (TmException x) {}
		}

		private TmSession m_oCurrentSession = null;
		private boolean m_bGotQuitSignal = false;
		private ServerConnectionInfo m_oServerInfo;
		private CompositeInputStream m_isStreams;
		private String m_sRPToken;
		private boolean m_bEncrypt;
		private boolean m_bCompress;
		private String m_sDestUri;
		private String m_sTmPath;
	}

	/**
	 * constructor
	 */
	public TmSession(ServerConnection oConnection) throws TmException
	{
		if (oConnection == null)
			throw new TmException(
					TmConstants.eCmdId.SessFail.toInt(),
					"TM Error: null ServerConnection used to initialize session"
			);
		m_oServerConnection = oConnection;

		// Only construct a RequestInfo object if this session is going to
		// be measured.  By only doing this if we have a request listener,
		// we can save the construction of an object in the case of many
		// sessions being created without doing measurements.
		if (s_oRequestListener != null)
		{
			m_oRequestResponseCounts = new RequestInfo();
			m_oRequestResponseCounts.RequestByteCount = 0;
			m_oRequestResponseCounts.ResponseByteCount = 0;
		}
	}

	/**
	 * set the last response packet
	 * @param oPack the packet to set
	 */
	public void setLastResponsePacket(TmPacket oPack) throws TmException
	{
		m_oPackLastResponse =  oPack;
		if (oPack != null)
			m_sLastResponseCmd = oPack.getCmdId().toString();
	}

	/**
	 * get last response packet
	 * @return last response packet
	 */
	public TmPacket getLastResponsePacket()
	{
		return m_oPackLastResponse;
	}

	/**
	 * get session Id
	 * @return session Id
	 */
	public byte[] getSessionId()
	{
		return m_abSessionId;
	}

	/**
	 * get sequence number
	 * @return sequence number
	 */
	public byte getSeqNum()
	{
		return m_byteSeqNum;
	}

	/**
	 * get last response command
	 * @return last response command
	 */
	public String getLastResponseCmd()
	{
		return m_sLastResponseCmd;
	}

	/**
	 * get server keys
	 * @return server keys
	 */
	public TmServerKeys getServerKeys()
	{
		return m_oServerKeys;
	}

	/**
	 * get server connection
	 * @return server connection
	 */
	public ServerConnection getServerConnection()
	{
		return m_oServerConnection;
	}

	/**
	 * set session Id
	 * @param abSessionId session Id to set
	 */
	public void setSessionId(byte[] abSessionId)
	{
		m_abSessionId = abSessionId;
	}

	/**
	 * set sequence number
	 * @param byteSeqNum sequence number to set
	 */
	public void setSeqNum(byte byteSeqNum)
	{
		m_byteSeqNum = byteSeqNum;
	}

	/**
	 * set last response command
	 * @param sLastResponseCmd last response command to set
	 */
	public void setLastResponseCmd(String sLastResponseCmd)
	{
		m_sLastResponseCmd = sLastResponseCmd;
	}

	/**
	 * set server keys
	 * @param oServerKeys server keys to set
	 */
	public void setServerKeys(TmServerKeys oServerKeys)
	{
		m_oServerKeys = oServerKeys;
	}

	/**
	 * retrieve keys from server
	 */
	public void getKeysFromServer() throws TmException
	{
		try
		{
			// send request to server
			MocaLog.getLog().logMessage("Sending getkeys request", MocaLog.eMocaLogLevel.Traveler);
			// Cleared first, so any failure below leaves the session without keys.
			m_oServerKeys = null;
			// GetKeys goes out uncompressed and unencrypted, since no server key is available yet.
			TmPacket packRet =
				sendSimpleMessage(TmConstants.eCmdId.GetKeys,
					m_oServerConnection.makeServerRoutingUri("tm"),
					new ByteArrayInputStream(new byte[0]),
					false, false);

			if (packRet == null)
			{
				throw new TmException(
					TmConstants.eCmdId.SessFail.toInt(),
					"TM Error: No response packet received");
			}
			else if (packRet.getCmdId().isError())
			{
				throw new TmException(
					TmConstants.eCmdId.SessFail.toInt(),
					"TM Error:" + packRet.getCmdId().toString());
			}
			else if (packRet.getCmdId() !=
					TmConstants.eCmdId.GetKeysResp)
			{
				throw new TmException(
					TmConstants.eCmdId.SessFail.toInt(),
					"TM Error: Unexpected CmdId in response:" + packRet.getCmdId());
			}

			m_oServerKeys = new TmServerKeys(
				packRet.getBinaryHeader().getPacketKey(),
				packRet.getEncryptedHeader().getNextPacketKey());

			// check key verification
			ClientConfig oConfig = new ClientConfig();
			String sServerVerificationKey = null;
			Property oPropServerVerificationKey = oConfig.getProperty(PropertyID.CONNECTION_SERVER_VERIFICATION_KEY, false);
			if (oPropServerVerificationKey != null)
				sServerVerificationKey = (String)oPropServerVerificationKey.getValue();


			// With no stored verification key, the received packet key is stored and used to check
			// later sessions. Afterwards, a mismatch discards the keys and throws with
			// ServerKeyVerificationFailed.
			if (sServerVerificationKey == null ||
				sServerVerificationKey.length() == 0)
			{
				// if we received the key and don't have a key, store it.
				sServerVerificationKey = PlatformUtils.encodeBase64String(packRet.getBinaryHeader().getPacketKey());
				oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_VERIFICATION_KEY, sServerVerificationKey);
				oConfig.commit();
				MocaLog.getLog().logMessage("TM getKeysFromServer stored server verification key.", MocaLog.eMocaLogLevel.Normal);
			}
			else if (!m_oServerKeys.verifyServerKey(sServerVerificationKey))
			{
				m_oServerKeys = null;
				throw new TmException(
					TmConstants.eCmdId.SessFail.toInt(),
					TmConstants.eTmExtendedErrorCode.ServerKeyVerificationFailed,
					"TM Error: Server key verification failed.");
			}

			//	write keys to storage
			TmServerKeys.writeKeysToStore(m_oServerKeys);
			MocaLog.getLog().logMessage("Got keys", MocaLog.eMocaLogLevel.Traveler);
		}
		catch (PlatCryptoException x)
		{
			throw new TmException(
				TmConstants.eCmdId.SessFail.toInt(),
				"Crypto Exception: " + x.getMessage());
		}
		catch (TmException x)
		{
			LogTmException(x, "getKeysFromServer");
			throw x;
		}
		catch (Exception x)
		{
			throw new TmException(
				TmConstants.eCmdId.SessFail.toInt(),
				"TM Error: getKeysFromServer " + x.getMessage());
		}
		finally
		{
			// The connection ID is released on every exit, including failures.
			m_oServerConnection.releaseConnectionId();
		}
	}

	/**
	 * clearUrlTemplate
	 * removes the stored URL template
	 */
	public static void clearUrlTemplate() throws TmException
	{
		ClientConfig oConfig = new ClientConfig();
		oConfig.deleteProperty(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE);
		oConfig.commit();
	}
	/**
	 * getUrlTemplate
	 * @param bSkipStoredTemplate do not look at the saved template - do discovery whenever this is called.
	 * @return a valid URL template for this client
	 */
	public String getUrlTemplate(boolean bSkipStoredTemplate) throws TmException
	{
		ClientConfig oConfig = new ClientConfig();
		Property oProp = oConfig.getProperty(
			PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE, true);

		String sStoredTemplate = null;
		if (oProp != null && oProp.getValue() != null)
			sStoredTemplate = (String)oProp.getValue();

		// If there is a stored template, use it!
		if (!bSkipStoredTemplate && sStoredTemplate != null && sStoredTemplate.length() > 0)
		{
			MocaLog.getLog().logMessage("Found stored URL template: " +
				sStoredTemplate, MocaLog.eMocaLogLevel.Everything);

			// Example: a stored "/x/%cid%/tm" with company ID "c1" becomes "/x/c1/" after the
			// substitution, the "tm" strip and the trailing-slash rule. Because it differs from
			// the stored value, it is written back.
			String sAdjustedTemplate = TmUtils.replace(sStoredTemplate, "%cid%", m_oServerConnection.getInfo().m_sCompanyId);

			// if the template ends with the tm product ID, strip it off.
			if (sStoredTemplate.endsWith("tm"))
			{
				sAdjustedTemplate = sAdjustedTemplate.substring(0,
					sAdjustedTemplate.length() - "tm".length());
			}
			// if the template start with the tm product ID, only replace the old template with the DirectConnect template.
			else if (sStoredTemplate.startsWith("/tm"))
			{
				sAdjustedTemplate = s_TmUriTemplateDirectConnect;
			}

			// if the template doesn't end with a "/", add one.
			if (!sAdjustedTemplate.endsWith("/"))
				sAdjustedTemplate += "/";

			// adjust the template, if necessary, and store it.
			if (!sStoredTemplate.equals(sAdjustedTemplate))
			{
				MocaLog.getLog().logMessage("Adjusting template: " +
					sAdjustedTemplate, MocaLog.eMocaLogLevel.Normal);

				oConfig.setPropertyValueByClient(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE, sAdjustedTemplate);
				oConfig.commit();
			}

			return sAdjustedTemplate;
		}

		String sTemplate = "";
		String sProcessedTemplate = "";
		boolean bFoundGoodOne = false;
		m_oServerConnection.setSuppressDiscoveryErrors(true);

		if (sTemplate.length() == 0)
		{
			try
			{
				String sServerRoutingUrl = m_oServerConnection.makeServerRoutingUri("tm");
				byte[] abPayload = new byte[0];
				int i;

				MocaLog.getLog().logMessage("Starting URL Template discovery", MocaLog.eMocaLogLevel.Traveler);
				// Templates are tried in array order. Without a company ID, only the last,
				// direct-connect, entry is tried. After an earlier auth failure, discovery resumes
				// at the template that raised it.
				for (i=0; i < s_asTmUrlTemplates.length; i++)
				{
					if (
						m_oServerConnection.getInfo().m_sCompanyId.length() == 0)
					{
						MocaLog.getLog().logMessage("No farm ID - try local", MocaLog.eMocaLogLevel.Traveler);
						i = s_asTmUrlTemplates.length-1;
					}
					else if (i == 0 && s_iAuthChallengeUrlTemplateIndex != s_iNoChallenge)
					{
						MocaLog.getLog().logMessage("Starting with Auth failure index " +
							s_iAuthChallengeUrlTemplateIndex, MocaLog.eMocaLogLevel.Traveler);
						i = s_iAuthChallengeUrlTemplateIndex;
					}

					// Errors are suppressed for every attempt except the last, so only the final
					// failure is reported by the connection.
					if (i == s_asTmUrlTemplates.length-1)
					{
						m_oServerConnection.setSuppressDiscoveryErrors(false);
					}

					sTemplate = s_asTmUrlTemplates[i];
					sProcessedTemplate = TmUtils.replace(sTemplate, "%cid%", m_oServerConnection.getInfo().m_sCompanyId);

					try
					{
						MocaLog.getLog().logMessage("Testing Relay Server URL Template:" +
							sProcessedTemplate, MocaLog.eMocaLogLevel.Traveler);

						TmPacket retPack = sendTmMessage(sProcessedTemplate,
							"tm",
							TmConstants.eCmdId.GetKeys,
							sServerRoutingUrl,
							new ByteArrayInputStream(abPayload),
							false,
							false
							);
						// Any reply other than NoServer means a server answered at this template.
						if (retPack.getCmdId() != TmConstants.eCmdId.NoServer)
						{
							bFoundGoodOne = true;
							break;
						}
					}
					catch (TmException x)
					{
						LogTmException(x, "URL discovery");

						if (x.getErrCode() == TmConstants.eCmdId.NoServer.toInt() ||
							x.getErrCode() == TmConstants.eCmdId.SessFail.toInt()   ||
							x.getErrCode() == TmConstants.eCmdId.SessionTimeout.toInt() ||
							x.getErrCode() == TmConstants.eCmdId.AuthFail.toInt() ||
							x.getErrCode() == TmConstants.eCmdId.SSLFail.toInt())
						{

							if ( x.getErrCode() == TmConstants.eCmdId.AuthFail.toInt()
								 )
							{
								// If a login / password is required.
								MocaLog.getLog().logMessage("Auth fail on URL index "
									+ s_iAuthChallengeUrlTemplateIndex, MocaLog.eMocaLogLevel.Traveler);
								// This is static, so the next discovery in any session starts from
								// this template. The auth failure is rethrown so that credentials
								// can be supplied.
								s_iAuthChallengeUrlTemplateIndex = i;
								throw x;
							}
							else
							{
								s_iAuthChallengeUrlTemplateIndex = s_iNoChallenge;

								// m_iLastHttpResponse being 0 means no HTTP response was received
								if (m_iLastHttpResponse == 0
									|| m_iLastHttpResponse == HttpsURLConnection.HTTP_NOT_FOUND
									 )
								{
									if (x.getErrCode() == TmConstants.eCmdId.SSLFail.toInt())
										MessagingClientLib.getInstance().OnCientCertificateError(x.getMessage());

									if (i  == s_asTmUrlTemplates.length-1)
									{
										throw x;
									}
								}
								else
								{
									MocaLog.getLog().logMessage("Http error aborting discovery: " +
										m_iLastHttpResponse, MocaLog.eMocaLogLevel.Traveler);
									break;
								}
							}
						}
						else
						{
							// any other error means a server answered with this template
							s_iAuthChallengeUrlTemplateIndex = s_iNoChallenge;
							bFoundGoodOne = true;
							break;
						}
					}
				}
			}
			finally
			{
				m_oServerConnection.releaseConnectionId();
				m_oServerConnection.setSuppressDiscoveryErrors(false);
			}

			// The stored value has %cid% already substituted. It is returned unchanged by later
			// calls unless adjusted.
			if (bFoundGoodOne)
			{
				// store the new good template
				oConfig.setPropertyValueByClient(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE,
					sProcessedTemplate);
				oConfig.commit();
				MocaLog.getLog().logMessage("Found good Relay Server URL Template: "
					+ sProcessedTemplate, MocaLog.eMocaLogLevel.Traveler);
			}
			else
			{
				MocaLog.getLog().logMessage("Did NOT find good Relay Server URL Template",
					MocaLog.eMocaLogLevel.Traveler);
				throw new TmException(
						TmConstants.eCmdId.NoServer.toInt(),
						"Could not connect to server. Verify Relay Server URL Template");
			}
		}

		return sProcessedTemplate;
	}

	/**
	 * sendSimpleMessage send a message and wait for the response
	 * @param eCmd Command to send
	 * @param sDestUrl Destination URL
	 * @param isData Input stream of data
	 * @param bCompress true if data should be compressed
	 * @param bEncrypt true if data should be encrypted
	 * @return response packet
	 */
	TmPacket sendSimpleMessage(TmConstants.eCmdId eCmd, String sDestUrl, InputStream isData,
			boolean bCompress, boolean bEncrypt
			)throws TmException
	{
		return sendTmMessage("", "tm", eCmd, sDestUrl, isData,
			bCompress, bEncrypt);
	}

	public TmPacket sendSimpleMessage(TmConstants.eCmdId eCmd,
			String sDestUrl,
			InputStream isData)
	throws TmException
	{
		return sendTmMessage("", "tm", eCmd,
			sDestUrl, isData,
			isConfiguredToUseCompression(),
			isConfiguredToUseEncryption());
	}

	public TmPacket sendSimpleMessage(String sTmPath,
			TmConstants.eCmdId eCmd,
			String sDestUrl,
			InputStream isData)
	throws TmException
	{
		return sendTmMessage("", sTmPath, eCmd,
			sDestUrl, isData,
			isConfiguredToUseCompression(),
			isConfiguredToUseEncryption());
	}



	/**
	 * sendTmMessage send a message and wait for the response
	 * @param sUrlTemplate URL template
	 * @param sTmPath Path from the worker back to the traveler pack
	 * @param eCmd Command to send
	 * @param sDestUrl Destination URL
	 * @param isData Input stream of data
	 * @param bCompress true if data should be compressed
	 * @param bEncrypt true if data should be encrypted
	 * @return response packet
	 */
	private TmPacket sendTmMessage(String sUrlTemplate, String sTmPath, TmConstants.eCmdId eCmd, String sDestUrl,
			InputStream isData,
			boolean bCompress, boolean bEncrypt
			)throws TmException
	{
		final int READ_BUFSIZE = 1024;

		// connect to server and get an output stream
		OutputStream os = startTmMessage(sUrlTemplate, sTmPath, eCmd, sDestUrl, bCompress, bEncrypt);

		// send the data from the input stream into the connection stream
		try
		{
			byte [] buf = new byte[READ_BUFSIZE];
			// Starts at 1 so the loop runs at least once. Reads of 0 bytes just loop, and only -1
			// ends the copy.
			int iRead = 1;
			int iTotal = 0;
			while (iRead != -1)
			{
				iRead = isData.read(buf);
				if (iRead > 0)
				{
					os.write(buf, 0, iRead);
					iTotal += iRead;
				}
			}
			MocaLog.getLog().logMessage("Tm message sent out: " + iTotal + " bytes",
				MocaLog.eMocaLogLevel.Traveler);
		}
		catch (java.io.IOException x)
		{
			throw new TmException(
				TmConstants.eCmdId.BadPacket.toInt(),
				x.getMessage());
		}

		// now end the message and return the response packet
		return endTmMessage(sTmPath);
	}

	/**
	 * Log an exeption
	 * @param x the exception
	 * @param sCaller a name of the caller method
	 */
	public void LogTmException(TmException x, String sCaller)
	{
		MocaLog.getLog().logMessage(sCaller + " TMException error code: " +
			x.getErrCode() + ", http error:" +
			m_iLastHttpResponse +
			", ext error:" +
			x.getExtendedErrorCode().toInt() + ", message:" +
			x.getMessage(), MocaLog.eMocaLogLevel.Traveler);
	}

	/**
	 * startTmMessage open a message to the server
	 * @param sUrlTemplate URL template
	 * @param sTmPath Path from the worker back to the traveler pack
	 * @param eCmd Command to send
	 * @param sDestUrl Destination URL
	 * @return stream for uploading data
	 */
	public OutputStream startTmMessage(
			String sUrlTemplate,
			String sTmPath,
			TmConstants.eCmdId eCmd, String sDestUrl
			)throws TmException
	{
		return startTmMessage(sUrlTemplate, sTmPath, eCmd, sDestUrl,
			isConfiguredToUseCompression(),
			isConfiguredToUseEncryption());
	}

	private boolean isConfiguredToUseCompression()
	{
		ClientConfig oConfig = new ClientConfig();
		Property oProp = oConfig.getProperty(PropertyID.ADVANCED_COMPRESSION_ENABLED, false);
		if (oProp != null)
			return ((Boolean)oProp.getValue()).booleanValue();
		// Compression is on when the property is absent.
		return true;
	}

	private boolean isConfiguredToUseEncryption()
	{
		ClientConfig oConfig = new ClientConfig();
		Property oProp = oConfig.getProperty(PropertyID.ADVANCED_ENCRYPTION_ENABLED, false);
		if (oProp != null)
			return ((Boolean)oProp.getValue()).booleanValue();
		// Encryption is on when the property is absent.
		return true;
	}

	/**
	 * startTmMessage
	 * Opens the connection to the server, sends the message headers, and returns
	 * an output stream which can be used to send the message body. After you call this
	 * method, information must be written into the output stream.
	 * After writing to the output stream, endTmMessage() must be called to
	 * close it.
	 * @param sUrlTemplate URL template
	 * @param sTmPath Path from the worker back to the traveler pack
	 * @param eCmd Command to send
	 * @param sDestUrl Destination URL
	 * @return stream for uploading data
	 */
	private OutputStream startTmMessage(
			String sUrlTemplate,
			String sTmPath,
			TmConstants.eCmdId eCmd, String sDestUrl,
			boolean bCompress, boolean bEncrypt)
		  throws TmException
	{
		// These static flags record the settings of the most recent request from any session.
		s_bRequestLastCompressEnabledFlag  = bCompress;
		s_bRequestLastEncryptEnabledFlag   = bEncrypt;
		m_oCurrentOutGoingPacket = null;
		// Reset before each request, so a value of 0 after a failure means no HTTP response was
		// received. URL discovery relies on this.
		m_iLastHttpResponse = 0;
		boolean bBeginRequestCalled = false;

		synchronized(m_csStopSession)
		{
			if (m_bStopped)
			{
				throw new TmException(
					TmConstants.eCmdId.EndSession.toInt(),
					"TM Error: Session has been stopped.");
			}
		}


		try
		{
			try
			{
				// If a URL template is provided use it, otherwise get the stored or discovered one
				boolean bUrlTemplateDiscoveryMode = sUrlTemplate.length() > 0;
				if (!bUrlTemplateDiscoveryMode)
				{
					sUrlTemplate = getUrlTemplate(false);
					MocaLog.getLog().logMessage("Called startTmMessage retrieved Template:" +
						sUrlTemplate, MocaLog.eMocaLogLevel.Traveler);
				}
				else
				{
					MocaLog.getLog().logMessage("Called startTmMessage with URL Template:" +
						sUrlTemplate, MocaLog.eMocaLogLevel.Traveler);
				}

				// If there is no server public key available, get it from the server.
				// However, if the command is GET_KEYS, skip this process.
				if (eCmd != TmConstants.eCmdId.GetKeys &&
					(m_oServerKeys == null || m_oServerKeys.m_oServerPublicKey == null)
				)
				{
					// The no-argument keys object is tried first. Only when it yields no public
					// key is a round trip made to fetch keys.
					m_oServerKeys = new TmServerKeys();
					// if we still don't have keys, call getKeysFromServer to be sure we have them.
					if (m_oServerKeys.m_oServerPublicKey == null)
					{
						getKeysFromServer();
					}
					else
					{
						MocaLog.getLog().logMessage("Retrieved stored keys", MocaLog.eMocaLogLevel.Traveler);
					}
				}


				// open the connection to the server and get the stream
				String sUrl = (m_oServerConnection.getInfo().m_bUseHttps? "https://":"http://") +
						m_oServerConnection.getInfo().m_sServerName + ":" + m_oServerConnection.getInfo().m_sPort +
						sUrlTemplate + sTmPath;

				// On BlackBerry over HTTPS, tell the connection that end-to-end
				// transport security is desired.
				if ( PlatformUtils.isBlackBerry() &&
					 m_oServerConnection.getInfo().m_bUseHttps )
				{
					sUrl += ";EndToEndDesired";
				}

				if (s_oRequestListener != null)
				{
					if (m_oRequestResponseCounts == null)
						m_oRequestResponseCounts = new RequestInfo();

					m_oRequestResponseCounts.RequestByteCount = 0;
					m_oRequestResponseCounts.ResponseByteCount = 0;
					callRequestListener(this, TmSession.EVT_BEGIN_REQ, null);
					bBeginRequestCalled = true;
				}

				MocaLog.getLog().logMessage("Connect to: " + sUrl, MocaLog.eMocaLogLevel.Traveler);
				m_oServerConnection.connect(sUrl);

				DataOutputStream oOutStream = m_oServerConnection.getOutputStream();

				//increment sequence number
				m_byteSeqNum++;

				// set up packet
				TmPacket pack = new TmPacket(this);

				// fill out the packet structure
				pack.setSessionId(m_abSessionId);
				pack.setCmdId(eCmd);
				pack.setSequenceNum(m_byteSeqNum);
				pack.setUserId(m_oServerConnection.getInfo().m_sUserId);
				pack.setPasswordEncrypted(false);
				pack.setPassword(m_oServerConnection.getInfo().m_sPassword);
				pack.setCredType(TmConstants.eCredType.None);
				pack.setSrcUri("tm://bb");
				pack.setDestUri(sDestUrl);
				pack.getBinaryHeader().setCompression(
					bCompress? TmConstants.eCompressionType.High :
							   TmConstants.eCompressionType.None);
				pack.getBinaryHeader().setEncrypted(bEncrypt);
				pack.setUrlTemplateDiscoveryMode(bUrlTemplateDiscoveryMode);

				byte[] abRequestSymmetricKey = null;
				byte[] abResponseSymmetricKey = null;
				if (bEncrypt)
				{
					// generate keys if necessary
					try
					{
						// Two fresh keys are made per request. The request key goes in the binary
						// header, and the response key in the encrypted header. endTmMessage later
						// uses the response key to read the reply.
						abRequestSymmetricKey = Cryptographer.generateNewSymmetricKey();
						abResponseSymmetricKey = Cryptographer.generateNewSymmetricKey();

						// if we don't have a server public key, throw an exception
						if (m_oServerKeys == null || m_oServerKeys.m_oServerPublicKey == null)
						{
							throw new TmException(
								TmConstants.eCmdId.SessFail.toInt(),
								"TM Error: No server public key available");
						}
						
						// put keys into packet header.
						pack.setServerKeys(m_oServerKeys);
						pack.getBinaryHeader().setPacketKey(abRequestSymmetricKey);
						pack.getEncryptedHeader().setNextPacketKey(abResponseSymmetricKey);
					}
					catch (PlatCryptoException x)
					{
						throw new TmException(
							TmConstants.eCmdId.SessFail.toInt(),
							"TM Error: Unable to generate keys");
					}
				}

				// This is set only after every earlier step succeeded. endTmMessage refuses to run
				// while it is null.
				m_oCurrentOutGoingPacket = pack;
				// retrieve packet output stream
				m_oCurrentOutGoingStream = pack.startOutputStream(oOutStream);

				return m_oCurrentOutGoingStream;
			}
			catch (java.io.IOException x)
			{
				// Matching on the class name lets platform-specific exception types be recognised
				// without referring to those classes.
				if (x.getClass().toString().indexOf("net.rim.device.api.io.IOCancelledException") >= 0)
				{
					throw new TmException(
						TmConstants.eCmdId.SessFail.toInt(),
						"Connection cancelled");
				}
				else if (x.getClass().toString().indexOf("java.net.UnknownHostException") >= 0)
				{
					throw new TmException(
							TmConstants.eCmdId.NoServer.toInt(),
							x.getMessage());
				}

				// such a generic error
				throw new TmException(
					TmConstants.eCmdId.SessFail.toInt(),
					x.getMessage());
			}
		}
		catch (TmException x) // two catch blocks, so we can send interrupted to listener when startTmMessage fails prior to execution
		{
			// Interrupted is only reported when BeginRequest was delivered, so listeners always
			// see a matched pair.
			if(bBeginRequestCalled)
			{
				callRequestListener(this, TmSession.EVT_INTERRUPTED, x);
			}
			throw x;
		}
	}

	public TmPacket endTmMessage(String sTmPath)
		  throws TmException
	{
		return endTmMessage(sTmPath, false);
	}

	/**
	 * endTmMessage
	 * Ends the output stream opened by startTmMessage() and opens the server connection's
	 * input stream to read the response.
	 * @param bIsRPRequest true if part of a partial response request
	 * @return response packet
	 */
	public TmPacket endTmMessage(String sTmPath,boolean bIsRPRequest)
		  throws TmException
	{
		synchronized(m_csStopSession)
		{
			if (m_bStopped)
			{
				throw new TmException(
					TmConstants.eCmdId.EndSession.toInt(),
					"TM Error: Session has been stopped.");
			}
		}

		try
		{
			try
			{
				if (m_oCurrentOutGoingPacket == null)
				{
					throw new TmException(
						TmConstants.eCmdId.SessFail.toInt(),
						"TM Error: endTmMessage called with no current outgoing message");
				}

				// send any remaining data
				m_oCurrentOutGoingPacket.endOutputStream();

				callRequestListener(this, TmSession.EVT_END_REQ, null);

				// check for canceled
				synchronized(m_csStopSession)
				{
					if (m_bStopped)
					{
						throw new TmException(
							TmConstants.eCmdId.EndSession.toInt(),
							"TM Error: Session has been stopped.");
					}
				}


				// get response from server
				long lStartMs = (new Date()).getTime();
				m_iLastHttpResponse = m_oServerConnection.getResponseCode();
				MocaLog.getLog().logMessage("Server response code is: " + m_iLastHttpResponse, MocaLog.eMocaLogLevel.Traveler);

				if (m_iLastHttpResponse != HttpsURLConnection.HTTP_OK)
				{
					// check for canceled
					if (m_bStopped)
					{
						throw new TmException(
							TmConstants.eCmdId.EndSession.toInt(),
							"TM Error: Session has been stopped.");
					}
					switch (m_iLastHttpResponse)
					{
					case HttpsURLConnection.HTTP_UNAUTHORIZED:
						// If a login / password is required.
						throw new TmException(
							TmConstants.eCmdId.AuthFail.toInt(),
							"HTTP Auth Error: " + m_iLastHttpResponse);

					case HttpsURLConnection.HTTP_BAD_REQUEST:
						// a slow failure is treated as a session timeout
						long lEndMs = (new Date()).getTime();

						if ((lEndMs - lStartMs) > s_iTimeoutErrorThresholdMs)
							throw new TmException(
								TmConstants.eCmdId.SessionTimeout.toInt(),
								"TM Session Timeout Error: HTTP Error: " + m_iLastHttpResponse);
						else
							throw new TmException(
								TmConstants.eCmdId.NoServer.toInt(),
								"TM Server Connection Error: HTTP Error: " + m_iLastHttpResponse);
					default:
						throw new TmException(
							TmConstants.eCmdId.NoServer.toInt(),
							"HTTP Error: " + m_iLastHttpResponse);
					}
				}


				callRequestListener(this, TmSession.EVT_BEGIN_RESP, null);

				// set up response packet and parse information from stream
				TmPacket packRet = new TmPacket(this,
					null,
					m_oServerConnection.getResponseData(),
					m_oCurrentOutGoingPacket.getEncryptedHeader().getNextPacketKey());

				m_oPackLastResponse = packRet;

				// The next request continues from the server's sequence number, not the local one.
				// The byte cast wraps, so 127 + 1 becomes -128.
				m_byteSeqNum = (byte)(packRet.getSequenceNum() + 1);
				TmConstants.eCmdId eCmd = packRet.getCmdId();

				// check for BAD_PUBLIC_KEY error and delete client's keys
				if (eCmd == TmConstants.eCmdId.BadPublicKey)
				{
					TmServerKeys.clearKeysFromStore();
					m_oServerKeys = null;
				}

				// exec kill pill if necessary
				if (eCmd == TmConstants.eCmdId.KillPill ||
					packRet.getEncryptedHeader().getExtendedErrorCode() == TmConstants.eTmExtendedErrorCode.KillPill ||
					packRet.getEncryptedHeader().getExtendedErrorCode() == TmConstants.eTmExtendedErrorCode.TmKillPill)
				{
					executeKillPill();
				}

				// check response token
				String sDestUri = packRet.getDestUri();
				String sRPToken = null;
				int idx = sDestUri.indexOf(URL_VAR_RP_TOKEN);
				if (idx >= 0)
				{
					// Skips the token name plus one character for the "="; e.g.
					// "a=1&rptoken=xyz&b=2" gives idx 4, the value starts at 12 and ends at the
					// next "&", giving "xyz". With no later "&" the value runs to the end of the
					// URI.
					int iEnd =  sDestUri.indexOf("&", idx + URL_VAR_RP_TOKEN.length() + 1);
					if (iEnd == -1)
						iEnd = sDestUri.length();

					sRPToken = sDestUri.substring(idx + URL_VAR_RP_TOKEN.length() + 1, iEnd);
					MocaLog.getLog().logMessage("Got partial result with token: "
						+ sRPToken, MocaLog.eMocaLogLevel.Traveler);

					packRet.setPartialResponse(true);
					packRet.setPartialResponseToken(sRPToken);

					// Only the first response of a request starts the background thread. The
					// thread's own requests pass true, so they never start nested threads; they
					// append their bodies to this composite stream instead.
					if (!bIsRPRequest)
					{
						// set up a new PR request
						CompositeInputStream isComposite = new CompositeInputStream();
						// The caller reads the first part from the composite stream, and the
						// thread appends later parts to it; the stream reports its end once a part
						// arrives with no token.
						isComposite.addStream(packRet.getIncomingBodyStream(), false);
						packRet.setIncomingBodyStream(isComposite);

						// start thread to request partial responses in background
						m_oRPThread = new PartialResponseThread(m_oServerConnection.getInfo(), isComposite,
							sRPToken,
							m_oCurrentOutGoingPacket.getEncryptedHeader().getDestUri(),
							m_oCurrentOutGoingPacket.getBinaryHeader().getCompression() !=TmConstants.eCompressionType.None,
							m_oCurrentOutGoingPacket.getBinaryHeader().getEncrypted(),
							sTmPath);
						m_oRPThread.start();
					}
				}
				else
				{
					packRet.setPartialResponseToken(null);
					packRet.setPartialResponse(false);
				}

				// success!
				m_oCurrentOutGoingPacket = null;

				// Error replies are still returned to the caller, but the listener is told the
				// request was interrupted.
				if (packRet.getCmdId().isError())
					callRequestListener(this, TmSession.EVT_INTERRUPTED,
										new TmException(
												packRet.getCmdId().toInt(),
												packRet.getExtendedErrorCode(),
												packRet.getErrorString()));

				return packRet;
			}
			catch (java.io.InterruptedIOException x)
			{
				// Only the exact message "Request Cancelled" maps to EndSession; every other
				// interruption is treated as a timeout.
				if (x.getMessage() != null &&
					x.getMessage().equals("Request Cancelled"))
				{
					throw new TmException(
						TmConstants.eCmdId.EndSession.toInt(),
						x.getMessage());
				}
				else
				{
					throw new TmException(
						TmConstants.eCmdId.SessionTimeout.toInt(),
						"TM Error: InterruptedIOException:" + x.getMessage());
				}
			}
			catch (java.io.IOException x)
			{
				MocaLog.getLog().logMessage("TmSession.endTmMessage -- caught IOException - " + x.toString(), MocaLog.eMocaLogLevel.Normal);
				if (x.getClass().toString().indexOf("net.rim.device.api.io.IOCancelledException") >= 0)
				{
					// check for canceled
					synchronized(m_csStopSession)
					{
						if (m_bStopped)
						{
							throw new TmException(
								TmConstants.eCmdId.EndSession.toInt(),
								x.getMessage());
						}
					}

					throw new TmException(
						TmConstants.eCmdId.SessFail.toInt(),
						"Connection cancelled");

				}
				else if (PlatformUtils.isAndroid() &&
						(x.getMessage() != null &&
						 x.getMessage().endsWith("is closed")))
				{
					// this is the android result when canceled
					throw new TmException(
						TmConstants.eCmdId.EndSession.toInt(),
						x.getMessage());
				}
				else if (PlatformUtils.isAndroid() &&
						(x.getMessage() != null &&
							(x.getMessage().indexOf("SSL") !=-1)))
				{
					throw new TmException(
						TmConstants.eCmdId.SSLFail.toInt(),
						x.getMessage());
				}
				else if (PlatformUtils.isAndroid() &&
					(x.getMessage() != null &&
					 (x.getMessage().endsWith("Socket closed"))))
				{
					throw new TmException(
						TmConstants.eCmdId.EndSession.toInt(),
						x.getMessage());
				}
				else if (PlatformUtils.isAndroid() &&
					x.getMessage() == null)
				{
					// this is the android result when canceled
					throw new TmException(
						TmConstants.eCmdId.EndSession.toInt(),
						"");
				}
				else
				{
					throw new TmException(
						TmConstants.eCmdId.SessionTimeout.toInt(),
						"TM Error: IOException:" + x.getMessage());
				}
			}
		}
		catch (TmException x) // two catch blocks, so we can send interrupted to listener if execution fails
		{
			callRequestListener(this, TmSession.EVT_INTERRUPTED, x);
			throw x;
		}
	}

	/**
	 * get ready to use a stopped session
	 */
	public void reactivateSession()
	{
		synchronized(m_csStopSession)
		{
			// Only the flag is cleared; the connection and any partial-response thread stay as
			// stopSession left them.
			m_bStopped = false;
		}
	}

	/**
	 * Stop the current session.
	 */
	public void stopSession()
	  throws TmException
	{
		synchronized(m_csStopSession)
		{
			// The flag is set under the lock before disconnecting, so the checks in startTmMessage
			// and endTmMessage see it. Any partial-response thread is stopped as well.
			m_bStopped = true;

			try
			{
				m_oServerConnection.disconnect();
			}
			catch (java.io.IOException x)
			{
				throw new TmException(
					TmConstants.eCmdId.SessFail.toInt(),
					x.getMessage());
			}

			// if background thread is working, stop it too.
			if (m_oRPThread != null)
			{
				m_oRPThread.stopSession();
			}
		}
	}


	/**
	 * executeKillPill
	 *
	 * Kill client config store
	 */
	protected void executeKillPill()
	{
		ClientConfig oConfig = new ClientConfig();
		oConfig.clearConfig();
	}

	// variables
	private byte[] m_abSessionId = null;
	private byte m_byteSeqNum = 0;
	private ServerConnection m_oServerConnection = null;
	private String m_sLastResponseCmd = "";
	private TmPacket m_oPackLastResponse = null;
	private TmServerKeys m_oServerKeys = null;
	private boolean m_bStopped = false;
	private Object m_csStopSession = new Object();
	private TmPacket m_oCurrentOutGoingPacket = null;
	private OutputStream m_oCurrentOutGoingStream = null;
	private PartialResponseThread m_oRPThread = null;
	RequestInfo m_oRequestResponseCounts = null;
	private int m_iLastHttpResponse = 0;

	private static String s_TmUriTemplateDirectConnect						= "/";
	private static String s_TmUriTemplateServerApache							= "/cli/iarelayserver/%cid%/";
	private static String s_TmUriTemplateServerIis								= "/ias_relay_server/client/rs_client.dll/%cid%/";
	private static int s_iNoChallenge											= -1;
	/**
	 * Static, so it is shared across sessions; -1 means the last discovery had no auth failure.
	 */
	private static int s_iAuthChallengeUrlTemplateIndex						= s_iNoChallenge;

	/**
	 * Direct connect appears first and last. The last entry is the one used alone when there is no
	 * company ID.
	 */
	private static String [] s_asTmUrlTemplates =
	{
		// common default config
		s_TmUriTemplateDirectConnect,


		// IIS Based relay server
		s_TmUriTemplateServerIis,

		// Apache based relay server
		s_TmUriTemplateServerApache,

		// local (assumes other proxy)
		s_TmUriTemplateDirectConnect
	};

	/**
	 * The destination-URI parameter that carries the partial-response token.
	 */
	private static String URL_VAR_RP_TOKEN = "rptoken";
	/**
	 * 30 * 1000 = 30,000 ms.
	 */
	private static int s_iTimeoutErrorThresholdMs = 1000 * 30;	// consider errors after 30 seconds to be timeout errors

	static 	TmRequestListener s_oRequestListener = null;
	public  static boolean s_bRequestLastCompressEnabledFlag;
	public  static boolean s_bRequestLastEncryptEnabledFlag;

	public static void setRequestListener(TmRequestListener oListener)
	{
		s_oRequestListener = oListener;
	}

	/**
	 * Static and synchronized, so callbacks from all sessions run one at a time.
	 */
	public static synchronized void callRequestListener(TmSession oParentSession, int iEvent, Exception xInterrupted)
	{
		// Mark the connection as no longer in use once the response has ended
		// or the request was interrupted (not done on Android).
		if ( oParentSession != null &&
			 oParentSession.m_oServerConnection != null &&
			 (iEvent == EVT_END_RESP || iEvent == EVT_INTERRUPTED ) &&
			 !PlatformUtils.isAndroid() )
		{
			oParentSession.m_oServerConnection.setConnected(false);
		}

		if (s_oRequestListener == null || oParentSession == null || oParentSession.m_oRequestResponseCounts == null)
			return;

		try
		{
			switch (iEvent)
			{
				case EVT_BEGIN_REQ:
					s_oRequestListener.BeginRequest(oParentSession.m_oRequestResponseCounts);
					break;
				case EVT_END_REQ:
					s_oRequestListener.EndRequest(oParentSession.m_oRequestResponseCounts);
					break;
				case EVT_BEGIN_RESP:
					s_oRequestListener.BeginResponse(oParentSession.m_oRequestResponseCounts);
					break;
				case EVT_END_RESP:
					s_oRequestListener.EndResponse(oParentSession.m_oRequestResponseCounts);
					break;
				case EVT_INTERRUPTED:
					s_oRequestListener.Interrupted(oParentSession.m_oRequestResponseCounts, xInterrupted);
					break;
			}
		}
		catch (Exception x)
		{
			MocaLog.getLog().logMessage("RequestListner callback threw an unexpected exception:" + x.getMessage(),
					MocaLog.eMocaLogLevel.Normal);
		}
	}
	static final int EVT_BEGIN_REQ = 1;
	static final int EVT_END_REQ = 2;
	static final int EVT_BEGIN_RESP = 3;
	static final int EVT_END_RESP = 4;
	static final int EVT_INTERRUPTED = 5;
}
