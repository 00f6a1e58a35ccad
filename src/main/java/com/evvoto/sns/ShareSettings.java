/*
 * Carries the app name used as the chooser title; updateAppName changes it in place and returns
 * the same object for chaining.
 */
package com.evvoto.sns;

/**
 * What the share library needs to know of the app that shares.
 */
public class ShareSettings {
    private String appName;

    public ShareSettings(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public ShareSettings updateAppName(String appName) {
        this.appName = appName;
        return this;
    }
}
