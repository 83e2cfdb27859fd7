/*
 * Turns an HTTP(S) MJPEG response body into single JPEG frames for an MjpegView. open performs a
 * blocking GET with an OkHttp client and wraps the body, and start launches an MjpegReader thread
 * that loops over readFrame and hands each frame to the view's onFrame. readFrame uses mark and
 * reset on the buffered stream to find the JPEG start marker and read the part header, looks for a
 * Content-Length value, falls back to scanning for the end marker, and then reads the frame bytes
 * into the shared buffer. The volatile running flag, shared by the caller of start and stop and
 * the reader thread, decides whether frames are delivered and which side closes the stream.
 */
package com.lantelix.android.lib.media;

import android.annotation.SuppressLint;
import android.util.Log;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 將MJPEG串流轉換為JPEG影格Buffer的類別
 */
public class MjpegStream extends DataInputStream implements FrameSource {

    private static final String TAG = MjpegStream.class.getSimpleName();

    /**
     * These are the JPEG start-of-image and end-of-image markers, and readFrame searches the byte
     * stream for them to delimit a frame.
     */
    private final byte[] jpegStart = { (byte) 0xFF, (byte) 0xD8 };
    private final byte[] jpegEnd = { (byte) 0xFF, (byte) 0xD9 };
    /**
     * The header name is compared byte for byte, so the match is case-sensitive.
     */
    private final byte[] contentLengthBytes = "Content-Length".getBytes();

    /**
     * A single buffer is reused for every part header and frame, so its contents are only valid
     * until readFrame runs again; its length also caps how many bytes findMarker scans.
     */
    private final byte[] buffer;
    private MjpegView view;

    /**
     * It is written by start and stop on the caller's thread and read by the reader thread.
     */
    private volatile boolean running;
    private String url;

    /**
     * Returns the first X509TrustManager of the platform's default TrustManagerFactory,
     * initialised with a null KeyStore so that the system's default trust store is used. A
     * KeyStoreException is rethrown as KeyManagementException, so callers only see the declared
     * exceptions.
     */
    private static X509TrustManager createTrustManager() throws KeyManagementException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        try {
            factory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new NoSuchAlgorithmException("No X509TrustManager available");
    }

    /**
     * For a non-2xx status the response is closed before the IOException carrying the status code
     * is thrown. On success the returned stream owns the response body, and it is closed either by
     * its reader thread or by stop.
     */
    static public MjpegStream open(String url) throws IOException,
            KeyManagementException, NoSuchAlgorithmException {
        OkHttpClient httpClient = createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Response resp = httpClient.newCall(builder.build()).execute();
        if (!resp.isSuccessful()) { // Error response!
            resp.close();
            throw new IOException("HTTP fail, status code:" + resp.code());
        }
        return new MjpegStream(url, resp.body().byteStream());
    }

