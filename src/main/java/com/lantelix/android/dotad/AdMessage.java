/*
 * Holds one ad entry as parsed from the configuration, with an optional nested AppInfo that
 * describes an app the ad points at. The thumbnail URL comes from the config, while the thumbnail
 * file is filled in later from the download cache.
 */
package com.lantelix.android.dotad;

public class AdMessage {


    private AppInfo app;
    private String title;
    private String thumbnailFile;
    private String gaEventName;
    private String msgUrl;
    private String thumbnailUrl;
    private int campaignId;
    private int width;
    public void setId(int id) {
        // ignored
    }
    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }
    
    public String getGaEventName() {
        return gaEventName;
    }
    public String getThumbnailFile() {
        return thumbnailFile;
    }
    
    public void setGaEventName(String gaEventName) {
        this.gaEventName = gaEventName;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public String getMsgUrl() {
        return msgUrl;
    }
    /**
     * Holds a name relative to the client's cache directory, not a full path; it stays null until
     * a thumbnail has been downloaded for this message's URL.
     */
    public void setThumbnailFile(String fileName) {
        this.thumbnailFile = fileName;
        
    }
    public void setApp(AppInfo app) {
        this.app = app;
    }
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
    public void setTitle(String title) {
        this.title=title;
    }
    
    public String getTitle() {
        return title;
    }
    public int getCampaignId() {
        return campaignId;
    }
    public AppInfo getApp() {
        return app;
    }
    public void setMsgUrl(String msgUrl) {
        this.msgUrl = msgUrl;
    }
    /**
     * During parsing this can be replaced by the app's tnDescUrl when the app's package is the
     * running app's own.
     */
    public void setThumbnailUrl(String tnUrl) {
        this.thumbnailUrl = tnUrl;
        
    }
    public int getWidth() {
        return width;
    }
    
    /**
     * Identifies an app by package and class name; its tnDescUrl becomes the thumbnail URL when
     * that package is the running app's own.
     */
    public static class AppInfo {

        private String className;
        private String tnDescUrl;
        private String packageName;
        public String getClassName() {
            return className;
        }
        public void setClassName(String className) {
            this.className = className;
        }
        public String getPackageName() {
            return packageName;
        }
        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
        public String getTnDescUrl() {
            return tnDescUrl;
        }
        public void setTnDescUrl(String tnDescUrl) {
            this.tnDescUrl = tnDescUrl;
        }
        
        
    }
}
