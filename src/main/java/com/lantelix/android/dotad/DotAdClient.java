/*
 * Keeps a set of rotating ads in sync with a JSON configuration at a URL. A background Refresher
 * thread fetches the config with ETag validation, downloads each thumbnail into a private
 * directory, persists a thumbnail cache in shared preferences and swaps the new config in under
 * the lock. A state field (STOP, REFRESHING, PAUSING, READY) is changed only under the lock and
 * decides which thread may run; start(url) begins it, stop() pauses it and resume() continues it.
 * A Handler created on the constructing thread runs the refresh and rotation timers and delivers
 * listener callbacks.
 */
package com.lantelix.android.dotad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lantelix.android.dotad.AdMessage.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DotAdClient {

    /**
     * Callbacks run on the Handler's thread. onReady fires after the first successful refresh
     * following start, or at once when set while READY; onListChanged fires when a refresh changes
     * the message count; onRotate fires on each rotation tick.
     */
    public interface DotAdListener {

        void onListChanged();

        void onReady();

        void onRotate();

    }
    
    /**
     * The preference value is "<configUrl>,<etag>", which ties the saved ETag to the URL it came
     * from.
     */
    private static final String DOTAD_ETAG_METADATA = "dotad_etag_metadata";
    
    /**
     * Appended to filePrefix so each thumbnail downloaded by this instance gets a new file name.
     */
    private AtomicInteger fileSeq = new AtomicInteger();
    /**
     * File names to delete later. markForRemoval fills it and saveThumbnailCache writes it out and
     * clears it, all on the Refresher thread.
     */
    private HashSet<String> pendingRemoval = new HashSet<String>();
    private static final String DOTAD_THUMBNAIL_CACHE = "dotAd_thumbnailCache";
    private static final String DOTAD_REMOVE_FILES = "dotAd_removeFiles";
    private static final String DOTAD_START_COUNT = "dotad_start_count";
    private static final int DEFAULT_TIMEOUT=10000;
    private DotAdListener listener;
    static final String TAG = "DotAdClient";
    /**
     * Held while changing state, refresher, config, readyNotified and listener.
     */
    private Object lock = new Object();
    /**
     * While this is REFRESHING, refresher is non-null. Every path that sets REFRESHING also
     * ensures a thread exists, and the thread clears the field only under the lock after leaving
     * REFRESHING or after setting READY.
     */
    private int state;
    private String configUrl;
    private String baseUrl;
    private URI configUri;
    private Refresher refresher;
    /**
     * Bound to the looper of the thread that constructs the client; timers and callbacks run
     * there.
     */
    private Handler handler = new Handler();
    private Random random = new Random();
    /**
     * Seconds to wait after a failed refresh; the Refresher raises anything below 10 to 10.
     */
    private int retryDelaySec = 15;
    private String origin;
    private File cacheDir;
    private DefaultHttpClient httpClient;
    private AdConfig config;
    private SharedPreferences prefs;
    /**
     * Wall-clock time before which the first rotation after setListener must not fire; 0 means no
     * pending delay.
     */
    long nextRotateTime;
    /**
     * Differs for each construction: the third construction gives "3_", and its files are named
     * 3_0, 3_1 and so on, so they do not clash with files from earlier runs still awaiting
     * removal.
     */
    private String filePrefix;
    /**
     * Set once onReady has been posted, so later refreshes do not repeat it; start() clears it.
     */
    private boolean readyNotified;
    
    private Context context;
    
    /**
     * Counts constructions in preferences to derive filePrefix. The new count is committed before
     * any thumbnail file is written.
     */
    public DotAdClient(Context context) {
        this.context = context;
        cacheDir = context.getDir("dotAd",Context.MODE_PRIVATE);
        
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        HttpConnectionParams.setConnectionTimeout(httpParams,DEFAULT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_TIMEOUT);
        
        
        httpClient = new DefaultHttpClient(httpParams);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int start = prefs.getInt(DOTAD_START_COUNT,0)+1;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(DOTAD_START_COUNT,start);
        edit.commit();
        filePrefix = start+"_";
        
        state = STOP;
        readyNotified = false;
        
        
    }
    
    /**
     * Only queues the file: saveThumbnailCache persists the name and the next loadThumbnailCache
     * deletes it, so the file stays on disk until the following refresh. Clearing fileName keeps
     * the entry from pointing at a file that is due for deletion.
     */
    private void markForRemoval(ThumbnailEntry entry) {
        String fileName = entry.fileName;
        if (fileName==null)
            return;
        pendingRemoval.add(fileName);
        entry.fileName=null;
    }

    /**
     * Writes each entry as url:etag:fileName joined by ',', with null fields left empty. An entry
     * with URL "/a.png", no ETag and file "3_0" becomes "/a.png::3_0", which loadThumbnailCache
     * reads back with a null ETag.
     */
    private void saveThumbnailCache(HashMap<String, ThumbnailEntry> values) {
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for(ThumbnailEntry e : values.values()) {
            if (first) {
                first=false;
            } else {
                buf.append(',');
            }
            buf.append(e.url).append(':');
            if(e.etag!=null)
                buf.append(e.etag);
            buf.append(':');
            if (e.fileName!=null)
                buf.append(e.fileName);
        }
        String thumbnailCache = buf.toString();
        buf.setLength(0);
        first = true;
        for(String fn : pendingRemoval) {
            if (first) {
                first=false;
            } else {
                buf.append(',');
            }
            buf.append(fn);
        }
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DOTAD_THUMBNAIL_CACHE, thumbnailCache);
        // With nothing pending, the removal key is left as it is; in the refresh flow,
        // loadThumbnailCache has already removed it by this point.
        if (buf.length()>0) {
            editor.putString(DOTAD_REMOVE_FILES, buf.toString());
        }
        editor.commit();
        // Cleared only after the commit, so queued names are persisted before they are forgotten
        // in memory.
        pendingRemoval.clear();
    }
    

    /**
     * Missing "msgs", "id", "tnUrl", "w" or "msgUrl", or a missing "pkg", "className" or
     * "tnDescUrl" inside "app", throws JSONException. "refresh" and "change" default to 0, which
     * turns that timer off.
     */
    private AdConfig parseConfig(String json) throws JSONException {
        JSONObject jobj = new JSONObject(json);
        AdConfig config = new AdConfig();
        config.setRefreshInterval(jobj.optInt("refresh", 0)); // sec
        config.setChangeInterval(jobj.optInt("change", 0)); // sec
        config.setHoldInterval(jobj.optInt("hold", 0));
        config.setPreload(jobj.optBoolean("preload"));
        config.setListUrl(jobj.optString("listUrl", null));
        
        JSONArray msgs = jobj.getJSONArray("msgs");
        int length = msgs.length();
        AdMessage[] adMessages = new AdMessage[length];
        for (int i=0;i<length;i++) {
            JSONObject msgObj = msgs.getJSONObject(i);
            AdMessage msg = new AdMessage();
            msg.setId(msgObj.getInt("id"));
            msg.setTitle(msgObj.optString("title"));
            msg.setThumbnailUrl(msgObj.getString("tnUrl"));
            msg.setWidth(msgObj.getInt("w"));
            msg.setMsgUrl(msgObj.getString("msgUrl"));
            msg.setCampaignId(msgObj.optInt("cId"));
            msg.setGaEventName(msgObj.optString("gaEventName"));
            
            JSONObject appDesc = msgObj.optJSONObject("app");
            if (appDesc!=null) {
                AppInfo app = new AppInfo();
                app.setPackageName(appDesc.getString("pkg"));
                app.setClassName(appDesc.getString("className"));
                app.setTnDescUrl(appDesc.getString("tnDescUrl"));
                msg.setApp(app);
                
                // When the ad points at this very app, its thumbnail URL is swapped for tnDescUrl.
                if(context.getPackageName().equals(app.getPackageName())) {
                    msg.setThumbnailUrl(app.getTnDescUrl());
                }
            }
            adMessages[i]=msg;
        }
        config.setMessages(adMessages);
        return config;
    }
    
    

    
    /**
     * Fetches one thumbnail conditionally and updates the entry in place. A 200 stores a new file,
     * a 304 keeps the entry as it is, and any other status marks it failed. Every error is logged
     * and swallowed, so one bad thumbnail does not abort the refresh.
     */
    private void downloadThumbnail(ThumbnailEntry entry) {
        String thumbnailUrl;
        if (entry.url.charAt(0)=='/') {
            thumbnailUrl = origin+entry.url;
        } else if(entry.url.startsWith("http")) {
            thumbnailUrl = entry.url;
        } else {
            thumbnailUrl = baseUrl + entry.url;
        }
        
        HttpGet httpGet = new HttpGet(thumbnailUrl);
        HttpEntity httpEntity = null;
        try {
            String etag = entry.etag;
            // the ETag is only valid while its cached file still exists
            if (etag!=null && (entry.fileName==null || !new File(cacheDir,entry.fileName).isFile()))
                etag=null;
            if (etag!=null)
                httpGet.addHeader("If-None-Match",etag);
            HttpResponse response = httpClient.execute(httpGet);

            httpEntity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                InputStream contentStream = httpEntity.getContent();
                // Each download writes a new file instead of overwriting the old one, which the
                // current config may still point at.
                File output = new File(cacheDir,filePrefix+fileSeq.getAndIncrement());
                FileOutputStream to = new FileOutputStream(output);
                try {
                    byte[] buf = new byte[2048];
                    int n;
                    while((n=contentStream.read(buf))>0) {
                        to.write(buf,0,n);
                    }
                } finally {
                    to.close();
                }
                // The old file is queued only after the new one is fully written; a failed write
                // throws first and leaves the entry on its previous file.
                markForRemoval(entry);
                Header header = response.getFirstHeader("ETag");
                // The new file name is recorded with the ETag, or without one if none was sent.
                entry.etag = header!=null ? header.getValue() : null;
                entry.fileName=output.getName();
            } else if(statusCode == HttpStatus.SC_NOT_MODIFIED) {
                // do nothing
            } else {
                // A failed entry is dropped by applyThumbnails. Exceptions thrown by execute do
                // not set this flag, so such an entry keeps its previous file and ETag.
                entry.failed = true;
                throw new IOException("Unexpected status code: "+statusCode+","+statusLine.getReasonPhrase());
            }
        } catch(Exception e) {
            Log.e(TAG, "Get thumbnail fail, url:"+entry.url, e);
        } finally {
            try {
                if (httpEntity!=null) {
                    // Consumes any remaining body so the connection is released before the shared
                    // client sends the next request.
                    httpEntity.consumeContent();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        
    }
    
    
    /**
     * Deletes the files queued by the last save before reading the cache, then rebuilds the map
     * keyed by URL. An entry is split at its last two ':' and kept only with exactly three parts, so
     * "/a.png:e1:3_0" and "http://h/a.png:e1:3_0" are restored, but "/a.png::" splits into one
     * part and is skipped. An entry with a ',' in a field, or a ':' in its etag or file name, is
     * not read back for its URL. An empty etag is restored as none.
     */
    private HashMap<String, ThumbnailEntry> loadThumbnailCache() {
        
        String removeFiles = prefs.getString(DOTAD_REMOVE_FILES, null);
        if (removeFiles!=null) {
            for(String fn: removeFiles.split(",")) {
                File f = new File(cacheDir,fn);
                f.delete();
            }
        }
        // The key is removed even when some deletes failed, so those files are not tried again.
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(DOTAD_REMOVE_FILES);
        edit.commit();
        
        HashMap<String, ThumbnailEntry> map = new HashMap<String, ThumbnailEntry>();
        String cacheStr = prefs.getString(DOTAD_THUMBNAIL_CACHE, null);
        if (cacheStr!=null) {
            for(String ent : cacheStr.split(",")) {
                String[] parts = ent.split(":(?=[^:]*(:[^:]*)?$)");
                if (parts.length==3) {
                    ThumbnailEntry entry = new ThumbnailEntry();
                    entry.url=parts[0];
                    entry.etag=parts[1].length()>0 ? parts[1] : null;
                    entry.fileName=parts[2];
                    // A later entry with the same URL replaces an earlier one.
                    map.put(entry.url, entry);
                }
            }
        }
        return map;
    }
    
    /**
     * Sends the saved ETag only when it was stored for the same configUrl and the cached body file
     * still exists; a 304 reparses that cached body. Any other status, or a body that fails to
     * parse, throws to the Refresher, which retries.
     */
    private AdConfig fetchConfig() throws IOException, JSONException {
        HttpEntity httpEntity = null;
        try {
            HttpGet httpGet = new HttpGet(configUri);
            File metadata = new File(cacheDir,"metadata");
            String metadataEtagWithUrl = prefs.getString(DOTAD_ETAG_METADATA, null);
            String validETag = null;
            if (metadataEtagWithUrl!=null) {
                // pos>0 rejects a value with no comma or with an empty URL part.
                int pos = metadataEtagWithUrl.indexOf(',');
                if (pos>0) {
                    String url = metadataEtagWithUrl.substring(0,pos);
                    if (configUrl.equals(url) && metadata.isFile()) {
                        validETag=metadataEtagWithUrl.substring(pos+1);
                    }
                }
            }
            
            if (validETag!=null)
                httpGet.addHeader("If-None-Match",validETag);
            HttpResponse response = httpClient.execute(httpGet);
            httpEntity = response.getEntity();
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                AdConfig result;
                InputStream contentStream = httpEntity.getContent();
                FileWriter metadataOs = null;
                try {
                    StringWriter to = new StringWriter();
                    char[] buf = new char[1024];
                    Reader br = new BufferedReader(new InputStreamReader(contentStream, "UTF-8"));
                    int c;
                    while ((c = br.read(buf)) != -1) {
                        to.write(buf, 0, c);
                    }
                    String text = to.toString();
                    // Parsing happens before saving, so a body that fails to parse throws before
                    // the cache file or its ETag is written.
                    result = parseConfig(text);
                    metadataOs= new FileWriter(metadata);
                    metadataOs.write(text);
                } finally {
                    if(contentStream!=null)
                        contentStream.close();
                    if (metadataOs!=null) {
                        metadataOs.close();
                    }
                }
                
                // The ETag is saved only after the body has been written, so it refers to the body
                // now on disk.
                Header header = response.getFirstHeader("ETag");
                if (header!=null) {
                    String nextETag = header.getValue();
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(DOTAD_ETAG_METADATA, configUrl+","+nextETag);
                    edit.commit();
                } else {
                    Log.w(TAG, "ETag is not found in response header");
                }

                return result;
            } else if(statusCode == HttpStatus.SC_NOT_MODIFIED) {
                AdConfig result;
                FileReader metadataIs = null;
                try {
                    metadataIs = new FileReader(metadata);
                    StringWriter to = new StringWriter();
                    char[] buf = new char[1024];
                    Reader br = new BufferedReader(metadataIs);
                    int c;
                    while ((c = br.read(buf)) != -1) {
                        to.write(buf, 0, c);
                    }
                    String text = to.toString();
                    result = parseConfig(text);
                    result.setFromCache(true);
                } catch (Exception e) {
                    // unreadable cached metadata is dropped
                    metadata.delete();
                    // Rethrown so the Refresher retries. With the file gone, the next request
                    // carries no ETag and gets a full body.
                    throw e;
                } finally {
                    if (metadataIs!=null) {
                        metadataIs.close();
                    }
                }
                return result;
            } else {
                throw new IOException("Unexpected status code: "+statusCode+","+statusLine.getReasonPhrase());
            }

        } finally {
            try {
                if (httpEntity!=null) {
                    httpEntity.consumeContent();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }
    
    
    
    /**
     * STOP until start(); REFRESHING while a Refresher should fetch; PAUSING after stop()
     * interrupted a refresh; READY once a config has been applied.
     */
    static final int STOP=0;
    static final int REFRESHING=1;
    static final int PAUSING=2;
    static final int READY=3;
    
    /**
     * Posted on the Handler at each refresh interval. Only a READY client starts a new refresh, so
     * in STOP, PAUSING or REFRESHING it does nothing.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            synchronized (lock) {
                if (state!=READY)
                    return;
                
                state=REFRESHING;
                refresher=new Refresher();
                refresher.setDaemon(true);
                refresher.start();
            }
        }
    };
    
    
    
    /**
     * Retries until a config is applied or the state leaves REFRESHING, and clears refresher under
     * the lock on the way out.
     */
    class Refresher extends Thread {
        public Refresher() {
            super("DotAdRefresher");
        }

        public void run() {
            AdConfig refreshed;
            while(true) {
                synchronized (lock) {
                    // Exits when stop() has moved the state to PAUSING; resume() or start() then
                    // starts a new thread because refresher is null.
                    if ( state != REFRESHING) {
                        refresher = null;
                        return;
                    }
                }
                try {
                    refreshed = fetchConfig();
                    // Loading also deletes the files queued by the previous save.
                    HashMap<String, ThumbnailEntry> oldCache = loadThumbnailCache();
                    HashMap<String, ThumbnailEntry> nextCache = new HashMap<String, ThumbnailEntry>();
                    AdMessage[] messages = refreshed.getMessages();
                    for (int i=0;i<messages.length;i++) {
                        AdMessage mesg = messages[i];
                        // Entries are reused by thumbnail URL, so the stored ETag can produce a
                        // 304. Whatever is left in oldCache after the loop belongs to no current
                        // message.
                        ThumbnailEntry e = oldCache.remove(mesg.getThumbnailUrl());
                        if (e==null) {
                            e=new ThumbnailEntry();
                            e.url=mesg.getThumbnailUrl();
                        }
                        downloadThumbnail(e);
                        nextCache.put(e.url, e);
                    }
                    for(ThumbnailEntry e : oldCache.values()) {
                        // Their files are queued, not deleted, and are removed on the next
                        // refresh.
                        markForRemoval(e);
                    }
                    // Saved before the state check below, so a refresh cancelled by stop() still
                    // keeps its downloads on record.
                    saveThumbnailCache(nextCache);
                    
                    synchronized (lock) {
                        // stop() may have paused this refresh during the downloads; the new config
                        // is then dropped, and a later resume() fetches again.
                        if (state != REFRESHING) {
                            refresher = null;
                            return;
                        }
                        state = READY;
                        refresher = null;
                        // Filtered before it becomes visible through config.
                        refreshed.applyThumbnails(nextCache);
                        
                        AdConfig oldConfig = config;
                        config = refreshed;
                        // Cancels any pending refresh so that only one is scheduled; an interval
                        // of 0 leaves periodic refreshing off.
                        handler.removeCallbacks(refreshTask);
                       
                        if (refreshed.getRefreshInterval()>0) {
                            handler.postDelayed(refreshTask, refreshed.getRefreshInterval()*1000);
                        }
                        
                        // onReady goes out once per start(). If no listener is set yet,
                        // setListener posts it instead when it sees READY.
                        if (listener!=null && !readyNotified) {
                            readyNotified = true;
                            handler.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    if (listener!=null) {
                                        listener.onReady();
                                    }
                                }
                            });
                        }
                        
                        
                        // Compares active counts, so a list that changes content but keeps its
                        // length posts no onListChanged, and the first refresh after construction
                        // never posts it.
                        if (listener!=null && oldConfig!=null && (oldConfig.getMessageCount() != refreshed.getMessageCount())) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener!=null) {
                                        listener.onListChanged();
                                    }
                                }
                            });
                        }
                        
                        handler.removeCallbacks(tickTask);
                        // Rotation needs a change interval and at least two active messages.
                        if (refreshed.getChangeInterval()>0 && refreshed.getMessageCount()>1) {
                            handler.postDelayed(tickTask, refreshed.getChangeInterval()*1000);
                        }
                        
                        return;
                    }
                    
                } catch (Exception e) {
                    // With retryDelaySec at 15 the wait is 15 s. An interrupt from stop() ends the
                    // sleep early, and the loop then sees PAUSING and exits.
                    int sec = retryDelaySec;
                    if (sec<10)
                        sec=10;
                    Log.e(TAG, "Initialize dotAD client fail! retry after "+sec+" sec.", e);
                    try {
                        Thread.sleep(sec*1000);
                    } catch (InterruptedException ignore) {
                        // ignore
                    }
                }
            }
        }
        
        
    }
    
    
    /**
     * nextRotateTime, set by setListener, delays the first rotation once. With a change interval
     * of 8 s and a listener attached at T, the first onRotate happens no earlier than T+8000 ms.
     * Without a listener no rotation fires, but the timer keeps rescheduling itself.
     */
    private Runnable tickTask = new Runnable() {
        public void run() {
            if (listener!=null) {
                long nextRotate = nextRotateTime;
                long delay=0;
                if (nextRotate>0) {
                    long remaining = nextRotate-System.currentTimeMillis();
                    // Cleared on first use, so the delay applies to one tick only.
                    nextRotateTime=0;
                    if (remaining>0) {
                        delay=remaining;
                    }
                }
                if (delay>0) {
                    // Reposted for the remaining time without rotating; the tick after that
                    // rotates and returns to the regular schedule.
                    handler.postDelayed(tickTask, delay);
                    return;
                } else {
                    listener.onRotate();
                }
            }
            
            // Reads the current config, so a refresh that changes the interval or the count takes
            // effect from the next tick.
            if(config.getChangeInterval()>0  && config.getMessageCount()>1) {
                handler.postDelayed(tickTask, config.getChangeInterval()*1000);
            }
        }
    };
    
    public String getGaEventName(int position) {
        return config!=null ? config.getGaEventName( position) : null;
    }

    public String getMessageUrl(int position) {
        if (config==null)
            return null;
        String msgUrl = config.getMsgUrl(position);
        if (msgUrl==null)
            return null;
        if (msgUrl.charAt(0)=='/') {
            msgUrl= origin+msgUrl;
        } else if(msgUrl.indexOf(":")==-1) {
            msgUrl=baseUrl+msgUrl;
        }
        return msgUrl;
    }

    public String getTitle(int position) {
        return config!=null ? config.getTitle(position) : null;
    }

    /**
     * Returns an absolute path inside the private dotAd directory. It is null when there is no
     * config, when the position is out of range, or when no file is recorded for that position.
     */
    public String getThumbnailPath(int position) {
        String fn = config!=null ? config.getThumbnailFile(position) : null;
        return (fn!=null) ? cacheDir.getAbsolutePath()+"/"+fn : null;
    }

    public int getMessageCount() {
        return config!=null ? config.getMessageCount() : 0;
    }

    public AdMessage getMessage(int position) {
        return config!=null ? config.getMessage(position) : null;
    }

    /**
     * From PAUSING, the interrupted Refresher carries on if it has not exited yet, else a fresh
     * one is started, so two never run together. From READY, the rotation and refresh timers
     * restart from now. From STOP nothing happens, and start() is needed.
     */
    public void resume() {
        synchronized (lock) {
            if (state == PAUSING) {
                state = REFRESHING;
                if (refresher == null) {
                    refresher = new Refresher();
                    refresher.setDaemon(true);
                    refresher.start();
                }
            } else if(state == READY) {
                handler.removeCallbacks(tickTask);
                // Drops any delay from setListener, so the first tick comes a full change interval
                // from now.
                nextRotateTime=0;
                if (config.getChangeInterval()>0) {
                    handler.postDelayed(tickTask, config.getChangeInterval()*1000);
                }
                handler.removeCallbacks(refreshTask);
                if (config.getRefreshInterval()>0) {
                    handler.postDelayed(refreshTask, config.getRefreshInterval()*1000);
                }
            }
        }
    }

    /**
     * Cancels both timers in every state. A refresh in progress becomes PAUSING and its thread is
     * interrupted; a READY client stays READY and keeps its config for the getters.
     */
    public void stop() {
        synchronized (lock) {
            if (state == REFRESHING) {
                state = PAUSING;
                refresher.interrupt();
            }
            handler.removeCallbacks(tickTask);
            handler.removeCallbacks(refreshTask);
            nextRotateTime = 0;
        }

    }
    

    /**
     * Records the URL and its derived parts, then begins a refresh unless one is already running.
     * The parts are updated even then, so a running Refresher uses the new URL on its next fetch.
     */
    public void start(String url) {
        synchronized (lock) {
            configUrl = url;
            baseUrl = url.substring(0,url.lastIndexOf('/')+1);
            configUri = URI.create(url);
            origin = configUri.getScheme()+"://"+configUri.getAuthority();
            if (state==REFRESHING)
                return;
            
            // Clearing this makes onReady fire again after this start's first refresh, including a
            // restart from READY.
            readyNotified = false;
            state=REFRESHING;
            // A Refresher interrupted by stop() that has not exited yet carries on.
            if (refresher == null) {
                refresher = new Refresher();
                refresher.setDaemon(true);
                refresher.start();
            }
        }
    }

    /**
     * A null listener silences the callbacks that check the field. When the client is already
     * READY, onReady is posted now and the first rotation is pushed one full change interval out
     * through nextRotateTime. The posted onReady calls the listener passed here, even if it has
     * since been replaced.
     */
    public void setListener(final DotAdListener listener) {
        synchronized (lock) {
            this.listener=listener;
            if (listener==null)
                return;
            
            if (state==READY) {
                readyNotified = true;
                if (config.getChangeInterval()>0) {
                    nextRotateTime = System.currentTimeMillis()+config.getChangeInterval()*1000;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReady();
                    }
                });
            }
        }
    }



}
