package com.sybase.messaging.common;

import com.sybase.mo.persist.MoIntHashtable;

@SuppressWarnings({ "deprecation", "rawtypes" })
public class PropertyDefinition {
    private int m_iID = 0;
    private String m_strCategory="";
    private int m_iType=0;
    private int m_iDefaultDisplayMode=0;
    private PropertyBound m_oBound;
    private String m_strName;
    private Object m_oDefaultValue;
    // Booleans are stored as "1" and "0"; stringToValue and valueToString both depend on these
    // exact strings.
    private static String STRING_BOOL_PROPERTY_TRUE="1";
    private static String STRING_BOOL_PROPERTY_FALSE="0";

    // Integer codes for the listener type property; ERROR is set apart from the small consecutive
    // codes.
    public static class ListenerType
    {
        public static final int NONE = 0;
        public static final int BES = 1;
        public static final int BB_PUSH = 2;
        public static final int ERROR = 99;
    }
    /**
     * Returns the definition registered for the given property ID.
     * @param iPropertyID
     * @return PropertyDefinition
     */
    public static PropertyDefinition getPropertyDefinition(int iPropertyID){
        validatePropertyID(iPropertyID);
        // The ID was checked just before, so this lookup does not return null for a caller.
        PropertyDefinition propertyDef = (PropertyDefinition) m_tablePropertyDefinition.get(iPropertyID);
        return propertyDef;
    }

    /**
     * Returns the IDs of all defined properties.
     * @return int[]
     */
    public static int[] getAllPropertyIDs(){
        //Gets all property IDs from the PropertyDefinition table and assigns them to an array
        int iSize = m_tablePropertyDefinition.size();
        int[]keys = new int[iSize];
        // The array is sized from the table just before, so keysToArray fills every slot; the
        // order follows the table, not the order of the add calls.
        m_tablePropertyDefinition.keysToArray(keys);
        return keys;
    }
    /**
     * Throws an IllegalArgumentException if the property ID is not defined.
     * @param iPropertyID
     */
    public static void validatePropertyID(int iPropertyID) {
        //Validates a property ID from what is in our list of valid IDs
        if(!m_tablePropertyDefinition.containsKey(iPropertyID)){
            throw new IllegalArgumentException("Invalid Property ID: " + iPropertyID);
        }
    }

    // Unlike validatePropertyID this reports an unknown ID as false instead of throwing.
    public static boolean isPropertySupportedByClient(int iPropertyID)
    {
        if (m_tablePropertyDefinition.containsKey(iPropertyID))
            return true;
        return false;
    }
    /**
     * Checks the value's type and bounds against the property's definition and throws an
     * IllegalArgumentException if they do not match.
     * @param iPropertyID
     * @param oValue
     */
    public static void validatePropertyValue(int iPropertyID, Object oValue) {
        validatePropertyID(iPropertyID);
        PropertyDefinition def = getPropertyDefinition(iPropertyID);

        int iType = def.getType();
        int iMax = def.getBoundMax();
        int iMin = def.getBoundMin();
        switch (iType) {
            case 0: // boolean
                // Boolean values take no bounds; only the runtime type is checked, and null fails
                // here, unlike the string case.
                if (!(oValue instanceof Boolean))
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value type is not boolean.");
                break;
            case 1: { // integer
                // Null fails the instanceof test, so an integer property never accepts null.
                if (!(oValue instanceof Integer))
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value type is not integer.");

                // A bound of (0, 0) means the property has no limits, so any integer passes; this
                // is why bounds[0] is shared by every unbounded property.
                if (iMin == 0 && iMax == 0)
                    break;

                int iValue = ((Integer) oValue).intValue();
                // The maximum is checked before the minimum, so a bound whose min is above max
                // always reports the maximum error first for large values.
                if (iValue > iMax)
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value is over maximum limit.");
                if (iValue < iMin)
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value is under minimum limit.");
                break;
            }
            case 2: { // string, bounds apply to the length
                // A null string is checked as the empty-string default, so a property with a
                // minimum length of 1, such as SERVER_NAME, rejects null as under the limit.
                if (null == oValue)
                    oValue = PropertyDefaultValue.EMPTY_STRING;
                if (!(oValue instanceof String))
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value type is not string.");

                // For strings the bounds limit the length, not the value; with (0, 0) any length
                // is accepted, so an empty string passes even where a minimum of 1 would otherwise
                // reject it.
                if (iMin == 0 && iMax == 0)
                    break;

                // Example: with bounds[3] (0, 10), an activation code of 11 characters is over the
                // maximum and an empty one is accepted.
                int iValue = ((String) oValue).length();
                if (iValue > iMax)
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value is over maximum limit.");
                if (iValue < iMin)
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value is under minimum limit.");
                break;
            }
            default:
                throw new IllegalArgumentException("Property " + iPropertyID
                        + "'s value type is unknown.");
        }
    }

