package com.sybase.persistence;

/**
 * This class defines the certificate management exception that can occur
 * while working acquiring a certificate from any source.
 * @see SSOCertManager
 * @see SSOCertManager.CertBlobInfo
 * @see SSOCertManager.CertInfo
 */
public class SSOCertManagerException extends Exception
{
    /**
     * Unknown Error occurred attempting to use certificate
     */
    public static final int    UNKNOWN                         =    0;
    /**
     * Error reading certificate or cryptographic operation on certificate
     */
    public static final int    CRYPT_ERROR                     =    1;
    /**
     * Certificate not found at the specified location
     */
    public static final int    DOES_NOT_EXIST                  =    2;
    /**
     * Password provided for accessing the certificate is invalid
     */
    public static final int INVALID_PASSWORD = 3;

    /**
     * Error reading the certificate or its data
     */
    public static final int IO_READ = 4;

    /**
     * Error writing the certificate or its data
     */
    public static final int IO_WRITE = 5;

    /**
     * Operation is not currently supported
     */
    public static final int NOT_SUPPORTED = 6;

    /**
     * Algorithm used in the certificate/blob is not supported
     */
    public static final int UNKNOWN_ALGORITHM = 7;

    /**
     * Invalid arguments specified in the method
     */
    public static final int INVALID_ARGS = 8;

    /**
     * Afaria is not installed/accessible on this device.
     */
    public static final int AFARIA_NOT_INSTALLED = 14900;

    /**
     * Afaria option is set, however Afaria server is not available
     */
    public static final int AFARIA_SERVER_NOT_AVAILABLE = 14901;

    /**
     * A problem occurred while retrieving certificate information using Afaria.
     */
    public static final int AFARIA_DATA_NOT_AVAILABLE = 14902;

    /**
     * Constructs a new instance of SSOCertManagerException using
     * the message and code values from parameters
     * @param sMessage message description
     * @param iErrorCode value specifying the error code
     * */
    public SSOCertManagerException(String sMessage, int iErrorCode)
    {
        super( sMessage );
        // The code is fixed at construction, because setErrorCode is private.
        setErrorCode(iErrorCode);
    }

    /**
     * @return The code associated with this exception
     */
    public int getErrorCode()
    {
        // Returns whatever value the thrower passed, since the constructor does not check it
        // against the constants above.
        return m_iErrorCode;
    }

    private void setErrorCode(int iCode)
    {
        m_iErrorCode = iCode;
    }

    /**
     * This UNKNOWN default is always overwritten by the constructor.
     */
    private int m_iErrorCode = UNKNOWN;
    /**
     * Keeps the serialized form stable. Changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 835981951779612888L;
}
