/*
 * Assigns a fixed int to each client property, so a setting can be named by number. Values below
 * CLIENT_SIDE_BASE (10000) form one range, mostly grouped by topic in blocks that start at a
 * multiple of 100. Values built as CLIENT_SIDE_BASE + n form a second range, from 10001 up to
 * 20001. Several constants are aliases that share a value with another, so a switch on these
 * values can hold only one of each pair as a case label. The class holds only constants, with no
 * state or methods.
 */
package com.sybase.messaging.common;

public class PropertyID
{
    // Property IDs for all client properties

    // Server Settings
    final static int CLIENT_SIDE_BASE = 10000;
    /**
     * Shares the value 3 with CONNECTION_FARM_ID below, so the two cannot be told apart once
     * reduced to an int.
     */
    public final static int CONNECTION_COMPANY_ID = 3;
    /**
     * Zero belongs to UNKNOWN alone; no other constant here has the value 0.
     */
    public final static int UNKNOWN = 0;
    public final static int CONNECTION_SERVER_NAME = 1;
    public final static int CONNECTION_SERVER_PORT = 2;
    public final static int CONNECTION_FARM_ID = 3;
    /**
     * Client-side IDs are offsets from CLIENT_SIDE_BASE, so 10000 + 1 gives 10001 here. Offset 3
     * is not used, so the verification key that follows is 10004.
     */
    public final static int CONNECTION_USER_NAME = CLIENT_SIDE_BASE + 1;
    public final static int CONNECTION_ACTIVATION_CODE = CLIENT_SIDE_BASE + 2;
    public final static int CONNECTION_SERVER_VERIFICATION_KEY = CLIENT_SIDE_BASE + 4;
    public final static int CONNECTION_AUTO_REGISTRATION_HINT = CLIENT_SIDE_BASE + 5;
    /**
     * CONNECTION_PASSWORD and CONNECTION_CERTIFICATE_PATH resolve to 10006 and 10007.
     * CONNECTION_DOMAIN below is the plain 7, so it lies in the server-side range even though it
     * sits among client-side IDs.
     */
    public final static int CONNECTION_PASSWORD = CLIENT_SIDE_BASE + 6;
    public final static int CONNECTION_CERTIFICATE_PATH = CLIENT_SIDE_BASE + 7;
    public final static int CONNECTION_DOMAIN = 7;
    /**
     * Values 8 to 12 are declared twice, once under these SYNC_SVR names and once under the longer
     * SYNCHRONIZATION_SERVER names below. Each pair is one property, and either name yields the
     * same int.
     */
    public final static int CONNECTION_SYNC_SVR_HOST = 8;
    public final static int CONNECTION_SYNC_SVR_PORT = 9;
    public final static int CONNECTION_SYNC_SVR_PROTOCOL = 10;
    public final static int CONNECTION_SYNC_SVR_URL_SUFFIX = 11;
    public final static int CONNECTION_SYNC_SVR_STREAM_PARAMS = 12;
    public final static int CONNECTION_SYNCHRONIZATION_SERVER_HOST = 8;
    public final static int CONNECTION_SYNCHRONIZATION_SERVER_PORT = 9;
    public final static int CONNECTION_SYNCHRONIZATION_SERVER_PROTOCOL = 10;
    public final static int CONNECTION_SYNCHRONIZATION_SERVER_URL_SUFFIX = 11;
    public final static int CONNECTION_SYNCHRONIZATION_SERVER_STREAM_PARAMETERS = 12;
    /**
     * Jumps to 20, leaving 13 to 19 unassigned in the connection block.
     */
    public final static int CONNECTION_USE_HTTPS = 20;

    // User Reg properties
    public final static int USER_REG_PIN_LENGTH = 900;
    public final static int USER_REG_EXPIRATION = 901;
    public final static int USER_REG_ACTIVATION_EMAIL_BODY = 902;
    public final static int USER_REG_EMAIL_CC_LIST = 903;
    public final static int USER_REG_CLIENT_DOWNLOAD_ADDRESS = 904;

    // Device related properties
    public final static int DEVICE_MODEL = 1200;
    public final static int DEVICE_SUBTYPE = 1201;
    public final static int DEVICE_PHONE_NUMBER = 1202;
    public final static int DEVICE_IMSI = 1203;

    // Advanced settings
    public final static int CONNECTION_KEEP_ALIVE = 1300;
    /**
     * Alias: resolves to 1300, the same ID as CONNECTION_KEEP_ALIVE.
     */
    public final static int ADVANCED_KEEP_ALIVE_FREQ = CONNECTION_KEEP_ALIVE;

    public final static int ADVANCED_STATUS_COUNT = 1301;
    public final static int ADVANCED_MOCA_TRACE_LEVEL = 1302;
    public final static int ADVANCED_MOCA_TRACE_SIZE = 1303;
    public final static int ADVANCED_ALLOW_ROAMING = 1304;
    public final static int ADVANCED_RELAY_SVR_URL_TEMPLATE = 1305;
    /**
     * Alias of ADVANCED_RELAY_SVR_URL_TEMPLATE, both 1305. 1306 is not assigned, so compression
     * comes next at 1307.
     */
    public final static int ADVANCED_URL_PREFIX = ADVANCED_RELAY_SVR_URL_TEMPLATE;
    public final static int ADVANCED_COMPRESSION_ENABLED = 1307;
    public final static int ADVANCED_ENCRYPTION_ENABLED = 1308;

