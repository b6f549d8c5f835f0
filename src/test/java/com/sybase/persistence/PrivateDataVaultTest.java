/*
 * Checks PrivateDataVault on Robolectric: creating a vault, storing string and byte items, locking
 * and unlocking with password and salt, the error codes of misuse, the retry limit, and the empty
 * password that counts as the default. setUp initialises the vault with the app context before any
 * vault call, and tearDown releases PrivateVaultDatabase after each test.
 */
package com.sybase.persistence;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivateDataVaultTest
{
    @Before
    public void setUp() throws Exception
    {
        PrivateDataVault.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown()
    {
        PrivateVaultDatabase.release();
    }

    @Test
    public void vaultKeepsItsItemsBehindThePassword() throws Exception
    {
        // A new vault comes back unlocked, so items can be set at once.
        PrivateDataVault oVault = PrivateDataVault.createVault("notes", "Secret1", "salt");
        assertTrue(PrivateDataVault.vaultExists("notes"));
        oVault.setString("greeting", "hello");
        oVault.setValue("blob", new byte[] { 1, 2, 3 });
        oVault.lock();
        assertTrue(oVault.isLocked());

        // A handle fetched by name starts locked and needs the same password and salt to open.
        PrivateDataVault oAgain = PrivateDataVault.getVault("notes");
        assertTrue(oAgain.isLocked());
        oAgain.unlock("Secret1", "salt");
        assertEquals("hello", oAgain.getString("greeting"));
        assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, oAgain.getValue("blob")));

        PrivateDataVault.deleteVault("notes");
        assertFalse(PrivateDataVault.vaultExists("notes"));
    }

    @Test
    public void lockedOrWronglyUnlockedVaultRefusesAccess() throws Exception
    {
        PrivateDataVault oVault = PrivateDataVault.createVault("locked", "Secret1", "salt");
        oVault.setString("k", "v");
        oVault.lock();
        // A locked vault refuses reads, and a wrong password leaves it locked. A taken name and an
        // unknown name each give their own code.
        assertCode(DataVaultException.LOCKED, () -> oVault.getString("k"));
        assertCode(DataVaultException.INVALID_PASSWORD, () -> oVault.unlock("wrong", "salt"));
        assertTrue(oVault.isLocked());
        assertCode(DataVaultException.ALREADY_EXISTS, () -> PrivateDataVault.createVault("locked", "x", "y"));
        assertCode(DataVaultException.DOES_NOT_EXIST, () -> PrivateDataVault.getVault("never made"));
    }

    @Test
    public void retryLimitDeletesTheVault() throws Exception
    {
        PrivateDataVault oVault = PrivateDataVault.createVault("limited", "Secret1", "salt");
        // With a limit of 2, the first wrong unlock keeps the vault and the second one deletes it.
        oVault.setRetryLimit(2);
        oVault.lock();
        assertCode(DataVaultException.INVALID_PASSWORD, () -> oVault.unlock("bad", "salt"));
        assertTrue(PrivateDataVault.vaultExists("limited"));
        assertCode(DataVaultException.INVALID_PASSWORD, () -> oVault.unlock("bad", "salt"));
        assertFalse(PrivateDataVault.vaultExists("limited"));
    }

    @Test
    public void emptyPasswordIsTheDefaultOneAndALongLockTimeoutHolds() throws Exception
    {
        // an empty password built at run time, as from a text field
        String sEmpty = new String();
        PrivateDataVault oVault = PrivateDataVault.createVault("plain", sEmpty, sEmpty);
        // An empty password counts as the default one.
        assertTrue(oVault.isDefaultPasswordUsed());
        // 30 * 24 * 3600 = 2,592,000, a large timeout the vault must accept.
        oVault.setLockTimeout(30 * 24 * 3600);
        oVault.lock();
        // A default-password vault opens with null password and salt.
        oVault.unlock(null, null);
        assertFalse(oVault.isLocked());
    }

    private static void assertCode(int iExpected, ThrowingRunnable oCall)
    {
        // Fails unless the call throws DataVaultException with exactly iExpected as its code.
        assertEquals(iExpected, assertThrows(DataVaultException.class, oCall).getErrorCode());
    }
}
