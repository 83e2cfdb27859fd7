/*
 * Holds one parsed ad configuration: the full message list as received, and an active list built
 * by applyThumbnails that every position-based getter reads. Until applyThumbnails runs, the
 * active list is null, so the count is 0 and each getter returns null. The getters also return
 * null for a position at or past the end of the active list. The change and refresh intervals are
 * in seconds.
 */
package com.lantelix.android.dotad;

import java.util.ArrayList;
import java.util.HashMap;

public class AdConfig {
    /**
     * Messages in received order; applyThumbnails sets the thumbnail file on these same objects.
     */
    private AdMessage[] messages;
    private int changeInterval;
    private int refreshInterval;
    private AdMessage[] activeMessages;
    
    
    public int getChangeInterval() {
        return changeInterval;
    }
    
    /**
     * Rebuilds the active list from messages in order, dropping any message whose thumbnail URL
     * has no entry in nextCache or whose entry is marked failed. For messages [A, B, C], where A's
     * entry is fine, B's failed and C's is absent, the active list becomes [A], so position 0 is A
     * and the count is 1.
     */
    public void applyThumbnails(HashMap<String, ThumbnailEntry> nextCache) {
        if (messages==null) {
            activeMessages = null;
            return;
        }
        ArrayList<AdMessage> msgs = new ArrayList<AdMessage>();
        for (int i=0;i<messages.length;i++) {
            AdMessage mesg = messages[i];
            ThumbnailEntry entry = nextCache.get(mesg.getThumbnailUrl());
            if (entry==null || entry.failed)
                continue;

            // The cached file name may be null when no file has been downloaded for the entry yet.
            mesg.setThumbnailFile(entry.fileName);
            if (mesg.getWidth()!=0||true)
                msgs.add(mesg);
        }
        activeMessages = new AdMessage[msgs.size()];
        msgs.toArray(activeMessages);
    }
    
    public void setListUrl(String listUrl) {
        // ignored
    }
    public void setFromCache(boolean b) {
        // ignored
    }
    public void setMessages(AdMessage[] messages) {
        this.messages = messages;
    }
    
    
    
    public String getGaEventName(int position) {
        if (activeMessages==null)
            return null;
        if (position>=activeMessages.length)
            return null;
        return activeMessages[position].getGaEventName();
    }
    public AdMessage[] getMessages() {
        return messages;
    }
    public void setPreload(boolean preload) {
        // ignored
    }
    
    public AdMessage getMessage(int position) {
        if (activeMessages==null)
            return null;
        if (position>=activeMessages.length)
            return null;
        return activeMessages[position];
    }
    
    
    
    public int getRefreshInterval() {
        return refreshInterval;
    }
    public String getTitle(int position) {
        if (activeMessages==null)
            return null;
        if (position>=activeMessages.length)
            return null;
        return activeMessages[position].getTitle();
    }
    public int getMessageCount() {
        // Reads the field once, so the null check and the length use the same array even if
        // applyThumbnails replaces it meanwhile.
        AdMessage[] msgs = activeMessages;
        return msgs==null ? 0 : msgs.length;
    }
    public String getMsgUrl(int position) {
        if (activeMessages==null)
            return null;
        if (position>=activeMessages.length)
            return null;
        return activeMessages[position].getMsgUrl();
        
    }
    public String getThumbnailFile(int position) {
        if (activeMessages==null)
            return null;
        if (position>=activeMessages.length)
            return null;
        return activeMessages[position].getThumbnailFile();
    }
    public void setChangeInterval(int changeInterval) {
        this.changeInterval = changeInterval;
    }
    public void setHoldInterval(int holdInterval) {
        // ignored
    }
    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    
}
