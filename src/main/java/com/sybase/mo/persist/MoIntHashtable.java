package com.sybase.mo.persist;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * MoIntHashtable is a table of objects keyed by int, a thin wrapper around a Hashtable.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MoIntHashtable
{
	// Hashtable is synchronized and refuses null values, so put() with a null value throws
	// NullPointerException.
	private Hashtable m_oTable = new Hashtable();

	public MoIntHashtable()
	{
	}

	/**
	 * Stores oValue under iKey and returns the value stored there before, or null.
	 */
	public Object put(int iKey, Object oValue)
	{
		// Boxed with Integer.valueOf, so equal ints always hit the same entry.
		return m_oTable.put(Integer.valueOf(iKey), oValue);
	}

	/**
	 * Returns the value stored under iKey, or null if there is none.
	 */
	public Object get(int iKey)
	{
		return m_oTable.get(Integer.valueOf(iKey));
	}

	public boolean containsKey(int iKey)
	{
		return m_oTable.containsKey(Integer.valueOf(iKey));
	}

	public int size()
	{
		return m_oTable.size();
	}

	/**
	 * Fills aKeys with the keys in table order; aKeys must hold at least size() entries.
	 */
	public void keysToArray(int[] aKeys)
	{
		int i = 0;
		for (Enumeration e = m_oTable.keys(); e.hasMoreElements(); )
		{
			// Keys come in Hashtable order, not sorted; an array shorter than size() throws
			// ArrayIndexOutOfBoundsException.
			aKeys[i++] = ((Integer)e.nextElement()).intValue();
		}
	}
}
