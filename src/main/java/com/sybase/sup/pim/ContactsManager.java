/*
 * Keeps one app's entries in the Android contacts provider in step with a set of ContactItem
 * records, and reports edits made to them from outside this class. Each raw contact it writes is
 * tagged in the SYNC2 column with a per-app value and carries a caller-supplied surrogate key in
 * SYNC3. insert, update, delete and deleteAll apply ContentProviderOperation batches; once a batch
 * succeeds they record or drop a SHA-1 hash of the contact's fields in a private SQLite tracking
 * table. When listening is on, each change notification runs detectChanges, which compares fresh
 * hashes from readAll with the stored ones and raises contactChanged and contactDeleted callbacks.
 * getInstance caches one instance per app id, and one static lock shared by all instances
 * serializes access to the tracking table.
 */
package com.sybase.sup.pim;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import com.sybase.messaging.common.AndroidContext;
import com.sybase.messaging.common.PlatformUtils;
import com.sybase.mo.DataEncryption;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Extends ContentObserver so that the constructor can register the instance itself on the
 * raw-contacts URI.
 */
public final class ContactsManager extends ContentObserver
{
  
  /**
   * Starts false, so a notification that arrives while the constructor is still running, or before
   * setListenerOn(true), never reaches detectChanges.
   */
  private boolean m_bListenerOn = false;
  /**
   * A Vector keeps each add and remove call thread-safe. The same listener may be added more than
   * once, and it is then notified once per entry.
   */
  private List<ContactsListener> m_lstListeners = new Vector<ContactsListener>();
  /**
   * Holds one manager per app id and is filled by getInstance. Nothing in this class removes
   * entries.
   */
  private static HashMap<String, ContactsManager> s_mapInstances = new HashMap<String, ContactsManager>();
  private ContentResolver m_oContentResolver = null;
  private Context m_oContext = null;
  /**
   * Must be set before PimTrackingDatabase is built, because the database file name is taken from
   * this field.
   */
  private String m_sAppId = "";
  /**
   * Written into new raw contacts by insert. Stays null, together with the account name, until
   * setAccount is called.
   */
  private String m_sAccountType = null;
  private String m_sAccountName = null;
  /**
   * One SHA-1 digest shared by every generateHash call from this manager. It holds state, so the
   * methods here use it only inside methods synchronized on this instance.
   */
  private MessageDigest m_md = null;
  private PimTrackingDatabase m_oDb = null;
  
  //To protect the data in the database
  private static Object s_oLock = new Object(); 
  
  /**
   * Raw-contact column that holds makeAppIdDBVal(). read and deleteSoftDeletedRows filter on it,
   * so each manager sees only the rows tagged with its own app id.
   */
  protected static final String APP_ID_COL = ContactsContract.RawContacts.SYNC2;
  /**
   * Raw-contact column holding the caller's surrogate key, which read can match in place of the
   * raw id.
   */
  protected static final String SURROGATE_KEY_COL = ContactsContract.RawContacts.SYNC3;
  
  /**
   * Flat record of one raw contact. sId is the provider's raw contact id as decimal text, filled
   * in by read or by insert. Only home, work, mobile and other phones plus work fax, three email
   * kinds and two postal kinds are mapped.
   */
  public static class ContactItem 
  {
    public String sId;
    public String sDisplayName;
    public String sSurrogateKey;
    public String sFirstName;
    public String sLastName;
    public String sNameTitle;
    public String sCompany;
    public String sJobTitle;
    public String sHomePhone;
    public String sWorkPhone;
    public String sMobilePhone;
    public String sOtherPhone;
    public String sWorkEmail;
    public String sHomeEmail;
    public String sOtherEmail;
    public String sWorkFax;
    public String sWorkAddressStreet;
    public String sWorkAddressCity;
    public String sWorkAddressState;
    public String sWorkAddressPostalCode;
    public String sWorkAddressCountry;
    public String sHomeAddressStreet;
    public String sHomeAddressCity;
    public String sHomeAddressState;
    public String sHomeAddressPostalCode;
    public String sHomeAddressCountry;
    public String sNotes;
    
