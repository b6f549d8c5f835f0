package com.sybase.mo;

/**
 * All constants are for MO usage only.
 */
public final class MoExceptionMessages
{
  // Communication error messages keyed under message ID 0x0204 from the server
  // May be used for error message lookup in message table
  /** Comm - Failed to send request to the server. */
  static public final int COMMERR_SEND_REQUEST_FAILED = 0x0204; 
  
  /** Comm - in sequence not called */
  static public final int COMMERR_TMERR_SEQ_FAIL = 0x0226; 
  /** Comm - Server authentication failed */
  static public final int COMMERR_TMERR_AUTH_FAIL = 0x0227;
  /** Comm - session error, session killed **/
  static public final int COMMERR_TMERR_SESSION_FAIL = 0x0228;
  /** Comm - Invalid client packet received by server */
  static public final int COMMERR_TMERR_BAD_PACKET = 0x0229;
  /** Comm - License Pool Full */
  static public final int COMMERR_TMERR_LICENSE_FAIL = 0x022A;
  /** Comm - Cannot Change Owner */
  static public final int COMMERR_TMERR_NO_OWNER_CHANGE = 0x022B;
  /** Comm - Missing Device type */
  static public final int COMMERR_TMERR_MISSING_DEVICE_TYPE = 0x022C;
  /** Comm - deviceid_node is NULL */
  static public final int COMMERR_TMERR_MISSING_DEVICE_ID = 0x022D;
  /** Comm - No server to handle request  */
  static public final int COMMERR_TMERR_NO_SERVER = 0x022E;
  /** Comm - header length incorrect */
  static public final int COMMERR_TMERR_BAD_HEADER_LEN = 0x022F;
  /** Comm - public header bad or missing field(s) */
  static public final int COMMERR_TMERR_BAD_PUBLIC_HEADER = 0x0230;
  /** Comm - command id is not understood by server */
  static public final int COMMERR_TMERR_UNKNOWN_CMD_ID = 0x0231;
  /** Comm - Destination URL incomplete */
  static public final int COMMERR_TMERR_INCOMPLETE_DEST_URL = 0x0232;
  /** Comm - Invalid User. Authentication failed */
  static public final int COMMERR_TMERR_BAD_CRED = 0x0233;
  /** Comm - Error allocating memory while communicating with server */
  static public final int COMMERR_TMERR_GEN_MEM_FAIL = 0x0234;
  /** Comm - Error decrypting message */
  static public final int COMMERR_TMERR_BAD_PUBLIC_KEY = 0x0235;
  /** Comm - Requested version is not recognized by server */
  static public final int COMMERR_TMERR_BAD_VERSION = 0x0236;
  /** Comm - encrypted header length incorrect */
  static public final int COMMERR_TMERR_BAD_ENCRYPTED_HEADER_LEN = 0x0237;
  /** Comm - symmetric key issue */
  static public final int COMMERR_TMERR_BAD_SYM_KEY = 0x0238;
  /** Comm - destination not handled */
  static public final int COMMERR_TMERR_INVALID_DEST = 0x0239;
  /** Comm - Invalid device detected - verification failed */
  static public final int COMMERR_TMERR_BAD_DEV_ID = 0x023A;
  /** Comm - session timeout */
  static public final int COMMERR_TMERR_SESS_TIMEOUT = 0x023B;
  /** Comm - auth timeout in server */
  static public final int COMMERR_TMERR_AUTH_TIMEOUT = 0x023C;
  /** Comm - could not start session */
  static public final int COMMERR_TMERR_SCRIPT_START_SESSION_ABORT = 0x023D;
  /** Comm - general server error */
  static public final int COMMERR_TMERR_GENERAL_SERVER = 0x023E;
  /** Comm - owner change aborted */
  static public final int COMMERR_TMERR_SCRIPT_OWNER_CHANGE_ABORT = 0x023F;
  /** Comm - Server busy */
  static public final int COMMERR_TMERR_SERVER_BUSY = 0x0240;
  /** Comm - Server is down for maintenance */
  static public final int COMMERR_TMERR_SERVER_UNDER_MAINTENANCE = 0x0241;
  /** Comm - Wrong user account specified in ownership handshake */
  static public final int COMMERR_TMERR_DEVICEVAL_WRONG_USER = 0x0242;
  /** Comm - Device value mismatch */
  static public final int COMMERR_TMERR_DEVICEVAL_WRONG_DEVICE = 0x0243;
  /** Comm - Invalid ownership value code */
  static public final int COMMERR_TMERR_DEVICEVAL_INVALID_VAL_CODE = 0x0244;
  /** Comm - Server ownership validation failed */
  static public final int COMMERR_TMERR_DEVICEVAL_VALCODE_CHK_FAILED = 0x0245;
  /** Comm - cannot read without previous write */
  static public final int COMMERR_TMERR_CANT_READ_WITHOUT_SEND = 0x0246;
  /** Comm - kill pill */
  static public final int COMMERR_TMERR_KILL_PILL = 0x0247;
  /** Comm - validation of the server certificate failed */
  static public final int COMMERR_TMERR_SERVER_KEY_VALIDATION_FAILED = 0x0248;

