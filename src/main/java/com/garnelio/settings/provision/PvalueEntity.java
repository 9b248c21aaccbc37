package com.garnelio.settings.provision;

/**
 * One provisioned P-value: the nvram key (without its "P") and its value.
 */
public class PvalueEntity {
	private String mKey;
	private String mValue;

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		this.mKey = key;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}

	@Override
	public String toString() {
		return "PvalueEntity [mKey=" + mKey + ", mValue=" + mValue + "]";
	}
}