    /**
     * Hashes the concatenated contact fields with the given digest and returns the result as a
     * string from PlatformUtils.byteArrayToHexString. sId, sSurrogateKey and sDisplayName are left
     * out, so a change to only these never alters the hash. StringBuilder appends a null field as
     * the text "null", so a field going from null to an empty string does change the hash.
     */
    public String generateHash(MessageDigest md)
    {
      // Clears any partial state left in the shared digest before hashing starts.
      md.reset();
      
      // Make a string that contains all the properties
      // of the contact. This can be hashed and compared.
      StringBuilder sbHashable = new StringBuilder();
      sbHashable.append(sFirstName);
      sbHashable.append(sLastName);
      sbHashable.append(sNameTitle);
      sbHashable.append(sCompany);
      sbHashable.append(sJobTitle);
      sbHashable.append(sHomePhone);
      sbHashable.append(sWorkPhone);
      sbHashable.append(sMobilePhone);
      sbHashable.append(sOtherPhone);
      sbHashable.append(sWorkEmail);
      sbHashable.append(sHomeEmail);
      sbHashable.append(sOtherEmail);
      sbHashable.append(sWorkFax);
      sbHashable.append(sWorkAddressStreet);
      sbHashable.append(sWorkAddressCity);
      sbHashable.append(sWorkAddressState);
      sbHashable.append(sWorkAddressPostalCode);
      sbHashable.append(sWorkAddressCountry);
      sbHashable.append(sHomeAddressStreet);
      sbHashable.append(sHomeAddressCity);
      sbHashable.append(sHomeAddressState);
      sbHashable.append(sHomeAddressPostalCode);
      sbHashable.append(sHomeAddressCountry);
      sbHashable.append(sNotes);
      
      // TODO - If the String above gets large 
      // we will want to update the digest as we build
      // the string rather than doing it all at once
      // at the end.
      byte [] abHashable;
      
      try
      {
        abHashable = sbHashable.toString().getBytes("UTF-8");
        md.update(abHashable, 0, abHashable.length);
        // digest() also resets md, leaving it ready for the next contact.
        return PlatformUtils.byteArrayToHexString(md.digest());
      }
      catch(UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
            
      // Reached only if UTF-8 is unsupported, and the Java platform requires UTF-8 support, so in
      // practice every call returns the digest string.
      return "";
    }
  }
      
  /**
   * Called from detectChanges on whatever thread runs it, while that manager's monitor is held.
   * contactDeleted receives an item with only sId and sSurrogateKey set.
   */
  public interface ContactsListener
  {
    public void contactChanged(ContactItem oItem);
    public void contactDeleted(ContactItem oItem);
  }
  
  /**
   * Checked wrapper for provider, batch and digest failures. Only the message of the underlying
   * exception is kept, not the exception itself.
   */
  public static class ContactsManagerException extends Exception
  {
    private static final long serialVersionUID = 3566594920573521277L;
    
    public ContactsManagerException(String sError)
    {
      super(sError);
    }
  }
 
  /**
   * An inner, non-static class: its constructor reads the outer m_sAppId, so there is one database
   * file per app id, named by appending the id to DATABASE_NAME. Each row maps a raw_contact_id to
   * an encrypted surrogate key and the last hash recorded for that contact.
   */
  private class PimTrackingDatabase extends SQLiteOpenHelper
  {
    public static final String TABLE_CONTACTS = "CONTACTS";
    public static final String DATABASE_NAME = "MoPimDB_";
    public static final int DATABASE_VERSION = 1;
    
    private SQLiteDatabase m_oDb = null;
    
    private PimTrackingDatabase()
    {
      // Opens the database through AndroidContext.getContext() rather than the manager's own
      // context. getWritableDatabase creates the file and runs onCreate on first use, so
      // constructing this class does disk I/O.
      super(AndroidContext.getContext(), DATABASE_NAME+m_sAppId, null, DATABASE_VERSION);
      m_oDb = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      // raw_contact_id is the primary key, so setHash keeps at most one row per contact.
      String[] asCreateStmts =
        {
          "create table " 
            + TABLE_CONTACTS 
            + " ( raw_contact_id text primary key, surrogate_key text, hash_value text )"
        };
      
      //Serialize access to the tracking database
      synchronized (s_oLock)
      {
        // Runs only when the database file is first created, and sits inside the same static lock
        // as every other table access.
        for (String sStmt : asCreateStmts)
          db.execSQL(sStmt);
      }
    }

    /**
     * Only logs, and leaves the existing table untouched. With DATABASE_VERSION at 1 it runs only
     * if that version is raised.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      Log.w("upg", "Upgrading database from version " + oldVersion + 
          " to "+ newVersion + ", which will destroy all old data");
    }
        
    /**
     * Holds the decrypted surrogate key and the stored hash for one tracked raw contact.
     */
    public class StoredHashEntry
    {
      String sSurrogateKey;
      String sHashValue;
    }
    
    /**
     * Reads the whole tracking table into a map keyed by raw_contact_id. With a null projection
     * the columns come back in table order, so indexes 0, 1 and 2 are raw_contact_id,
     * surrogate_key and hash_value; reordering the create statement would break this. An empty
     * table gives an empty map, never null.
     */
    public Hashtable<String,StoredHashEntry> getHashValues() 
    {
      Hashtable<String, StoredHashEntry> hashRet = null;
      
      
      synchronized (s_oLock)
      {
        hashRet = new Hashtable<String, StoredHashEntry>();
        
        // Passing null for every argument selects all rows and all columns, unordered.
        Cursor curs = m_oDb.query(TABLE_CONTACTS, null, null, null,
            null, null, null);
        
        boolean bMore = curs.moveToFirst();
        while (bMore)
        {
          StoredHashEntry oEntry = new StoredHashEntry();
          
          try
          {
            // Column 1 holds the surrogate key encrypted as a blob by setHash. A decryption
            // failure is rethrown as a SQLiteException, which is unchecked.
            oEntry.sSurrogateKey = DataEncryption.decryptString(curs.getBlob(1));
          }
          catch (DataEncryption.DataEncryptionException e)
          {
            throw new SQLiteException(e.getMessage()); 
          }
          oEntry.sHashValue = curs.getString(2);
          
          // The primary key rules out duplicate ids, so put never overwrites an earlier entry
          // here.
          hashRet.put(curs.getString(0), oEntry);
          bMore = curs.moveToNext();
        }
        
        // Closed only after the last row has been read.
        curs.close();
      }
      
      return hashRet;
    }
    
