package com.sybase.mo;

/**
 * MoAssert holds checks that throw a MoException when they fail.
 */
final class MoAssert
{
	private MoAssert()
	{
	}

	/**
	 * Throws a MoException with iErrorCode when bCondition is false.
	 */
	static void assertTrue(int iErrorCode, boolean bCondition) throws MoException
	{
		// Callers choose the error code; a false condition always throws.
		if (!bCondition)
			throw new MoException(iErrorCode);
	}

	/**
	 * Throws a MoException 7130 (assertion failure) when oObject is null.
	 */
	static void assertNotNull(Object oObject) throws MoException
	{
		// The code is always 7130. To raise a different code, use assertTrue(code, oObject !=
		// null).
		if (oObject == null)
			throw new MoException(7130);
	}
}
