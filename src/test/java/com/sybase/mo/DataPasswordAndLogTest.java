/*
 * Exercises DataEncryption's password lifecycle, the level filter and file copy of MocaLog, and
 * the bounded newest-first entry list of AppLog. Each test starts from
 * TestSupport.resetClientState, so no data password is set when it begins. The encryption tests
 * depend on an order of calls: setPassword(null) must come before any encrypt call, and
 * changePassword switches the secret that unlocks the data afterwards. After that, resetForTesting
 * or clear drops what is unlocked in memory, so a later setPassword must unlock again. The log
 * tests also set the null password before using either log.
 */
package com.sybase.mo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.PropertyID;

/**
 * The app-wide data password (DataEncryption) and the two logs (MocaLog file, AppLog entries).
 */
@RunWith(RobolectricTestRunner.class)
public class DataPasswordAndLogTest
{
    @Before
    public void setUp() throws Exception
    {
        // Runs before every test, so the first-run checks in
        // dataPasswordRefusesWrongOrMissingPasswords see no password set.
        TestSupport.resetClientState();
    }

    @Test
    public void dataPasswordProtectsDataAcrossAPasswordChange() throws Exception
    {
        // On a fresh state a null password is the first-run case: afterwards a password counts as
        // set without the user giving one, and data can be encrypted at once.
        DataEncryption.setPassword(null);
        assertTrue(DataEncryption.isPasswordSet());
        byte[] abCipher = DataEncryption.encryptString("account secret");
        // Decoding as ISO-8859-1 maps each byte to one char, so the check would find the plaintext
        // if it had been stored unchanged.
        assertFalse(new String(abCipher, StandardCharsets.ISO_8859_1).contains("account secret"));
        assertEquals("account secret", DataEncryption.decryptString(abCipher));

        // The cipher made before this change is decrypted again below with the new password, which
        // shows the change keeps existing data readable.
        assertTrue(DataEncryption.changePassword("Pass1234"));

        // a later start of the app: the user password unlocks the same data key
        DataEncryption.resetForTesting();
        // The reset drops only the unlocked state in memory, since the user password set before it
        // is still accepted next.
        assertFalse(DataEncryption.isPasswordSet());
        DataEncryption.setPassword("Pass1234");
        assertTrue(DataEncryption.isPasswordSet());
        assertEquals("account secret", DataEncryption.decryptString(abCipher));

        // cleared, set up anew and the app started again: the new data is still readable
        DataEncryption.clear();
        assertFalse(DataEncryption.isPasswordSet());
        // After clear, the first-run call with a null password is accepted again.
        DataEncryption.setPassword(null);
        abCipher = DataEncryption.encryptString("new secret");
        // Resetting the whole client state, not just DataEncryption, imitates a fresh app start;
        // the second null setPassword must reach the same key, or the decrypt below fails.
        TestSupport.resetClientState();
        DataEncryption.setPassword(null);
        assertEquals("new secret", DataEncryption.decryptString(abCipher));
    }

    @Test
    public void dataPasswordRefusesWrongOrMissingPasswords() throws Exception
    {
        // Before any setPassword call, both encrypt forms fail with ERR_PASSWORD_NOT_SET instead
        // of producing output.
        assertDataEncryptionError(DataEncryption.DataEncryptionException.ERR_PASSWORD_NOT_SET,
                () -> DataEncryption.encrypt("x".getBytes()));
        assertDataEncryptionError(DataEncryption.DataEncryptionException.ERR_PASSWORD_NOT_SET,
                () -> DataEncryption.encryptString("x"));
        // the first run must start with no user password
        assertDataEncryptionError(DataEncryption.DataEncryptionException.ERR_CODE_BAD_PASSWORD,
                () -> DataEncryption.setPassword("Pass1234"));

        DataEncryption.setPassword(null);
        // Its boolean result is not checked here; the first test asserts it.
        DataEncryption.changePassword("Pass1234");
        DataEncryption.resetForTesting();
        assertDataEncryptionError(DataEncryption.DataEncryptionException.ERR_CODE_BAD_PASSWORD,
                () -> DataEncryption.setPassword("Wrong999"));
        // A refused password leaves the state locked, so a failed unlock cannot pass for a
        // successful one.
        assertFalse(DataEncryption.isPasswordSet());
    }

