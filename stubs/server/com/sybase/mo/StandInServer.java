/*
 * Stands in for the messaging server the library talks to (the relay/MO server, which cannot be
 * had here), started in-process for tests and examples. It serves HTTP POST on 127.0.0.1 at a free
 * port, URL template "/", and does the server's half of what the client sends: GetKeys, TM Data
 * packets with the request's protection, MO invokes routed to handlers registered here, the
 * server-version request, and the server-to-device queue (command 134) fed by queueServerRequest.
 * Every answer is computed from the request; nothing is persisted.
 */
package com.sybase.mo;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.sybase.messaging.traveler.StandInTm;
import com.sybase.messaging.traveler.TmConstants.eCmdId;
import com.sybase.messaging.traveler.TmConstants.eTmExtendedErrorCode;
import com.sybase.messaging.traveler.TmPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;

public class StandInServer
{
	/**
	 * Runs one MO method: changes the by-ref params in place and may add the return param; both
	 * go back to the device. A MoException becomes an error reply (command 108).
	 */
	public interface Handler
	{
		void invoke(String sMethod, MoParamList oParams) throws Exception;
	}

	// CHOICE: how long a server-to-device poll with nothing to send is held before the timeout
	// answer (the client's own poll timeout is at least a minute, so this one always applies)
	private static final int POLL_HOLD_MS = 1000;
	private static final int RSA_KEY_BITS = 2048;
	// reply header: protocol version, flags, header size, command, object lifetime, char encoding,
	// param count, class name length, method name length (MoHeader.readFromStream)
	private static final int PROTOCOL_VERSION = 12;
	private static final int RESPONSE_HEADER_FIXED_SIZE = 13;
	private static final int CHAR_ENCODING = 0xffff;
	private static final int CMD_ERROR = 108;
	private static final int CMD_AWAIT_SERVER_REQUEST = 134;
	private static final int HTTP_SERVER_ERROR = 500;
	// RobieFileTransfer's method and params (FileTransfer)
	private static final String GET_TRACE_FILES_METHOD = "GetTraceFiles";
	private static final String TRACE_FILE_SLOTS = "TraceFileSlots";
	private static final String TRACE_USER_NAME = "UserName";
	private static final String TRACE_DEVICE_NAME = "DeviceName";
	private static final String TRACE_FILE_NAME_BASE = "TraceFileName";
	private static final String TRACE_FILE_BASE = "TraceFile";
	private static final int HTTP_UNAUTHORIZED = 401;
	// the rest of the version answer
	private static final String MO_PROTOCOL_VERSION = "" + PROTOCOL_VERSION;
	private static final int REFRESH_PERIOD = 0;
	private static final String CAPABILITIES = "";

	// the answer to ServerVersionInfo.refreshVersionInfo; tests may change the version after start()
	volatile String m_sServerVersion = "1.0.0.0";

	// HTTP hooks a test sets: the Basic credentials every request must carry (none when null),
	// else 401 with a Basic realm; headers added to every answer (e.g. Set-Cookie); a status to
	// answer the next request with instead of serving it (0: none); and TLS: with m_oSslContext
	// set before start() it serves HTTPS, requiring a client certificate if m_bNeedClientAuth.
	// Tests add to m_oResponseHeaders only before their first request; handler threads only read it.
	volatile String m_sRequiredUser = null;
	volatile String m_sRequiredPassword = null;
	static final String REALM = "StandIn";
	final Headers m_oResponseHeaders = new Headers();
	final AtomicInteger m_oStatusOnce = new AtomicInteger(0);
	// when set, every packet is answered with a NoServer packet (a relay that has no server there)
	volatile boolean m_bNoServer = false;
	SSLContext m_oSslContext = null;
	boolean m_bNeedClientAuth = false;
	// what the last request carried: its headers and, over TLS, the client's certificates
	volatile Headers m_oLastRequestHeaders = null;
	volatile Certificate[] m_aoLastPeerCertificates = null;

	public StandInServer() throws GeneralSecurityException
	{
		KeyPairGenerator oGen = KeyPairGenerator.getInstance("RSA");
		oGen.initialize(RSA_KEY_BITS);
		m_oPacketKeys = oGen.generateKeyPair();
		m_oAuthKeys = oGen.generateKeyPair();
		m_oHandlers.put(MoInternalCalls.MO_INTERNAL_CALL_OBJECT, m_oInternalHandler);
	}

