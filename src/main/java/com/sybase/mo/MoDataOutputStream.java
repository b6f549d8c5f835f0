package com.sybase.mo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * MoDataOutputStream class write data on stream.
 * 
 * 
 */
class MoDataOutputStream {
	
    /**
     * Constructor. 
	 * 
     */
    public MoDataOutputStream(OutputStream osOut) {
		m_osOut = osOut;
    }
    
    /**
     * Constructor. 
	 * 
     */
    public MoDataOutputStream(OutputStream osOut, byte byteUnicodeByteOrder, boolean bUseNullTerminatedStrings) {
		m_osOut = osOut;
		m_byteUnicodeByteOrder =  byteUnicodeByteOrder;
        m_bUseNullTerminatedStrings = bUseNullTerminatedStrings;
    }
    
	/**
	* sets MoUnicodeByteOrder
	* 
	**/
	public void setUnicodeByteOrder(byte byteUnicodeByteOrder) {
		m_byteUnicodeByteOrder = byteUnicodeByteOrder;
	}

	/**
	* gets MoUnicodeByteOrder
	* 
	**/
	public byte getUnicodeByteOrder() {
		return m_byteUnicodeByteOrder;
	}
		
	/**
	* sets boolean whether to use null terminated strings
	* 
	**/
	public void setNullTerminatedStrings(boolean bUseNullTerminatedStrings) {
		m_bUseNullTerminatedStrings = bUseNullTerminatedStrings;
	}

	/**
	* gets boolean whether to null terminate strings
	* 
	**/
	public boolean getNullTerminatedStrings() {
		return m_bUseNullTerminatedStrings;
	}
		
    /**
     * Writes a character to the stream.
     * 
     * @param c
     *        char to write.
     */
	public void writeChar(char c) throws MoException {
		writeChar(c, m_byteUnicodeByteOrder);
	}
	
    /**
     * Writes a character to the stream with the specified byte order.
     * 
     * @param c
     *        char to write.
     * @param byteUnicodeByteOrder
     *        byte order; 1 writes the high byte first, any other value the low byte first
     */
	public void writeChar(char c, byte byteUnicodeByteOrder) throws MoException {
		// Byte order 1 writes the high byte first (big-endian); any other value writes the low
		// byte first, so 'A' (0x0041) becomes 00 41 or 41 00.
		if (byteUnicodeByteOrder == 1) {
			// writeByte sends only the lowest 8 bits, so c >> 8 yields the high byte.
			writeByte(c >> 8);
			writeByte((int)c);
		} else{
			writeByte((int)c);
			writeByte(c >> 8);
		}
	}
	
    /**
     * Writes an integer byte to the stream. Only the lower 8 bits of this given int is written. 
	 * The upper bits are ignored
     * 
     * @param iByte integer to write.
     */
	public void writeByte(int iByte) throws MoException {
		try {
			// OutputStream.write(int) writes only the low 8 bits, so callers can pass a wider
			// value without masking it.
			m_osOut.write(iByte);
		}
    	catch (IOException x) {
    		// Every IOException on this stream is rethrown as error code 7132 with native code 0,
    		// keeping only the message.
    		throw new MoException(7132, 0, x.getMessage());
    	}
	}

	/**
     * Writes an array of bytes to the stream.
     * 
     * @param abyteVal
     *        the array to write.
     */
	public void writeBytes(byte[] abyteVal) throws MoException {
		writeBytes(abyteVal, 0, abyteVal.length);
	}

	/**
     * Writes the specified range of an array of bytes to the stream.
     * 
     * @param abyteVal
     *        the array to write.
     * @param iOffset
     *        the offset.
     * @param iLength
     *        the number of bytes to write.
     */
	public void writeBytes(byte[] abyteVal, int iOffset, int iLength) throws MoException {
		try {
			m_osOut.write(abyteVal, iOffset, iLength);
		}
    	catch (IOException x) {
    		throw new MoException(7132, 0, x.getMessage());
    	}
	}

    /**
     * Writes a 2 byte integer to the stream. 
     * 
     * @param iNum int to write.
     */
	public void writeShort(short iNum) throws MoException {
		// Always big-endian, whatever the Unicode byte order setting: 0x1234 is written as 12 34.
		writeByte(iNum >> 8);
		writeByte((int)iNum);
	}

	/**
     * Writes a 2 byte unsigned integer to the stream. 
     * 
     * @param iNum int to write.
     */
	public void writeUnsignedShort(int iNum) throws MoException {
		// Only the low 16 bits of iNum are written; higher bits are dropped silently, so 0x12345
		// goes out as 23 45.
		writeByte(iNum >> 8);
		writeByte(iNum);
	}

	/**
     * Writes a 4 byte integer to the stream. 
     * 
     * @param iNum integer to write.
     */
	public void writeInt(int iNum) throws MoException {
		// Big-endian, most significant byte first: shifts of 24, 16, 8 and 0 turn 0x01020304 into
		// 01 02 03 04.
		for (int i=24; i>=0; i-=8) {
			writeByte(iNum >> i);
		}		
	}

