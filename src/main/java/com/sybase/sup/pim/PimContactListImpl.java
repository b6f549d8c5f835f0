/*
 * Keeps contacts in a ContactsManager and converts between its ContactItem records and PimContact
 * objects in both directions. The constructor obtains the manager and registers this object for
 * its callbacks, and each change or delete callback is passed on to the PimChangeListener objects
 * registered here. Listing goes through findAll, whose skip/take paging feeds findByExample's
 * field-by-field filter. Most public operations are synchronized on this instance, so save can
 * call findBySurrogateKey and findByExample can call findAll while already holding the lock.
 */
package com.sybase.sup.pim;

import com.sybase.messaging.common.AndroidContext;
import com.sybase.messaging.common.SharedUtils;
import com.sybase.sup.pim.ContactsManager.ContactItem;
import com.sybase.sup.pim.ContactsManager.ContactsListener;
import com.sybase.sup.pim.ContactsManager.ContactsManagerException;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("unused")
public class PimContactListImpl implements PimContactList, ContactsListener
{
	
	/**
	 * Gets the manager for the current Android context and this app id, then registers for its
	 * callbacks. Any exception, checked or not, is wrapped in PimRuntimeException with the
	 * original as its cause, so construction either completes or throws.
	 */
	public PimContactListImpl() {
		
		try {
			m_oMgr = ContactsManager.getInstance(
				AndroidContext.getContext(), getAppId());
			m_oMgr.registerListener(this);
		}
		catch(Exception x) {
			throw new PimRuntimeException(x);
		}
	}
	
	
	
