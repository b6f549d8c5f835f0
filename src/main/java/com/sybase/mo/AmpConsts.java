/*
 * Holds the shared constants of the messaging layer. These are bit flags packed into one email
 * status int, 32-bit field identifiers built from type, group and number bit fields with masks to
 * split them apart, and the string names of remote objects, methods, parameters, JSON keys and
 * columns used in AMP component calls. Callers read every value as AmpConsts.NAME. They combine or
 * test the int values with |, & and ~, and match the strings as exact, case-sensitive text.
 */
package com.sybase.mo;

/**
 * Each field identifier packs its value type in bits 28-31 (FLDTYPE_MASK), its group in bits 16-27
 * (FLDGRP_MASK), a dirty flag in bit 15 (FLDDIRTYBIT_MASK) and its field number in bits 0-11
 * (FLDNUMBER_MASK). For FLDID_NAME_FIRST = 0x40200002, masking gives type 0x40000000
 * (FLDTYPE_STRING), group 0x00200000 (FLDGRP_CONTACT_NAME) and number 2. A set dirty bit changes
 * the id, so clear it with & ~FLDDIRTYBIT_MASK before comparing. FLDID_EMAIL1-3 equal other FLDID_
 * values, so a switch cannot hold both names as case labels.
 */
public final class AmpConsts
{
	// CONTACT FLAGS
	
	public static final int CONTACT_FLAG_GAL = 1;

    // EMAIL FIELD STATUS BITS

    public static final int EMAIL_STATUS_DRAFT = 0x01;
    /**
     * Each flag from DRAFT through COPY_PROTECTED is a single bit, so several can be set at once.
     * For example, a read, sent mail has 0x02 | 0x04 = 0x06, and (status & EMAIL_STATUS_SENT) != 0
     * tests just one of them.
     */
    public static final int EMAIL_STATUS_READ = 0x02;
    public static final int EMAIL_STATUS_SENT = 0x04;
    public static final int EMAIL_STATUS_CONFIRM_READ = 0x08;
    /**
     * The two CONFIRM bits are separate, so a mail can carry both read and delivery confirmation:
     * 0x08 | 0x10 = 0x18.
     */
    public static final int EMAIL_STATUS_CONFIRM_DELIVERY = 0x10;
    /**
     * Bit 8 lies above the low flags and below the type, partial and importance bits, so it never
     * collides with them in the same int.
     */
    public static final int EMAIL_STATUS_COPY_PROTECTED = 0x100;
	
    /**
     * The type bits (16 and 17) share the int with the status bits. Update status with |, & and ~
     * rather than assigning a fresh value, or the type is lost.
     */
    public static final int EMAIL_TYPE_MEETING_REQUEST      = 0x00010000;
    /**
     * This is a different bit from EMAIL_TYPE_MEETING_REQUEST, so each is tested on its own. A
     * value of 0x00030000 has both set.
     */
    public static final int EMAIL_TYPE_CANCELLED_MEETING    = 0x00020000;

    public static final int EMAIL_STATUS_PARTIAL_BODY         = 0x00100000; // Email body contains only part of the total body
    public static final int EMAIL_STATUS_PARTIAL_ATTACHMENTS  = 0x00200000; // Email contains some attachments that are not stored in DB
    /**
     * OPTIMIZED_UPDATE and DO_NOT_OPTIMIZE are separate bits (22 and 23), so nothing in the int
     * itself keeps them from being set together.
     */
    public static final int EMAIL_STATUS_OPTIMIZED_UPDATE     = 0x00400000; // Optimize next update by retrieving only not stored attachments and not body
    public static final int EMAIL_STATUS_DO_NOT_OPTIMIZE      = 0x00800000; // Retrieve whole email in next update, don't optimize it
     
