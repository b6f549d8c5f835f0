package com.sybase.mo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.PropertyID;
import com.sybase.mo.persist.MocaProcessServerQueueStore;

/**
 * The jobs the server starts on a running client (server-to-device requests and the kill pill),
 * each through MessagingClientLib started against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
    /**
     * Upper bound for the waitFor polls, the latch waits and the server response waits.
     */
    private static final long WAIT_MS = 10000;
    // a server request id the stand-in never uses
    private static final int STORED_RESPONSE = 99999;

    private StandInServer m_oServer;
    private MessagingClientLib m_oLib;
    /**
     * Shared by the Slow handler and tearDown. It is counted down in the Init test and again in
     * tearDown; a second countDown on zero has no effect.
     */
    private final CountDownLatch m_oReleaseSlowCall = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception
    {
        m_oServer = new StandInServer();
        m_oServer.start();
        m_oLib = TestSupport.startLib(m_oServer);
    }

    @After
    public void tearDown() throws Exception
    {
        m_oReleaseSlowCall.countDown();
        TestSupport.stopLib(m_oServer);
    }

    @Test
    public void serverInitClearsConfigAndQueuesAsksForAllSettingsAndCallsTheListeners() throws Exception
    {
        // the server's settings object, recording the year each get settings request asks from
        final StandInSettings oSettings = new StandInSettings(m_oServer);
        final Vector<Integer> vSinceYears = new Vector<Integer>();
        m_oServer.registerHandler(SettingsExchange.SERVER_SETTINGS_OBJECT, (sMethod, oParams) ->
        {
            // Only get settings calls are recorded, but every call is still passed on, so the
            // normal settings traffic keeps working.
            if (sMethod.equals(SettingsExchange.SERVER_GET_SETTINGS_METHOD))
                vSinceYears.add(oParams.getParamByName(SettingsExchange.PARAM_SINCE).getDateTime().get(Calendar.YEAR));
            oSettings.invoke(sMethod, oParams);
        });
        // a server object that holds its "First" call, so later device-to-server calls wait in the queue
        final Vector<String> vSlowCalls = new Vector<String>();
        m_oServer.registerHandler("Slow", (sMethod, oParams) ->
        {
            vSlowCalls.add(sMethod);
            // The First call blocks up to WAIT_MS on the latch, keeping the client's queue busy.
            if (sMethod.equals("First"))
                m_oReleaseSlowCall.await(WAIT_MS, TimeUnit.MILLISECONDS);
        });
        final CountDownLatch oInitialized = new CountDownLatch(1);
        m_oLib.addClientInitializeListener(() -> oInitialized.countDown());
        // Set away from its default, so its return to 50 after Init shows the reset.
        m_oLib.setConfigProperty(PropertyID.ADVANCED_STATUS_COUNT, Integer.valueOf(20));
        m_oLib.startClient();
        // The settings exchange must have stored a timestamp before the queue work starts; Init
        // later removes it.
        TestSupport.waitFor(() -> new ClientConfig().getConfigTimestamp() != null, WAIT_MS);

        MocaClient oClient = m_oLib.getMocaClient();
        // First is sent and blocks, and Second waits behind it. Waiting for exactly one call below
        // makes sure Second is still queued when Init arrives.
        oClient.queueAsyncInvoke("Slow", "First", new MoParamList(), "SlowResponse");
        oClient.queueAsyncInvoke("Slow", "Second", new MoParamList(), "SlowResponse");
        TestSupport.waitFor(() -> vSlowCalls.size() == 1, WAIT_MS);
        // The number of get settings requests so far, so the one sent after Init can be
        // recognised.
        int iGetSettings = vSinceYears.size();
        MocaProcessServerQueueStore oStore = MocaProcessServerQueueStore.getInstance();
        oStore.add(oStore.new MocaResponse(STORED_RESPONSE, 0, new ServerQueueBlob()));

        // The Init request for the client agent object; a response within WAIT_MS shows the client
        // ran it.
        int iRequest = m_oServer.queueServerRequest(MocaClientAgent.MOCA_CLIENT_OBJECT_NAME, MocaClientAgent.SA_INIT_METHOD, new MoParamList());
        assertNotNull(m_oServer.awaitServerResponse(iRequest, WAIT_MS));
        assertTrue(oInitialized.await(WAIT_MS, TimeUnit.MILLISECONDS));
        // a setting the client keeps only until Init is back at its default; the connection stays
        assertEquals(Integer.valueOf(50), m_oLib.getConfigProperty(PropertyID.ADVANCED_STATUS_COUNT));
        assertEquals(TestSupport.USER, m_oLib.getConfigProperty(PropertyID.CONNECTION_USER_NAME));
        // the server-to-device responses kept for resending are gone
        assertEquals(5618, assertThrows(MoException.class, () -> oStore.get(STORED_RESPONSE)).getErrorCode());

        // the queued second call is gone: a later call follows the held one directly
        m_oReleaseSlowCall.countDown();
        oClient.queueAsyncInvoke("Slow", "Third", new MoParamList(), "SlowResponse");
        TestSupport.waitFor(() -> vSlowCalls.contains("Third"), WAIT_MS);
        // The exact list proves Second was dropped rather than delayed.
        assertEquals(Arrays.asList("First", "Third"), vSlowCalls);
        // without its stored timestamp the client asks for every setting again
        TestSupport.waitFor(() -> vSinceYears.size() > iGetSettings, WAIT_MS);
        // The request asks from ALL_SETTINGS_YEAR, that is, for every setting.
        assertEquals(Integer.valueOf(SettingsExchange.ALL_SETTINGS_YEAR), vSinceYears.lastElement());
    }

    @Test
    public void unknownClientAgentMethodIsLoggedAsError20005() throws Exception
    {
        m_oLib.startClient();
        // A method name the client agent does not handle; the client still sends a response.
        int iRequest = m_oServer.queueServerRequest(MocaClientAgent.MOCA_CLIENT_OBJECT_NAME, "Reboot", new MoParamList());
        assertNotNull(m_oServer.awaitServerResponse(iRequest, WAIT_MS));

        boolean bLogged = false;
        for (String sEntry : AppLog.getAppLog().getEntries())
            bLogged |= sEntry.matches("\\d+:3:20005: Reboot");
        assertTrue(Arrays.toString(AppLog.getAppLog().getEntries()), bLogged);
    }

    @Test
    public void killPillWipesConfigClearsLogsAndStopsTheClient() throws Exception
    {
        final Vector<Integer> vErrors = new Vector<Integer>();
        // Records the error code of every state change, so the kill pill's 583 can be found.
        m_oLib.addConnectionStateListener((eState, iType, iError, sError) -> vErrors.add(Integer.valueOf(iError)));
        m_oLib.startClient();
        // Connected first, so that start-up has written to the app log and the client log before
        // the kill pill.
        TestSupport.waitFor(() -> m_oLib.getMocaClient().getConnectStatus() == eConnectionStatus.CONNECTED, WAIT_MS);
        assertTrue(AppLog.getAppLog().getCount() > 0);
        File oMocaLog = new File(MocaLog.getMocaLogDir() + MocaLog.getMocaLogSimpleFileName());
        // readText gives an empty string for a missing file, so the check after the kill pill
        // passes whether the log was deleted or emptied.
        assertTrue(readText(oMocaLog).contains("MCL version"));

        m_oServer.sendKillPill();
        // Error 583 reaches the listeners first; the client then stops.
        TestSupport.waitFor(() -> vErrors.contains(Integer.valueOf(583)), WAIT_MS);
        TestSupport.waitFor(() -> m_oLib.getMocaClient().isStopped(), WAIT_MS);

        // After the kill pill the library is unconfigured, the server name is gone from the config
        // and the app log is empty.
        assertFalse(m_oLib.isConfigured());
        assertNull(new ClientConfig().getProperty(PropertyID.CONNECTION_SERVER_NAME, false));
        assertEquals(0, AppLog.getAppLog().getCount());
        assertFalse(readText(oMocaLog).contains("MCL version"));
    }

    @Test
    public void traceFilesGoToTheServerWithUserAndDevice() throws Exception
    {
        File oDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "traces");
        // mkdirs must return true, so the directory is created by this test.
        assertTrue(oDir.mkdirs());
        Files.write(new File(oDir, "app.txt").toPath(), "app trace".getBytes(StandardCharsets.UTF_8));
        String sDir = oDir.getPath() + "/";
        m_oLib.addTraceFileForUpload(sDir, "app.txt");
        // A directory that does not exist is refused at once, with code 14899 and a message naming
        // the path.
        MessagingClientException x = assertThrows(MessagingClientException.class, () -> m_oLib.addTraceFileForUpload(sDir + "missing/", "app.txt"));
        assertEquals(14899, x.getErrorCode());
        assertEquals("Cannot access directory: " + sDir + "missing/", x.getMessage());
        m_oLib.startClient();

        // Asks for as many files as FileTransfer has slots.
        int iRequest = m_oServer.queueGetTraceFiles(FileTransfer.MOCA_FILE_TRANSFER_NUM_FILE_SLOTS);
        MoParamList oReply = m_oServer.awaitServerResponse(iRequest, WAIT_MS);
        assertNotNull(oReply);
        assertEquals(TestSupport.USER, oReply.getParamByName("UserName").getString());
        assertEquals(MoDeviceInfo.getDeviceIdAsString(), oReply.getParamByName("DeviceName").getString());
        // Slot 1 holds the client's own log, slot 2 the added app file, and slot 3 an empty name,
        // since no third file was added.
        assertEquals(MocaLog.getMocaLogSimpleFileName(), oReply.getParamByName("TraceFileName1").getString());
        String sLogSent = new String(oReply.getParamByName("TraceFile1").getBinary().getBytes(), StandardCharsets.UTF_8);
        assertTrue(sLogSent.contains("MCL version"));
        assertEquals("app.txt", oReply.getParamByName("TraceFileName2").getString());
        assertEquals("app trace", new String(oReply.getParamByName("TraceFile2").getBinary().getBytes(), StandardCharsets.UTF_8));
        assertEquals("", oReply.getParamByName("TraceFileName3").getString());
    }

    private static String readText(File oFile) throws Exception
    {
        // A missing file reads as an empty string.
        return oFile.exists() ? new String(Files.readAllBytes(oFile.toPath()), StandardCharsets.UTF_8) : "";
    }
}
