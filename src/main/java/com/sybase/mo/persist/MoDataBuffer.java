package com.sybase.mo.persist;

/**
 * MoDataBuffer holds streamed param data: a backing array and the count of valid bytes in it.
 * The array is kept as given (not trimmed), so only the first getSize() bytes are data.
 */
public class MoDataBuffer
{
	private byte[] m_abArray;
	private int m_iSize;

	/**
	 * Keeps the given array without copying it; iSize is not checked against its length.
	 */
	public MoDataBuffer(byte[] abArray, int iSize)
	{
		m_abArray = abArray;
		m_iSize = iSize;
	}

	public byte[] getArray()
	{
		return m_abArray;
	}

	public int getSize()
	{
		return m_iSize;
	}
}
