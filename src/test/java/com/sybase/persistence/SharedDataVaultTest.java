/*
 * The shared vault job: DataVault's static API over SharedDataVault, storing its items in the
 * provider app's content provider (stood in by com.sybase.dataprovider.DataVaultProvider).
 */
package com.sybase.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.sybase.dataprovider.DataVaultProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

@RunWith(RobolectricTestRunner.class)
public class SharedDataVaultTest
{
	/**
	 * The package and authority DataVault looks up; installProvider makes both present.
	 */
	private static final String PROVIDER_PACKAGE = "com.sybase.dataprovider";
	private static final String PROVIDER_AUTHORITY = "com.sybase.dataprovider.datavaultprovider";

	/**
	 * Kept so tearDown can shut the provider down; it stays null in a test that never installs it.
	 */
	private ContentProviderController<DataVaultProvider> m_oProvider = null;

	@After
	public void tearDown()
	{
		if (m_oProvider != null)
		{
			m_oProvider.shutdown();
		}
	}

	/**
	 * Installs the package entry with its application info first, then creates the provider under
	 * the authority, and returns the app for DataVault.init.
	 */
	private Application installProvider()
	{
		Application oApp = RuntimeEnvironment.getApplication();
		PackageInfo oPackage = new PackageInfo();
		oPackage.packageName = PROVIDER_PACKAGE;
		oPackage.applicationInfo = new ApplicationInfo();
		oPackage.applicationInfo.packageName = PROVIDER_PACKAGE;
		shadowOf(oApp.getPackageManager()).installPackage(oPackage);
		ProviderInfo oInfo = new ProviderInfo();
		oInfo.authority = PROVIDER_AUTHORITY;
		oInfo.packageName = PROVIDER_PACKAGE;
		m_oProvider = Robolectric.buildContentProvider(DataVaultProvider.class).create(oInfo);
		return oApp;
	}

	private static void assertCode(int iCode, ThrowingRunnable oCall)
	{
		assertEquals(iCode, assertThrows(DataVaultException.class, oCall).getErrorCode());
	}

	@Test
	public void storesItemsInTheSharedProvider()
	{
		// init comes after installProvider; the error test shows that without the provider init
		// fails with CONTENT_PROVIDER_NOT_INSTALLED.
		DataVault.init(installProvider());

		DataVault oVault = DataVault.createVault("shared vault", "Secret1", "pepper");
		assertTrue(DataVault.vaultExists("shared vault"));
		oVault.setString("user", "alice");
		oVault.setValue("blob", new byte[] { 1, 2, 3 });
		// A missing key reads as null, not as an error.
		assertNull(oVault.getString("absent"));
		oVault.lock();
		assertTrue(oVault.isLocked());

		// A handle fetched by name starts locked, even while another handle to the same vault is
		// open.
		DataVault oAgain = DataVault.getVault("shared vault");
		assertTrue(oAgain.isLocked());
		oAgain.unlock("Secret1", "pepper");
		assertFalse(oAgain.isLocked());
		assertEquals("alice", oAgain.getString("user"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, oAgain.getValue("blob"));

		DataVault.deleteVault("shared vault");
		assertFalse(DataVault.vaultExists("shared vault"));

		/* an empty password built at run time is the default one */
		String sEmpty = new String();
		DataVault oPlain = DataVault.createVault("plain", sEmpty, sEmpty);
		assertTrue(oPlain.isDefaultPasswordUsed());
		oPlain.lock();
		// The default-password vault opens with null password and salt.
		oPlain.unlock(null, null);
		assertFalse(oPlain.isLocked());
	}

	@Test
	public void openingAVaultWhileAnotherIsReadKeepsBothRight() throws Exception
	{
		DataVault.init(installProvider());
		// busy holds an item to read, and other exists only for the opener thread to open.
		final DataVault oVault = DataVault.createVault("busy", "Secret1", "pepper");
		oVault.setString("user", "alice");
		DataVault.createVault("other", "Secret2", "salt");

		/* one thread opens a vault over and over while this one opens and reads others */
		final Throwable[] aoFailure = new Throwable[1];
		// A failure on this thread would not fail the test by itself, so it is stored and checked
		// after the join.
		Thread oOpener = new Thread(() -> {
			try
			{
				for (int i = 0; i < 150; i++)
				{
					DataVault.getVault("other");
				}
			}
			catch (Throwable x)
			{
				aoFailure[0] = x;
			}
		});
		oOpener.start();
		for (int i = 0; i < 150; i++)
		{
			// Each fresh handle to busy is locked, while the earlier unlocked handle keeps reading
			// its item.
			assertTrue(DataVault.getVault("busy").isLocked());
			assertEquals("alice", oVault.getString("user"));
		}
		// Waits up to 20 s; the two checks after it show the thread finished and hit no failure.
		oOpener.join(20000);
		assertFalse(oOpener.isAlive());
		assertNull(aoFailure[0]);
	}

	@Test
	public void errorPathsGiveTheirCodes()
	{
		/* package not installed */
		assertCode(DataVaultException.CONTENT_PROVIDER_NOT_INSTALLED, () -> DataVault.init(RuntimeEnvironment.getApplication()));

		DataVault.init(installProvider());
		final DataVault oVault = DataVault.createVault("v1", "Secret1", "pepper");
		oVault.setString("k", "v");
		oVault.lock();

		assertCode(DataVaultException.LOCKED, () -> oVault.getString("k"));
		assertCode(DataVaultException.INVALID_PASSWORD, () -> oVault.unlock("wrong", "pepper"));
		assertCode(DataVaultException.ALREADY_EXISTS, () -> DataVault.createVault("v1", "Secret1", "pepper"));
		assertCode(DataVaultException.DOES_NOT_EXIST, () -> DataVault.getVault("missing"));

		oVault.unlock("Secret1", "pepper");
		// Reading a string item as a byte value gives DATA_TYPE_ERROR.
		assertCode(DataVaultException.DATA_TYPE_ERROR, () -> oVault.getValue("k"));

		DataVault.deleteVault("v1");
		// After deletion the old handle reports DOES_NOT_EXIST.
		assertCode(DataVaultException.DOES_NOT_EXIST, () -> oVault.getString("k"));
	}
}
