/*
 * Maps raw protocol values (bytes, shorts and ints) to fixed sets of shared constant objects for
 * credential type, compression type, command id and extended error code, and holds a few
 * protocol-wide constants. Each nested class has a private constructor, so its public static final
 * fields are the only instances and they can be compared with ==. Each class pairs an accessor
 * that returns the stored number with a static lookup that turns a number back into its constant.
 * The credential and compression lookups throw TmException carrying BadPacket's command id on an
 * unknown value; the command and extended-error lookups fall back to UnknownCmdId instead.
 */
package com.sybase.messaging.traveler;

public final class TmConstants
{

   /**
    * Credential kinds, each held as a single byte; the defined values are 0, 2, 3, 4 and 8,
    * leaving gaps that fromByte rejects.
    */
   public static class eCredType
   {
      /**
       * Assigned only by the private constructor, so each constant keeps its value for its whole
       * life.
       */
      private byte m_byteVal;

      /**
       * Private so that the five constants below are the only instances, which lets callers
       * compare credential types with ==.
       */
      private eCredType(byte byteVal)
      {
         m_byteVal = byteVal;
      }

      /**
       * Returns the stored byte unchanged, the inverse of fromByte for the five defined values.
       */
      public final byte toByte()
      {
         return m_byteVal;
      }

      /**
       * Returns the shared constant for an exact match; for example 3 returns Settings, while 1, 5
       * or any other undefined byte throws.
       */
      public static final eCredType fromByte(byte byteVal) throws TmException
      {
         switch (byteVal)
         {
         case 0:
            return None;
         case 2:
            return Login;
         case 3:
            return Settings;
         case 4:
            return ChangePass;
         case 8:
            return LoggingIn;
         default:
            // The exception code is eCmdId.BadPacket.toInt(), which is 7, so callers see an
            // invalid credential byte as a bad packet.
            throw new TmException(eCmdId.BadPacket.toInt(), "Invalid credential type value");
         }
      }

      @Override
      public String toString()
      {
         // Gives the number in decimal rather than a name; LoggingIn prints "8".
         return "" + m_byteVal;
      }

      public static final eCredType None = new eCredType((byte) 0);
      public static final eCredType Login = new eCredType((byte) 2);
      public static final eCredType Settings = new eCredType((byte) 3);
      public static final eCredType ChangePass = new eCredType((byte) 4);
      public static final eCredType LoggingIn = new eCredType((byte) 8);
   }

   /**
    * Compression levels stored as a byte; the four values 0x00, 0x20, 0x40 and 0x60 all have zero
    * in the low five bits that TMCMDID_MASK keeps.
    */
   public static class eCompressionType
   {
      private byte m_byteVal;

      private eCompressionType(byte byteVal)
      {
         m_byteVal = byteVal;
      }

      public final byte toByte()
      {
         return m_byteVal;
      }

      /**
       * Only the four exact byte values are accepted, so a byte such as 0x21 or 0x80 throws
       * TmException with code 7.
       */
      public static final eCompressionType fromByte(byte byteVal) throws TmException
      {
         switch (byteVal)
         {
         case 0: return None;
         case 0x20: return Low;
         case 0x40: return Medium;
         case 0x60: return High;
         default: throw new TmException(eCmdId.BadPacket.toInt(), "Invalid compression type value");
         }
      }

      @Override
      public String toString()
      {
         // Prints the signed byte in decimal; every defined value is below 0x80, so High prints
         // "96" rather than a negative number.
         return "" + m_byteVal;
      }

      public static final eCompressionType None = new eCompressionType((byte) 0);
      public static final eCompressionType Low = new eCompressionType((byte) 0x20);
      public static final eCompressionType Medium = new eCompressionType((byte) 0x40);
      public static final eCompressionType High = new eCompressionType((byte) 0x60);
   }

   /**
    * Command and failure ids held as a short, each paired with a display name; KillPill is a
    * second name for the EndSession instance.
    */
   public static class eCmdId
   {
      public final short toShort()
      {
         return m_iVal;
      }

      public final int toInt()
      {
         // Widens the stored short to int; TmException is built from this int form.
         return m_iVal;
      }

