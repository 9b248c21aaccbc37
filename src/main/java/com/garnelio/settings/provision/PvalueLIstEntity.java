/*
 * Holds the version and the ordered list of key/value entries from one provisioning file's config
 * section. The list is created on the first addPvalue, so getPvalue returns null until a value is
 * added or set, and callers check for that.
 */
package com.garnelio.settings.provision;

import java.util.ArrayList;
import java.util.List;

public class PvalueLIstEntity {
	private String mVersion;
	private List<PvalueEntity> mPvalueList;

	public void addPvalue(PvalueEntity pvalue) {
		if (mPvalueList == null) {
			mPvalueList = new ArrayList<PvalueEntity>();
		}
		mPvalueList.add(pvalue);
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	public List<PvalueEntity> getPvalue() {
		return mPvalueList;
	}

	public void setPvalue(List<PvalueEntity> pvalue) {
		this.mPvalueList = pvalue;
	}

	@Override
	public String toString() {
		return "PvalueLIstEntity [mVersion=" + mVersion + ", mPvalueList="
				+ mPvalueList + "]";
	}
	
}
