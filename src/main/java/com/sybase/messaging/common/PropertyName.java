/*
 * Holds the text keys for settings, one static String field per setting, grouped by topic much as
 * PropertyID groups its numbers. The fields are static but not final, so any class in this package
 * can read or reassign them. There are no methods. Keys are mostly unique, but "Enabled" appears
 * twice, and two keys contain spaces. Several field names differ from their key text or from the
 * PropertyID constant on the same topic, so trace a setting by its key text rather than by its
 * field name.
 */
package com.sybase.messaging.common;

/**
 * Class that contains all property names.
 *
 */
class PropertyName
{
    /*
     * These are all the well-known settings names
     */
    static String SERVER_NAME = "ServerName";
    static String SERVER_PORT = "ServerPort";
    static String COMPANY_ID = "CompanyId";
    static String USER_NAME = "UserName";
    static String ACTIVATION_CODE = "ActivationCode";
    static String SERVER_VERIFICATION_KEY = "ServerVerificationKey";
    static String REGISTRATION_METHOD = "RegMethod";
    static String CERTIFICATE_PATH = "CertPath";
    static String PASSWORD = "Password";
    static String DOMAIN_NAME = "DomainName";
    /**
     * The five synchronization-server keys share the "SS_" prefix. PropertyID gives these settings
     * the values 8 to 12, each under two alias names.
     */
    static String SYNCH_SERVER_HOST = "SS_Host";
    static String SYNCH_SERVER_PORT = "SS_Port";
    static String SYNCH_SERVER_PROTOCOL = "SS_Prot";
    static String SYNCH_SERVER_URL_SUFFIX = "SS_URL_SUF";
    static String SYNCH_SERVER_STREAM_PARAMETERS = "SS_Params";
    static String USE_HTTPS = "UseHTTPS";
    /**
     * PropertyID numbers this setting ADVANCED_SERVER_CHANGE_MODE, 10000 + 1005 = 11005, while
     * this field carries no ADVANCED prefix.
     */
    static String SERVER_CHANGE_MODE = "ServerChangeMode";

    /**
     * The key "Enabled" is also used by GCM_ENABLED below, so the two fields hold the same text
     * and cannot be told apart by key alone.
     */
    static String PIM_ENABLED = "Enabled";
    /**
     * None of these PIM, folder, outbox and task keys has a constant of the same name in
     * PropertyID.
     */
    static String PAST_APPT_CNT = "PastApptCnt";
    static String PIM_SEND_DEVICE_CHANGES = "SendDeviceChanges";
    static String PREVIEW_MSG_SIZE = "PreviewMsgSize";
    static String PAST_DAYS = "PastDays";
    /**
     * Short keys such as "Count", "All" and "Flags" carry no prefix. They stay unique here only
     * because no other field in this class uses the same text.
     */
    static String SUBFOLDERS_COUNT = "Count";
    static String SUBFOLDERS_APPLY_ALL = "All";
    static String SUBFOLDERS_FLAGS = "Flags";
    static String OUTBOX_SIGNATURE = "Signature";
    static String SAVE_SENT_ITEMS = "SaveSentItems";
    static String TASKS_UNCOMPLETED = "UncompletedOnly";

    static String DEVICE_MODEL = "Model";
    /**
     * The key "SyncedStores" is held by a field named DEVICE_HAS_SYNCED, the name PropertyID gives
     * to 10300.
     */
    static String DEVICE_HAS_SYNCED = "SyncedStores";
    static String DEVICE_PHONE_NUMBER = "PhoneNumber";
    static String DEVICE_IMSI = "IMSI";

    // Advanced settings
    static String ADVANCED_SMS_NOTIFY = "SMSNotify";
    static String ADVANCED_RESTORE = "Restore";
    static String ADVANCED_RESTART = "Restart";
    static String ADVANCED_SERVER_VERSION = "ServerVer";
    static String ADVANCED_VERSION_REFRESH_TIME = "VerRefreshTime";
    static String ADVANCED_KEEP_ALIVE = "KeepAlive";
    static String ADVANCED_STATUS_COUNT = "StatusCount";
    static String ADVANCED_MOCA_TRACE_LEVEL = "MocaTraceLevel";
    static String ADVANCED_MOCA_TRACE_SIZE = "MocaTraceSize";
    static String ADVANCED_UI_FLAGS = "UiFlags";
    static String ADVANCED_HEART_BEAT_TIME = "HeartBeatTime";
    static String ADVANCED_RESTORE_STATE = "RestoreState";
    static String ADVANCED_ALLOW_ROAMING = "AllowRoaming";
    /**
     * PropertyID has ADVANCED_URL_PREFIX rather than a suffix constant, so this key and that ID do
     * not share a name.
     */
    static String ADVANCED_URL_SUFFIX = "URLSuffix";
    static String ADVANCED_COMPRESSION_ENABLED = "CompressionEnabled";
    static String ADVANCED_ENCRYPTION_ENABLED = "EncryptionEnabled";
    /**
     * No PropertyID constant carries this name.
     */
    static String ADVANCED_DEVICE_MSG_URL_BASE = "DevMsgUrlBase";
    
