package com.sybase.mo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.PropertyID;

/**
 * Push: the registrar request when push is turned on, the registration and message broadcasts as
 * the platform delivers them to GCMReceiver, and the poll timeout of push mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    /**
     * Upper bound for the waitFor polls and the server response waits; waitFor returns as soon as
     * its condition holds, so a passing test rarely waits this long.
     */
    private static final long WAIT_MS = 10000;
    /**
     * Action of the registration result broadcast; setUp adds it and RECEIVE to one filter, so a
     * single GCMReceiver gets both.
     */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    // the result code the broadcast starts with, so the receiver's own answer shows
    private static final int RESULT_UNSET = Activity.RESULT_FIRST_USER;

    private StandInServer m_oServer;
    private StandInSettings m_oSettings;
    private MessagingClientLib m_oLib;
    private Application m_oApp;
    /**
     * Vector because its methods are synchronized: the listener adds to it while the test thread
     * reads the last element.
     */
    private final Vector<Hashtable> m_vPushes = new Vector<Hashtable>();
    /**
     * The value the push listener returns. In these tests 1 marks a push as handled, so no
     * connection follows, and 0 lets the client connect. It is volatile so a change made by the
     * test thread is seen by whichever thread runs the listener.
     */
    private volatile int m_iPushAnswer = 0;

    @Before
    public void setUp() throws Exception
    {
        m_oServer = new StandInServer();
        m_oServer.start();
        // Records the settings the client sends; the registration test reads the registration id
        // from it.
        m_oSettings = new StandInSettings(m_oServer);
        m_oLib = TestSupport.startLib(m_oServer);
        // Added before any broadcast, so every push the receiver passes on ends up in m_vPushes.
        m_oLib.addPushNotificationListener(oExtras ->
        {
            m_vPushes.add(oExtras);
            return m_iPushAnswer;
        });

        // the device as the registrar needs it: the push framework installed and the app's
        // receiver declared for the push actions (and registered, so broadcasts reach it)
        m_oApp = RuntimeEnvironment.getApplication();
        // A package under the push framework's name; the registration test expects the REGISTER
        // intent to be addressed to it.
        PackageInfo oGsf = new PackageInfo();
        oGsf.packageName = "com.google.android.gsf";
        shadowOf(m_oApp.getPackageManager()).installPackage(oGsf);
        IntentFilter oFilter = new IntentFilter(REGISTRATION);
        oFilter.addAction(RECEIVE);
        // The receiver is declared in the package manager with the same filter it is registered
        // with below.
        ComponentName oReceiver = new ComponentName(m_oApp, GCMReceiver.class);
        shadowOf(m_oApp.getPackageManager()).addReceiverIfNotPresent(oReceiver);
        shadowOf(m_oApp.getPackageManager()).addIntentFilterForReceiver(oReceiver, oFilter);
        m_oApp.registerReceiver(new GCMReceiver(), oFilter, Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() throws Exception
    {
        TestSupport.stopLib(m_oServer);
    }

    @Test
    public void registrationIsRequestedStoredSentToTheServerAndSetsPushMode() throws Exception
    {
        // The sender id is set before push is enabled, because enabling sends the registrar
        // request, and that request must carry the sender.
        m_oLib.setConfigProperty(PropertyID.GCM_SENDER_ID, "sender-1");
        m_oLib.setConfigProperty(PropertyID.GCM_ENABLED, Boolean.TRUE);
        // The REGISTER request is expected as the next started service intent not yet taken.
        Intent oRegister = shadowOf(m_oApp).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", oRegister.getAction());
        assertEquals("com.google.android.gsf", oRegister.getPackage());
        assertEquals("sender-1", oRegister.getStringExtra("sender"));
        // The client runs before the registration result comes in, so the new id can be sent to
        // the server at once.
        m_oLib.startClient();

        // A result that carries an id is answered RESULT_OK. The id is stored, sent to the server,
        // and switches on push mode, which shows as a client timeout of 120.
        assertEquals(Activity.RESULT_OK, broadcast(new Intent(REGISTRATION).putExtra(GCMReceiver.REGISTRATION_ID, "reg-1")));
        assertEquals("reg-1", registrationId());
        TestSupport.waitFor(() -> "reg-1".equals(m_oSettings.getClientSettings().get(PropertyID.GCM_REGISTRATION_ID)), WAIT_MS);
        assertEquals(120, pollTimeout());

        // An unregistered result empties the stored id and sends the empty value to the server as
        // well.
        assertEquals(Activity.RESULT_OK, broadcast(new Intent(REGISTRATION).putExtra(GCMReceiver.UNREGISTERED, "true")));
        assertEquals("", registrationId());
        TestSupport.waitFor(() -> "".equals(m_oSettings.getClientSettings().get(PropertyID.GCM_REGISTRATION_ID)), WAIT_MS);

        // Switching push off brings the client timeout back to 600.
        m_oLib.setConfigProperty(PropertyID.GCM_ENABLED, Boolean.FALSE);
        assertEquals(600, pollTimeout());
    }

    @Test
    public void pushMessageGoesToTheListenersAndConnectsUnlessHandled() throws Exception
    {
        // Vector because the state listener adds from the client's thread while waitFor reads from
        // the test thread.
        final Vector<eConnectionStatus> vStates = new Vector<eConnectionStatus>();
        m_oLib.addConnectionStateListener((eState, iType, iError, sError) -> vStates.add(eState));
        m_oLib.setConfigProperty(PropertyID.GCM_ENABLED, Boolean.TRUE);
        // Registered before the start, so the client comes up in push mode; the result code is not
        // checked here.
        broadcast(new Intent(REGISTRATION).putExtra(GCMReceiver.REGISTRATION_ID, "reg-1"));
        m_oLib.startClient();
        // in push mode a poll that times out is not repeated until a push comes
        TestSupport.waitFor(() -> vStates.contains(eConnectionStatus.WAITING_FOR_NOTIFICATION), WAIT_MS);
        // Its response shows whether the client contacted the server after a push. None arrives
        // within 1500 ms when the listener reports the push handled; one arrives after an
        // unhandled push.
        int iRequest = m_oServer.queueServerRequest(MocaClientAgent.MOCA_CLIENT_OBJECT_NAME, MocaClientAgent.SA_RESTART_METHOD, new MoParamList());

        m_iPushAnswer = 1;
        assertEquals(Activity.RESULT_OK, broadcast(new Intent(RECEIVE).putExtra("message", "handled")));
        assertEquals("handled", m_vPushes.lastElement().get("message"));
        assertNull(m_oServer.awaitServerResponse(iRequest, 1500));

        m_iPushAnswer = 0;
        // Index of the last wait before the unhandled push, so the wait at the end can be told
        // apart from this one.
        final int iWaited = vStates.lastIndexOf(eConnectionStatus.WAITING_FOR_NOTIFICATION);
        assertEquals(Activity.RESULT_OK, broadcast(new Intent(RECEIVE).putExtra("message", "mail waiting")));
        assertEquals("mail waiting", m_vPushes.lastElement().get("message"));
        assertNotNull(m_oServer.awaitServerResponse(iRequest, WAIT_MS));

        // push switched off while the client waits for one: it polls again
        TestSupport.waitFor(() -> vStates.lastIndexOf(eConnectionStatus.WAITING_FOR_NOTIFICATION) > iWaited, WAIT_MS);
        // Queued once the client waits again; only a poll without a push can answer it after push
        // is switched off.
        iRequest = m_oServer.queueServerRequest(MocaClientAgent.MOCA_CLIENT_OBJECT_NAME, MocaClientAgent.SA_RESTART_METHOD, new MoParamList());
        m_oLib.setConfigProperty(PropertyID.GCM_ENABLED, Boolean.FALSE);
        assertNotNull(m_oServer.awaitServerResponse(iRequest, WAIT_MS));
    }

    @Test
    public void withoutTheDataPasswordBroadcastsAreCancelledAndIgnored() throws Exception
    {
        // Drops the data password state, so the receiver runs without one.
        DataEncryption.resetForTesting();

        // Both broadcasts come back RESULT_CANCELED and change nothing: the id stays empty and no
        // push reaches the listener.
        assertEquals(Activity.RESULT_CANCELED, broadcast(new Intent(REGISTRATION).putExtra(GCMReceiver.REGISTRATION_ID, "reg-1")));
        assertEquals("", registrationId());
        assertEquals(Activity.RESULT_CANCELED, broadcast(new Intent(RECEIVE).putExtra("message", "mail waiting")));
        assertTrue(m_vPushes.isEmpty());
    }

    /** Sends an ordered broadcast to the app, as the push service does, and returns its result code. */
    private int broadcast(Intent oIntent)
    {
        // One-element array so the anonymous receiver can hand back the code; it starts at
        // RESULT_UNSET.
        final int[] aiResult = { RESULT_UNSET };
        // Limits delivery to this app's receivers.
        oIntent.setPackage(m_oApp.getPackageName());
        // The final receiver runs after every other receiver and reads the result code they left.
        m_oApp.sendOrderedBroadcast(oIntent, null, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context oContext, Intent oResult)
            {
                aiResult[0] = getResultCode();
            }
        }, null, RESULT_UNSET, null, null);
        // Runs the queued main looper work so the ordered broadcast completes; without it the
        // method would return RESULT_UNSET.
        shadowOf(Looper.getMainLooper()).idle();
        return aiResult[0];
    }

    private static String registrationId()
    {
        return (String) new ClientConfig().getProperty(PropertyID.GCM_REGISTRATION_ID, true).getValue();
    }

    private int pollTimeout()
    {
        // Reaches the request options of the server queue through a test hook; the value follows
        // push mode.
        return m_oLib.getMocaClient().getProcessServerQueueForTest().m_oRequestOptions.getClientTimeout();
    }
}