    @SuppressLint("TrulyRandom")
    private static SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // The TLS context uses the default trust manager and a fresh SecureRandom;
        // createHttpClient pairs this factory with a second trust manager taken from the same
        // source.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { createTrustManager() },
                new SecureRandom());

        return context.getSocketFactory();
    }

    /**
     * Each call builds a new client that keeps up to 10 idle connections for 5 minutes, with a 10
     * s connect timeout and a 5 minute read timeout. A stream that sends nothing for 5 minutes
     * therefore fails its read, which ends the reader thread.
     */
    private static OkHttpClient createHttpClient() throws KeyManagementException, NoSuchAlgorithmException {
        ConnectionPool connectionPool = new ConnectionPool(10, 5L,
                TimeUnit.MINUTES);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.sslSocketFactory(createSslSocketFactory(), createTrustManager());
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(5L, TimeUnit.MINUTES);
        builder.connectionPool(connectionPool);
        return builder.build();
    }

    public MjpegStream(String remoteUrl, InputStream in) {
        // The BufferedInputStream capacity equals buffer.length, so mark(buffer.length) in
        // readFrame can rewind over a part header plus its frame.
        super(new BufferedInputStream(in, 200100));
        url = remoteUrl;
        buffer = new byte[200100];
    }

    @Override
    public void start(MjpegView view) {
        // Prepare directly to start reading
        running = true;
        this.view = view;
        // running and view are assigned before the thread starts, so the reader sees both on its
        // first loop iteration.
        new MjpegReader(this).start();
    }

    /** Return the feeding URL. **/
    @Override
    public String getUrl() {
        return url;
    }

    /** Read the next JPEG frame into the buffer and return its length**/
    public int readFrame() throws IOException {
        // Everything read from here up to the last reset must stay within buffer.length bytes, or
        // reset cannot return to this mark.
        mark(buffer.length);
        // This consumes bytes through the start marker and returns the count that precede it. For
        // example, a 60-byte part header followed by FF D8 makes findMarker return 62, and this
        // returns 60.
        int headerLen = findMarkerStart(this, jpegStart);

        /* rewind to the mark**/
        reset();

        /* read the header in front of the JPEG start marker **/
        byte[] header = buffer;
        // The header is read into the frame buffer itself and is overwritten by the frame below;
        // afterwards the stream sits on the FF D8 marker.
        readFully(header, 0, headerLen);

        // for streams specify a frame length
        int contentLength = parseContentLength(header, 0, headerLen);

        // We don't specify any length, so we have to search for the end marker
        if (contentLength == 0)
            contentLength = findMarker(this, jpegEnd);

        // Without a Content-Length, findMarker counts from FF D8 through FF D9, so the length
        // includes both markers. A result of -1 means no end marker was found within buffer.length
        // bytes, and the caller then receives 0.
        if (contentLength <= 0) // Error happend
            return 0;

        // It rewinds to the mark again because the end-marker search may have consumed the whole
        // frame, then skips the header so that buffer receives exactly the frame starting at FF
        // D8.
        reset();
        skipBytes(headerLen);
        readFully(buffer, 0, contentLength);

        return contentLength;
    }

    /** Search the header backwards for Content-Length and parse its value**/
    private int parseContentLength(byte[] header, int offset, int size) {

        int st = offset, end = offset + size;
        int contentIdx = (contentLengthBytes.length-1);
        // The loop scans backwards from the end of the header, so the last occurrence of the name
        // wins. At each i the inner loop compares the name right to left, ending at i, and
        // contentIdx reaching -1 means a full match.
        for (int i = end-1; i >= 0; i--, contentIdx = (contentLengthBytes.length-1)) {

            for (int ri = i; contentIdx >= 0 && header[ri] == contentLengthBytes[contentIdx]; contentIdx--, ri--)
                ;
            // At this point i still points at the name's last character; the value starts after
            // any ':' and spaces and runs to the first '\r' or the header end. For example,
            // "Content-Length: 4096\r\n" puts st on '4' and end on '\r', giving 4096. A
            // non-numeric value makes parseInt throw NumberFormatException, which the reader
            // thread handles as a stream error.
            if (contentIdx == -1) {
                // position at first number of content length
                while (header[++i] == ':' || header[i] == ' ')
                    ;
                st = i;

                // Till first line return
                while (i < end && header[i] != '\r')
                    i++;
                end = i;

                break;
            }
        }
        // contentIdx is still -1 only after the break; when the loop runs out, its update step has
        // reset contentIdx, so this branch means the header was found.
        if (contentIdx == -1){
            return Integer.parseInt(new String(header, st, end-st));
        }
        Log.d(TAG, "Content-Length not found");
        return 0;
    }

    private int findMarkerStart(DataInputStream in, byte[] marker)
            throws IOException {
        int index = findMarker(in, marker);
        // This turns findMarker's position just past the marker into the number of bytes before
        // the marker, and keeps -1 for not found.
        return index < 0 ? -1 : index - marker.length;
    }

    private int findMarker(DataInputStream in, byte[] marker)
            throws IOException {

        int matchIndex = 0;

        // The loop reads at most buffer.length bytes and returns the number consumed through the
        // marker's last byte, or -1 if the marker was not seen; readUnsignedByte throws
        // EOFException at the end of the stream.
        for (int i = 0; i < buffer.length; i++) {

            byte b = (byte) in.readUnsignedByte();
            if (b != marker[matchIndex]) {
                // a mismatched byte may still start the marker
                matchIndex = b == marker[0] ? 1 : 0;
                continue;
            }

            // Count matched bytes until the whole marker is found
            if (++matchIndex == marker.length)
                return i + 1;
        }
        return -1;
    }

    /**
     * The reader thread loops until running is cleared or a read fails, and it closes the stream
     * on exit. Frames are delivered synchronously on this thread, so buffer is not overwritten
     * until view.onFrame returns.
     */
    public class MjpegReader extends Thread {
        private MjpegStream stream;

        public MjpegReader(MjpegStream stream) {
            super("MjpegReadingThread");
            this.stream = stream;
        }

        @Override
        public void run() {

            while (running) {
                try {
                    // This can block in the network read for up to the read timeout; stop only
                    // clears running, so the loop notices a stop after this returns.
                    int frameSize = this.stream.readFrame();
                    if (running) { // In case call stop()
                        // Draw frame when streaming
                        view.onFrame(MjpegStream.this, buffer, 0,  frameSize);
                    }
                } catch (Exception e) {

                    // The stream is closed on any failure. If running is already false, stop has
                    // been called and the failure is not reported to the view.
                    try {
                        stream.close();
                    } catch (Exception ex) {
                    }

                    if (running) {
                        view.onStreamError(e); // Real error
                        running = false;
                    }
                    break;
                }
            }

            try {
                // After a normal exit following stop, the enclosing MjpegStream (the same object
                // as stream) is closed here, and close failures are ignored.
                close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void stop() {
        // While running, only the flag is cleared, and the reader thread closes the stream once
        // its current read returns.
        if (running == true) {
            running = false;
        } else {
            // Not started (or already ended), so no reader closes the stream: it is closed here.
            try {
                close();
            } catch (IOException e) {
            }
        }
    }

}
