/*
 * Keeps a fixed, in-memory registry of configuration property definitions keyed by integer ID, and
 * offers static lookup, validation and string conversion over it. The static initializer builds an
 * array of value bounds and calls add once per property; add builds a private instance and puts it
 * into the shared MoIntHashtable under its ID. Callers then look definitions up by ID.
 * getPropertyDefinition and validatePropertyValue throw IllegalArgumentException for an ID that
 * was never registered, and so do the two conversion methods when given a non-null value, while
 * isPropertySupportedByClient returns false instead. validatePropertyValue checks a value's Java
 * type and range, and valueToString and stringToValue map between typed values and their stored
 * strings, with booleans kept as "0" and "1".
 */
package com.sybase.messaging.common;

import com.sybase.mo.persist.MoIntHashtable;

@SuppressWarnings({ "deprecation", "rawtypes" })
public class PropertyDefinition {
    // Key under which add stores this definition in the registry table. Nothing in the class
    // writes this field or the other instance fields after the constructor.
    private int m_iID = 0;
    // Grouping label taken from a PropertyCategory constant. The category comes from the argument
    // passed to add, not from the ID's name prefix, so ADVANCED_SERVER_CHANGE_MODE is filed under
    // Connection.
    private String m_strCategory="";
    // Holds one of the PropertyType constants, and the switch statements below branch on it. Any
    // other value makes validation and conversion throw.
    private int m_iType=0;
    // One of the ClientConfig display-mode constants. Most entries use DISPLAY_MODE_NORMAL, while
    // the custom, proxy and push listener-type entries use DISPLAY_MODE_LOCKED.
    private int m_iDefaultDisplayMode=0;
    // The same PropertyBound object is shared by every definition built from the same bounds slot;
    // for example, bounds[0] backs dozens of entries. For INT the bound limits the number, and for
    // STRING it limits the length.
    private PropertyBound m_oBound;
    private String m_strName;
    // Default as passed to add. Its Java type is expected to match m_iType, but nothing here
    // checks that it does.
    private Object m_oDefaultValue;
    // Stored string forms of boolean values. valueToString writes exactly these two strings, and
    // stringToValue tests only for the false form.
    private static String STRING_BOOL_PROPERTY_TRUE="1";
    private static String STRING_BOOL_PROPERTY_FALSE="0";

