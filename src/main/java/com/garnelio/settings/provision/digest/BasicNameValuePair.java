/*
 * Holds one fixed name and value, such as the header DigestAuthenticateUtil builds; toString joins
 * them as name: value.
 */
package com.garnelio.settings.provision.digest;

public class BasicNameValuePair implements NameValuePair {

	private final String mName;
	private final String mValue;

	public BasicNameValuePair(String name, String value) {
		mName = name;
		mValue = value;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return mName + ": " + mValue;
	}
}