    /**
     * Upsert: tries to update the existing row for the contact and inserts a new one when no row
     * matches. The surrogate key is encrypted before storage while the hash stays plain text. An
     * encryption failure aborts before anything is written and surfaces as an unchecked
     * SQLiteException.
     */
    public void setHash(String sContactId, String sSurrogateKey, String sHash)
    {
      synchronized (s_oLock)
      {
        ContentValues values = new ContentValues();
        values.put("hash_value", sHash);
        
        try
        {
          values.put("surrogate_key", DataEncryption.encryptString(sSurrogateKey));
        }
        catch (DataEncryption.DataEncryptionException e)
        {
          throw new SQLiteException(e.getMessage());
        }
        
        // The id is quoted with sqlEscapeString; String.valueOf turns a null id into the text
        // "null". update returns 0 when no row has this id, which selects the insert path.
        if(m_oDb.update(TABLE_CONTACTS, values, "raw_contact_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(sContactId)), null) == 0)
        {
          // raw_contact_id is added only on the insert path, because the update already selects
          // the row by it.
          values.put("raw_contact_id", sContactId);
          m_oDb.insert(TABLE_CONTACTS, null, values);
        }
      }
    }
    
    public void clearHash(String sContactId)
    {
      synchronized (s_oLock)
      {
        // Deleting an id that has no row affects zero rows and is not treated as an error.
        m_oDb.delete(TABLE_CONTACTS, "raw_contact_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(sContactId)), null);
      }
    }
  }
   
  /**
   * No Handler was given to the ContentObserver constructor, so this runs on the thread that
   * delivers the notification. The registration also covers descendant URIs, so edits this manager
   * makes itself arrive here too. detectChanges and the write methods are all synchronized on this
   * instance, so it cannot run between a batch and the setHash that follows it; such edits
   * therefore compare equal and raise no callback.
   */
  @Override
  public void onChange(boolean selfChange)
  {
    super.onChange(selfChange);
    
    if (m_bListenerOn)
      detectChanges();
  }
        
  /**
   * Diffs the current contacts against the tracking table in three cases. A contact with no stored
   * hash is new, and its hash is recorded without a callback. A contact whose stored hash differs
   * raises contactChanged, and the hash is then replaced. Stored ids left unmatched after the scan
   * are absent from readAll, which skips soft-deleted rows; each raises contactDeleted and its row
   * is cleared. Example: stored {5, 7} and current {5 edited, 9} gives changed 5, recorded 9,
   * deleted 7.
   */
  public synchronized void detectChanges()
  {
    // With no listeners nothing is read or stored. Stored hashes stay as they were, so edits made
    // in the meantime are reported on a later run that has listeners.
    if (m_lstListeners.size() == 0) return;
       
    // Read before readAll, so a contact inserted after the snapshot is treated as new rather than
    // as a change.
    Hashtable<String, PimTrackingDatabase.StoredHashEntry> hashStoredHashes = m_oDb.getHashValues();
    List<ContactItem> lstCurrentContacts = readAll();   
    
    // See if any were changed
    for (ContactItem oItem : lstCurrentContacts)
    {
      PimTrackingDatabase.StoredHashEntry oEntry = hashStoredHashes.get(oItem.sId);
      String sStoredHash = (oEntry == null) ? null : oEntry.sHashValue;
      // Computed for every contact, unchanged ones included, because the comparison needs it.
      String sCurrentHash = oItem.generateHash(m_md);
       
      // See if we needed to create a hash or the contact changed
      if ((sStoredHash == null) || (sStoredHash.equals(sCurrentHash) == false))
      {
        // If the hash did not exist this is a new item so no
        // need to notify or surrogate key would be invalid.
        if (sStoredHash != null)
        {
          for (ContactsListener oListener : m_lstListeners)
          {
            oListener.contactChanged(oItem);
          }
        }

        // Stored only after all listeners return. If a listener throws, the old hash stays, and
        // the same change is reported again on the next run.
        setHash(oItem.sId, oItem.sSurrogateKey, sCurrentHash);
      }
      
      // Remove any item found to leave left over deletes
      hashStoredHashes.remove(oItem.sId);
    }
    
    // Detect deletes
    for (String sId : hashStoredHashes.keySet())
    {
      PimTrackingDatabase.StoredHashEntry oEntry = hashStoredHashes.get(sId);
      
      // Only the id and surrogate key are known for a deleted contact, so every other field stays
      // null.
      ContactItem oItem = new ContactItem();
      oItem.sId = sId;
      oItem.sSurrogateKey = oEntry.sSurrogateKey;
      
      for (ContactsListener oListener : m_lstListeners)
      {
        oListener.contactDeleted(oItem);
      }
      
      // The item no longer exists so hash should be cleared.
      m_oDb.clearHash(oItem.sId);
    }
    
    System.out.println("Detect Changes Ended");
  }
  
  /**
   * Caches one manager per app id; both the static synchronized modifier and the block lock guard
   * the map. On later calls for an existing id, the context passed in is ignored. If construction
   * throws, the exception propagates and nothing is cached.
   */
  public static synchronized ContactsManager getInstance(Context oContext, String sAppId) throws ContactsManagerException
  {
    synchronized (s_mapInstances)
    {
      ContactsManager mgr = s_mapInstances.get(sAppId);
      
      if (mgr == null)
      {
        // The constructor registers an observer and opens the tracking database. Both happen only
        // once per app id through this cache.
        mgr = new ContactsManager(oContext, sAppId);
        s_mapInstances.put(sAppId, mgr);
      }
      
      return mgr;
    }
  }
  
  /**
   * Order matters here. m_sAppId must be set before PimTrackingDatabase is created, because the
   * database name uses it, and before deleteSoftDeletedRows, whose selection uses makeAppIdDBVal.
   * The observer is registered before the rest is set up, which only works because m_bListenerOn
   * starts false.
   */
  public ContactsManager(Context oContext, String sAppId) throws ContactsManagerException
  {
    // A null Handler means onChange is invoked directly instead of being posted to a looper.
    super(null);
    
    m_oContext = oContext;
    m_oContentResolver = m_oContext.getContentResolver();
    // true also delivers changes for descendant URIs of RawContacts, which covers edits to any
    // single raw contact.
    m_oContentResolver.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, this);
    m_sAppId = sAppId;
    m_oDb = new PimTrackingDatabase();
    
    // Clean up if there are any soft delete rows.
    deleteSoftDeletedRows();
    
    try
    {
      // A NoSuchAlgorithmException here is rethrown as the checked ContactsManagerException.
      m_md = MessageDigest.getInstance("SHA1");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new ContactsManagerException(e.getMessage()); 
    }
  }
  
  /**
   * Adds a raw contact and one data row per non-null field group in a single batch. It then writes
   * the provider's new raw id into oItem.sId and records the contact's hash. Aggregation is
   * disabled so the provider does not merge the entry into another contact. Example: an item with
   * a name, one email and a mobile phone yields four operations.
   */
  public synchronized void insert (ContactItem oItem) throws ContactsManagerException
  {
    try 
    {
      ArrayList<ContentProviderOperation> lstOps = new ArrayList<ContentProviderOperation>();
      
      // Always 0 here: the raw-contact insert is the first operation, and each data insert
      // back-references result 0 for its RAW_CONTACT_ID.
      int backRefIndex = lstOps.size();
      // SYNC2 gets the app tag that read and deleteSoftDeletedRows filter on, and SYNC3 gets the
      // surrogate key. The account values are null until setAccount is called.
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
          .withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE, m_sAccountType)
          .withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME, m_sAccountName)
          .withValue(android.provider.ContactsContract.RawContacts.AGGREGATION_MODE, 
              android.provider.ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
          .withValue(APP_ID_COL, makeAppIdDBVal())
          .withValue(SURROGATE_KEY_COL, oItem.sSurrogateKey)
          .build());
      
      // Have the user name/first/last 
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.Data.DATA2, oItem.sFirstName)
          .withValue(ContactsContract.Data.DATA3, oItem.sLastName)
          .withValue(ContactsContract.Data.DATA1, oItem.sDisplayName)
          .withValue(ContactsContract.Data.DATA4, oItem.sNameTitle)
          .build());
      
