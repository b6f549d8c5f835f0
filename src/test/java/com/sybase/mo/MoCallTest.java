/*
 * Runs MoObject calls end to end against a StandInServer that is started fresh for each test and
 * stopped in tearDown. setUp registers one TestCalc handler that doubles "count", reverses the
 * bytes of "data" and appends a return param built from "name", so every reply can be traced back
 * to its arguments. The tests check what the first call pins and fetches, the codes that
 * server-side errors carry back, the codes for a mismatched pinned key and for an unreachable
 * server, and what URL template discovery reports after a 401 challenge.
 */
package com.sybase.mo;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.http.ServerConnection;
import com.sybase.messaging.traveler.TmConstants;
import com.sybase.messaging.traveler.TmException;
import com.sybase.messaging.traveler.TmSession;
import com.sybase.messaging.traveler.persist.TmServerKeys;

/**
 * The synchronous MO call (MoObject.execute) against the stand-in server: server keys fetched and
 * pinned, server version fetched, the encrypted call and its reply params; the error codes of a
 * server error, a pinned key the server does not have, and a server that is gone; URL template
 * discovery after a login challenge.
 */
@RunWith(RobolectricTestRunner.class)
public class MoCallTest
{
    private static final String OBJECT = "TestCalc";
    private static final String METHOD = "Mix";
    /**
     * Code that the handler throws for any method other than Mix;
     * serverErrorsComeBackWithTheServersCodes expects it back unchanged on the client.
     */
    private static final int HANDLER_ERROR = 4711;
    /**
     * Bound on the wait for the discovery thread in the last test, so a discovery that never
     * returns fails the test instead of hanging it.
     */
    private static final long WAIT_S = 20;

    private StandInServer m_oServer;

    /** A proxy as an app writes one: string by value, int and binary by reference. */
    static class CalcProxy extends MoObject
    {
        CalcProxy()
        {
            super(new MoConnection());
        }

        /**
         * After execute, the same proxy holds the reply values of the by-reference params, which
         * the first test reads back with getParam.
         */
        String mix(String sName, int iCount, byte[] abData) throws MoException
        {
            // Clearing first keeps a second mix on the same proxy from sending the previous call's
            // params again.
            clearParams();
            createParam("name", 0, false, sName);
            createParam("count", 7, true, iCount);
            createParam("data", 6, true, abData);
            execute(new MoRequestOptions(), OBJECT, METHOD);
            return getReturnParam().getString();
        }
    }

    @Before
    public void setUp() throws Exception
    {
        m_oServer = new StandInServer();
        m_oServer.m_sServerVersion = "3.1.4.1";
        m_oServer.registerHandler(OBJECT, new StandInServer.Handler()
        {
            public void invoke(String sMethod, MoParamList oParams) throws Exception
            {
                // Native code 7 and detail "detail" are the values the client-side assertions
                // compare against.
                if (!METHOD.equals(sMethod))
                    throw new MoException(HANDLER_ERROR, 7, "no method " + sMethod, "detail");
                MoParam oCount = oParams.getParamByName("count");
                // Example: 21 sent comes back as 42.
                oCount.setInt(oCount.getInt() * 2);
                MoParam oData = oParams.getParamByName("data");
                byte[] abData = oData.getBinary().getBytes();
                // Example: {1, 2, 0xFF} is returned as {0xFF, 2, 1}.
                byte[] abReversed = new byte[abData.length];
                for (int i = 0; i < abData.length; i++)
                    abReversed[i] = abData[abData.length - 1 - i];
                oData.setByteArray(abReversed);
                // Marked PT_RETURN and appended to the handler's list, so it travels back with the
                // reply and the client's getReturnParam yields "hello " plus the name.
                MoParam oReturn = new MoParam();
                oReturn.setName("ret");
                oReturn.setPassType(MoParameterPassTypes.PT_RETURN);
                oReturn.setString("hello " + oParams.getParamByName("name").getString());
                oParams.addParam(oReturn);
            }
        });
        // The port that start returns goes to TestSupport.configureConnection, so the connections
        // the tests create reach this server.
        TestSupport.configureConnection(m_oServer.start());
    }

    @After
    public void tearDown()
    {
        m_oServer.stop();
    }