    /**
     * Converts a stored string to a value of the property's type
     * @param iPropertyID
     * @param strValue
     * @return Object
     */
    public static Object stringToValue(int iPropertyID, String strValue) {
        Object oReturn=null;
        // A null stored value returns null rather than the default value; callers have to apply
        // getDefaultValue themselves.
        if(null == strValue) return oReturn;

        // getPropertyDefinition validates the ID, so an unknown ID throws IllegalArgumentException
        // before the type is read.
        PropertyDefinition def = getPropertyDefinition(iPropertyID);
        int iType = def.getType();
        switch (iType) {
            case 0:
                // Only the exact string "0" maps to FALSE; "", "false" or any other text becomes
                // TRUE, so a stored value need not be "1" to read as true.
                if (strValue.equals(STRING_BOOL_PROPERTY_FALSE))
                    oReturn=Boolean.FALSE;
                else // all values other than '0' return TRUE
                    oReturn=Boolean.TRUE;
            break;
            case 1:
                // Integer.valueOf throws NumberFormatException for text that is not a decimal
                // integer, including an empty string; no bounds are checked here.
                oReturn=Integer.valueOf(strValue);
            break;
            case 2:
                oReturn=strValue;
            break;
        default:
            throw new IllegalArgumentException("Property " + iPropertyID
                    + "'s value type is unknown.");
        }
        return oReturn;
    }

    /**Converts object (validated boolean, string or ineger) to string
     *
     * @param iPropertyID
     * @param oValue  the object (validated boolean, string or ineger) to convert
     * @return String
     */
    public static String valueToString(int iPropertyID, Object oValue) {
        String strReturn=null;
        // Null converts to null, matching stringToValue, so an unset value survives the round
        // trip.
        if(null == oValue) return strReturn;

        PropertyDefinition def = getPropertyDefinition(iPropertyID);
        int iType = def.getType();
        switch (iType) {
            case 0:
                // Any value other than Boolean.FALSE, including a non-Boolean object, is written
                // as "1"; this keeps the round trip with stringToValue stable for real booleans.
                if (Boolean.FALSE.equals(oValue))
                    strReturn=STRING_BOOL_PROPERTY_FALSE;
                else // all values other than Boolean.FALSE return '1'
                    strReturn=STRING_BOOL_PROPERTY_TRUE;
            break;
            case 1:
                // The cast throws ClassCastException if the value was not validated as an Integer
                // first.
                strReturn=((Integer)oValue).toString();
            break;
            case 2:
                strReturn=(String)oValue;
            break;
            default:
                throw new IllegalArgumentException("Property " + iPropertyID
                        + "'s value type is unknown.");
        }
        return strReturn;
    }
    /**
     * Gets the property's ID associated to the current object
     * @return integer
     */
    public int getID() {
        return m_iID;
    }

    /**
     * Gets the property PropertyName associated to the current object
     * @return String
     */
    public String getName() {
        return m_strName;
    }

    /**
     * Gets the String property category associated to the current object
     * @return String
     */
    public String getCategory() {
        return m_strCategory;
    }

    /**
     *Gets the property's type (0 boolean, 1 integer, 2 string) associated to the current
     * object.
     * @return integer
     */
    public int getType() {
        return m_iType;
    }

    /**
     * Gets the upper bound of the property's value
     * @return Integer
     */
    public int getBoundMax() {
        // Every definition is given a bound in the static block, so m_oBound is not null for
        // registered properties.
        return m_oBound.m_iMax;
    }

    /**
     * Gets the lower bound of the property's value
     * @return integer
     */
    public int getBoundMin() {
        return m_oBound.m_iMin;
    }
    /**
     * Gets the default value for the current object
     * @return Object
     */
    public Object getDefaultValue() {
        return m_oDefaultValue;
    }
    /**
     * Gets the current default display mode for the current object
     * @return integer
     */
    public int getDefaultDisplayMode() {
        // Returns the display mode given as the last argument to add, either 0 or 1 in the shown
        // table.
        return m_iDefaultDisplayMode;
    }

