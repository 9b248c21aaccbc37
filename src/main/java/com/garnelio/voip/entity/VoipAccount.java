/*
 * Holds the settings of one VoIP provider account as read from XML by XStream. The class alias
 * maps the voipAccount element onto this type, and each field alias maps a child element of the
 * same name onto a field. Values pass through unchanged: no getter or setter validates, parses or
 * copies anything, so strings such as transport, refresh and DNS settings stay raw text for
 * callers to interpret. The codec list is the only nested structure, and toString flattens the
 * account and its codecs into one log line.
 */
package com.garnelio.voip.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.List;

/**
 *  Voip 账户
 */

@XStreamAlias("voipAccount")
public class VoipAccount implements Serializable{
	
	/**
	 * Fixed at 1 so Java serialization keeps accepting streams written before compatible field
	 * changes; changing it makes earlier serialized accounts unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every alias in this class repeats its field name, so XML element names and Java field names
	 * currently match; renaming a field keeps parsing working only while its alias stays the same.
	 * An element absent from the XML leaves the field at its Java default: false for the flags,
	 * null for the strings and the list.
	 */
	@XStreamAlias("enabled")	
	private boolean enabled;
	
	//软电话服务提供商名称
	@XStreamAlias("providerName")
	private String providerName;
	
	//软电话服务提供商图标url地址
	@XStreamAlias("iconUrl")
	private String iconUrl;
	
	//域名 或IP地址
	@XStreamAlias("domain")	
	private String domain;
	
	//服务器地址 需要用户自己填写 
	@XStreamAlias("domainAskUser")
	private boolean domainAskUser;
	
	//代理服务器
	@XStreamAlias("outboundProxy")
	private String outboundProxy;
	
	//验证用户名称 需要用户自己填写 
	@XStreamAlias("authNameAskUser")
	private boolean authNameAskUser;	
	
	//语音留言 
	@XStreamAlias("voiceMail")
	private String voiceMail;
	
	
	//编解码列表
	@XStreamAlias("voipCodecList")
	private List<VoipCodec> voipCodecList;
	
	/**
	 * Kept as raw text like the other string settings below; nothing in this class restricts it to
	 * a set of values.
	 */
	@XStreamAlias("dtmfType")
	private String dtmfType;

	// 是否使用DNS，如果用IP就需要为false
	@XStreamAlias("useDns")
	private boolean useDns;
	
	// 允许全局发现IP地址内部NAT,Wi-Fi
	@XStreamAlias("globalIp")
	private boolean globalIp;
	
	// 允许全局发现IP地址对于手机网络3G +
	@XStreamAlias("globalIp3G")
	private boolean globalIp3G;
	
	// 允许ICE，Interactive Connectivity Establishment
	@XStreamAlias("useICE")
	private boolean useICE;
	
	// 允许ICE，Interactive Connectivity Establishment, 对于手机网络3G +
	@XStreamAlias("useICE3G")
	private boolean useICE3G;
	
	// 允许STUN,
	@XStreamAlias("useStun")
	private boolean useStun;
	
	// 允许STUN,, 对于手机网络3G +
	@XStreamAlias("useStun3G")
	private boolean useStun3G;
	
	// STUN服务器
	@XStreamAlias("stunServer")
	private String stunServer;
	

	// 是否只使用单一注册
	@XStreamAlias("singleRegister")
	private boolean singleRegister;
	
	//Renewal registration before a request expires
	@XStreamAlias("regRefresh")
	private String regRefresh;
	
	//Enable PRACK in this account, as some service provider may require Provisional Response Acknowledgement
	@XStreamAlias("enablePrack")
	private boolean enablePrack;
	
	//Some SIP services require one to enable RPort support by inserting "rport;" parameter in the Via header of outgoing requests,
	//so when this option is checked then those requests will contain "rport;" parameter in the Via header to enable RPort support
	@XStreamAlias("enableRPort")
	private boolean enableRPort;
	
	// UDP, TCP, TLS 
	@XStreamAlias("sipTransport")
	private String sipTransport;
	
	// when sip chooses tls method, if true then don't verify the secure chain
	@XStreamAlias("ignoreTlsCertVerify")
	private boolean ignoreTlsCertVerify; 
	