    /**
     * Importance is a code stored in the four bits picked out by EMAIL_STATUS_IMPORTANCE_MASK, not
     * a set of independent flags.
     */
    public static final int EMAIL_STATUS_IMPORTANCE_NORMAL    = 0x01000000;
    public static final int EMAIL_STATUS_IMPORTANCE_LOW       = 0x02000000;
    /**
     * HIGH equals NORMAL | LOW, so test importance by equality after masking. For status
     * 0x03000002, & 0x0F000000 gives 0x03000000, which is high, yet (status &
     * EMAIL_STATUS_IMPORTANCE_LOW) != 0 is also true for it. A masked result of 0 means no
     * importance is stored.
     */
    public static final int EMAIL_STATUS_IMPORTANCE_HIGH      = 0x03000000;
    /**
     * To change importance, first clear the field with & ~EMAIL_STATUS_IMPORTANCE_MASK and then OR
     * in the new code. Otherwise LOW ORed onto NORMAL reads back as HIGH.
     */
    public static final int EMAIL_STATUS_IMPORTANCE_MASK      = 0x0F000000;

    /**
     * This is the only long constant in the class. Narrowing it to int needs an explicit cast and
     * keeps only the low 32 bits, so store and compare it as a long.
     */
    public static final long EMAIL_FOLDER_ID = -7551412040907629979L;

    /**
     * Zero means no status bits are set. EMAIL_STATUS_NEW, EMAIL_STATUS_OPENED and
     * EMAIL_STATUS_SUBMITED all have this same value.
     */
    public static final int EMAIL_BASE_STATUS = 0x00;
    
    /**
     * Because this is 0, status & EMAIL_STATUS_NEW is 0 for any status. It can only be matched by
     * comparing a whole value for equality, and it cannot be told apart from OPENED or SUBMITED by
     * value.
     */
    public static final int EMAIL_STATUS_NEW = 0x00; // mails in this status will be red on email item view OnLoad
    /**
     * It is defined through EMAIL_BASE_STATUS, so it takes whatever value that constant holds.
     */
    public static final int EMAIL_STATUS_OPENED = EMAIL_BASE_STATUS; // Opened and not modified
    /**
     * This is bit 18, just above the two meeting type bits. Being private, it is visible only
     * inside this class.
     */
    private static final int FLAG_SUBMITED = 0x040000;
    /**
     * It equals 0 like EMAIL_STATUS_NEW. A switch on status cannot list both as case labels,
     * because duplicate case values do not compile.
     */
    public static final int EMAIL_STATUS_SUBMITED = 0x00;

    // Values sent from client in email notification after sync 
    public static final int EMAIL_IMAGE_TYPE_INITIAL = 30;
    public static final int EMAIL_IMAGE_TYPE_COUNT = 87;
    
    // Values of MEETING_REQ_SEND_OPTION field (sent with Accept/Decline/Tentative operations)
    public static final int MEETING_REQ_OPTION_SEND_UPDATES = 1;
    
    //AMPStatus fields 

    public static String AMP_UNINIT_STATUS_VALUE = "Uninit";
    /**
     * Like every String field here declared without final, this is not a compile-time constant.
     * Any code may reassign it, every later reader sees the new text, and it cannot serve as a
     * switch case label.
     */
    public static String AMP_QUEUED_STATUS_VALUE = "Queued";
    public static String AMP_INSTALLED_STATUS_VALUE = "Installed";
    /**
     * Status strings such as this one match only as exact text, so "markedfordelete" would not
     * equal it under String.equals.
     */
    public static String AMP_MARKED_FOR_DELETE_VALUE = "MarkedForDelete";

    //Fields and field groups constants
    public final static int
		//Field mask constants
		FLDNUMBER_MASK 							= 0x00000fff,
		FLDDIRTYBIT_MASK						= 0x00008000,
        FLDGRP_MASK								= 0x0fff0000,
        FLDTYPE_MASK							= 0xf0000000,		

        //Field types
        FLDTYPE_INTEGER							= 0x10000000,
		FLDTYPE_DOUBLE							= 0x20000000,
		FLDTYPE_BOOLEAN							= 0x30000000,
		FLDTYPE_STRING							= 0x40000000,
	    FLDTYPE_TIME							= 0x50000000,
		FLDTYPE_TIMESPAN						= 0x60000000,
		FLDTYPE_BINARY							= 0x70000000,

        //Field groups
        FLDGRP_COMMON							= 0x00010000,
											   
