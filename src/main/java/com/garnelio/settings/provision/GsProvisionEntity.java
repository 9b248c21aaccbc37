/*
 * Plain holder for one provisioning record: a version string, a MAC string and a PvalueLIstEntity
 * config, each set and read through its own getter and setter with no checks.
 */
package com.garnelio.settings.provision;

public class GsProvisionEntity {

    private String mVersion;
    private String mMac;
    private PvalueLIstEntity mConfig;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String mMac) {
        this.mMac = mMac;
    }

    public PvalueLIstEntity getConfig() {
        return mConfig;
    }

    public void setConfig(PvalueLIstEntity mConfig) {
        this.mConfig = mConfig;
    }

    /**
     * The config is printed through its own toString, and any unset field prints as null.
     */
    @Override
    public String toString() {
        return "GsProvisionEntity [mVersion=" + mVersion + ", mMac=" + mMac
                + ", mConfig=" + mConfig + "]";
    }

}
