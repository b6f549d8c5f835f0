package com.sybase.mo;

import java.io.IOException;
import java.util.Vector;

/**
 * MoRecordset holds a set of typed fields and the data rows for them.
 */
public class MoRecordset
{
	// Constants
	public static final int FT_STRING = 2;
	/**
	 * Only these two field types can be created; MoField stores the type code that goes on the
	 * wire.
	 */
	public static final int FT_INT = 4;

	// Vector of MoField objects (represents table schema)
	private Vector m_oSchema;

	// Vector of MoRow objects, each of which is a data row (i.e., a record).
	private Vector m_oDataRows;


	// Constructor
	public MoRecordset()
	{
		m_oSchema = new Vector();
		m_oDataRows = new Vector();
	}


	/**
	 * Creates a MoField specified field name and type (the <CODE>iFieldType</CODE> argument
	 * must be set to either <CODE>FT_STRING</CODE> or <CODE>FT_INT</CODE>).
	 * @param strFieldName field name
	 * @param iFieldType field type
	 * @return int field index
	 */
	public int createField(String strFieldName, int iFieldType)
	{
		// Field names must be unique; a duplicate throws instead of shadowing the existing field.
		if (iFieldType != FT_INT && iFieldType != FT_STRING)
			throw new IllegalArgumentException("Field type is invalid.");

		// Ensure that field name doesn't already exist
		int iIndex = getFieldIndexByName(strFieldName);
		if (iIndex != -1)
			throw new IllegalArgumentException("Field name already exists in MoRecordset.");

		// OK, add field to schema
		MoField oField = new MoField(strFieldName, iFieldType);
		m_oSchema.addElement(oField);

		// Return index of new field
		return m_oSchema.size() - 1;	// index into vector
	}


	/**
	 * Returns the field type for the passed field index. Legal values are
	 * <CODE>FT_STRING</CODE> and <CODE>FT_INT</CODE>.
	 * @param iIndex field index
	 * @return int field type
	 */
	public int getFieldType(int iIndex)
	{
		// Only the upper bound is checked; a negative index fails inside Vector instead.
		if (iIndex >= getFieldCount())
			throw new IllegalArgumentException("Field index is invalid.");

		return (((MoField)m_oSchema.elementAt(iIndex)).m_iFieldType);
	}

	/**
	 * Returns the size of the field for the passed field index.
	 * @param iIndex field index
	 * @return int field size
	 */
	public int getFieldSize(int iIndex)
	{
		if (iIndex >= getFieldCount())
			throw new IllegalArgumentException("Field index is invalid.");

		return (((MoField)m_oSchema.elementAt(iIndex)).m_iFieldSize);
	}

	/**
	 * Returns the field name for the passed field index.
	 * @param iIndex field index
	 * @return String field name
	 */
	public String getFieldName(int iIndex)
	{
		if (iIndex >= getFieldCount())
			throw new IllegalArgumentException("Field index is invalid.");

		return (((MoField)m_oSchema.elementAt(iIndex)).m_strFieldName);
	}

	/**
	 * Returns the field index for the passed field name. Field name comparison
	 * is case a sensitive match.
	 * @param strFieldName field name
	 * @return int field index (<CODE>-1</CODE> if field name is not found)
	 */
	public int getFieldIndexByName(String strFieldName)
	{
		int iIndex = -1;

		// Iterate through collection comparing passed field name to the
		// name in our MoField object for each field. If a match is found,
		// return the index.
		int iFieldCount = getFieldCount();
		for (int i = 0; i < iFieldCount; i++)
		{
			MoField oField = (MoField)m_oSchema.elementAt(i);
			if (oField.m_strFieldName.equals(strFieldName))
			{
				iIndex = i;
				break;
			}
		}

		return (iIndex);
	}


	/**
	 * Returns the number of fields defined for this MoRecordset.
	 * @return number of fields
	 */
	public int getFieldCount()
	{
		return (m_oSchema.size());
	}

	//---------------------------------------------------------------------------

