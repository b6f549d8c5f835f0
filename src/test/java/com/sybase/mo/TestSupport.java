package com.sybase.mo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sybase.messaging.common.AndroidContext;
import com.sybase.messaging.common.AppLogDatabase;
import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.ClientConfigDatabase;
import com.sybase.messaging.common.MoDatabase;
import com.sybase.messaging.common.MocaClientQueueDatabase;
import com.sybase.messaging.common.MocaServerQueueDatabase;
import com.sybase.messaging.common.ServerKeysDatabase;
import com.sybase.messaging.http.CookieJar;
import com.sybase.messaging.http.HomingCookieManager;
import com.sybase.messaging.traveler.persist.TmServerKeys;

/**
 * Shared test helper: puts the library's process-wide singletons back into a first-run state on
 * the current Robolectric application (new data directory, no data password, empty config, logs
 * and server keys). Call resetClientState() at the start of every Robolectric test.
 */
public final class TestSupport
{
    /**
     * Static helpers only, so no instances.
     */
    private TestSupport()
    {
    }

    public static void resetClientState() throws Exception
    {
        // The context must be in place before any database or config class is (re)built.
        AndroidContext.setContext(RuntimeEnvironment.getApplication());

        // Database singletons still hold the previous test's files; release() throws when none is open.
        try { ClientConfigDatabase.release(); } catch (NullPointerException x) { }
        try { AppLogDatabase.release(); } catch (NullPointerException x) { }
        try { ServerKeysDatabase.release(); } catch (NullPointerException x) { }
        try { MocaClientQueueDatabase.release(); } catch (NullPointerException x) { }
        try { MocaServerQueueDatabase.release(); } catch (NullPointerException x) { }
        try { MoDatabase.release(); } catch (NullPointerException x) { }

        // resetForTesting() keeps the DATAENC handle and the salt, so both are dropped as well.
        DataEncryption.resetForTesting();
        // The handle is closed before the field is cleared so that its database file is released
        // for the next test.
        Field oDb = DataEncryption.class.getDeclaredField("s_oMyDb");
        oDb.setAccessible(true);
        if (oDb.get(null) != null)
            ((android.database.sqlite.SQLiteOpenHelper) oDb.get(null)).close();
        oDb.set(null, null);
        // Without clearing, the previous test's salt would carry over into the new data directory.
        setStatic(DataEncryption.class, "s_sSalt", null);

        // Cleared so the log and file list are rebuilt against this test's application.
        setStatic(AppLog.class, "s_oLog", null);
        setStatic(FileTransfer.class, "m_oAppFiles", null);
        ClientConfig.reset();
        MocaLog.resetAll();
        TmServerKeys.clearKeysFromStore();
        // This comes last, after everything the facade instance could still refer to has been
        // reset.
        MessagingClientLib.nullForTesting();
    }

    /** The app id every test uses: SharedUtils keeps the first one for the whole process. */
    public static final String APP_ID = "Zoo9";
    public static final String COMPANY = "0";
    public static final String USER = "user";
    public static final String ACT_CODE = "123";
    private static final long STOP_WAIT_MS = 10000;
    // Read when a MocaConnectionConditions is built: retry after 1 s, not the long default.
    private static final String CANNOT_CONNECT_DELAY = "1";

    /**
     * The app's start-up against a started stand-in: fresh state, the service, initInstance and
     * the connection properties (URL template "/"). The client is not started.
     */
    public static MessagingClientLib startLib(StandInServer oServer) throws Exception
    {
        // Set before resetClientState, ahead of any MocaConnectionConditions built during
        // start-up.
        System.setProperty("SAPMCL_CANNOT_CONNECT_DELAY", CANNOT_CONNECT_DELAY);
        resetClientState();
        CookieJar.resetCookieMap();
        HomingCookieManager.getInstance().setHomingCookie(null);
        // Sets the data password to null. PushTest shows broadcasts are refused once it is dropped
        // again.
        DataEncryption.setPassword(null);
        // The service exists before initInstance runs.
        Robolectric.buildService(MessagingService.class).create();
        MessagingClientLib.initInstance(APP_ID);
        MessagingClientLib oLib = MessagingClientLib.getInstance();
        oLib.setConnectionProperties("127.0.0.1", oServer.getPort(), COMPANY, USER, ACT_CODE, false, "/");
        return oLib;
    }