      // On the name row, DATA1 to DATA4 are the display, given, family and prefix columns that
      // read takes back. That row is added even when all four are null. Each later group, such as
      // the note row here, is added only when it has something to store.
      if(oItem.sNotes != null)
      {
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.Data.DATA1, oItem.sNotes)
          .build());
      }
      
      // One postal row per address kind, added when any of its five parts is non-null. The parts
      // that are null are stored as null.
      if(oItem.sHomeAddressStreet != null ||oItem.sHomeAddressCity != null ||
          oItem.sHomeAddressState != null || oItem.sHomeAddressPostalCode != null ||
          oItem.sHomeAddressCountry != null)
      {
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, 
                oItem.sHomeAddressStreet)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, 
                oItem.sHomeAddressCity)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, 
                oItem.sHomeAddressPostalCode)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, 
                oItem.sHomeAddressState)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, 
                oItem.sHomeAddressCountry)
            .build());
      }
      
      if(oItem.sWorkAddressStreet != null ||oItem.sWorkAddressCity != null ||
          oItem.sWorkAddressState != null || oItem.sWorkAddressPostalCode != null ||
          oItem.sWorkAddressCountry != null)
      {
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, 
                oItem.sWorkAddressStreet)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, 
                oItem.sWorkAddressCity)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, 
                oItem.sWorkAddressPostalCode)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, 
                oItem.sWorkAddressState)
            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, 
                oItem.sWorkAddressCountry)
            .build());
      }
      
      // Add email addresses
      if(oItem.sHomeEmail != null)
      {
        // For email and phone rows, DATA2 holds the type that read switches on and DATA3 holds the
        // label, which is set empty here.
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.DATA, oItem.sHomeEmail)
            .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
            .withValue(ContactsContract.Data.DATA3, "")
            .build());
      }
      
      if(oItem.sWorkEmail != null)
      {
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.DATA, oItem.sWorkEmail)
            .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
            .withValue(ContactsContract.Data.DATA3, "")
            .build());
      }
      
      if(oItem.sOtherEmail != null)
      {
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.DATA, oItem.sOtherEmail)
            .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
            .withValue(ContactsContract.Data.DATA3, "")
            .build());
      }
      
      // Add Phone Numbers
      if(oItem.sHomePhone != null)
      {
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, oItem.sHomePhone)
            .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
            .withValue(ContactsContract.Data.DATA3, "")
            .build());
      }
      
      if(oItem.sWorkPhone != null)
      {
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, oItem.sWorkPhone)
            .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
            .withValue(ContactsContract.Data.DATA3, "")
            .build());
      }
      
      // The work fax is stored as a phone row of type TYPE_FAX_WORK, which read maps back to
      // sWorkFax.
      if(oItem.sWorkFax != null)
      {
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, oItem.sWorkFax)
            .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
            .withValue(ContactsContract.Data.DATA3, "")
            .build());
      }
      
      if(oItem.sMobilePhone != null)
      {
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, oItem.sMobilePhone)
            .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            .withValue(ContactsContract.Data.DATA3, "")
            .build());
      }
      
      if(oItem.sOtherPhone != null)
      {
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, oItem.sOtherPhone)
            .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
            .withValue(ContactsContract.Data.DATA3, "")
            .build());
      }
      
      // Add Organization
      if (oItem.sCompany != null || oItem.sJobTitle != null)
      {
        // The organization row is typed TYPE_WORK, matching the delete filter that update uses to
        // replace it.
        lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRefIndex)
            .withValue(ContactsContract.Data.MIMETYPE, 
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, oItem.sCompany)
            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, oItem.sJobTitle)
            .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
            .build());
      }
            
      // setHash below runs only if this call returns, so a failure that throws records no hash and
      // leaves oItem.sId as it was.
      ContentProviderResult[] aoResults= m_oContext.getContentResolver()
      .applyBatch(ContactsContract.AUTHORITY, lstOps);
      
      // Result 0 belongs to the raw-contact insert, and parseId takes the trailing id from its
      // URI. For example, a URI ending in /42 gives 42, which is stored as "42".
      long lRawId = ContentUris.parseId(aoResults[0].uri);
      oItem.sId = "" + lRawId;
      
      String sCurrentHash = oItem.generateHash(m_md);
      
      // Storing the hash before this synchronized method returns means detectChanges finds the new
      // contact already tracked and unchanged, so the insert raises no callback.
      setHash(oItem.sId, oItem.sSurrogateKey, sCurrentHash);
    }
    catch (RemoteException e)
    {
      throw new ContactsManagerException(e.getMessage());
    }
    catch (OperationApplicationException e)
    {
      throw new ContactsManagerException(e.getMessage());
    }
  }
  
  /**
   * Deletes, in one batch, every non-deleted raw contact carrying this app's tag as listed by
   * readAll, then clears their tracking rows. With no contacts the batch is empty and nothing is
   * cleared. The sync-adapter parameter makes the provider remove the rows outright rather than
   * flag them DELETED.
   */
  public synchronized void deleteAll() throws ContactsManagerException
  {
    ArrayList<ContentProviderOperation> lstOps = new ArrayList<ContentProviderOperation>();
    List<ContactItem> lstItems = readAll();
    
    for (ContactItem oItem : lstItems)
    {
      // Each delete is its own operation, with yield points allowed between them for long batches.
      // Hashes are cleared only after the batch runs, so a failing batch leaves them in place.
      lstOps.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI))
          .withSelection(BaseColumns._ID + "=?", new String[] { oItem.sId })
          .withYieldAllowed(true)
          .build());
    }
    
    try
    {
      m_oContext.getContentResolver()
      .applyBatch(ContactsContract.AUTHORITY, lstOps);
      
      // Clear the hashes from the tracking database
      for (ContactItem oItem : lstItems)
        m_oDb.clearHash(oItem.sId);
    }
    catch (RemoteException e)
    {
      throw new ContactsManagerException(e.getMessage());
    }
    catch (OperationApplicationException e)
    {
      throw new ContactsManagerException(e.getMessage());
    }
  }
  
  /**
   * Returns every contact tagged for this app that is not flagged deleted, ordered by raw id.
   */
  public synchronized List<ContactItem> readAll()
  {
    return read(null, false);
  }
  
  /**
   * Walks RawContactsEntity, which returns one row per data item joined to its raw contact, and
   * folds consecutive rows with the same raw id into one ContactItem. Rows are sorted by _ID so
   * that all of a contact's rows are adjacent; without that order one contact would be split into
   * several items. With sId set, the match is on the raw id, or on the surrogate key when
   * bUseSurrogateKey is true, so several items can come back if keys repeat.
   */
  public synchronized List<ContactItem> read(String sId, boolean bUseSurrogateKey)
  {
    List<ContactItem> lstRet = new ArrayList<ContactItem>();
   
    Cursor cursRaw = null;
    if(sId == null)
    {
      // Rows with DELETED = 1 are excluded, so soft-deleted contacts are invisible both to callers
      // and to detectChanges.
      cursRaw= m_oContext.getContentResolver().query(
          ContactsContract.RawContactsEntity.CONTENT_URI, 
          null, 
          ContactsContract.RawContacts.SYNC2+" = ? and DELETED = '0'",
          new String [] {makeAppIdDBVal()},
          BaseColumns._ID);
    }
    else
    {
      cursRaw= m_oContext.getContentResolver().query(
          ContactsContract.RawContactsEntity.CONTENT_URI, 
          null, 
          (bUseSurrogateKey?SURROGATE_KEY_COL:BaseColumns._ID)  + "=? and "+ 
          ContactsContract.RawContacts.SYNC2 + " = ? and DELETED = '0'",
          new String [] {sId, makeAppIdDBVal()},
          BaseColumns._ID);
    }
    
    ContactItem oItem = null;
    
    // Example: rows (5, name), (5, phone), (7, name) add item 5 when id 7 first appears, and add
    // item 7 after the loop ends.
    while (cursRaw.moveToNext())
    {
      String sRawId = cursRaw.getString(cursRaw.getColumnIndex(BaseColumns._ID));
      
      // Change of raw id indicates change of contact
      if ((oItem == null) || (oItem.sId.equals(sRawId) == false))
      {
        // The finished previous contact is added to the list when a new id begins.
        if (oItem != null)
          lstRet.add(oItem);
        
        oItem = new ContactItem();
        oItem.sId = sRawId;
        // The surrogate key is a raw-contact column, so every row of a contact carries the same
        // value. Reading it from the first row is enough.
        oItem.sSurrogateKey = cursRaw.getString(cursRaw.getColumnIndex(SURROGATE_KEY_COL));
      }
      
      String sMimeType = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.Data.MIMETYPE));
      // A raw contact with no data rows still comes back as one row with a null MIME type. It
      // becomes an item with only its id and surrogate key set.
      if (sMimeType == null)
        continue;
      
      // If a contact has several rows of the same kind and type, each later row overwrites the
      // field set by the earlier one.
      if (sMimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
      {
        oItem.sFirstName = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        oItem.sLastName = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        oItem.sDisplayName = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        oItem.sNameTitle = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
      }
      else if (sMimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE))
      {
        oItem.sCompany = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
        oItem.sJobTitle = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
      }
      else if (sMimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE))
      {
        // Types other than home and work are skipped, so such addresses are neither returned nor
        // hashed.
        int iType = cursRaw.getInt(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
        switch (iType)
        {
        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
          oItem.sHomeAddressStreet = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
          oItem.sHomeAddressCity = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
          oItem.sHomeAddressState = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
          oItem.sHomeAddressPostalCode = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
          oItem.sHomeAddressCountry = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
          break;
        case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
          oItem.sWorkAddressStreet = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
          oItem.sWorkAddressCity = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
          oItem.sWorkAddressState = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
          oItem.sWorkAddressPostalCode = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
          oItem.sWorkAddressCountry = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
          break;
        default: // Don't care;
          break;
        }
      }
      else if (sMimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
      {
        String sData = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        
        int iType = cursRaw.getInt(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
        
        switch (iType)
        {
        case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
          oItem.sWorkEmail = sData;
          break;
        case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
          oItem.sHomeEmail = sData;
          break;
        case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
          oItem.sOtherEmail = sData;
          break;
        default:
          // Don't Care
          break;
        }
      }
      else if (sMimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
      {
        String sData = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        
        int iType = cursRaw.getInt(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                
        // Only five phone types are mapped, and numbers of any other type are dropped.
        switch (iType)
        {
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
          oItem.sWorkPhone = sData;
          break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
          oItem.sHomePhone = sData;
          break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
          oItem.sWorkFax = sData;
          break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
          oItem.sMobilePhone = sData;
          break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
          oItem.sOtherPhone = sData;
          break;
        default:
          // Don't Care
          break;
        }
      }
      else if (sMimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE))
      {
        oItem.sNotes = cursRaw.getString(cursRaw.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
      }
    }
      
    // The cursor is not needed after the loop, so it is closed before the final item is added.
    cursRaw.close();
        
    // The loop adds an item only when the next id starts, so the last item is added here. It stays
    // null when the query returned no rows.
    if(oItem != null)
      lstRet.add(oItem);
    
    return lstRet;
  }
  
  /**
   * Hard-deletes one raw contact by its raw id and clears its hash. withExpectedCount(1) makes the
   * batch fail with OperationApplicationException, rethrown as ContactsManagerException, when no
   * row or more than one row matches; the hash then stays. The selection uses only the raw id, not
   * the app tag.
   */
  public synchronized void delete(String sId) throws ContactsManagerException
  {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    String  sSelectionClause = ContactsContract.RawContacts._ID + "=?";
    String [] asArgs = {sId};
    
    ops.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI))
        .withSelection(sSelectionClause, asArgs)
        .withExpectedCount(1)
        .build());
    
    try
    {
      m_oContext.getContentResolver()
      .applyBatch(ContactsContract.AUTHORITY, ops);
   
      // Runs only after the batch succeeds, so a failed delete keeps tracking the contact.
      m_oDb.clearHash(sId);
    }
    catch (RemoteException e)
    {
      throw new ContactsManagerException(e.getMessage());
    }
    catch (OperationApplicationException e)
    {
      throw new ContactsManagerException(e.getMessage());
    }
  }
  
  /**
   * Rewrites one existing contact in a single batch. The surrogate key and the name row are
   * updated in place. Every other field group is deleted by kind and type and inserted again only
   * when non-null, so setting a field to null removes it. Example: an item whose only phone is
   * mobile deletes the home, work, fax, mobile and other phone rows and inserts just the mobile
   * one.
   */
  public synchronized void update(ContactItem oItem) throws ContactsManagerException
  { 
    // read is scoped to this app's non-deleted rows, so ids of other apps' contacts or of
    // soft-deleted ones are refused before any write.
    if(read(oItem.sId, false).size()<1)
      throw new ContactsManagerException("Invalid ID for update");
    
    ArrayList<ContentProviderOperation> lstOps = new ArrayList<ContentProviderOperation>();
    
    // Data rows are selected by the raw contact that owns them. Each kind adds mimetype, and most
    // add data2 (the type column), to this clause.
    String sSelectionClause = ContactsContract.Data.RAW_CONTACT_ID + "=?";
    String []asArgs = {oItem.sId};
    
    // Update the surrogate key
    lstOps.add(ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI))
        .withValue(SURROGATE_KEY_COL, oItem.sSurrogateKey)
        .withSelection(ContactsContract.RawContacts._ID+"=?", asArgs)
        .withExpectedCount(1)
        .build());
    
    // Update Name
    lstOps.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
        .withValue(ContactsContract.Data.DATA2, oItem.sFirstName)
        .withValue(ContactsContract.Data.DATA3, oItem.sLastName)
        .withValue(ContactsContract.Data.DATA1, oItem.sDisplayName)
        .withValue(ContactsContract.Data.DATA4, oItem.sNameTitle)
        .withSelection(sSelectionClause + " and mimetype = ?", new String[] {oItem.sId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
        .build());
    
    // Update notes
    // May be null so delete first and then create later if needed
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ?", new String[] {oItem.sId, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})
        .build());
    // Each insert follows its delete in the batch, so the new row is not caught by the delete for
    // the same kind.
    if(oItem.sNotes != null)
    {
      // Inserts in this method reference the existing raw id directly, where insert
      // back-references a newly created row.
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.Data.DATA1, oItem.sNotes)
          .build());
    }
    
    // Update Address - Home
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE})
        .build());
    
    // Only postal rows typed home are deleted above, so addresses of other types on the contact
    // are left as they are.
    if(oItem.sHomeAddressStreet != null ||oItem.sHomeAddressCity != null ||
        oItem.sHomeAddressState != null || oItem.sHomeAddressPostalCode != null ||
        oItem.sHomeAddressCountry != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
              ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, 
              oItem.sHomeAddressStreet)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, 
              oItem.sHomeAddressCity)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, 
              oItem.sHomeAddressPostalCode)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, 
              oItem.sHomeAddressState)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, 
              oItem.sHomeAddressCountry)
          .build());
    }
    
    // Update Address - Work
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE})
        .build());
    
    if(oItem.sWorkAddressStreet != null ||oItem.sWorkAddressCity != null ||
        oItem.sWorkAddressState != null || oItem.sWorkAddressPostalCode != null ||
        oItem.sWorkAddressCountry != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
              ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, 
              oItem.sWorkAddressStreet)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, 
              oItem.sWorkAddressCity)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, 
              oItem.sWorkAddressPostalCode)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, 
              oItem.sWorkAddressState)
          .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, 
              oItem.sWorkAddressCountry)
          .build());
    }
    
    // Update email addresses
    
    // Home
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.Email.TYPE_HOME, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
        .build());
    
    if(oItem.sHomeEmail != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Email.DATA, oItem.sHomeEmail)
          .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
          .withValue(ContactsContract.Data.DATA3, "")
          .build());
    }
    
    // Work
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.Email.TYPE_WORK, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
        .build());
    
    if(oItem.sWorkEmail != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Email.DATA, oItem.sWorkEmail)
          .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
          .withValue(ContactsContract.Data.DATA3, "")
          .build());
    }
    
    // Other
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.Email.TYPE_OTHER, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
        .build());
    
    if(oItem.sOtherEmail != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Email.DATA, oItem.sOtherEmail)
          .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
          .withValue(ContactsContract.Data.DATA3, "")
          .build());
    }
    
    // Update Phone
    // Home
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.Phone.TYPE_HOME, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
        .build());
    
    if(oItem.sHomePhone != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, oItem.sHomePhone)
          .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
          .withValue(ContactsContract.Data.DATA3, "")
          .build());
    }
  
    // Work    
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.Phone.TYPE_WORK, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
        .build());
    
    if(oItem.sWorkPhone != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, oItem.sWorkPhone)
          .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
          .withValue(ContactsContract.Data.DATA3, "")
          .build());
    }
    
    // Fax
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
        .build());
    
    if(oItem.sWorkFax != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, oItem.sWorkFax)
          .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)
          .withValue(ContactsContract.Data.DATA3, "")
          .build());
    }
    
    // Mobile
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
        .build());
    
    if(oItem.sMobilePhone != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, oItem.sMobilePhone)
          .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
          .withValue(ContactsContract.Data.DATA3, "")
          .build());
    }
    
    // Other
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.Phone.TYPE_OTHER, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
        .build());
    
    if(oItem.sOtherPhone != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, oItem.sOtherPhone)
          .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)
          .withValue(ContactsContract.Data.DATA3, "")
          .build());
    }
    
    // Organization
    lstOps.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
        .withSelection(sSelectionClause + " and mimetype = ? and data2 = "
            + ContactsContract.CommonDataKinds.Organization.TYPE_WORK, 
            new String[] {oItem.sId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE})
        .build());
    
    // The delete above matches only organization rows of TYPE_WORK, the type that this method and
    // insert write.
    if(oItem.sCompany != null || oItem.sJobTitle != null)
    {
      lstOps.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
          .withValue(ContactsContract.Data.RAW_CONTACT_ID, oItem.sId)
          .withValue(ContactsContract.Data.MIMETYPE, 
              ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
          .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, oItem.sCompany)
          .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, oItem.sJobTitle)
          .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
          .build());
    }

    // The tracking hash is written only after the batch is applied, so if applyBatch throws, the
    // stored hash still matches the old values the contacts provider keeps.
    try
    {
      m_oContext.getContentResolver()
      .applyBatch(ContactsContract.AUTHORITY, lstOps);      
      
      // Hashes the item as passed in. generateHash ignores the display name, so an update that
      // changes only the display name stores the same hash as before.
      String sCurrentHash = oItem.generateHash(m_md);
      
      setHash(oItem.sId, oItem.sSurrogateKey, sCurrentHash);
    }
    catch (RemoteException e)
    {
      throw new ContactsManagerException(e.getMessage());
    }
    catch (OperationApplicationException e)
    {
      throw new ContactsManagerException(e.getMessage());
    }  
  }
  
  /**
   * A null listener is ignored, and listeners are not deduplicated.
   */
  public synchronized void registerListener(ContactsListener oListener)
  {
    if (oListener != null)
      m_lstListeners.add(oListener);
  }
  
  /**
   * Removes one occurrence of the listener. A listener that was never added is ignored.
   */
  public synchronized void unregisterListener(ContactsListener oListener)
  {
    if (oListener != null)
      m_lstListeners.remove(oListener);
  }
    
  /**
   * Only insert uses these values, for new raw contacts; existing contacts keep the account they
   * were created with.
   */
  public synchronized void setAccount(String sAccountType, String sAccountName)
  {
    m_sAccountType = sAccountType;
    m_sAccountName = sAccountName;
  }
  
  /**
   * Gates only onChange; detectChanges can still be called directly while this is off.
   */
  public synchronized void setListenerOn(boolean bFlag)
  {
    m_bListenerOn = bFlag;
  }
  
  public synchronized boolean isListenerOn()
  {
    return m_bListenerOn;
  }
  
  /**
   * Delegates to the tracking database, which takes the static lock itself.
   */
  protected void setHash(String sId, String sSurrogateKey, String sHash)
  {
    m_oDb.setHash(sId, sSurrogateKey, sHash);
  }
  
  /**
   * The tag value written into SYNC2 and matched by every query here. It is the fixed prefix
   * followed by the app id, so each app id sees only its own contacts.
   */
  protected String makeAppIdDBVal()
  {
    return "com.sybase.sup.application = " + m_sAppId;    
  }
  
  /**
   * Marks a request as coming from a sync adapter. For RawContacts deletes, this makes the
   * provider remove the rows instead of only flagging them DELETED.
   */
  protected static Uri addCallerIsSyncAdapterParameter(Uri uri) 
  {
    return uri.buildUpon().appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
  }
  
  /**
   * Purges this app's rows that are already flagged DELETED. Any failure is printed and swallowed
   * so that construction continues. Tracking rows for purged contacts are not touched here; the
   * next detectChanges run that has listeners reports them as deleted.
   */
  protected synchronized void deleteSoftDeletedRows()
  {
    ArrayList<ContentProviderOperation> lstOps = new ArrayList<ContentProviderOperation>();
    
    lstOps.add(ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(ContactsContract.RawContacts.CONTENT_URI))
        .withSelection(ContactsContract.RawContacts.SYNC2+" = ? and DELETED = '1'", new String[] {makeAppIdDBVal()})
        .withYieldAllowed(true)
        .build());
    
    try
    {
      m_oContext.getContentResolver()
      .applyBatch(ContactsContract.AUTHORITY, lstOps);
    } 
    catch (Exception e)
    {
      // If there is an error here all that occurs is that the softdeleted rows
      // were not cleared.
      System.err.println("Error in deleteSoftDeletedRows: " + e.toString());
    }
  }
}