	@XStreamAlias("registerUrl")
	private String registerUrl;
	
	@XStreamAlias("moreInfo")
	private String moreInfo;

	@XStreamAlias("shortNote")
	private String shortNote;
	
	/**
	 * The four color fields are stored as plain text and are not part of toString.
	 */
	@XStreamAlias("defaultColor")
	private String defaultColor;
	
	@XStreamAlias("iconColor")
	private String iconColor;
	
	@XStreamAlias("navigationBarColor")
	private String navigationBarColor;
	
	@XStreamAlias("tabBarColor")
	private String tabBarColor;	
	
	@XStreamAlias("dnsMode")
	private String dnsMode;		// use for dns check
	
	/**
	 * Stored as a String rather than a boolean, so the XML text is kept verbatim and how it is
	 * read is left to callers.
	 */
	@XStreamAlias("unRegisterBeforeRegistration")
	private String unRegisterBeforeRegistration;		// un-register before re-register


	/**
	 * Boolean accessors use the is-prefix and the rest use get and set; each pair maps exactly one
	 * field, with no derived state.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
		
	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isDomainAskUser() {
		return domainAskUser;
	}

	public void setDomainAskUser(boolean domainAskUser) {
		this.domainAskUser = domainAskUser;
	}
		
	public String getOutboundProxy() {
		return outboundProxy;
	}

	public void setOutboundProxy(String outboundProxy) {
		this.outboundProxy = outboundProxy;
	}
	
	public boolean isAuthNameAskUser() {
		return authNameAskUser;
	}

	public void setAuthNameAskUser(boolean authNameAskUser) {
		this.authNameAskUser = authNameAskUser;
	}
	
	public String getVoiceMail() {
		return voiceMail;
	}

	public void setVoiceMail(String voiceMail) {
		this.voiceMail = voiceMail;
	}
	
	/**
	 * Returns the stored list itself, not a copy, so changes the caller makes show up in this
	 * account and in toString.
	 */
	public List<VoipCodec> getVoipCodecList() {
		return voipCodecList;
	}

	/**
	 * Keeps the caller's list by reference; null is accepted and makes toString leave out the
	 * codec section.
	 */
	public void setVoipCodecList(List<VoipCodec> voipCodecList) {
		this.voipCodecList = voipCodecList;
	}


	public String getDtmfType() {
		return dtmfType;
	}

	public void setDtmfType(String dtmfType) {
		this.dtmfType = dtmfType;
	}
	
	public boolean isUseDns() {
		return useDns;
	}
	
	public void setUseDns(boolean useDns) {
		this.useDns = useDns;
	}

	public boolean isGlobalIp() {
		return globalIp;
	}
	
	public void setGlobalIp(boolean globalIp) {
		this.globalIp = globalIp;
	}

	public boolean isGlobalIp3G() {
		return globalIp3G;
	}
	
	public void setGlobalIp3G(boolean globalIp3G) {
		this.globalIp3G = globalIp3G;
	}
	public boolean isUseICE() {
		return useICE;
	}
	public void setUseICE(boolean useICE) {
		this.useICE = useICE;
	}

