package com.sybase.mo;

/**
 * MoException is used for transferring error information.
 * 
 *  Native Error is an optional mirroring of native error codes used to 
 *  provide persistent information on errors; if no native error code is available
 *  then native error will be zero.
 *
 *  
 */
public class MoException extends Exception {

	private static final long serialVersionUID = 1871609047917150637L;

	private int m_iErrCode;
	private int m_iNativeErrorCode; 
	private String m_sDetails;

    /**
     * Constructs a new MoException based on the provided error code
     * 
     * @param errorCode
     *        the requested MOCA error code
     */
	public MoException(int errorCode) {
		// An empty message is passed so getMessage() returns "" rather than null.
		super("");
		m_iErrCode = errorCode;
		m_iNativeErrorCode = 0;
		// Details start empty, never null, unless the four-argument constructor passes null.
		m_sDetails = "";
    }
    
    /**
     * Constructs a new MoException based on the provided error code, native error code and 
     * message.  
     * 
     * @param errorCode
     *        the requested MOCA error code
     * @param nativeErrorCode
     *        the requested MOCA native error code
     * @param message
     *        the requested MOCA message
     */
	public MoException(int errorCode, int nativeErrorCode, String message) {
		super(message);
		m_iErrCode = errorCode;
		m_iNativeErrorCode = nativeErrorCode;
		m_sDetails = "";
    }

    /**
     * Constructs a new MoException based on the provided error code, native error code,
     * message and details.  
     * 
     * @param errorCode
     *        the requested MOCA error code
     * @param nativeErrorCode
     *        the requested MOCA native error code
     * @param message
     *        the requested MOCA message
     * @param details
     *        the requested MOCA details
     */
	public MoException(int errorCode, int nativeErrorCode, String message, String details) {
		super(message);
		m_iErrCode = errorCode;
		m_iNativeErrorCode = nativeErrorCode;
		m_sDetails = details;
    }
    
    /**
     * Returns MoException error code
     *
     * @return MoException error code.
     */
    public int getErrorCode() {
		return m_iErrCode;
    }
    
    
    /**
     * Returns MoException native error code
     *
     * @return MoException native error code.
     */
    public int getNativeErrorCode() {
		return m_iNativeErrorCode;
    }

    /**
     * Returns MoException details
     *
     * @return MoException details.
     */
    public String getDetail() {
		return m_sDetails;
    }
    
    /**
     * Returns the exception in a string format containing the error code, message, and details.
     * 
     * @return error string
     */
    public String toString() {
        String sMsg = "Error: " + m_iErrCode;
        // Native code 0 means no native error is available, so that part is left out of the
        // string.
        if (m_iNativeErrorCode != 0)
            sMsg += " Native Error: " + m_iNativeErrorCode;
        // For example: Error: 7132 Message: 'x' Detail: ''.
        sMsg += " Message: '" + getMessage() + "'";
        sMsg += " Detail: '" + m_sDetails + "'";
        return sMsg;
    }
}