      /**
       * Covers 1 through 31 only; any other value, including 0, negatives and 32, returns
       * UnknownCmdId rather than throwing, so an unknown id can't be told apart from a real
       * UnknownCmdId.
       */
      public static final eCmdId fromShort(short iVal)
      {
         switch (iVal)
         {
         case 1: return GetKeys;
         case 2: return GetKeysResp;
         case 3: return Data;
         case 4: return SeqFail;
         case 5: return AuthFail;
         case 6: return SessFail;
         case 7: return BadPacket;
         case 8: return EndSession;
         case 9: return EndSessionResp;
         case 10: return AuthReq;
         case 11: return LicenseFail;
         case 12: return NoOwnerChange;
         case 13: return MissingDevType;
         case 14: return MissingDevId;
         case 15: return NoServer;
         case 16: return BadHeaderLen;
         case 17: return BadPublicHeader;
         case 18: return UnknownCmdId;
         case 19: return IncompleteDstURL;
         case 20: return BadCred;
         case 21: return GenMemoryFail;
         case 22: return BadPublicKey;
         case 23: return BadVersion;
         case 24: return BadEncryptedHeaderLen;
         case 25: return BadSymKey;
         case 26: return InvalidDestination;
         case 27: return BadDevID;
         case 28: return SessionTimeout;
         case 29: return LoggingIn;
         case 30: return NotifyReq;
         case 31: return NotifyResp;
         default: return UnknownCmdId;
         }
      }

      /**
       * The constants below pass int literals, so they use the int overload beside this one.
       */
      private eCmdId(short iVal, String sName)
      {
         m_iVal = iVal;
         m_sName = sName;
      }
      /**
       * Narrows the int to a short by casting; every value passed here lies between 1 and 32, so
       * the cast never changes one.
       */
      private eCmdId(int iVal, String sName)
      {
         m_iVal = (short) iVal;
         m_sName = sName;
      }

      /**
       * An id is an error if it lies in 16 to 27 or is one of the named failures 4 to 7 and 11 to
       * 15. For example, BadSymKey (25) is true through the range test, and SessionTimeout (28) is
       * false because the range ends before 28 and it isn't in the list. GetKeys, Data,
       * EndSession, AuthReq, NotifyReq and SSLFail are also false.
       */
      public boolean isError()
      {
         // The upper bound is exclusive, so 28 and above fall through to the identity checks.
         if (m_iVal >= 16 && m_iVal < 28)
            return true;
         // == is valid here because the private constructors leave exactly one instance per id.
         if (this == SeqFail || this == AuthFail || this == SessFail || this == BadPacket
               || this == LicenseFail || this == NoOwnerChange || this == MissingDevType
               || this == MissingDevId || this == NoServer)
            return true;
         else
            return false;
      }

      @Override
      public String toString()
      {
         // Returns the display name, which can differ from the field name; EndSession and KillPill
         // both print "EndSession/KillPill".
         return m_sName;
      }