    // Client side properties
    public final static int ADVANCED_ENABLED = CLIENT_SIDE_BASE + 200;
    public final static int ADVANCED_RESTORE = CLIENT_SIDE_BASE + 201;
    public final static int ADVANCED_RESTART = CLIENT_SIDE_BASE + 202;
    public final static int DEVICE_HAS_SYNCED = CLIENT_SIDE_BASE + 300;
    public final static int ADVANCED_SERVER_VERSION = CLIENT_SIDE_BASE + 301;
    public final static int ADVANCED_VER_REFRESH_TIME = CLIENT_SIDE_BASE + 302;
    public final static int ADVANCED_UI_FLAGS = CLIENT_SIDE_BASE + 1000;
    public final static int ADVANCED_HEART_BEAT_TIME = CLIENT_SIDE_BASE + 1001;
    public final static int ADVANCED_RESTORE_STATE = CLIENT_SIDE_BASE + 1002;
    public final static int ADVANCED_RESTORE_REASON = CLIENT_SIDE_BASE + 1003;
    public final static int ADVANCED_LOG_TO_SERVER_MSG = CLIENT_SIDE_BASE + 1004;
    public final static int ADVANCED_SERVER_CHANGE_MODE = CLIENT_SIDE_BASE + 1005;
    /**
     * Unlike its neighbours, this one is not offset by CLIENT_SIDE_BASE. It is 2100, the same
     * value as SMS_NOTIFY_ENABLED.
     */
    public final static int ADVANCED_SMS_NOTIFY = 2100;
    
    // Filter types properties
    public final static int FT_SM_LEVEL = 1400;
    public final static int FT_CLIENT_OB_VERSION = 1401;
    public final static int FT_CLIENT_SM_VERSION = 1402;
    public final static int FT_CLIENT_CD_VERSION = 1403;
    public final static int FT_FORCE_SM_AT_ACTIVATION = 1404;
    /**
     * 1405 is skipped, so FT_CLIENT_MO_VERSION is 1406.
     */
    public final static int FT_CLIENT_MO_VERSION = 1406;

    // Notify server supported features
    public final static int ENOTIFY_ENABLED = 1500;
    public final static int ENOTIFY_FROM_USER = 1501;
    public final static int ENOTIFY_SUBJECT = 1502;
    public final static int ENOTIFY_BODY = 1503;

    // Exchange settings
    public final static int EXCHANGE_ENABLE_CLIENT_MEETINGS = 1600;

    public final static int GROUPWARE_TYPE = 2000;
    public final static int SERVER_PUB_KEY = 2001;

    // Properties associated with Notify
    public final static int SMS_NOTIFY_ENABLED = 2100;
    public final static int SMS_DELIVERY_THRESHOLD = 2101;

    public final static int FEATURES_CORPDIR_ENABLED = 2200;
    public final static int FEATURES_WIDGETS_ENABLED = 2201;

    // Customization specifics
    public final static int CUSTOM_CUSTOM1 = 2300;
    public final static int CUSTOM_CUSTOM2 = 2301;
    public final static int CUSTOM_CUSTOM3 = 2302;
    public final static int CUSTOM_CUSTOM4 = 2303;
    
    // Device ID
    public final static int DEVICE_ID = 2304;

    // iPhone Security settings on the server side
    public final static int IPHONE_SEC_MIN_PASSWORD_LENGTH = 2400;
    public final static int IPHONE_SEC_REQUIRE_STRONG_PASSWORD = 2401;
    public final static int IPHONE_SEC_IDLE_TIMEOUT = 2402;
    public final static int IPHONE_SEC_MISSED_PASSWORD_DATA_WIPE = 2403;

    // Scheduled Sync send-to-server information
    public final static int SCHEDULED_SYNC_ENABLED = 2500;
    public final static int SCHEDULED_SYNC_PEAK_FREQ = 2501;
    public final static int SCHEDULED_SYNC_OFF_PEAK_FREQ = 2502;
    public final static int SCHEDULED_SYNC_PEAK_START_TIME = 2503;
    public final static int SCHEDULED_SYNC_PEAK_END_TIME = 2504;
    public final static int SCHEDULED_SYNC_PEAK_DAYS = 2505;
    
    // APNS settings
    public final static int APNS_ENABLED = 2600;
    /**
     * APNS IDs are offsets from APNS_ENABLED, so this block runs 2601 to 2606 with no gaps.
     * Changing the base shifts all six.
     */
    public final static int APNS_POPUP = APNS_ENABLED + 1;
    public final static int APNS_BADGE = APNS_ENABLED + 2;
    public final static int APNS_SOUND = APNS_ENABLED + 3;
    public final static int APNS_DELIVERY_THRESHOLD = APNS_ENABLED + 4;
    public final static int APNS_MESSAGE = APNS_ENABLED + 5;
    public final static int APNS_DEVICE_TOKEN = APNS_ENABLED + 6;
    
