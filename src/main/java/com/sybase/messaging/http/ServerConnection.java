package com.sybase.messaging.http;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.sybase.mo.MessagingClientLib;
import com.sybase.mo.MoEvent;
import com.sybase.mo.MoEvent.eWaitResults;
import com.sybase.mo.MocaLog;
import com.sybase.mo.MocaLog.eMocaLogLevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.net.ssl.SSLException;

/**
 * This class opens and initializes the connection to the server.
 */
public class ServerConnection
{
    //====================================================================================================================================================
    /**
     * Construct a ServerConnection using the given server information
     */
    public ServerConnection(ServerConnectionInfo oInfo)
    {
        // A null argument falls back to an info object loaded from the client configuration, so
        // the other methods can use m_oServerInfo without null checks.
        m_oServerInfo = oInfo;
        if ( null == m_oServerInfo )
            m_oServerInfo = new ServerConnectionInfo();
    }
    //====================================================================================================================================================
    /**
     * Construct a default ServerConnection
     */
    public ServerConnection()
    {
        // The no-argument ServerConnectionInfo constructor reads server, port, company and HTTPS
        // settings from ClientConfig.
        m_oServerInfo = new ServerConnectionInfo();
    }
    //====================================================================================================================================================
    /**
     * used to fetch this connections info e.g. server info
     */
    public ServerConnectionInfo getInfo()
    {
        // Returns the live object rather than a copy, so affinity header changes made by
        // getResponseCode, awaitResponse and disconnect are visible to the caller.
        return m_oServerInfo;
    }
    //====================================================================================================================================================
    /**
     * This creates a URI to route to the server for the given module
     */
    public String makeServerRoutingUri(String sModule)
    {
        // Passes an empty argument string, so nothing is added after the connid and valcode
        // parameters.
        return( makeServerRoutingUri( sModule, "") );
    }
    //====================================================================================================================================================
    public String makeServerRoutingUri(String sModule, String sModuleArgs)
    {
        String sRet = "tm://" + sModule + "?cid=" + m_oServerInfo.m_sCompanyId + "&devid=" + m_oServerInfo.m_sDeviceId
                            + "&devtype=" + m_oServerInfo.m_sDevType + "&connid=" + determineConnectionId();
        // A null or empty validation code leaves the parameter out entirely rather than sending
        // "valcode=".
        if (m_oServerInfo.m_sValCode != null && m_oServerInfo.m_sValCode.length() > 0)
            sRet += "&valcode=" + m_oServerInfo.m_sValCode;
        // sModuleArgs must not be null because length() is called on it. It is expected to be
        // already joined "key=value" text with no leading "&".
        if (sModuleArgs.length() > 0)
            sRet += "&" + sModuleArgs;
        return sRet;
    }
    //====================================================================================================================================================
    /**
     * This creates a URI to route to the server for the given module
     */
    public String makeServerRoutingUri(String sModule, boolean bNoAuth, String sSupRequestId)
    {
        String sAdditionalArgs = "";

        if (bNoAuth)
            sAdditionalArgs = "noauth=true";
        if (sSupRequestId != null && sSupRequestId.length() > 0)
           {
           if (sAdditionalArgs.length() > 0)
               sAdditionalArgs += "&";
           // Only the request id is encoded. For example bNoAuth true and id "a b" produce
           // "noauth=true&supid=a%20b".
           sAdditionalArgs += "supid=" + Uri.encode(sSupRequestId);
           }

        return makeServerRoutingUri(sModule, sAdditionalArgs);
    }
    //====================================================================================================================================================
    /**
     * Create a connection to the server
     */
    public void connect(String sUrl) throws IOException
    {
        MocaLog.getLog().logMessage("ServerConnection: connect to:" + sUrl, eMocaLogLevel.Everything);
        try
            {
            connectImpl(sUrl);
            }
        catch(SocketException ex)
            {
            MocaLog.getLog().logMessage("ServerConnection.connect --- caught SocketException - " + ex.toString(), eMocaLogLevel.Normal);
            // The retry happens only when the exception text contains ECONNRESET and keep-alive is
            // not already turned off. Any other SocketException is rethrown unchanged, and other
            // IOExceptions pass straight through.
            if (ex.toString().indexOf("ECONNRESET") > 0
                    && !"false".equalsIgnoreCase(System.getProperty("http.keepAlive")))
                {
                MocaLog.getLog().logMessage("ServerConnection.connect --- connect again with disable http.keepAlive property.", eMocaLogLevel.Normal);
                try
                    {
                    // http.keepAlive is a JVM-wide system property, so while the second attempt
                    // runs it affects every HttpURLConnection in the process. A failure of the
                    // retry propagates to the caller.
                    System.setProperty("http.keepAlive", "false");
                    connectImpl(sUrl);
                    }
                finally
                    {
                    // The finally block restores the property even when the retry throws, and
                    // always sets it to "true", even if it was unset before.
                    System.setProperty("http.keepAlive", "true");
                    }
                }
            else
                throw ex;
            }
    }
    private void connectImpl(String sUrl) throws IOException
    {
        // Any earlier exchange on this object is dropped first: its pending wait is cancelled, its
        // request object is replaced and its HttpURLConnection is closed, so a reused
        // ServerConnection starts fresh.
        disconnect();

        URL url = new URL(sUrl);

        // openConnection does not contact the server yet. Every request property below must be set
        // before the output stream is requested at the end.
        m_oConn = (HttpURLConnection) url.openConnection();

        // Set authentication info if we have it
        HTTPAuthManager.Credentials oCred = HTTPAuthManager.getInstance().getCredentials();
        // Both the user name and the password must be present. If either is null, no Authorization
        // header is added.
        if (oCred != null && oCred.m_sCurrentUserName != null && oCred.m_sCurrentPassword != null)
            {
            // For example user "u" and password "p" become Base64 of "u:p". NO_WRAP keeps the
            // encoding on one line, so the header value contains no line breaks.
            String sBase64EncodedCredentials = Base64.encodeToString(
                    (oCred.m_sCurrentUserName + ":" + oCred.m_sCurrentPassword).getBytes("US-ASCII"), Base64.NO_WRAP);
            m_oConn.addRequestProperty("Authorization", "Basic " + sBase64EncodedCredentials);
            }

        // Set client cookies persisted locally
        CookieJar.setRequestCookies(m_oConn);

        // On API level 15 and below the body is streamed in 102400-byte chunks. On newer levels no
        // streaming mode is set, so HttpURLConnection buffers the whole body before sending.
        if (Build.VERSION.SDK_INT <= 15)
            {
            MocaLog.getLog().logMessage("Use chunkedStreamingMode.", eMocaLogLevel.Detailed);
            m_oConn.setChunkedStreamingMode(102400); //100K
            }
        else
            {
            MocaLog.getLog().logMessage("Do not Use chunkedStreamingMode.", eMocaLogLevel.Detailed);
            }

        m_oConn.setDoInput(true);
        m_oConn.setDoOutput(true);
        // The connect timeout is fixed at 30 seconds and does not depend on m_iConnTimeoutSecs,
        // which only sets the read timeout and the wait limit.
        m_oConn.setConnectTimeout(30000); // 30 secs.
        m_oConn.setRequestMethod("POST");
        m_oConn.setRequestProperty("User-Agent", "MobileOffice");

        // The Host header is built from the configured server name and port, which can differ from
        // the host in sUrl.
        m_oConn.setRequestProperty("host", m_oServerInfo.m_sServerName + ":" + m_oServerInfo.m_sPort);

        // A timeout of zero or less sets no read timeout and sends neither server timeout header.
        // awaitResponse then waits without a limit.
        if (m_oServerInfo.m_iConnTimeoutSecs > 0)
            {
            m_oConn.setReadTimeout(m_oServerInfo.m_iConnTimeoutSecs * 1000);
            // Rounding down and adding one minute keeps the server-side value above the client
            // read timeout. For example the default 480 s gives 480/60+1 = 9 minutes and a
            // KeepAlive of 540 s; 59 s gives 1 minute and 60 s.
            int iRsTimeoutMinutes = (m_oServerInfo.m_iConnTimeoutSecs/60) + 1;
            // KeepAlive : <time in seconds>
            m_oConn.setRequestProperty("IAS-RS-App-Timeout-Minute", "" + iRsTimeoutMinutes);
            m_oConn.setRequestProperty("KeepAlive", "" + iRsTimeoutMinutes*60);
            }

        m_oConn.setRequestProperty("Content-Type", "application/octet-stream");
        m_oConn.setRequestProperty("Cache-Control", "no-cache");
        m_oConn.setRequestProperty("Pragma", "no-cache");

        // put the affinity header if we have one
        if (m_oServerInfo.m_sRSAffinityHeader != null && m_oServerInfo.m_sRSAffinityHeader.length() > 0)
            m_oConn.setRequestProperty("IAS-RS-Cookie", m_oServerInfo.m_sRSAffinityHeader);

        // After a disconnect, a time-out or a 400 reply, the affinity header above holds the
        // literal "reset" and is sent that way. The homing cookie is sent whenever it is non-null,
        // including an empty string.
        String sHomingCookie = HomingCookieManager.getInstance().getHomingCookie();
        if (sHomingCookie != null)
            m_oConn.setRequestProperty("Ias-Rs-Homing-Cookie", sHomingCookie);

        // HTTP headers
        Hashtable oCustomHeaders = (Hashtable) HTTPAuthManager.getInstance().getHTTPHeaders().clone();
        // SAP passport header
        String sSapPassport = m_oServerInfo.m_sSapPassport;
        // The passport entry is written into this connection's copy of the shared header table
        // from HTTPAuthManager. It is removed when empty so no passport is sent.
        if (sSapPassport != null && sSapPassport.length() > 0)
            {
            // The passport goes into a Vector because the header loop below casts every table
            // value to a Vector.
            Vector<String> oV = new Vector<String>();
            oV.add(sSapPassport);
            oCustomHeaders.put(HEADER_SAP_PASSPORT ,oV);
            }
        else
            {
            // An empty passport removes any passport entry copied from HTTPAuthManager, so that
            // header is not sent at all.
            if (oCustomHeaders.containsKey(HEADER_SAP_PASSPORT))
                oCustomHeaders.remove(HEADER_SAP_PASSPORT);
            }
        // X-SUP-APPCID header
        Vector<String> oV = new Vector<String>();
        // X-SUP-APPCID is always sent with the device id and replaces any entry of that name from
        // HTTPAuthManager.
        oV.add(m_oServerInfo.m_sDeviceId);
        oCustomHeaders.put(HEADER_X_SUP_APPCID, oV);

        if (oCustomHeaders != null)
            {
            // Each table entry becomes one request header, and setRequestProperty replaces any
            // value already set under that name. For example a Vector ["a","b"] is sent as "a,b",
            // and an empty Vector is sent as an empty value.
            Enumeration headerNames = oCustomHeaders.keys();
            while (headerNames.hasMoreElements())
                {
                String strName = (String) headerNames.nextElement();
                // Every value in the table must be a Vector of Strings; any other type throws
                // ClassCastException here.
                Enumeration headerValuesEnumerator = ((Vector) oCustomHeaders.get(strName)).elements();
                String strValue = "";
                while(headerValuesEnumerator.hasMoreElements())
                    {
                    if (strValue.length() > 0)
                        strValue += ",";
                    strValue += (String) headerValuesEnumerator.nextElement();
                    }

                m_oConn.setRequestProperty(strName, strValue);
                }
            }


        MocaLog mocaLog = MocaLog.getLog();
        // The request headers are written to the log only when the log level is Traveler or
        // higher.
        if (mocaLog.getMocaLogLevel().toInt() >= eMocaLogLevel.Traveler.toInt())
        {
            for (Entry<String, List<String>> entry : m_oConn.getRequestProperties().entrySet())
            {
                StringBuilder buf = new StringBuilder(64);
                buf.append(entry.getKey());
                buf.append(":");
                // The Authorization value is replaced with a fixed mask, so credentials never
                // reach the log.
                if ("Authorization".equalsIgnoreCase(entry.getKey()))
                {
                    buf.append("Basic XXXXX");
                    mocaLog.logMessage(buf.toString(), eMocaLogLevel.Traveler);
                    continue;
                }
                for (String v : entry.getValue())
                {
                    buf.append(v);
                    buf.append(",");
                }
                // This trims the comma left after the last value. For example values ["a","b"] log
                // as "Name:a,b".
                if (buf.charAt(buf.length() - 1) == ',')
                {
                    buf.deleteCharAt(buf.length() - 1);
                }
                mocaLog.logMessage(buf.toString(), eMocaLogLevel.Traveler);
            }
        }
        // Create output stream
        try
        {
            // getOutputStream connects, and request properties cannot be changed after that.
            // m_bConnected becomes true only if this succeeds, so the getters refuse to run after
            // a failed connect.
            m_oOutStream = new DataOutputStream(m_oConn.getOutputStream());
            m_bConnected = true;
        }
        catch(IOException ex)
        {
            // Every SSLException is reported through OnCientCertificateError and then rethrown
            // unchanged.
            if (ex instanceof SSLException)
                MessagingClientLib.getInstance().OnCientCertificateError(ex.getMessage());
            m_oConn.disconnect();
            throw ex;
        }
        catch(Exception e)
        {
            m_oConn.disconnect();
            // Runtime exceptions are wrapped as an IOException carrying only the message, so
            // callers handle a single exception type. The original stack is not kept.
            throw new IOException(e.getMessage());
        }
    }