      public static final eCmdId GetKeys = new eCmdId(1, "GetKeys");
      public static final eCmdId GetKeysResp = new eCmdId(2, "GetKeysResp");
      public static final eCmdId Data = new eCmdId(3, "Data");
      public static final eCmdId SeqFail = new eCmdId(4, "SeqFail");
      public static final eCmdId AuthFail = new eCmdId(5, "AuthFail");
      public static final eCmdId SessFail = new eCmdId(6, "SessFail");
      public static final eCmdId BadPacket = new eCmdId(7, "BadPacket");
      public static final eCmdId EndSession = new eCmdId(8, "EndSession/KillPill");
      /**
       * Aliases the same object, so KillPill == EndSession is true and fromShort(8) returns it.
       */
      public static final eCmdId KillPill = EndSession;
      public static final eCmdId EndSessionResp = new eCmdId(9, "EndSessionResp");
      public static final eCmdId AuthReq = new eCmdId(10, "AuthReq");
      public static final eCmdId LicenseFail = new eCmdId(11, "LicenseFail");
      public static final eCmdId NoOwnerChange = new eCmdId(12, "NoOwnerChange");
      public static final eCmdId MissingDevType = new eCmdId(13, "MissingDevType");
      public static final eCmdId MissingDevId = new eCmdId(14, "MissingDevId");
      public static final eCmdId NoServer = new eCmdId(15, "NoServer");
      /**
       * A plain int equal to the lower bound of the range in isError and to BadHeaderLen's id;
       * isError uses the literal 16, not this field.
       */
      public static final int GEN_TM_PACKET_ERROR = 16;
      public static final eCmdId BadHeaderLen = new eCmdId(16, "BadHeaderLen");
      public static final eCmdId BadPublicHeader = new eCmdId(17, "BadPublicHeader");
      public static final eCmdId UnknownCmdId = new eCmdId(18, "UnknownCmdId");
      public static final eCmdId IncompleteDstURL = new eCmdId(19, "IncompleteDstURL");
      public static final eCmdId BadCred = new eCmdId(20, "BadCred");
      public static final eCmdId GenMemoryFail = new eCmdId(21, "GenMemoryFail");
      public static final eCmdId BadPublicKey = new eCmdId(22, "BadPublicKey");
      public static final eCmdId BadVersion = new eCmdId(23, "BadVersion");
      public static final eCmdId BadEncryptedHeaderLen = new eCmdId(24, "BadEncryptedHeaderLen");
      public static final eCmdId BadSymKey = new eCmdId(25, "BadSymKey");
      public static final eCmdId InvalidDestination = new eCmdId(26, "InvalidDestination");
      public static final eCmdId BadDevID = new eCmdId(27, "BadDevID");
      public static final eCmdId SessionTimeout = new eCmdId(28, "SessionTimeout");
      public static final eCmdId LoggingIn = new eCmdId(29, "LoggingIn");
      public static final eCmdId NotifyReq = new eCmdId(30, "NotifyReq");
      public static final eCmdId NotifyResp = new eCmdId(31, "NotifyResp");
      public static final eCmdId SSLFail = new eCmdId(32, "SSLFail");

      private short m_iVal;
      private String m_sName;
   }

   /**
    * Extended error codes in two bands, 0 with 34 to 44, and 550 to 584 with 599, each with a
    * display name; values are plain ints, not shorts.
    */
   public static class eTmExtendedErrorCode
   {
      public final int toInt()
      {
         return m_iVal;
      }

      /**
       * An unrecognised value returns the extended UnknownCmdId (561) rather than throwing.
       */
      public static final eTmExtendedErrorCode fromInt(int iVal)
      {
         // The input is not kept on the fallback path, so fromInt(100).toInt() returns 561, not
         // 100; the same happens for every value in the gaps 1 to 33, 45 to 549 and 585 to 598.
         switch(iVal)
         {
         case 0: return NoErr;
         case 34: return ServerBusy;
         case 35: return GeneralServer;
         case 36: return AcmTimeout;
         case 37: return ServerUnderMaintenance;
         case 38: return WrongUser;
         case 39: return WrongDevice;
         case 40: return InvalidValCode;
         case 41: return DeviceValCheckFailed;
         case 42: return CantReadWithoutSend;
         case 43: return KillPill;
         case 44: return ClusterNodeOffline;
         case 550: return SeqFail;
         case 551: return AuthFail;
         case 552: return SessionFail;
         case 553: return BadPacket;
         case 554: return LicenseFail;
         case 555: return NoOwnerChange;
         case 556: return MissingDeviceType;
         case 557: return MissingDeviceId;
         case 558: return NoServer;
         case 559: return BadHeaderLen;
         case 560: return BadPublicHeader;
         case 561: return UnknownCmdId;
         case 562: return IncompleteDestUrl;
         case 563: return BadCred;
         case 564: return GenMemFail;
         case 565: return BadPublicKey;
         case 566: return BadVersion;
         case 567: return BadEncryptedHeaderLen;
         case 568: return BadSymKey;
         case 569: return InvalidDest;
         case 570: return BadDevId;
         case 571: return SessTimeout;
         case 572: return AuthTimeout;
         case 573: return ScriptStartSessionAbort;
         case 574: return TmGeneralServer;
         case 575: return ScriptOwnerChangeAbort;
         case 576: return TmServerBusy;
         case 577: return TmServerUnderMaintenance;
         case 578: return TmWrongUser;
         case 579: return TmWrongDevice;
         case 580: return TmInvalidValCode;
         case 581: return TmValcodeCheckFailed;
         case 582: return TmCantReadWithoutSend;
         case 583: return TmKillPill;
         case 584: return ServerKeyVerificationFailed;
         case 599: return LastComError;
         default: return UnknownCmdId;
         }
      }

