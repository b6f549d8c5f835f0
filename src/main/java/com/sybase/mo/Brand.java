package com.sybase.mo;

import com.sybase.messaging.common.PlatformUtils;

/**
 * Mutable static branding strings; the file root fields below are computed from the others once,
 * when the class is initialized.
 */
public final class Brand
{
   // OEM Company name
   public static String OEM_COMPANY_NAME = "Examplesoft";

   // Formal company name
   public static String OEM_FORMAL_COMPANY_NAME = "Examplesoft Inc.";

   public static String OEM_COMPANY_WEBSITE = "http://www.examplesoft.example";

   // OEM Company support number
   public static String OEM_TECH_SUPPORT_NUMBER = "(555) 010-0199 (US)";

   public static String OEM_TECH_SUPPORT_WEBSITE = "http://support.examplesoft.example/support";

   // OEM Company copyright
   public static String OEM_COPYRIGHT  = "Copyright \u00A9 2013 Examplesoft Inc. or an Examplesoft affiliate company.  All rights reserved.";

   // OEM Platform registered with corporate uninstall
   public static String OEM_CORPDIR_OB_NAME = "Hybrid Web Container";

   // OEM Platform Product
   public static String OEM_ROBIE_PRODUCT = "Hybrid Web Container";

   // OEM Platform Executable Engine Name
   public static String OEM_ENGINE_EXE_NAME = "HybridWebContainer";

   // OEM Amp Host Name: name of amphost exe
   public static String OEM_AMPHOST = "MessagingAmpHost";

   // OEM client settings application executable (Provisioning)
   public static String OEM_SETTINGS_APP_EXE_NAME = "MessagingClientSettings";

   // OEM Platform short name
   public static String OEM_ROBIE_SHORT_NAME = "Messaging";

   // OEM Prefix of provisioning file
   public static String OEM_PROVISIONING_FILE_PREFIX = "SAP_Messaging_";
   /**
    * Kept alongside OEM_PROVISIONING_FILE_PREFIX as a second provisioning file name prefix.
    */
   public static String SUP_OEM_PROVISIONING_FILE_PREFIX = "Sybase_Messaging_";

   // OEM Extension of provisioning file
   public static String OEM_PROVISIONING_FILE_EXT = ".cfg";

   // File separator of the platform
   public static String FILE_SEP = System.getProperty("file.separator");

   // File root for the application
   public static String OEM_FILE_ROOT = PlatformUtils.isBlackBerry() ?
		   						   "file:///store/home/user/" : "/data/data/com.sybase.hwc/files/";

   // File root for company
   public static String OEM_COMPANY_FILE_ROOT = PlatformUtils.isBlackBerry() ? 
		   	  				   OEM_FILE_ROOT + OEM_COMPANY_NAME : "/data/data/com.sybase.hwc/files";

   // File root for Platform
   public static String OEM_ROBIE_FILE_ROOT = PlatformUtils.isBlackBerry() ?
		   					   OEM_COMPANY_FILE_ROOT + FILE_SEP + OEM_ROBIE_PRODUCT : OEM_COMPANY_FILE_ROOT;

   /**
    * Off BlackBerry, this and the queue root collapse to the company file root, so data and queue
    * files share one directory.
    */
   public static String OEM_MOCA_DATA_FILE_ROOT = PlatformUtils.isBlackBerry() ?
		   							   OEM_ROBIE_FILE_ROOT + FILE_SEP + "OBData" : OEM_COMPANY_FILE_ROOT;

   /**
    * Assigning to the root fields after class initialization does not update the derived paths;
    * each one keeps the value computed at load time.
    */
   public static String OEM_MOCA_QUEUE_FILE_ROOT = PlatformUtils.isBlackBerry() ?
		   								   OEM_MOCA_DATA_FILE_ROOT + FILE_SEP + "MocaQ" : OEM_COMPANY_FILE_ROOT;

   // The application identifier of the Hybrid App.
   public static String OEM_HYBRIDAPP_APPID = "HWC";
}
