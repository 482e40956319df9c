package com.welvotia.core.android;

import java.io.Serializable;

/**
 * What is tracked of an installed package: its version name and the uid its traffic is counted
 * under. Serializable, since the package map is persisted.
 */
public class VAPackageInfo implements Serializable {

    /**
     * Changing this value makes earlier serialized package maps fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * May be null when the package declares no version. getPackageVersion then reports "unknown".
     */
    private String versionName;
    private int uid;

    public VAPackageInfo(String versionName, int uid) {
        this.versionName = versionName;
        this.uid = uid;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