	/**
	 * Updates the stored contact when the local key is set; manager errors are rethrown as
	 * PimRuntimeException carrying only the message.
	 */
	synchronized public void save(PimContact oContact) {
		try {
			ContactItem oItem = pimContactToContactItem(oContact);
			
			// A null surrogate key always passes the check below, because findBySurrogateKey
			// returns null for it.
			if(oItem.sId == null || oItem.sId.equals("")) {
				
				// Strictly speaking, this doesn't protect 100%
				// against inserting a duplicate surrogate key,
				// due to concurrency.  But, that should be
				// extremely unlikely in normal use.
				if(findBySurrogateKey(oItem.sSurrogateKey) != null) {
					throw new PimRuntimeException("The surrogateKey is already associated " +
						"with aonther localKey.  Use a unique value for surrogateKey.");
				}

				m_oMgr.insert(oItem);
				// Copies back the id left in the item after insert, so saving the same object
				// again updates it instead of inserting a duplicate.
				oContact.setLocalKey(oItem.sId);
			}
			else {
				m_oMgr.update(oItem);
			}
		}
		catch(ContactsManagerException e) {
			throw new PimRuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Deletes by local key only; the surrogate key and the other fields are ignored.
	 */
	synchronized public void remove(PimContact oContact) {
		
		try {
			m_oMgr.delete(oContact.getLocalKey());
		}
		catch(ContactsManagerException e) {
			throw new PimRuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Returns a contact only when the read yields exactly one item, so zero or several matches
	 * both give null. It differs from findBySurrogateKey only in passing false to read.
	 */
	synchronized public PimContact findByLocalKey(String sKey) {
		if(sKey == null) {
			return null;
		}
		List<ContactItem> lst = m_oMgr.read(sKey, false);
		
		if(lst.size() == 1) {
			return contactItemToPimContact(lst.get(0));
		}
		return null;
	}
	
	/**
	 * Also used by save to check surrogate-key uniqueness before an insert; a null key returns
	 * null without reading.
	 */
	synchronized public PimContact findBySurrogateKey(String sKey) {
		if(sKey == null) {
			return null;
		}
		List<ContactItem> lst = m_oMgr.read(sKey, true);
		
		if(lst.size() == 1) {
			return contactItemToPimContact(lst.get(0));
		}
		return null;
	}
	
	/**
	 * Passing 0 for both skip and take checks every stored contact.
	 */
	synchronized public Vector<PimContact> findByExample(PimContact oExample) {
		return findByExample(oExample, 0, 0);
	}
	
	/**
	 * Paging is applied to all contacts before filtering, so skip and take count stored contacts,
	 * not matches. With skip 10 and take 5, only contacts 11 to 15 are tested, and fewer than 5
	 * may be returned.
	 */
	synchronized public Vector<PimContact> findByExample(PimContact oExample, int iSkip, int iTake) {
		
		Vector<PimContact> oRet = new Vector<PimContact>();
		
		for(PimContact oContact : findAll(iSkip, iTake)) {
			if(matches(oExample, oContact))
				oRet.add(oContact);
		}
		
		return oRet;
	}
	
	/**
	 * A null example field matches anything. Otherwise the comparison is exact and case-sensitive,
	 * and a null stored value never matches a non-null example.
	 */
	private static boolean stringMatches(String sExample, String sVal) {
		if(sExample == null) return true;
		return sExample.equals(sVal);
	}

	/**
	 * Compares every field except the local key and stops at the first mismatch; an example with
	 * all of these fields null matches every contact.
	 */
	private static boolean matches(PimContact oExample, PimContact oContact) {
		
		if(!stringMatches(oExample.getSurrogateKey(), oContact.getSurrogateKey())) return false;
		if(!stringMatches(oExample.getNameTitle(), oContact.getNameTitle())) return false;
		if(!stringMatches(oExample.getFirstName(), oContact.getFirstName())) return false;
		if(!stringMatches(oExample.getLastName(), oContact.getLastName())) return false;
		if(!stringMatches(oExample.getCompanyName(), oContact.getCompanyName())) return false;
		if(!stringMatches(oExample.getJobTitle(), oContact.getJobTitle())) return false;
		if(!stringMatches(oExample.getWorkEmail(), oContact.getWorkEmail())) return false;
		if(!stringMatches(oExample.getHomeEmail(), oContact.getHomeEmail())) return false;
		if(!stringMatches(oExample.getOtherEmail(), oContact.getOtherEmail())) return false;
		if(!stringMatches(oExample.getWorkFax(), oContact.getWorkFax())) return false;
		if(!stringMatches(oExample.getWorkPhone(), oContact.getWorkPhone())) return false;
		if(!stringMatches(oExample.getHomePhone(), oContact.getHomePhone())) return false;
		if(!stringMatches(oExample.getOtherPhone(), oContact.getOtherPhone())) return false;
		if(!stringMatches(oExample.getMobilePhone(), oContact.getMobilePhone())) return false;
		if(!stringMatches(oExample.getWorkAddress(), oContact.getWorkAddress())) return false;
		if(!stringMatches(oExample.getWorkCity(), oContact.getWorkCity())) return false;
		if(!stringMatches(oExample.getWorkRegion(), oContact.getWorkRegion())) return false;
		if(!stringMatches(oExample.getWorkPostalCode(), oContact.getWorkPostalCode())) return false;
		if(!stringMatches(oExample.getWorkCountry(), oContact.getWorkCountry())) return false;
		if(!stringMatches(oExample.getHomeAddress(), oContact.getHomeAddress())) return false;
		if(!stringMatches(oExample.getHomeCity(), oContact.getHomeCity())) return false;
		if(!stringMatches(oExample.getHomeRegion(), oContact.getHomeRegion())) return false;
		if(!stringMatches(oExample.getHomePostalCode(), oContact.getHomePostalCode())) return false;
		if(!stringMatches(oExample.getHomeCountry(), oContact.getHomeCountry())) return false;
		if(!stringMatches(oExample.getNotes(), oContact.getNotes())) return false;
		
		return true;
	}
	
	synchronized public Vector<PimContact> findAll() {
		return findAll(0, 0);
	}
	
	/**
	 * The two converters must stay symmetric. Address maps to street and region maps to state, so
	 * a mismatch would return saved values in the wrong field.
	 */
	protected static PimContact contactItemToPimContact(ContactItem oItem) {
		
		final PimContact oPimContact = new PimContact();
		
		oPimContact.setLocalKey(oItem.sId);
		oPimContact.setSurrogateKey(oItem.sSurrogateKey);
		oPimContact.setNameTitle(oItem.sNameTitle);
		oPimContact.setFirstName(oItem.sFirstName);
		oPimContact.setLastName(oItem.sLastName);
		oPimContact.setCompanyName(oItem.sCompany);
		oPimContact.setJobTitle(oItem.sJobTitle);
		oPimContact.setWorkEmail(oItem.sWorkEmail);
		oPimContact.setHomeEmail(oItem.sHomeEmail);
		oPimContact.setOtherEmail(oItem.sOtherEmail);
		oPimContact.setWorkFax(oItem.sWorkFax);
		oPimContact.setWorkPhone(oItem.sWorkPhone);
		oPimContact.setHomePhone(oItem.sHomePhone);
		oPimContact.setOtherPhone(oItem.sOtherPhone);
		oPimContact.setMobilePhone(oItem.sMobilePhone);
		oPimContact.setWorkAddress(oItem.sWorkAddressStreet);
		oPimContact.setWorkCity(oItem.sWorkAddressCity);
		oPimContact.setWorkRegion(oItem.sWorkAddressState);
		oPimContact.setWorkPostalCode(oItem.sWorkAddressPostalCode);
		oPimContact.setWorkCountry(oItem.sWorkAddressCountry);
		oPimContact.setHomeAddress(oItem.sHomeAddressStreet);
		oPimContact.setHomeCity(oItem.sHomeAddressCity);
		oPimContact.setHomeRegion(oItem.sHomeAddressState);
		oPimContact.setHomePostalCode(oItem.sHomeAddressPostalCode);
		oPimContact.setHomeCountry(oItem.sHomeAddressCountry);
		oPimContact.setNotes(oItem.sNotes);
		
		return oPimContact;
	}
	
	protected static ContactItem pimContactToContactItem(PimContact oContact) {
		
		final ContactItem oItem = new ContactItem();
		
		oItem.sId = oContact.getLocalKey();
		oItem.sSurrogateKey = oContact.getSurrogateKey();
		oItem.sNameTitle = oContact.getNameTitle();
		oItem.sFirstName = oContact.getFirstName();
		oItem.sLastName = oContact.getLastName();
		oItem.sCompany = oContact.getCompanyName();
		oItem.sJobTitle = oContact.getJobTitle();
		oItem.sWorkEmail = oContact.getWorkEmail();
		oItem.sHomeEmail = oContact.getHomeEmail();
		oItem.sOtherEmail = oContact.getOtherEmail();
		oItem.sWorkFax = oContact.getWorkFax();
		oItem.sWorkPhone = oContact.getWorkPhone();
		oItem.sHomePhone = oContact.getHomePhone();
		oItem.sOtherPhone = oContact.getOtherPhone();
		oItem.sMobilePhone = oContact.getMobilePhone();
		oItem.sWorkAddressStreet = oContact.getWorkAddress();
		oItem.sWorkAddressCity = oContact.getWorkCity();
		oItem.sWorkAddressState = oContact.getWorkRegion();
		oItem.sWorkAddressPostalCode = oContact.getWorkPostalCode();
		oItem.sWorkAddressCountry = oContact.getWorkCountry();
		oItem.sHomeAddressStreet = oContact.getHomeAddress();
		oItem.sHomeAddressCity = oContact.getHomeCity();
		oItem.sHomeAddressState = oContact.getHomeRegion();
		oItem.sHomeAddressPostalCode = oContact.getHomePostalCode();
		oItem.sHomeAddressCountry = oContact.getHomeCountry();
		oItem.sNotes = oContact.getNotes();
		
		return oItem;
	}
	
	/**
	 * Each counter advances only when its limit is positive, so zero or a negative value disables
	 * that limit. With skip 2 and take 3 over ten items, items 1 and 2 are skipped and items 3 to
	 * 5 are added; item 6 raises the take count to 4 and ends the loop.
	 */
	synchronized public Vector<PimContact> findAll(int iSkip, int iTake) {
		
		int iSkipCount = 0;
		int iTakeCount = 0;
		final Vector<PimContact> lstRet = new Vector<PimContact>();
		
		for(ContactItem oItem : m_oMgr.readAll()) {
			
			if(iSkip > 0 && iSkipCount++ < iSkip) {
				continue;				
			}
			
			if(iTake > 0 && ++iTakeCount > iTake) {
				break;
			}
			
			lstRet.add(contactItemToPimContact(oItem));
		}
		
		return lstRet;
	}
	
	/**
	 * Duplicates are kept, so a listener registered twice is called twice for each change, and
	 * each unregister call removes one occurrence.
	 */
	synchronized public void registerChangeListener(PimChangeListener oListener) {
		m_lstListeners.add(oListener);
	}

	synchronized public void unregisterChangeListener(PimChangeListener oListener) {
		m_lstListeners.remove(oListener);
	}
	
	synchronized public void setListenerOn(boolean b) {
		m_oMgr.setListenerOn(b);
	}
	
	/**
	 * Passes change detection straight to the manager.
	 */
	synchronized public void runBruteForce() {
		m_oMgr.detectChanges();
	}
	
	/**
	 * Called by the contacts manager; it is not synchronized, so the listener list is copied on
	 * write and listeners registered meanwhile from another thread do not disturb this loop.
	 */
	@Override
	public void contactChanged(ContactsManager.ContactItem oContact) {
		
		for(PimChangeListener oListener : m_lstListeners) {
			oListener.onUpdate(oContact.sId, oContact.sSurrogateKey);
		}
	}
	
	@Override
	public void contactDeleted(ContactsManager.ContactItem oContact) {
		
		// Delete notifications carry only the surrogate key, so listeners cannot get the local key
		// of a deleted contact from this call.
		for(PimChangeListener oListener : m_lstListeners) {
			oListener.onDelete(oContact.sSurrogateKey);
		}
	}
	
	/**
	 * Reads the app id again on every call and overwrites the cached field, falling back to "SUP"
	 * when none is set. The constructor calls this before the manager is assigned.
	 */
	public String getAppId() {
		m_sAppId = SharedUtils.getSupAppId();
		if(m_sAppId == null) 
			m_sAppId = "SUP";
		return m_sAppId;
	}
	
	/**
	 * Unlike the other operations this is not synchronized; manager errors become
	 * PimRuntimeException with the message only.
	 */
	public void clearAll() {
		try {
			m_oMgr.deleteAll();
		} catch (ContactsManagerException e) {
			throw new PimRuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Assigned once in the constructor and used by every store operation.
	 */
	private ContactsManager m_oMgr = null;
	private String m_sAppId = null;
	private List<PimChangeListener> m_lstListeners = new CopyOnWriteArrayList<PimChangeListener>();
}