    //====================================================================================================================================================
    public DataOutputStream getOutputStream() throws IOException
    {
        // The request body must be written to this stream before getResponseCode or
        // getResponseData is called, because those wait for the reply.
        if (!m_bConnected)
            throw new IOException("Not connected");

        return m_oOutStream;
    }
    //====================================================================================================================================================
    //--- values for getResponseCode()
    final static public int HTTP_OK  = 200;
    final static public int HTTP_BAD_REQUEST = 400;
    final static public int HTTP_AUTH_FAILURE = 401;
    final static public int HTTP_FORBIDDEN = 403;
    final static public int HTTP_NOT_FOUND = 404;
    /**
     * getResponseCode reports 411 as 401 when HTTPS is in use.
     */
    final static public int HTTP_LENGTH_REQUIRED = 411;

    public int getResponseCode() throws IOException
    {
        if (!m_bConnected)
            throw new IOException("Not connected");

        // make sure it is done before getting the response code.
        awaitResponse();

        // The worker thread has already read the status, and HttpURLConnection returns the cached
        // code here without another network read.
        int iResponseCode = m_oConn.getResponseCode();

        // With HTTPS a 411 becomes 401, so it also reaches callOnHTTPError and the challenge
        // listener below as an auth failure.
        if (m_oServerInfo.m_bUseHttps && iResponseCode == HTTP_LENGTH_REQUIRED)
            iResponseCode = HTTP_AUTH_FAILURE;  //handle this as auth failure in https case

        // A new affinity value is stored in this connection's info, which later requests send as
        // IAS-RS-Cookie. It is also stored in the homing cookie singleton, which every
        // ServerConnection sends.
        String sRSHeaderAffinityHeader = m_oConn.getHeaderField("IAS-RS-Set-Cookie");
        if (sRSHeaderAffinityHeader != null && sRSHeaderAffinityHeader.length() > 0)
        {
            m_oServerInfo.m_sRSAffinityHeader = sRSHeaderAffinityHeader;
            HomingCookieManager.getInstance().setHomingCookie(sRSHeaderAffinityHeader);
        }

        if (iResponseCode != HTTP_OK)
        {
            // A 400 discards affinity: the info header becomes "reset" and the homing cookie is
            // cleared, so later requests send no homing header.
            if (iResponseCode == HTTP_BAD_REQUEST)
            {
                // on a bad request reply, reset the affinity header
                m_oServerInfo.m_sRSAffinityHeader = "reset";
                HomingCookieManager.getInstance().setHomingCookie(null);
            }

            // A 404 is hidden only while discovery suppression is on. A code of -1 is never
            // reported. The listener gets a copy of the response headers.
            if (!m_bSuppressDiscovery404Errors || iResponseCode != HTTP_NOT_FOUND)
            {
                if (iResponseCode != -1)
                HTTPAuthManager.getInstance().callOnHTTPError(iResponseCode, m_oConn.getResponseMessage(), getHTTPHeaders());
            }
        }

        if (iResponseCode == HTTP_AUTH_FAILURE)
        {
            String sAuthenticate = m_oConn.getHeaderField("WWW-Authenticate");
            String sRealm = "";
            if (sAuthenticate != null)
            {
                // The search for "basic realm" ignores case, and its index is then used on the
                // original text.
                int iRealm = sAuthenticate.toLowerCase().indexOf("basic realm");

                if (iRealm >= 0)
                {
                    int iEquals = sAuthenticate.indexOf("=", iRealm);
                    if (iEquals >= 0)
                    {
                        sRealm = sAuthenticate.substring(iEquals + 1);
                        sRealm = sRealm.trim();
                        // The realm ends at its closing quote, or unquoted at the next comma.
                        int iEnd = sRealm.startsWith("\"") ? sRealm.indexOf('"', 1) + 1 : sRealm.indexOf(',');
                        if (iEnd > 0)
                            sRealm = sRealm.substring(0, iEnd);
                        if (sRealm.charAt(0) == '"')
                            sRealm = sRealm.substring(1, sRealm.length());
                        if (sRealm.charAt(sRealm.length() - 1) == '"')
                            sRealm = sRealm.substring(0, sRealm.length() - 1);

                        sRealm = sRealm.trim();
                    }
                }
            }
            // The listener is called on every 401, with an empty realm when no basic realm header
            // is present.
            HTTPAuthManager.getInstance().callChallengeListener(m_oServerInfo.m_sServerName, sRealm);
        }

        return iResponseCode;
    }
    //====================================================================================================================================================
    public DataInputStream getResponseData() throws IOException
    {
        if (!m_bConnected)
            throw new IOException("Not connected");

        awaitResponse();

        // Each call wraps the connection's input stream in a new DataInputStream. After
        // getResponseCode has completed the wait, awaitResponse returns at once.
        return new DataInputStream(m_oConn.getInputStream());
    }
    //====================================================================================================================================================
    private void awaitResponse() throws IOException
    {
        // Reading the field once keeps the request that is waited on the same as the one whose
        // error is read, even if disconnect replaces the field meanwhile.
        HttpAsyncRequest asyncRequest = m_oCurrentAsyncRequest;

        // Once a request has finished, later calls return at once, without waiting again or saving
        // cookies a second time.
        if (asyncRequest != null && asyncRequest.m_bDone)
            return;

        // getResponseCode blocks on the network, so it runs on its own thread. That lets the wait
        // be limited by the timeout and ended early by cancel().
        Thread t = new Thread(asyncRequest);

        // The reset must come before start(). Otherwise a worker that finished quickly could
        // signal first, and the wait would then run until the timeout.
        m_oAwaitEvent.reset();

        t.start();

        // limit how long we wait for the response to the configured connection timeout
        eWaitResults eResult = m_oAwaitEvent.waitForEvent(m_oServerInfo.m_iConnTimeoutSecs > 0 ? m_oServerInfo.m_iConnTimeoutSecs * 1000 : -1);

        // A time-out marks affinity as "reset" and throws InterruptedIOException. The worker
        // thread is left running.
        if(eResult == eWaitResults.TimedOut)
        {
            // we are timing out, reset the affinity header
            m_oServerInfo.m_sRSAffinityHeader = "reset";

            throw new InterruptedIOException("Request Timed Out");
        }
        else if (eResult != eWaitResults.Ok)
            throw new IOException("Error waiting for server response");

        // The error was stored either by the worker thread or by cancel() during disconnect.
        IOException oError = asyncRequest.getError();
        if (oError != null)
            throw oError;

        // Response cookies are stored only after the reply arrived without error, and the next
        // connectImpl sends them.
        CookieJar.saveResponseCookies(m_oConn);
    }
    //====================================================================================================================================================
    public void disconnect() throws IOException
    {
        // Nothing happens unless connected, so repeated calls have no further effect.
        if (m_bConnected)
        {
            m_bConnected = false;

            // Disconnect, set the value to reset
            m_oServerInfo.m_sRSAffinityHeader = "reset";

            // cancel() wakes any thread blocked in awaitResponse with "Request Cancelled". A fresh
            // request object lets the next exchange start not done.
            if (m_oCurrentAsyncRequest != null)
            {
                m_oCurrentAsyncRequest.cancel();
                m_oCurrentAsyncRequest = new HttpAsyncRequest();
            }

            if (m_oConn!=null)
                m_oConn.disconnect();
         }
    }
    //====================================================================================================================================================
    private class HttpAsyncRequest implements Runnable
    {
        //------------------------------------------------------------------------------------------------------------------------------------------------
        public void cancel()
        {
            // setError runs before m_bCanceled is set, so the cancel error is kept unless the
            // request already finished. Whatever the worker reports afterwards is ignored.
            setError( new InterruptedIOException("Request Cancelled") );
            m_bCanceled = true;
            m_oAwaitEvent.set();
        }
        //------------------------------------------------------------------------------------------------------------------------------------------------
        public void run()
        {
        	try
        	{
                // This blocks until the status line arrives or the read timeout fires. A value of
                // -1 means the reply was not valid HTTP.
                int iResponseCode = m_oConn.getResponseCode();

                if (-1 == iResponseCode)
                    throw new IOException("Invalid HTTP response");

                // Check if we received a x-oberr timeout
                if (!m_bCanceled)
                {
                    // A reply whose "x-oberror" header starts with "Timeout" is turned into an
                    // error even though a status code was received.
                    List<String> lstHeader = m_oConn.getHeaderFields().get("x-oberror");
                    if (lstHeader != null && lstHeader.size() > 0)
                    {
                        String sResponseErr = lstHeader.get(0);
                        if (null != sResponseErr && sResponseErr.equals("Timeout"))
                            throw new IOException("Got ping timeout from server");
                    }
                }
        	}
            catch ( SocketTimeoutException x )
            {
                // Use a default IOException when the exception carries no message
                if ( null == x.getMessage())
                {
                    // A message-less timeout gets fixed text, so callers always receive a non-null
                    // message.
                    setError( new IOException("Socket Timeout") );
                }
                else
                {
                    setError( x );
                }
            }
            catch ( IOException x )
            {
                MocaLog.getLog().logMessage("HttpAsyncRequest.run -- caught IOException - " + x.toString(), eMocaLogLevel.Normal);

                // Use a default IOException when the exception carries no message
                if ( null == x.getMessage())
                {
                    setError( new IOException("IO Error") );
                }
                else
                {
                    setError( x );
                }
            }
            catch (Throwable t)
            {
                MocaLog.getLog().logMessage("HttpAsyncRequest.run -- caught Throwable - " + t.toString(), eMocaLogLevel.Normal);
                // Every Throwable, including Errors, is converted, so the finally block always
                // runs and the waiter is always woken.
                setError(new IOException(t.getMessage()));
            }
        	finally
        	{
                // m_bDone is set before the event fires, so a woken awaitResponse sees the request
                // as finished. Any setError call after this point is ignored.
                m_bDone = true;
                m_oAwaitEvent.set();
        	}
        }
        //------------------------------------------------------------------------------------------------------------------------------------------------
        public synchronized void setError(IOException x)
        {
            // Errors that arrive after cancellation or completion are dropped, so the first
            // outcome recorded stands.
            if (m_bCanceled || m_bDone)
                return;
            m_oError = x;
        }
        //------------------------------------------------------------------------------------------------------------------------------------------------
        public synchronized IOException getError()
        {
            // The method is synchronized, like setError, so a value written on the worker thread
            // is seen by the thread waiting in awaitResponse.
            return m_oError;
        }
        //------------------------------------------------------------------------------------------------------------------------------------------------
        private boolean m_bDone = false;
        private IOException m_oError = null;
        private boolean m_bCanceled = false;
    }
    //====================================================================================================================================================
    /**
     * Returns the connection id for this connection. The connection id is either supplied through the
     * server info or it is supplied by this connection object.
     */
    private String determineConnectionId()
    {
        String sRet;

        // Locking the static pool also guards s_iConnectionIdValues, so two instances on different
        // threads cannot receive the same id.
        synchronized (s_listConnectionIds)
        {
            // If the server info supplies an id, use it and return.
            if ( 0 < m_oServerInfo.getMocaConnectionId().length() )
            {
                sRet = m_oServerInfo.getMocaConnectionId();
                return sRet;
            }

            // If the connection id has been previously obtained, use it.
            if (m_sConnectionIdToReuse != null)
            {
                return m_sConnectionIdToReuse;
            }

            // Create a new id or use a previously-allocated id
            if (s_listConnectionIds.isEmpty())
            {
                // Create a new connection Id
                ++s_iConnectionIdValues;
                sRet = "" + s_iConnectionIdValues;
            }
            else
            {
                // Get a previously-allocated id from the vector
                sRet = (String) s_listConnectionIds.elementAt(0);
                s_listConnectionIds.removeElementAt(0);
            }

            m_sConnectionIdToReuse = sRet;

        }

        return sRet;
    }
    /**
     * Does nothing when no id is held. Clearing the field stops a second call from putting the
     * same id into the pool twice.
     */
    public void releaseConnectionId()
    {
        // Return the id to the shared pool
        if (m_sConnectionIdToReuse != null)
        {
            synchronized (s_listConnectionIds)
            {
                // Save the connection id string saved by this connection.  It might be a reused id, or a new one.
                s_listConnectionIds.addElement(m_sConnectionIdToReuse);
                m_sConnectionIdToReuse = null;
            }
        }

    }
    //====================================================================================================================================================
    private Hashtable getHTTPHeaders()
    {
        // Copies the response headers into a Hashtable of Vectors, the same shape as the custom
        // header table, for callOnHTTPError.
        Map<String, List<String>> mapHttpHeadersSrc = m_oConn.getHeaderFields();
        Hashtable oHTTPHeadersTarget = new Hashtable();
        Iterator oSrcMapKeys = mapHttpHeadersSrc.keySet().iterator();

        while (oSrcMapKeys.hasNext())
        {
            String strKey = (String) oSrcMapKeys.next();
            // HttpURLConnection lists the status line under a null key, and Hashtable.put throws
            // on null keys, so that entry is skipped.
            if (null != strKey)
            {
                Vector aValuesCopied = new Vector();
                List<String> lstValues = mapHttpHeadersSrc.get(strKey);
                for (int i = 0; i<lstValues.size(); ++i)
                    aValuesCopied.addElement(lstValues.get(i));
                oHTTPHeadersTarget.put(strKey, aValuesCopied);
            }
        }

        return oHTTPHeadersTarget;
    }
    //====================================================================================================================================================
    public void setSuppressDiscoveryErrors(boolean bSuppress)
    {
        // Suppression applies only to the 404 report in getResponseCode. The code is still
        // returned to the caller.
        m_bSuppressDiscovery404Errors = bSuppress;
    }
    //====================================================================================================================================================
    public void setConnected(boolean bIsConnected)
    {
        // This sets the flag that getOutputStream, getResponseCode and getResponseData check,
        // without opening any connection.
        m_bConnected = bIsConnected;
    }
    //================================================================================================================================================
    private ServerConnectionInfo    m_oServerInfo=null;
    /**
     * Holds the pooled id between determineConnectionId and releaseConnectionId. It stays null
     * when the server info supplies its own id.
     */
    private String                  m_sConnectionIdToReuse=null;

    private HttpURLConnection m_oConn=null;

    private DataOutputStream m_oOutStream=null;
    private boolean                m_bConnected=false;
    private boolean                m_bSuppressDiscovery404Errors=false;
     
    /**
     * Shared by the thread waiting in awaitResponse, the worker thread and cancel(). It is reset
     * at the start of each wait.
     */
    private MoEvent m_oAwaitEvent = new MoEvent(true,false);
    /**
     * An initial request object exists so the first awaitResponse has something to run before any
     * disconnect replaces it.
     */
    private HttpAsyncRequest m_oCurrentAsyncRequest = new HttpAsyncRequest();


    /**
     * The counter and the id pool are static, so all ServerConnection instances share them. They
     * are accessed only while holding the lock on s_listConnectionIds.
     */
    private static int             s_iConnectionIdValues=0;
    private static Vector        s_listConnectionIds=new Vector(10);
    private final String HEADER_SAP_PASSPORT = "sap-passport";
    private final String HEADER_X_SUP_APPCID = "X-SUP-APPCID";
}
