package com.sybase.mo;

/**
 * This class represents data types.
 * 
 * Contains the data type constants.
 *
 * The following are the possible values:
 * <PRE>
 * MoDataTypes.DT_STRING
 * MoDataTypes.DT_BOOLEAN
 * MoDataTypes.DT_BINARY
 * MoDataTypes.DT_INT
 * MoDataTypes.DT_SHORT
 * MoDataTypes.DT_BYTE
 * MoDataTypes.DT_UNSIGNED_INT
 * MoDataTypes.DT_DATASET
 * MoDataTypes.DT_EMPTY
 * MoDataTypes.DT_DATE_TIME
 * MoDataTypes.DT_COOKIE_BINARY
 * MoDataTypes.DT_S2D_STREAM_BINARY
 * MoDataTypes.DT_D2S_STREAM_BINARY
 * MoDataTypes.DT_D2S_FRAGMENTED_BINARY
 * </PRE>
 */
public final class MoDataTypes {
    /** String */
	public static final int DT_STRING = 0; 
	/** Boolean */
	public static final int DT_BOOLEAN = 2; 
	/** Binary MoBinary */
	public static final int DT_BINARY = 6; 
	/** Integer */
	public static final int DT_INT = 7; 
	/** Short */
	public static final int DT_SHORT = 8; 
	/** Unsigned Integer */
	public static final int DT_UNSIGNED_INT = 9; 
	/** Dataset */
	public static final int DT_DATASET = 11; 
	/** Empty datatype */
	public static final int DT_EMPTY = 12;
	/** Date and time */
	public static final int DT_DATE_TIME = 14;
	/** Byte */
	public static final int DT_BYTE = 21;
	/** Cookie MoBinary type */
	public static final int DT_COOKIE_BINARY = 23;
	/** MoBinary Stream type to send data as input stream to MOCA Server */
	public static final int DT_S2D_STREAM_BINARY = 24;
	/** Binary Stream type to receive data as output stream from Moca Server when running MOCA query. */
	public static final int DT_D2S_STREAM_BINARY = 25;
	/** Moca String Guid*/
	public static final int DT_D2S_FRAGMENTED_BINARY = 26;
}
