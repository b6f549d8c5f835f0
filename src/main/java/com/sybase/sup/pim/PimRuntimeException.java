/*
 * Unchecked exception that the contact list uses to wrap contacts-manager failures, so callers do
 * not have to declare them.
 */
package com.sybase.sup.pim;

@SuppressWarnings("unused")
public class PimRuntimeException extends RuntimeException {
	
	public PimRuntimeException() {
		super();
	}

	public PimRuntimeException(String message) {
		super(message);
	}

	public PimRuntimeException(String message, Throwable cause){
		super(message, cause);
	}

	public PimRuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * Fixed serialization id for this class.
	 */
	private static final long serialVersionUID = 4426126135106750353L;
}
