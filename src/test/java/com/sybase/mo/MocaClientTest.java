/*
 * Exercises RobieMocaClient against a StandInServer started for each test. setUp clears the
 * low-storage flag, registers a TestCalc handler that doubles "count" and counts its calls, starts
 * the server and points the connection config at its port. It then creates MessagingService
 * through Robolectric, builds the client and records every connection-state change twice: in a
 * queue that TestSupport.awaitState consumes and in a list that keeps the whole history. Each test
 * registers its objects before calling start(). tearDown stops the client only if start()
 * succeeded, stops the server and resets both static switches so they cannot leak into the next
 * test.
 */
package com.sybase.mo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sybase.messaging.http.ServerConnectionInfo;

/**
 * The MOCA client runtime (RobieMocaClient with its server and client queues) against the stand-in
 * server, with MessagingService created as the host creates it: server requests run by a
 * registered MocaObject and answered with guaranteed delivery, queued async calls answered to a
 * MocaAsyncResponse, and the connection conditions the connection-state listener hears.
 */
@RunWith(RobolectricTestRunner.class)
public class MocaClientTest
{
    private static final long WAIT_MS = 10000;
    private static final String CALC = "TestCalc";
    private static final String ASYNC = "TestAsync";
    private static final int HANDLER_ERROR = 4712;

    private StandInServer m_oServer;
    private RobieMocaClient m_oClient;
    private boolean m_bStarted = false;
    /**
     * Consumed by TestSupport.awaitState while a test waits for a given state.
     */
    private final BlockingQueue<eConnectionStatus> m_oStates = new LinkedBlockingQueue<eConnectionStatus>();
    /**
     * Keeps every state ever reported, so a test can assert that one never occurred.
     */
    private final List<eConnectionStatus> m_oAllStates = new CopyOnWriteArrayList<eConnectionStatus>();
    /**
     * Counts every handler invocation, including those from re-sent calls, so a retry shows up as
     * an extra call.
     */
    private final AtomicInteger m_oHandlerCalls = new AtomicInteger();

    /** Records the async replies: request id, error, method and the reply's "count" param. */
    static class Replies extends MocaAsyncResponse
    {
        final BlockingQueue<Object[]> m_oReplies = new LinkedBlockingQueue<Object[]>();

        Replies()
        {
            super(ASYNC);
        }

        public void response(int iRequestID, MoException oException, String sMethodName, MoParamList oParams) throws Exception
        {
            // "count" is read only for a successful reply; with an error, null is recorded in its
            // place.
            Integer oCount = (oException == null) ? Integer.valueOf(oParams.getParamByName("count").getInt()) : null;
            m_oReplies.add(new Object[] { Integer.valueOf(iRequestID), oException, sMethodName, oCount });
        }

        /**
         * Waits up to WAIT_MS and fails the test with "no reply" instead of returning null.
         */
        Object[] next() throws InterruptedException
        {
            Object[] aoReply = m_oReplies.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            assertNotNull("no reply", aoReply);
            return aoReply;
        }
    }

    @Before
    public void setUp() throws Exception
    {
        // The flag is static and is reset before the service and client exist, so low storage set
        // by an earlier test cannot block connecting.
        MessagingService.MoTelephonyListener.Listener.isLowStorage = false;
        m_oServer = new StandInServer();
        m_oServer.registerHandler(CALC, new StandInServer.Handler()
        {
            public void invoke(String sMethod, MoParamList oParams) throws Exception
            {
                m_oHandlerCalls.incrementAndGet();
                if (!"Double".equals(sMethod))
                    throw new MoException(HANDLER_ERROR, 0, "no method " + sMethod, "");
                MoParam oCount = oParams.getParamByName("count");
                oCount.setInt(oCount.getInt() * 2);
            }
        });
        int iPort = m_oServer.start();
        TestSupport.configureConnection(iPort);
        Robolectric.buildService(MessagingService.class).create();
        m_oClient = new RobieMocaClient("127.0.0.1", iPort, TestSupport.COMPANY, TestSupport.USER,
                ServerConnectionInfo.RCID_Server2Device, ServerConnectionInfo.RCID_Device2Server, TestSupport.ACT_CODE);
        m_oClient.addConnectionStateListener(new MessagingClientListeners.ConnectionStateListener()
        {
            public void onConnectionStateChanged(eConnectionStatus eState, int iConnectionType, int iError, String sError)
            {
                m_oStates.add(eState);
                m_oAllStates.add(eState);
            }
        });
    }

    @After
    public void tearDown() throws Exception
    {
        if (m_bStarted)
        {
            // Stop runs on its own thread and is joined for at most WAIT_MS, so a stop that blocks
            // cannot hang the teardown; a MoException from stop is ignored.
            Thread oStop = new Thread(new Runnable()
            {
                public void run()
                {
                    try { m_oClient.stop(); } catch (MoException x) { }
                }
            });
            oStop.start();
            oStop.join(WAIT_MS);
        }
        m_oServer.stop();
        // Static switch reset after every test, whatever the test left it at.
        MocaProcessClientQueue.setTestConnectFailure(false);
        MessagingService.MoTelephonyListener.Listener.isLowStorage = false;
    }

