package com.sybase.mo;

/**
 * This class contains the pass types for Moca parameters, return values, etc.
 * <PRE>
 *   Memory Type      Value
 *   By Reference      0
 *   By Value          1
 *   Return Value      2
 *   Object Name       3
 *   Method Name       4
 *   Request ID        5
 * </PRE>
 */
public final class MoParameterPassTypes
{
    /**
     * Wire values: each is sent as one header byte, so the numbers must not change.
     */
    public static final short PT_BY_REF = 0;
    public static final short PT_BY_VAL = 1;
    public static final short PT_RETURN = 2;
    public static final short PT_OBJECT_NAME = 3;
    public static final short PT_METHOD_NAME = 4;
    public static final short PT_REQUEST_ID = 5;
}
