/*
 * Keeps a single homing cookie string in one process-wide instance, null until setHomingCookie is
 * called. Both accessors synchronize on the instance and log the value at Detailed level.
 */
package com.sybase.messaging.http;

import com.sybase.mo.MocaLog;

public class HomingCookieManager 
{
	public static synchronized HomingCookieManager getInstance()
	{
		return s_oInstance;
	}

	public synchronized void setHomingCookie(String sValue)
	{
		MocaLog.getLog().logMessage(
				"HomingCookieManager.setHomingCookie: " + sValue,
				MocaLog.eMocaLogLevel.Detailed);
		
		m_sHomingCookie = sValue;
	}
	
	public synchronized String getHomingCookie()
	{
		MocaLog.getLog().logMessage(
				"HomingCookieManager.getHomingCookie: " + m_sHomingCookie,
				MocaLog.eMocaLogLevel.Detailed);
		
		return m_sHomingCookie;
	}
	
	private HomingCookieManager()
	{
	}
	
	/**
	 * Created at class load, so getInstance never returns null.
	 */
	private static HomingCookieManager s_oInstance = new HomingCookieManager();
	private String	m_sHomingCookie		= null;
}