    // Blackberry settings
    public final static int BLACKBERRY_ENABLED = 2700;
    public final static int BLACKBERRY_DEVICE_PIN = BLACKBERRY_ENABLED + 1;
    public final static int BLACKBERRY_PUSH_BES_PORT = BLACKBERRY_ENABLED + 2;
    public final static int BLACKBERRY_DELIVERY_THRESHOLD = BLACKBERRY_ENABLED + 3;
    /**
     * Offset 4 is skipped, so 2704 is unused and BLACKBERRY_PUSH_APP_ID is 2705. The block ends at
     * 2710.
     */
    public final static int BLACKBERRY_PUSH_APP_ID = BLACKBERRY_ENABLED + 5;
    public final static int BLACKBERRY_PUSH_API_URL = BLACKBERRY_ENABLED + 6;
    public final static int BLACKBERRY_PUSH_NOT_IN_USE = BLACKBERRY_ENABLED + 7;
    public final static int BLACKBERRY_PUSH_LISTENER_STATUS = BLACKBERRY_ENABLED + 8;
    public final static int BLACKBERRY_PUSH_BIS_PORT = BLACKBERRY_ENABLED + 9;
    public final static int BLACKBERRY_PUSH_LISTENER_TYPE = BLACKBERRY_ENABLED + 10;

    // Security settings
    public final static int SECURITY_E2E_ENCRYPTION_ENABLED = 2800;
    public final static int SECURITY_E2E_ENCRYPTION_TYPE = 2801;

    /**
     * Derived from the E2E type: 2801 + 1 gives 2802.
     */
    public final static int SECURITY_TLS_TYPE = SECURITY_E2E_ENCRYPTION_TYPE + 1;

    /**
     * 2903 stands alone; no other ID here falls between 2900 and 2999.
     */
    public final static int CUSTOMIZATION_RESOURCES = 2903;

    // Proxy Settings
    public final static int PROXY_APPLICATION_ENDPOINT = 3000;
    public final static int PROXY_PUSH_ENDPOINT = PROXY_APPLICATION_ENDPOINT + 1;

    // Password Policy Settings
    public final static int PWDPOLICY_ENABLED = 3100;
    /**
     * Password policy IDs are PWDPOLICY_ENABLED plus 1 to 10, that is 3101 to 3110, so moving the
     * base moves the whole block.
     */
    public final static int PWDPOLICY_DEFAULT_PASSWORD_ALLOWED = PWDPOLICY_ENABLED + 1;
    public final static int PWDPOLICY_LENGTH = PWDPOLICY_ENABLED + 2;
    public final static int PWDPOLICY_HAS_DIGITS = PWDPOLICY_ENABLED + 3;
    public final static int PWDPOLICY_HAS_UPPER = PWDPOLICY_ENABLED + 4;
    public final static int PWDPOLICY_HAS_LOWER = PWDPOLICY_ENABLED + 5;
    public final static int PWDPOLICY_HAS_SPECIAL = PWDPOLICY_ENABLED + 6;
    public final static int PWDPOLICY_EXPIRES_IN_N_DAYS = PWDPOLICY_ENABLED + 7;
    public final static int PWDPOLICY_MIN_UNIQUE_CHARS = PWDPOLICY_ENABLED + 8;
    public final static int PWDPOLICY_LOCK_TIMEOUT = PWDPOLICY_ENABLED + 9;
    public final static int PWDPOLICY_RETRY_LIMIT = PWDPOLICY_ENABLED + 10;

    /**
     * GCM IDs run 3200 to 3202 by offset from GCM_ENABLED.
     */
    public final static int GCM_ENABLED = 3200;
    public final static int GCM_REGISTRATION_ID = GCM_ENABLED + 1;
    public final static int GCM_SENDER_ID = GCM_ENABLED + 2;
    
    // Capabilities
    public final static int CAPABLE_APP_SUPPORT_HWA = 3300;
    /**
     * Offsets from CAPABLE_APP_SUPPORT_HWA give 3301 to 3304.
     */
    public final static int CAPABLE_APP_SUPPORT_PWD_POLICY = CAPABLE_APP_SUPPORT_HWA + 1;
    public final static int CAPABLE_APP_SUPPORT_CALLABLE = CAPABLE_APP_SUPPORT_HWA + 2;
    public final static int CAPABLE_APP_VERSION = CAPABLE_APP_SUPPORT_HWA + 3;
    public final static int CAPABLE_SUP_SDK_VERSION = CAPABLE_APP_SUPPORT_HWA + 4;

    // Synthetic properties
    public final static int SETTINGS_EXCHANGE_COMPLETE = CLIENT_SIDE_BASE + 10000;
    public final static int SETTINGS_COMPLETE = CLIENT_SIDE_BASE + 10001;
}
