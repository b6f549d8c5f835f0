package com.sybase.mo;

/**
 * MessagingClientException is the checked error type of the MessagingClientLib API.
 * It carries an error code with its message; an MoException is wrapped keeping its code.
 */
public class MessagingClientException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int m_iErrorCode;

	/**
	 * @param iErrorCode the error code
	 * @param sMessage   the error message
	 */
	public MessagingClientException(int iErrorCode, String sMessage)
	{
		super(sMessage);
		m_iErrorCode = iErrorCode;
	}

	/**
	 * Wraps an MoException, keeping its error code; the message is the MoException's text.
	 * @param oException the MoException to wrap
	 */
	public MessagingClientException(MoException oException)
	{
		// The MoException is kept as the cause, so its stack trace survives. getErrorCode()
		// returns the wrapped exception's code.
		super(oException.toString(), oException);
		m_iErrorCode = oException.getErrorCode();
	}

	/**
	 * @return the error code
	 */
	public int getErrorCode()
	{
		return m_iErrorCode;
	}
}
