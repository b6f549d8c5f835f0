package com.sybase.persistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * A utility class that manages the acquisition of local certificates
 * for use in certificate based synchronization.
 * <p>
 * Certificates are read from PKCS12 files on the file system using
 * {@link #getCertInfoFromFile(String, String)} and
 * {@link #importCertBlobFromFile(String, String, CertInfo)}.
 * Store-sourced certificates are not supported.
 */

public final class SSOCertManager
{
    /**
     * Serializes every use of the shared key store below. Each load replaces the store's contents,
     * so a concurrent load would swap the entries another caller is reading.
     */
    private static Object s_oLock = new Object();
    /**
     * Created lazily by initKeyStore and then reused. It holds only the entries of whichever file
     * was loaded last.
     */
    private static KeyStore s_oKeyStore = null;

    /**
     * SHA1 with RSA Algorithm, Electronic Code Book(ECB)(no IV used), and PKCS1 padding
     */
    public static final int ALG_SHA1_RSA_ECB_PKCS1 = 1;
    /**
     * SHA1 with RSA Algorithm (*Recommended)
     */
    public static final int ALG_SHA1WITHRSA = 2;

    /**
     * This class contains information about a certificate.
     */
    public static class CertInfo
    {
        /**
         * This is the string passed in the certificate subject field
         */
        public String sSubject;
        /**
         * This is the string containing the certificate issuer's information
         */
        public String sIssuer;
        /**
         * This is the date starting from which the certificate is valid
         */
        public Date dtNotBefore;
        /**
         * This is the date from which the certificate is invalid after
         */
        public Date dtNotAfter;
        /**
         * This is the string containing the location of the certificate or file
         */
        public String sCertID;
        /**
         * This is the string containing the display name
         */
        public String sDisplayName;
        /**
         * Set only by the one-argument constructor. copyValues and populateCertInfoFromCertificate
         * leave it untouched.
         */
        private X509Certificate _cert;
        /**
         * This is the string containing the certificate's Common Name value
         */
        public String sSubjectCN;
        /**
         * This is the string containing the certificate issuer's Common Name value
         */
        public String sIssuerCN;
        @Override
        public String toString() { return sDisplayName; }

        /**
         * Creates an instance wrapping the given certificate,
         * which is used by {@link #verify(PublicKey)}
         */
        public CertInfo(X509Certificate oCert) { _cert = oCert; }
        /**
         * Default Constructor
         */
        public CertInfo() { }

        /**
         * Ensures that certificate has not expired and
         * that it was signed using the provided public key
         * @param pubKey - a public key that needs to be tested
         * @return true, if the certificate was signed using
         * the provided public key and is still valid.
         * false, otherwise
         */
        public boolean verify(PublicKey pubKey)
        {
            // An instance built with the no-argument constructor has no certificate, so it always
            // verifies as false.
            if(pubKey == null || _cert == null)
                return false;
            try
            {
                // Throws when the current time is outside the validity period. That and any
                // signature failure both end in false, so the caller cannot tell expiry from a
                // wrong key.
                _cert.checkValidity();
                _cert.verify(pubKey);
                return true;
            }
            catch(Exception oEx) { return false; }
        }

        /**
         * @return string representation of ALL fields
         */
        public String allFields()
        {
            // Null fields are appended as the text "null".
            StringBuffer sb = new StringBuffer();
            sb.append(sCertID);
            sb.append(";");
            sb.append(sDisplayName);
            sb.append(";");
            sb.append(sSubject);
            sb.append(";");
            sb.append(sIssuer);
            sb.append(";");
            sb.append(dtNotBefore);
            sb.append(";");
            sb.append(dtNotAfter);
            sb.append(";");
            sb.append(sSubjectCN);
            sb.append(":");
            sb.append(sIssuerCN);
            return sb.toString();
        }

        /**
         * This method copies values from provided certificate to the
         * current certificate object
         * @param fromCert Certificate to copy values from
         */
        public void copyValues(CertInfo fromCert)
        {
            // Copies references only. The wrapped certificate is not copied, so verify on this
            // object still uses its own.
            sSubject = fromCert.sSubject;
            sIssuer = fromCert.sIssuer;
            dtNotBefore = fromCert.dtNotBefore;
            dtNotAfter = fromCert.dtNotAfter;
            sCertID = fromCert.sCertID;
            sDisplayName = fromCert.sDisplayName;
            sSubjectCN = fromCert.sSubjectCN;
            sIssuerCN = fromCert.sIssuerCN;
        }
    };

    /**
     * This class contains information about a certificate.
     */
    public static class CertBlobInfo
    {
        /**
         * certificate byte array representation
         */
        public byte[] CertBlobValue;
        /**
         * X509 certificate object value
         */
        public X509Certificate CertificateValue;
        /**
         * instance of a private key object
         */
        public PrivateKey PrivateKeyValue;
    }

    /**
     * Lists the certificates stored in the <b><i>Current User</i></b> Microsoft Certificate store.
     *
     * @return The certificates that matched the specified filters
     * @throws SSOCertManagerException Note: This method is not currently supported.
     */
    public static List<CertInfo> listAvailableCertificatesFromStore(String sFilterSubject, String sFilterIssuer) throws SSOCertManagerException
    {
        throw new SSOCertManagerException("Store-sourced certificates not supported on this platform", SSOCertManagerException.NOT_SUPPORTED);
    }


    /**
     * Lists the certificates stored in the specified location
     * on the file system.
     *
     * @param sFolder Specifies the location on disk in which to look for certificates
     * @param sFileExtension An optional file extension value
     * @return  Returns a list of names of certificates stored
     * in the specified fully qualified path.
     * If you specified an extension, only certificates
     * with the specified extension will be listed.
     * @throws SSOCertManagerException thrown if the search folder is not found
     */
    public static List<String> listAvailableCertificatesFromFileSystem(String sFolder, String sFileExtension) throws SSOCertManagerException
    {
        synchronized (s_oLock)
        {
            List<String> lst = new Vector<String>();

            File oFolder = new File(sFolder);

            if (!oFolder.exists() || !oFolder.isDirectory())
            {
                throw new SSOCertManagerException("Invalid Folder", SSOCertManagerException.DOES_NOT_EXIST);
            }
            // A null or empty extension matches every entry, because every name ends with the
            // empty string. Matching is a case-insensitive suffix test with no dot required, and
            // directories with matching names are listed too.
            if (sFileExtension == null) sFileExtension = "";
            sFileExtension = sFileExtension.toLowerCase();

            for (File oFile : oFolder.listFiles())
            {
                if (oFile.getName().toLowerCase().endsWith(sFileExtension))
                {
                    // Paths are absolute, in the form getCertInfoFromFile and
                    // importCertBlobFromFile take.
                    lst.add(oFile.getAbsolutePath());
                }
            }

            return lst;
        }
    }

    /**
     * Extracts basic information about a certificate from a certificate
     * stored in the specified location on the file system.
     *
     * @param sFullPath Specifies the fully qualified location of a certificate on the file system.
     * @param sPassword password required to access the certificate in the location specified by sFullPath.
     * @return Returns certificate information
     * @throws SSOCertManagerException thrown upon failure to get the certificate (i.e wrong password, wrong location etc)
     */
    public static CertInfo getCertInfoFromFile(String sFullPath, String sPassword) throws SSOCertManagerException
    {
        synchronized (s_oLock)
        {
            FileInputStream is = null;
            try
            {
                is = new FileInputStream(sFullPath);

                char[] acPass = sPassword.toCharArray();

                // Must come before load, since the key store is created on first use.
                initKeyStore();

                // Replaces any entries left from a previous file. A wrong password surfaces here
                // as an IOException and is reported as IO_READ.
                s_oKeyStore.load(is, acPass);

                // Only the first alias is read, because the loop returns on its first pass. An
                // empty store falls through to null.
                for (Enumeration<String> e = s_oKeyStore.aliases(); e.hasMoreElements();)
                {
                    X509Certificate oCert = (X509Certificate)s_oKeyStore.getCertificate(e.nextElement());
                    CertInfo oCertInfo = new CertInfo();
                    populateCertInfoFromCertificate(sFullPath, oCert, oCertInfo);
                    return oCertInfo;
                }

                return null;
            }
            catch (NoSuchAlgorithmException x)
            {
                // Only a missing algorithm gets its own code. Every other failure is reported as
                // IO_READ.
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.UNKNOWN_ALGORITHM);
            }
            catch (KeyStoreException x)
            {
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            catch (CertificateException x)
            {
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            catch (IOException x)
            {
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            finally
            {
                // Close failures are ignored so they cannot replace the result or an exception
                // already on its way out.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (Exception x)
                    {
                    }
                }
            }
        }
    }

    /**
     * Prepares a certificate for use in a synchronization
     * system method call such as CreateDBProperties.setOption.
     * Creates the blob from a certificate stored in the
     * current user's Microsoft Certificate Manager Personal store.
     *
     * @param sCertId Specifies the unique ID that identifies
     * a certificate in the certificate store.
     * Use the listAvailableCertificatesFromStore()
     * method to retrieve a list of IDs.
     * @param sPassword password used to retrieve certificate
     * @param oCertInfo Information about the certificate.
     * You can retrieve certificate information using
     * either listAvailableCertificatesFromStore()
     * or listAvailableCertificatesFromFileSystem() methods.
     * @return Returns a byte blob that manages access to the certificate
     * and private key to perform challenge response login
     * to a synchronization server
     * @throws SSOCertManagerException Note:
     * This method is not currently supported.
     */
    public static byte[] importCertBlobFromStore(String sCertId, String sPassword, CertInfo oCertInfo) throws SSOCertManagerException
    {
        throw new SSOCertManagerException("Store-sourced certificates not supported on this platform", SSOCertManagerException.NOT_SUPPORTED);
    }

    /**
     * Extended version of importCertBlobFromStore
     *
     * @param sCertId Specifies the unique ID that identifies
     * a certificate in the certificate store.
     * Use the listAvailableCertificatesFromStore()
     * method to retrieve a list of IDs.
     * @param sPassword password used to retrieve certificate
     * @param oCertInfo Information about the certificate.
     * You can retrieve certificate information using
     * either listAvailableCertificatesFromStore()
     * or listAvailableCertificatesFromFileSystem() methods.
     * @return Returns a byte blob that manages access to the certificate
     * and private key to perform challenge response login
     * to a synchronization server
     * @throws SSOCertManagerException Note:
     * This method is not currently supported.
     */
    public static CertBlobInfo importCertBlobFromStoreEx(String sCertId, String sPassword, CertInfo oCertInfo) throws SSOCertManagerException
    {
        throw new SSOCertManagerException("Store-sourced certificates not supported on this platform", SSOCertManagerException.NOT_SUPPORTED);
    }

    /**
     * This method returns the certificate blob
     * @param x509Cert A X509 certificate object representation
     * @param privateKey the private key used to sign the certificate
     * @return returns and instance of CertBlobInfo which is a byte array representation
     * of the certificate and the private key
     * @throws SSOCertManagerException depending on OS, certain certificate algorithms are not supported
     */
    public static CertBlobInfo importCertBlob(X509Certificate x509Cert, PrivateKey privateKey) throws SSOCertManagerException
    {
        synchronized (s_oLock)
        {
            CertBlobInfo oRet = null;
            try
            {
                oRet = new CertBlobInfo();
                byte[] abEncodedCert = x509Cert.getEncoded();
                // This path signs with ALG_SHA1WITHRSA, while importCertBlobFromFileEx uses
                // ALG_SHA1_RSA_ECB_PKCS1. The chosen id is written into the blob next to the
                // signature. The key must be an RSAPrivateKey, or the cast throws
                // ClassCastException, which is not translated.
                oRet.CertBlobValue = makeCertBlob(abEncodedCert, (RSAPrivateKey)privateKey, ALG_SHA1WITHRSA);//*Recommended
                oRet.CertificateValue = x509Cert;
                oRet.PrivateKeyValue = privateKey;

                return oRet;
            }
            catch (NoSuchAlgorithmException x)
            {
                // This catch must stay ahead of the GeneralSecurityException one, because it is a
                // subclass and Java rejects an unreachable catch.
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            catch (GeneralSecurityException x)
            {
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            catch (IOException x)
            {
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
        }
    }

    /**
     * Prepares a certificate for use in a synchronization
     * system method call such as CreateDBProperties.setOption.
     * Creates the blob from a certificate stored in the
     * specified location on the file system.
     * @param sFullFilePath Specifies the fully qualified location of the file that contains the certificate.
     * @param sPassword password used to retrieve certificate
     * @param oCertInfo if not null, receives information about the certificate
     * @return byte array containing the certificate blob value
     * @throws SSOCertManagerException thrown upon an error while retrieving the certificate
     */
    public static byte[] importCertBlobFromFile(String sFullFilePath, String sPassword, CertInfo oCertInfo) throws SSOCertManagerException
    {
        return importCertBlobFromFileEx(sFullFilePath, sPassword, oCertInfo).CertBlobValue;
    }

    /**
     * Extended version of importCertBlobFromFile that returns the
     * certificate and private key as well as the certificate blob
     * @param sFullFilePath Specifies the fully qualified location of the file that contains the certificate.
     * @param sPassword password used to retrieve certificate
     * @param oCertInfo if not null, receives information about the certificate
     * @return the certificate blob, certificate and private key, or null if the file contains no entries
     * @throws SSOCertManagerException thrown upon an error while retrieving the certificate
     */
    public static CertBlobInfo importCertBlobFromFileEx(String sFullFilePath, String sPassword, CertInfo oCertInfo) throws SSOCertManagerException
    {
        synchronized (s_oLock)
        {
            FileInputStream is = null;
            // Returned only after all three fields are set. An empty store returns null instead.
            CertBlobInfo oRet = new CertBlobInfo();
            try
            {
                is = new FileInputStream(sFullFilePath);

                char[] acPass = sPassword.toCharArray();

                initKeyStore();

                s_oKeyStore.load(is, acPass);

                // Only the first alias is considered. If it is not a key entry, the call fails
                // even when later entries hold keys.
                for (Enumeration<String> e = s_oKeyStore.aliases(); e.hasMoreElements();)
                {
                    String sAlias = e.nextElement();

                    // This SSOCertManagerException is thrown from inside the try but is none of
                    // the caught types, so it reaches the caller unchanged.
                    if (!s_oKeyStore.isKeyEntry(sAlias)) throw new SSOCertManagerException("No private key found", SSOCertManagerException.IO_READ);

                    X509Certificate oCert = (X509Certificate)s_oKeyStore.getCertificate(sAlias);
                    byte[] abEncodedCert = oCert.getEncoded();
                    // The private key is recovered with the same password that opened the file.
                    PrivateKey oPrivKey = (PrivateKey)s_oKeyStore.getKey(sAlias, acPass);

                    // oCertInfo is filled before the blob is built, so it may already be populated
                    // when signing then fails.
                    if (oCertInfo != null)
                    {
                        populateCertInfoFromCertificate(sFullFilePath, oCert, oCertInfo);
                    }

                    // Signs with ALG_SHA1_RSA_ECB_PKCS1. The cast requires an RSA key.
                    oRet.CertBlobValue = makeCertBlob(abEncodedCert, (RSAPrivateKey)oPrivKey, ALG_SHA1_RSA_ECB_PKCS1);
                    oRet.CertificateValue = oCert;
                    oRet.PrivateKeyValue = oPrivKey;

                    return oRet;
                }

                return null;

            }
            catch (UnrecoverableKeyException x)
            {
                // These specific catches must stay above the GeneralSecurityException catch, since
                // they all extend it. All of them map to IO_READ.
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            catch (NoSuchAlgorithmException x)
            {
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            catch (KeyStoreException x)
            {
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            catch (CertificateException x)
            {
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            catch (GeneralSecurityException x)
            {
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            catch (IOException x)
            {
                throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.IO_READ);
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (Exception x)
                    {
                    }
                }
            }
        }
    }

    /**
     * Holds the same three values as CertBlobInfo.
     */
    public static class CertBlobFromServerResult
    {
        public X509Certificate Certificate;
        public PrivateKey PrivateKey;
        public byte[] CertBlob;
    }

    /**
     * Only RSA keys are accepted. Any other key algorithm throws NoSuchAlgorithmException with no
     * message. Any algId other than ALG_SHA1_RSA_ECB_PKCS1 falls through to SHA1withRSA.
     */
    static byte[] signBytes(PrivateKey oPriv, byte[] abBytes, int algId) throws GeneralSecurityException
    {
        if (oPriv.getAlgorithm().equals("RSA"))
        {
            if (ALG_SHA1_RSA_ECB_PKCS1 == algId)
            {
                // The 20-byte SHA-1 digest is padded and encrypted with the private key as it is,
                // with no DigestInfo wrapper. The result therefore differs from a SHA1withRSA
                // signature over the same bytes, although both are as long as the modulus.
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(abBytes, 0, abBytes.length);
                byte[] abDigest = md.digest();

                Cipher oRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                oRSA.init(Cipher.ENCRYPT_MODE, oPriv);
                return oRSA.doFinal(abDigest);
            }
            else
            {
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initSign(oPriv);
                sig.update(abBytes);
                return sig.sign();
            }
        }

        throw new NoSuchAlgorithmException();
    }

    /**
     * Encodes the 'length' field of a DER (ASN.1) encoded value
     * @param iLengthVal value of the length encoded as a series of bytes
     * @return encoded length as a series of bytes
     */
    private static byte[] getAsn1LengthBytes(int iLengthVal)
    {
        // Short form: lengths up to 127 fit in one byte, e.g. 100 gives 0x64.
        if (iLengthVal < 128)
            return new byte[] {(byte)iLengthVal};

        // Long form: the first byte is 0x80 plus the count of length bytes, followed by the value
        // big-endian. Example: 300 = 0x012C gives 0x82 0x01 0x2C. Expects a non-negative length.
        int iTmp = iLengthVal;
        int iCount = 0;
        while (iTmp != 0)
        {
            iCount++;
            iTmp >>= 8;
        }

        int iOutLen = 1 + iCount;
        byte[] abOut = new byte[iOutLen];
        abOut[0] = (byte)(0x80 | ((byte)iCount));

        iTmp = iLengthVal;
        while (iTmp != 0)
        {
            byte b = (byte)(iTmp & 0xFF);
            iTmp >>= 8;
            // Fills from the last index back to 1, so the least significant byte lands last. Index
            // 0 keeps the count byte.
            abOut[iCount--] = b;
        }

        return abOut;
    }

    /**
     * Generate an ASN.1 structure/BLOB in the following format:
     * SEQUENCE {
     * Certificate OCTET STRING,
     * SigValue OCTET STRING,
     * SigAlgo INTEGER, }
     *
     * This function will use SHA1/ECB/PKCS1 padding by default
     * @param abCert the X509 certificate to put into the structure
     * @param oPriv RSA Private key object
     * @return certificate blob
     * @throws IOException depending on OS, certain certificate algorithms are not supported
     * @throws GeneralSecurityException depending on OS, certain certificate algorithms are not supported
     */
    public static byte[] makeCertBlob(byte[] abCert, RSAPrivateKey oPriv) throws IOException, GeneralSecurityException
    {
        return makeCertBlob(abCert, oPriv, ALG_SHA1_RSA_ECB_PKCS1);
    }

    /**
     * Generate an ASN.1 structure/BLOB in the following format:
     * SEQUENCE {
     * Certificate OCTET STRING,
     * SigValue OCTET STRING,
     * SigAlgo INTEGER, }
     * @param abCert the X509 certificate to put into the structure
     * @param oPriv RSA Private key object
     * @param algId either ALG_SHA1_RSA_ECB_PKCS1 or ALG_SHA1WITHRSA
     * @return certificate blob
     * @throws GeneralSecurityException depending on OS, certain certificate algorithms are not supported
     * @throws IOException depending on OS, certain certificate algorithms are not supported*/
    public static byte[] makeCertBlob(byte[] abCert, RSAPrivateKey oPriv, int algId) throws IOException, GeneralSecurityException
    {
        // The signature covers the certificate bytes exactly as they are written into the first
        // OCTET STRING.
        byte[] abSig = signBytes(oPriv, abCert, algId);

        int iAlgorithmLen = 0x02; // INTEGER length byte plus the single value byte

        byte[] abCertLenBytes = getAsn1LengthBytes(abCert.length);
        byte[] abSigLenBytes = getAsn1LengthBytes(abSig.length);

        // iSeqLen counts only the SEQUENCE contents, not its own tag and length, and must match
        // the writes below field for field. Example: a 1000-byte certificate and a 256-byte
        // signature each need 3 length bytes. That gives 1+3+1000 + 1+3+256 + 1+2 = 1267, encoded
        // as 0x82 0x04 0xF3, for a 1271-byte blob.
        int iSeqLen = 1;//OCTET STRING tag
        iSeqLen += abCertLenBytes.length;//ASN.1 length of cert
        iSeqLen += abCert.length;//cert length
        iSeqLen += 1;//tag
        iSeqLen += abSigLenBytes.length;
        iSeqLen += abSig.length;
        iSeqLen += 1;//tag
        iSeqLen += iAlgorithmLen;
        byte[] abSeqLenBytes = getAsn1LengthBytes(iSeqLen);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0x30);//SEQUENCE tag
        os.write(abSeqLenBytes);
        os.write(0x04);//OCTET STRING tag
        os.write(abCertLenBytes);
        os.write(abCert);
        os.write(0x04);//OCTET STRING tag
        os.write(abSigLenBytes);
        os.write(abSig);
        os.write(0x02);//INTEGER tag
        os.write(0x01);//Length (1 byte)
        // write(int) emits only the low 8 bits. The ids 1 and 2 fit the one-byte positive INTEGER
        // declared above.
        os.write(algId);//algorithm value
        return os.toByteArray();
    }

    private static void initKeyStore() throws SSOCertManagerException
    {
        try
        {
            // Not synchronized itself. Every caller holds s_oLock, which keeps the lazy creation
            // from running twice.
            if (s_oKeyStore == null)
                s_oKeyStore = KeyStore.getInstance("PKCS12");
        }
        catch (KeyStoreException x)
        {
            // Failure to obtain a PKCS12 key store is reported as CRYPT_ERROR, unlike the IO_READ
            // used for read failures.
            throw new SSOCertManagerException(x.getMessage(), SSOCertManagerException.CRYPT_ERROR);
        }
    }

    /**
     * Fields are set in order, so when the subject or issuer has no CN the exception leaves
     * oCertInfo partly filled. sDisplayName is the RFC 2253 form of the subject, while sSubject
     * and sIssuer use the DN's own toString text.
     */
    public static void populateCertInfoFromCertificate(String sId, X509Certificate oCert, CertInfo oCertInfo) throws SSOCertManagerException
    {
        oCertInfo.sCertID = sId;
        oCertInfo.sDisplayName = oCert.getSubjectX500Principal().getName();
        oCertInfo.dtNotBefore = oCert.getNotBefore();
        oCertInfo.dtNotAfter = oCert.getNotAfter();
        oCertInfo.sIssuer = oCert.getIssuerDN().toString();
        oCertInfo.sSubject = oCert.getSubjectDN().toString();
        oCertInfo.sSubjectCN = getSubjectCN(oCert);
        oCertInfo.sIssuerCN = getIssuerCN(oCert);
    }

    public static String getSubjectCN(X509Certificate oCert) throws SSOCertManagerException
    {
        // getFieldFromDN parses the RFC 1779 form: ',' or ';' separators, quoted values and
        // backslash escapes.
        return getFieldFromDN(oCert.getSubjectX500Principal().getName("RFC1779"), "CN");
    }

    public static String getIssuerCN(X509Certificate oCert) throws SSOCertManagerException
    {
        return getFieldFromDN(oCert.getIssuerX500Principal().getName("RFC1779"), "CN");
    }

    /**
     * @param s String containing some whitespace characters
     * @param i Index at which whitespace may or may not exist
     * @return the index of the first non whitespace character found
     * in String S starting with index I. If I is non-whitespace
     * character in S, then return I. Or, return S.length()
     */
    private static int skipWhitespace(String s, int i)
    {
        int iStrLen = s.length();
        while ((i < iStrLen) && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /**
     * @param s String containing a DN field
     * @param iIdx Index at which the delimiter may or may not exist
     * @return the index of the first unescaped delimiter (',' or ';') outside quotes found in String S
     * starting with index I, or S.length() if there is none.
     */
    private static int skipToDNDelimiter(String s, int iIdx)
    {
        // A backslash toggles escape mode, so in a\,b the comma is passed over. In a\\,b the
        // second backslash cancels the first, and the comma ends the field.
        boolean bEscapeMode = false;
        int iStrLen = s.length();

        while (iIdx < iStrLen)
        {
            char c = s.charAt(iIdx);
            if ((c == ',' || c == ';') && !bEscapeMode)
            {
                return iIdx;
            }
            else if (c == '"')
            {
                // Delimiters inside a quoted section are ignored. An unclosed quote runs to the
                // end of the string.
                iIdx = skipQuote(s, iIdx + 1);
            }
            else iIdx++;
            if (c == '\\') bEscapeMode = !bEscapeMode;
            else bEscapeMode = false;
        }

        return iIdx;
    }

    /**
     * @param s String containing a string of text enclosed in quotes
     * @param i Index at which the beginning of the text in quotes exists
     * @return the index of the character following the closing quote.
     */
    private static int skipQuote(String s, int i)
    {
        int iStrLen = s.length();

        while (i < iStrLen)
        {
            char c = s.charAt(i++);
            if (c == '"') return i;
        }

        return i;
    }

    /**
     * @param s String containing a DN field identifier (example CN=example)
     * @param iIdx Index at which the start of the field may or may not exist
     * @param sbField StringBuilder instance to return the value in
     * @return the index of the first character of the field value following the '='
     * starting with index I.
     */
    private static int getDNFieldIdentifier(String s, int iIdx, StringBuilder sbField)
    {
        int iStrLen = s.length();

        iIdx = skipWhitespace(s, iIdx);

        while (iIdx < iStrLen)
        {
            char c = s.charAt(iIdx);
            // Whitespace inside or around the identifier is dropped, so "C N =" yields "CN". The
            // scan stops only at '=', not at ',' or ';'.
            if (Character.isWhitespace(c))
            {
                iIdx = skipWhitespace(s, iIdx);
                c = s.charAt(iIdx);
            }
            if (c == '=')
            {
                iIdx++;
                break;
            }

            sbField.append(c);

            iIdx++;
        }

        return skipWhitespace(s, iIdx);
    }

    /**
     * @param s String containing a DN field value (in quotes or not)
     * @param iIdx Index at which the start of the value may or may not exist
     * @param sbField StringBuilder instance to return the value in
     * @return the index of the first non field value character (could be the next character in quotes) starting
     * with index I
     */
    private static int getDNFieldValue(String s, int iIdx, StringBuilder sbField)
    {
        iIdx = skipWhitespace(s, iIdx);
        int iEnd = skipToDNDelimiter(s, iIdx);
        // Quotes are stripped only when the value both starts and ends with one.
        if (s.charAt(iIdx) == '"' && s.charAt(iEnd - 1) == '"')
        {
            iIdx++;//skip opening quote
            iEnd--;//exclude closing quote
        }

        boolean bEscaped = false;
        while (iIdx < iEnd)
        {
            char c = s.charAt(iIdx++);
            // A backslash is dropped and the next character kept literally, so \, becomes , and \\
            // becomes \.
            if (c == '\\' && !bEscaped)
            {
                bEscaped = true;
            }
            else
            {
                bEscaped = false;
                sbField.append(c);
            }
        }

        return iIdx;
    }

    /**
     * Field names compare case-insensitively, and the first matching field wins. Example: for
     * O=Example, CN="a, b" the O field is skipped to its comma, CN matches, and the quoted value
     * yields a, b.
     */
    static String getFieldFromDN(String sDN, String sField) throws SSOCertManagerException
    {
        StringBuilder sbResult = new StringBuilder();
        StringBuilder sbFieldName;

        int iStrLen = sDN.length();
        // The increment first moves to the delimiter that ends the current field, then one past
        // it, to where the next field starts.
        for (int i = 0; i < iStrLen; i = skipToDNDelimiter(sDN, i), i++)
        {
            i = skipWhitespace(sDN, i);
            sbFieldName = new StringBuilder();
            i = getDNFieldIdentifier(sDN, i, sbFieldName);

            if (sbFieldName.toString().toLowerCase().equals(sField.toLowerCase()))
            {
                i = getDNFieldValue(sDN, i, sbResult);
                break;
            }
        }

        // A missing field or an empty value ends in IO_READ. Otherwise surrounding spaces are
        // trimmed.
        if (sbResult.length() > 0)
        {
            return sbResult.toString().trim();
        }

        throw new SSOCertManagerException("Could not parse " + sField + " from DN", SSOCertManagerException.IO_READ);
    }
}
