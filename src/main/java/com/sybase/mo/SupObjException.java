package com.sybase.mo;

/**
 * SupObjException is the checked exception thrown by the ISupObj operations.
 */
public class SupObjException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible while the class is unchanged.
	 */
	private static final long serialVersionUID = 4207163518942307719L;
}
