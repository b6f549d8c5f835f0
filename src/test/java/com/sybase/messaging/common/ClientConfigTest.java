package com.sybase.messaging.common;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;

import com.sybase.mo.DataEncryption;
import com.sybase.mo.MoConstants;
import com.sybase.mo.TestSupport;

/**
 * The persisted client configuration (ClientConfig) and provisioning it from a file
 * (ClientProvision).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientConfigTest
{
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
        oConfig.addConfigurationChangeListener((iId, oValue) -> lstHeard.add(iId + "=" + oValue));

        assertTrue(oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_NAME, "relay.example.com"));
        assertTrue(oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT, 8080));
        assertTrue(oConfig.setPropertyValueByClient(PropertyID.CONNECTION_USER_NAME, "alice"));
        assertFalse(oConfig.isInitialized());   // nothing counts before the commit
        assertTrue(lstHeard.isEmpty());
        oConfig.commit();
        assertTrue(lstHeard.contains(PropertyID.CONNECTION_SERVER_NAME + "=relay.example.com"));
        assertTrue(lstHeard.contains(PropertyID.CONNECTION_SERVER_PORT + "=8080"));
        assertFalse(oConfig.isInitialized());   // no activation code yet

        oConfig.setPropertyValueByClient(PropertyID.CONNECTION_ACTIVATION_CODE, "123");
        oConfig.commit();
        assertTrue(oConfig.isInitialized());

        // the stored value is not readable in the database file
        Cursor oCurs = ClientConfigDatabase.getInstance().getDb().query("CFG_PROP_VALUES", new String[] { "PROP_VALUE" },
                "PROP_ID = ?", new String[] { String.valueOf(PropertyID.CONNECTION_SERVER_NAME) }, null, null, null);
        assertTrue(oCurs.moveToFirst());
        assertFalse(new String(oCurs.getBlob(0), StandardCharsets.ISO_8859_1).contains("relay.example.com"));
        oCurs.close();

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
        oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT, 8080);
        oConfig.commit();

        assertThrows(IllegalArgumentException.class, () -> oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT, 65536));
        assertThrows(IllegalArgumentException.class, () -> oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_NAME, ""));
        assertThrows(IllegalArgumentException.class, () -> oConfig.setPropertyValueByClient(PropertyID.CONNECTION_SERVER_PORT, "8081"));
        assertThrows(IllegalArgumentException.class, () -> oConfig.getProperty(99999, true));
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
                MoConstants.CONN_STR_VALCODE_DELIMITER + MoConstants.CONN_STR_EQUAL + "123");

        assertTrue(new ClientProvision().provisionDevice(sPath));

        ClientConfig.reset();
        ClientConfig oConfig = new ClientConfig();
        assertEquals("relay.example.com", oConfig.getProperty(PropertyID.CONNECTION_SERVER_NAME, false).getValue());
        assertEquals(5011, oConfig.getProperty(PropertyID.CONNECTION_SERVER_PORT, false).getValue());
        assertEquals("100", oConfig.getProperty(PropertyID.CONNECTION_COMPANY_ID, false).getValue());
        assertEquals("alice", oConfig.getProperty(PropertyID.CONNECTION_USER_NAME, false).getValue());
        assertEquals("123", oConfig.getProperty(PropertyID.CONNECTION_ACTIVATION_CODE, false).getValue());
        assertTrue(oConfig.isInitialized());
    }

    @Test
    public void provisioningFailsOnAMissingFileOrABadPort() throws Exception
    {
        File oMissing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "absent.cfg");
        assertFalse(new ClientProvision().provisionDevice(oMissing.getAbsolutePath()));

        String sPath = writeProvisioningFile(
                MoConstants.CONN_STR_SERVER_DELIMITER + MoConstants.CONN_STR_EQUAL + "relay.example.com",
                MoConstants.CONN_STR_PORT_DELIMITER + MoConstants.CONN_STR_EQUAL + "50x1");
        assertFalse(new ClientProvision().provisionDevice(sPath));

        // the valid server pair in the failed file is not written either
        assertNull(new ClientConfig().getProperty(PropertyID.CONNECTION_SERVER_NAME, false));
    }

    private static String writeProvisioningFile(String... asLines) throws Exception
    {
        File oFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "provision.cfg");
        Files.write(oFile.toPath(), String.join("\n", asLines).getBytes(StandardCharsets.UTF_8));
        return oFile.getAbsolutePath();
    }
}
