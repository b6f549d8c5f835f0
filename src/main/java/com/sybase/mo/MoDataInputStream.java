package com.sybase.mo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * MoDataInputStream class reads data from a stream; the byte-exact inverse of MoDataOutputStream.
 * A short read is a MoException (7007), never a partial value.
 */
class MoDataInputStream {

    /**
     * Constructor.
	 *
     */
    public MoDataInputStream(InputStream isIn, byte byteUnicodeByteOrder, boolean bUseNullTerminatedStrings) {
		// A byte order of 1 means readString takes the high byte first. Any other value means the
		// low byte first.
		m_isIn = isIn;
		m_byteUnicodeByteOrder = byteUnicodeByteOrder;
        m_bUseNullTerminatedStrings = bUseNullTerminatedStrings;
    }

	/**
	 * Closes the wrapped stream.
	 */
	public void close() throws MoException {
		try {
			m_isIn.close();
		}
		catch (IOException x) {
			throw new MoException(7132, 0, x.getMessage());
		}
	}

    /**
     * Reads one unsigned byte (0..255) as an int; the end of the stream is error 7007.
     */
	private int readUnsigned() throws MoException {
		int iByte;
		try {
			// read() returns -1 at end of stream, which becomes 7007 below. An IOException becomes
			// 7132.
			iByte = m_isIn.read();
		}
		catch (IOException x) {
			throw new MoException(7132, 0, x.getMessage());
		}
		if (iByte < 0)
			throw new MoException(7007);
		return iByte;
	}

    /**
     * Reads a signed byte, the inverse of writeByte.
     */
	public byte readByte() throws MoException {
		// The cast keeps the low 8 bits, so 0xFF reads as -1.
		return (byte)readUnsigned();
	}

    /**
     * Reads an unsigned byte, 0..255.
     */
	public short readUnsignedByte() throws MoException {
		return (short)readUnsigned();
	}

	/**
     * Fills the whole array from the stream.
     */
	public void readBytes(byte[] abyteVal) throws MoException {
		readBytes(abyteVal, 0, abyteVal.length);
	}

	/**
     * Reads exactly iLength bytes into the array at iOffset, looping over short reads.
     */
	public void readBytes(byte[] abyteVal, int iOffset, int iLength) throws MoException {
		try {
			while (iLength > 0) {
				// read may return fewer bytes than asked for, hence the loop. Reaching the end
				// early throws 7007 and leaves the array partly filled.
				int iRead = m_isIn.read(abyteVal, iOffset, iLength);
				if (iRead < 0)
					throw new MoException(7007);
				iOffset += iRead;
				iLength -= iRead;
			}
		}
    	catch (IOException x) {
    		throw new MoException(7132, 0, x.getMessage());
    	}
	}

    /**
     * Reads a big-endian 2 byte integer.
     */
	public short readShort() throws MoException {
		int b0 = readUnsigned();
		// b0 is read into a variable first so that it is the high byte. For example, bytes FF FE
		// give (short)0xFFFE = -2.
		return (short)((b0 << 8) | readUnsigned());
	}

    /**
     * Reads a big-endian 2 byte unsigned integer, 0..65535.
     */
	public int readUnsignedShort() throws MoException {
		int b0 = readUnsigned();
		return (b0 << 8) | readUnsigned();
	}

    /**
     * Reads a big-endian 4 byte integer.
     */
	public int readInt() throws MoException {
		int iNum = 0;
		for (int i=0; i<4; i++) {
			// For example, bytes 00 00 01 02 give 258. Bytes FF FF FF FF overflow into the sign
			// bit and give -1.
			iNum = (iNum << 8) | readUnsigned();
		}
		return iNum;
	}

    /**
     * Reads a big-endian 8 byte long.
     */
	public long readLong() throws MoException {
		long lNum = 0;
		for (int i=0; i<8; i++) {
			// Each byte is 0..255, so OR-ing it into the long adds no sign bits.
			lNum = (lNum << 8) | readUnsigned();
		}
		return lNum;
	}

    /**
     * Reads a big-endian 4 byte unsigned integer, 0..0xFFFFFFFF.
     */
	public long readUnsignedInt() throws MoException {
		// The mask drops sign extension, so FF FF FF FF reads as 4294967295 rather than -1.
		return readInt() & 0xFFFFFFFFL;
	}

    /**
     * Reads a boolean byte; any non-zero value is true.
     */
    public boolean readBoolean() throws MoException {
		return readUnsigned() != 0;
    }

    /**
     * Reads a String of iChars characters in the member byte order and null feature.
     */
	public String readString(int iChars) throws MoException {
		return readString(iChars, m_byteUnicodeByteOrder, m_bUseNullTerminatedStrings);
	}