    /** The fixed device id base (MoDeviceInfo.setDeviceIdBase) of the tests that run the client runtime directly. */
    private static final String DEVICE_ID = "standin-device";

    /**
     * Fresh state and the connection properties MessagingClientLib.setConnectionProperties
     * stores, for a client that talks to a stand-in on 127.0.0.1 without the facade: server,
     * port, company, user, activation code, plain HTTP and URL template "/" (1305); also a
     * fixed device id, no cached server version and the short retry delay.
     */
    public static void configureConnection(int iPort) throws Exception
    {
        System.setProperty("SAPMCL_CANNOT_CONNECT_DELAY", CANNOT_CONNECT_DELAY);
        resetClientState();
        DataEncryption.setPassword(null);
        MoDeviceInfo.setDeviceIdBase(DEVICE_ID);
        ServerVersionInfo.reset();
        ClientConfig oCfg = new ClientConfig();
        oCfg.setPropertyValueByClient(1, "127.0.0.1");
        oCfg.setPropertyValueByClient(2, iPort);
        oCfg.setPropertyValueByClient(3, COMPANY);
        oCfg.setPropertyValueByClient(10001, USER);
        oCfg.setPropertyValueByClient(10002, ACT_CODE);
        oCfg.setPropertyValueByClient(20, false);
        oCfg.setPropertyValueByClient(1305, "/");
        // Nothing reaches the store until commit. Without it the client would start with no
        // connection settings.
        oCfg.commit();
    }

    /** Shuts the client down (waiting at most STOP_WAIT_MS) and stops the stand-in. */
    public static void stopLib(StandInServer oServer) throws Exception
    {
        Thread oStop = new Thread(new Runnable()
        {
            public void run()
            {
                try { MessagingClientLib.getInstance().shutdownClient(); } catch (Exception x) { }
            }
        });
        oStop.start();
        oStop.join(STOP_WAIT_MS);
        oServer.stop();
        // The facade is cleared even when the shutdown did not finish within STOP_WAIT_MS.
        MessagingClientLib.nullForTesting();
    }

    /** Polls oCondition until it holds; fails after lWaitMs. */
    public static void waitFor(BooleanSupplier oCondition, long lWaitMs) throws InterruptedException
    {
        // The condition is checked before the deadline, so one that already holds passes even with
        // lWaitMs of 0.
        long lEnd = System.currentTimeMillis() + lWaitMs;
        while (!oCondition.getAsBoolean())
        {
            assertTrue("condition not met within " + lWaitMs + " ms", System.currentTimeMillis() < lEnd);
            // With 50 ms between checks, a 10000 ms wait allows about 200 checks.
            Thread.sleep(50);
        }
    }

    /** Takes the states a listener heard until eWanted comes; fails after lWaitMs. */
    public static void awaitState(BlockingQueue<eConnectionStatus> qStates, eConnectionStatus eWanted, long lWaitMs) throws InterruptedException
    {
        long lEnd = System.currentTimeMillis() + lWaitMs;
        for (;;)
        {
            // The timeout never drops below 1 ms once the deadline has passed. A null result then
            // fails the assert. States other than eWanted are taken and dropped.
            eConnectionStatus eHeard = qStates.poll(Math.max(1, lEnd - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull("never heard " + eWanted, eHeard);
            if (eHeard == eWanted)
                return;
        }
    }

    private static void setStatic(Class<?> oClass, String sField, Object oValue) throws Exception
    {
        // getDeclaredField finds only fields declared on oClass itself, not inherited ones.
        Field oField = oClass.getDeclaredField(sField);
        oField.setAccessible(true);
        oField.set(null, oValue);
    }
}
