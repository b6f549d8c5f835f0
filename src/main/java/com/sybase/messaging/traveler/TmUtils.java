package com.sybase.messaging.traveler;

import com.sybase.messaging.common.Cryptographer;
import com.sybase.messaging.common.PlatCryptoException;
import com.sybase.messaging.traveler.persist.TmServerKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class TmUtils {
    /**
     * Reads a single byte
     * 
     * @param is
     *            the inputstream
     * @returns the byte read
     */
    public static byte readByte(InputStream is) throws TmException {
        // Ends of stream and I/O failures both come back as a BadPacket TmException, so callers
        // deal with a single exception type.
        int iRead;
        try {
            iRead = is.read();
            if (iRead == -1)
                throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                        "readByte: unexpected EOF");
        } catch (IOException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "readByte: unexpected error:" + x.getMessage());
        }

        return (byte) iRead;
    } // readByte

    /**
     * Determine the minimum number of bytes needed to represent a number in a
     * variable length encoding (one bit of each byte is reserved for continuing
     * bit)
     * 
     * @param iIn
     *            the number to represent
     * @returns the minimum number of bytes to represent the value
     */
    public static int getMbLen(int iIn) throws TmException {
        int iRet = 1;
        if (iIn < 0)
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "getMbLen: negative numbers not supported");
        // Each byte carries 7 bits, so the limits are 2^7, 2^14, 2^21 and 2^28. Any non-negative
        // int fits in at most 5 bytes.
        if (iIn < 128)
            iRet = 1;
        else if (iIn < 16384)
            iRet = 2;
        else if (iIn < 2097152)
            iRet = 3;
        else if (iIn < 268435456)
            iRet = 4;
        else
            iRet = 5;

        return iRet;
    } // getMbLen

    /**
     * Represent a number in the least possible number of bytes (the high bit of
     * each byte is used to indicate more bytes).
     * 
     * @param iIn
     *            the number to represent
     * @returns a byte array containing a variable length encoding
     */
    public static byte[] intToMb(int iIn) throws TmException {
        ByteArrayOutputStream osOut = new ByteArrayOutputStream();
        intToMb(iIn, osOut);
        return osOut.toByteArray();
    } // intToMb

    /**
     * Represent a number in the least possible number of bytes (the high bit of
     * each byte is used to indicate more bytes)
     * 
     * @param iIn
     *            the number to represent
     * @param osOut
     *            the output stream to send the data
     * @returns the number of bytes written
     */
    public static int intToMb(int iIn, OutputStream osOut) throws TmException {
        int iGroup;
        if (iIn < 0)
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "intToMb: negative numbers not supported");

        int iBytesNeeded = getMbLen(iIn);
        try {
            // The cases deliberately fall through: starting at the byte count needed, each case
            // writes its own 7-bit group with the continuation bit 0x80 set, and the highest group
            // comes first. For example, 300 takes two bytes, 0x82 0x2C.
            switch (iBytesNeeded) {
            case 1:
                // A single-byte value skips every continuation byte and reaches the final-byte
                // write below.
                break;
            case 5:
                iGroup = iIn >> 28;
                osOut.write((byte) (0x80 | iGroup));
            case 4:
                iGroup = iIn & (0x0fe00000);
                iGroup >>= 21;
                osOut.write((byte) (0x80 | iGroup));
            case 3:
                iGroup = iIn & (0x001fc000);
                iGroup >>= 14;
                osOut.write((byte) (0x80 | iGroup));
            case 2:
                iGroup = iIn & (0x00003f80);
                iGroup >>= 7;
                osOut.write((byte) (0x80 | iGroup));
                break;
            default:
                // getMbLen only returns 1 to 5, so this branch is not expected to run.
                return iBytesNeeded;
            }
            // write the last byte
            iGroup = iIn & (0x0000007f);
            osOut.write((byte) (iGroup));
        } catch (IOException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "IntToMb: " + x.getMessage());
        }
        return iBytesNeeded;
    } // intToMb

    /**
     * Get the unsigned integer value represented by a multibyte encoded number
     * read from a stream
     * 
     * @param isIn
     *            the input stream themultibye encoded data
     * @returns the integer value
     */
    public static int mbToInt(InputStream isIn) throws TmException {
        byte byteRead;
        int iRet = 0;

        do {
            byteRead = TmUtils.readByte(isIn);
            // The shift is skipped while the total is still zero, but shifting zero gives zero
            // anyway, so leading 0x80 bytes still decode correctly. For example, 0x82 0x2C gives
            // (2 << 7) | 44 = 300.
            if (iRet != 0)
                iRet <<= 7;
            iRet |= (byteRead & 0x7f);
        } while ((byteRead & 0x80) > 0);

        return iRet;
    }

    /**
     * Get the unsigned integer value represented by a multibyte encoded number
     * in a byte[]
     * 
     * @param baInBuf
     *            the byte array containing the multibyte encoded number
     * @returns the integer value
     */
    public static int mbToInt(byte[] baInBuf) throws TmException {
        ByteArrayInputStream isIn = new ByteArrayInputStream(baInBuf);
        return TmUtils.mbToInt(isIn);
    } // mbToInt

    /**
     * Read the indicated number of bytes from isIn to abOut
     * 
     * @param abOut
     *            the byte array to of hold the bytes read out of
     * @param isIn
     *            the the input the bytes are read from
     * @param iNumBytes
     *            the number of bytes to be read
     * @returns the number of bytes read
     */
    public static int copyBytes(byte[] abOut, InputStream isIn, int iNumBytes)
            throws TmException {
        // A null array or a null stream returns 0 and does not throw.
        if ((abOut == null) || (isIn == null))
            return 0;

        try {
            int iRead = 0;
            // A stream may return fewer bytes than asked per call, so reads repeat until all have
            // arrived; only an end of stream before that is a bad packet.
            while (iRead < iNumBytes) {
                int iCount = isIn.read(abOut, iRead, iNumBytes - iRead);
                if (iCount == -1)
                    throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                            "copyBytes: invalid input stream");
                iRead += iCount;
            }
            return iNumBytes;
        } catch (IOException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "copyBytes: input stream error: " + x.getMessage());
        }
    } // copyBytes

    /**
     * Write the bytes of abIn onto a stream
     * 
     * @param osOut
     *            the the stream the bytes are written to
     * @param abIn
     *            the the byte array the bytes are read out of
     * @returns the number of bytes written
     */
    public static int copyBytes(OutputStream osOut, byte[] abIn)
            throws TmException {
        if ((abIn == null) || (osOut == null))
            return 0;

        try {
            osOut.write(abIn, 0, abIn.length);
        } catch (IOException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "copyBytes: output stream error: " + x.getMessage());
        }
        return abIn.length;
    }

    /**
     * Compare the bytes of two byte arrays
     * 
     * @param abLhs
     *            the left hand side of the compare
     * @param abRhs
     *            the right hand side of the comparison
     * @returns true if the bytes are equal
     */
    public static boolean compareBytes(byte[] abLhs, byte[] abRhs) {
        // Two nulls count as equal, while a null compared with a non-null array does not.
        if ((abLhs == null) && (abRhs == null))
            return true;

        if ((abLhs == null) || (abRhs == null))
            return false;

        if (abLhs.length != abRhs.length)
            return false;

        int iNumBytes = abLhs.length;
        for (int i = 0; i < iNumBytes; i++) {
            if (abLhs[i] != abRhs[i])
                return false;
        }
        return true;
    }

    /**
     * Get a NULLTERMINATEDUNCODESTRING from a string.
     */
    public static byte[] stringToTmBytes(String sIn) throws TmException {
        try {
            if (sIn == null)
                sIn = "";

            // convert input string to the Tm string encoding
            byte[] abUTF = sIn.getBytes(TmConstants.TM_STRING_ENCODING);
            // nullterminated string requires 1 extra null byte at end
            byte[] abRet = new byte[abUTF.length + 1];
            System.arraycopy(abUTF, 0, abRet, 0, abUTF.length);
            abRet[abRet.length - 1] = (byte) 0x00;

            return abRet;
        } catch (UnsupportedEncodingException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "stringToTmBytes: " + x.getMessage());
        }
    }

    /**
     * Get the bytes of a string in the encoding passed in charSet, without a
     * null terminator.
     */
    public static byte[] stringToBytes(String sIn, String charSet)
            throws TmException {
        try {
            if (sIn == null)
                sIn = "";

            // convert input string to the given charset
            return sIn.getBytes(charSet);
        } catch (UnsupportedEncodingException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "stringToBytes: " + x.getMessage());
        }
    }

    /**
     * Get a String from a NULLTERMINATEDUNCODESTRING.
     */
    public static String TmBytesToString(byte[] abIn) throws TmException {
        try {
            // check if last byte is a null terminator
            boolean bHasNull = (abIn.length >= 1)
                    && (abIn[abIn.length - 1] == 0);

            int iLen = bHasNull ? abIn.length - 1 : abIn.length;
            return new String(abIn, 0, iLen, TmConstants.TM_STRING_ENCODING);
        } catch (IOException x) {
            throw new TmException(TmConstants.eCmdId.BadPacket.toInt(),
                    "TmBytesToString: invalid input");
        }
    }

    /**
     * Standard global replace
     * 
     * @param sSource
     *            the source string to look in for replacement
     * @param sFindText
     *            the string to look for
     * @param sReplaceText
     *            the string to replace with
     * @returns the string with all instances of sFindText replaced with
     *          sReplaceText
     */
    public static String replace(String sSource, String sFindText,
            String sReplaceText) {

        StringBuffer sb = new StringBuffer();

        int iStartPos = 0, iFoundPos, iFindLength;
        // An empty search text would make indexOf keep matching at the same position, so this loop
        // would never end.
        iFindLength = sFindText.length();

        // find first match
        iFoundPos = sSource.indexOf(sFindText, 0);

        while (iFoundPos != -1) {

            // found match, now replace
            sb.append(sSource.substring(iStartPos, iFoundPos)).append(
                    sReplaceText);

            iStartPos = iFoundPos + iFindLength;

            // find next match
            iFoundPos = sSource.indexOf(sFindText, iStartPos);
        }

        sb.append(sSource.substring(iStartPos, sSource.length()));

        // return the built string
        return sb.toString();
    }

    /**
     * Encrypt password using server public key
     */
    public static byte[] EncryptPassword(String strPassword)
            throws TmException {
        // The key comes from a newly built TmServerKeys rather than from a session, so this uses
        // whatever server authentication key that class supplies by default.
        TmServerKeys keys = new TmServerKeys();
        // The password is encoded with the little-endian Unicode setting and has no terminator
        // before the RSA encryption.
        byte[] abPassword = stringToBytes(strPassword, TmConstants.UNICODE_STRING_LE);
        try {
            return Cryptographer.asymmetricEncrypt(abPassword, new Cryptographer.MoRSAPublicKey(keys.m_oServerAuthKey));
        } catch (PlatCryptoException x) {
            throw new TmException(
                    TmConstants.eCmdId.BadPacket.toInt(),
                    "Failed to encrypt password: "
                            + x.getMessage());
        } catch (IOException x) {
            throw new TmException(
                    TmConstants.eCmdId.BadPacket.toInt(),
                    "Failed to encrypt password: "
                            + x.getMessage());
        }
    }

}
