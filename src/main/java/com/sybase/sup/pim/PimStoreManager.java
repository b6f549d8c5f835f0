/*
 * Gives access to the contact list and the event list.
 */
package com.sybase.sup.pim;

@SuppressWarnings("unused")
public interface PimStoreManager {
	public PimContactList getContactList();
	public PimEventList getEventList();
}
