package com.sybase.mo;

import java.util.Vector;

/**
 * MoRow is one data row (record) of a MoRecordset. Cells are indexed by field; a cell that was
 * never set, or lies beyond the stored cells, is null.
 */
public class MoRow
{
	private MoRecordset m_oOwner;
	// Cell values by field index: String for FT_STRING, Integer for FT_INT, null for a null cell.
	private Vector<Object> m_oValues = new Vector<Object>();

	/**
	 * The owner holds the field types that the typed getters and setters check against.
	 */
	MoRow(MoRecordset oOwner)
	{
		m_oOwner = oOwner;
	}

	/**
	 * Returns the string in field iField, or null for a null cell.
	 */
	public String getString(int iField) throws MoException
	{
		checkFieldType(iField, MoRecordset.FT_STRING);
		return (String)getValue(iField);
	}

	/**
	 * Returns the int in field iField, or 0 for a null cell.
	 */
	public int getInt(int iField) throws MoException
	{
		checkFieldType(iField, MoRecordset.FT_INT);
		Object oValue = getValue(iField);
		return (oValue == null) ? 0 : ((Integer)oValue).intValue();
	}

	public void setString(int iField, String sValue) throws MoException
	{
		checkFieldType(iField, MoRecordset.FT_STRING);
		setValue(iField, sValue);
	}

	public void setInt(int iField, int iValue) throws MoException
	{
		checkFieldType(iField, MoRecordset.FT_INT);
		setValue(iField, Integer.valueOf(iValue));
	}

	/**
	 * This is also true for a negative field index or one past the stored cells, since getValue
	 * returns null there.
	 */
	public boolean isNull(int iField)
	{
		return getValue(iField) == null;
	}

	private Object getValue(int iField)
	{
		if (iField < 0 || iField >= m_oValues.size())
			return null;
		return m_oValues.elementAt(iField);
	}

	// Fields may be created after the row, so the cell storage grows on demand.
	private void setValue(int iField, Object oValue)
	{
		// setSize pads the new cells with null, so skipped cells read as null. Example: with 2
		// cells stored, setValue(4, x) grows the row to 5 cells, and cells 2 and 3 are null.
		if (iField >= m_oValues.size())
			m_oValues.setSize(iField + 1);
		m_oValues.setElementAt(oValue, iField);
	}

	// A field of another type is rejected with 7035, the code MoRecordset uses for field types.
	private void checkFieldType(int iField, int iFieldType) throws MoException
	{
		if (m_oOwner.getFieldType(iField) != iFieldType)
			throw new MoException(7035);
	}
}
