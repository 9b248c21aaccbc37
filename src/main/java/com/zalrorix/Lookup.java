package com.zalrorix;

import android.content.Context;

import org.xbill.DNS.TextParseException;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

/**
 * One DNS query for a name and record type, run by dnsjava. The resolver is the one the system
 * property dns.server names, else the device's (found through the Context).
 */
public class Lookup {

	private final org.xbill.DNS.Lookup mLookup;

	public Lookup(String name, int type, Context context) throws TextParseException {
		AndroidResolverConfigProvider.setContext(context);
		mLookup = new org.xbill.DNS.Lookup(name, type);
	}

	/**
	 * The answers, or null when the query failed (getResult then tells why).
	 */
	public Record[] run() {
		org.xbill.DNS.Record[] answers = mLookup.run();
		if (answers == null) {
			return null;
		}
		Record[] records = new Record[answers.length];
		for (int i = 0; i < answers.length; i++) {
			records[i] = Record.from(answers[i]);
		}
		return records;
	}

	/**
	 * 0 on success; dnsjava's Lookup codes otherwise.
	 */
	public int getResult() {
		return mLookup.getResult();
	}
}
