/*
 * Turns one LDAP search result entry into a phone contact, using attribute names configured in
 * LDAPManager to collect name and number values and to pick a single display name and display
 * number. loadSearchResultEntry fills the fields from the entry, while toMap and loadMap carry the
 * name, number and mail lists and the DN through a plain map under the same four keys.
 */
package com.garnelio.ldap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garnelio.common.BaseEntity;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LDAPContact extends BaseEntity<LDAPContact> {
	private static final long serialVersionUID = 1L;
	private String mShowName;
	private String mShowNumber;
	private String mContactDN;

	@SuppressWarnings("unused")
	private List<String> mContactName;
	@SuppressWarnings("unused")
	private List<String> mContactNumber;
	@SuppressWarnings("unused")
	private List<String> mContactMail;
	
	/**
	 * Maps attribute name to value, filled by loadSearchResultEntry; a value is null when the
	 * entry lacks that attribute.
	 */
	private Map<String,String> mNames;
	private Map<String,String> mPhoneNumbers;
	
	private static final String CONTACT_DN = "dn";
	private static final String CONTACT_NAME = "name";
	private static final String CONTATC_NUMBER = "number";
	private static final String CONTACT_MAIL = "mail";

	@Override
	public LDAPContact loadCursor(Cursor cursor) {
		return null;
	}

	@Override
	public void loadMap(Map<String, Object> map) {
		mContactName = (List<String>) map.get(CONTACT_NAME);
		mContactNumber = (List<String>) map.get(CONTATC_NUMBER);
		mContactMail = (List<String>) map.get(CONTACT_MAIL);
		mContactDN = (String) map.get(CONTACT_DN);
	}

	public LDAPContact() {
	}

	public LDAPContact(SearchResultEntry entity,Context context,String matchString) {
		this.loadSearchResultEntry(entity,context,matchString);
	}

	@Override
	public ContentValues toContentValues() {
		return null;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(CONTACT_NAME, this.mContactName);
		map.put(CONTATC_NUMBER, this.mContactNumber);
		map.put(CONTACT_MAIL, this.mContactMail);
		map.put(CONTACT_DN, this.mContactDN);
		return map;
	}

	/**
	 * Returns early with all fields unset when no number attribute is configured. Attribute
	 * settings are space-separated lists, and the name attributes fall back from the name setting
	 * to the display-name setting to the number setting.
	 */
	public void loadSearchResultEntry(SearchResultEntry entity,Context context,String matchString) {
		Map<String, String> contactInfo = new HashMap<String, String>();
		LDAPManager mLdapManager = LDAPManager.instance(context);

		
		if (mLdapManager.getNumberAttr() == null || mLdapManager.getNumberAttr().trim().equals("")) {
			return;
		}
		String displayName = mLdapManager.getNameAttr();
		if(displayName == null || displayName.trim().equals("")){
			displayName = mLdapManager.getDisplayName();
			if(displayName == null || displayName.trim().equals("")){
				displayName = mLdapManager.getNumberAttr();
			}
		}
		String[] names = displayName.split(" ");
		this.mContactName = new ArrayList<String>();
		mNames = new HashMap<String, String>();
		for (String name : names) {
			// Null values are kept here, unlike numbers below, so mContactName can hold null
			// entries.
			String value = entity.getAttributeValue(name);
			this.mContactName.add(value);
			contactInfo.put(name, value);
			mNames.put(name, value);
		}

		String[] numbers = mLdapManager.getNumberAttr().split(" ");
		this.mContactNumber = new ArrayList<String>();
		mPhoneNumbers = new HashMap<String, String>();
		for (String number : numbers) {
			String value = entity.getAttributeValue(number);
			contactInfo.put(number, value);
			mPhoneNumbers.put(number, value);
			// Later matches overwrite earlier ones, so the last number containing matchString
			// wins; with matchString "" every non-null value matches and the last one is shown.
			// matchString must not be null, because String.contains throws on null.
			if(value != null && value.contains(matchString)){
				this.mShowNumber = value;
			}
			if (value != null) {
				this.mContactNumber.add(value);
			}
		}
		
		// Without any match, the first non-null number is shown.
		if(this.mShowNumber == null && this.mContactNumber.size() > 0){
			this.mShowNumber = this.mContactNumber.get(0);
		}
		
		this.mShowName = "";
		// Each token has % stripped before lookup, so "%cn%" looks up "cn" in contactInfo, which
		// holds both name and number attributes. Each found value is followed by a space, so
		// mShowName keeps a trailing space.
		String[] displays = mLdapManager.getDisplayName().split(" ");
		for(int i=0;i<displays.length;i++){
			displays[i] = displays[i].replace("%", "");
			String showname = contactInfo.get(displays[i]);
			if(showname != null){
				this.mShowName = mShowName + showname+" ";
			}
		}
		// If no display attribute had a value, the number is shown instead, and this is null when
		// the entry has no numbers.
		if(this.mShowName.trim().equals("")){
			this.mShowName = this.mShowNumber;
		}
		this.mContactDN = entity.getDN();
	}

	public String getContactName() {
		return mShowName;
	}

	public String getContactNumber() {
		return this.mShowNumber;
	}

	public Map<String, String> getNames() {
		return mNames;
	}

	public Map<String, String> getPhoneNumbers() {
		return mPhoneNumbers;
	}

	public String getContactDN() {
		return mContactDN;
	}

	public void setContactDN(String mContactDN) {
		this.mContactDN = mContactDN;
	}


	@Override
	public String toString() {
		return "LDAPContact [mContactName=" + mContactName
				+ ", mContactNumber=" + mContactNumber + ", mContactMail="
				+ mContactMail + ", mShowName=" + mShowName+", mShowNumber="+mShowNumber+", mContactDN="+mContactDN+"]";
	}
	
	
	

}
