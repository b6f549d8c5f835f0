package com.sybase.messaging.common;

/**
 * Used to specify the type of a property.
 *
 */
class PropertyType
{
    /**
     * Type codes for property values. UNKNOWN is 3 here, while PropertyID.UNKNOWN is 0.
     */
    final static int BOOL = 0;
    final static int INT = 1;
    final static int STRING = 2;
    final static int UNKNOWN = 3;
}
