package com.sybase.mo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sybase.messaging.http.CompositeInputStream;
import com.sybase.messaging.http.HTTPAuthManager;

/**
 * The HTTP side of the client runtime against the stand-in server, through MessagingClientLib:
 * Basic authentication with the challenge listener, the app's headers and cookies, server
 * cookies, the HTTP error and request listeners, the server version with its cached copy, and the
 * stream that joins partial responses.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest
{
    /**
     * This is the upper bound for every wait on the client's own threads; a wait that times out
     * fails the test.
     */
    private static final long WAIT_MS = 10000;

    private StandInServer m_oServer;
    private MessagingClientLib m_oLib;

    @Before
    public void setUp() throws Exception
    {
        m_oServer = new StandInServer();
        m_oServer.start();
        m_oLib = TestSupport.startLib(m_oServer);
        // The state is cleared both before and after each test because it outlives a test.
        clearHttpState();
    }

    @After
    public void tearDown() throws Exception
    {
        TestSupport.stopLib(m_oServer);
        clearHttpState();
    }

    // the HTTP settings are process-wide: no credentials, listeners, headers or client cookies
    private static void clearHttpState() throws Exception
    {
        MessagingClientLib.setHTTPAuthChallengeListener(null);
        MessagingClientLib.setHTTPErrorListener(null);
        MessagingClientLib.setRequestListener(null);
        MessagingClientLib.setHTTPHeaders(new Hashtable(), new Hashtable());
        HTTPAuthManager.getInstance().getHTTPCookies().clear();
        HTTPAuthManager.getInstance().setCredentials(null);
    }

    private static String basic(String sUser, String sPassword) throws Exception
    {
        // For "alice" and "pw1" this gives "Basic YWxpY2U6cHcx".
        return "Basic " + Base64.getEncoder().encodeToString((sUser + ":" + sPassword).getBytes("US-ASCII"));
    }

    @Test
    public void basicAuthChallengeIsAnsweredByTheListenerAndCancelSuspends() throws Exception
    {
        m_oServer.m_sRequiredUser = "alice";
        m_oServer.m_sRequiredPassword = "pw1";
        final List<String> lstAsked = Collections.synchronizedList(new ArrayList<String>());
        MessagingClientLib.setHTTPAuthChallengeListener(new MessagingClientListeners.HTTPAuthChallengeListener()
        {
            public MessagingClientListeners.HTTPAuthChallengeCredentials getCredentials(String sHost, String sUser, String sRealm)
            {
                lstAsked.add(sHost + "|" + sUser + "|" + sRealm);
                // Only the first challenge gets credentials; returning null for any later
                // challenge cancels it.
                if (lstAsked.size() > 1)
                    return null;
                MessagingClientListeners.HTTPAuthChallengeCredentials oCred = new MessagingClientListeners.HTTPAuthChallengeCredentials();
                oCred.sUserName = "alice";
                oCred.sPassword = "pw1";
                return oCred;
            }
        });
        final CountDownLatch oConnected = new CountDownLatch(1);
        m_oLib.addConnectionStateListener(new MessagingClientListeners.ConnectionStateListener()
        {
            public void onConnectionStateChanged(eConnectionStatus eState, int iType, int iError, String sError)
            {
                if (eState == eConnectionStatus.CONNECTED)
                    oConnected.countDown();
            }
        });

        m_oLib.startClient();
        assertTrue(oConnected.await(WAIT_MS, TimeUnit.MILLISECONDS));
        // The first challenge has an empty user because no credentials are stored yet, in the form
        // host|user|realm.
        assertEquals("127.0.0.1||" + StandInServer.REALM, lstAsked.get(0));
        assertEquals(basic("alice", "pw1"), m_oServer.m_oLastRequestHeaders.getFirst("Authorization"));
        assertTrue(HTTPAuthManager.getInstance().hasCredentials());

        // the server's password changes; the listener cancels the next challenge
        m_oServer.m_sRequiredPassword = "pw2";
        // Cancelling a challenge suspends the client and drops the stored credentials.
        TestSupport.waitFor(() -> m_oLib.getMocaClient().isStopped(), WAIT_MS);
        // The second challenge names the user that was accepted before.
        assertEquals("127.0.0.1|alice|" + StandInServer.REALM, lstAsked.get(1));
        assertFalse(HTTPAuthManager.getInstance().hasCredentials());
    }

    @Test
    public void headersAndCookiesGoBothWaysAndTheRequestListenerCounts() throws Exception
    {
        Hashtable<String, Vector<String>> oHeaders = new Hashtable<String, Vector<String>>();
        oHeaders.put("X-App", new Vector<String>(Arrays.asList("a", "b")));
        Hashtable<String, String> oCookies = new Hashtable<String, String>();
        oCookies.put("AppCookie", "c1");
        MessagingClientLib.setHTTPHeaders(oHeaders, oCookies);
        m_oServer.m_oResponseHeaders.add("Set-Cookie", "ServerCookie=s1; path=/");
        // an expired cookie (its date holds the comma the header splitter cuts at) is never sent
        m_oServer.m_oResponseHeaders.add("Set-Cookie", "Old=x; expires=Wed, 09-Jun-2021 10:18:14 GMT");
        // one that expires in half an hour, dated in the zone where that is 12 o'clock, is sent
        Date dtSoon = new Date(System.currentTimeMillis() + 30 * 60 * 1000);
        Calendar oGmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        oGmt.setTime(dtSoon);
        // Locale.US keeps the day and month names in English, as the cookie date format needs.
        SimpleDateFormat oFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
        // The zone offset is 12 minus the GMT hour. At 09:40 GMT the zone is GMT+03:00 and the
        // date prints 12:40; the offsets run from -11 to +12.
        oFormat.setTimeZone(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - oGmt.get(Calendar.HOUR_OF_DAY))));
        m_oServer.m_oResponseHeaders.add("Set-Cookie", "Noon=n; expires=" + oFormat.format(dtSoon));
        final List<String> lstEvents = Collections.synchronizedList(new ArrayList<String>());
        MessagingClientLib.setRequestListener(new MessagingClientListeners.RequestListener()
        {
            public void BeginRequest(RequestInfo o) { lstEvents.add("BeginRequest " + o.RequestByteCount); }
            public void EndRequest(RequestInfo o) { lstEvents.add("EndRequest " + (o.RequestByteCount > 0)); }
            public void BeginResponse(RequestInfo o) { lstEvents.add("BeginResponse " + o.ResponseByteCount); }
            public void EndResponse(RequestInfo o) { lstEvents.add("EndResponse " + (o.ResponseByteCount > 0)); }
            public void Interrupted(RequestInfo o, Exception x) { lstEvents.add("Interrupted " + x); }
        });

        // GetKeys, then the version request: the second carries the cookie the first got
        m_oLib.getServerVersion();

        // The two values given for one header arrive joined as "a,b".
        assertEquals("a,b", m_oServer.m_oLastRequestHeaders.getFirst("X-App"));
        String sCookie = m_oServer.m_oLastRequestHeaders.getFirst("Cookie");
        List<String> lstSent = Arrays.asList(sCookie.split("; "));
        assertTrue(sCookie, lstSent.contains("AppCookie=c1"));
        assertTrue(sCookie, lstSent.contains("ServerCookie=s1"));
        assertTrue(sCookie, lstSent.contains("Noon=n"));
        // Exactly three cookies are sent: the expired one is left out and none is repeated.
        assertEquals(3, lstSent.size());
        Hashtable oJar = MessagingClientLib.getCookiesByHostPath("127.0.0.1", "/");
        assertEquals("s1", oJar.get("ServerCookie"));
        assertEquals("n", oJar.get("Noon"));
        assertFalse(oJar.containsKey("Old"));

        // the GetKeys reply has no body to read, so only the version reply ends with EndResponse
        assertEquals(Arrays.asList("BeginRequest 0", "EndRequest true", "BeginResponse 0",
                "BeginRequest 0", "EndRequest true", "BeginResponse 0", "EndResponse true"), lstEvents);
    }

    @Test
    public void partialResponseStreamsJoinPastAnEmptyOne() throws Exception
    {
        // a drained stream, then an empty one that is not the last: a later add still gets in
        final CompositeInputStream isJoined = new CompositeInputStream(5000);
        isJoined.addStream(new ByteArrayInputStream(new byte[] { 'a' }), false);
        isJoined.addStream(new ByteArrayInputStream(new byte[0]), false);
        assertEquals('a', isJoined.read());
        Thread oAdd = new Thread(() ->
        {
            try { Thread.sleep(200); } catch (InterruptedException x) { }
            // true marks this as the last stream, so the read after 'b' returns -1.
            isJoined.addStream(new ByteArrayInputStream(new byte[] { 'b' }), true);
        });
        oAdd.start();
        assertEquals('b', isJoined.read());
        assertEquals(-1, isJoined.read());
        // The join is bounded so a stuck thread cannot hang the test.
        oAdd.join(WAIT_MS);
    }

    @Test
    public void serverVersionComesFromTheServerAndIsKeptWhenItIsUnreachable() throws Exception
    {
        final List<String> lstErrors = Collections.synchronizedList(new ArrayList<String>());
        MessagingClientLib.setHTTPErrorListener(new MessagingClientListeners.HTTPErrorListener()
        {
            public void onHTTPError(int iCode, String sMessage, Hashtable oHeaders)
            {
                // the stand-in sends header names as "X-trace"
                for (Object oName : oHeaders.keySet())
                    if (((String) oName).equalsIgnoreCase("X-Trace"))
                        lstErrors.add(iCode + " " + oHeaders.get(oName));
            }
        });
        m_oServer.m_sServerVersion = "9.8.7.6";

        // a server error: the call fails and the error listener hears the status and headers
        m_oServer.m_oStatusOnce.set(503);
        m_oServer.m_oResponseHeaders.add("X-Trace", "t1");
        // The failed call surfaces as code 14815, the same code missingClientCertificateIsReported
        // expects.
        assertEquals(14815, assertThrows(MessagingClientException.class, () -> m_oLib.getServerVersion()).getErrorCode());
        // Header values reach the listener as lists, hence the "[t1]".
        assertEquals(Collections.singletonList("503 [t1]"), lstErrors);

        // the first call fetches the version; a call that finds it in memory stores it (10301)
        assertEquals("9.8.7.6", m_oLib.getServerVersion());
        // This call finds the version in memory, which is the case that stores it.
        assertEquals("9.8.7.6", m_oLib.getServerVersion());

        // server gone; the same settings again drop the in-memory copy, the stored one answers
        m_oServer.stop();
        // Passing the same settings again drops only the in-memory copy, so with the server
        // stopped the stored copy answers.
        m_oLib.setConnectionProperties("127.0.0.1", m_oServer.getPort(), TestSupport.COMPANY, TestSupport.USER, TestSupport.ACT_CODE, false, "/");
        assertEquals("9.8.7.6", m_oLib.getServerVersion());

        // a changed connection (the same server keys, another port and user): the stored version goes
        m_oServer.m_sServerVersion = "1.2.3.4";
        m_oServer.start();
        // Only the port and user differ from before, and that counts as a changed connection, so
        // the version is fetched again.
        m_oLib.setConnectionProperties("127.0.0.1", m_oServer.getPort(), TestSupport.COMPANY, "other", TestSupport.ACT_CODE, false, "/");
        assertEquals("1.2.3.4", m_oLib.getServerVersion());
    }
}