  // Parameter messages
  static public final int PARAM_ERR_PARAM_DATA_SIZE = 0x0514;
  /**
   * Codes in this group step by one except where gaps are left (0x0515 to 0x0517, 0x051A to
   * 0x051D); new codes should not reuse a gap without checking the server's message table.
   */
  static public final int PARAM_ERR_PARAM_NOT_FOUND = 0x0518;
  static public final int PARAM_ERR_NULL_ARG = 0x0519;
  static public final int PARAM_ERR_PARAM_NAME_EMPTY = 0x051E;
  static public final int PARAM_ERR_PARAM_STREAMING_FAILURE = 0x051F;

  //MO Related
  static public final int MOCA_INVALID_APPLICATION_ID = 0x15E0;
  /**
   * MO codes share the 0x15E0 block with the MO client codes that follow; the block continues
   * without a break into 0x15E4 and beyond.
   */
  static public final int MOCA_UNSUPPORTED = 0x15E1;
  static public final int MOCA_DELETE_REQUESTS_MISSING_REQUIRED_PARAM = 0x15E2;
  static public final int MOCA_MISSING_REQUIRED_PARAM = 0x15E3;
  
  //MO Client Related
  static public final int MOCA_DATA_CORRUPTION_USER_ID = 0x15E4;
  static public final int MOCA_DATA_CORRUPTION_DEVICE_ID = 0x15E5;
  static public final int MOCA_DATA_COULD_NOT_GET_COMPUTERNAME = 0x15E6;
  static public final int MOCA_ILLEGAL_DEVICE_ID_SPECIFIED = 0x15E7;
  static public final int MOCA_DATA_DEVICE_CONNECTION_ID_NOT_FOUND = 0x15E8;
  static public final int MOCA_DATA_INVALID_REQUEST_PARAMS = 0x15E9;
  static public final int MOCA_DATA_INVALID_USER_ID = 0x15EA;
  static public final int MOCA_DATA_INVALID_DEVICE_ID = 0x15EB;
  static public final int MOCA_DATA_INVALID_CONNETION_NAME = 0x15EC;
  static public final int MOCA_DATA_INVALID_OBJECT_NAME = 0x15ED;
  static public final int MOCA_DATA_INVALID_METHOD_NAME = 0x15EE;
  static public final int MOCA_DATA_OUTPUT_ERROR = 0x15EF;
  static public final int MOCA_OBJECT_NOT_REGISTERED = 0x15F0;
  static public final int MOCA_DATA_INVALID_APPLICATION_NAME = 0x15F1;
  static public final int MOCA_DEVICE_DATA_STORED_RESULTS_NOT_FOUND = 0x15F2;
  static public final int MOCA_DATA_QUEUED_MESSAGES_RECORD_NOT_FOUND = 0x15F3;
  static public final int MOCA_DATA_QUEUED_MESSSAGE_INVALID_STATE = 0x15F4;
  static public final int MOCA_ALREADY_STARTED = 0x15F5;
  static public final int MOCA_NOT_STARTED = 0x15F6;
  static public final int MOCA_DATA_USER_DEVICE_ID_NOT_FOUND = 0x15F7;
  static public final int MOCA_CLIENT_QUEUE_INITIALIZE_FAILURE = 0x15F8;
  static public final int MOCA_TOO_MANY_MOCA_CLIENT_INSTANCES = 0x15F9;
  static public final int MOCA_DEVICE_DATA_STORED_REQUESTS_NOT_FOUND = 0x15FA;  
  static public final int MOCA_ASYNC_OBJECT_NOT_REGISTERED = 0x15FB;
  static public final int MOCA_DEVICE_DATA_STORED_RESULTS_FAILURE = 0x15FC;
  /**
   * 0x15FD is skipped between the stored-results failure code and this one, so the sequence is not
   * contiguous here.
   */
  static public final int MOCA_MISSING_REQUEST_ID = 0x15FE;
  static public final int MOCA_CLIENT_ERROR_NOT_HANDLED = 0x15FF;
  static public final int MOCA_LOG_OPEN_FAILED = 0x1600;
  static public final int MOCA_SETUSER_SETDEVICEID = 0x1601;
  static public final int MOCA_DATA_USER_DEVICE_ID_2_NOT_FOUND = 0x1602;
  static public final int MOCA_UNEXPECTED_MOERR_CAUGHT = 0x1603;
  static public final int MOCA_UNEXPECTED_EXCEPTION_CAUGHT = 0x1604;
  static public final int MOCA_CLIENT_NOT_INITIALIZED = 0x1605;
  /**
   * Long names wrap onto the next line; the value is still a single int constant like the others.
   */
  static public final int MOCA_QUEUED_ITEM_NOT_DELIVERED_DUE_TO_MAX_RETRY =
    0x1606;
  static public final int MOCA_RETRY_REQUEST_AT_LOWER_PRIORITY = 0x1607;
  static public final int MOCA_MESSAGES_TIMEOUT_UNEXPECTED_EXCEPTION_CAUGHT =
    0x1608;
  static public final int MOCA_MESSAGE_TIMED_OUT_IN_QUEUE = 0x1609;
  static public final int MOCA_POWER_MANAGER_START_FAILED = 0x160A;
  static public final int MOCA_USER_CONNECTION_ALREADY_PROCESSING_A_REQUEST =
    0x160B;
  static public final int MOCA_USER_SERIALIZATION_FAILED = 0x160C;
  static public final int MOCA_SET_WORKER_THREAD_COUNT_BEFORE_START = 0x160D;
  static public final int MOCA_CLIENT_PROCESSING_REQUEST_ID_BAD = 0x160E;
  static public final int MOCA_ENCRYPTION_FAILED = 0x160F;
  static public final int MOCA_DECRYPTION_FAILED = 0x1610;
  static public final int MOCA_QUEUED_ITEM_NOT_DELIVERED_DUE_TO_DECRYPT_FAIL =
    0x1611;
  static public final int MOCA_QUEUED_ITEM_NOT_DELIVERED_DUE_TO_CRC_FAIL =
    0x1612;
  static public final int MOCA_MESSAGE_INVALID_NO_OBJECTNAME = 0x1613;
  static public final int MOCA_MESSAGE_INVALID_NO_METHODNAME = 0x1614;
  static public final int MOCA_MESSAGE_INVALID_NO_REQUESTID = 0x1615;
  static public final int MOCA_MESSAGES_DELIVERY_UNEXPECTED_EXCEPTION_CAUGHT =
    0x1616;
  static public final int MOCA_ADD_DEVICE_REQUEST_FAILURE_UPDATING_RECORD =
    0x1617;
  static public final int MOCA_DATA_FAILED_TO_OPEN_NAMED_EVENT = 0x1618;
  static public final int MOCA_DATA_STORE_REQUEST_PARSE_FAILURE = 0x1619;
  static public final int MOCA_FAILED_TO_STOP = 0x161A;
  static public final int MOCA_INVALID_PARAM_DATA = 0x161B;
  
