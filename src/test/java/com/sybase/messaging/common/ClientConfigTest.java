/*
 * Robolectric tests for the persisted client configuration and for provisioning it from a file,
 * for the upgrade of an older workflow database, and for the memory and low-storage test hooks.
 * Most tests write through one object, then call ClientConfig.reset() and read back through a new
 * ClientConfig. The assertions therefore check what reached the database, not values cached in
 * memory. Files and databases live under the Robolectric application's directories.
 */
package com.sybase.messaging.common;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sybase.mo.DataEncryption;
import com.sybase.mo.MessagingService;
import com.sybase.mo.MoConstants;
import com.sybase.mo.MocaConnectionConditions;
import com.sybase.mo.TestSupport;

/**
 * The persisted client configuration (ClientConfig) and provisioning it from a file
 * (ClientProvision); the workflow database upgrade (MoDatabase) and the storage and memory test
 * hooks (MocaTestHelper).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientConfigTest
{
    /**
     * Runs before every test, so configuration and databases left by an earlier test cannot change
     * the next one's result.
     */
    @Before
    public void setUp() throws Exception
    {
        TestSupport.resetClientState();
        DataEncryption.setPassword(null);
    }

    @Test
    public void committedSettingsAreStoredEncryptedHeardAndReadBack() throws Exception
    {
        ClientConfig oConfig = new ClientConfig();
        List<String> lstHeard = new ArrayList<String>();
        // The listener records each change as "id=value", the same form the assertions build, so
        // each committed change shows up as one list entry.
        oConfig.addConfigurationChangeListener((iId, oValue) -> lstHeard.add(iId + "=" + oValue));

        // Each accepted value returns true but is only staged. The listener and isInitialized see
        // it only after commit().
        assertTrue(oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_NAME, "relay.example.com"));
        assertTrue(oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT, 8080));
        assertTrue(oConfig.setPropertyValueByClient(PropertyID.CONNECTION_USER_NAME, "alice"));
        assertFalse(oConfig.isInitialized());   // nothing counts before the commit
        assertTrue(lstHeard.isEmpty());
        oConfig.commit();
        assertTrue(lstHeard.contains(PropertyID.CONNECTION_SERVER_NAME + "=relay.example.com"));
        assertTrue(lstHeard.contains(PropertyID.CONNECTION_SERVER_PORT + "=8080"));
        assertFalse(oConfig.isInitialized());   // no activation code yet

        // After this commit isInitialized turns true.
        oConfig.setPropertyValueByClient(PropertyID.CONNECTION_ACTIVATION_CODE, "123");
        oConfig.commit();
        assertTrue(oConfig.isInitialized());

        // the stored value is not readable in the database file
        Cursor oCurs = ClientConfigDatabase.getInstance().getDb().query("CFG_PROP_VALUES", new String[] { "PROP_VALUE" },
                "PROP_ID = ?", new String[] { String.valueOf(PropertyID.CONNECTION_SERVER_NAME) }, null, null, null);
        // Reads the raw PROP_VALUE blob straight from the CFG_PROP_VALUES table, bypassing
        // ClientConfig. The row must exist.
        assertTrue(oCurs.moveToFirst());
        // ISO-8859-1 maps every byte to one character, so the host name would be found here if it
        // had been stored as plain text.
        assertFalse(new String(oCurs.getBlob(0), StandardCharsets.ISO_8859_1).contains("relay.example.com"));
        oCurs.close();

        // reset() drops the cached configuration, so the new instance must load and decrypt every
        // value from the database. The port must come back as the Integer 8080, since assertEquals
        // compares it with equals.
        ClientConfig.reset();
        ClientConfig oFresh = new ClientConfig();
        assertEquals("relay.example.com", oFresh.getProperty(PropertyID.CONNECTION_SERVER_NAME, false).getValue());
        assertEquals(8080, oFresh.getProperty(PropertyID.CONNECTION_SERVER_PORT, false).getValue());
        assertEquals("alice", oFresh.getProperty(PropertyID.CONNECTION_USER_NAME, false).getValue());
        assertTrue(oFresh.isInitialized());
    }

    @Test
    public void valuesOutsideTheirDefinitionAreRefused() throws Exception
    {
        ClientConfig oConfig = new ClientConfig();
        // A valid port is committed first, so the checks at the end can show that the refused
        // values left it untouched.
        oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT, 8080);
        oConfig.commit();

        // 65536 is one past the largest TCP port. An empty server name is refused, and so is a
        // String for the int-valued port.
        assertThrows(IllegalArgumentException.class, () -> oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT, 65536));
        assertThrows(IllegalArgumentException.class, () -> oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_NAME, ""));
        assertThrows(IllegalArgumentException.class, () -> oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT, "8081"));
        // An id with no property definition throws when the second argument is true.
        assertThrows(IllegalArgumentException.class, () -> oConfig.getProperty(99999, true));
        // Committing after the refusals changes nothing: a fresh ClientConfig still reads 8080,
        // and the server name, never set, is still null.
        oConfig.commit();

        assertEquals(8080, new ClientConfig().getProperty(PropertyID.CONNECTION_SERVER_PORT, false).getValue());
        assertNull(oConfig.getProperty(PropertyID.CONNECTION_SERVER_NAME, false));
    }

    @Test
    public void provisioningFileSetsTheConnection() throws Exception
    {
        String sPath = writeProvisioningFile(
                MoConstants.CONN_STR_SERVER_DELIMITER + MoConstants.CONN_STR_EQUAL + "relay.example.com",
                MoConstants.CONN_STR_PORT_DELIMITER + MoConstants.CONN_STR_EQUAL + "5011",
                MoConstants.CONN_STR_COMPANY_ID_DELIMITER + MoConstants.CONN_STR_EQUAL + "100",
                MoConstants.CONN_STR_USERNAME_DELIMITER + MoConstants.CONN_STR_EQUAL + "alice",
                MoConstants.CONN_STR_VALCODE_DELIMITER + MoConstants.CONN_STR_EQUAL + "123",
                // a later key whose value holds an earlier key's text
                MoConstants.CONN_STR_URL_SUFFIX + MoConstants.CONN_STR_EQUAL + "/tm/?server=eu1");

        assertTrue(new ClientProvision().provisionDevice(sPath));

        ClientConfig.reset();
        ClientConfig oConfig = new ClientConfig();
        assertEquals("relay.example.com", oConfig.getProperty(PropertyID.CONNECTION_SERVER_NAME, false).getValue());
        // The port text "5011" is stored as the integer 5011, while the company id "100" stays a
        // string.
        assertEquals(5011, oConfig.getProperty(PropertyID.CONNECTION_SERVER_PORT, false).getValue());
        assertEquals("100", oConfig.getProperty(PropertyID.CONNECTION_COMPANY_ID, false).getValue());
        assertEquals("alice", oConfig.getProperty(PropertyID.CONNECTION_USER_NAME, false).getValue());
        assertEquals("123", oConfig.getProperty(PropertyID.CONNECTION_ACTIVATION_CODE, false).getValue());
        // The URL template keeps its full value, and the server name is still the one from the
        // first line.
        assertEquals("/tm/?server=eu1", oConfig.getProperty(PropertyID.ADVANCED_RELAY_SVR_URL_TEMPLATE, false).getValue());
        assertTrue(oConfig.isInitialized());
    }

    @Test
    public void provisioningFailsOnAMissingFileOrABadPort() throws Exception
    {
        File oMissing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "absent.cfg");
        // A path that does not exist makes provisionDevice return false rather than throw.
        assertFalse(new ClientProvision().provisionDevice(oMissing.getAbsolutePath()));

        String sPath = writeProvisioningFile(
                MoConstants.CONN_STR_SERVER_DELIMITER + MoConstants.CONN_STR_EQUAL + "relay.example.com",
                MoConstants.CONN_STR_PORT_DELIMITER + MoConstants.CONN_STR_EQUAL + "50x1");
        // "50x1" is not a number, so the port line fails and the whole call returns false.
        assertFalse(new ClientProvision().provisionDevice(sPath));

        // the valid server pair in the failed file is not written either
        assertNull(new ClientConfig().getProperty(PropertyID.CONNECTION_SERVER_NAME, false));
    }

    @Test
    public void failedFileExportKeepsTheOldWorkflowFilesUntilAnUpgradeSucceeds() throws Exception
    {
        // The current database is dropped, so an old-format file can be created at the same path
        // and be what getInstance opens next.
        MoDatabase.getInstance().dropDB();
        File oDbFile = RuntimeEnvironment.getApplication().getDatabasePath(MoDatabase.DATABASE_NAME);
        SQLiteDatabase oOld = SQLiteDatabase.openOrCreateDatabase(oDbFile, null);
        oOld.execSQL("create table WORKFLOWS ( workflow_id integer primary key AUTOINCREMENT, module_name text )");
        oOld.execSQL("create table WORKFLOW_FILES ( workflow_id integer, filename text, file_data blob )");
        ContentValues oRow = new ContentValues();
        // One stored file of workflow 7. A successful upgrade writes its bytes to
        // hwc/7/html/index.html under the files directory.
        oRow.put("workflow_id", 7);
        oRow.put("filename", "html/index.html");
        oRow.put("file_data", "<html/>".getBytes(StandardCharsets.UTF_8));
        oOld.insert("WORKFLOW_FILES", null, oRow);
        // Version 3 is the old version whose upgrade this test exercises.
        oOld.setVersion(3);
        oOld.close();

        // a plain file where the export folder goes makes writing the file fail
        File oRoot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hwc");
        assertTrue(oRoot.createNewFile());
        // With the export folder blocked, the upgrade fails and getInstance reports it as a
        // RuntimeException.
        assertThrows(RuntimeException.class, MoDatabase::getInstance);
        // Opened read-only to show that the failed upgrade left the database as it was: still
        // version 3, with the WORKFLOW_FILES row present.
        oOld = SQLiteDatabase.openDatabase(oDbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, oOld.getVersion());
        Cursor oCurs = oOld.query("WORKFLOW_FILES", null, null, null, null, null, null);
        assertEquals(1, oCurs.getCount());
        oCurs.close();
        oOld.close();

        // With the blocking file gone, getInstance upgrades again and exports the workflow file
        // byte for byte.
        assertTrue(oRoot.delete());
        MoDatabase.getInstance();
        assertArrayEquals("<html/>".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(oRoot, "7/html/index.html").toPath()));
    }

    @Test
    public void testHooksReportMemoryAndUndoTheLowStorageState() throws Exception
    {
        // memoryTest returns a JSON object whose first member is AvailableMemory.
        assertTrue(MocaTestHelper.memoryTest().startsWith("{\"AvailableMemory\":"));

        File oFiles = RuntimeEnvironment.getApplication().getFilesDir();
        MocaConnectionConditions oConditions = new MocaConnectionConditions(null);
        // The private static threshold is saved through reflection and put back in the finally
        // block, because finishLowStorageTest changes it.
        Field oThreshold = MocaConnectionConditions.class.getDeclaredField("LOW_FILE_SYSTEM_THRESHOLD");
        oThreshold.setAccessible(true);
        Object oSavedThreshold = oThreshold.get(null);

        // the device does not report low storage: the lowered threshold and the test file are undone
        ShadowStatFs.registerStats(oFiles, 2000000, 256, 256);
        // ShadowStatFs counts 4096-byte blocks, so 256 available blocks is 1,048,576 bytes. On
        // this path finishLowStorageTest returns a non-null result.
        assertNotNull(MocaTestHelper.finishLowStorageTest());
        assertFalse(Arrays.asList(RuntimeEnvironment.getApplication().fileList()).contains("testIsLowStorage.dat"));
        ShadowStatFs.registerStats(oFiles, 2000000, 254, 254);
        // 254 blocks is 1,040,384 bytes and is still not low storage, so the restored threshold
        // lies below that.
        assertEquals(MocaConnectionConditions.NO_LOW_STORAGE, oConditions.getStorageStatus().getLowStorageType());

        // with about 4 GB free, the threshold ends just under the free space
        MessagingService.MoTelephonyListener.Listener.isLowStorage = true;
        ShadowStatFs.registerStats(oFiles, 2000000, 1000000, 1000000);
        try
        {
            // With the listener's isLowStorage flag set, finishLowStorageTest returns null.
            assertNull(MocaTestHelper.finishLowStorageTest());
            // Two blocks fewer, 4,095,991,808 bytes, already counts as low file-system storage,
            // against 4,096,000,000 bytes for 1,000,000 blocks.
            ShadowStatFs.registerStats(oFiles, 2000000, 999998, 999998);
            assertEquals(MocaConnectionConditions.LOW_FILE_SYSTEM_STORAGE, oConditions.getStorageStatus().getLowStorageType());
        }
        finally
        {
            // Clears the static flag and interrupts any ClearLowStorageThread left running, so
            // neither carries into later tests. The saved threshold is then restored.
            MessagingService.MoTelephonyListener.Listener.isLowStorage = false;
            for (Thread oThread : Thread.getAllStackTraces().keySet())
                if (oThread instanceof MocaTestHelper.ClearLowStorageThread)
                    oThread.interrupt();
            oThreshold.set(null, oSavedThreshold);
        }
    }

    /**
     * Joins the lines with "\n", writes them as UTF-8 to provision.cfg in the files directory,
     * replacing an earlier file of that name, and returns its absolute path.
     */
    private static String writeProvisioningFile(String... asLines) throws Exception
    {
        File oFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "provision.cfg");
        Files.write(oFile.toPath(), String.join("\n", asLines).getBytes(StandardCharsets.UTF_8));
        return oFile.getAbsolutePath();
    }
}
