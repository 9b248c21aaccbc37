package com.zalrorix;

/**
 * A DNS answer. NAPTR and SRV answers come as their own subclasses.
 */
public class Record {

	static Record from(org.xbill.DNS.Record record) {
		if (record instanceof org.xbill.DNS.NAPTRRecord) {
			return new NAPTRRecord((org.xbill.DNS.NAPTRRecord) record);
		}
		if (record instanceof org.xbill.DNS.SRVRecord) {
			return new SRVRecord((org.xbill.DNS.SRVRecord) record);
		}
		return new Record();
	}
}
