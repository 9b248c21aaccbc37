/*
 * Declares a read-only name and value, as returned for header element parameters.
 */
package com.garnelio.settings.provision.digest;

public interface NameValuePair {

	String getName();

	String getValue();

}
