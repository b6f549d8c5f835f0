/*
 * Carries the three values that come before each serialized parameter: data type, pass type and
 * name length, each one byte on the stream. MoParam.writeToStream builds one from its own fields,
 * and each read method fills the fields in the same order the write methods emit them.
 */
package com.sybase.mo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class MoParamHeader
{

	private short m_shortDataType;
	private short m_shortPassType;
	private short m_shortNameLength;

	// -------------------------- Constructors: -----------------------------
	MoParamHeader()
	{
		m_shortDataType = MoDataTypes.DT_EMPTY;
		m_shortPassType = MoParameterPassTypes.PT_BY_VAL;
		m_shortNameLength = 0;
	}

	MoParamHeader(short dataType, short passType, short paramNameLength)
	{
		m_shortDataType = dataType;
		m_shortPassType = passType;
		m_shortNameLength = paramNameLength;
	}

	// ---------------------- Mutators + Accessors: -------------------------

	void setDataType(short dataType)
	{
		m_shortDataType = dataType;
	}

	short getDataType()
	{
		return m_shortDataType;
	}

	void setPassType(short passType)
	{
		m_shortPassType = passType;
	}

	short getPassType()
	{
		return m_shortPassType;
	}

	void setParamNameLength(short paramNameLength)
	{
		m_shortNameLength = paramNameLength;
	}

	short getParamNameLength()
	{
		return m_shortNameLength;
	}

	// ----------------------------- I/O: -----------------------------------

	void writeToStream(DataOutputStream out) throws IOException
	{
		// DataOutputStream.write keeps only the low eight bits of each value, so a name length of
		// 300 is written as 44.
		out.write(m_shortDataType);
		out.write(m_shortPassType);
		out.write(m_shortNameLength);
	}

	void writeToStream(MoDataOutputStream out) throws MoException
	{
		out.writeByte(m_shortDataType);
		out.writeByte(m_shortPassType);
		out.writeByte(m_shortNameLength);
	}

	void readFromStream(DataInputStream in) throws IOException
	{
		// Each byte is read unsigned, giving 0 to 255, so a value reads back unchanged only if it
		// was in that range when written.
		m_shortDataType = (short)in.readUnsignedByte();
		m_shortPassType = (short)in.readUnsignedByte();
		m_shortNameLength = (short)in.readUnsignedByte();
	}

	void readFromStream(MoDataInputStream in) throws MoException
	{
		m_shortDataType = in.readUnsignedByte();
		m_shortPassType = in.readUnsignedByte();
		m_shortNameLength = in.readUnsignedByte();
	}
}
