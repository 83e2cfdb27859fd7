/*
 * Holds the values read from the app configuration: the newest version string and a start message
 * with its own version, text and display count. Only getters are declared, so the fields are
 * filled directly, and any of them stays null or 0 when unset.
 */
package com.lantelix.android.roadcam.pojo;

/**
 * AppConfigData.json: the newest published app version and a message shown at start.
 */
public class AppConfigData {

    private String aOnVer;
    private AppMessage appMessage;

    public String getaOnVer() {
        return aOnVer;
    }

    public AppMessage getAppMessage() {
        return appMessage;
    }

    public static class AppMessage {

        private String version;
        private String message;
        private int displayTimes;

        public String getVersion() {
            return version;
        }

        public String getMessage() {
            return message;
        }

        public int getDisplayTimes() {
            return displayTimes;
        }
    }
}