	/**
     * Writes a 8 byte long to the stream. 
     * 
     * @param lNum long to write.
     */
	public void writeLong(long lNum) throws MoException {
		// Big-endian over eight bytes, from shift 56 down to shift 0.
		for (int i=56; i>=0; i-=8) {
			writeByte((int)(lNum >> i));
		}		
	}

	/**
     * Writes a 4 byte unsigned integer to the stream. 
     * 
     * @param lNum long to write.
     */
	public void writeUnsignedInt(long lNum) throws MoException {
		// The cast keeps the low 32 bits, so values from 0 to 0xFFFFFFFF are written as four
		// bytes; higher bits are dropped.
		writeInt((int)lNum);
	}

	/**
     * Writes boolean to the stream. 
     * 
     * @param bVal boolean to write.
     */
    public void writeBoolean(boolean bVal) throws MoException {
		writeByte(bVal ? 1 : 0);
    }
    
    /**
     * Writes String to the stream.
     * <p> Default byte order and null feature is taken from member values 
     * 
     * @param sVal String to write.
     */
	public void writeString(String sVal) throws MoException {
		writeString(sVal, m_byteUnicodeByteOrder, m_bUseNullTerminatedStrings);
	}
	
	
    /**
     * Writes String to the stream with specified unicode byte order.
     * <p> null feature is taken from member value.
     * 
     * @param sVal String to write.
     * @param byteUnicodeByteOrder
     *        byte order; 1 writes the high byte first, any other value the low byte first
     */
	public void writeString(String sVal, byte byteUnicodeByteOrder) throws MoException {
		writeString(sVal, byteUnicodeByteOrder, m_bUseNullTerminatedStrings);
	}
	
    /**
     * Writes String to the stream with specified unicode byte order and null feature.
     * 
     * @param sVal String to write.
     * @param byteUnicodeByteOrder
     *        byte order; 1 writes the high byte first, any other value the low byte first
     * @param bUseNullTerminatedStrings
     * 		  if true, null is added.
     */
	public void writeString(String sVal, byte byteUnicodeByteOrder, boolean bUseNullTerminatedStrings) throws MoException {
		// A null sVal throws NullPointerException. An empty string writes nothing, or only the
		// terminator when that option is on.
		for (int i=0; i<sVal.length(); i++)
			writeChar(sVal.charAt(i), byteUnicodeByteOrder);
		// The terminator is a two-byte zero char. It uses the member byte order, not the
		// byteUnicodeByteOrder argument, though both zero bytes match either way.
		if (bUseNullTerminatedStrings)
			writeChar((char)0);
	}

	/**
     * Writes String to the stream.
     * <p> Default byte order and null feature is taken from member values 
     * 
     * @param abyteVal byte array to write.
     */
	public void writeString(byte[] abyteVal) throws MoException {
		writeString(abyteVal, m_byteUnicodeByteOrder, m_bUseNullTerminatedStrings);
	}
	
	
    /**
     * Writes String to the stream with specified unicode byte order.
     * <p> null feature is taken from member value.
     * 
     * @param abyteVal byte array to write.
     * @param byteUnicodeByteOrder
     *        byte order; 1 writes the bytes as given, any other value swaps each byte pair
     */
	public void writeString(byte[] abyteVal, byte byteUnicodeByteOrder) throws MoException {
		writeString(abyteVal, byteUnicodeByteOrder, m_bUseNullTerminatedStrings);
	}
	
    /**
     * Writes String to the stream with specified unicode byte order and null feature.
     * 
     * @param abyteVal byte array to write.
     * @param byteUnicodeByteOrder
     *        byte order; 1 writes the bytes as given, any other value swaps each byte pair
     * @param bUseNullTerminatedStrings
     * 		  if true, null is added.
     */
	public void writeString(byte[] abyteVal, byte byteUnicodeByteOrder, boolean bUseNullTerminatedStrings) throws MoException {
		// Order 1 copies the array as given, so the bytes are assumed to be already high byte
		// first.
		if (byteUnicodeByteOrder == 1)
			writeBytes(abyteVal);
		else {
			// Any other order swaps each byte pair. With an odd length the last byte is never
			// written: 3 bytes produce only 2.
			for (int i=0; i<abyteVal.length-1; i+=2) {
				writeByte((int)abyteVal[i+1]);
				writeByte((int)abyteVal[i]);
			}
		}
		if (bUseNullTerminatedStrings)
			writeChar((char)0);
	}

    /**
     * Writes DateTime to the stream.
     * 
	 * @param oCalendar
     *        Calendar object
     */
	
