/*
 * Sets up one process-wide TLS configuration for HttpsURLConnection, in which a single instance
 * serves as both trust manager and client key manager. init() builds that instance, wraps the
 * previous default hostname verifier and installs a TLS socket factory; the listener setters take
 * effect only after init(). Server chains go first to the platform's default trust manager. If it
 * rejects them, an application TrustManagerListener may still accept them; otherwise the library
 * is told and the connection is suspended. Client certificates come from an application
 * ClientCertificateListener and are cached in the static s_oLastClientCertInfo until
 * clearClientCertInfo() empties it.
 */
package com.sybase.messaging.http;

import com.sybase.mo.MessagingClientLib;
import com.sybase.mo.MocaLog;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class HttpsTrustManager implements javax.net.ssl.X509TrustManager, X509KeyManager {
    
    /**
     * Consulted only after the default trust manager has rejected the chain; returning true lets
     * the handshake continue.
     */
    public interface TrustManagerListener {
        public boolean checkServerTrusted(X509Certificate[] chain);
    }
    
    /**
     * sHint is the alias built by selectClientAlias, for example "CN=A|CN=B|", or "Unknown" when
     * the server named no issuers.
     */
    public interface ClientCertificateListener {
        public HttpsClientCertInfo getClientCertificate(String sHint);
    }
    
    // Delegates host name checks to the verifier that was the default before init().
    private static class HttpsHostnameVerifier implements HostnameVerifier {
        
        private final HostnameVerifier m_oDefaultVerifier;
        
        HttpsHostnameVerifier(HostnameVerifier oDefaultVerifier) {
            m_oDefaultVerifier = oDefaultVerifier;
        }
        
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // With no previous default verifier, every host is rejected.
            return null != m_oDefaultVerifier && m_oDefaultVerifier.verify(hostname, session);
        }
        
    }
	
    /**
     * Both fields are read directly by getClientX509Certificate and getClientPrivateKey and may be
     * null.
     */
    public static class HttpsClientCertInfo {
        protected X509Certificate X509Certificate;
        protected PrivateKey PrivateKey;
    }
	
	/**
	 * Shared across instances; while it is null, the next chooseClientAlias asks the application
	 * listener again.
	 */
	public static HttpsClientCertInfo s_oLastClientCertInfo = null;
	/**
	 * Held while reading or clearing s_oLastClientCertInfo.
	 */
	public static Object s_oClientCertLock = new Object();
	private X509KeyManager m_oDefaultKeyManager;	
	private static ClientCertificateListener s_oAppClientCertListener = null;
	private X509TrustManager m_oDefaultTrustManager;

    public HttpsTrustManager() throws GeneralSecurityException {
        
    	// Find a default X509TrustManager.
        TrustManagerFactory oTMF = 
        		TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        oTMF.init((KeyStore)null);
        
        this.m_oDefaultTrustManager = null;
        // If several X509TrustManagers are returned, the last one wins because each match
        // overwrites the field.
        for (TrustManager oTM : oTMF.getTrustManagers()) {
        	if (oTM instanceof X509TrustManager) {
        		this.m_oDefaultTrustManager = (X509TrustManager)oTM;
        	}
        }
        if (null == this.m_oDefaultTrustManager)
        	throw new GeneralSecurityException("No default trust manager found");
        
        // Find a default X509KeyManager.
    	KeyManagerFactory oKMF =
    			KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    	this.m_oDefaultKeyManager = null;
    	// Initialised with no key store and no password; this manager only answers the server-side
    	// and getClientAliases delegations.
    	oKMF.init(null,  null);
    	for (KeyManager oKM : oKMF.getKeyManagers()) {
    		if (oKM instanceof X509KeyManager) {
    			this.m_oDefaultKeyManager = (X509KeyManager) oKM;
    		}
    	}
    	if (null == this.m_oDefaultKeyManager)
    		throw new GeneralSecurityException("No default key manager found");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] aoChain, String sAuthType) throws CertificateException {

        System.out.println("checkClientTrusted: " + sAuthType);
        
        // Use the default implementation.
        try
        {
        	// The exception propagates unchanged, so client trust is exactly the default manager's
        	// decision.
        	m_oDefaultTrustManager.checkClientTrusted(aoChain,sAuthType);
        }
        catch(CertificateException x)
        {
        	throw x;
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String sAuthType) 
    		throws CertificateException {

        System.out.println("checkServerTrusted: " + sAuthType);
        
        // Use the default implementation, but look for exceptions so we know
        // if the certificate may be invalid. However, we still allow the
        // application to trust the cert if they wish.
        try
        {
        	m_oDefaultTrustManager.checkServerTrusted(chain,sAuthType);
        }
        catch(CertificateException x)
        {
        	// A missing listener or a false answer both count as rejection; only a true answer
        	// swallows the exception and accepts the chain.
        	if(null == s_oAppListener
        			|| !s_oAppListener.checkServerTrusted(chain))
        	{
	        	// let the user know
	        	MessagingClientLib.getInstance().OnServerCertificateError();
	        	
	        	// Bring the client down
	        	Thread oCancelThread = new Thread() {
	        		@Override
	        		public void run() {
					    try {
					        MessagingClientLib.getInstance().suspendConnection();
					    }
					    catch(Error x) {
					        MocaLog.getLog().logMessage(
					            "Failed to suspend MOCA client after cert rejection: " + x.getMessage(), 
					            MocaLog.eMocaLogLevel.Normal);
					    } 
					    catch(Exception x) {
					        MocaLog.getLog().logMessage(
					            "Failed to suspend MOCA client after cert rejection: " + x.getMessage(), 
					            MocaLog.eMocaLogLevel.Normal);
					    }	        			
	        		}
	        	};
	        	oCancelThread.start();    
	        	
	        	// Throw out the certificate error
	        	throw x;
        	}
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Advertised issuers come only from the default trust store and are not widened by the
        // application listener.
        return this.m_oDefaultTrustManager.getAcceptedIssuers();
    }

    /* ********************** X509KeyManager BEGIN ************************** */
    
	@Override
	public String chooseClientAlias(String[] as_keyType, Principal[] issuers,
			Socket socket) {
		// The alias is always computed, but the listener sees it only when the cache is empty.
		String sAlias = selectClientAlias(as_keyType, issuers, socket);
		
		// If the client certificate is not in use (the listener has not been called)
		// then call the listener now.
		if (null == s_oLastClientCertInfo) {
			callAppClientCertificateListener(sAlias);
		}
		
		// If we don't have a certificate, return null alias
		if (null == s_oLastClientCertInfo)
			return null;
		
		return sAlias;
	}

	private String selectClientAlias(String[] as_keyType, Principal[] issuers,
			Socket socket) {
		// Null issuers gives "Unknown"; an empty array gives an empty string.
		if (null == issuers)
			return "Unknown";
		
		String sAlias = "";
		for (int i =0; i < issuers.length; i++) {
		    // Non-X500 principals are skipped. Each X500 name is followed by "|", so "CN=A" and
		    // "CN=B" give "CN=A|CN=B|".
		    if (issuers[i] instanceof X500Principal) {
		        X500Principal oPrince = (X500Principal) issuers[i];
		        String sName = oPrince.getName();
		        sAlias += sName + "|";
		    }
		}
		
		return sAlias;
	}

	@Override
	public String chooseServerAlias(String as_keyType, Principal[] issuers,
			Socket socket) {
		// Server-side selection is left entirely to the default key manager.
		return this.m_oDefaultKeyManager.chooseServerAlias(as_keyType, issuers,
				socket);
	}

	@Override
	public X509Certificate[] getCertificateChain(String as_alias) {
    	try {
    		// The alias is not used to look anything up; whatever certificate is cached is
    		// returned.
    		X509Certificate oClientCert = getClientX509Certificate(as_alias);
    		if (null == oClientCert) {
    			return null;
    		}
    		// The chain holds only the leaf certificate supplied by the listener, with no
    		// intermediates.
    		return new X509Certificate[] { oClientCert };
    	}
    	catch (Exception x) {
    		// Any failure is logged at the most verbose level, and null is returned so no chain is
    		// offered.
    		MocaLog.getLog().logMessage("ClientCertificates: Exception thrown retrieving client certificate:" + x , MocaLog.eMocaLogLevel.Everything);
    	}
        return null;
	}

	@Override
	public String[] getClientAliases(String as_keyType, Principal[] issuers) {
		// Client aliases come from the default key manager, not from the listener-supplied
		// certificate.
		return this.m_oDefaultKeyManager.getClientAliases(as_keyType, issuers);
	}

	@Override
	public PrivateKey getPrivateKey(String as_alias) {
    	try {
    		// Returns the key cached with the certificate, so the two always come from the same
    		// listener answer.
    		return getClientPrivateKey(as_alias);
    	}
    	catch (Exception x) {
    		MocaLog.getLog().logMessage("ClientCertificates: Exception thrown retrieving client certificate:" + x , MocaLog.eMocaLogLevel.Everything);
    	}
		return null;
	}

	@Override
	public String[] getServerAliases(String as_keyType, Principal[] issuers) {
		return this.m_oDefaultKeyManager.getServerAliases(as_keyType, issuers);
	}
	
	/* ********************** X509KeyManager END   ************************** */
	
    private static boolean s_bInited = false;
    private static HttpsTrustManager s_oInstance = null;
    private static TrustManagerListener s_oAppListener = null;
        
    /**
     * The method is synchronized and guarded by s_bInited, so only the first successful call
     * installs anything; later calls do nothing.
     */
    public static synchronized void init() throws GeneralSecurityException {
        if (!s_bInited){
            // Wrapping the current default keeps any verifier installed earlier in effect.
            HttpsURLConnection.setDefaultHostnameVerifier(
            		new HttpsHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()));
            
            SSLContext oSSLContext = SSLContext.getInstance("TLS");
            s_oInstance = new HttpsTrustManager();
            // The same object fills both roles, so client and server checks share its delegates
            // and static state.
            oSSLContext.init(new X509KeyManager[]{s_oInstance}, 
            				 new X509TrustManager[]{s_oInstance}, 
            				 new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(oSSLContext.getSocketFactory());

            s_bInited = true;
        }
    }
    
    public static synchronized void setTrustManagerListener(TrustManagerListener oListener)
    {
    	// Calls made before init() are silently dropped; passing null after init() removes the
    	// listener.
    	if (s_bInited) {
    		s_oAppListener = oListener;
    	}
    }
    
    public static synchronized void setClientCertificateListener(ClientCertificateListener oListener) {
    	// Calls made before init() are silently dropped.
    	if (s_bInited) {
    		s_oAppClientCertListener = oListener;
    	}
    }
   
	private void callAppClientCertificateListener(String sAlias) {
		// The cache is cleared first, so an absent, throwing or null-returning listener all leave
		// no certificate to send.
		s_oLastClientCertInfo = null;
    	// If we have a listener, get the certificate
	    if (null != s_oAppClientCertListener) {
	    	MocaLog.getLog().logMessage("ClientCertificates: Calling application callback." , MocaLog.eMocaLogLevel.Everything);
	    	try {
		    	s_oLastClientCertInfo = s_oAppClientCertListener.getClientCertificate(sAlias);
	    	}
	    	catch (Throwable x) {
	    		MocaLog.getLog().logMessage("ClientCertificates: Application callback threw unexpected exception: " + x, MocaLog.eMocaLogLevel.Normal);
	    		// Returning early leaves the cache null, and chooseClientAlias then returns a null
	    		// alias.
	    		return;
	    	}
	    	MocaLog.getLog().logMessage("ClientCertificates: Done application callback." , MocaLog.eMocaLogLevel.Everything);
	    	if (null == s_oLastClientCertInfo) {
	    		MocaLog.getLog().logMessage("ClientCertificates: Application callback return null." , MocaLog.eMocaLogLevel.Everything);
	    	}
	    }	
	}
	
    private X509Certificate getClientX509Certificate(String sAlias) {
    	// Return the cached certificate obtained from the application listener.
    	synchronized (s_oClientCertLock) {    		
    		// An empty cache yields null, which getCertificateChain passes on as "no chain".
    		if (null == s_oLastClientCertInfo) {
    			return null;
    		}
    		return s_oLastClientCertInfo.X509Certificate;
    	}
    }

    private PrivateKey getClientPrivateKey(String sAlias) {
    	synchronized (s_oClientCertLock) {    		
    		if (null == s_oLastClientCertInfo) {
    			return null;
    		}
    		return s_oLastClientCertInfo.PrivateKey;
    	}
    }

	/**
	 * Call this to make the next handshake ask the application listener for a certificate again.
	 */
	public static void clearClientCertInfo() {
		synchronized (s_oClientCertLock) {
			s_oLastClientCertInfo = null;
		}
	}
}