	/**
	 * Creates a new empty row (i.e., a record) that can be added to this MoRecordset.
	 * @return MoRow
	 */
	public MoRow newRow()
	{
		MoRow oRow = new MoRow(this);
		return (oRow);
	}

	/**
	 * Adds a new populated row to this MoRecordset.
	 * @param oNewRow row to be added
	 * @return index of row listed in MoRecordset (starting from zero)
	 */
	public int addRow(MoRow oNewRow)
	{
		// The row is not checked against this schema, so unset or extra columns go out as null
		// through getNullFlags.
		m_oDataRows.addElement(oNewRow);

		return (m_oDataRows.size() - 1);	// index into vector
	}

	/**
	 * Returns number of rows contained in this MoRecordset.
	 * @return number of rows
	 */
	public int getRowCount()
	{
		return (m_oDataRows.size());
	}

	/**
	 * Returns MoRow for specified row in this MoRecordset.
	 * @param iRowIndex index of row to be returned (0-based)
	 * @return MoRow
	 */
	public MoRow getRow(int iRowIndex)
	{
		if (iRowIndex >= getRowCount())
			throw new IllegalArgumentException("Row index is invalid.");

		return ((MoRow)m_oDataRows.elementAt(iRowIndex));
	}


	//---------------------------------------------------------------------------

    /**
     * Writes this MoRecordset out to the data stream.
     *
     * @param  out  data output stream
     * @exception java.io.IOException stream exception
     */
    void writeToStream(MoDataOutputStream out) throws IOException, MoException
    {
        // Wire layout: field count (2 bytes), field headers, row count (4 bytes), then rows each
        // starting with '~' (126), and finally '$' (36).
        int iNumFields = getFieldCount();

        // Write number of field headers (2 bytes)
        out.writeUnsignedShort(iNumFields);

        // With no fields, only the count is written and nothing else follows, matching the early
        // return in readFromStream.
        if (iNumFields == 0)
            return;                 // no RecordSet data; done

        // Write field headers
        for (int i = 0; i < iNumFields; i++)
        {
            // Write field name length (1 byte)
            String strFieldName = getFieldName(i);
            // The name length goes out as one byte, so names over 255 characters would give a
            // wrong length.
            out.writeByte(strFieldName.length());

            // Write field name (n bytes)
        out.writeString(strFieldName);

            // Write field type (1 byte)
            out.writeByte(getFieldType(i));

            // Write field length (4 bytes)
            out.writeUnsignedInt(getFieldSize(i));
        }

        // Write number of data rows
        int iTotalRows = getRowCount();
        out.writeInt(iTotalRows);

        // Null flag buffer, one bit per field
        byte[] oNullFlags = getNullFlagBuffer();

        // Write data rows
        for (int r = 0; r < iTotalRows; r++)
        {
            // Write row marker ('~')
            out.writeByte(126);

            MoRow oRow = getRow(r);

            // Write null flag buffer
            getNullFlags(oNullFlags, oRow);
            // The same buffer is refilled for each row; getNullFlags overwrites every bit, so no
            // flags carry over from the row before.
            out.writeBytes(oNullFlags);

            // Write data for this row (each column)
            for (int i = 0; i < iNumFields; i++)
            {
                // If column has non-null value, write its value
                if (!MoUtil.IsBitSet(oNullFlags, i))
                {
                    int iFieldType = getFieldType(i);

                    switch (iFieldType)
                    {
                        case FT_STRING:
                            out.writeUnsignedInt(oRow.getString(i).length());
							out.writeString(oRow.getString(i));
                            break;

                        case FT_INT:
                            out.writeInt(oRow.getInt(i));
                            break;

                        default:
                            throw new MoException(7035);
                    }
                }
            }
        }

        // Write end of data marker ('$')
        out.writeByte(36);
    }


