/*
 * Holds the app's setting for whether the SDK may read its app list; the setting starts as false.
 */
package com.fl.saas.ydsdk.manager;

/**
 * settings that the app hands the SDK
 */
public class YdConfig {

    private static final YdConfig sInstance = new YdConfig();
    private boolean disableAppListAccess;

    public static YdConfig getInstance() {
        return sInstance;
    }

    public boolean hasDisableAppListAccess() {
        return disableAppListAccess;
    }

    public void setDisableAppListAccess(boolean disableAppListAccess) {
        this.disableAppListAccess = disableAppListAccess;
    }
}