    /**
     * Reads a String of iChars characters (2 bytes each) in the given byte order; with
     * bUseNullTerminatedStrings a 2-byte terminator follows and is dropped.
     */
	public String readString(int iChars, byte byteUnicodeByteOrder, boolean bUseNullTerminatedStrings) throws MoException {
		// A negative iChars throws NegativeArraySizeException here. Callers check for a negative
		// length before calling.
		byte[] abBytes = new byte[2 * iChars];
		readBytes(abBytes);
		char[] acChars = new char[iChars];
		for (int i=0; i<iChars; i++) {
			int b0 = abBytes[2*i] & 0xFF;
			int b1 = abBytes[2*i+1] & 0xFF;
			// For example, bytes 00 41 give 'A' with order 1, and U+4100 with any other order.
			if (byteUnicodeByteOrder == 1)
				acChars[i] = (char)((b0 << 8) | b1);
			else
				acChars[i] = (char)((b1 << 8) | b0);
		}
		if (bUseNullTerminatedStrings)
			readBytes(new byte[2]);
		return new String(acChars);
	}

    /**
     * Reads a packed date: year in 16 bits, then month (1..12), day, hour, minute and second in 8
     * bits each, and the low 8 bits of the milliseconds. The result is in the default time zone.
     */
	public Calendar readDateTime() throws MoException {
		long lDateTime = readLong();
		Calendar oCalendar = Calendar.getInstance();
		// clear() removes the current time, so every field not set below stays zero.
		oCalendar.clear();
		// Calendar months start at 0, so the month is reduced by one; a packed month of 3 gives
		// Calendar.MARCH.
		oCalendar.set(
			(int)((lDateTime >>> 48) & 0xFFFF),
			(int)((lDateTime >>> 40) & 0xFF) - 1,
			(int)((lDateTime >>> 32) & 0xFF),
			(int)((lDateTime >>> 24) & 0xFF),
			(int)((lDateTime >>> 16) & 0xFF),
			(int)((lDateTime >>> 8) & 0xFF));
		// Only 0..255 ms can be carried.
		oCalendar.set(Calendar.MILLISECOND, (int)(lDateTime & 0xFF));
		return oCalendar;
	}

	// reads a value of the given type, the inverse of MoDataOutputStream.writeObject
	public Object readObject(MoObject oParentMoObj, int iDataType) throws MoException {
		switch (iDataType) {
			case MoDataTypes.DT_SHORT:
				return Short.valueOf(readShort());
			case MoDataTypes.DT_BYTE:
				return Byte.valueOf(readByte());
			case MoDataTypes.DT_INT:
				return Integer.valueOf(readInt());
			case MoDataTypes.DT_UNSIGNED_INT:
				return Long.valueOf(readUnsignedInt());
			case MoDataTypes.DT_STRING:
			case MoDataTypes.DT_D2S_FRAGMENTED_BINARY:
				return readLengthPrefixedString();
			case MoDataTypes.DT_BINARY:
			{
				// Four-byte big-endian length, then the raw bytes.
				int iLength = readInt();
				// A length with the top bit set reads as negative and is rejected with 1300 before
				// anything is allocated.
				if (iLength < 0)
					throw new MoException(1300);
				byte[] abBytes = new byte[iLength];
				readBytes(abBytes);
				return new MoBinary(abBytes);
			}
			case MoDataTypes.DT_S2D_STREAM_BINARY:
			{
				// Length-prefixed chunks, ended by a zero length, as the D2S stream is written.
				ByteArrayOutputStream osBytes = new ByteArrayOutputStream();
				int iChunk;
				// A zero length ends the data. An empty stream is a single zero length and gives
				// an empty MoBinary.
				while ((iChunk = readInt()) != 0) {
					if (iChunk < 0)
						throw new MoException(1300);
					byte[] abChunk = new byte[iChunk];
					readBytes(abChunk);
					osBytes.write(abChunk, 0, iChunk);
				}
				return new MoBinary(osBytes.toByteArray());
			}
			case MoDataTypes.DT_COOKIE_BINARY:
				// The server keeps the data and sends a cookie, laid out as a string; the bytes are
				// fetched on demand through the parent's connection.
				return new MoBinary(readLengthPrefixedString(), oParentMoObj.m_oConnection);
			case MoDataTypes.DT_BOOLEAN:
				return Boolean.valueOf(readBoolean());
			case MoDataTypes.DT_DATE_TIME:
				return readDateTime();
			default:
				// An unknown type code throws 7005 without reading any of the value.
				throw new MoException(7005);
		}
	}

	/**
	 * Reads a string value: a four-byte big-endian byte length, then that many bytes of low byte
	 * first UTF-16 ending in a two-byte terminator, which is dropped.
	 */
	private String readLengthPrefixedString() throws MoException {
		int iByteLength = readInt();
		if (iByteLength < 0)
			throw new MoException(1300);
		// For example, a byte length of 10 gives 5 chars; the fifth is the terminator, which is
		// removed below, leaving 4.
		String sVal = readString(iByteLength / 2, (byte)0, false);
		// For an odd length, the extra byte is read and dropped so that the stream stays on the
		// next value.
		if (iByteLength % 2 != 0)
			readUnsigned();
		// Only a trailing U+0000 is removed. A value without one is kept whole, and length 0 gives
		// "".
		if (sVal.length() > 0 && sVal.charAt(sVal.length() - 1) == 0)
			sVal = sVal.substring(0, sVal.length() - 1);
		return sVal;
	}

	protected byte m_byteUnicodeByteOrder;
	protected boolean m_bUseNullTerminatedStrings;
	InputStream m_isIn = null;
}
