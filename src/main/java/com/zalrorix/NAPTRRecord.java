/*
 * Wraps one dnsjava NAPTR answer that Record.from builds; each getter reads through the wrapped
 * record, so values are as the DNS reply gave them.
 */
package com.zalrorix;

public class NAPTRRecord extends Record {

	private final org.xbill.DNS.NAPTRRecord mRecord;

	NAPTRRecord(org.xbill.DNS.NAPTRRecord record) {
		mRecord = record;
	}

	/**
	 * The absolute name, with its trailing dot.
	 */
	public String getReplacement() {
		return mRecord.getReplacement().toString();
	}

	public String getService() {
		return mRecord.getService();
	}

	public int getOrder() {
		return mRecord.getOrder();
	}

	public int getPreference() {
		return mRecord.getPreference();
	}
}
