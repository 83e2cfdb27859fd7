/*
 * Supplies an MjpegView with still images by fetching the same URL again and again through
 * NetworkApi on a PictureReader thread, pausing reconnectDelayMs between fetches. start and stop
 * share the volatile running flag, and stop only clears it. A null result or any exception from a
 * fetch is reported once through onStreamError while running is still set, and it ends the thread.
 */
package com.lantelix.android.lib.media;

import com.lantelix.android.roadcam.NetworkApi;

/**
 * 能夠拉出快照影像的類別
 */
public class SnapshotSource implements FrameSource {

    private String url;

    private MjpegView view;
    private volatile boolean running;

    /**
     * The field is static, so one interval applies to every instance; the pause follows each
     * delivered image.
     */
    private static int reconnectDelayMs = 1000; // Snapshot's reload inteval time

    public SnapshotSource(String url){
        this.url = url;
    }

    @Override
    public void start(MjpegView view) {
        // Prepare directly to start reading
        running = true;
        this.view = view;
        new PictureReader(url).start();
    }

    @Override
    public void stop() {
        if (running == true) {
            running = false;
        }
    }

    @Override
    public String getUrl() {
        return url;
    }



    public class PictureReader extends Thread {
        final String url;

        public PictureReader(String url) {
            super("PictureReadingThread");
            this.url = url;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    final byte[] pictureBytes = NetworkApi.get().
                            loadImageFromUrl(url);

                    if(pictureBytes == null) { // Error happened
                        throw new Exception("無畫面!");
                    }

                    // running is checked again because stop may have run during the fetch.
                    if (running){
                        view.onFrame(SnapshotSource.this, pictureBytes, 0, pictureBytes.length);
                    }

                    // stop does not interrupt this sleep, so the thread can run for up to one
                    // interval after stop before it sees running cleared.
                    Thread.sleep(reconnectDelayMs);
                } catch (Exception e) {
                    if (running) {
                        view.onStreamError(e);
                        running = false;
                    }
                    break;
                }
            }
        }
    }
}