        FLDGRP_CUSTOM							= 0x00030000,
		FLDGRP_OTHER							= 0x00040000,
		
        FLDGRP_CONTACT							= 0x00100000,
        FLDGRP_CONTACT_NAME						= 0x00200000,
        FLDGRP_CONTACT_WORK_ADR					= 0x00300000,
        FLDGRP_CONTACT_HOME_ADR					= 0x00400000,
        FLDGRP_CONTACT_OTHER_ADR				= 0x00500000,
        FLDGRP_CONTACT_PHONE					= 0x00600000,
        FLDGRP_CONTACT_EMAIL					= 0x00700000,
        FLDGRP_CONTACT_FAX						= 0x00800000,
        FLDGRP_CONTACT_URL						= 0x00900000,
        FLDGRP_CONTACT_COMPANY					= 0x00A00000,
        FLDGRP_CONTACT_PERSONAL					= 0x00B00000,
        FLDGRP_CALENDAR							= 0x01000000,
        FLDGRP_TASK								= 0x02000000,
        FLDGRP_EMAIL							= 0x03000000,
        FLDGRP_CALL								= 0x04000000,
        FLDGRP_NOTEPAD							= 0x05000000,
        FLDGRP_EXPENSE							= 0x06000000,
        FLDGRP_RECUR							= 0x07000000,
        FLDGRP_DATABASE							= 0x08000000,
        FLDGRP_AMP								= 0x09000000,

        //Common Field ID

        //Confidential fields 
        FLDID_CONFIDENTIAL_INTEGER				= 0x10010001,
        FLDID_CONFIDENTIAL_BOOLEAN				= 0x30010001,
		
        //Categories and notes 
        FLDID_CATEGORIES						= 0x40010002,
        FLDID_NOTES								= 0x40010003,
        FLDID_ATTACHMENT						= 0x40010004,
        FLDID_RECORD_ID							= 0x40010005,
        FLDID_DB_FILE_NAME						= 0x40010006,
        FLDID_MODINFO_S							= 0x40010014,
        FLDID_MODINFO_I							= 0x10010015,
        FLDID_MAPI_MESSAGE_CLASS								 =0x10010032, 
        FLDID_TIME_ZONE_ID                                       = 0x10010033,

        //Custom fields 
        FLDID_CUSTOM1							= 0x40030001,
        FLDID_CUSTOM2							= 0x40030002,
        FLDID_CUSTOM3							= 0x40030003,
        FLDID_CUSTOM4							= 0x40030004,
        FLDID_CUSTOM5							= 0x40030005,
        FLDID_CUSTOM6							= 0x40030006,
        FLDID_CUSTOM7							= 0x40030007,
        FLDID_CUSTOM8							= 0x40030008,
        FLDID_CUSTOM9							= 0x40030009,
        FLDID_CUSTOM10							= 0x4003000a,
		
        //Calendar fields 
        FLDID_CAL_SUBJECT						= 0x41000001,
        FLDID_CAL_LOCATION						= 0x41000002,
        FLDID_EVENT_TYPE						= 0x11000003,
        FLDID_BUSY_STATUS						= 0x11000004,
        FLDID_REQUIRED_ATTENDEES				= 0x41000005,
        FLDID_OPTIONAL_ATTENDEES				= 0x41000006,
        FLDID_START_DATETIME					= 0x51000007,
        FLDID_DURATION							= 0x61000009,
        FLDID_CAL_REMIND_ON						= 0x3100000a,
        FLDID_CAL_REMIND_OFFSET					= 0x6100000b,
        FLDID_CAL_REMIND_DESCRIPTION			= 0x4100000c,
        FLDID_MEETING_CHAIR						= 0x4100000d,
		
        FLDID_CAL_APPT_TZINFO					= 0x4100000e,
        FLDID_CAL_MEETING_REQ_ACTION			= 0x1100000f,
        //The below 2 ids are only for field description
        FLDID_REQ_ATTENDEE_STATUS				= 0x41000011, 		
        FLDID_OPT_ATTENDEE_STATUS				= 0x41000012,
        FLDID_CURRENT_USER_MEETING_STATUS		= 0x11000013,