      private eTmExtendedErrorCode(int iVal, String sName)
      {
         m_iVal = iVal;
         m_sName = sName;
      }

      @Override
      public String toString()
      {
         return m_sName;
      }

      public static final eTmExtendedErrorCode NoErr = new eTmExtendedErrorCode(0, "");
      public static final eTmExtendedErrorCode ServerBusy = new eTmExtendedErrorCode(34, "ServerBusy");
      public static final eTmExtendedErrorCode GeneralServer = new eTmExtendedErrorCode(35, "GeneralServer");
      public static final eTmExtendedErrorCode AcmTimeout = new eTmExtendedErrorCode(36, "AcmTimeout");
      public static final eTmExtendedErrorCode ServerUnderMaintenance = new eTmExtendedErrorCode(37, "ServerUnderMaintenance");
      public static final eTmExtendedErrorCode WrongUser = new eTmExtendedErrorCode(38, "WrongUser");
      public static final eTmExtendedErrorCode WrongDevice = new eTmExtendedErrorCode(39, "WrongDevice");
      /**
       * The display name differs from the field name, and TmInvalidValCode (580) uses the same
       * text, so toString alone can't tell codes 40 and 580 apart.
       */
      public static final eTmExtendedErrorCode InvalidValCode = new eTmExtendedErrorCode(40, "InvalidAuthenticationParameters");
      public static final eTmExtendedErrorCode DeviceValCheckFailed = new eTmExtendedErrorCode(41, "DeviceValCheckFailed");
      public static final eTmExtendedErrorCode CantReadWithoutSend = new eTmExtendedErrorCode(42, "CantReadWithoutSend");
      public static final eTmExtendedErrorCode KillPill = new eTmExtendedErrorCode(43, "KillPill");
      public static final eTmExtendedErrorCode ClusterNodeOffline = new eTmExtendedErrorCode(44, "ClusterNodeOffline");
      /**
       * Codes 550 to 571 carry the same names, in the same order, as the eCmdId failures from
       * SeqFail (4) through SessionTimeout (28). Nothing in this class converts between the two
       * sets.
       */
      public static final eTmExtendedErrorCode SeqFail = new eTmExtendedErrorCode(550, "SeqFail");
      public static final eTmExtendedErrorCode AuthFail = new eTmExtendedErrorCode(551, "AuthFail");
      public static final eTmExtendedErrorCode SessionFail = new eTmExtendedErrorCode(552, "SessionFail");
      public static final eTmExtendedErrorCode BadPacket = new eTmExtendedErrorCode(553, "BadPacket");
      public static final eTmExtendedErrorCode LicenseFail = new eTmExtendedErrorCode(554, "LicenseFail");
      public static final eTmExtendedErrorCode NoOwnerChange = new eTmExtendedErrorCode(555, "NoOwnerChange");
      public static final eTmExtendedErrorCode MissingDeviceType = new eTmExtendedErrorCode(556, "MissingDeviceType");
      public static final eTmExtendedErrorCode MissingDeviceId = new eTmExtendedErrorCode(557, "MissingDeviceId");
      public static final eTmExtendedErrorCode NoServer = new eTmExtendedErrorCode(558, "NoServer");

