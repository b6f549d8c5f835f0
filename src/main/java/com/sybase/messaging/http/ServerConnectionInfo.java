/*
 * Holds the server address, account, device and timeout settings one ServerConnection uses, either
 * read from ClientConfig or passed in by the caller. Fields are public and are read and written
 * directly. ServerConnection writes the affinity header back into this object, so one instance
 * carries affinity state from one request to the next. Properties missing from the configuration
 * become empty strings or false.
 */
package com.sybase.messaging.http;

import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.PlatformUtils;
import com.sybase.messaging.common.PropertyID;
import com.sybase.messaging.common.persist.Property;
import com.sybase.mo.MoConstants;
import com.sybase.mo.MoDeviceInfo;

/**
 * Contains fields for the parameters used by the ServerConnection class.
 * These fields can come from the client configuration or be passed in.
 */
public class ServerConnectionInfo
{
    /**
     * These identifiers are public static and not final, so any code can reassign them.
     */
    public static String RCID_Server2Device = "S2D";
    public static String RCID_Device2Server = "D2S";
    public static String RCID_DeviceMain    = "DMAIN";
    //-----------------------------------------------------------------------------------------------------------------
    public ServerConnectionInfo()
    {
        // Delegates with true, so every configured property is loaded from ClientConfig.
        this(true);
    }
    //-----------------------------------------------------------------------------------------------------------------
    public ServerConnectionInfo(String sServerId,int iServerPort, String sCompanyId,String sAccountName,String sValCode)
    {
        m_sServerName   = sServerId;    // the server name
        // The port is kept as decimal text, for example 8080 becomes "8080", because it is joined
        // into the Host header.
        m_sPort         = ""+iServerPort;       // the server port
        m_sCompanyId    = sCompanyId;
        m_sUserId       = sAccountName;
        m_sValCode      = sValCode;
        // An empty id makes ServerConnection take its own id from the shared pool.
        m_sConnIdForMocaConnection = ""; // set later through setMocaConnectionId

        // Here only the verification key and the HTTPS flag come from ClientConfig; the other
        // fields come from the arguments.
        loadServerVerificationKey();

        ClientConfig oConfig = new ClientConfig();
        Property oProp = oConfig.getProperty(PropertyID.CONNECTION_USE_HTTPS, true);
        // A missing property means plain HTTP. A stored value that is not a Boolean throws
        // ClassCastException.
        m_bUseHttps = oProp != null ? (Boolean)oProp.getValue() : false;
    }
    //-----------------------------------------------------------------------------------------------------------------
    public ServerConnectionInfo(boolean bInitFromConfig)
    {
        // With false, every field keeps its initializer value: company "0", a 480-second timeout,
        // and the device id and type from the platform.
        if (bInitFromConfig)
        {
            ClientConfig oConfig = new ClientConfig();

            Property oProp = oConfig.getProperty(PropertyID.CONNECTION_SERVER_NAME,true);
            m_sServerName       = oProp != null ? (String) oProp.getValue() : "";

            oProp = oConfig.getProperty(PropertyID.CONNECTION_SERVER_PORT,true);
            // The port is stored in the configuration as an Integer and converted to text. A
            // missing property gives "" rather than a number.
            m_sPort             = oProp != null ? ((Integer) oProp.getValue()).toString() : "";

            oProp = oConfig.getProperty(PropertyID.CONNECTION_COMPANY_ID,true);
            // A missing company id becomes "", which overrides the "0" initializer.
            m_sCompanyId        = oProp != null ? (String) oProp.getValue() : "";

            oProp = oConfig.getProperty(PropertyID.CONNECTION_USER_NAME,true);
            m_sUserId           = oProp != null ? (String) oProp.getValue() : "";

            oProp = oConfig.getProperty(PropertyID.CONNECTION_ACTIVATION_CODE,true);
            m_sValCode          = oProp != null ? (String) oProp.getValue() : "";

            oProp = oConfig.getProperty(PropertyID.CONNECTION_SERVER_VERIFICATION_KEY,true);
            m_sServerVerificationKey = oProp != null ? (String) oProp.getValue() : "";

            oProp = oConfig.getProperty(PropertyID.CONNECTION_USE_HTTPS, true);
            m_bUseHttps = oProp != null ? (Boolean)oProp.getValue() : false;
        }
     }
    //-----------------------------------------------------------------------------------------------------------------
    public void loadServerVerificationKey()
    {
        ClientConfig oConfig = new ClientConfig();
        Property oProp = oConfig.getProperty(PropertyID.CONNECTION_SERVER_VERIFICATION_KEY,true);
        m_sServerVerificationKey = oProp != null ? (String) oProp.getValue() : "";
    }
    //-----------------------------------------------------------------------------------------------------------------
    public void   setMocaConnectionId(String sID)  
    { 
        // A non-empty value makes ServerConnection send this id as connid instead of one from its
        // pool.
        m_sConnIdForMocaConnection = sID; 
    }
    //-----------------------------------------------------------------------------------------------------------------
    public String getMocaConnectionId()            
    { 
        return m_sConnIdForMocaConnection; 
    }
    //-----------------------------------------------------------------------------------------------------------------
    public  String      m_sServerName=""; // the easy-to-read server name
    public  String      m_sPort="";       // the server port
    public  String      m_sCompanyId="0";
    public  String      m_sConnIdForMocaConnection=""; // connid for any MOCA connection that is handled by this object
    public  String      m_sUserId="";
    public  String      m_sValCode="";
    /**
     * The device id is read from MoDeviceInfo each time an instance is created.
     */
    public  String      m_sDeviceId=MoDeviceInfo.getDeviceIdAsString();
    //value for blackberry device type includes RIM6.0 only applicable for blackberry apps.
    public  String      m_sDevType=PlatformUtils.isBlackBerry()? ( PlatformUtils.isBlackBerry5()?MoConstants.DEVICE_TYPE_RIM:MoConstants.DEVICE_TYPE_RIM6):MoConstants.DEVICE_TYPE_ANDROID;
    public  String      m_sPassword="";
    public  String      m_sServerVerificationKey="";
    public  boolean     m_bUseHttps = false;

    /**
     * This one value sets the read timeout, the limit on the response wait and the server timeout
     * headers (9 minutes for 480). Zero or less turns all three off.
     */
    public  int         m_iConnTimeoutSecs = 480; //8 minutes
    public  String      m_sSapPassport = "";      //sap-passport header that will be passed to server
    /**
     * An empty value sends no IAS-RS-Cookie header. ServerConnection fills this from
     * IAS-RS-Set-Cookie replies and sets it to "reset" on a disconnect, a time-out or a 400.
     */
    public  String      m_sRSAffinityHeader = "";
    //=================================================================================================================
}