        //Task fields 
        FLDID_TASK_SUBJECT						= 0x42000001,
        FLDID_DUE_DATE							= 0x52000002,
        FLDID_TASK_START_DATE					= 0x52000003,
        FLDID_COMPLETED							= 0x32000004,
        FLDID_COMPLETION_DATE					= 0x52000005,
        FLDID_PERCENT_COMPLETE					= 0x12000006,
        FLDID_ELAPSED_TIME						= 0x62000007,
        FLDID_MILEAGE							= 0x42000008,
        FLDID_BILLING_INFORMATION				= 0x42000009,
        FLDID_PRIORITY							= 0x1200000a,
        FLDID_TASK_REMIND_ON					= 0x3200000b,
        FLDID_TASK_REMIND_DATETIME				= 0x5200000c,
        FLDID_TASK_REMIND_DESCRIPTION			= 0x4200000d,

        //Contact -> name fields (subfields of contact group) 
        FLDID_NAME_TITLE						= 0x40200001,
        FLDID_NAME_FIRST						= 0x40200002,
        FLDID_NAME_LAST							= 0x40200003,
        FLDID_NAME_MIDDLE						= 0x40200004,
        FLDID_NAME_SUFFIX						= 0x40200005,
        FLDID_NAME_NICK							= 0x40200006,
        FLDID_NAME_YOMI_FIRST					= 0x40200007,
        FLDID_NAME_YOMI_LAST					= 0x40200008,
        FLDID_LIST_NAME							= 0x40200009,
		   
        //Contact -> work address fields (subfields of contact group) 
        FLDID_WORKADR_ADR						= 0x40300001,
        FLDID_WORKADR_POBOX						= 0x40300002,
        FLDID_WORKADR_CITY						= 0x40300003,
        FLDID_WORKADR_STATE						= 0x40300004,
        FLDID_WORKADR_ZIP						= 0x40300005,
        FLDID_WORKADR_COUNTRY					= 0x40300006,
		
        //Contact -> home address fields (subfields of contact group) 
        FLDID_HOMEADR_ADR						= 0x40400001,
        FLDID_HOMEADR_POBOX						= 0x40400002,
        FLDID_HOMEADR_CITY						= 0x40400003,
        FLDID_HOMEADR_STATE						= 0x40400004,
        FLDID_HOMEADR_ZIP						= 0x40400005,
        FLDID_HOMEADR_COUNTRY					= 0x40400006,

        //Contact -> other address fields (subfields of contact group) 
        FLDID_OTHERADR_ADR						= 0x40500001,
        FLDID_OTHERADR_POBOX					= 0x40500002,
        FLDID_OTHERADR_CITY						= 0x40500003,
        FLDID_OTHERADR_STATE					= 0x40500004,
        FLDID_OTHERADR_ZIP						= 0x40500005,
        FLDID_OTHERADR_COUNTRY					= 0x40500006,
		
        //Contact -> phone fields (subfields of contact group) 
        FLDID_PHONE_WORK1						= 0x40600001,
        FLDID_PHONE_WORK2						= 0x40600002,
        FLDID_PHONE_HOME1						= 0x40600003,
        FLDID_PHONE_HOME2						= 0x40600004,
        FLDID_PHONE_OTHER1						= 0x40600005,
        FLDID_PHONE_OTHER2						= 0x40600006,
        FLDID_PHONE_PAGER						= 0x40600007,
        FLDID_PHONE_MOBILE						= 0x40600008,
        FLDID_PHONE_CAR							= 0x40600009,
        FLDID_PHONE_RADIO						= 0x4060000a,
        FLDID_PHONE_TELEX						= 0x4060000b,
        FLDID_PHONE_ISDN						= 0x4060000c,
        FLDID_PHONE_TTY_TDD						= 0x4060000d,
        FLDID_PHONE_CALLBACK					= 0x4060000e,
        FLDID_PHONE_PRIMARY						= 0x4060000f,
        FLDID_PHONE_ASSISTANT					= 0x40600010,
		
