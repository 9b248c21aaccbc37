/*
 * Reads and writes up to ten GDS account slots kept in NVRAM through NvramJNI, each slot addressed
 * by one row of GDS_NVRAM keys. Reads fetch every key of the row and build a GDSEntity from the
 * name, user ID and password columns. Removal blanks those three keys and update overwrites them,
 * and both then call nvramCommit.
 */
package com.garnelio.gds;

import android.content.Context;

import com.garnelio.connect.NvramJNI;

import java.util.ArrayList;
import java.util.List;

public class GDSService {
	/**
	 * Must equal the row count of GDS_NVRAM, since slot IDs are checked against it before the
	 * table is indexed.
	 */
	private static final int MAX_GDS_COUNT = 10;
	// Per GDS slot: enable, IP, name, user ID, password
	public static final String[][] GDS_NVRAM = {
			{ "32000", "32001", "32002", "32003", "32004" },
			{ "32005", "32006", "32007", "32008", "32009" },
			{ "32010", "32011", "32012", "32013", "32014" },
			{ "32015", "32016", "32017", "32018", "32019" },
			{ "32020", "32021", "32022", "32023", "32024" },
			{ "32025", "32026", "32027", "32028", "32029" },
			{ "32030", "32031", "32032", "32033", "32034" },
			{ "32035", "32036", "32037", "32038", "32039" },
			{ "32040", "32041", "32042", "32043", "32044" },
			{ "32045", "32046", "32047", "32048", "32049" } };

	/**
	 * getAccount returns null only for out-of-range IDs, so the list holds one entity for each
	 * slot 0 to 9, including slots whose fields are empty.
	 */
	public List<GDSEntity> getAccounts(){
		List<GDSEntity> accounts = new ArrayList<GDSEntity>();
		for (int i = 0; i < MAX_GDS_COUNT; i++) {
			GDSEntity entity = getAccountByAccountID(i);
			if (entity != null) {
				accounts.add(entity);
			}
		}
		return accounts;
	}
	
	public GDSEntity getAccountByAccountID(int accountID) {
		return getAccount(accountID);
	}
	
	public GDSEntity getAccount(int accountID) {
		if (accountID >= MAX_GDS_COUNT || accountID < 0) {
			return null;
		}
		String[] gdsNames = GDS_NVRAM[accountID];
		Object[] result = new Object[gdsNames.length];
		for (int indexGDSNames = 0; indexGDSNames < gdsNames.length; indexGDSNames++) {
			String value = NvramJNI.nvramGet(gdsNames[indexGDSNames]);
			// Missing keys become empty strings, so the entity built below never gets null for
			// name, user ID or password.
			if (value == null) {
				value = "";
			}
			result[indexGDSNames] = value;
		}
		return setAccountValue(result, accountID);
	}

	/**
	 * Only columns 2 to 4 go into the entity; account type and account index keep their defaults,
	 * null and 0.
	 */
	private GDSEntity setAccountValue(Object[] result, int accountID) {
		GDSEntity entity = new GDSEntity();
		String gdsName = (String) result[2];
		String userid = (String) result[3];
		String gdsPwd = (String) result[4];
		entity.setGDSName(gdsName);
		entity.setGDSPassword(gdsPwd);
		entity.setGDSUserID(userid);
		entity.setGDSIndex(accountID);
		return entity;
	}
	
	public void removeAccount(Context context, int accountID) {
		if (accountID < 0 || accountID >= MAX_GDS_COUNT) {
			return;
		}
		String[] gdsNames = GDS_NVRAM[accountID];
		NvramJNI.nvramSet(gdsNames[2], "");
		NvramJNI.nvramSet(gdsNames[3], "");
		NvramJNI.nvramSet(gdsNames[4], "");
		NvramJNI.nvramCommit();
	}
	
	public void updateAccount(int accountID,GDSEntity account) {
		if (accountID < 0 || accountID >= MAX_GDS_COUNT) {
			return;
		}
		String[] gdsNames = GDS_NVRAM[accountID];
		NvramJNI.nvramSet(gdsNames[2], account.getGDSName());
		NvramJNI.nvramSet(gdsNames[3], account.getGDSUserID());
		NvramJNI.nvramSet(gdsNames[4], account.getGDSPassword());
		NvramJNI.nvramCommit();
	}
	
	
}
