/*
 * The contacts job: the library's contact list (MessagingClientLib.getPimStoreManager().getContactList(),
 * PimContactListImpl over ContactsManager) writing the contacts provider, stood in by
 * StandInContactsProvider, with change notification to a PimChangeListener.
 */
package com.sybase.sup.pim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.sybase.mo.DataEncryption;
import com.sybase.mo.MessagingClientLib;
import com.sybase.mo.TestSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

/**
 * Runs three Robolectric tests against the contact list the messaging client hands out, with a
 * RefusingContactsProvider registered under the contacts authority so every contacts read and
 * write lands in its in-memory SQLite database. setUp builds that provider before the client is
 * initialised, clears ContactsManager's cached instances by reflection and resets client state, so
 * each test starts from an empty provider and a fresh list; tearDown closes the provider. The
 * tests cover field round trips, listener events for writes made through the ContentResolver
 * rather than the list, silence for the list's own writes, and rejection of duplicate or unknown
 * keys. Provider notifications are posted to the main looper, so each check of listener events
 * first idles that looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	/**
	 * Taken fresh in each setUp, after the provider, the cached managers and the client state have
	 * been reset.
	 */
	private PimContactList m_oList;
	/**
	 * Kept so tearDown can shut the provider down and the refusal test can reach the provider
	 * instance through get() to flip its flag.
	 */
	private ContentProviderController<RefusingContactsProvider> m_oProvider;

	/* The stand-in provider, made to refuse batches on demand, as the real one does on an operation error. */
	public static class RefusingContactsProvider extends StandInContactsProvider
	{
		/**
		 * False by default so ordinary saves go through; the refusal test sets it only around the
		 * one save that must fail.
		 */
		boolean m_bRefuseBatches = false;

		@Override
		public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> lstOps) throws OperationApplicationException
		{
			// Throwing before super.applyBatch means no transaction is begun and no row is
			// written, so the stored contacts stay exactly as they were.
			if (m_bRefuseBatches)
				throw new OperationApplicationException("batch refused");
			return super.applyBatch(lstOps);
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// Built first so the provider is registered under ContactsContract.AUTHORITY by the time
		// the contact list is taken below.
		m_oProvider = Robolectric.buildContentProvider(RefusingContactsProvider.class).create(ContactsContract.AUTHORITY);
		// Runs before initInstance, so the list taken below cannot come from a manager cached by
		// the previous test.
		resetContactsManagers();
		TestSupport.resetClientState();
		DataEncryption.setPassword(null);
		MessagingClientLib.initInstance(TestSupport.APP_ID);
		m_oList = MessagingClientLib.getInstance().getPimStoreManager().getContactList();
	}

	@After
	public void tearDown()
	{
		// Closes the in-memory database, which drops every row; the next setUp builds a new
		// provider.
		m_oProvider.shutdown();
	}

	/* Robolectric keeps statics between tests: drop the contacts managers bound to the previous application. */
	private static void resetContactsManagers() throws Exception
	{
		// Both fields are private and read by reflection, so renaming s_mapInstances or m_oDb in
		// ContactsManager makes every test fail in setUp with NoSuchFieldException.
		Field oInstances = ContactsManager.class.getDeclaredField("s_mapInstances");
		oInstances.setAccessible(true);
		Field oTrackingDb = ContactsManager.class.getDeclaredField("m_oDb");
		oTrackingDb.setAccessible(true);
		// Each manager's tracking database is closed before the map is cleared, so no open helper
		// from an earlier test is left behind.
		for (Object oMgr : ((Map<?, ?>) oInstances.get(null)).values())
		{
			((SQLiteOpenHelper) oTrackingDb.get(oMgr)).close();
		}
		((Map<?, ?>) oInstances.get(null)).clear();
	}

	/**
	 * The contact has no local key yet; save fills one in, as the first test checks.
	 */
	private static PimContact contact(String sSurrogateKey, String sFirst, String sLast)
	{
		PimContact oContact = new PimContact();
		oContact.setSurrogateKey(sSurrogateKey);
		oContact.setFirstName(sFirst);
		oContact.setLastName(sLast);
		return oContact;
	}

	private static void deliverNotifications()
	{
		// Runs the Runnables the provider posted after its writes, so the contacts change
		// notification is delivered before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each event becomes one string, so a whole sequence is checked with a single comparison of
	 * the list's toString, e.g. "[update 7 sk-ada]".
	 */
	private static class RecordingListener implements PimChangeListener
	{
		final List<String> m_lstEvents = new ArrayList<String>();

		public void onUpdate(String localKey, String surrogateKey)
		{
			m_lstEvents.add("update " + localKey + " " + surrogateKey);
		}

		public void onDelete(String surrogateKey)
		{
			m_lstEvents.add("delete " + surrogateKey);
		}
	}

	@Test
	public void savesFindsChangesAndRemovesContacts()
	{
		PimContact oAda = contact("sk-ada", "Ada", "Lovelace");
		oAda.setWorkEmail("ada@work.example");
		oAda.setWorkPhone("555-0100");
		oAda.setHomeAddress("12 St James's Square");
		oAda.setCompanyName("Analytical Engines");
		oAda.setNotes("first programmer");
		m_oList.save(oAda);
		// The local key is the raw contact's _ID; the second test relies on that when it addresses
		// rows through the resolver.
		String sAdaKey = oAda.getLocalKey();
		assertNotNull(sAdaKey);
		PimContact oCharles = contact("sk-charles", "Charles", "Babbage");
		m_oList.save(oCharles);

		assertEquals(2, m_oList.findAll().size());
		PimContact oFound = m_oList.findByLocalKey(sAdaKey);
		assertEquals("sk-ada", oFound.getSurrogateKey());
		assertEquals("Ada", oFound.getFirstName());
		assertEquals("Lovelace", oFound.getLastName());
		assertEquals("ada@work.example", oFound.getWorkEmail());
		assertEquals("555-0100", oFound.getWorkPhone());
		assertEquals("12 St James's Square", oFound.getHomeAddress());
		assertEquals("Analytical Engines", oFound.getCompanyName());
		assertEquals("first programmer", oFound.getNotes());
		assertEquals(oCharles.getLocalKey(), m_oList.findBySurrogateKey("sk-charles").getLocalKey());

		// Only the last name is set, so only that field is matched; Ada's last name differs,
		// leaving exactly one match.
		PimContact oExample = new PimContact();
		oExample.setLastName("Babbage");
		Vector<?> lstMatches = m_oList.findByExample(oExample);
		assertEquals(1, lstMatches.size());
		assertEquals("Charles", ((PimContact) lstMatches.get(0)).getFirstName());

		/* save a change */
		oFound.setWorkPhone("555-0199");
		// Saving a null must remove the stored email rather than keep the old value.
		oFound.setWorkEmail(null);
		m_oList.save(oFound);
		PimContact oChanged = m_oList.findByLocalKey(sAdaKey);
		assertEquals("555-0199", oChanged.getWorkPhone());
		assertNull(oChanged.getWorkEmail());

		// After remove the count must drop from 2 to 1, so findAll may not return Ada even if her
		// raw contact row only carries DELETED=1.
		m_oList.remove(oChanged);
		assertNull(m_oList.findByLocalKey(sAdaKey));
		assertEquals(1, m_oList.findAll().size());
	}

	@Test
	public void outsideChangesReachTheListenerAndOwnOnesDoNot()
	{
		PimContact oAda = contact("sk-ada", "Ada", "Lovelace");
		oAda.setWorkPhone("555-0100");
		m_oList.save(oAda);
		String sAdaKey = oAda.getLocalKey();
		PimContact oCharles = contact("sk-charles", "Charles", "Babbage");
		m_oList.save(oCharles);

		RecordingListener oListener = new RecordingListener();
		// Registering and turning the listener on after the two saves must not replay them: their
		// notifications are idled out and none may reach the listener.
		m_oList.registerChangeListener(oListener);
		((PimContactListImpl) m_oList).setListenerOn(true);
		deliverNotifications();
		assertTrue(oListener.m_lstEvents.toString(), oListener.m_lstEvents.isEmpty());

		ContentResolver oResolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues oValues = new ContentValues();
		oValues.put(Phone.NUMBER, "555-0999");
		// This write goes around the list, straight to the Data table, picking Ada's work phone
		// row by raw contact id, mimetype and phone type; exactly one row must change.
		assertEquals(1, oResolver.update(Data.CONTENT_URI, oValues,
			Data.RAW_CONTACT_ID + " = ? and " + Data.MIMETYPE + " = ? and " + Phone.TYPE + " = ?",
			new String[] { sAdaKey, Phone.CONTENT_ITEM_TYPE, String.valueOf(Phone.TYPE_WORK) }));
		deliverNotifications();
		// A write from outside gives exactly one update event carrying both the local and the
		// surrogate key.
		assertEquals("[update " + sAdaKey + " sk-ada]", oListener.m_lstEvents.toString());
		assertEquals("555-0999", m_oList.findByLocalKey(sAdaKey).getWorkPhone());

		oListener.m_lstEvents.clear();
		// A plain resolver delete without the sync adapter flag, so the provider only sets
		// DELETED=1 on Charles's row; the list must still report a delete and stop finding him.
		assertEquals(1, oResolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + " = ?", new String[] { oCharles.getLocalKey() }));
		deliverNotifications();
		assertEquals("[delete sk-charles]", oListener.m_lstEvents.toString());
		assertNull(m_oList.findByLocalKey(oCharles.getLocalKey()));

		/* a change the provider refuses is no change on the next pass */
		oListener.m_lstEvents.clear();
		PimContact oRefused = m_oList.findByLocalKey(sAdaKey);
		oRefused.setWorkPhone("555-0111");
		// The refused batch throws before the provider's transaction starts, so the stored phone
		// stays 555-0999 while save must surface the failure as PimRuntimeException.
		m_oProvider.get().m_bRefuseBatches = true;
		assertThrows(PimRuntimeException.class, () -> m_oList.save(oRefused));
		m_oProvider.get().m_bRefuseBatches = false;
		((PimContactListImpl) m_oList).runBruteForce();
		assertTrue(oListener.m_lstEvents.toString(), oListener.m_lstEvents.isEmpty());
		assertEquals("555-0999", m_oList.findByLocalKey(sAdaKey).getWorkPhone());

		oListener.m_lstEvents.clear();
		// The list's own remove must not come back to the listener as a delete event.
		m_oList.remove(m_oList.findByLocalKey(sAdaKey));
		deliverNotifications();
		assertTrue(oListener.m_lstEvents.toString(), oListener.m_lstEvents.isEmpty());
	}

	@Test
	public void rejectsDuplicateSurrogateKeysAndUnknownLocalKeys()
	{
		m_oList.save(contact("sk-1", "Grace", "Hopper"));

		// A second contact with surrogate key sk-1 must be refused, leaving the count at one.
		assertThrows(PimRuntimeException.class, () -> m_oList.save(contact("sk-1", "Other", "Person")));
		assertEquals(1, m_oList.findAll().size());

		PimContact oUnknown = contact("sk-2", "No", "Body");
		// A local key that names no raw contact: both save and remove must throw rather than
		// insert a new row or do nothing.
		oUnknown.setLocalKey("987654");
		assertThrows(PimRuntimeException.class, () -> m_oList.save(oUnknown));
		assertThrows(PimRuntimeException.class, () -> m_oList.remove(oUnknown));

		assertNull(m_oList.findByLocalKey("987654"));
		// A null local key gives null rather than an exception.
		assertNull(m_oList.findByLocalKey(null));
		assertNull(m_oList.findBySurrogateKey("sk-2"));
	}
}
