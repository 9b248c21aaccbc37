package com.garnelio.voip.entity;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.List;

/**
 * The codec order of a template for one network type, e.g.
 * <voipCodec><type>wifi</type><codecList><string>0</string><string>8</string></codecList></voipCodec>.
 */

@XStreamAlias("voipCodec")
public class VoipCodec implements Serializable {

	private static final long serialVersionUID = 1L;

	// "wifi" or "mobile"
	@XStreamAlias("type")
	private String type;

	@XStreamAlias("codecList")
	private List<String> codecList;

	public String getType() {
		return type;
	}

	public List<String> getCodecList() {
		return codecList;
	}

	@Override
	public String toString() {
		return "type:" + type + "  codecList:" + codecList;
	}
}
