package com.sybase.messaging.common;

/**
 * Holds an inclusive-looking minimum and maximum pair; nothing here checks that m_iMin is not
 * above m_iMax.
 */
class PropertyBound
{
	int m_iMin;
	int m_iMax;

	/**
	 * Constructor.
	 *
	 * @param iMin Minimum bound.
	 * @param iMax Maximum bound.
	 */
	PropertyBound(int iMin, int iMax)
	{
		m_iMin = iMin;
		m_iMax = iMax;
	}
}
