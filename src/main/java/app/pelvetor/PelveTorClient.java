/*
 * Caches named remote resources in a private app directory: readers use copies in "formal", while
 * downloads land in "incomming" and are promoted later. updateEntries registers the entries,
 * matches formal copies to them, promotes downloaded copies whose pending ETags downloadAll saved
 * under "etag_pelveTor_new", and stores adopted ETags under "etag_pelveTor". startUpdate runs
 * downloadAll on a background thread, which sends conditional GETs, writes new bodies to the
 * incoming folder, swaps in-place entries at once and notifies the listener. The volatile updating
 * flag makes updateEntries refuse to run and startUpdate return early while a download is in
 * progress.
 */
package app.pelvetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class PelveTorClient {
    /**
     * Root "pelveTor" directory that holds the "formal" and "incomming" subfolders.
     */
    private File resDir;
    private SharedPreferences prefs;
    /**
     * Set by startUpdate and cleared by the update thread; volatile so the caller's thread sees
     * that clear.
     */
    private volatile boolean updating;
    /**
     * Keyed by resource name, so of two entries with the same name only the later one passed to
     * updateEntries is kept.
     */
    private Hashtable<String,ResourceEntry> entries=new Hashtable<String,ResourceEntry>();
    /**
     * Invoked from the download thread, not the thread that called startUpdate.
     */
    public UpdateListener listener;
    public PelveTorClient(Context context){
        prefs= PreferenceManager.getDefaultSharedPreferences(context);
        // checkAppVersion reads prefs and may delete the directory, so it must come after prefs is
        // set and before the getDir call, which recreates the directory.
        checkAppVersion(context);
        resDir=context.getDir("pelveTor", Context.MODE_PRIVATE);
        updating=false;
    }
    private void checkAppVersion(Context context){
        PackageInfo pi=null;
        try {
            pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }catch(Exception ex){
            Log.e("PelveTorClient","",ex);
        }
        if(pi != null) {
            // The default of 0 differs from any nonzero version code, so a first run also clears
            // the cache.
            int lastVerCode=prefs.getInt("pelveTorVerCode", 0);
            if(lastVerCode != pi.versionCode){
                // The constructor has not yet set resDir when it calls this method, so it is
                // fetched here.
                resDir=context.getDir("pelveTor",Context.MODE_PRIVATE);
                // Clears the cache root and every copy under it; the ETag strings go with it, and
                // the new version code is stored so this runs once per version change.
                deleteRecursive(resDir);
                SharedPreferences.Editor editor=prefs.edit();
                editor.remove("etag_pelveTor");
                editor.remove("etag_pelveTor_new");
                editor.remove("pelveTorUrl");
                editor.putInt("pelveTorVerCode", pi.versionCode);
                editor.commit();
            }
        }
    }
    /**
     * Depth-first delete that also accepts a plain file; only the result of deleting the given
     * file is returned, and failures on children are ignored.
     */
    private boolean deleteRecursive(File file){
        if (file.isDirectory()){
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f.isDirectory()) {
                    deleteRecursive(f);
                } else {
                    f.delete();
                }
            }
        }
        return file.delete();
    }
    /**
     * Copies in 2048-byte chunks; read or write errors propagate as IOException, errors while
     * closing are ignored, and true is returned whenever nothing was thrown.
     */
    private boolean copyFile(File in,File out)
    throws IOException{
        FileInputStream fis  = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            byte[] buf = new byte[2048];
            int i = 0;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch(IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                }
                catch(IOException e) {
                }
            }
        }
        return true;
    }
    /**
     * Runs on the update thread and fetches each entry in turn; a failure is logged and the loop
     * moves on. Only updateEntries creates the incoming folder, so if it has not run, every write
     * fails and is logged.
     */
    private void downloadAll(){
        File incommingDir=new File(resDir,"incomming");
        StringBuilder sb=new StringBuilder();
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        // One client serves every request so connections can be reused; it is shut down after the
        // loop.
        DefaultHttpClient client=new DefaultHttpClient(httpParams);
        for(ResourceEntry entry:entries.values()) {
            HttpGet httpGet = new HttpGet(entry.url);
            HttpEntity entity=null;
            try {
                // etag is set only by updateEntries, together with a formal copy, so a 304 answer
                // means that copy is current.
                if (entry.etag != null) {
                    httpGet.addHeader("If-None-Match", entry.etag);
                }
                HttpResponse response = client.execute(httpGet);
                entity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                // A 200 writes a new body, a 304 changes nothing, and any other status is thrown
                // and logged below.
                if (statusCode == HttpStatus.SC_OK) {
                    InputStream contentStream = entity.getContent();
                    File localFile = new File(incommingDir, entry.name);
                    FileOutputStream fos = new FileOutputStream(localFile);
                    try {
                        byte[] buffer = new byte[2048];
                        int i = 0;
                        while ((i = contentStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, i);
                        }
                    } finally {
                        fos.close();
                    }
                    // Only 200 responses add a line; entries answered with 304 keep their ETag in
                    // "etag_pelveTor" instead.
                    Header eTagHdr = response.getFirstHeader("ETag");
                    if (eTagHdr != null) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        // Keys join name and url with no separator. For example, name "img", url
                        // "u1" and ETag "e1" give "imgu1\ne1"; neither a url nor an ETag holds a line
                        // break.
                        sb.append(entry.name).append(entry.url).append('\n').append(eTagHdr.getValue());
                    }
                    // In-place entries are swapped into "formal" now. The incoming copy stays
                    // behind until updateEntries deletes it and adopts the pending ETag; a copy that
                    // fails to extract is deleted now, so its ETag is never adopted.
                    if (entry.inPlace) {
                        // The new copy is built as name_tmp next to the formal copy, so the old
                        // one is removed only once the new one is complete.
                        File parentDir = new File(resDir, "formal");
                        File newLocalFile = new File(parentDir, entry.name + "_tmp");
                        File tmpLocalFile = localFile;
                        File formalLocalFile = new File(parentDir, entry.name);
                        if (entry.zipped) {
                            try {
                                unzip(tmpLocalFile, newLocalFile);
                                if (entry.localFile != null) {
                                    deleteRecursive(entry.localFile);
                                }
                                newLocalFile.renameTo(formalLocalFile);
                                entry.localFile = formalLocalFile;
                            } catch (Exception ex) {
                                // Only the partial temp directory and the incoming copy are removed;
                                // the current formal copy is untouched.
                                deleteRecursive(newLocalFile);
                                tmpLocalFile.delete();
                                Log.e("PelveTorClient", "unZip error, filename:" + tmpLocalFile, ex);
                            }
                        } else {
                            copyFile(tmpLocalFile, newLocalFile);
                            if (entry.localFile != null) {
                                deleteRecursive(entry.localFile);
                            }
                            newLocalFile.renameTo(formalLocalFile);
                            entry.localFile = formalLocalFile;
                        }
                    }
                    // Reached for every 200 response, including one whose in-place extraction
                    // failed.
                    if(listener != null){
                        listener.resUpdateComplete(entry.name);
                    }
                } else if (statusCode != HttpStatus.SC_NOT_MODIFIED) {
                    throw new IOException("Unexpected status code: " + statusCode + "," + response.getStatusLine().getReasonPhrase() + ", " + entry.url);
                }
            } catch (Exception ex) {
                Log.e("PelveTorClient", "Get resource fail, url:" + entry.url, ex);
            } finally {
                try {
                    if (entity != null) {
                        // Consuming the rest of the body releases the connection so the same
                        // client can send the next request.
                        entity.consumeContent();
                    }
                } catch (Exception ex) {
                }
            }
        }
        client.getConnectionManager().shutdown();
        SharedPreferences.Editor editor=prefs.edit();
        // Replaces the whole pending string with the ETags from this run; updateEntries reads it
        // on its next call.
        editor.putString("etag_pelveTor_new",sb.toString());
        editor.commit();
    }

    /**
     * Extracts every entry of zipFile under location and creates location if needed; it is static
     * and touches no client state. An IOException stops extraction and leaves whatever was already
     * written.
     */
    public static void unzip(File zipFile, File location) throws IOException {
        int size;
        int BUFFER_SIZE = 4096;

        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), 8192));
        try {
            ZipEntry ze = null;
            byte[] buffer = new byte[BUFFER_SIZE];
            location.mkdirs();
            // The trailing separator keeps a sibling that shares the prefix from passing: with
            // location "/d/img_tmp", "/d/img_tmp2/a" does not start with "/d/img_tmp/".
            String locationPath = location.getCanonicalPath() + File.separator;
            while ((ze = zin.getNextEntry()) != null) {
                 String path = ze.getName();
                // skip entries that would resolve outside the target directory
                if (!new File(location, path).getCanonicalPath().startsWith(locationPath)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    File unzipFile = new File(location,path);
                    unzipFile.mkdirs();
                } else {
                    FileOutputStream fout = null;
                    try {
                        File unzipFile=new File(location,path);
                        // Archives often list no entries for the folders of their files.
                        unzipFile.getParentFile().mkdirs();
                        fout = new FileOutputStream(unzipFile);
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each file gets only its own bytes.
                        while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            fout.write(buffer, 0, size);
                        }
                    }finally {
                        if(fout != null){
                            fout.close();
                        }
                    }
                }
            }
        }finally {
            zin.close();
        }
    }
    /**
     * Returns null when getLocalPath gives no path or the file cannot be opened; the caller owns
     * the returned stream and must close it.
     */
    public InputStream openStream(String name){
        InputStream stream=null;
        try {
            String path=getLocalPath(name);
            if(path != null) {
                stream = new FileInputStream(path);
            }
        }catch(Exception ex){
            Log.e("PelveTorClient", "Create FileInputStream Error", ex);
        }
        return stream;
    }
    public void startUpdate(){
        if(updating){
            return;
        }
        updating=true;
        Thread t = new Thread(updateTask, "PelveTorClient");
        // Daemon, so the download thread does not keep the process from exiting.
        t.setDaemon(true);
        t.start();
    }
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            downloadAll();
            // Cleared only after downloadAll returns, which lets updateEntries run again.
            updating=false;
        }
    };

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the entry set and brings the files on disk and the stored ETags into line with it;
     * returns false, changing nothing, while a download runs.
     */
    public boolean updateEntries(ResourceEntry[] resources){
        if(updating){
            return false;
        }
        entries.clear();
        if(resources != null){
            for(ResourceEntry er:resources){
                entries.put(er.name, er);
            }
        }
        File tmpLocalFile=null;
        File newLocalFile=null;
        File formalLocalFile=null;
        HashMap<String,String> oldEtagHash=new HashMap<String,String>();

        // stored as line separated pairs: name+url, etag
        String oldEtag=prefs.getString("etag_pelveTor",null);
        if(oldEtag != null && oldEtag.length() > 0){
            // Limit -1 keeps an empty trailing ETag. For example, "imgu1\ne1\ndocu2\ne2" yields
            // keys imgu1 and docu2 mapped to e1 and e2.
            String[] tokens=oldEtag.split("\n", -1);
            for(int i=0;i<tokens.length;i+=2){
                oldEtagHash.put(tokens[i],tokens[i+1]);
            }
        }
        File formalDir=new File(resDir,"formal");
        if(!formalDir.exists()){
            formalDir.mkdir();
        }

        // A top-level formal item is kept only if its name matches an entry and its kind fits: a
        // directory for zipped entries, a regular file otherwise; anything else is deleted.
        File[] formalRootFiles=formalDir.listFiles();
        if(formalRootFiles != null) {
            for (int i=0;i<formalRootFiles.length;i++) {
                tmpLocalFile = formalRootFiles[i];
                ResourceEntry res = entries.get(tmpLocalFile.getName());
                boolean delFlag = true;
                if (res != null) {
                    if (res.zipped) {
                        if (tmpLocalFile.isDirectory()) {
                            res.localFile = tmpLocalFile;
                            // The key is name plus url, so a changed url finds no ETag and the
                            // next download fetches the resource in full.
                            res.etag = oldEtagHash.get(res.name + res.url);
                            delFlag = false;
                        }
                    } else if (tmpLocalFile.isFile()) {
                        res.localFile = tmpLocalFile;
                        res.etag = oldEtagHash.get(res.name + res.url);
                        delFlag = false;
                    }
                }
                if (delFlag) {
                    deleteRecursive(tmpLocalFile);
                }
            }
        }

        // Pending ETags that downloadAll saved, one for each 200 response that carried an ETag.
        oldEtag=prefs.getString("etag_pelveTor_new",null);
        oldEtagHash.clear();
        if(oldEtag != null && oldEtag.length() > 0){
            String[] tokens=oldEtag.split("\n", -1);
            for(int i=0;i<tokens.length;i+=2){
                oldEtagHash.put(tokens[i],tokens[i+1]);
            }
        }

        File incommingDir=new File(resDir,"incomming");
        if(!incommingDir.exists()){
            incommingDir.mkdir();
        }
        // An incoming file is promoted only if it names a registered entry that has a pending ETag
        // for the same name and url; otherwise it is deleted.
        File[] incommingFiles=incommingDir.listFiles();
        if(incommingFiles != null) {
            for (int i=0;i<incommingFiles.length;i++) {
                tmpLocalFile=incommingFiles[i];
                ResourceEntry res=entries.get(tmpLocalFile.getName());
                String eTag=null;
                if(res != null){
                     eTag=oldEtagHash.get(res.name + res.url);
                }
                if (res != null && eTag != null) {
                    newLocalFile=new File(formalDir, res.name + "_tmp");
                    formalLocalFile=new File(formalDir, res.name);
                    if (res.inPlace) {
                        // For in-place entries the formal copy was already swapped during the
                        // download, so this only adopts the ETag and records the formal path.
                        tmpLocalFile.delete();
                        res.localFile = formalLocalFile;
                        res.etag = eTag;
                    } else {
                        if (!res.zipped) {
                            // Moved to name_tmp first, so the old formal copy is deleted only once
                            // the new one sits in the same folder, and then renamed into place.
                            tmpLocalFile.renameTo(newLocalFile);
                            if (res.localFile != null) {
                                deleteRecursive(res.localFile);
                            }
                            newLocalFile.renameTo(formalLocalFile);
                            res.localFile = formalLocalFile;
                            res.etag = eTag;
                        } else {
                            try {
                                unzip(tmpLocalFile, newLocalFile);
                                if (res.localFile != null) {
                                    deleteRecursive(res.localFile);
                                }
                                newLocalFile.renameTo(formalLocalFile);
                                res.localFile = formalLocalFile;
                                res.etag = eTag;
                            } catch (Exception ex) {
                                // Only the partial temp directory is removed; the old formal copy
                                // and its ETag stay, and the finally block deletes the incoming
                                // archive either way.
                                deleteRecursive(newLocalFile);
                                Log.e("PelveTorClient", "unZip error, filename:" + tmpLocalFile, ex);
                            } finally {
                                tmpLocalFile.delete();
                            }
                        }
                    }
                } else {
                    tmpLocalFile.delete();
                }
            }
        }

        SharedPreferences.Editor editor=prefs.edit();
        StringBuilder sb=new StringBuilder();
        // Rebuilt from the current entries only, so ETags of removed entries or changed urls are
        // dropped.
        for(ResourceEntry entry:entries.values()){
            if(entry.etag != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(entry.name).append(entry.url).append('\n').append(entry.etag);
            }
        }

        editor.putString("etag_pelveTor",sb.toString());
        editor.commit();
        return true;
    }
    /**
     * Yields a path only for a non-zipped entry whose formal copy is an existing regular file;
     * zipped resources are directories and always give null.
     */
    public String getLocalPath(String name){
        String path=null;
        ResourceEntry res=entries.get(name);
        if(res != null && res.localFile != null && !res.zipped && res.localFile.isFile()){
            path=res.localFile.getAbsolutePath();
        }
        return path;
    }
    public interface UpdateListener{
        public void resUpdateComplete(String name);
    }
}
