/*
 * Holds one property record with plain getters and setters: an integer id, a value object, a
 * display mode, a client-modified flag and a public deleted flag.
 */
package com.sybase.messaging.common.persist;

public class Property {

	private int		m_iID;
	private Object	m_oValue;
	private int		m_iDisplayMode;
	private boolean m_bModifiedByClient;
	public boolean m_bIsDeleted = false;
	
	public Property() {
	}
	
	/**
	 * Copies the id, display mode and client-modified flag. The value is kept only when it is a
	 * Boolean, String or Integer, so any other type, or null, leaves this copy's value null.
	 * m_bIsDeleted keeps its default of false.
	 */
	public Property(Property source) {
		m_iID = source.getID();
		m_iDisplayMode = source.getDisplayMode();
		m_bModifiedByClient = source.getModifiedByClient();
		if (source.getValue() instanceof Boolean)
			m_oValue = new Boolean(((Boolean) source.getValue()).booleanValue());
		else if (source.getValue() instanceof String)
			m_oValue = source.getValue();
		else if (source.getValue() instanceof Integer)
			m_oValue = new Integer(((Integer) source.getValue()).intValue());
	}

	public int getID() { return m_iID; }
	public void setID(int iValue) { m_iID = iValue; }
	public Object getValue() { return m_oValue; }
	public void setValue(Object oVal) { m_oValue = oVal; }
	public int getDisplayMode() { return m_iDisplayMode; }
	public void setDisplayMode(int iValue) { m_iDisplayMode = iValue; }
	public boolean getModifiedByClient() { return m_bModifiedByClient; }
	public void setModifiedByClient(boolean bValue) { m_bModifiedByClient = bValue; }

}