    @Test
    public void mocaLogWritesOnlyMessagesAtOrBelowItsLevel() throws Exception
    {
        DataEncryption.setPassword(null);
        ClientConfig oConfig = new ClientConfig();
        // With the level at Detailed, a Detailed message is written and a Traveler one is not, so
        // Traveler ranks above Detailed in this filter.
        oConfig.setPropertyValueByClient(PropertyID.ADVANCED_MOCA_TRACE_LEVEL, MocaLog.eMocaLogLevel.Detailed.toInt());
        // Committed before getLog, so the level is stored before the log is fetched.
        oConfig.commit();

        MocaLog oLog = MocaLog.getLog();
        oLog.logMessage("line-detailed", MocaLog.eMocaLogLevel.Detailed);
        oLog.logMessage("line-traveler", MocaLog.eMocaLogLevel.Traveler);

        String sFile = new String(Files.readAllBytes(new File(MocaLog.getMocaLogFileName()).toPath()), StandardCharsets.UTF_8);
        assertTrue(sFile.contains("line-detailed"));
        assertFalse(sFile.contains("line-traveler"));

        // A bare file name lands in the app's files directory, where getFileStreamPath finds it;
        // the copy's text must match the log's exactly.
        oLog.copyLog("copy.log");
        File oCopy = RuntimeEnvironment.getApplication().getFileStreamPath("copy.log");
        assertEquals(sFile, new String(Files.readAllBytes(oCopy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void appLogKeepsNewestFirstWithinItsSize() throws Exception
    {
        DataEncryption.setPassword(null);
        AppLog oLog = AppLog.getAppLog();
        // An entry logged before open is not counted.
        oLog.logError(500, "before open");
        assertEquals(0, oLog.getCount());
        // The size is 4, which the four entries below fill exactly.
        oLog.open(4);
        oLog.logError(501, "e1");
        oLog.logStatus(3, "s2");
        oLog.logError(502, "e3");
        oLog.logStatus(8, "s4");
        assertEquals(4, oLog.getCount());
        String[] asEntries = oLog.getEntries();
        // Index 0 is the newest entry; each ends in kind:code:text, and here 2 goes with logStatus
        // and 3 with logError.
        assertTrue(asEntries[0], asEntries[0].endsWith(":2:8:s4"));
        assertTrue(asEntries[3], asEntries[3].endsWith(":3:501:e1"));

        // A fifth entry in a log of size 4 leaves three, not four: e5 is newest, and the two
        // oldest, e1 and s2, are gone.
        oLog.logError(503, "e5");
        asEntries = oLog.getEntries();
        assertEquals(3, asEntries.length);
        assertTrue(asEntries[0], asEntries[0].endsWith(":3:503:e5"));
        assertTrue(asEntries[1], asEntries[1].endsWith(":2:8:s4"));

        // the entries outlive a close and reopen, and a listener sees them when told of the open
        final int[] aiCountHeard = { -1 };
        // The listener records getCount when it is called; -1 means it never ran.
        oLog.addChangeListener(() -> aiCountHeard[0] = oLog.getCount());
        oLog.close();
        oLog.open(4);
        assertArrayEquals(asEntries, oLog.getEntries());
        // The last notice must see the three entries kept across close and open.
        assertEquals(3, aiCountHeard[0]);
    }

    private static void assertDataEncryptionError(int iExpected, ThrowingRunnable oCall)
    {
        // Fails unless the call throws DataEncryptionException with exactly the expected code.
        assertEquals(iExpected, assertThrows(DataEncryption.DataEncryptionException.class, oCall).getErrorCode());
    }
}
