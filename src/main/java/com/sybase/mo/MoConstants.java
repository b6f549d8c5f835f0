package com.sybase.mo;

/**
 * MoConstants holds string constants: the param names of a server error reply, the protocol
 * names, the provisioning-file keys and delimiters, and the device types sent to the server.
 */
public final class MoConstants
{
	// Param names of a server error reply (command 108).
	public static final String ERROR_PARAM_ERROR_CODE = "ErrorCode";
	public static final String ERROR_PARAM_NATIVE_ERROR_CODE = "NativeErrorCode";
	public static final String ERROR_PARAM_MESSAGE = "Message";
	public static final String ERROR_PARAM_DETAIL = "Detail";
	public static final String ERROR_PARAM_SOURCE = "Source";

	// Protocol names, matched without regard to case.
	public static final String HTTPS_PROTOCOL = "https";
	public static final String HTTP_PROTOCOL = "http";

	// Provisioning data: pairs are separated by ';' and split at the first '='.
	public static final String CONN_STR_DELIMITER = ";";
	/**
	 * Splitting at the first '=' lets a value contain '='. For example,
	 * "serververificationkey=ab=c" keeps the value "ab=c".
	 */
	public static final String CONN_STR_EQUAL = "=";

	// Provisioning keys, lowercase, each searched in the lowercased pair. The _CHAR forms are short
	// alternative keys; they end in '=' so they do not match inside a longer key.
	public static final String CONN_STR_SERVER_DELIMITER = "servername";
	public static final String CONN_STR_SERVER_DELIMITER_CHAR = "server=";
	public static final String CONN_STR_PORT_DELIMITER = "serverport";
	public static final String CONN_STR_PORT_DELIMITER_CHAR = "port=";
	public static final String CONN_STR_COMPANY_ID_DELIMITER = "companyid";
	public static final String CONN_STR_COMPANY_ID_DELIMITER_CHAR = "company=";
	public static final String CONN_STR_USERNAME_DELIMITER = "username";
	public static final String CONN_STR_USERNAME_DELIMITER_CHAR = "user=";
	public static final String CONN_STR_VALCODE_DELIMITER = "activationcode";
	public static final String CONN_STR_VALCODE_DELIMITER_CHAR = "valcode=";
	public static final String CONN_STR_SERVER_VERIFICATIOIN_KEY_DELIMITER = "serververificationkey";
	public static final String CONN_STR_AUTO_REG_AUTH_HINT = "regmethod";
	public static final String CONN_STR_URL_SUFFIX = "urlsuffix";
	public static final String CONN_STR_PROTOCOL_DELIMITER = "protocol";

	// Device types, sent as devtype in the server routing URI.
	public static final String DEVICE_TYPE_RIM = "RIM";
	public static final String DEVICE_TYPE_RIM6 = "RIM6";
	public static final String DEVICE_TYPE_ANDROID = "ANDROID";

	/**
	 * Never instantiated; this class holds constants only.
	 */
	private MoConstants()
	{
	}
}
