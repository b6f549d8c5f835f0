/*
 * Declares the event store operations, the same ones the contact list offers: saving, removing,
 * key lookups, filtered and paged listing, and listener registration.
 */
package com.sybase.sup.pim;

import java.util.Vector;

@SuppressWarnings("unused")
public interface PimEventList {
	public void save(PimEvent theItem);
	public void remove(PimEvent theItem);
	public PimEvent findByLocalKey(String key);
	public PimEvent findBySurrogateKey(String key);
	public Vector findByExample(PimEvent theItem);
	public Vector findByExample(PimEvent theItem, int offset, int limit);
	public Vector findAll();
	public Vector findAll(int offset, int limit);
	public void registerChangeListener(PimChangeListener theListener);
}