    //Setup Hash Table
    static private MoIntHashtable m_tablePropertyDefinition = new MoIntHashtable();

    // The table is filled once when the class loads, so every static lookup sees the full set of
    // definitions; the static initializer runs after m_tablePropertyDefinition is assigned because
    // that field is declared above this block.
    static
    {
    //{  Value bounds
    PropertyBound [] bounds =
    {
      new PropertyBound(0, 0),                           // no bounds Index=0
      new PropertyBound(0, 10000),                       // Index=1
      new PropertyBound(1, 100),                         // SERVER_NAME Index=2
      new PropertyBound(0, 10),                          // ACTIVATION_CODE Index=3
      new PropertyBound(1, 65535),                       // SERVER_PORT Index=4
      new PropertyBound(30, 1800),                       // ADVANCED_KEEP_ALIVE Index=5
      new PropertyBound(1,5),                            // Advanced_Moca_Trace_Lvl Index=6
      new PropertyBound(50,10000),                       // Advanced_Moca_Trace_Size Index=7
      new PropertyBound(5,100),                          // ADVANCED_STATUS_COUNT Index=8
      new PropertyBound(0,1440),                         // ADVANCED_HEART_BEAT_TIME Index=9
      new PropertyBound(1, 512),                         // USER_NAME Index=10
      new PropertyBound(0, 255),                         // DOMAIN_NAME Index=11
      new PropertyBound(0, 1000),                        // Index=12
      new PropertyBound(0, 65535)                        // SYNCH_SERVER_PORT Index=13
    };

        // References to new categories:       PropertyCategory.*

        add(1,                                         PropertyCategory.Connection, 2, bounds[2], PropertyName.SERVER_NAME, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(2,                                         PropertyCategory.Connection, 1, bounds[4], PropertyName.SERVER_PORT, PropertyDefaultValue.SERVER_PORT, 0 );
        add(3,                                         PropertyCategory.Connection, 2, bounds[0], PropertyName.COMPANY_ID, PropertyDefaultValue.EMPTY_STRING, 0 );

        add(10001,                                     PropertyCategory.Connection, 2, bounds[10], PropertyName.USER_NAME, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(10002,                                     PropertyCategory.Connection, 2, bounds[3], PropertyName.ACTIVATION_CODE, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(10004,                                     PropertyCategory.Connection, 2, bounds[0], PropertyName.SERVER_VERIFICATION_KEY, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(10005,                                     PropertyCategory.Connection, 1, bounds[0], PropertyName.REGISTRATION_METHOD, PropertyDefaultValue.ZERO, 0 );

        add(10007,                                     PropertyCategory.Connection, 2, bounds[0], PropertyName.CERTIFICATE_PATH, PropertyDefaultValue.EMPTY_STRING, 0 );
        // IDs need not be added in ascending order; each put is keyed by ID, and adding the same
        // ID twice would replace the earlier definition.
        add(10006,                                     PropertyCategory.Connection, 2, bounds[0], PropertyName.PASSWORD, PropertyDefaultValue.EMPTY_STRING,0);

        add(7,                                         PropertyCategory.Connection, 2, bounds[11], PropertyName.DOMAIN_NAME, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(8,                                         PropertyCategory.Connection, 2, bounds[0], PropertyName.SYNCH_SERVER_HOST, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(9,                                         PropertyCategory.Connection, 1, bounds[13], PropertyName.SYNCH_SERVER_PORT, PropertyDefaultValue.ZERO, 0 );
        add(10,                                        PropertyCategory.Connection, 2, bounds[0], PropertyName.SYNCH_SERVER_PROTOCOL, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(11,                                        PropertyCategory.Connection, 2, bounds[0], PropertyName.SYNCH_SERVER_URL_SUFFIX, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(12,                                        PropertyCategory.Connection, 2, bounds[0], PropertyName.SYNCH_SERVER_STREAM_PARAMETERS, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(20,                                        PropertyCategory.Connection, 0, bounds[0], PropertyName.USE_HTTPS, PropertyDefaultValue.FALSE, 0 );

        //Device info
        add(1200,                                      PropertyCategory.DeviceInfo, 2, bounds[0], PropertyName.DEVICE_MODEL, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(10300,                                     PropertyCategory.DeviceInfo, 1, bounds[0], PropertyName.DEVICE_HAS_SYNCED, PropertyDefaultValue.ZERO, 0 );
        add(1202,                                      PropertyCategory.DeviceInfo, 2, bounds[0], PropertyName.DEVICE_PHONE_NUMBER, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(1203,                                      PropertyCategory.DeviceInfo, 2, bounds[0], PropertyName.DEVICE_IMSI, PropertyDefaultValue.EMPTY_STRING, 0 );

        // Advanced
        add(10200,                                     PropertyCategory.Advanced, 0, bounds[0], PropertyName.PIM_ENABLED, PropertyDefaultValue.TRUE, 0 );
        add(2100,                                      PropertyCategory.Advanced, 0, bounds[0], PropertyName.ADVANCED_SMS_NOTIFY, PropertyDefaultValue.FALSE, 0 );
        add(10201,                                     PropertyCategory.Advanced, 0, bounds[0], PropertyName.ADVANCED_RESTORE, PropertyDefaultValue.FALSE, 0 );
        add(10202,                                     PropertyCategory.Advanced, 0, bounds[0], PropertyName.ADVANCED_RESTART, PropertyDefaultValue.FALSE, 0 );
        add(10301,                                     PropertyCategory.Advanced, 2, bounds[0], PropertyName.ADVANCED_SERVER_VERSION, PropertyDefaultValue.EMPTY_STRING, 0);
        // IDs 10301 and 10302 share the name ADVANCED_SERVER_VERSION; lookups are by ID, so both
        // are kept as separate entries.
        add(10302,                                     PropertyCategory.Advanced, 2, bounds[0], PropertyName.ADVANCED_SERVER_VERSION, PropertyDefaultValue.EMPTY_STRING, 0);

        add(1300,                                      PropertyCategory.Advanced, 1, bounds[5], PropertyName.ADVANCED_KEEP_ALIVE, PropertyDefaultValue.ADVANCED_KEEP_ALIVE_DEFAULT, 0 );
        add(1301,                                      PropertyCategory.Advanced, 1, bounds[8], PropertyName.ADVANCED_STATUS_COUNT, PropertyDefaultValue.ADVANCED_STATUS_COUNT_DEFAULT,0 );
        add(1302,                                      PropertyCategory.Advanced, 1, bounds[6], PropertyName.ADVANCED_MOCA_TRACE_LEVEL, PropertyDefaultValue.ADVANCED_MOCA_TRACE_LVL_DEFAULT, 0 );
        add(1303,                                      PropertyCategory.Advanced, 1, bounds[7], PropertyName.ADVANCED_MOCA_TRACE_SIZE, PropertyDefaultValue.ADVANCED_MOCA_TRACE_SZ_DEFAULT, 0 );
        add(11000,                                     PropertyCategory.Advanced, 1, bounds[0], PropertyName.ADVANCED_UI_FLAGS, PropertyDefaultValue.ZERO, 0 );
        add(11001,                                     PropertyCategory.Advanced, 1, bounds[9], PropertyName.ADVANCED_HEART_BEAT_TIME, PropertyDefaultValue.ADVANCED_HEART_BEAT_TIME_DEFAULT, 0 );
        add( 11002,                                    PropertyCategory.Advanced, 1, bounds[0], PropertyName.ADVANCED_RESTORE_STATE, PropertyDefaultValue.ZERO, 0 );
        add( 1304,                                     PropertyCategory.Advanced, 0, bounds[0], PropertyName.ADVANCED_ALLOW_ROAMING, PropertyDefaultValue.TRUE, 0 );

        add(1305,                                      PropertyCategory.Advanced, 2, bounds[0], PropertyName.ADVANCED_URL_SUFFIX, PropertyDefaultValue.EMPTY_STRING, 0);
        add(11005,                                     PropertyCategory.Connection, 0, bounds[0], PropertyName.SERVER_CHANGE_MODE, PropertyDefaultValue.FALSE, 0 );

        add( 2001,                                     PropertyCategory.Advanced, 2, bounds[0], PropertyName.SERVER_PUB_KEY, PropertyDefaultValue.EMPTY_STRING, 0 );
        add( 2000,                                     PropertyCategory.Advanced, 2, bounds[0], PropertyName.GROUPWARE_TYPE, PropertyDefaultValue.EMPTY_STRING, 0 );

        add(11003,                                     PropertyCategory.Advanced, 2, bounds[0], PropertyName.ADVANCED_RESTORE_REASON, PropertyDefaultValue.EMPTY_STRING, 0);
        add(11004,                                     PropertyCategory.Advanced, 2, bounds[0], PropertyName.ADVANCED_LOG_TO_SERVER_MSG, PropertyDefaultValue.EMPTY_STRING, 0);


        //File Transfer
        add(1400,                                       PropertyCategory.FileTransfer, 1, bounds[0], PropertyName.FT_SECURITY_MANAGER_LEVEL, PropertyDefaultValue.ZERO, 0);
        add(1401,                                       PropertyCategory.FileTransfer, 2, bounds[0], PropertyName.FT_CLIENT_OB_VERSION, PropertyDefaultValue.EMPTY_STRING, 0);
        add(1402,                                       PropertyCategory.FileTransfer, 2, bounds[0], PropertyName.FT_CLIENT_SM_VERSION, PropertyDefaultValue.EMPTY_STRING, 0);
        add(1403,                                       PropertyCategory.FileTransfer, 2, bounds[0], PropertyName.FT_CLIENT_CD_VERSION, PropertyDefaultValue.EMPTY_STRING, 0);
        add(1406,                                       PropertyCategory.FileTransfer, 2, bounds[0], PropertyName.FT_CLIENT_MO_VERSION, PropertyDefaultValue.EMPTY_STRING, 0);
        add(1404,                                       PropertyCategory.FileTransfer, 0, bounds[0], PropertyName.FT_FORCE_SM_AT_ACTIVATION, PropertyDefaultValue.FALSE, 0);

        //Features
        add(2200,                                       PropertyCategory.Features, 0, bounds[0], PropertyName.FEATURES_CORPDIR_ENABLE, PropertyDefaultValue.FALSE, 0);
        add(2201,                                       PropertyCategory.Features, 0, bounds[0], PropertyName.FEATURES_WIDGETS_ENABLE, PropertyDefaultValue.FALSE, 0);

        //Custom
        add(2300,                                      PropertyCategory.Custom, 2, bounds[0], PropertyName.CUSTOM1, PropertyDefaultValue.EMPTY_STRING, 1);
        add(2301,                                      PropertyCategory.Custom, 2, bounds[0], PropertyName.CUSTOM2, PropertyDefaultValue.EMPTY_STRING, 1);
        add(2302,                                      PropertyCategory.Custom, 2, bounds[0], PropertyName.CUSTOM3, PropertyDefaultValue.EMPTY_STRING, 1);
        add(2303,                                      PropertyCategory.Custom, 2, bounds[0], PropertyName.CUSTOM4, PropertyDefaultValue.EMPTY_STRING, 1);
        add(2304,                                      PropertyCategory.Connection, 2, bounds[0], PropertyName.DEVICE_ID, PropertyDefaultValue.EMPTY_STRING, 0);
        //Scheduled Sync
        add(2500,                                      PropertyCategory.ScheduledSync, 0, bounds[0], PropertyName.SCHEDULED_SYNC, PropertyDefaultValue.FALSE, 0 );
        add(2501,                                      PropertyCategory.ScheduledSync, 1, bounds[0], PropertyName.SCHEDULED_SYNC_PEAK_FREQ, PropertyDefaultValue.PEAK_FREQ, 0 );
        add(2502,                                      PropertyCategory.ScheduledSync, 1, bounds[0], PropertyName.SCHEDULED_SYNC_OFF_PEAK_FREQ, PropertyDefaultValue.OFF_PEAK_FREQ, 0 );
        add(2503,                                      PropertyCategory.ScheduledSync, 1, bounds[0], PropertyName.SCHEDULED_SYNC_PEAK_START_TIME, PropertyDefaultValue.PEAK_FREQ_START, 0 );
        add(2504,                                      PropertyCategory.ScheduledSync, 1, bounds[0], PropertyName.SCHEDULED_SYNC_PEAK_END_TIME, PropertyDefaultValue.PEAK_FREQ_END, 0 );
        add(2505,                                      PropertyCategory.ScheduledSync, 1, bounds[0], PropertyName.SCHEDULED_SYNC_PEAK_DAYS, PropertyDefaultValue.PEAK_FREQ_DAYS, 0 );
        // Push Notification
        add(2700,                                      PropertyCategory.Push, 0, bounds[0], PropertyName.BLACKBERRY_ENABLED, PropertyDefaultValue.TRUE, 0 );
        add(2701,                                      PropertyCategory.Push, 1, bounds[0], PropertyName.BLACKBERRY_DEVICE_PIN, PropertyDefaultValue.ZERO, 0 );
        add(2702,                                      PropertyCategory.Push, 1, bounds[0], PropertyName.BLACKBERRY_BES_PUSH_PORT, PropertyDefaultValue.DEFAULT_PUSH_PORT, 0 );
        add(2705,                                      PropertyCategory.Push, 2, bounds[0], PropertyName.BLACKBERRY_APP_ID, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(2706,                                      PropertyCategory.Push, 2, bounds[0], PropertyName.BLACKBERRY_PUSH_BASE_URL, PropertyDefaultValue.EMPTY_STRING, 0 );
        add(2708,                                      PropertyCategory.Push, 1, bounds[0], PropertyName.BLACKBERRY_LISTENER_STATUS, PropertyDefaultValue.ZERO, 0 );
        add(2709,                                      PropertyCategory.Push, 1, bounds[0], PropertyName.BLACKBERRY_BIS_PUSH_PORT, PropertyDefaultValue.DEFAULT_PUSH_PORT, 0 );
        // The value of this property is meant to hold one of the ListenerType codes, but no bounds
        // restrict it to them.
        add(2710,                                      PropertyCategory.Push, 1, bounds[0], PropertyName.BLACKBERRY_LISTENER_TYPE, PropertyDefaultValue.ZERO, 1 );


        // Security
        add(2800,                                       PropertyCategory.Security, 0, bounds[0], PropertyName.E2E_ENCRYPTION_ENABLED, PropertyDefaultValue.FALSE, 0);
        add(2801,                                       PropertyCategory.Security, 2, bounds[0], PropertyName.E2E_ENCRYPTION_TYPE, PropertyDefaultValue.EMPTY_STRING, 0);
        add(2802,                                       PropertyCategory.Security, 2, bounds[0], PropertyName.TLS_TYPE, PropertyDefaultValue.EMPTY_STRING, 0);

        add(3000,                                       PropertyCategory.Proxy, 2, bounds[0], PropertyName.PROXY_APPLICATION_ENDPOINT, PropertyDefaultValue.EMPTY_STRING, 1);
        add(3001,                                       PropertyCategory.Proxy, 2, bounds[0], PropertyName.PROXY_PUSH_ENDPOINT, PropertyDefaultValue.PROXY_PUSH_ENDPOINT_DEFAULT, 1);
        add(2903,                                       PropertyCategory.ApplicationSettings, 2, bounds[0], PropertyName.CUSTOMIZATION_RESOURCES, PropertyDefaultValue.EMPTY_STRING, 0);

        // Password policy
        add(3100,                                       PropertyCategory.PwdPolicy, 0, bounds[0], PropertyName.PWDPOLICY_ENABLED, PropertyDefaultValue.FALSE, 0);
        add(3101,                                       PropertyCategory.PwdPolicy, 0, bounds[0], PropertyName.PWDPOLICY_DEFAULT_PASSWORD_ALLOWED, PropertyDefaultValue.FALSE, 0);
        add(3102,                                       PropertyCategory.PwdPolicy, 1, bounds[0], PropertyName.PWDPOLICY_LENGTH, PropertyDefaultValue.ZERO, 0);
        add(3103,                                       PropertyCategory.PwdPolicy, 0, bounds[0], PropertyName.PWDPOLICY_HAS_DIGITS, PropertyDefaultValue.FALSE, 0);
        add(3104,                                       PropertyCategory.PwdPolicy, 0, bounds[0], PropertyName.PWDPOLICY_HAS_UPPER, PropertyDefaultValue.FALSE, 0);
        add(3105,                                       PropertyCategory.PwdPolicy, 0, bounds[0], PropertyName.PWDPOLICY_HAS_LOWER, PropertyDefaultValue.FALSE, 0);
        add(3106,                                       PropertyCategory.PwdPolicy, 0, bounds[0], PropertyName.PWDPOLICY_HAS_SPECIAL, PropertyDefaultValue.FALSE, 0);
        add(3107,                                       PropertyCategory.PwdPolicy, 1, bounds[0], PropertyName.PWDPOLICY_EXPIRES_IN_N_DAYS, PropertyDefaultValue.ZERO, 0);
        add(3108,                                       PropertyCategory.PwdPolicy, 1, bounds[0], PropertyName.PWDPOLICY_MIN_UNIQUE_CHARS, PropertyDefaultValue.ZERO, 0);
        add(3109,                                       PropertyCategory.PwdPolicy, 1, bounds[0], PropertyName.PWDPOLICY_LOCK_TIMEOUT, PropertyDefaultValue.ZERO, 0);
        add(3110,                                       PropertyCategory.PwdPolicy, 1, bounds[0], PropertyName.PWDPOLICY_RETRY_LIMIT, PropertyDefaultValue.ZERO, 0);

        // GCM
        add(3200,                                       PropertyCategory.GCM, 0, bounds[0], PropertyName.GCM_ENABLED, PropertyDefaultValue.FALSE, 0);
        add(3201,                                       PropertyCategory.GCM, 2, bounds[0], PropertyName.GCM_REGISTRATION_ID, PropertyDefaultValue.EMPTY_STRING, 0);
        add(3202,                                       PropertyCategory.GCM, 2, bounds[0], PropertyName.GCM_SENDER_ACCOUNT, PropertyDefaultValue.EMPTY_STRING, 0);

        // Capabilities
        add(3300,                                       PropertyCategory.Capabilities, 0, bounds[0], PropertyName.CAPABLE_APP_SUPPORT_HWA, PropertyDefaultValue.TRUE, 0);               //CAPABLE_APP_SUPPORT_HWA
        add(3301,                                       PropertyCategory.Capabilities, 0, bounds[0], PropertyName.CAPABLE_APP_SUPPORT_PWD_POLICY, PropertyDefaultValue.TRUE, 0);      //CAPABLE_APP_SUPPORT_PWD_POLICY
        add(3302,                                       PropertyCategory.Capabilities, 0, bounds[0], PropertyName.CAPABLE_APP_SUPPORT_CALLABLE, PropertyDefaultValue.TRUE, 0);      //CAPABLE_APP_SUPPORT_CALLABLE
        add(3303,                                       PropertyCategory.ApplicationSettings, 2, bounds[0], PropertyName.CAPABLE_APP_VERSION, PropertyDefaultValue.EMPTY_STRING, 0);           //CAPABLE_APP_VERSION
        add(3304,                                       PropertyCategory.ApplicationSettings, 2, bounds[0], PropertyName.CAPABLE_SUP_SDK_VERSION, PropertyDefaultValue.EMPTY_STRING, 0);   //CAPABLE_SUP_SDK_VERSION

        add(1307,                                       PropertyCategory.Advanced, 0, bounds[0], PropertyName.ADVANCED_COMPRESSION_ENABLED, PropertyDefaultValue.TRUE, 0 );
        add(1308,                                       PropertyCategory.Advanced, 0, bounds[0], PropertyName.ADVANCED_ENCRYPTION_ENABLED, PropertyDefaultValue.TRUE, 0 );
    }

    /**
     * Creates a PropertyDefinition object based on the values given as parameters
     */
    private PropertyDefinition(int iID, String strCategory,int iType,
            PropertyBound oBound, String strName, Object oDefaultValue, int defaultDisplayMode) {
        m_iID = iID;
        m_strCategory=strCategory;
        m_iType = iType;
        m_oBound = oBound;
        m_strName = strName;
        m_oDefaultValue = oDefaultValue;
        m_iDefaultDisplayMode = defaultDisplayMode;
    }

    /**
     * Creates a definition and registers it under its ID.
     * @param iID
     * @param strCategory
     * @param iType 0 boolean, 1 integer, 2 string
     * @param oBound
     * @param strName
     * @param oDefaultValue
     * @param defaultDisplayMode
     */
    private static void add(int iID,
                            String strCategory,
                            int iType,
                            PropertyBound oBound,
                            String strName,
                            Object oDefaultValue,
                            int defaultDisplayMode) {
        PropertyDefinition propDef = new PropertyDefinition(iID, strCategory,iType, oBound, strName, oDefaultValue, defaultDisplayMode);
        // The key is the ID already stored in the new object, so the table key and getID always
        // agree.
        m_tablePropertyDefinition.put(propDef.m_iID, propDef);
    }
}