        //Contact -> e-mail fields (subfields of contact group) 
        FLDID_EMAIL_WORK1						= 0x40700001,
        FLDID_EMAIL_WORK2						= 0x40700002,
        FLDID_EMAIL_HOME1						= 0x40700003,
        FLDID_EMAIL_HOME2						= 0x40700004,
        FLDID_EMAIL_OTHER						= 0x40700005,
        
        FLDID_EMAIL1                            = FLDID_EMAIL_WORK1,
        FLDID_EMAIL2                            = FLDID_EMAIL_HOME1,
        FLDID_EMAIL3                            = FLDID_EMAIL_OTHER,
		
        //Contact -> fax fields (subfields of contact group) 
        FLDID_FAX_WORK							= 0x40800001,
        FLDID_FAX_HOME							= 0x40800002,
        FLDID_FAX_OTHER							= 0x40800003,
		
        //Contact -> URL fields (subfields of contact group) 
        FLDID_URL_WORK							= 0x40900001,
        FLDID_URL_HOME							= 0x40900002,
        FLDID_URL_OTHER							= 0x40900003,
		
        //Contact -> company fields (subfields of contact group) 
        FLDID_COMPANY							= 0x40a00001,
        FLDID_YOMI_COMPANY						= 0x40a00002,
        FLDID_DEPARTMENT						= 0x40a00003,
        FLDID_JOB_TITLE							= 0x40a00004,
        FLDID_ASSISTANT							= 0x40a00005,
        FLDID_MANAGER							= 0x40a00006,
        FLDID_PROFESSION						= 0x40a00007,
        FLDID_FTP_SITE							= 0x40a00008,
        FLDID_CUSTOMER_ID						= 0x40a00009,
        FLDID_ORGANIZATION_ID					= 0x40a0000a,
        FLDID_GOVERNMENT_ID						= 0x40a0000b,
        FLDID_COMPUTER_NETWORK_NAME				= 0x40a0000c,
		
        //Contact -> personal fields (subfields of contact group) 
        FLDID_SPOUSE							= 0x40b00001,
        FLDID_CHILDREN							= 0x40b00002,
        FLDID_BIRTHDAY							= 0x50b00003,
        FLDID_ANNIVERSARY						= 0x50b00004,
        FLDID_HOBBY								= 0x40b00005,
        FLDID_GENDER							= 0x10b00006,
        FLDID_LANGUAGE							= 0x40b00007,
		
        // Contact fields (not part of any subgroup)
        FLDID_ACCOUNT							= 0x40100001,
        FLDID_REFERRED_BY						= 0x40100002,
        FLDID_URL_FREETIME						= 0x40100003,
        FLDID_FILEAS							= 0x40100004,
        FLDID_ADDR_LOCATION						= 0x40100005,
        FLDID_MEMBEROFGROUPS					= 0x40100006,
        FLDID_IM_ADDRESS						= 0x40100007,
        FLDID_TYPE								= 0x40100008,
        FLDID_RING_TONE							= 0x40100009,
        FLDID_LABEL								= 0x4010000A,
        FLDID_CONTACT_FLAGS						= 0x4010000B,        
        
        //Email fields
        FLDID_FROM								= 0x43000001,
        FLDID_TO								= 0x43000002,
        FLDID_CC								= 0x43000003,
        FLDID_BCC								= 0x43000004,
        FLDID_SENT_DATE							= 0x53000005,
        FLDID_RECEIVED_DATE						= 0x53000006,
        FLDID_SIZE								= 0x13000007,
        FLDID_MAIL_INFO							= 0x13000008,
        FLDID_MAIL_ID							= 0x43000009,
        FLDID_MAIL_SUBJECT						= 0x4300000a,
        FLDID_MAIL_SENTTO						= 0x4300000b,
        FLDID_MAIL_REPLYTO						= 0x4300000c,
        FLDID_BODY								= 0x4300000d,
        FLDID_MR_SUBJECT						= 0x43000010,
        FLDID_MR_LOCATION						= 0x43000011,
        FLDID_MR_WHEN							= 0x43000012,
        FLDID_MR_STATUS							= 0x13000013,
        FLDID_MR_INBOXLUID						= 0x4300000f,
        FLDID_XCS_MEETING_GUID					= 0x43000014,
        FLDID_MEETING_UID						= 0x43000015,
        FLDID_MAILGET							= 0x43000016,
        FLDID_MAIL_FOLDER						= 0x43000017,
        FLDID_ORIG_MAIL_GUID					= 0x43000018,
        FLDID_MAIL_TYPE							= 0x13000019,
        FLDID_MAIL_FILTERATTACHNAMES			= 0x4300001a,
        FLDID_MAIL_FILTERATTACHSIZES			= 0x4300001b,
        FLDID_MAIL_DELIM_FOLDER					= 0x4300001c,
		