    @Test
    public void callGoesEncryptedWithFetchedKeysAndReadsTheReplyBack() throws Exception
    {
        // The echo runs first because the key and version assertions below check what the first
        // call left behind.
        new MoInternalCalls(new MoConnection()).echo();

        // the server's key is pinned and kept; the version came with the first call
        assertEquals(m_oServer.getServerVerificationKey(), new ClientConfig().getProperty(10004, false).getValue());
        assertTrue("the stored keys are the server's", new TmServerKeys().verifyServerKey(m_oServer.getServerVerificationKey()));
        assertEquals("3.1.4.1", ServerVersionInfo.getInstance().getServerVersion());
        assertTrue(TmSession.s_bRequestLastEncryptEnabledFlag);

        CalcProxy oProxy = new CalcProxy();
        // The umlaut checks that a non-ASCII string survives the encrypted round trip in both
        // directions.
        assertEquals("hello w\u00f6rld", oProxy.mix("w\u00f6rld", 21, new byte[] { 1, 2, (byte) 0xFF }));
        assertEquals(42, oProxy.getParam("count").getInt());
        assertTrue(Arrays.equals(new byte[] { (byte) 0xFF, 2, 1 }, oProxy.getParam("data").getBinary().getBytes()));
    }

    @Test
    public void serverErrorsComeBackWithTheServersCodes() throws Exception
    {
        // No handler is registered for "NoSuchObject", so the server answers with
        // MOCA_OBJECT_NOT_REGISTERED.
        assertCode(MoExceptionMessages.MOCA_OBJECT_NOT_REGISTERED, () -> new MoInternalCalls(new MoConnection()).execute(new MoRequestOptions(), "NoSuchObject", "Run"));

        // An anonymous CalcProxy subclass calls execute with "Other", which the handler rejects;
        // its error code, native code and detail must all arrive as they were thrown.
        MoException x = assertThrows(MoException.class, () -> new CalcProxy()
        {
            void call() throws MoException
            {
                execute(new MoRequestOptions(), OBJECT, "Other");
            }
        }.call());
        assertEquals(HANDLER_ERROR, x.getErrorCode());
        assertEquals(7, x.getNativeErrorCode());
        assertEquals("detail", x.getDetail());
    }

    @Test
    public void aPinnedKeyTheServerLacksFailsWith584() throws Exception
    {
        // Pins the verification key of another StandInServer instance, which the running server
        // does not have, before any call is made.
        ClientConfig oCfg = new ClientConfig();
        oCfg.setPropertyValueByClient(10004, new StandInServer().getServerVerificationKey());
        oCfg.commit();

        assertCode(584, () -> new MoInternalCalls(new MoConnection()).echo());
        // After the failed call, the running server's keys must not have been stored.
        assertFalse("the server's keys are not kept", new TmServerKeys().verifyServerKey(m_oServer.getServerVerificationKey()));
    }

    @Test
    public void aServerThatIsGoneGivesAConnectionError() throws Exception
    {
        m_oServer.stop();

        assertCode(552, () -> new MoInternalCalls(new MoConnection()).echo());
    }

    @Test
    public void discoveryAfterALoginChallengeEndsWhenNoTemplateFindsAServer() throws Exception
    {
        // the first template is challenged for a login: discovery starts there the next time
        m_oServer.m_oStatusOnce.set(401);
        assertEquals(TmConstants.eCmdId.AuthFail.toInt(),
                assertThrows(TmException.class, () -> new TmSession(new ServerConnection()).getUrlTemplate(true)).getErrCode());

        // the relay now has no server behind any template
        m_oServer.m_bNoServer = true;
        // Discovery runs on a daemon thread through a FutureTask, so the get below can give up
        // after WAIT_S seconds and a stuck thread does not keep the JVM alive.
        FutureTask<Integer> oDiscovery = new FutureTask<Integer>(() ->
                assertThrows(TmException.class, () -> new TmSession(new ServerConnection()).getUrlTemplate(true)).getErrCode());
        Thread oThread = new Thread(oDiscovery);
        oThread.setDaemon(true);
        oThread.start();
        assertEquals(TmConstants.eCmdId.NoServer.toInt(), (int) oDiscovery.get(WAIT_S, TimeUnit.SECONDS));
    }

    /**
     * Fails unless the call throws MoException; only the error code is compared.
     */
    private static void assertCode(int iCode, ThrowingRunnable oCall)
    {
        assertEquals(iCode, assertThrows(MoException.class, oCall).getErrorCode());
    }
}