	/**
	 * Starts listening on 127.0.0.1 at a free port.
	 * @return the port
	 */
	public synchronized int start() throws IOException
	{
		m_oExecutor = Executors.newCachedThreadPool();
		if (m_oSslContext == null)
			m_oHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		else
		{
			HttpsServer oHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			oHttps.setHttpsConfigurator(new HttpsConfigurator(m_oSslContext)
			{
				public void configure(HttpsParameters oParams)
				{
					// as SSLParameters: the flag set on HttpsParameters alone does not reach the engine
					SSLParameters oSslParams = m_oSslContext.getDefaultSSLParameters();
					oSslParams.setNeedClientAuth(m_bNeedClientAuth);
					oParams.setSSLParameters(oSslParams);
				}
			});
			m_oHttp = oHttps;
		}
		m_oHttp.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange oExchange) throws IOException
			{
				answerHttp(oExchange);
			}
		});
		m_oHttp.setExecutor(m_oExecutor);
		m_oHttp.start();
		synchronized (m_oLock)
		{
			m_bRunning = true;
		}
		m_iPort = m_oHttp.getAddress().getPort();
		return m_iPort;
	}

	public synchronized void stop()
	{
		synchronized (m_oLock)
		{
			m_bRunning = false;
			m_oLock.notifyAll();
		}
		if (m_oHttp != null)
		{
			m_oHttp.stop(0);
			m_oExecutor.shutdownNow();
			m_oHttp = null;
		}
	}

	public int getPort()
	{
		return m_iPort;
	}

	/**
	 * @return the public key as the client keeps it in property 10004 (ServerVerificationKey):
	 *         base64 of the key blob it receives in GetKeysResp
	 */
	public String getServerVerificationKey()
	{
		return Base64.getEncoder().encodeToString(m_oPacketKeys.getPublic().getEncoded());
	}

	public void registerHandler(String sObjectName, Handler oHandler)
	{
		synchronized (m_oHandlers)
		{
			m_oHandlers.put(sObjectName, oHandler);
		}
	}

	/**
	 * Queues a call to an object the device registered; it goes out with the device's next
	 * server-to-device poll, and again with every later poll until its response comes back.
	 * @return the request id
	 */
	public int queueServerRequest(String sObject, String sMethod, MoParamList oArgs)
	{
		synchronized (m_oLock)
		{
			int iRequestId = ++m_iLastRequestId;
			m_oPendingRequests.put(new Integer(iRequestId), new ServerRequest(sObject, sMethod, oArgs));
			m_oLock.notifyAll();
			return iRequestId;
		}
	}

	/**
	 * @return the params the device sent back for the request (by-ref and return params, or the
	 *         error params, and the RequestID), or null if none came within lTimeoutMs
	 */
	public MoParamList awaitServerResponse(int iRequestId, long lTimeoutMs)
	{
		long lEnd = System.currentTimeMillis() + lTimeoutMs;
		synchronized (m_oLock)
		{
			try
			{
				while (!m_oResponses.containsKey(new Integer(iRequestId)))
				{
					long lLeft = lEnd - System.currentTimeMillis();
					if (lLeft <= 0)
						return null;
					m_oLock.wait(lLeft);
				}
			}
			catch (InterruptedException x)
			{
				Thread.currentThread().interrupt();
				return null;
			}
			return (MoParamList) m_oResponses.get(new Integer(iRequestId));
		}
	}

	/**
	 * Sends an answered request again under its id, as a server does that did not get the
	 * response; awaitServerResponse then waits for the response to come again.
	 */
	public void resendServerRequest(int iRequestId)
	{
		synchronized (m_oLock)
		{
			m_oResponses.remove(new Integer(iRequestId));
			m_oPendingRequests.put(new Integer(iRequestId), m_oAnsweredRequests.get(new Integer(iRequestId)));
			m_oLock.notifyAll();
		}
	}

	/**
	 * The server has wiped this device: from now on every packet but GetKeys is answered with the
	 * kill pill (a SessFail packet with the extended error TmKillPill). The client acts on it when
	 * it answers the connect probe, so a running client gets it after its next reconnect.
	 */
	public void sendKillPill()
	{
		m_bKillPill = true;
	}

	/**
	 * Queues RobieFileTransfer.GetTraceFiles: the slot count, and by ref the user name, the device
	 * name and iSlots file name/content pairs, numbered from 1, for the device to fill.
	 * @return the request id
	 */
	public int queueGetTraceFiles(int iSlots) throws MoParamException
	{
		MoParamList oArgs = new MoParamList();
		MoParam oSlots = newParam(TRACE_FILE_SLOTS, iSlots);
		oSlots.setPassType(MoParameterPassTypes.PT_BY_VAL);
		oArgs.addParam(oSlots);
		oArgs.addParam(newParam(TRACE_USER_NAME, ""));
		oArgs.addParam(newParam(TRACE_DEVICE_NAME, ""));
		for (int i = 1; i <= iSlots; i++)
		{
			oArgs.addParam(newParam(TRACE_FILE_NAME_BASE + i, ""));
			MoParam oFile = newParam(TRACE_FILE_BASE + i, "");
			oFile.setByteArray(new byte[0]);
			oArgs.addParam(oFile);
		}
		return queueServerRequest(FileTransfer.MOCA_FILETRANSFER_OBJECT, GET_TRACE_FILES_METHOD, oArgs);
	}

	private static class ServerRequest
	{
		ServerRequest(String sObject, String sMethod, MoParamList oArgs)
		{
			m_sObject = sObject;
			m_sMethod = sMethod;
			m_oArgs = oArgs;
		}

		String m_sObject;
		String m_sMethod;
		MoParamList m_oArgs;
	}

	// the built-in half of MOInternalMO: Echo (the connect probe) and the server version request
	private final Handler m_oInternalHandler = new Handler()
	{
		public void invoke(String sMethod, MoParamList oParams) throws Exception
		{
			if (MoInternalCalls.MO_INTERNAL_CALL_ECHO.equals(sMethod))
				return;
			if (!ServerVersionInfo.VERSION_METHOD.equals(sMethod))
				throw new MoException(MoExceptionMessages.MOCA_OBJECT_NOT_REGISTERED, 0, "Method: '" + sMethod + "'", "");

			oParams.addParam(newParam(ServerVersionInfo.PARAM_SERVER_VERSION, m_sServerVersion));
			oParams.addParam(newParam(ServerVersionInfo.PARAM_MO_PROTOCOL_VERSION, MO_PROTOCOL_VERSION));
			oParams.addParam(newParam(ServerVersionInfo.PARAM_CAPABILITIES, CAPABILITIES));
			oParams.addParam(newParam(ServerVersionInfo.PARAM_REFRESH_PERIOD, REFRESH_PERIOD));
		}
	};

	private static MoParam newParam(String sName, String sValue)
	{
		MoParam oParam = new MoParam();
		oParam.setName(sName);
		oParam.setPassType(MoParameterPassTypes.PT_BY_REF);
		oParam.setString(sValue);
		return oParam;
	}

	private static MoParam newParam(String sName, int iValue)
	{
		MoParam oParam = new MoParam();
		oParam.setName(sName);
		oParam.setPassType(MoParameterPassTypes.PT_BY_REF);
		oParam.setInt(iValue);
		return oParam;
	}

	/**
	 * One HTTP POST carries one TM packet, and the 200 reply one packet.
	 */
	private void answerHttp(HttpExchange oExchange) throws IOException
	{
		m_oLastRequestHeaders = oExchange.getRequestHeaders();
		if (oExchange instanceof HttpsExchange)
		{
			try
			{
				m_aoLastPeerCertificates = ((HttpsExchange) oExchange).getSSLSession().getPeerCertificates();
			}
			catch (SSLPeerUnverifiedException x)
			{
				m_aoLastPeerCertificates = null;
			}
		}
		oExchange.getResponseHeaders().putAll(m_oResponseHeaders);
		int iStatus = m_oStatusOnce.getAndSet(0);
		String sUser = m_sRequiredUser;
		if (iStatus == 0 && sUser != null && !("Basic " + Base64.getEncoder().encodeToString((sUser + ":" + m_sRequiredPassword).getBytes("US-ASCII")))
				.equals(oExchange.getRequestHeaders().getFirst("Authorization")))
		{
			iStatus = HTTP_UNAUTHORIZED;
			oExchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
		}
		if (iStatus != 0)
		{
			oExchange.getRequestBody().readAllBytes();
			oExchange.sendResponseHeaders(iStatus, -1);
			oExchange.close();
			return;
		}

		byte[] abReply;
		try
		{
			abReply = answerPacket(oExchange.getRequestBody().readAllBytes());
		}
		catch (Exception x)
		{
			oExchange.sendResponseHeaders(HTTP_SERVER_ERROR, -1);
			oExchange.close();
			return;
		}
		oExchange.sendResponseHeaders(200, abReply.length);
		OutputStream os = oExchange.getResponseBody();
		os.write(abReply);
		os.close();
	}

	private byte[] answerPacket(byte[] abRequest) throws Exception
	{
		TmPacket oRequest = StandInTm.readRequest(new ByteArrayInputStream(abRequest), m_oPacketKeys.getPrivate());
		if (m_bNoServer)
			return StandInTm.response(oRequest, eCmdId.NoServer, eTmExtendedErrorCode.NoErr, new byte[0]);
		if (oRequest.getCmdId() == eCmdId.GetKeys)
			return StandInTm.keysResponse(oRequest, m_oPacketKeys.getPublic().getEncoded(), m_oAuthKeys.getPublic().getEncoded());
		if (m_bKillPill)
			return StandInTm.response(oRequest, eCmdId.SessFail, eTmExtendedErrorCode.TmKillPill, new byte[0]);

		ByteArrayOutputStream osBody = new ByteArrayOutputStream();
		oRequest.getIncomingBody(osBody);
		byte[] abBody = answerMo(osBody.toByteArray());
		// nothing for the device within the hold time: the timeout the client takes as 571
		if (abBody == null)
			return StandInTm.response(oRequest, eCmdId.SessFail, eTmExtendedErrorCode.SessTimeout, new byte[0]);
		return StandInTm.response(oRequest, eCmdId.Data, eTmExtendedErrorCode.NoErr, abBody);
	}

	/**
	 * Reads the MO request (MoObject.streamHeader, then the params) and answers it.
	 * @return the MO reply, or null for the poll timeout
	 */
	private byte[] answerMo(byte[] abBody) throws Exception
	{
		MoDataInputStream in = new MoDataInputStream(new ByteArrayInputStream(abBody), (byte) 0, false);
		in.readUnsignedByte();		// protocol version
		in.readUnsignedByte();		// proxy version
		in.readUnsignedByte();		// header flags
		in.readUnsignedShort();		// header size
		int iCommand = in.readUnsignedShort();
		in.readInt();				// encrypt flag
		in.readUnsignedShort();		// object lifetime
		in.readUnsignedShort();		// char encoding
		int iParamCount = in.readUnsignedByte();
		int iClassNameLength = in.readUnsignedByte();
		int iMethodNameLength = in.readUnsignedByte();
		String sObject = in.readString(iClassNameLength);
		String sMethod = in.readString(iMethodNameLength);

		if (iCommand == CMD_AWAIT_SERVER_REQUEST)
		{
			// the responses the device sends back, each ended by its RequestID param
			MoParamList oResponse = new MoParamList();
			for (int i = 0; i < iParamCount; i++)
			{
				MoParam oParam = readParam(in);
				oResponse.addParam(oParam);
				if (oParam.getPassType() == MoParameterPassTypes.PT_REQUEST_ID)
				{
					synchronized (m_oLock)
					{
						m_oResponses.put(new Integer(oParam.getInt()), oResponse);
						Object oAnswered = m_oPendingRequests.remove(new Integer(oParam.getInt()));
						if (oAnswered != null)
							m_oAnsweredRequests.put(new Integer(oParam.getInt()), oAnswered);
						m_oLock.notifyAll();
					}
					oResponse = new MoParamList();
				}
			}
			Vector vRequests = awaitServerRequests();
			if (vRequests.isEmpty())
				return null;
			return moReply(iCommand, sObject, sMethod, vRequests);
		}

		// an invoke: the device-to-server queue (connid D2S) sends the same
		MoParamList oParams = new MoParamList();
		for (int i = 0; i < iParamCount; i++)
			oParams.addParam(readParam(in));

		Handler oHandler;
		synchronized (m_oHandlers)
		{
			oHandler = (Handler) m_oHandlers.get(sObject);
		}
		MoException oError = null;
		if (oHandler == null)
		{
			oError = new MoException(MoExceptionMessages.MOCA_OBJECT_NOT_REGISTERED, 0, "Object Name: '" + sObject + "'", "");
		}
		else
		{
			try
			{
				oHandler.invoke(sMethod, oParams);
			}
			catch (MoException x)
			{
				oError = x;
			}
		}

		Vector vReply = new Vector();
		if (oError != null)
		{
			vReply.addElement(newParam(MoConstants.ERROR_PARAM_ERROR_CODE, oError.getErrorCode()));
			vReply.addElement(newParam(MoConstants.ERROR_PARAM_NATIVE_ERROR_CODE, oError.getNativeErrorCode()));
			vReply.addElement(newParam(MoConstants.ERROR_PARAM_MESSAGE, oError.getMessage() == null ? "" : oError.getMessage()));
			vReply.addElement(newParam(MoConstants.ERROR_PARAM_DETAIL, oError.getDetail() == null ? "" : oError.getDetail()));
			return moReply(CMD_ERROR, sObject, sMethod, vReply);
		}

		// the by-ref params as the handler left them, and the return param
		for (int i = 0; i < oParams.count(false); i++)
		{
			MoParam oParam = oParams.elementAt(i);
			if (oParam.getPassType() == MoParameterPassTypes.PT_BY_REF || oParam.getPassType() == MoParameterPassTypes.PT_RETURN)
				vReply.addElement(oParam);
		}
		return moReply(iCommand, sObject, sMethod, vReply);
	}

	private static MoParam readParam(MoDataInputStream in) throws Exception
	{
		MoParamHeader oHeader = new MoParamHeader();
		oHeader.readFromStream(in);
		MoParam oParam = new MoParam();
		oParam.setName(in.readString(oHeader.getParamNameLength()));
		oParam.setDataType(oHeader.getDataType());
		oParam.setPassType(oHeader.getPassType());
		oParam.readFromStream(null, in);
		return oParam;
	}

	/**
	 * Waits up to POLL_HOLD_MS for unanswered server requests.
	 * @return their params, each request as ObjectName, MethodName, the args and RequestID last
	 */
	private Vector awaitServerRequests() throws InterruptedException
	{
		Vector vParams = new Vector();
		long lEnd = System.currentTimeMillis() + POLL_HOLD_MS;
		synchronized (m_oLock)
		{
			while (m_bRunning && m_oPendingRequests.isEmpty())
			{
				long lLeft = lEnd - System.currentTimeMillis();
				if (lLeft <= 0)
					break;
				m_oLock.wait(lLeft);
			}

			Iterator it = m_oPendingRequests.keySet().iterator();
			while (it.hasNext())
			{
				Integer oId = (Integer) it.next();
				ServerRequest oRequest = (ServerRequest) m_oPendingRequests.get(oId);
				int iArgs = (oRequest.m_oArgs == null ? 0 : oRequest.m_oArgs.count(false));
				MoParam oObject = new MoParam();
				oObject.setPassType(MoParameterPassTypes.PT_OBJECT_NAME);
				oObject.setString(oRequest.m_sObject);
				vParams.addElement(oObject);
				MoParam oMethod = new MoParam();
				oMethod.setPassType(MoParameterPassTypes.PT_METHOD_NAME);
				oMethod.setString(oRequest.m_sMethod);
				vParams.addElement(oMethod);
				for (int i = 0; i < iArgs; i++)
					vParams.addElement(oRequest.m_oArgs.elementAt(i));
				MoParam oRequestId = new MoParam();
				oRequestId.setPassType(MoParameterPassTypes.PT_REQUEST_ID);
				oRequestId.setInt(oId.intValue());
				vParams.addElement(oRequestId);
			}
		}
		return vParams;
	}

	/**
	 * The MO reply as MoResponse.readFromStream reads it: the 13-byte header, the class and method
	 * names, then the params.
	 */
	private static byte[] moReply(int iCommand, String sObject, String sMethod, Vector vParams) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		MoDataOutputStream out = new MoDataOutputStream(os, (byte) 0, false);
		out.writeByte(PROTOCOL_VERSION);
		out.writeByte(0);			// header flags
		out.writeUnsignedShort(RESPONSE_HEADER_FIXED_SIZE + 2 * (sObject.length() + sMethod.length()));
		out.writeUnsignedShort(iCommand);
		out.writeUnsignedShort(0);	// object lifetime
		out.writeUnsignedShort(CHAR_ENCODING);
		out.writeByte(vParams.size());
		out.writeByte(sObject.length());
		out.writeByte(sMethod.length());
		out.writeString(sObject);
		out.writeString(sMethod);
		for (int i = 0; i < vParams.size(); i++)
			((MoParam) vParams.elementAt(i)).writeToStream(out);
		return os.toByteArray();
	}

	private final KeyPair m_oPacketKeys;
	private final KeyPair m_oAuthKeys;
	private final HashMap m_oHandlers = new HashMap();
	private HttpServer m_oHttp = null;
	private ExecutorService m_oExecutor = null;
	private int m_iPort = 0;
	private volatile boolean m_bKillPill = false;

	// guards the server-to-device state below
	private final Object m_oLock = new Object();
	private boolean m_bRunning = false;
	private int m_iLastRequestId = 0;
	private final LinkedHashMap m_oPendingRequests = new LinkedHashMap();
	private final HashMap m_oResponses = new HashMap();
	private final HashMap m_oAnsweredRequests = new HashMap();
}