  //MO
  /** MO - sync or async request canceled by the user */
  static public final int MO_USER_CANCELLED = 0x19C8;
  
  //SUP
  static public final int SUP_NO_APP_ID = 0x1B00;

  //Enterprise Manager Exceptions
  static public final int EM_INVALID_PARAM_DATATYPE_ERROR = 0x1B5D;
  /**
   * Enterprise Manager codes are sparse within 0x1B5D to 0x1BDC, so a code's position in this list
   * says nothing about its neighbours' values.
   */
  static public final int EM_INVALID_PARAM_ERROR = 0x1B5E;
  static public final int EM_INSUFFICIENT_READ_DATA_ERROR = 0x1B5F;
  static public final int EM_RS_INVALID_FIELD_TYPE_ERROR = 0x1B7B;
  static public final int EM_RS_BAD_RECORDSET_STREAM_ERROR = 0x1B85;
  static public final int EM_INVALID_TYPE_ERROR = 0x1BB2;
  static public final int EM_METHOD_NAME_TOO_LONG = 0x1BB3;
  static public final int EM_UNKNOWN_SERVER_RESPONSE = 0x1BB4;
  static public final int EM_ASSERTION_FAILURE = 0x1BDA;
  static public final int EM_IO_EXCEPTION_ERROR = 0x1BDC;
  
