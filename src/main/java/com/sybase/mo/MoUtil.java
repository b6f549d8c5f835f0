package com.sybase.mo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * MoUtil holds small static helpers: bit flags, reading a text file and splitting a string.
 */
public final class MoUtil
{
	private MoUtil()
	{
	}

	/**
	 * Tests bit iBit of the flag buffer ab; bit 0 is the lowest bit of ab[0].
	 */
	public static boolean IsBitSet(byte[] ab, int iBit)
	{
		// iBit >> 3 picks the byte and iBit & 7 the bit within it. Example: bit 10 is ab[1] &
		// 0x04. ab must be at least iBit / 8 + 1 bytes long.
		return (ab[iBit >> 3] & (1 << (iBit & 7))) != 0;
	}

	/**
	 * Sets (bSet true) or clears bit iBit of the flag buffer ab, in the order IsBitSet reads.
	 */
	public static void SetBit(byte[] ab, int iBit, boolean bSet)
	{
		if (bSet)
			ab[iBit >> 3] |= (byte)(1 << (iBit & 7));
		else
			ab[iBit >> 3] &= (byte)~(1 << (iBit & 7));
	}

	/**
	 * Reads the whole file at sPath as UTF-8 text.
	 */
	public static String readTextFile(String sPath) throws IOException
	{
		return new String(readAndClose(new FileInputStream(sPath)), "UTF-8");
	}

	/**
	 * Reads oIn to its end and closes it.
	 */
	public static byte[] readAndClose(InputStream oIn) throws IOException
	{
		try
		{
			ByteArrayOutputStream oOut = new ByteArrayOutputStream();
			byte[] abBuf = new byte[4096];
			int iRead;
			while ((iRead = oIn.read(abBuf)) != -1)
				oOut.write(abBuf, 0, iRead);
			return oOut.toByteArray();
		}
		finally
		{
			// The stream is closed even when a read throws.
			oIn.close();
		}
	}

	/**
	 * Splits s at each occurrence of the literal string sDelimiter. Empty parts and whitespace are
	 * kept; s without the delimiter gives a one-element array.
	 */
	public static String[] split(String s, String sDelimiter)
	{
		Vector<String> oParts = new Vector<String>();
		int iStart = 0;
		int iIndex;
		// sDelimiter must be non-empty, or iStart never advances.
		while ((iIndex = s.indexOf(sDelimiter, iStart)) != -1)
		{
			oParts.addElement(s.substring(iStart, iIndex));
			iStart = iIndex + sDelimiter.length();
		}
		// The text after the last delimiter is always added, so "a,b," gives "a", "b" and "".
		oParts.addElement(s.substring(iStart));
		String[] asParts = new String[oParts.size()];
		oParts.copyInto(asParts);
		return asParts;
	}
}
