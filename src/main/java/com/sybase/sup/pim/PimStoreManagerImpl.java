/*
 * Creates one PimContactListImpl at construction, which connects to the contacts manager and can
 * throw PimRuntimeException.
 */
package com.sybase.sup.pim;

@SuppressWarnings("unused")
public class PimStoreManagerImpl implements PimStoreManager {
	protected PimContactListImpl m_oContacts = new PimContactListImpl();

	public PimContactList getContactList() {
		return m_oContacts;
	}
	
	/**
	 * Returns null; no event list is supplied here.
	 */
	public PimEventList getEventList() {
		return null;
	}
	
	/**
	 * Deletes every stored contact through the contact list.
	 */
	public void clearAll() {
		m_oContacts.clearAll();
	}
}
