/*
 * Declares a parsed header element: its name, value and parameters by index or name.
 */
package com.garnelio.settings.provision.digest;

public interface HeaderElement {
	String getName();

	String getValue();

	NameValuePair[] getParameters();

	NameValuePair getParameterByName(String name);

	NameValuePair getParameter(int index);

	int getParameterCount();
}