  /**
     * Reads this MoRecordset in from the data stream and fills the contents of this MoRecordset
     * with the data.
     *
     * @param  in  data input stream
     * @exception java.io.IOException stream exception
     */
    void readFromStream(MoDataInputStream in)
        throws IOException, MoException
    {
        // Initialize MoRecordset members to begin object parsing
        m_oSchema = new Vector();
        m_oDataRows = new Vector();

        // Get number of field headers and store the field names, types, lengths
        short iFieldCount = in.readShort();
        // The count is read as a signed short, so counts above 32767 read back as negative and the
        // schema is treated as empty.
        if (iFieldCount <= 0)
            return;                 // no data

        for (short i = 0; i < iFieldCount; i++)
        {
            // Get the field name, type, and length
            int iFieldNameLength = in.readUnsignedByte();
            String strFieldName = in.readString(iFieldNameLength);
            
            // A signed read; an unknown type is accepted here and only fails with 7035 once a
            // non-null value of that field is read.
            int iFieldType = in.readByte();
            int iFieldLength = (int)in.readUnsignedInt();

            // Create and add field to in-memory MoRecordset
            MoField oField = new MoField(strFieldName, iFieldType, iFieldLength);
            m_oSchema.addElement(oField);
        }

        // Get number of data rows
        int iRecCount = (int)in.readUnsignedInt();
        MocaLog.getLog().logMessage("Total record number: " + iRecCount, MocaLog.eMocaLogLevel.Detailed);

        byte[] oNullFlags;
        int iMarker;

        // Parse and store data in Vector of MoRow objects
        while (true)
        {
            iMarker = in.readByte();

            if (iMarker == 36)
                break;              // no more data rows

            // Any byte other than '~' or '$' between rows is a framing error.
            if (iMarker != 126)
                throw new MoException(7045);

            // Create a new MoRow and initialize it
            MoRow oRow = newRow();

            // Read ROW header
            oNullFlags = getNullFlagBuffer();
            
            // The flag buffer length depends on the field count just read, for example 10 fields
            // give 2 bytes.
            in.readBytes(oNullFlags);

            // Read each field and store in MoRow oVector
            for (int i = 0; i < iFieldCount; ++i)
            {
                // If null flag is set, no value to retrieve
                if (!MoUtil.IsBitSet(oNullFlags, i))
                {
                    int iFieldType = getFieldType(i);

                    switch (iFieldType)
                    {
                        case FT_STRING:
                            int iLen = in.readInt();
                            // Guards against a negative length before allocating a string.
                            if (iLen < 0)
                                throw new MoException(7045);
                            String strValue = in.readString(iLen);

                            oRow.setString(i, strValue);
                            break;

                        case FT_INT:
                            int iValue = in.readInt();
                            oRow.setInt(i, iValue);
                            break;

                        default:
                            throw new MoException(7035);
                    }
                }
            }

            // Add new row to the MoRecordset
            addRow(oRow);
        }
    }


  private byte[] getNullFlagBuffer()
  {
        // One bit per field, rounded up: 1 to 8 fields take 1 byte, 9 fields take 2.
        int iSize = (getFieldCount() + 7) / 8;
        byte[] oBuffer = new byte[iSize];
        
        return oBuffer;
  }


    private void getNullFlags(byte[] oBuffer, MoRow oRow)
            throws MoException
        {
            // Set all bits in buffer true (null) to protect against passing undeclared columns to server.
            for (int i = 0; i < (oBuffer.length * 8); i++)
            {
                MoUtil.SetBit(oBuffer, i, true);
            }

            int iFieldCount = getFieldCount();

            // The padding bits past the last field are marked null, so the reader never expects
            // values for them.
            for (int j = 0; j < (oBuffer.length * 8); j++)
            {
                if (j < iFieldCount)
                {
                    if (oRow.isNull(j))
                    {
                        MoUtil.SetBit(oBuffer, j, true);
                    }
                    else
                    {
                        MoUtil.SetBit(oBuffer, j, false);
                    }
                }
              else
                {
                    MoUtil.SetBit(oBuffer, j, true);
                }
            }
        }
}
