/*
 * Runs the client against StandInServer over TLS, with a server key from a PKCS12 file, and checks
 * how three listeners shape a connection: the certificate challenge listener's answer, the HTTPS
 * client certificate listener and the HTTPS error listener. Each test first calls startHttps. It
 * builds the server's SSLContext, starts the server and the library, switches the connection to
 * HTTPS on the server's port, and registers the shared error listener. Then the test sets its
 * trust and client-certificate listeners before starting the client or asking for the server
 * version. Errors collect in one static list that startHttps empties, and tearDown stops the
 * server and clears the client certificate info.
 */
package com.sybase.mo;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sybase.persistence.SSOCertManager;

/**
 * HTTPS against the stand-in server serving a self-signed certificate for 127.0.0.1
 * (src/test/resources/https/server.p12), through MessagingClientLib: the certificate challenge
 * listener decides on trust, and a client certificate comes from the HTTPS client certificate
 * listener. The trust manager is installed JVM-wide once; every test sets the listeners it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpsTest
{
    /**
     * Upper bound for each wait on a connection state or on the client stopping.
     */
    private static final long WAIT_MS = 10000;
    /**
     * One password opens both PKCS12 stores, server.p12 and user.p12, and the user key inside.
     */
    private static final char[] PASSWORD = "secret".toCharArray();

    // the HTTPS error listeners cannot be removed: one listener for the whole run
    private static final List<String> s_lstHttpsErrors = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Keeps only the code, as text, so tests can check for values such as 7200 and 7201.
     */
    private static final MessagingClientListeners.HTTPSErrorListener s_oHttpsErrors = new MessagingClientListeners.HTTPSErrorListener()
    {
        public void onHTTPSError(int iCode, String sMessage)
        {
            s_lstHttpsErrors.add("" + iCode);
        }
    };

    // the stand-in takes any client certificate; it only records it
    private static final X509TrustManager ANY_CLIENT = new X509TrustManager()
    {
        // Empty checks accept any chain, so the server's handshake never rejects a client
        // certificate and the test can compare the one it received.
        public void checkClientTrusted(X509Certificate[] aoChain, String sAuthType) { }
        public void checkServerTrusted(X509Certificate[] aoChain, String sAuthType) { }
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    private StandInServer m_oServer;
    private MessagingClientLib m_oLib;
    /**
     * Collects, in order, the subject CN of the first certificate in each chain the trust listener
     * is shown.
     */
    private final List<String> m_lstTrustAsked = Collections.synchronizedList(new ArrayList<String>());

    /**
     * bNeedClientAuth makes the server demand a client certificate during the handshake.
     */
    private void startHttps(boolean bNeedClientAuth) throws Exception
    {
        KeyManagerFactory oKmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Key managers built from server.p12 give the server the certificate it presents for
        // 127.0.0.1.
        oKmf.init(loadStore("/https/server.p12"), PASSWORD);
        // TLS 1.2: a missing client certificate then fails the handshake itself
        SSLContext oContext = SSLContext.getInstance("TLSv1.2");
        oContext.init(oKmf.getKeyManagers(), new TrustManager[] { ANY_CLIENT }, null);

        m_oServer = new StandInServer();
        m_oServer.m_oSslContext = oContext;
        m_oServer.m_bNeedClientAuth = bNeedClientAuth;
        m_oServer.start();
        m_oLib = TestSupport.startLib(m_oServer);
        // The same host, port, company, user and code as before, with the true argument switching
        // the connection to HTTPS.
        m_oLib.setConnectionProperties("127.0.0.1", m_oServer.getPort(), TestSupport.COMPANY, TestSupport.USER, TestSupport.ACT_CODE, true, "/");
        MessagingClientLib.addHTTPSErrorListener(s_oHttpsErrors);
        // Emptied after registering, so each test sees only its own errors.
        s_lstHttpsErrors.clear();
    }

    private static KeyStore loadStore(String sResource) throws Exception
    {
        KeyStore oStore = KeyStore.getInstance("PKCS12");
        InputStream is = HttpsTest.class.getResourceAsStream(sResource);
        try
        {
            // The finally block closes the stream whether or not load succeeds.
            oStore.load(is, PASSWORD);
        }
        finally
        {
            is.close();
        }
        return oStore;
    }

    private void trustServer(final boolean bTrust) throws Exception
    {
        // The listener's boolean decides trust, and it records the CN so tests can check that it
        // was asked.
        MessagingClientLib.setCertificateChallengeListener(new MessagingClientListeners.CertificateChallengeListener()
        {
            public boolean isServerTrusted(SSOCertManager.CertInfo[] aoChain)
            {
                // Index 0 is the server's own certificate, whose CN these tests expect to be
                // 127.0.0.1.
                m_lstTrustAsked.add(aoChain[0].sSubjectCN);
                return bTrust;
            }
        });
    }

    private void sendClientCertificate(final ClientCertificateInfo oInfo) throws Exception
    {
        // Cleared first so client certificate info from earlier does not carry into this test.
        MessagingClientLib.clearClientCertInfo();
        MessagingClientLib.setHTTPSClientCertificateListener(new MessagingClientListeners.HTTPSClientCertificateListener()
        {
            public ClientCertificateInfo getClientCertificate()
            {
                return oInfo;
            }
        });
    }

    @After
    public void tearDown() throws Exception
    {
        // Guarded because the server exists only once startHttps has run.
        if (m_oServer != null)
            TestSupport.stopLib(m_oServer);
        MessagingClientLib.clearClientCertInfo();
    }

    @Test
    public void trustedServerCertificateConnects() throws Exception
    {
        startHttps(false);
        trustServer(true);
        BlockingQueue<eConnectionStatus> qStates = new LinkedBlockingQueue<eConnectionStatus>();
        // Every state is queued so awaitState can wait for CONNECTED.
        m_oLib.addConnectionStateListener((eState, iType, iError, sError) -> qStates.add(eState));

        m_oLib.startClient();
        TestSupport.awaitState(qStates, eConnectionStatus.CONNECTED, WAIT_MS);
        assertEquals("127.0.0.1", m_lstTrustAsked.get(0));
        // A trusted certificate must produce no HTTPS error.
        assertEquals(Collections.emptyList(), s_lstHttpsErrors);
    }

    @Test
    public void refusedServerCertificateIsReportedAndSuspends() throws Exception
    {
        startHttps(false);
        trustServer(false);

        m_oLib.startClient();
        // Refusing trust must leave the client stopped.
        TestSupport.waitFor(() -> m_oLib.getMocaClient().isStopped(), WAIT_MS);
        assertEquals("127.0.0.1", m_lstTrustAsked.get(0));
        // The refusal must reach the error listener as code 7201.
        assertTrue(s_lstHttpsErrors.toString(), s_lstHttpsErrors.contains("7201"));
        // No recorded request headers means no HTTP request got past the handshake.
        assertNull(m_oServer.m_oLastRequestHeaders);
    }

    @Test
    public void clientCertificateIsSentWhenTheServerAsks() throws Exception
    {
        startHttps(true);
        trustServer(true);
        KeyStore oUser = loadStore("/certs/user.p12");
        X509Certificate oCert = (X509Certificate) oUser.getCertificate("user");
        // The listener hands over the certificate and private key from user.p12.
        sendClientCertificate(new ClientCertificateInfo(oCert, (PrivateKey) oUser.getKey("user", PASSWORD)));

        m_oLib.getServerVersion();
        // The first certificate in the server's recorded peer chain is the same one, so it was
        // sent in the handshake.
        assertEquals(oCert, m_oServer.m_aoLastPeerCertificates[0]);
    }

    @Test
    public void missingClientCertificateIsReported() throws Exception
    {
        startHttps(true);
        trustServer(true);
        // A null from the listener means no client certificate is offered.
        sendClientCertificate(null);

        // The server requires a certificate, so the version call fails with 14815, the error
        // listener gets 7200, and no request reaches the server.
        assertEquals(14815, assertThrows(MessagingClientException.class, () -> m_oLib.getServerVersion()).getErrorCode());
        assertTrue(s_lstHttpsErrors.toString(), s_lstHttpsErrors.contains("7200"));
        assertNull(m_oServer.m_oLastRequestHeaders);
    }
}
