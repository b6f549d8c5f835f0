/*
 * Reports every vault failure as one exception type carrying an int code beside the message, so
 * callers can branch on the kind of error without parsing text.
 */
package com.sybase.persistence;

/**
 * Extends RuntimeException, so no method has to declare or catch it, even helpers such as
 * byteArrayToHexString that throw it without a throws clause.
 */
public class DataVaultException extends java.lang.RuntimeException
{
    private static final long serialVersionUID = 1383990814595022719L;

    /**
     * @param sMessage  Description of error.
     * @param iErrorCode  Integer error code value.
     * @hide
     */
    public DataVaultException(String sMessage, int iErrorCode)
    {
        super(sMessage);
        // The code is stored as given; nothing ties it to one of the constants below, so any int
        // is accepted.
        setErrorCode(iErrorCode);
    }

    /**
     * Gets the error code.
     *
     * @return Integer error code value.
     * @hide
     */
    public int getErrorCode()
    {
        // The only constructor always sets the code, so UNKNOWN comes back only when 0 was passed
        // in.
        return m_iErrorCode;
    }

    /**
     * Private, so the code cannot change after construction.
     */
    private void setErrorCode(int iCode)
    {
        m_iErrorCode = iCode;
    }

    /**
     *
     * @hide
     */
    public static final int UNKNOWN = 0;
    /**
     *
     * @hide
     */
    public static final int ALREADY_EXISTS = 1;
    /**
     *
     * @hide
     */
    public static final int CONVERSION_ERROR = 2;
    /**
     *
     * @hide
     */
    public static final int DOES_NOT_EXIST = 3;
    /**
     *
     * @hide
     */
    public static final int INVALID_ARG = 4;
    /**
     *
     * @hide
     */
    public static final int INVALID_PASSWORD = 5;
    /**
     *
     * @hide
     */
    public static final int IO_READ_ERROR = 6;
    /**
     *
     * @hide
     */
    public static final int IO_WRITE_ERROR = 7;
    /**
     *
     * @hide
     */
    public static final int LOCKED = 8;
    /**
     *
     * @hide
     */
    public static final int NAME_TOO_LONG = 9;
    /**
     *
     * @hide
     */
    public static final int VALUE_TOO_LARGE = 10;
    /**
     *
     * @hide
     */
    public static final int DATA_TYPE_ERROR = 12;

    /**
     *
     * @hide
     */
    public static final int PASSWORD_REQUIRED = 50;

    /**
     *
     * @hide
     */
    public static final int PASSWORD_UNDER_MIN_LENGTH = 51;

    /**
     *
     * @hide
     */
    public static final int PASSWORD_REQUIRES_DIGIT = 52;

    /**
     *
     * @hide
     */
    public static final int PASSWORD_REQUIRES_UPPER = 53;

    /**
     *
     * @hide
     */
    public static final int PASSWORD_REQUIRES_LOWER = 54;

    /**
     *
     * @hide
     */
    public static final int PASSWORD_REQUIRES_SPECIAL = 55;


    /**
     *
     * @hide
     */
    public static final int PASSWORD_UNDER_MIN_UNIQUE = 56;

    /**
     *
     * @hide
     */
    public static final int PASSWORD_EXPIRED = 57;

    /**
     *
     * @hide
     */
    public static final int CONTENT_PROVIDER_NOT_INSTALLED = 100;

    /**
     * Field initialisers run before the constructor body, so setErrorCode in the constructor
     * overwrites this UNKNOWN default.
     */
    private int m_iErrorCode = UNKNOWN;
};