    static String SERVER_PUB_KEY = "ServerPubKey";
    static String GROUPWARE_TYPE = "GroupwareType";
    static String ADVANCED_RESTORE_REASON = "RestoreReasonMsg";
    static String ADVANCED_LOG_TO_SERVER_MSG = "LogToServerMsg";
    /**
     * The field spells out SECURITY_MANAGER_LEVEL, while PropertyID uses the shorter FT_SM_LEVEL
     * (1400).
     */
    static String FT_SECURITY_MANAGER_LEVEL = "SecurityManagerLevel";
    static String FT_CLIENT_OB_VERSION = "ClientOBVersion";
    static String FT_CLIENT_SM_VERSION = "ClientSMVersion";
    static String FT_CLIENT_CD_VERSION = "ClientCDVersion";
    static String FT_CLIENT_MO_VERSION = "ClientMOVersion";
    static String FT_FORCE_SM_AT_ACTIVATION = "ForceSMAtActivation";

    /**
     * The SMTP and IMAP keys have no constant of the same name in PropertyID.
     */
    static String SMTP_USER = "SMTPUser";
    static String SMTP_PASSWORD = "SMTPPassword";
    static String SMTP_EMAIL_ADDRESS = "SMTPEmailAddr";
    static String SMTP_EMAIL_ADDR_DISPLAY = "SMTPDisplay";
    static String IMAP_USER_NAME = "IMAPUserName";
    static String IMAP_PASSWORD = "IMAPPassword";

    static String FEATURES_CORPDIR_ENABLE = "CorpDirEnable";
    /**
     * The key is "WorkflowsEnable", although both this field and
     * PropertyID.FEATURES_WIDGETS_ENABLED speak of widgets.
     */
    static String FEATURES_WIDGETS_ENABLE = "WorkflowsEnable";

    // Customization specifics
    static String CUSTOM1 = "Custom1";
    static String CUSTOM2 = "Custom2";
    static String CUSTOM3 = "Custom3";
    static String CUSTOM4 = "Custom4";
    
    static String DEVICE_ID = "DeviceID";

    //  Scheduled sync settings
    static String SCHEDULED_SYNC = "SchedSync";
    static String SCHEDULED_SYNC_PEAK_FREQ = "PeakFreq";
    static String SCHEDULED_SYNC_OFF_PEAK_FREQ = "OffPeakFreq";
    static String SCHEDULED_SYNC_PEAK_START_TIME = "PeakFreqStart";
    static String SCHEDULED_SYNC_PEAK_END_TIME = "PeakFreqEnd";
    static String SCHEDULED_SYNC_PEAK_DAYS = "PeakDays";
    
    //  Blackberry settings
    static String BLACKBERRY_DEVICE_PIN = "DevicePIN";
    static String BLACKBERRY_BES_PUSH_PORT = "BESPushPort";
    static String BLACKBERRY_BIS_PUSH_PORT = "BISPushPort";
    /**
     * The key "PushEnabled" does not mention BlackBerry, although the field name does.
     */
    static String BLACKBERRY_ENABLED = "PushEnabled";
    static String BLACKBERRY_APP_ID = "BBAppId";
    static String BLACKBERRY_PUSH_BASE_URL = "PushApiBaseUrl";
    static String BLACKBERRY_LISTENER_TYPE = "BBListenerType";
    static String BLACKBERRY_LISTENER_STATUS = "BBListenerStatus";
    
    //  Security settings
    static String E2E_ENCRYPTION_ENABLED = "E2EEnabled";
    static String E2E_ENCRYPTION_TYPE = "E2EType";
    static String TLS_TYPE = "TlsType";

    static String PROXY_APPLICATION_ENDPOINT = "AppEndpoint";
    static String PROXY_PUSH_ENDPOINT = "PushEndpoint";

    static String CUSTOMIZATION_RESOURCES = "CustomizationResources";

    // Password Policy settings
    static String PWDPOLICY_ENABLED = "PwdPolicyEnabled";
    static String PWDPOLICY_DEFAULT_PASSWORD_ALLOWED = "PwdPolicyDefaultPasswordAllowed";
    static String PWDPOLICY_LENGTH = "PwdPolicyLength";
    static String PWDPOLICY_HAS_DIGITS = "PwdPolicyHasDigits";
    static String PWDPOLICY_HAS_UPPER = "PwdPolicyHasUpper";
    static String PWDPOLICY_HAS_LOWER = "PwdPolicyHasLower";
    static String PWDPOLICY_HAS_SPECIAL = "PwdPolicyHasSpecial";
    static String PWDPOLICY_EXPIRES_IN_N_DAYS = "PwdPolicyExpiresInNDays";
    static String PWDPOLICY_MIN_UNIQUE_CHARS = "PwdPolicyMinUniqueChars";
    static String PWDPOLICY_LOCK_TIMEOUT = "PwdPolicyLockTimeout";
    static String PWDPOLICY_RETRY_LIMIT = "PwdPolicyRetryLimit";

    /**
     * This is the same "Enabled" text as PIM_ENABLED. The next two keys, "Registration ID" and
     * "Sender Account", are the only ones in this class that contain a space.
     */
    static String GCM_ENABLED = "Enabled";
    static String GCM_REGISTRATION_ID = "Registration ID";
    static String GCM_SENDER_ACCOUNT = "Sender Account";
    
    // Capabilities
    static String CAPABLE_APP_SUPPORT_HWA = "AppSupportHWA";
    static String CAPABLE_APP_SUPPORT_PWD_POLICY = "AppSupportPwdPol";
    static String CAPABLE_APP_SUPPORT_CALLABLE = "AppSupportCallable";
    static String CAPABLE_APP_VERSION = "AppVersion";
    static String CAPABLE_SUP_SDK_VERSION = "SupSdkVersion";
}
