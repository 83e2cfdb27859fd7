package com.lantelix.android.dotad;

/**
 * A cached ad thumbnail: its url, the ETag it was served with, the cached file name and whether
 * its last download failed.
 */
class ThumbnailEntry {
    String url;
    String etag;
    String fileName;
    boolean failed;
}
