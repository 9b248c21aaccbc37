/*
 * Plain mutable holder for update details: version code and name, a download URL, a Google Play
 * URL and a description, each set and read through accessors.
 */
package com.garnelio.upgrade;

public class UpdateInfo {
    private int    mVersionCode;
    private String mVersionName;
    private String mUpdateUrl;
    private String mGoogleplayUrl;
    private String mDescription;
    public int getVersionCode() {
        return mVersionCode;
    }
    public void setVersionCode(int versionCode) {
        this.mVersionCode = versionCode;
    }
    public String getVersionName() {
        return mVersionName;
    }
    /**
     * Trims surrounding whitespace and stores an empty string for null, so after any call the
     * getter never returns null; before the first call it returns null.
     */
    public void setVersionName(String version) {
        if(null != version) {
            this.mVersionName = version.trim();
        }else {
            this.mVersionName = "";
        }
       
    }
    public String getUpdateUrl() {
        return mUpdateUrl;
    }
    /**
     * Unlike the version name, this URL, the Google Play URL and the description are stored
     * exactly as given, null included.
     */
    public void setUpdateUrl(String updateUrl) {
        this.mUpdateUrl = updateUrl;
    }
	public String getGoogleplayUrl() {
		return mGoogleplayUrl;
	}
	public void setGoogleplayUrl(String googleplayUrl) {
		this.mGoogleplayUrl = googleplayUrl;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}
    
}
