/*
 * Maps a method called on a server object to an equivalent JMO method and class, but only when the
 * server version is at least the version recorded for that mapping. A single instance holds a
 * fixed table built in the private constructor. getJmoEquivalentMethod looks up the entry, checks
 * the version and splits the result.
 */
package com.sybase.mo;

import java.util.Hashtable;

public class JmoObjectLookup
{
	private static final JmoObjectLookup instance = new JmoObjectLookup();

	public static JmoObjectLookup getInstance()
	{
		return instance;
	}
	
	/**
	 * Keys are stored in upper case because lookups upper-case their input; values keep their
	 * case, so returned names come back exactly as written here.
	 */
	private JmoObjectLookup()
	{
		// key: METHODNAME@OBJECTNAME, value: methodName@jmo:className@serverVersion
		m_oFunctionMap.put("ADDDEVICEREGISTRATION@MONET:DEVICEMANAGEMENT.DLL:DEVICEMANAGEMENT", "register@jmo:com.sybase.sup.jmo.services.Registration@2.2.0.0");
		m_oFunctionMap.put("DELETEDEVICEREGISTRATION@MONET:DEVICEMANAGEMENT.DLL:DEVICEMANAGEMENT", "delete@jmo:com.sybase.sup.jmo.services.Registration@2.2.0.0");
		m_oFunctionMap.put("EXECUTE@MONET:SUPBRIDGE.DLL:SUPMESSAGECHANNEL","execute@jmo:com.sybase.sup.jmo.services.MessageChannelObject@2.2.2.0");
		m_oFunctionMap.put("EXECUTE2@MONET:SUPBRIDGE.DLL:SUPMESSAGECHANNEL","execute2@jmo:com.sybase.sup.jmo.services.MessageChannelObject@2.2.2.0");

	}
	
	public String[] getJmoEquivalentMethod(String sMethodName, String sObjectName, String sServerVersion)
	{
		String sJmoString = sMethodName + "@" + sObjectName;
		sJmoString = sJmoString.toUpperCase();
		sJmoString = (String) m_oFunctionMap.get(sJmoString);
		if (sJmoString==null) return null;

		// see if the JMO version is supported by the server version
		String sMethodVersion = sJmoString.substring(sJmoString.lastIndexOf('@')+1);
		
		ServerVersionInfo oSVI = ServerVersionInfo.getInstance();
		boolean bIsGreater = false;
		try 
		{
			bIsGreater = oSVI.isServerVersionGreaterOrEqual(sServerVersion, sMethodVersion);
		} 
		catch (Exception e) 
		{
			return null;
		}

		if (!bIsGreater) return null; 
		
		// extract the method name and object name
		// register@jmo:com.sybase.sup.jmo.services.Registration@2.2.0.0

		String [] saParts = new String[2];		

		// method name
		int iIdx = sJmoString.indexOf('@');
		if (iIdx == -1) return null;
		
		saParts[0] = sJmoString.substring(0, iIdx);
		
		// object name
		saParts[1] = sJmoString.substring(iIdx+1, sJmoString.lastIndexOf('@'));
		
		return saParts;
	}
	
	public static final String JMO = "jmo";
	
	private Hashtable m_oFunctionMap = new Hashtable();
};
