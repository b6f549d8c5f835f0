/*
 * Reads a PKCS#12 test file from the test resources through SSOCertManager, as plain JUnit with no
 * Robolectric runner. It checks the folder listing, the subject and issuer names, the imported key
 * and certificate blob, and the error codes for a wrong password or a missing folder.
 */
package com.sybase.persistence;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SSOCertManagerTest
{
    private static String certPath() throws Exception
    {
        // The resource resolved to an absolute file path, the form the listing is compared with.
        return new File(SSOCertManagerTest.class.getResource("/certs/user.p12").toURI()).getAbsolutePath();
    }

    @Test
    public void readsAndImportsACertificateFile() throws Exception
    {
        File oFolder = new File(certPath()).getParentFile();
        // The extension is given in upper case while the file ends in .p12, and the single match
        // is still expected.
        List<String> lst = SSOCertManager.listAvailableCertificatesFromFileSystem(oFolder.getPath(), ".P12");
        assertEquals(1, lst.size());
        assertEquals(certPath(), lst.get(0));

        SSOCertManager.CertInfo oInfo = SSOCertManager.getCertInfoFromFile(certPath(), "secret");
        assertEquals("Test User", oInfo.sSubjectCN);
        assertEquals("Test User", oInfo.sIssuerCN);

        SSOCertManager.CertInfo oImported = new SSOCertManager.CertInfo();
        SSOCertManager.CertBlobInfo oBlob = SSOCertManager.importCertBlobFromFileEx(certPath(), "secret", oImported);
        assertEquals("Test User", oImported.sSubjectCN);
        assertNotNull(oBlob.PrivateKeyValue);
        // The blob starts with 0x30, the DER sequence tag, and its last byte is
        // ALG_SHA1_RSA_ECB_PKCS1.
        assertEquals(0x30, oBlob.CertBlobValue[0] & 0xff);
        assertEquals(SSOCertManager.ALG_SHA1_RSA_ECB_PKCS1, oBlob.CertBlobValue[oBlob.CertBlobValue.length - 1]);
    }

    @Test
    public void wrongPasswordOrFolderFails() throws Exception
    {
        assertCode(SSOCertManagerException.IO_READ, () -> SSOCertManager.getCertInfoFromFile(certPath(), "wrong"));
        assertCode(SSOCertManagerException.IO_READ, () -> SSOCertManager.importCertBlobFromFile(certPath(), "wrong", new SSOCertManager.CertInfo()));
        File oNone = new File(new File(certPath()).getParentFile(), "missing");
        // A folder that does not exist gives DOES_NOT_EXIST, even with no extension filter.
        assertCode(SSOCertManagerException.DOES_NOT_EXIST, () -> SSOCertManager.listAvailableCertificatesFromFileSystem(oNone.getPath(), null));
    }

    private static void assertCode(int iCode, ThrowingRunnable oCall)
    {
        assertEquals(iCode, assertThrows(SSOCertManagerException.class, oCall).getErrorCode());
    }
}
