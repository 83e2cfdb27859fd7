/*
 * Describes one remote resource by name and url, with flags for unzipping and in-place swapping;
 * the client fills in localFile and etag.
 */
package app.pelvetor;

import java.io.File;

public class ResourceEntry {
    protected String name;
    protected String url;
    protected File localFile;
    protected String etag;
    protected boolean zipped;
    protected boolean inPlace;
    public ResourceEntry(String name,String url,boolean zipped,boolean inPlace){
        this.name=name;
        this.url=url;
        this.zipped=zipped;
        this.inPlace=inPlace;
    }
}
