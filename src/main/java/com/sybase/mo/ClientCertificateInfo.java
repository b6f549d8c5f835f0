package com.sybase.mo;

import com.sybase.messaging.http.HttpsTrustManager;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Derived from {@link HttpsTrustManager.HttpsClientCertInfo} to include a private key.
 */
public class ClientCertificateInfo extends HttpsTrustManager.HttpsClientCertInfo
{
	/**
	 * Access to client certificate
	 * @return <code>X509Certificate</code>
	 */
	public X509Certificate getCert()
	{
		return X509Certificate;
	}
	
	/**
	 * Access to the private key associated with the client certificate
	 * @return <code>PrivateKey</code>
	 */
	public PrivateKey getKey()
	{
		return PrivateKey;
	}

	/**
	 * ClientCertificateInfo constructor
	 * @param oCert <code>X509Certificate</code> for the client
	 * @param oKey <code>PrivateKey</code> for the client
	 */
	public ClientCertificateInfo(X509Certificate oCert, PrivateKey oKey)
	{
		// The fields are assigned directly and keep the same references that were passed in.
		X509Certificate = oCert;
		PrivateKey = oKey;
	}
}