	public boolean isUseICE3G() {
		return useICE3G;
	}
	public void setUseICE3G(boolean useICE3G) {
		this.useICE3G = useICE3G;
	}
	public boolean isUseStun() {
		return useStun;
	}
	public void setUseStun(boolean useStun) {
		this.useStun = useStun;
	}
	public boolean isUseStun3G() {
		return useStun3G;
	}
	public void setUseStun3G(boolean useStun3G) {
		this.useStun3G = useStun3G;
	}
	public String getStunServer() {
		return stunServer;
	}
	public void setStunServer(String stunServer) {
		this.stunServer = stunServer;
	}
	public boolean isSingleRegister() {
		return singleRegister;
	}
	public void setSingleRegister(boolean singleRegister) {
		this.singleRegister = singleRegister;
	}
	public String getRegRefresh() {
		return regRefresh;
	}
	public void setRegRefresh(String regRefresh) {
		this.regRefresh = regRefresh;
	}
	public boolean isEnablePrack() {
		return enablePrack;
	}
	public void setEnablePrack(boolean enablePrack) {
		this.enablePrack = enablePrack;
	}
	public boolean isEnableRPort() {
		return enableRPort;
	}
	public void setEnableRPort(boolean enableRPort) {
		this.enableRPort = enableRPort;
	}
	public String getSipTransport() {
		return sipTransport;
	}
	public void setSipTransport(String sipTransport) {
		this.sipTransport = sipTransport;
	}
	public boolean isIgnoreTlsCertVerify() {
		return ignoreTlsCertVerify;
	}
	public void setIgnoreTlsCertVerify(boolean ignoreTlsCertVerify) {
		this.ignoreTlsCertVerify = ignoreTlsCertVerify;
	}
	public String getRegisterUrl() {
		return registerUrl;
	}
	public void setRegisterUrl(String registerUrl) {
		this.registerUrl = registerUrl;
	}
	public String getMoreInfo() {
		return moreInfo;
	}
	public void setMoreInfo(String moreInfo) {
		this.moreInfo = moreInfo;
	}
	public String getShortNote() {
		return shortNote;
	}
	public void setShortNote(String shortNote) {
		this.shortNote = shortNote;
	}
	public String getDefaultColor() {
		return defaultColor;
	}
	public void setDefaultColor(String defaultColor) {
		this.defaultColor = defaultColor;
	}
	public String getIconColor() {
		return iconColor;
	}
	public void setIconColor(String iconColor) {
		this.iconColor = iconColor;
	}
	
	public String getNavigationBarColor() {
		return navigationBarColor;
	}

	public void setNavigationBarColor(String navigationBarColor) {
		this.navigationBarColor = navigationBarColor;
	}

	public String getTabBarColor() {
		return tabBarColor;
	}

	public void setTabBarColor(String tabBarColor) {
		this.tabBarColor = tabBarColor;
	}
	
	public String getDnsMode() {
		return dnsMode;
	}

	public void setDnsMode(String dnsMode) {
		this.dnsMode = dnsMode;
	}
	
	public String getUnRegisterBeforeRegistration() {
		return unRegisterBeforeRegistration;
	}

	public void setUnRegisterBeforeRegistration(String unRegisterBeforeRegistration) {
		this.unRegisterBeforeRegistration = unRegisterBeforeRegistration;
	}	

	/**
	 * Builds a single-line summary for logging. It writes the basic fields, then each codec's own
	 * toString back to back, then the network and SIP options ending with shortNote. The color
	 * fields, dnsMode and unRegisterBeforeRegistration are not printed.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Each segment is concatenated before it is appended, so a null string shows up as the
		// text null rather than failing.
		sb.append("enabled:" + enabled + "  providerName:" + providerName + "  iconUrl:" + iconUrl + "  domain:" + domain + "  domainAskUser:" + domainAskUser
				+"  outboundProxy:" + outboundProxy + "  authNameAskUser:" + authNameAskUser + "  voiceMail:" + voiceMail);
		// The codec section, label included, is written only when a list is set, so a null list is
		// skipped instead of printed. A null element inside the list would throw on
		// codec.toString().
		if (voipCodecList != null){
			sb.append("  voipCodecList:");
			for (VoipCodec codec : voipCodecList) {
				// Codecs are appended with no separator between them, so any visible boundary
				// comes from VoipCodec.toString alone.
				sb.append(codec.toString());
			}
		}
		// Follows straight after the last codec or the voiceMail value, with no leading space
		// before dtmfType.
		sb.append("dtmfType:"+ dtmfType + "  useDns:" + useDns + "  globalIp:"+ globalIp
				+ "globalIp3G:" + globalIp3G + "useICE:" + useICE + " useICE3G:" + useICE3G + "  useStun:" + useStun + " useStun3G:" + useStun3G + " stunServer:"
				+ stunServer + " singleRegister:" + singleRegister + " regRefresh:" + regRefresh 
				+ "  enablePrack:" + enablePrack + " enableRPort:" + enableRPort + " sipTransport:" + sipTransport + " ignoreTlsCertVerify:" + ignoreTlsCertVerify + "  registerUrl:" + registerUrl
				+ " moreInfo:" + moreInfo + "  shortNote:" + shortNote);
		return sb.toString();
	}
}