        // Call (Phone) Fields
        FLDID_CREATION_DATETIME					= 0x55000001,
  
        // Notes fields
        FLDID_PAGE_TITLE						= 0x45000002,
        FLDID_PAGE_NOTE							= 0x45000003,
        FLDID_PAGE_NUM							= 0x15000004,
        FLDID_PAGE_COLOR						= 0x15000005,
        FLDID_PAGE_FILENAME						= 0x45000006,
        FLDID_PAGE_RICHINK						= 0x45000007,
        
        //Expense fields
        FLDID_EXPENSE_DATE						= 0x56000001,
        FLDID_EXPENSE_TYPE						= 0x46000002,
        FLDID_EXPENSE_AMOUNT					= 0x26000003,
        FLDID_EXPENSE_SUBMITTED					= 0x36000004,
        FLDID_EXPENSE_WITH						= 0x46000005,
        
        //Recur fields
        FLDID_REPEAT_FIELD						= 0x47000001,
        FLDID_REPEAT_MODEX_DATE					= 0x57000002,
        
        //AMP fields
        FLDID_AMP_MODULE_ID                     = 0x19000001,
        FLDID_AMP_MODULE_NAME                   = 0x49000002,
        FLDID_AMP_VERSION                       = 0x19000003,
        FLDID_AMP_TRANSFORM_DATA                = 0x49000004,
        FLDID_AMP_ICON_IDX                      = 0x19000005,
        FLDID_AMP_IS_INJECTED                   = 0x39000006; 

    /**
     * Object, method and parameter names in this block are plain strings, so a misspelling shows
     * up only at run time, never at compile time.
     */
    public static String AMP_AGENT_OBJECT_NAME = 
                                "AMPAgent";

    /**
     * This names a response object, kept apart from the method names below; it must match the
     * remote side character for character.
     */
    public static String AMP_GET_CLIENT_COMPONENTS_RESPONSE_OBJECT =
                                "GetClientComponents6";
    
    public static String AMP_DELETE_COMPONENTS_METHOD =
                                "AMPDeleteComponents";
    
    /**
     * This parameter name is a separate string from the method names; pass it under exactly this
     * text.
     */
    public static String AMP_PARAM_SOFT_DELETE = 
                                "bIsSoftDelete";

    
    public static String AMP_CLIENT_MODULES_ASSIGNED_METHOD =                       
                                "AMPClientModuleAssigned";

    public static String AMP_CLIENT_ARG_ICON_IDX =
            "IconIdx";
    
    public static String AMP_CLIENT_ARG_MODULE_NAME =
            "ModuleName";
    
    /**
     * Names are case-sensitive: "ModuleId" here and "MODULE_ID" in COL_MODULE_ID are different
     * values and cannot be used for each other.
     */
    public static String AMP_PARAM_MODULE_ID =                                        
                                "ModuleId";

    /**
     * "ModuleVersion" and the column name "VERSION" in COL_VERSION are likewise different strings.
     */
    public static String AMP_PARAM_MODULE_VERSION =                   
                                "ModuleVersion";
    
 
    public static String AMP_PARAM_APP_TYPE =                                 
                                "iApplicationType";
            
    /**
     * Like its neighbours, this is a non-final static field, so its text is read at run time
     * rather than copied into callers.
     */
    public static String AMP_PARAM_ASSEMBLY_CLASS_NAME =               
                                "sAssemblyClassName";

    public static String AMP_PARAM_MODULE_DISPLAY_NAME =                   
                                "sModuleDisplayName";

