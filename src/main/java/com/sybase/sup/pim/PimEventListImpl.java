/*
 * Implements the event list with no storage behind it. Lookups return null, and every listing
 * returns a new empty Vector, so callers can still iterate over the results safely.
 */
package com.sybase.sup.pim;

import java.util.Vector;

@SuppressWarnings("unused")
public class PimEventListImpl implements PimEventList
{

	// Event storage is not implemented; these methods do nothing
	// and return empty results.
	public void save(PimEvent theEvent) {
	}


	public void remove(PimEvent theEvent) {
	}


	public PimEvent findByLocalKey(String key) {
		return null;
	}


	public PimEvent findBySurrogateKey(String key) {
		return null;
	}


	public Vector<PimEvent> findByExample(PimEvent theEvent) {
		return new Vector<PimEvent>();
	}


	public Vector<PimEvent> findByExample(PimEvent theEvent, int offset, int limit) {
		return new Vector<PimEvent>();
	}


	public Vector<PimEvent> findAll() {
		return new Vector<PimEvent>();
	}


	public Vector<PimEvent> findAll(int offset, int limit) {
		return new Vector<PimEvent>();
	}


	public void registerChangeListener(PimChangeListener theListener) {
	}

	/**
	 * Returns this same instance unchanged.
	 */
	public PimEventListImpl finishInit() {
		return this;
	}

}
