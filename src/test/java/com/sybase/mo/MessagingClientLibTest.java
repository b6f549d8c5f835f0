/*
 * Drives MessagingClientLib against StandInServer the way an app would: starting, suspending,
 * resuming, restarting and shutting down the client, and refusing calls made in the wrong state or
 * without settings. It also covers reading and writing config properties, provisioning from a
 * file, and the settings exchange through StandInSettings. Each test gets a running server and a
 * library set up by TestSupport.startLib, and tearDown stops both. Connection states and
 * configuration changes arrive on other threads, so the tests receive them through blocking queues
 * and wait with bounded timeouts instead of checking at once.
 */
package com.sybase.mo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.persist.Property;

/**
 * The client library as an app drives it (MessagingClientLib) against the stand-in server: start,
 * suspend, resume, restart and shutdown; the configuration calls and their refusals; provisioning;
 * the settings exchange with the stand-in's settings object (StandInSettings).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingClientLibTest
{
    /**
     * Upper bound for each wait on a state, a change notice or a server response.
     */
    private static final long WAIT_MS = 10000;
    // int setting with no bounds the stand-in sets, boolean setting the client changes
    private static final int SERVER_SETTING = 11000;
    private static final int CLIENT_SETTING = 2200;

    private StandInServer m_oServer;
    private MessagingClientLib m_oLib;
    /**
     * Filled by the connection state listener; the first test clears it before resuming, so the
     * second wait needs a fresh CONNECTED.
     */
    private final BlockingQueue<eConnectionStatus> m_qStates = new LinkedBlockingQueue<eConnectionStatus>();
    /**
     * Holds id=value strings from the configuration change listener, read by awaitChange.
     */
    private final BlockingQueue<String> m_qChanges = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception
    {
        m_oServer = new StandInServer();
        m_oServer.start();
        // Leaves the library configured for this server with TestSupport's company, user and code,
        // as isConnectionModified returning false for those values shows.
        m_oLib = TestSupport.startLib(m_oServer);
    }

    @After
    public void tearDown() throws Exception
    {
        TestSupport.stopLib(m_oServer);
    }

    @Test
    public void clientConnectsSuspendsResumesAndShutsDown() throws Exception
    {
        m_oLib.addConnectionStateListener(new MessagingClientListeners.ConnectionStateListener()
        {
            public void onConnectionStateChanged(eConnectionStatus eState, int iType, int iError, String sError)
            {
                m_qStates.add(eState);
            }
        });
        m_oLib.startClient();
        // True as soon as startClient returns, before the connection is up.
        assertTrue(m_oLib.isMOClientStarted());
        TestSupport.awaitState(m_qStates, eConnectionStatus.CONNECTED, WAIT_MS);

        m_oLib.suspendConnection();
        // Suspending takes effect at once: the MOCA client is stopped when the call returns.
        assertTrue(m_oLib.getMocaClient().isStopped());
        // Cleared so the CONNECTED awaited next comes from the resume, not from the first start.
        m_qStates.clear();
        m_oLib.resumeConnection();
        assertFalse(m_oLib.getMocaClient().isStopped());
        TestSupport.awaitState(m_qStates, eConnectionStatus.CONNECTED, WAIT_MS);

        m_oLib.shutdownClient();
        assertFalse(m_oLib.isMOClientStarted());
        // Shutdown ends ClientApp as well as the client.
        assertFalse(ClientApp.isRunning());
    }

    @Test
    public void connectionStateListenersHearTheConnectionType() throws Exception
    {
        final int[] aiType = { 0 };
        // A bare ListenerManager is driven directly, which checks that the type argument is passed
        // to listeners without needing a server.
        ListenerManager oManager = new ListenerManager();
        oManager.addConnectionStateListener((eState, iType, iError, sError) -> aiType[0] = iType);
        oManager.onConnectionStateChanged(eConnectionStatus.CONNECTED, ISupObj.SUPDLL_CONNECTION_TYPE_SCHEDULED_SYNC, 0, null);
        assertEquals(ISupObj.SUPDLL_CONNECTION_TYPE_SCHEDULED_SYNC, aiType[0]);
    }

    @Test
    public void restartKeepsARegisteredObject() throws Exception
    {
        final BlockingQueue<String> qCalls = new LinkedBlockingQueue<String>();
        m_oLib.register(new MocaObject("TestObject")
        {
            public void run(String sMethodName, MoParamList oParams)
            {
                qCalls.add(sMethodName);
            }
        });
        m_oLib.startClient();
        // The registered object must survive the restart, since the server's request below still
        // has to reach it.
        m_oLib.restartClient();
        assertTrue(m_oLib.isMOClientStarted());

        // The returned id is used below to wait for the client's reply to this request.
        int iRequest = m_oServer.queueServerRequest("TestObject", "Ping", new MoParamList());
        assertEquals("Ping", qCalls.poll(WAIT_MS, TimeUnit.MILLISECONDS));
        assertNotNull(m_oServer.awaitServerResponse(iRequest, WAIT_MS));
    }

    @Test
    public void callsInTheWrongStateOrWithoutSettingsAreRefused() throws Exception
    {
        // Suspending before any start is refused with 14810.
        assertCode(14810, () -> m_oLib.suspendConnection());

        // Clearing the stored config leaves the library unconfigured, so startClient is refused
        // with 14802 and the client stays stopped.
        new ClientConfig().clearConfig();
        assertFalse(m_oLib.isConfigured());
        assertCode(14802, () -> m_oLib.startClient());
        assertFalse(m_oLib.isMOClientStarted());
    }

    @Test
    public void configPropertiesAreReadStoredAndChecked() throws Exception
    {
        assertEquals(240, m_oLib.getConfigProperty(1300));
        m_oLib.setConfigProperty(1300, 60);
        // Resetting ClientConfig's in-memory state makes the next read come from storage.
        ClientConfig.reset();
        assertEquals("stored, not only cached", 60, m_oLib.getConfigProperty(1300));

        assertTrue(m_oLib.propertyIsDisplayOnly(2300));
        // Display-only 2300 is refused with 14804; the same code covers a double for int property
        // 1300, and null gets 14805.
        assertCode(14804, () -> m_oLib.setConfigProperty(2300, "x"));
        assertCode(14804, () -> m_oLib.setConfigProperty(1300, 60.5));
        assertCode(14805, () -> m_oLib.setConfigProperty(1300, null));
        // The refused writes leave the stored 60 in place.
        assertEquals(60, m_oLib.getConfigProperty(1300));

        int iPort = m_oServer.getPort();
        // Identical values are not a change, while a different user or a port one higher is.
        assertFalse(m_oLib.isConnectionModified("127.0.0.1", iPort, TestSupport.COMPANY, TestSupport.USER, TestSupport.ACT_CODE));
        assertTrue(m_oLib.isConnectionModified("127.0.0.1", iPort, TestSupport.COMPANY, "other", TestSupport.ACT_CODE));
        assertTrue(m_oLib.isConnectionModified("127.0.0.1", iPort + 1, TestSupport.COMPANY, TestSupport.USER, TestSupport.ACT_CODE));
    }

    @Test
    public void provisioningSetsTheConnectionOnce() throws Exception
    {
        // Cleared so provisioning sees an unconfigured library.
        new ClientConfig().clearConfig();
        // the app's default provisioning file, named after its id
        File oFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), Brand.OEM_PROVISIONING_FILE_PREFIX + TestSupport.APP_ID + Brand.OEM_PROVISIONING_FILE_EXT);
        // Each line joins a MoConstants key, CONN_STR_EQUAL and a value, one setting per line.
        Files.write(oFile.toPath(), String.join("\n",
                MoConstants.CONN_STR_SERVER_DELIMITER + MoConstants.CONN_STR_EQUAL + "127.0.0.1",
                MoConstants.CONN_STR_PORT_DELIMITER + MoConstants.CONN_STR_EQUAL + m_oServer.getPort(),
                MoConstants.CONN_STR_COMPANY_ID_DELIMITER + MoConstants.CONN_STR_EQUAL + "7",
                MoConstants.CONN_STR_USERNAME_DELIMITER + MoConstants.CONN_STR_EQUAL + "bob",
                MoConstants.CONN_STR_VALCODE_DELIMITER + MoConstants.CONN_STR_EQUAL + "456").getBytes(StandardCharsets.UTF_8));

        // A null path makes the library use the default file written above.
        m_oLib.provisionApplicationIfRequired(null);
        assertTrue(m_oLib.isConfigured());
        // Going by the asserted values, property 10001 holds the user and property 2 the port.
        assertEquals("bob", m_oLib.getConfigProperty(10001));
        assertEquals(m_oServer.getPort(), m_oLib.getConfigProperty(2));

        // With the library now configured, a second provisioning is refused with 14810, even when
        // a file path is given.
        assertCode(14810, () -> m_oLib.provisionApplicationIfRequired(oFile.getAbsolutePath()));
    }

    @Test
    public void settingsTravelBothWaysAndOnTheServersChange() throws Exception
    {
        // Sets server values through the server for the client to fetch, and reads the settings
        // the client sent.
        StandInSettings oSettings = new StandInSettings(m_oServer);
        // Set before the client starts, so the first fetch after connecting brings 7.
        oSettings.setServerSetting(SERVER_SETTING, 7);
        // Changed locally before the start, so it is dirty and gets sent in the exchange.
        m_oLib.setConfigProperty(CLIENT_SETTING, true);
        m_oLib.addConfigurationChangeListener(new MessagingClientListeners.ConfigurationChangeListener()
        {
            public void onConfigurationChange(int iPropertyID, Object oValue)
            {
                m_qChanges.add(iPropertyID + "=" + oValue);
            }
        });

        m_oLib.startClient();
        awaitChange(SERVER_SETTING + "=7");
        // awaitChange drops notices that do not match, so 20000=true must arrive after the
        // setting's notice for both waits to pass.
        awaitChange("20000=true");
        assertEquals(7, m_oLib.getConfigProperty(SERVER_SETTING));

        // sent settings are no longer dirty
        TestSupport.waitFor(() -> !isDirty(CLIENT_SETTING), WAIT_MS);
        // The boolean true reaches the server as the string "1".
        assertEquals("1", oSettings.getClientSettings().get(CLIENT_SETTING));

        // the "settings changed" request queued with the first value makes a second fetch
        awaitChange("20000=true");
        // The returned request id is used to confirm that the client answered the change.
        int iRequest = oSettings.setServerSetting(SERVER_SETTING, 9);
        awaitChange(SERVER_SETTING + "=9");
        assertEquals(9, m_oLib.getConfigProperty(SERVER_SETTING));
        assertNotNull(m_oServer.awaitServerResponse(iRequest, WAIT_MS));
    }

    private void awaitChange(String sWanted) throws InterruptedException
    {
        // One deadline covers the whole wait, so skipped notices do not extend it.
        long lEnd = System.currentTimeMillis() + WAIT_MS;
        String s;
        // poll returns null once the remaining time runs out, which ends the loop and fails the
        // test.
        while ((s = m_qChanges.poll(lEnd - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
        {
            if (s.equals(sWanted))
                return;
        }
        fail("not heard: " + sWanted);
    }

    private static boolean isDirty(int iPropertyID)
    {
        // A sent setting drops out of the dirty list, which the settings test polls for.
        for (Property oProp : new ClientConfig().getDirtyProperties())
        {
            if (oProp.getID() == iPropertyID)
                return true;
        }
        return false;
    }

    private static void assertCode(int iCode, ThrowingRunnable oCall)
    {
        // Fails unless the call throws MessagingClientException with exactly the expected code.
        assertEquals(iCode, assertThrows(MessagingClientException.class, oCall).getErrorCode());
    }
}