    public static String AMP_PARAM_BINARY_FILE =                          
                                "abBinaryFile";

    public static String AMP_PARAM_MARK_MSG_AS_PROCESSED =                
                                "bMarkMessageAsProcessed";

    public static String AMP_PARAM_SAVE_RESPONSE_IN_SENT_ITEMS =             
                                "bSaveResponseInSentItems";

    public static String AMP_PARAM_ALREADY_PROCESSED_FORM =               
                                "sAlreadyProcessedForm";

    public static String AMP_PARAM_DEL_MSG_AFTER_PROCESSING =        
                                "bDeleteMessageAfterProcessing";

    /**
     * The two SUPPORT_ names and the CREDENTIALS_ and SHARED_STORAGE_ key names below are all
     * distinct strings, each matched on its own.
     */
    public static String AMP_PARAM_SUPPORT_CREDENTIALS_CACHE =       
                                "bSupportCredentialsCache";

    public static String AMP_PARAM_SUPPORT_SHARED_STORAGE =                 
                                "bSupportSharedStorage";

    public static String AMP_PARAM_CREDENTIALS_FORM =                                        
                                "sCredentialsForm";

    public static String AMP_PARAM_CREDENTIALS_KEY =      
                                "sCredentialsKey";

    public static String AMP_PARAM_SHARED_STORAGE_KEY =                    
                                "sSharedStorageKey";

    /**
     * The ACTIVATION_ and INVOKE_ON_CLIENT names here differ in text, so each is looked up
     * separately.
     */
    public static String AMP_PARAM_REQUIRES_ACTIVATION =                   
                                "bRequiresActivation";

    public static String AMP_PARAM_INVOKE_ON_CLIENT =                     
                                "bInvokeOnClient";

    public static String AMP_PARAM_ACTIVATION_FORM =                         
                                "sActivationForm";

    public static String AMP_PARAM_ACTIVATION_KEY =                         
                                "sActivationKey";
    
    public static String AMP_PARAM_JSON_PARAMETERS =                         
            "sJsonParams";

    /**
     * This is declared final, unlike most String fields here, so the compiler copies its text into
     * each class that uses it. Changing the text means recompiling every such class.
     */
    public final static String AMP_PARAM_CLIENT_VARIABLES_METADATA = 
        "Metadata";
    
    /**
     * The AMP_JSON_PARAM_ keys are all lower case, apart from the mixed-case parameter names
     * above.
     */
    public final static String AMP_JSON_PARAM_ICONS =
        "icons";

    public final static String AMP_JSON_PARAM_DEFAULT =
        "isdefault";
    
    /**
     * "metadata" differs from AMP_PARAM_CLIENT_VARIABLES_METADATA ("Metadata") only by case, but
     * String.equals treats them as different, so the two cannot be swapped.
     */
    public final static String AMP_JSON_PARAM_METADATA =
        "metadata";
    
    public final static String AMP_JSON_PARAM_DESIGNER_VERSION =
        "designerversion";
    
    /**
     * These are final int codes, inlined into callers at compile time like the other int constants
     * here.
     */
    public final static int ERR_OBJBROKER_OBJ_NOT_REGISTERED = 1101;
    public final static int ERR_SOAPBROKER_ERR_INVOKE = 1053;
    
    //SSR Component file request properties

    public static String AMP_GET_COMPONENT_FILES =                     
                                "AMPGetFiles";

    /**
     * Only the suffix separates this from AMP_GET_COMPONENT_FILES.
     * AMP_PARAM_GET_COMPONENTS_FILES_FINISHED is a third, different string, so the three are not
     * interchangeable.
     */
    public static String AMP_GET_COMPONENT_FILES_FINISHED =            
                                "AMPGetFilesFinished";

    public static String AMP_GET_MORE_FILES_RESPONSE_OBJECT =
                                "GetMoreFiles";
    
    /**
     * The file-name and file parameter names differ only by their last word; swapping them would
     * send each value under the wrong name.
     */
    public static String AMP_PARAM_COMPONENT_FILE_NAME =                
                                "AMPGetFileName";