  //SSL Data Security Error
  static public final int CLIENT_CERTIFICATE_INVALID = 0x1C20;
  /**
   * Client and server certificate failures take adjacent codes, 0x1C20 and 0x1C21.
   */
  static public final int SERVER_CERTIFICATE_INVALID = 0x1C21;
  
  //From SUP pim thread -- SUPOBJ_*
  static public final int SUPOBJ_FACTORY_STRING_EXCEPTION = 0x283D;
  /**
   * Each SUPOBJ operation takes a pair of codes: the even one reports a string exception and the
   * following odd one an unknown exception for the same operation.
   */
  static public final int SUPOBJ_FACTORY_UNKNOWN_EXCEPTION = 0x283E;
  static public final int SUPOBJ_ASYNC_METHOD_CALL_FROM_SERVER_STRING_EXCEPTION = 0x283F;
  static public final int SUPOBJ_ASYNC_METHOD_CALL_FROM_SERVER_UNKNOWN_EXCEPTION = 0x2840;
  static public final int SUPOBJ_REFRESH_ALL_DATA_STRING_EXCEPTION = 0x2841;
  static public final int SUPOBJ_REFRESH_ALL_DATA_UNKNOWN_EXCEPTION = 0x2842;
  static public final int SUPOBJ_PROCESS_DATASTORE_CLEARED_STRING_EXCEPTION = 0x2843;
  static public final int SUPOBJ_PROCESS_DATASTORE_CLEARED_UNKNOWN_EXCEPTION = 0x2844;
  static public final int SUPOBJ_CONNECTION_STATE_CHANGED_STRING_EXCEPTION = 0x2845;
  static public final int SUPOBJ_CONNECTION_STATE_CHANGED_UNKNOWN_EXCEPTION = 0x2846;
  static public final int SUPOBJ_RELEASE_STRING_EXCEPTION = 0x2847;
  static public final int SUPOBJ_RELEASE_UNKNOWN_EXCEPTION = 0x2848;
  static public final int SUPOBJ_PIM_CHANGE_NOTIFICATION_STRING_EXCEPTION = 0x2849;
  static public final int SUPOBJ_PIM_CHANGE_NOTIFICATION_UNKNOWN_EXCEPTION = 0x284A;
  
  //From Enterprise Manager Monitor
  static public final int ROBIE_CLIENT_UNHANDLED_EXCEPTION = 0x4e21;
  /**
   * These codes are written in lower-case hex and run in sequence from 0x4e21.
   */
  static public final int ROBIE_CLIENT_UNABLE_TO_OPEN_TABLE = 0x4e22;
  static public final int ROBIE_CLIENT_UNABLE_TO_OPEN_STORE = 0x4e23;
  static public final int ROBIE_CLIENT_UNABLE_TO_LAUNCH_SA = 0x4e24;
  static public final int ROBIE_CLIENT_UNKNOWN_METHOD = 0x4e25;
  static public final int ROBIE_CLIENT_SYNCAGENT_START_FAILURE = 0x4e26;
  static public final int ROBIE_CLIENT_LISTENER_START_FAILURE = 0x4e27;
}
