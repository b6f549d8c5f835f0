/*
 * Declares the contact store operations: saving, removing, lookup by local or surrogate key,
 * filtered and paged listing, and change-listener registration.
 */
package com.sybase.sup.pim;

import java.util.Vector;

@SuppressWarnings("unused")
public interface PimContactList {
	public void save(PimContact theItem);
	public void remove(PimContact theItem);
	public PimContact findByLocalKey(String key);
	public PimContact findBySurrogateKey(String key);
	public Vector findByExample(PimContact theItem);
	public Vector findByExample(PimContact theItem, int offset, int limit);
	public Vector findAll();
	public Vector findAll(int offset, int limit);
	public void registerChangeListener(PimChangeListener theListener);
}
