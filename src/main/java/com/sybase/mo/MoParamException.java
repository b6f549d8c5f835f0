/*
 * A MoException that carries an error code; MoParamList throws it for lookup and naming failures.
 */
package com.sybase.mo;

/**
 * MoParamException extends MoException
 */
public class MoParamException extends MoException
{	
	private static final long serialVersionUID = -6783645758540656939L;
	
	public MoParamException( int errorCode )
	{
		super( errorCode );
	}
}
