/*
 * Root object for the voip accounts XML. XStream maps the voipData element to this class, its
 * version attribute to version, and the voipAccounts element to the account list. toString writes
 * the version, then each account's own summary preceded by a space; a null list writes only the
 * version.
 */
package com.garnelio.voip.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

/**
 * Root of the voip accounts document: a version and the list of accounts.
 */


@XStreamAlias("voipData")
public class VoipData{
	@XStreamAsAttribute()
    @XStreamAlias("version")
	private String version;

	@XStreamAlias("voipAccounts")
    private List<VoipAccount> voipAccountList;

	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}	
	public List<VoipAccount> getVoipAccountList() {
		return voipAccountList;
	}

	public void setVoipAccountList(List<VoipAccount> voipAccountList) {
		this.voipAccountList = voipAccountList;
	}	
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("vertion:" + version);
		if (voipAccountList != null){
			for (VoipAccount key : voipAccountList) {
				sb.append(" " + key.toString());
			}
		}
		return sb.toString();
	}
}