    // Integer codes grouped in a nested class. They are plain int constants, so they compare
    // directly against int values such as a property read as Integer.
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
        // Looks up the ID first, so an unknown ID raises IllegalArgumentException here. The method
        // never returns null because the ID is missing.
        validatePropertyID(iPropertyID);
        // The table stores plain Objects, so the cast is needed. It cannot fail, because add only
        // ever inserts PropertyDefinition instances.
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
        // The array is sized from the current entry count, so it holds exactly one slot per key in
        // the table. The order is whatever keysToArray produces, not the order of the add calls.
        int[]keys = new int[iSize];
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
            // The message carries the rejected ID, e.g. "Invalid Property ID: 42", so callers can
            // report which lookup failed.
            throw new IllegalArgumentException("Invalid Property ID: " + iPropertyID);
        }
    }

    // Makes the same membership test as validatePropertyID but returns false instead of throwing.
    // Use it when an unknown ID is a normal outcome rather than an error.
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
        // Rejects an unknown ID before anything else, so a bad ID is reported as invalid rather
        // than as a type mismatch.
        validatePropertyID(iPropertyID);
        PropertyDefinition def = getPropertyDefinition(iPropertyID);

        // Both bounds are read for every type, even BOOL, which ignores them. Every shown add call
        // passes a bounds entry, so m_oBound is set for each registered definition.
        int iType = def.getType();
        int iMax = def.getBoundMax();
        int iMin = def.getBoundMin();
        switch (iType) {
            // Only the runtime class is checked: any Boolean passes. A null value fails the
            // instanceof test and throws, unlike the STRING case.
            case PropertyType.BOOL:
                if (!(oValue instanceof Boolean))
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value type is not boolean.");
                break;
            case PropertyType.INT: {
                // A null value fails here too, so an INT property cannot be validated as null.
                if (!(oValue instanceof Integer))
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value type is not integer.");

                // The pair (0, 0) is the "no bounds" marker from bounds[0]. As a result, no
                // property can be limited to exactly zero. Other pairs starting at 0, such as (0,
                // 10000), are still enforced.
                if (iMin == 0 && iMax == 0)
                    break;

                int iValue = ((Integer) oValue).intValue();
                // Both limits are inclusive. With SERVER_PORT's bounds (1, 65535), 65535 and 1
                // pass, 70000 fails as over maximum, and 0 fails as under minimum.
                if (iValue > iMax)
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value is over maximum limit.");
                if (iValue < iMin)
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value is under minimum limit.");
                break;
            }
            case PropertyType.STRING: { // bounds apply to the length
                // Null is treated as an empty string. This reassigns only the local parameter, not
                // the caller's value. With SERVER_NAME's bounds (1, 100), null becomes length 0
                // and fails as under minimum, while ACTIVATION_CODE's (0, 10) accepts it.
                if (null == oValue)
                    oValue = PropertyDefaultValue.EMPTY_STRING;
                if (!(oValue instanceof String))
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value type is not string.");

                // The same (0, 0) marker skips the length check, so unbounded strings such as
                // PASSWORD accept any length, including empty.
                if (iMin == 0 && iMax == 0)
                    break;

                // Bounds compare against the length in chars, not bytes. With DOMAIN_NAME's (0,
                // 255), a 256-char string fails as over maximum.
                int iValue = ((String) oValue).length();
                if (iValue > iMax)
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value is over maximum limit.");
                if (iValue < iMin)
                    throw new IllegalArgumentException("Property " + iPropertyID
                            + "'s value is under minimum limit.");
                break;
            }
            // Reached when a definition's type is none of the three handled constants, so
            // registering a new type needs a case here and in both conversion methods.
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
        // Returned unchanged when the input is null.
        Object oReturn=null;
        // This returns before the ID lookup, so a null string yields null even for an unregistered
        // ID without throwing.
        if(null == strValue) return oReturn;

        // For a non-null string, an unknown ID throws IllegalArgumentException from the lookup.
        PropertyDefinition def = getPropertyDefinition(iPropertyID);
        int iType = def.getType();
        switch (iType) {
            case PropertyType.BOOL:
                // Only the exact string "0" maps to FALSE. "1", "", "false" and " 0" all become
                // TRUE, so a malformed stored value reads as true.
                if (strValue.equals(STRING_BOOL_PROPERTY_FALSE))
                    oReturn=Boolean.FALSE;
                else // all values other than '0' return TRUE
                    oReturn=Boolean.TRUE;
            break;
            case PropertyType.INT:
                // Parses with Integer.valueOf, which throws NumberFormatException for text such as
                // "", "abc" or "1.5". The parsed number is not range-checked against the bounds.
                oReturn=Integer.valueOf(strValue);
            break;
            case PropertyType.STRING:
                // Strings are returned as stored, with no length check against the bounds.
                oReturn=strValue;
            break;
        // Same unknown-type guard as in validatePropertyValue.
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
        // Returned unchanged when the value is null.
        String strReturn=null;
        // As in stringToValue, null short-circuits before the lookup, so no ID check happens for a
        // null value.
        if(null == oValue) return strReturn;

        // For a non-null value, an unknown ID throws IllegalArgumentException from the lookup.
        PropertyDefinition def = getPropertyDefinition(iPropertyID);
        int iType = def.getType();
        switch (iType) {
            case PropertyType.BOOL:
                // Boolean.FALSE.equals matches any Boolean false and nothing else. Boolean.TRUE,
                // and any non-Boolean object, produce "1". Round trip: FALSE gives "0", which
                // stringToValue turns back into FALSE.
                if (Boolean.FALSE.equals(oValue))
                    strReturn=STRING_BOOL_PROPERTY_FALSE;
                else // all values other than Boolean.FALSE return '1'
                    strReturn=STRING_BOOL_PROPERTY_TRUE;
            break;
            case PropertyType.INT:
                // The cast throws ClassCastException for anything but an Integer, so the value
                // should pass validatePropertyValue first. For example, 443 becomes "443".
                strReturn=((Integer)oValue).toString();
            break;
            case PropertyType.STRING:
                // Same precondition: a non-String value throws ClassCastException. Unlike
                // validatePropertyValue, null never reaches this cast.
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
        // Read straight from the shared bound object. A result pair of 0 and 0 means
        // validatePropertyValue applies no range at all.
        return m_oBound.m_iMax;
    }

    /**
     * Gets the lower bound of the property's value
     * @return integer
     */
    public int getBoundMin() {
        // Paired with getBoundMax. The limit is inclusive, and for STRING properties it applies to
        // length, not value.
        return m_oBound.m_iMin;
    }
    /**
     * Gets the default value for the current object
     * @return Object
     */
    public Object getDefaultValue() {
        // Returns the registered object itself, so callers all see the same instance.
        return m_oDefaultValue;
    }
    /**
     * Gets the current default display mode for the current object
     * @return integer
     */
    public int getDefaultDisplayMode() {
        return m_iDefaultDisplayMode;
    }

    //Setup Hash Table
    static private MoIntHashtable m_tablePropertyDefinition = new MoIntHashtable();

    // Java runs static initializers in textual order. The table field must stay above this block,
    // or add would see a null table and class loading would fail. Once this block finishes, no
    // code in the class writes to the table again.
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

        add(PropertyID.CONNECTION_SERVER_NAME,         PropertyCategory.Connection, PropertyType.STRING, bounds[2], PropertyName.SERVER_NAME, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        // Port bound (1, 65535) rejects 0. Compare the sync server port below, whose (0, 65535)
        // allows it.
        add(PropertyID.CONNECTION_SERVER_PORT,         PropertyCategory.Connection, PropertyType.INT, bounds[4], PropertyName.SERVER_PORT, PropertyDefaultValue.SERVER_PORT, ClientConfig.DISPLAY_MODE_NORMAL );
        // bounds[0] means no length limit, so an empty or very long company ID both pass
        // validation.
        add(PropertyID.CONNECTION_COMPANY_ID,          PropertyCategory.Connection, PropertyType.STRING, bounds[0], PropertyName.COMPANY_ID, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );

        add(PropertyID.CONNECTION_USER_NAME,           PropertyCategory.Connection, PropertyType.STRING, bounds[10], PropertyName.USER_NAME, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.CONNECTION_ACTIVATION_CODE,     PropertyCategory.Connection, PropertyType.STRING, bounds[3], PropertyName.ACTIVATION_CODE, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.CONNECTION_SERVER_VERIFICATION_KEY, PropertyCategory.Connection, PropertyType.STRING, bounds[0], PropertyName.SERVER_VERIFICATION_KEY, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        // An INT with bounds[0] accepts any Integer, negative values included.
        add(PropertyID.CONNECTION_AUTO_REGISTRATION_HINT, PropertyCategory.Connection, PropertyType.INT, bounds[0], PropertyName.REGISTRATION_METHOD, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL );

        add(PropertyID.CONNECTION_CERTIFICATE_PATH,    PropertyCategory.Connection, PropertyType.STRING, bounds[0], PropertyName.CERTIFICATE_PATH, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.CONNECTION_PASSWORD,            PropertyCategory.Connection, PropertyType.STRING, bounds[0], PropertyName.PASSWORD, PropertyDefaultValue.EMPTY_STRING,ClientConfig.DISPLAY_MODE_NORMAL);

        // Domain length is capped at 255 but may be empty, since the minimum is 0.
        add(PropertyID.CONNECTION_DOMAIN,              PropertyCategory.Connection, PropertyType.STRING, bounds[11], PropertyName.DOMAIN_NAME, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.CONNECTION_SYNC_SVR_HOST,       PropertyCategory.Connection, PropertyType.STRING, bounds[0], PropertyName.SYNCH_SERVER_HOST, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        // The minimum of 0 lets the ZERO default pass validation.
        add(PropertyID.CONNECTION_SYNC_SVR_PORT,       PropertyCategory.Connection, PropertyType.INT, bounds[13], PropertyName.SYNCH_SERVER_PORT, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.CONNECTION_SYNC_SVR_PROTOCOL,   PropertyCategory.Connection, PropertyType.STRING, bounds[0], PropertyName.SYNCH_SERVER_PROTOCOL, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.CONNECTION_SYNC_SVR_URL_SUFFIX, PropertyCategory.Connection, PropertyType.STRING, bounds[0], PropertyName.SYNCH_SERVER_URL_SUFFIX, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.CONNECTION_SYNC_SVR_STREAM_PARAMS, PropertyCategory.Connection, PropertyType.STRING, bounds[0], PropertyName.SYNCH_SERVER_STREAM_PARAMETERS, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.CONNECTION_USE_HTTPS,           PropertyCategory.Connection, PropertyType.BOOL, bounds[0], PropertyName.USE_HTTPS, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL );

        //Device info
        add(PropertyID.DEVICE_MODEL,                   PropertyCategory.DeviceInfo, PropertyType.STRING, bounds[0], PropertyName.DEVICE_MODEL, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        // Stored as INT rather than BOOL, so it converts through Integer.valueOf and is not the
        // "0"/"1" boolean form.
        add(PropertyID.DEVICE_HAS_SYNCED,              PropertyCategory.DeviceInfo, PropertyType.INT, bounds[0], PropertyName.DEVICE_HAS_SYNCED, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.DEVICE_PHONE_NUMBER,            PropertyCategory.DeviceInfo, PropertyType.STRING, bounds[0], PropertyName.DEVICE_PHONE_NUMBER, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.DEVICE_IMSI,                    PropertyCategory.DeviceInfo, PropertyType.STRING, bounds[0], PropertyName.DEVICE_IMSI, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );

        // Advanced
        add(PropertyID.ADVANCED_ENABLED,               PropertyCategory.Advanced, PropertyType.BOOL, bounds[0], PropertyName.PIM_ENABLED, PropertyDefaultValue.TRUE, ClientConfig.DISPLAY_MODE_NORMAL );
        // Boolean defaults use PropertyDefaultValue.FALSE or TRUE objects. valueToString writes
        // any value other than Boolean.FALSE as "1".
        add(PropertyID.ADVANCED_SMS_NOTIFY,            PropertyCategory.Advanced, PropertyType.BOOL, bounds[0], PropertyName.ADVANCED_SMS_NOTIFY, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.ADVANCED_RESTORE,               PropertyCategory.Advanced, PropertyType.BOOL, bounds[0], PropertyName.ADVANCED_RESTORE, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.ADVANCED_RESTART,               PropertyCategory.Advanced, PropertyType.BOOL, bounds[0], PropertyName.ADVANCED_RESTART, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.ADVANCED_SERVER_VERSION,        PropertyCategory.Advanced, PropertyType.STRING, bounds[0], PropertyName.ADVANCED_SERVER_VERSION, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.ADVANCED_VER_REFRESH_TIME,      PropertyCategory.Advanced, PropertyType.STRING, bounds[0], PropertyName.ADVANCED_SERVER_VERSION, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);

        // Range (30, 1800): 29 fails as under minimum, and 1800 passes.
        add(PropertyID.ADVANCED_KEEP_ALIVE_FREQ,       PropertyCategory.Advanced, PropertyType.INT, bounds[5], PropertyName.ADVANCED_KEEP_ALIVE, PropertyDefaultValue.ADVANCED_KEEP_ALIVE_DEFAULT, ClientConfig.DISPLAY_MODE_NORMAL );
        // Range (5, 100), inclusive at both ends.
        add(PropertyID.ADVANCED_STATUS_COUNT,          PropertyCategory.Advanced, PropertyType.INT, bounds[8], PropertyName.ADVANCED_STATUS_COUNT, PropertyDefaultValue.ADVANCED_STATUS_COUNT_DEFAULT,ClientConfig.DISPLAY_MODE_NORMAL );
        // Range (1, 5). A trace level of 0 is rejected.
        add(PropertyID.ADVANCED_MOCA_TRACE_LEVEL,      PropertyCategory.Advanced, PropertyType.INT, bounds[6], PropertyName.ADVANCED_MOCA_TRACE_LEVEL, PropertyDefaultValue.ADVANCED_MOCA_TRACE_LVL_DEFAULT, ClientConfig.DISPLAY_MODE_NORMAL );
        // Range (50, 10000), inclusive.
        add(PropertyID.ADVANCED_MOCA_TRACE_SIZE,       PropertyCategory.Advanced, PropertyType.INT, bounds[7], PropertyName.ADVANCED_MOCA_TRACE_SIZE, PropertyDefaultValue.ADVANCED_MOCA_TRACE_SZ_DEFAULT, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.ADVANCED_UI_FLAGS,              PropertyCategory.Advanced, PropertyType.INT, bounds[0], PropertyName.ADVANCED_UI_FLAGS, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL );
        // Range (0, 1440). Because 0 is the minimum and the pair is not (0, 0), 0 passes while
        // values above 1440 are still rejected.
        add(PropertyID.ADVANCED_HEART_BEAT_TIME,       PropertyCategory.Advanced, PropertyType.INT, bounds[9], PropertyName.ADVANCED_HEART_BEAT_TIME, PropertyDefaultValue.ADVANCED_HEART_BEAT_TIME_DEFAULT, ClientConfig.DISPLAY_MODE_NORMAL );
        add( PropertyID.ADVANCED_RESTORE_STATE,        PropertyCategory.Advanced, PropertyType.INT, bounds[0], PropertyName.ADVANCED_RESTORE_STATE, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL );
        add( PropertyID.ADVANCED_ALLOW_ROAMING,        PropertyCategory.Advanced, PropertyType.BOOL, bounds[0], PropertyName.ADVANCED_ALLOW_ROAMING, PropertyDefaultValue.TRUE, ClientConfig.DISPLAY_MODE_NORMAL );

        add(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE, PropertyCategory.Advanced, PropertyType.STRING, bounds[0], PropertyName.ADVANCED_URL_SUFFIX, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        // Filed under the Connection category despite its ADVANCED prefix.
        add(PropertyID.ADVANCED_SERVER_CHANGE_MODE,    PropertyCategory.Connection, PropertyType.BOOL, bounds[0], PropertyName.SERVER_CHANGE_MODE, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL );

        add( PropertyID.SERVER_PUB_KEY,                PropertyCategory.Advanced, PropertyType.STRING, bounds[0], PropertyName.SERVER_PUB_KEY, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add( PropertyID.GROUPWARE_TYPE,                PropertyCategory.Advanced, PropertyType.STRING, bounds[0], PropertyName.GROUPWARE_TYPE, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );

        add(PropertyID.ADVANCED_RESTORE_REASON,        PropertyCategory.Advanced, PropertyType.STRING, bounds[0], PropertyName.ADVANCED_RESTORE_REASON, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.ADVANCED_LOG_TO_SERVER_MSG,     PropertyCategory.Advanced, PropertyType.STRING, bounds[0], PropertyName.ADVANCED_LOG_TO_SERVER_MSG, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);


        //File Transfer
        add(PropertyID.FT_SM_LEVEL,                     PropertyCategory.FileTransfer, PropertyType.INT, bounds[0], PropertyName.FT_SECURITY_MANAGER_LEVEL, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.FT_CLIENT_OB_VERSION,            PropertyCategory.FileTransfer, PropertyType.STRING, bounds[0], PropertyName.FT_CLIENT_OB_VERSION, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.FT_CLIENT_SM_VERSION,            PropertyCategory.FileTransfer, PropertyType.STRING, bounds[0], PropertyName.FT_CLIENT_SM_VERSION, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.FT_CLIENT_CD_VERSION,            PropertyCategory.FileTransfer, PropertyType.STRING, bounds[0], PropertyName.FT_CLIENT_CD_VERSION, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.FT_CLIENT_MO_VERSION,            PropertyCategory.FileTransfer, PropertyType.STRING, bounds[0], PropertyName.FT_CLIENT_MO_VERSION, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.FT_FORCE_SM_AT_ACTIVATION,       PropertyCategory.FileTransfer, PropertyType.BOOL, bounds[0], PropertyName.FT_FORCE_SM_AT_ACTIVATION, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);

        //Features
        add(PropertyID.FEATURES_CORPDIR_ENABLED,        PropertyCategory.Features, PropertyType.BOOL, bounds[0], PropertyName.FEATURES_CORPDIR_ENABLE, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.FEATURES_WIDGETS_ENABLED,        PropertyCategory.Features, PropertyType.BOOL, bounds[0], PropertyName.FEATURES_WIDGETS_ENABLE, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);

        //Custom
        add(PropertyID.CUSTOM_CUSTOM1,                 PropertyCategory.Custom, PropertyType.STRING, bounds[0], PropertyName.CUSTOM1, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_LOCKED);
        add(PropertyID.CUSTOM_CUSTOM2,                 PropertyCategory.Custom, PropertyType.STRING, bounds[0], PropertyName.CUSTOM2, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_LOCKED);
        add(PropertyID.CUSTOM_CUSTOM3,                 PropertyCategory.Custom, PropertyType.STRING, bounds[0], PropertyName.CUSTOM3, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_LOCKED);
        add(PropertyID.CUSTOM_CUSTOM4,                 PropertyCategory.Custom, PropertyType.STRING, bounds[0], PropertyName.CUSTOM4, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_LOCKED);
        // DEVICE_ID sits in the Connection category, not DeviceInfo.
        add(PropertyID.DEVICE_ID,                      PropertyCategory.Connection, PropertyType.STRING, bounds[0], PropertyName.DEVICE_ID, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        //Scheduled Sync
        add(PropertyID.SCHEDULED_SYNC_ENABLED,         PropertyCategory.ScheduledSync, PropertyType.BOOL, bounds[0], PropertyName.SCHEDULED_SYNC, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL );
        // Scheduled sync INT values use bounds[0], so any Integer passes validation, whatever the
        // default is.
        add(PropertyID.SCHEDULED_SYNC_PEAK_FREQ,       PropertyCategory.ScheduledSync, PropertyType.INT, bounds[0], PropertyName.SCHEDULED_SYNC_PEAK_FREQ, PropertyDefaultValue.PEAK_FREQ, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.SCHEDULED_SYNC_OFF_PEAK_FREQ,   PropertyCategory.ScheduledSync, PropertyType.INT, bounds[0], PropertyName.SCHEDULED_SYNC_OFF_PEAK_FREQ, PropertyDefaultValue.OFF_PEAK_FREQ, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.SCHEDULED_SYNC_PEAK_START_TIME, PropertyCategory.ScheduledSync, PropertyType.INT, bounds[0], PropertyName.SCHEDULED_SYNC_PEAK_START_TIME, PropertyDefaultValue.PEAK_FREQ_START, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.SCHEDULED_SYNC_PEAK_END_TIME,   PropertyCategory.ScheduledSync, PropertyType.INT, bounds[0], PropertyName.SCHEDULED_SYNC_PEAK_END_TIME, PropertyDefaultValue.PEAK_FREQ_END, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.SCHEDULED_SYNC_PEAK_DAYS,       PropertyCategory.ScheduledSync, PropertyType.INT, bounds[0], PropertyName.SCHEDULED_SYNC_PEAK_DAYS, PropertyDefaultValue.PEAK_FREQ_DAYS, ClientConfig.DISPLAY_MODE_NORMAL );
        // Push Notification
        add(PropertyID.BLACKBERRY_ENABLED,             PropertyCategory.Push, PropertyType.BOOL, bounds[0], PropertyName.BLACKBERRY_ENABLED, PropertyDefaultValue.TRUE, ClientConfig.DISPLAY_MODE_NORMAL );
        // Stored as INT, so stringToValue throws NumberFormatException for a stored text that does
        // not fit an int.
        add(PropertyID.BLACKBERRY_DEVICE_PIN,          PropertyCategory.Push, PropertyType.INT, bounds[0], PropertyName.BLACKBERRY_DEVICE_PIN, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.BLACKBERRY_PUSH_BES_PORT,       PropertyCategory.Push, PropertyType.INT, bounds[0], PropertyName.BLACKBERRY_BES_PUSH_PORT, PropertyDefaultValue.DEFAULT_PUSH_PORT, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.BLACKBERRY_PUSH_APP_ID,         PropertyCategory.Push, PropertyType.STRING, bounds[0], PropertyName.BLACKBERRY_APP_ID, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.BLACKBERRY_PUSH_API_URL,        PropertyCategory.Push, PropertyType.STRING, bounds[0], PropertyName.BLACKBERRY_PUSH_BASE_URL, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.BLACKBERRY_PUSH_LISTENER_STATUS, PropertyCategory.Push, PropertyType.INT, bounds[0], PropertyName.BLACKBERRY_LISTENER_STATUS, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL );
        add(PropertyID.BLACKBERRY_PUSH_BIS_PORT,       PropertyCategory.Push, PropertyType.INT, bounds[0], PropertyName.BLACKBERRY_BIS_PUSH_PORT, PropertyDefaultValue.DEFAULT_PUSH_PORT, ClientConfig.DISPLAY_MODE_NORMAL );
        // Uses DISPLAY_MODE_LOCKED, unlike the rest of the push group.
        add(PropertyID.BLACKBERRY_PUSH_LISTENER_TYPE,  PropertyCategory.Push, PropertyType.INT, bounds[0], PropertyName.BLACKBERRY_LISTENER_TYPE, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_LOCKED );


        // Security
        add(PropertyID.SECURITY_E2E_ENCRYPTION_ENABLED, PropertyCategory.Security, PropertyType.BOOL, bounds[0], PropertyName.E2E_ENCRYPTION_ENABLED, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.SECURITY_E2E_ENCRYPTION_TYPE,    PropertyCategory.Security, PropertyType.STRING, bounds[0], PropertyName.E2E_ENCRYPTION_TYPE, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.SECURITY_TLS_TYPE,               PropertyCategory.Security, PropertyType.STRING, bounds[0], PropertyName.TLS_TYPE, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);

        // The proxy entries use DISPLAY_MODE_LOCKED.
        add(PropertyID.PROXY_APPLICATION_ENDPOINT,      PropertyCategory.Proxy, PropertyType.STRING, bounds[0], PropertyName.PROXY_APPLICATION_ENDPOINT, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_LOCKED);
        // The only proxy entry with a non-empty default constant.
        add(PropertyID.PROXY_PUSH_ENDPOINT,             PropertyCategory.Proxy, PropertyType.STRING, bounds[0], PropertyName.PROXY_PUSH_ENDPOINT, PropertyDefaultValue.PROXY_PUSH_ENDPOINT_DEFAULT, ClientConfig.DISPLAY_MODE_LOCKED);
        // Filed under ApplicationSettings.
        add(PropertyID.CUSTOMIZATION_RESOURCES,         PropertyCategory.ApplicationSettings, PropertyType.STRING, bounds[0], PropertyName.CUSTOMIZATION_RESOURCES, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);

        // Password policy
        add(PropertyID.PWDPOLICY_ENABLED,               PropertyCategory.PwdPolicy, PropertyType.BOOL, bounds[0], PropertyName.PWDPOLICY_ENABLED, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.PWDPOLICY_DEFAULT_PASSWORD_ALLOWED, PropertyCategory.PwdPolicy, PropertyType.BOOL, bounds[0], PropertyName.PWDPOLICY_DEFAULT_PASSWORD_ALLOWED, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);
        // INT with no bounds, so any Integer passes validation, including negative values.
        add(PropertyID.PWDPOLICY_LENGTH,                PropertyCategory.PwdPolicy, PropertyType.INT, bounds[0], PropertyName.PWDPOLICY_LENGTH, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.PWDPOLICY_HAS_DIGITS,            PropertyCategory.PwdPolicy, PropertyType.BOOL, bounds[0], PropertyName.PWDPOLICY_HAS_DIGITS, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.PWDPOLICY_HAS_UPPER,             PropertyCategory.PwdPolicy, PropertyType.BOOL, bounds[0], PropertyName.PWDPOLICY_HAS_UPPER, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.PWDPOLICY_HAS_LOWER,             PropertyCategory.PwdPolicy, PropertyType.BOOL, bounds[0], PropertyName.PWDPOLICY_HAS_LOWER, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.PWDPOLICY_HAS_SPECIAL,           PropertyCategory.PwdPolicy, PropertyType.BOOL, bounds[0], PropertyName.PWDPOLICY_HAS_SPECIAL, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.PWDPOLICY_EXPIRES_IN_N_DAYS,     PropertyCategory.PwdPolicy, PropertyType.INT, bounds[0], PropertyName.PWDPOLICY_EXPIRES_IN_N_DAYS, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.PWDPOLICY_MIN_UNIQUE_CHARS,      PropertyCategory.PwdPolicy, PropertyType.INT, bounds[0], PropertyName.PWDPOLICY_MIN_UNIQUE_CHARS, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.PWDPOLICY_LOCK_TIMEOUT,          PropertyCategory.PwdPolicy, PropertyType.INT, bounds[0], PropertyName.PWDPOLICY_LOCK_TIMEOUT, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.PWDPOLICY_RETRY_LIMIT,           PropertyCategory.PwdPolicy, PropertyType.INT, bounds[0], PropertyName.PWDPOLICY_RETRY_LIMIT, PropertyDefaultValue.ZERO, ClientConfig.DISPLAY_MODE_NORMAL);

        // GCM
        add(PropertyID.GCM_ENABLED,                     PropertyCategory.GCM, PropertyType.BOOL, bounds[0], PropertyName.GCM_ENABLED, PropertyDefaultValue.FALSE, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.GCM_REGISTRATION_ID,             PropertyCategory.GCM, PropertyType.STRING, bounds[0], PropertyName.GCM_REGISTRATION_ID, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.GCM_SENDER_ID,                   PropertyCategory.GCM, PropertyType.STRING, bounds[0], PropertyName.GCM_SENDER_ACCOUNT, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);

        // Capabilities
        add(PropertyID.CAPABLE_APP_SUPPORT_HWA,         PropertyCategory.Capabilities, PropertyType.BOOL, bounds[0], PropertyName.CAPABLE_APP_SUPPORT_HWA, PropertyDefaultValue.TRUE, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.CAPABLE_APP_SUPPORT_PWD_POLICY,  PropertyCategory.Capabilities, PropertyType.BOOL, bounds[0], PropertyName.CAPABLE_APP_SUPPORT_PWD_POLICY, PropertyDefaultValue.TRUE, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.CAPABLE_APP_SUPPORT_CALLABLE,    PropertyCategory.Capabilities, PropertyType.BOOL, bounds[0], PropertyName.CAPABLE_APP_SUPPORT_CALLABLE, PropertyDefaultValue.TRUE, ClientConfig.DISPLAY_MODE_NORMAL);
        // Filed under ApplicationSettings, not Capabilities.
        add(PropertyID.CAPABLE_APP_VERSION,             PropertyCategory.ApplicationSettings, PropertyType.STRING, bounds[0], PropertyName.CAPABLE_APP_VERSION, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);
        add(PropertyID.CAPABLE_SUP_SDK_VERSION,         PropertyCategory.ApplicationSettings, PropertyType.STRING, bounds[0], PropertyName.CAPABLE_SUP_SDK_VERSION, PropertyDefaultValue.EMPTY_STRING, ClientConfig.DISPLAY_MODE_NORMAL);

        add(PropertyID.ADVANCED_COMPRESSION_ENABLED,    PropertyCategory.Advanced, PropertyType.BOOL, bounds[0], PropertyName.ADVANCED_COMPRESSION_ENABLED, PropertyDefaultValue.TRUE, ClientConfig.DISPLAY_MODE_NORMAL );
        // Last registration. Any new property needs its own add call in this block, or every ID
        // lookup for it will throw.
        add(PropertyID.ADVANCED_ENCRYPTION_ENABLED,     PropertyCategory.Advanced, PropertyType.BOOL, bounds[0], PropertyName.ADVANCED_ENCRYPTION_ENABLED, PropertyDefaultValue.TRUE, ClientConfig.DISPLAY_MODE_NORMAL );
    }

    /**
     * Creates a PropertyDefinition object based on the values given as parameters
     */
    private PropertyDefinition(int iID, String strCategory,int iType,
            PropertyBound oBound, String strName, Object oDefaultValue, int defaultDisplayMode) {
        // Private, and called only from add, so every instance ends up registered in the table
        // under this ID.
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
        // Builds the definition from the given arguments. No check is made that the default
        // matches the type or falls within the bound.
        PropertyDefinition propDef = new PropertyDefinition(iID, strCategory,iType, oBound, strName, oDefaultValue, defaultDisplayMode);
        // Keyed by the ID stored on the new instance. getAllPropertyIDs reads these keys back from
        // the table.
        m_tablePropertyDefinition.put(propDef.m_iID, propDef);
    }
}
