/*
 * Maps an LdapConfig XML element onto fields, and apply pushes each non-null field into the
 * LDAPManager settings. A missing element leaves the manager's current value as it is.
 */
package com.garnelio.settings.qrcodescan;

import android.content.Context;

import com.garnelio.ldap.LDAPManager;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("LdapConfig")
public class LDAPConfig extends BaseConfig {
	@XStreamAlias("version")
	@XStreamAsAttribute
	private String mVersion;
	
	@XStreamAlias("Name")
	private String name;

	@XStreamAlias("DisplayName")
	private String displayName;

	@XStreamAlias("Secret")
	private String secret;

	@XStreamAlias("Server")
	private String server;

	@XStreamAlias("Port")
	private String port;

	@XStreamAlias("Password")
	private String password;

	@XStreamAlias("Version")
	private String version;
	
	@XStreamAlias("FilterName")
	private String filterName;

	@XStreamAlias("FilterNum")
	private String filterNum;
	
	@XStreamAlias("NamePro")
	private String namePro;

	@XStreamAlias("NumPro")
	private String numPro;

	@XStreamAlias("Path")
	private String path;

	/**
	 * Reached through BaseConfig's indexed apply, which ignores the index; it always returns true,
	 * whatever was set.
	 */
	@Override
	public boolean apply(Context context) {
		LDAPManager ldapManager = LDAPManager.instance(context);
		if (server != null) {
			ldapManager.setLDAPHost(server);
		}

		// Port rules: "636" sets 636, "0" or "-5" is ignored, and text that is not an integer,
		// such as "abc", falls back to 389.
		if (port != null) {
			try {
				int p = Integer.parseInt(port);
				if (p > 0) {
					ldapManager.setLDAPPort(p);
				}
			} catch (Exception e) {
				ldapManager.setLDAPPort(389);
				e.printStackTrace();
			}
		}

		if (path != null) {
			ldapManager.setLDAPBaseDN(path);
		}

		if (password != null) {
			ldapManager.setLDAPPassword(password);
		}

		if (name != null) {
			ldapManager.setLDAPBindDN(name);
		}

		if (secret != null) {
			ldapManager.setSecurity(secret);
		}

		if (filterNum != null) {
			ldapManager.setNumberFilter(filterNum);
		}

		if (filterName != null) {
			ldapManager.setNameFilter(filterName);
		}

		if (namePro != null) {
			ldapManager.setNameAttr(namePro);
		}

		if (numPro != null) {
			ldapManager.setNumberAttr(numPro);
		}

		if (displayName != null) {
			ldapManager.setDisplayName(displayName);
		}
		
		return true;
	}
}