    public static String AMP_PARAM_COMPONENT_FILE =                    
                                "AMPGetFile";

    public static String AMP_PARAM_GET_COMPONENTS_FILES_FINISHED =      
                                "bAMPGetFilesFinished";

    /**
     * The icon-index and display-name method names are separate strings, one per kind of change.
     */
    public static String AMP_ICON_INDEX_CHANGED_METHOD =
                                "AMPIconIndexChanged";

    public static String AMP_DISPLAY_NAME_CHANGED_METHOD =
                                "AMPDisplayNameChanged";
    
    public static String AMP_CREDENTIAL_REQUEST = 
                                "AMPCredentialRequest";

    /**
     * The three REQUEST_ parameter names share a prefix but are distinct keys.
     */
    public static String AMP_PARAM_REQUEST_SUBJECT = 
                                "RequestSubject";

    public static String AMP_PARAM_REQUEST_FROM =
                                "RequestFrom";
    
    public static String AMP_PARAM_REQUEST_TRANSFORM_DATA = 
                                "RequestTransformData";

    public static String AMP_TOKEN_REQUEST =
                                "AMPTokenRequest";
                                
    /**
     * The error code and error message names are separate keys, each matched exactly.
     */
    public static String AMP_TOKEN_ERROR_CODE = 
                                "ErrorCode";

    public static String AMP_TOKEN_ERROR_MESSAGE = 
                                "ErrorMessage";

    public static String AMP_DEFAULT_WORKLFOW_CHANGED = 
                                "DefaultWorkflowChanged";

    /**
     * This is final, so it is a compile-time constant copied into callers, unlike the non-final
     * strings around it.
     */
    public final static String AMP_METADATA_CHANGED =
                                "AMPMetadataChanged";
    
    /**
     * The notification name and its three argument names share the AsyncRequestErrorNotification
     * stem but are each distinct strings.
     */
    public static String AMP_CLIENT_ASYNCREQUESTERROR_NOTIFICATION = 
        "InsertAsyncRequestErrorNotification";
    
    public static String AMP_CLIENT_ARG_ASYNCREQUESTERRORNOTIFICATION_SUBJECT =
        "AsyncRequestErrorNotificationSubject";
    
    public static String AMP_CLIENT_ARG_ASYNCREQUESTERRORNOTIFICATION_FROM =
        "AsyncRequestErrorNotificationFrom";

    public static String AMP_CLIENT_ARG_ASYNCREQUESTERRORNOTIFICATION_DATA =
        "AsyncRequestErrorNotificationData";

    /**
     * The column names are upper case; a case-sensitive comparison with "version" or "module_id"
     * would not match.
     */
    public static String COL_VERSION = 
        "VERSION";
    
    public static String COL_MODULE_ID =
            "MODULE_ID";

    
    /**
     * -1 is negative, so it differs from AMP_DEFAULT_ICON_INDEX (48); a check against it tells a
     * missing index apart from the default one.
     */
    public static final int AMP_INVALID_ICON_INDEX = -1;
    /**
     * This holds the same -1 as AMP_INVALID_ICON_INDEX; the two differ only by name, so comparing
     * by value alone cannot tell which sentinel was meant.
     */
    public static final int AMP_INVALID_REQUEST_ID = -1;
    
	/**
	 * These are plain int literals with no computed link between them; each is read on its own by
	 * callers.
	 */
	public static final int AMP_DEFAULT_ICON_INDEX = 48;  
    public static final int NUMBER_OF_DEFAULT_ICONS = 30;  
    // Component types

    public static final int AMP_APP_TYPE_UNKNOWN                = 0;      
    /**
     * Type codes run from 0 to 4 without gaps, with 0 for unknown. A new type needs an unused
     * number so that the existing codes keep their meaning.
     */
    public static final int AMP_APP_TYPE_XML_WIDGET             = 1;
    public static final int AMP_APP_TYPE_WINDOWS_DLL            = 2;
    public static final int AMP_APP_TYPE_COMPACT_FRAMEWORK_DLL  = 3;  
    public static final int AMP_APP_TYPE_HTML_WIDGET            = 4;
}
