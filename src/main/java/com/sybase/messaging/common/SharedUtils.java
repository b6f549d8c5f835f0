package com.sybase.messaging.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Static helpers and process-wide application ID state. The class cannot be instantiated.
 */
public class SharedUtils
{
    public static final int ERROR_CODE_NOT_FOUND = -1;

    private SharedUtils()
    {
    }

    
    /**
     * A null calendar yields "". Otherwise it formats with the default locale and time zone, e.g.
     * "2020/01/02-03/04/05".
     */
    public static String calendarToString( Calendar calendar )
    {
        if( null == calendar )
        {
            return "";
        }
        // SimpleDateFormat is not thread-safe, so a new one is made per call.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd-HH/mm/ss" );
        return sdf.format( calendar.getTime() );
    }

    /**
     * Helper method to set application id value, it can be invoked only once.
     *
     * @param supAppId case sensitive application id
     */
    public static void setSupAppId( String supAppId )
    {
        // The first call fixes the ID. Repeating the same value is a no-op, and a different value
        // throws. A null first argument throws NullPointerException in the loop.
        if( null == s_sSupAppId )
        {
            s_sSupAppId = supAppId;

            s_sEscapedSupAppId = "";
            for( int i = 0; i < supAppId.length(); i++ )
            {
                int c = supAppId.charAt( i );
                // Characters passing this test are kept as they are.
                if( ( c >= '0' ) && ( c <= '9' ) || ( c >= 'A' ) && ( c <= 'Z' ) || ( c >= 'a' ) && ( c <= 'z' ) )
                {
                    s_sEscapedSupAppId += supAppId.charAt( i );
                }
                else
                {
                    // Every other character is replaced by an underscore
                    s_sEscapedSupAppId += "_";
                }
            }

        }
        else if( !s_sSupAppId.equals( supAppId ) )
        {
            // The ID cannot be changed once set.
            throw new RuntimeException( "RuntimeException: Application ID is immutable" );
        }
    }

    /**
     * Helper method to get application id value
     *
     * @return Application id value
     */
    public static String getSupAppId()
    {
        // Null until setSupAppId has been called.
        return s_sSupAppId;
    }

    /**
     * Helper method to get escaped application id value
     * @return Escaped application id value
     *
     */
    public static String getEscapedSupAppId()
    {
        return s_sEscapedSupAppId;
    }

    /**
     * Helper method to set code signer id; the value is ignored.
     *
     * @param codeSignerId
     */
    public static void setCodeSignerId( String codeSignerId )
    {
        return;
    }

    /**
     * Helper method to get code signer id
     *
     * @return always an empty string
     */
    public static String getCodeSignerId()
    {
        return "";
    }

    /**
     * Deletes persistent data; does nothing here.
     */
    public static void deleteAllData()
    {
    }

    private static String s_sSupAppId=null;
    private static String s_sEscapedSupAppId=null;
    public static final String CRMUI_ID = "CRMUI";
}
