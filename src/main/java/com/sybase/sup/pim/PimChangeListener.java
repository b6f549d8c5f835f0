package com.sybase.sup.pim;

/** PimChangeListener Interface
 *
 * These methods will be called when items are updated or deleted.
 */
@SuppressWarnings("unused")
public interface PimChangeListener {
	
	/** onUpdate
	 * Receives both the "localKey" and the "surrogateKey" of the changed item.
	 */
	public void onUpdate(String localKey, String surrogateKey);
	
	// Receives the "surrogateKey" of the deleted item.
	public void onDelete(String surrogateKey);
}