	public void writeDateTime(Calendar oCalendar) throws MoException {
		// Packs the date into one long, high field first: year in 16 bits, then month, day, hour,
		// minute and second in 8 bits each, and milliseconds in the lowest 8 bits.
		long lDateTime = 0;
		long lYear = oCalendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so 1 is added to give 1 to 12.
		long lMonth = oCalendar.get(Calendar.MONTH) + 1;
		long lDay = oCalendar.get(Calendar.DAY_OF_MONTH);
		long lHour = oCalendar.get(Calendar.HOUR_OF_DAY);
		long lMinute = oCalendar.get(Calendar.MINUTE);
		long lSecond = oCalendar.get(Calendar.SECOND);
		long lMillisecond = oCalendar.get(Calendar.MILLISECOND);
		lDateTime |= ((lYear << 48) & 0xFFFF000000000000L);
		lDateTime |= ((lMonth << 40) & 0x0000FF0000000000L);
		lDateTime |= ((lDay << 32) & 0x000000FF00000000L);
		lDateTime |= ((lHour << 24) & 0x00000000FF000000L);
		lDateTime |= ((lMinute << 16) & 0x0000000000FF0000L);
		lDateTime |= ((lSecond << 8) & 0x000000000000FF00L);
		// Milliseconds run from 0 to 999 but only 8 bits are kept, so 999 (0x3E7) is stored as
		// 0xE7.
		lDateTime |= (lMillisecond & 0x00000000000000FFL);
		writeLong(lDateTime);
	}

    /**
	 * Writes float into the stream.
     * 
     * @param iNum
     *		Float object
     */
	
	public void writeFloat(int iNum) throws MoException {
		// The argument is already an int bit pattern and goes out as a plain four-byte integer
		// with no conversion.
		writeInt(iNum);
	}
    /**
     * Writes Double into the stream.
     * 
     * @param lNum
     *		Double object
     */
	
	public void writeDouble(long lNum) throws MoException {
		// The argument is already a long bit pattern and goes out as a plain eight-byte long.
		writeLong(lNum);
		}
		
	// dispatcher for writing generic objects based on type
	public void writeObject(int iDataType, Object oValue) throws MoException {
		// Each value is cast to the wrapper class its type code implies, so a mismatched value
		// throws ClassCastException. Type codes with no case are skipped without writing anything.
		switch (iDataType) {
			case MoDataTypes.DT_SHORT:
        			writeShort((Short)oValue);
        			break;
			case MoDataTypes.DT_BYTE:
				writeByte((Byte)oValue);
				break;
			case MoDataTypes.DT_INT:
        			writeInt((Integer)oValue);
        			break;
			case MoDataTypes.DT_UNSIGNED_INT:
				writeUnsignedInt((Long)oValue);
				break;
			case MoDataTypes.DT_STRING:
			case MoDataTypes.DT_D2S_FRAGMENTED_BINARY:
			{
				String sVal = (String)oValue;
                // The length prefix is in bytes: two per char plus two for the terminator, so "ab"
                // gets a prefix of 6.
                writeInt(2 * sVal.length() + 2); // include null char.
                // Always low byte first with a terminator, whatever the member settings are.
                writeString(sVal, (byte)0, true);
				break;
			}
			case MoDataTypes.DT_BINARY:
			{
				MoBinary oData = (MoBinary)oValue;
				byte[] abBytes = oData.getBytes();
				// Four-byte big-endian length prefix followed by the raw bytes, with no
				// terminator.
				writeInt(abBytes.length);
				writeBytes(abBytes);

				break;
			}
			case MoDataTypes.DT_D2S_STREAM_BINARY: 
			{
                MoBinary oStreamedBinary = (MoBinary)oValue;
                try {
                    int iRead;
                    byte[] baBuf = new byte[131072];  
                    InputStream oStream = oStreamedBinary.getD2sStream();
                    // Read the stream and write it in length-prefixed chunks, ended by a zero length.
                    while ((iRead = oStream.read(baBuf, 0, 131072)) > 0) {
                        // Each chunk is at most 131072 bytes and carries its own length prefix.
                        // The zero length written after the loop tells the reader that the stream
                        // has ended.
                        writeInt(iRead);
                        writeBytes(baBuf, 0, iRead);
                    }
                    writeInt(0);
                        
                }
                catch (IOException e) {
                    MocaLog.getLog().logMessage("MoDataOutputStream:writeObject  exception: " + e.getMessage(), MocaLog.eMocaLogLevel.Normal);
                    throw new MoException(7132, 0, e.getMessage());
                }
                break;
			}
			// A boolean is written as a single byte, 1 for true and 0 for false.
			case MoDataTypes.DT_BOOLEAN:
				writeBoolean((Boolean)oValue);
				break;
			case MoDataTypes.DT_DATE_TIME:
				writeDateTime((Calendar)oValue);
				break;
			default: {
				break;
			}
		}
	}
	
	/**
	 * Default is high byte first with no terminator, unless a constructor or setter changes it.
	 */
	protected byte m_byteUnicodeByteOrder = 1;
	protected boolean m_bUseNullTerminatedStrings = false;
	OutputStream m_osOut = null;
}
