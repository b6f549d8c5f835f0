/*
 * Holds one contact as a plain set of string fields, each with a setter and getter that store and
 * return the value unchanged. PimContactListImpl copies these fields to and from the contacts
 * manager's records, and its findByExample treats each field left null as "any value". Saving
 * fills in the local key, while the caller chooses the surrogate key, which is checked for
 * uniqueness only when a new contact is inserted.
 */
package com.sybase.sup.pim;

@SuppressWarnings("unused")
public class PimContact {
	/**
	 * Starts empty rather than null; save treats both null and empty as "not stored yet", inserts,
	 * and then writes the assigned id back here, so leave this empty for new contacts.
	 */
	protected String m_sLocalKey = "";
	/**
	 * Null by default, which skips the uniqueness check on insert and acts as a wildcard in
	 * findByExample, so several stored contacts may share a null surrogate key.
	 */
	protected String m_sSurrogateKey = null;
	/**
	 * All remaining fields default to null, so a freshly built PimContact used as a findByExample
	 * template matches every contact; set only the fields to filter on.
	 */
	protected String m_sNameTitle = null;
	protected String m_sFirstName = null;
	protected String m_sLastName = null;
	protected String m_sCompanyName = null;
	protected String m_sJobTitle = null;
	protected String m_sWorkEmail = null;
	protected String m_sHomeEmail = null;
	protected String m_sOtherEmail = null;
	protected String m_sWorkFax = null;
	protected String m_sWorkPhone = null;
	protected String m_sHomePhone = null;
	protected String m_sOtherPhone = null;
	protected String m_sMobilePhone = null;
	/**
	 * When converted, the address fields become the manager's street fields and the region fields
	 * become its state fields.
	 */
	protected String m_sWorkAddress = null;
	protected String m_sWorkCity = null;
	protected String m_sWorkRegion = null;
	protected String m_sWorkPostalCode = null;
	protected String m_sWorkCountry = null;
	protected String m_sHomeAddress = null;
	protected String m_sHomeCity = null;
	protected String m_sHomeRegion = null;
	protected String m_sHomePostalCode = null;
	protected String m_sHomeCountry = null;
	protected String m_sNotes = null;
	
	/**
	 * A non-empty key makes save update the stored contact with that id instead of inserting a new
	 * one.
	 */
	public void setLocalKey(String _localKey) {
		this.m_sLocalKey = _localKey;
	}
	public String getLocalKey() {
		return m_sLocalKey;
	}
	
	public void setSurrogateKey(String _surrogateKey) {
		this.m_sSurrogateKey = _surrogateKey;
	}
	public String getSurrogateKey() {
		return m_sSurrogateKey;
	}
	
	public void setNameTitle(String _nameTitle) {
		this.m_sNameTitle = _nameTitle;
	}
	public String getNameTitle() {
		return m_sNameTitle;
	}
	
	public void setFirstName(String _firstName) {
		this.m_sFirstName = _firstName;
	}
	public String getFirstName() {
		return m_sFirstName;
	}
	
	public void setLastName(String _lastName) {
		this.m_sLastName = _lastName;
	}
	public String getLastName() {
		return m_sLastName;
	}
	
	public void setCompanyName(String _companyName) {
		this.m_sCompanyName = _companyName;
	}
	public String getCompanyName() {
		return m_sCompanyName;
	}
	
	public void setJobTitle(String _jobTitle) {
		this.m_sJobTitle = _jobTitle;
	}
	public String getJobTitle() {
		return m_sJobTitle;
	}
	
	public void setWorkEmail(String _workEmail) {
		this.m_sWorkEmail = _workEmail;
	}
	public String getWorkEmail() {
		return m_sWorkEmail;
	}
	
	public void setHomeEmail(String _homeEmail) {
		this.m_sHomeEmail = _homeEmail;
	}
	public String getHomeEmail() {
		return m_sHomeEmail;
	}

	public void setOtherEmail(String _otherEmail) {
		this.m_sOtherEmail = _otherEmail;
	}
	public String getOtherEmail() {
		return m_sOtherEmail;
	}
	
	public void setWorkFax(String _workFax) {
		this.m_sWorkFax = _workFax;
	}
	public String getWorkFax() {
		return m_sWorkFax;
	}
	
	public void setWorkPhone(String _workPhone) {
		this.m_sWorkPhone = _workPhone;
	}
	public String getWorkPhone() {
		return m_sWorkPhone;
	}
	
	public void setHomePhone(String _homePhone) {
		this.m_sHomePhone = _homePhone;
	}
	public String getHomePhone() {
		return m_sHomePhone;
	}
	
	public void setOtherPhone(String _otherPhone) {
		this.m_sOtherPhone = _otherPhone;
	}
	public String getOtherPhone() {
		return m_sOtherPhone;
	}

	public void setMobilePhone(String _mobilePhone) {
		this.m_sMobilePhone = _mobilePhone;
	}
	public String getMobilePhone() {
		return m_sMobilePhone;
	}
	
	public void setWorkAddress(String _workAddress) {
		this.m_sWorkAddress = _workAddress;
	}
	public String getWorkAddress() {
		return m_sWorkAddress;
	}
	
	public void setWorkCity(String _workCity) {
		this.m_sWorkCity = _workCity;
	}
	public String getWorkCity() {
		return m_sWorkCity;
	}
	
	public void setWorkRegion(String _workRegion) {
		this.m_sWorkRegion = _workRegion;
	}
	public String getWorkRegion() {
		return m_sWorkRegion;
	}
	
	public void setWorkPostalCode(String _workPostalCode) {
		this.m_sWorkPostalCode = _workPostalCode;
	}
	public String getWorkPostalCode() {
		return m_sWorkPostalCode;
	}
	
	public void setWorkCountry(String _workCountry) {
		this.m_sWorkCountry = _workCountry;
	}
	public String getWorkCountry() {
		return m_sWorkCountry;
	}
	
	public void setHomeAddress(String _homeAddress) {
		this.m_sHomeAddress = _homeAddress;
	}
	public String getHomeAddress() {
		return m_sHomeAddress;
	}
	
	public void setHomeCity(String _homeCity) {
		this.m_sHomeCity = _homeCity;
	}
	public String getHomeCity() {
		return m_sHomeCity;
	}
	
	public void setHomeRegion(String _homeRegion) {
		this.m_sHomeRegion = _homeRegion;
	}
	public String getHomeRegion() {
		return m_sHomeRegion;
	}

	public void setHomePostalCode(String _homePostalCode) {
		this.m_sHomePostalCode = _homePostalCode;
	}
	public String getHomePostalCode() {
		return m_sHomePostalCode;
	}
	
	public void setHomeCountry(String _homeCountry) {
		this.m_sHomeCountry = _homeCountry;
	}
	public String getHomeCountry() {
		return m_sHomeCountry;
	}
	
	public void setNotes(String _notes) {
		this.m_sNotes = _notes;
	}
	public String getNotes() {
		return m_sNotes;
	}
	
 	/**
 	 * Returns this same instance unchanged.
 	 */
 	public PimContact finishInit() {
		return this;
	}
}
