package com.sybase.mo;

/**
 * Byte counts of one server request and its response, passed to the request listener.
 */
public class RequestInfo
{
	/**
	 * These are plain public fields, set and read directly. Both start at 0.
	 */
	public long RequestByteCount;
	public long ResponseByteCount;
}