      public static final eTmExtendedErrorCode BadHeaderLen = new eTmExtendedErrorCode(559, "BadHeaderLen");
      public static final eTmExtendedErrorCode BadPublicHeader = new eTmExtendedErrorCode(560, "BadPublicHeader");
      /**
       * Also the result of fromInt for any unmapped value.
       */
      public static final eTmExtendedErrorCode UnknownCmdId = new eTmExtendedErrorCode(561, "UnknownCmdId");
      public static final eTmExtendedErrorCode IncompleteDestUrl = new eTmExtendedErrorCode(562, "IncompleteDestUrl");
      public static final eTmExtendedErrorCode BadCred = new eTmExtendedErrorCode(563, "BadCred");
      public static final eTmExtendedErrorCode GenMemFail = new eTmExtendedErrorCode(564, "GenMemFail");
      public static final eTmExtendedErrorCode BadPublicKey = new eTmExtendedErrorCode(565, "BadPublicKey");
      public static final eTmExtendedErrorCode BadVersion = new eTmExtendedErrorCode(566, "BadVersion");
      public static final eTmExtendedErrorCode BadEncryptedHeaderLen = new eTmExtendedErrorCode(567, "BadEncryptedHeaderLen");
      public static final eTmExtendedErrorCode BadSymKey = new eTmExtendedErrorCode(568, "BadSymKey");
      public static final eTmExtendedErrorCode InvalidDest = new eTmExtendedErrorCode(569, "InvalidDest");
      public static final eTmExtendedErrorCode BadDevId = new eTmExtendedErrorCode(570, "BadDevId");
      public static final eTmExtendedErrorCode SessTimeout = new eTmExtendedErrorCode(571, "SessTimeout");
      public static final eTmExtendedErrorCode AuthTimeout = new eTmExtendedErrorCode(572, "AuthTimeout");
      public static final eTmExtendedErrorCode ScriptStartSessionAbort = new eTmExtendedErrorCode(573, "ScriptStartSessionAbort");
      public static final eTmExtendedErrorCode TmGeneralServer = new eTmExtendedErrorCode(574, "TmGeneralServer");
      public static final eTmExtendedErrorCode ScriptOwnerChangeAbort = new eTmExtendedErrorCode(575, "ScriptOwnerChangeAbort");
      public static final eTmExtendedErrorCode TmServerBusy = new eTmExtendedErrorCode(576, "TmServerBusy");
      public static final eTmExtendedErrorCode TmServerUnderMaintenance = new eTmExtendedErrorCode(577, "TmServerUnderMaintenance");
      public static final eTmExtendedErrorCode TmWrongUser = new eTmExtendedErrorCode(578, "TmWrongUser");
      public static final eTmExtendedErrorCode TmWrongDevice = new eTmExtendedErrorCode(579, "TmWrongDevice");
      /**
       * Shares its display name with InvalidValCode (40).
       */
      public static final eTmExtendedErrorCode TmInvalidValCode = new eTmExtendedErrorCode(580, "InvalidAuthenticationParameters");
      public static final eTmExtendedErrorCode TmValcodeCheckFailed = new eTmExtendedErrorCode(581, "TmValcodeCheckFailed");
      public static final eTmExtendedErrorCode TmCantReadWithoutSend = new eTmExtendedErrorCode(582, "TmCantReadWithoutSend");
      public static final eTmExtendedErrorCode TmKillPill = new eTmExtendedErrorCode(583, "TmKillPill");
      public static final eTmExtendedErrorCode ServerKeyVerificationFailed = new eTmExtendedErrorCode(584, "ServerKeyVerificationFailed");

      /**
       * The highest code defined; 585 to 598 have no constant, so fromInt returns UnknownCmdId for
       * them.
       */
      public static final eTmExtendedErrorCode LastComError = new eTmExtendedErrorCode(599, "LastComError");

      private int m_iVal;
      private String m_sName;
   }

   /**
    * 0x1f is 31 and keeps the low five bits, so a masked value can name ids 0 to 31 only. SSLFail
    * (32, 0x20) masks to 0, and each compression value also masks to 0.
    */
   public static final int TMCMDID_MASK = 0x1f;

   public static String TM_STRING_ENCODING = "UTF-8";
   public static String UNICODE_STRING_LE = "UTF-16LE";

   public static final int TM_CURVERSION = 3; /* Version number constant. */
   public static final String TM_PATH_TM = "tm";
   public static final String TM_PATH_TM2 = "tm2";
}
