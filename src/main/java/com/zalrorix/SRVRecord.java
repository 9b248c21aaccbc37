/*
 * Wraps one dnsjava SRV answer built by Record.from; target, weight, priority and port are read
 * from the wrapped record on each call.
 */
package com.zalrorix;

public class SRVRecord extends Record {

	private final org.xbill.DNS.SRVRecord mRecord;

	SRVRecord(org.xbill.DNS.SRVRecord record) {
		mRecord = record;
	}

	/**
	 * The absolute name, with its trailing dot.
	 */
	public String getTarget() {
		return mRecord.getTarget().toString();
	}

	public int getWeight() {
		return mRecord.getWeight();
	}

	public int getPriority() {
		return mRecord.getPriority();
	}

	public int getPort() {
		return mRecord.getPort();
	}
}