    @Test
    public void serverRequestIsRunOnceAndItsResultDelivered() throws Exception
    {
        final AtomicInteger oRuns = new AtomicInteger();
        // Registered before start so the object is known when the server's request arrives.
        m_oClient.register(new MocaObject("TestUpper")
        {
            public void run(String sMethodName, MoParamList oParams) throws Exception
            {
                oRuns.incrementAndGet();
                MoParam oText = oParams.getParamByName("text");
                // Appending the method name shows which method ran: "abc" with "Upper" gives
                // "ABC:Upper".
                oText.setString(oText.getString().toUpperCase() + ":" + sMethodName);
            }
        });
        start();

        MoParamList oArgs = new MoParamList();
        MoParam oText = new MoParam();
        oText.setName("text");
        // By reference, so the changed text is sent back in the response.
        oText.setPassType(MoParameterPassTypes.PT_BY_REF);
        oText.setString("abc");
        oArgs.addParam(oText);
        int iId = m_oServer.queueServerRequest("TestUpper", "Upper", oArgs);
        MoParamList oResponse = m_oServer.awaitServerResponse(iId, WAIT_MS);
        assertNotNull("no response", oResponse);
        assertEquals("ABC:Upper", oResponse.getParamByName("text").getString());

        // the server did not get the response: the stored one is sent again, the object not run again
        m_oServer.resendServerRequest(iId);
        oResponse = m_oServer.awaitServerResponse(iId, WAIT_MS);
        assertNotNull("no response to the re-sent request", oResponse);
        assertEquals("ABC:Upper", oResponse.getParamByName("text").getString());
        assertEquals(1, oRuns.get());
    }

    @Test
    public void queuedCallReachesTheServerAndItsReplyTheAsyncObject() throws Exception
    {
        Replies oReplies = new Replies();
        m_oClient.register(oReplies);
        start();

        // The id that queueAsyncInvoke returns must come back as the request id of the reply.
        int iId = m_oClient.queueAsyncInvoke(CALC, "Double", countParam(21), ASYNC);
        Object[] aoReply = oReplies.next();
        assertEquals(iId, ((Integer) aoReply[0]).intValue());
        assertNull(aoReply[1]);
        assertEquals("Double", aoReply[2]);
        assertEquals(42, ((Integer) aoReply[3]).intValue());
    }

    @Test
    public void failedQueuedCallsAreSentAgainOrReportedByError() throws Exception
    {
        Replies oReplies = new Replies();
        m_oClient.register(oReplies);
        start();

        // a connection failure after the send: sent again, and only the second reply is heard
        MocaProcessClientQueue.setTestConnectFailure(true);
        m_oClient.queueAsyncInvoke(CALC, "Double", countParam(5), ASYNC);
        Object[] aoReply = oReplies.next();
        assertNull(aoReply[1]);
        assertEquals(10, ((Integer) aoReply[3]).intValue());
        assertEquals(2, m_oHandlerCalls.get());

        // the handler's error is not retried: it reaches the async object
        m_oClient.queueAsyncInvoke(CALC, "Missing", countParam(1), ASYNC);
        aoReply = oReplies.next();
        assertEquals("Missing", aoReply[2]);
        assertEquals(HANDLER_ERROR, ((MoException) aoReply[1]).getErrorCode());
        assertEquals(3, m_oHandlerCalls.get());
    }

    @Test
    public void connectIsReportedAndASecondStartRefused() throws Exception
    {
        start();
        TestSupport.awaitState(m_oStates, eConnectionStatus.CONNECTED, WAIT_MS);

        // A second MocaClient started while this client runs is refused with 5625.
        assertEquals(5625, assertThrows(MoException.class, () -> new MocaClient("127.0.0.1", m_oServer.getPort(), TestSupport.COMPANY,
                TestSupport.USER, ServerConnectionInfo.RCID_Server2Device, ServerConnectionInfo.RCID_Device2Server, TestSupport.ACT_CODE).start()).getErrorCode());
        // the refused start takes its count back, so a start after this client's stop is allowed
        assertEquals(1, MocaClient.s_iInstanceCount);
    }

    @Test
    public void noCoverageOrLowStorageKeepsTheClientFromConnecting() throws Exception
    {
        Context oApp = RuntimeEnvironment.getApplication();
        // No data connection and no active network, so the first state reported is
        // DEVICE_OUT_OF_NETWORK_COVERAGE instead of a connect.
        shadowOf((TelephonyManager) oApp.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_DISCONNECTED);
        shadowOf((ConnectivityManager) oApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        TestSupport.awaitState(m_oStates, eConnectionStatus.DEVICE_OUT_OF_NETWORK_COVERAGE, WAIT_MS);

        // Coverage returns, but low storage arrives in the same step, so the client reports
        // DEVICE_LOW_STORAGE and never CONNECTED.
        shadowOf((TelephonyManager) oApp.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_CONNECTED);
        oApp.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // Idling the main looper delivers the broadcast before the wait begins.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.awaitState(m_oStates, eConnectionStatus.DEVICE_LOW_STORAGE, WAIT_MS);
        assertFalse(m_oAllStates.contains(eConnectionStatus.CONNECTED));

        // Once storage is reported OK, the client finally connects.
        oApp.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.awaitState(m_oStates, eConnectionStatus.CONNECTED, WAIT_MS);
    }

    /**
     * m_bStarted is set only after start returns without throwing, so tearDown never stops a
     * client whose start failed.
     */
    private void start() throws MoException
    {
        m_oClient.start();
        m_bStarted = true;
    }

    /**
     * By reference, so the handler's doubled value comes back in the reply's "count" param.
     */
    private static MoParamList countParam(int iCount) throws MoParamException
    {
        MoParamList oParams = new MoParamList();
        MoParam oCount = new MoParam();
        oCount.setName("count");
        oCount.setPassType(MoParameterPassTypes.PT_BY_REF);
        oCount.setInt(iCount);
        oParams.addParam(oCount);
        return oParams;
    }
}
