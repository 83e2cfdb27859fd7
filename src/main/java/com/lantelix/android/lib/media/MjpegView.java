/*
 * Plays a FrameSource on a SurfaceView. startPlayback stores the source, arms an optional timeout
 * and calls source.start(this); the source's reader thread then calls onFrame with JPEG bytes,
 * which are decoded on that thread, scaled so the longer side is at most 480 px, and passed to
 * SurfaceRenderer.drawFrame. drawFrame locks the canvas, draws into a rectangle chosen by
 * displayMode, adds an optional FPS overlay, and checks both the timeout and the first-frame
 * notification. The surfaceHolder object is the lock for the view size, destRect and current frame
 * shared by the reader and UI threads, and listener callbacks are posted through a Handler.
 */
package com.lantelix.android.lib.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lantelix.android.roadcam.R;

/**
 * 顯示MJPEG影像的自定義View
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;

    /**
     * computeDestRect uses this size; startPlayback sets it, and surfaceChanged updates it through
     * updateSize.
     */
    private int viewWidth;
    private int viewHeight;

    private SurfaceRenderer frameRenderer;

    private boolean overlayEnabled = false; // 帶上FPS圖像

    private int overlayTextColor;
    private int overlayBackgroundColor;
    /**
     * drawFrame reads these as bit flags: bit 1 set puts the overlay at the top of destRect,
     * otherwise at the bottom, and bit 8 set puts it at the left, otherwise at the right.
     */
    private int overlayPosition;
    private Paint overlayPaint;

    /**
     * This listener receives both error and start events, and each is posted to run on the
     * Handler's thread.
     */
    private PlaybackListener errorListener;

    /**
     * The source is non-null while playing is true, and stopPlayback clears it.
     */
    private FrameSource source;

    /** If this view is playing MJPEG stream*/
    private boolean playing = false;

    /** If holder is valid*/
    private boolean surfaceReady = false;

    /** The displayed mode of the MJPEG**/
    private int displayMode;

    /** Time after which playback is stopped, 0 for none*/
    private long endTime;

    /** URL of the source whose first drawn frame triggers onStartPlaying*/
    private String startUrl;

    // 把事件放到UI Thread中執行
    private Handler handler = new Handler();

    /**
     * 拉流時發生錯誤的回調
     */
    public interface PlaybackListener {
        /**
         * errorCode is 2 for a stream read failure reported through onStreamError, 3 for an
         * exception while drawing, and 4 when the playback timeout expires, in which case e is
         * null.
         */
        void onError(int errorCode, Exception e);

        /**
         * Called when the first frame of a started source has been drawn
         */
        void onStartPlaying();
    }

    /**
     * The sample size doubles while both halved dimensions divided by it stay above the target.
     * For example, 1920x1080 with a 480x270 target gives halves of 960x540; 960/1 and 540/1 pass,
     * so the size becomes 2, then 960/2=480 is not above 480, so the result is 2 and the decode is
     * 960x540.
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
            int targetWidth, int targetHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > targetHeight || width > targetWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > targetHeight
                    && (halfWidth / inSampleSize) > targetWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Call decodeBounds first to measure in sample size
     * Then genearte decode size bitmap
     *
     * @param desiredWidth
     * 	Max width
     */

    private Bitmap decodeScaledFrame(int desiredWidth, byte[] jpeg, int offset, int size) {

        // The first pass reads only the JPEG dimensions. The longer side is compared with
        // desiredWidth and both sides are scaled by the same factor: 640x480 with 480 gives a
        // scale of 0.75 and a 480x360 target, while 320x240 is left as it is.
        BitmapFactory.Options options = decodeBounds(jpeg, offset, size);
        int width = options.outWidth;
        int height = options.outHeight;
        int scaledWidth = width > height ? width : height;

        // Only scale if desired is smaller
        if (scaledWidth > desiredWidth) {
            float scale;

            // scale the actual image
            scale = desiredWidth / (scaledWidth * 1.0f);
            width = (int) (width * scale);
            height = (int) (height * scale);
        }

        // The sample size lets the decoder produce a bitmap close to the target cheaply, and
        // createScaledBitmap below then resizes it to the exact target.
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // The options come from decodeBounds, so this flag must be cleared or the decoder would
        // fill in the sizes again without decoding any pixels.
        options.inJustDecodeBounds = false;

        // Decode to the sample size
        Bitmap realImage = BitmapFactory.decodeByteArray(jpeg, offset, size, options);
        if (realImage == null) { // not a JPEG that decodes: drawFrame skips the frame
            return null;
        }

        // Resize it to exactly correct size
        realImage = Bitmap.createScaledBitmap(realImage, width, height, true);
        return realImage;
    }

    /**
     * With inJustDecodeBounds set, decodeByteArray decodes no pixels and only fills outWidth and
     * outHeight in the returned options.
     */
    private BitmapFactory.Options decodeBounds(byte[] jpeg, int offset, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, offset, size, options);
        return options;
    }

    /**
     * An error is dropped if no listener is set at the time of the call. The Handler was made with
     * the default constructor, so the listener runs on the looper thread that created this view.
     */
    private void notifyError(final int errorCode, final Exception e) {
        // Post進UI Thread中來廣播，確保通知邏輯在UI Thread中執行
        if (errorListener != null){
            handler.post(new Runnable(){
                @Override
                public void run() {
                    errorListener.onError(errorCode, e);
                }
            });
        }
    }

    /**
     * 可以用surface繪圖綁定繪圖資訊的class，以便提供相關的操作
     * Helper class to draw JPEG frames on the attached surface.
     */
    public class SurfaceRenderer {

        private Paint drawPaint;
        private SurfaceHolder surfaceHolder;

        // 用來呈現繪圖結果的長方形框、FPS畫面、當前繪圖
        private Rect destRect;
        /**
         * This is the FPS text image drawn at a corner of destRect, rebuilt about once a second.
         */
        private Bitmap overlayBitmap;
        /**
         * This is the last frame drawn with recycleBitmap set. It is kept for redraws on resize
         * and for getCurrentFrame, and is recycled when the next such frame replaces it.
         */
        private Bitmap currentFrame;

        // FPS的計算相關邏輯
        private long lastFpsTime;
        /**
         * This counts frames drawn since lastFpsTime. lastFpsTime starts at 0, so the very first
         * frame already passes the one-second check and shows "1fps".
         */
        private int frameCount = 0;
        private String fpsText = "";

        private PorterDuffXfermode overlayXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);

        public SurfaceRenderer(SurfaceHolder holder) {
            drawPaint = new Paint();
            surfaceHolder = holder;
        }

        /**
         * Computes where the frame is drawn in the view for the current display mode
         * (1: original size centered, 4: best fit centered, 8: fill the view).
         */
        private Rect computeDestRect(int imageWidth, int imageHeight){
            // In mode 1, a 480x360 image in a 1080x1920 view gets left 300 and top 780; the
            // offsets become negative when the image is larger than the view.
            if(displayMode == 1){
                // center the image in the view
                int left = (viewWidth / 2) - (imageWidth / 2);
                int top = (viewHeight / 2) - (imageHeight / 2);
                return new Rect(left, top, imageWidth + left, imageHeight + top);
            } else if (displayMode == 4) {
                // fit動畫大小到Screen
                float imageAspectRatio = imageWidth / (float) imageHeight;

                // Mode 4 fits the width first: a 480x360 image has a ratio of 1.333, so in a
                // 1080x1920 view it gets width 1080 and height 810, centred with top 555. The
                // height is capped to the view only when it would overflow.
                int newWidth = viewWidth;
                int newHeight = (int) (newWidth / imageAspectRatio);

                if (newHeight > viewHeight) {
                    // use if exceed screen maximum valid size
                    newHeight = viewHeight;
                    newWidth = (int) (newHeight * imageAspectRatio);
                }
                int left = (viewWidth / 2) - (newWidth / 2);
                int top = (viewHeight / 2) - (newHeight / 2);
                return new Rect(left, top, newWidth + left,
                        newHeight + top);
            } else if (displayMode == 8) {
                // from 0 to full screen width and height
                return new Rect(0, 0, viewWidth, viewHeight);
            }
            // Any displayMode other than 1, 4 or 8 yields null.
            return null;
        }

        //------実際の繪圖邏輯------
        private void drawFrame(FrameSource source, Bitmap bm, boolean recycleBitmap) {
            if (bm == null) {
                return;
            }
            Canvas c = null;
            try {
                // Holding this lock serialises drawing, size updates and display mode changes
                // between the reader thread and the UI thread.
                synchronized (surfaceHolder) {
                    c = surfaceHolder.lockCanvas();
                    if (c == null) { // the surface is being destroyed
                        return;
                    }
                    long now = System.currentTimeMillis();

                    try {
                        // destRect is taken from the first frame drawn after a reset, so later
                        // frames of a different size are drawn into that same rectangle until
                        // updateSize or setDisplayMode clears it.
                        if (destRect == null) {
                            // computed again after each size change
                            destRect = computeDestRect(bm.getWidth(), bm.getHeight());
                        }

                        // Clearing to black first fills the area outside destRect that modes 1 and
                        // 4 leave uncovered.
                        c.drawColor(Color.BLACK);

                        // Draw full thing
                        c.drawBitmap(bm, null, destRect, drawPaint);

                        // Ownership passes to the renderer here: bm becomes currentFrame and the
                        // previous frame is recycled once it is no longer drawn. updateSize
                        // redraws with false so that currentFrame, which is then also bm, is not
                        // recycled.
                        if (recycleBitmap) {
                            Bitmap oldBm = currentFrame;
                            currentFrame = bm;
                            if (oldBm != null) {
                                oldBm.recycle();
                            }
                        }

                        // Draw overlay
                        if (overlayEnabled) {
                            drawPaint.setXfermode(overlayXfermode);

                            // 繪製變更FPS可見邏輯
                            if (overlayBitmap != null) {
                                int verticalPosition;
                                // With the default position 3, bit 1 is set and bit 8 is not, so
                                // the overlay sits at the top right of destRect.
                                if ((overlayPosition & 1) == 1) {
                                    verticalPosition = destRect.top;
                                } else {
                                    verticalPosition = destRect.bottom
                                            - overlayBitmap.getHeight();
                                }
                                int horizontalPosition;
                                if ((overlayPosition & 8) == 8) {
                                    horizontalPosition = destRect.left;
                                } else {
                                    horizontalPosition = destRect.right
                                            - overlayBitmap.getWidth();
                                }
                                c.drawBitmap(overlayBitmap,
                                        horizontalPosition, verticalPosition, null);
                            }
                            drawPaint.setXfermode(null);

                            // 物件視覺定時更新的計數器
                            frameCount++;

                            // 更新FPS可見
                            if ((now - lastFpsTime) >= 1000) {
                                // The count covers at least one second, so for example 26 frames
                                // over 1040 ms shows "26fps". The new overlay bitmap is only drawn
                                // from the next frame on.
                                fpsText = frameCount + "fps";
                                frameCount = 0;
                                lastFpsTime = now;

                                if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
                                    overlayBitmap.recycle();
                                    overlayBitmap = null;
                                }

                                // 變更FPS繪圖畫面
                                overlayBitmap = renderFpsOverlay(overlayPaint);
                            }

                        }

                        // Timeout
                        if (endTime!= 0 && now > endTime) {
                            // endTime is cleared first so that the timeout fires only once;
                            // playback stops and the error is reported with code 4 and no
                            // exception.
                            endTime = 0;
                            stopPlayback();
                            notifyError(4,
                                    null);
                        }
                        //Notice 始動訊號
                        try{
                            // Only frames from the most recently started source can match
                            // startUrl, and clearing it makes the event fire only once. Redraws
                            // pass a null source, so they never trigger it.
                            if(source != null && source.getUrl().equals(startUrl)){
                                startUrl = null;
                                handler.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        if (errorListener != null) {
                                            errorListener.onStartPlaying();
                                        }
                                    }
                                    });
                            }
                        } catch (Exception e){
                            Log.e("MjpegView","",e);
                        }

                    } catch (Exception e) {
                        // Any exception while drawing ends playback and is reported with code 3.
                        stopPlayback();
                        notifyError(3, e);
                    }
                }
            } finally {
                /* do this in a finally so that if an exception is thrown
                 * during the above, we don't leave the Surface in an
                 * inconsistent state*/
                if (c != null) {
                    surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }

        //更新繪圖畫面
        private Bitmap renderFpsOverlay(Paint paint) {
            // The bitmap is exactly the size of the text bounds. The text is shifted by -left so
            // the first glyph starts at x 0, and its baseline sits at the bounds' height minus the
            // paint's descent. The paint's colour is changed here, so overlayPaint is left with
            // the text colour.
            Rect boundText = new Rect();
            paint.getTextBounds(fpsText, 0, fpsText.length(), boundText);
            Bitmap bitmap = Bitmap.createBitmap(boundText.width(),
                    boundText.height(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            paint.setColor(overlayBackgroundColor);
            c.drawRect(0, 0, boundText.width(), boundText.height(), paint);
            paint.setColor(overlayTextColor);
            c.drawText(fpsText, -boundText.left, boundText.bottom - boundText.top
                    - paint.descent(), paint);
            return bitmap;
        }

        //------ Getters and Setters ------
        public Bitmap getCurrentFrame() {
            // A mutable copy is returned so that callers keep a valid bitmap after the renderer
            // recycles currentFrame.
            synchronized (surfaceHolder) {
                if (currentFrame != null) {
                    return currentFrame.copy(currentFrame.getConfig(), true);
                }
                return null;
            }
        }

        /**
         * This runs from surfaceChanged. It stores the new size under the lock, drops destRect so
         * it is recomputed, and immediately redraws the last frame with a null source and
         * recycling off, so no start event fires and nothing is recycled.
         */
        public void updateSize(int width, int height) {
            synchronized (surfaceHolder) {
                MjpegView.this.viewWidth = width;
                MjpegView.this.viewHeight = height;
                destRect = null;

                if (currentFrame != null) {
                    drawFrame(null, currentFrame, false);
                }
            }
        }

    }

    /**
     * No attributes are read, so overlayEnabled stays false and displayMode stays 0 until
     * setDisplayMode is called.
     */
    public MjpegView(Context context) {
        super(context);
        init(context);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MjpegView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // params被指定 (indices into R.styleable.MjpegView)
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MjpegView, defStyle, 0);
        // When the layout omits these attributes, showFps defaults to true and displayMode to 4,
        // the fit mode.
        overlayEnabled = a.getBoolean(R.styleable.MjpegView_showFps, true);
        displayMode = a.getInt(R.styleable.MjpegView_displayMode, 4);
        String src = a.getString(R.styleable.MjpegView_src);
        a.recycle();
        init(context);
        // A src attribute starts playback at once with no timeout. MjpegStream.open makes a
        // blocking HTTP request on the constructing thread, and any failure is only printed.
        if (src != null) {
            try {
                startPlayback(MjpegStream.open(src), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 執行初始化設定
     */
    private void init(Context context) {
        // surfaceReady and the render size are set by the SurfaceHolder callbacks this registers.
        holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);

        //overlay初始化
        overlayPaint = new Paint();
        overlayPaint.setTextAlign(Paint.Align.LEFT);
        overlayPaint.setTextSize(context.getResources().getDimension(
                R.dimen.fps_text_size));
        overlayPaint.setTypeface(Typeface.DEFAULT);
        overlayTextColor = Color.WHITE;
        overlayBackgroundColor = Color.BLACK;
        overlayPosition = 3;

        // Frame renderer lives as long as the view
        frameRenderer = new SurfaceRenderer(holder);
    }

    /**
     * Stop streaming and ask thread to finish
     */
    public synchronized void stopPlayback() {
        // This is synchronized on the view, so start and stop calls from the UI thread and the
        // reader thread, which calls it through drawFrame, do not interleave. When not playing it
        // does nothing, so repeated calls have no effect.
        if (playing) {
            playing = false;
            source.stop();
            source = null;
        }
    }

    /**
     * Streaming and repaint surface
     */
    public synchronized void startPlayback(FrameSource source, long timeoutInMilliseconds) {

        // Stop the old source if needed
        if (playing) {
            // The previous source is stopped first so that its reader thread ends before the new
            // source is stored.
            stopPlayback();
        }
        playing = true;

        // getWidth and getHeight are 0 before layout, and surfaceChanged later corrects the size
        // through updateSize.
        viewWidth = getWidth();
        viewHeight = getHeight();

        // Start the remote source
        this.source = source;

        // Set timeout for this module
        if (timeoutInMilliseconds > 0) {
            // For example, 30000 ms started at time t gives an endTime of t+30000. drawFrame
            // checks it only when a frame is drawn, so the timeout fires on the first frame after
            // that moment.
            endTime = System.currentTimeMillis() + timeoutInMilliseconds;
        } else {
            endTime = 0;
        }

        // Complete all assignment and start the reading thread
        source.start(this);

        // For start event notification
        startUrl = source.getUrl();
    }

    // ------ Obvious getters and setters------
    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int mode) {
        // The change is made under the holder lock so that a draw in progress never combines the
        // new mode with the old rectangle.
        synchronized (holder) {
            displayMode = mode;
            frameRenderer.destRect = null; // computed again for the new mode
        }
    }

    public void setOnErrorListener(PlaybackListener l) {
        errorListener = l;
    }

    public void setOverlayBackgroundColor(int backgroundColor) {
        this.overlayBackgroundColor = backgroundColor;
    }

    /**
     * The new paint is used at the next FPS overlay rebuild, which overwrites its colour.
     */
    public void setOverlayPaint(Paint overlayPaint) {
        this.overlayPaint = overlayPaint;
    }

    public void setOverlayPosition(int position) {
        this.overlayPosition = position;
    }

    public void setOverlayTextColor(int overlayTextColor) {
        this.overlayTextColor = overlayTextColor;
    }

    // ------ SurfaceView事件相關------
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
                               int width, int height) {
        // surfaceChanged follows surfaceCreated and repeats on each resize, and updateSize
        // recomputes the layout and redraws the last frame.
        if (frameRenderer != null) {
            frameRenderer.updateSize(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing surfaceReady makes later onFrame calls skip drawing, and stopPlayback stops the
        // source.
        surfaceReady = false;
        stopPlayback();
    }

    //------ 事件處理器: 進行解碼新frame並且丟給renderer------
    public void onFrame(FrameSource source, byte[] frame, int offset,
                        int length) {
        // This runs on the source's reader thread, so decoding and drawing happen off the UI
        // thread; frames that arrive after stopPlayback are dropped here.
        if (!playing) {
            return;
        }
        if (surfaceReady) {
            // 480 is the longest side in pixels after scaling. Decoding finishes before this
            // method returns, so the source may reuse frame afterwards.
            Bitmap bm = decodeScaledFrame(480, frame, offset, length);
            frameRenderer.drawFrame(source, bm, true);
        }

    }

    /** 為了在MJPEG Streaming停止後繼續使用當前影格
     * @return Bitmap of the current playing MJPEG screen
     */
    public Bitmap getCurPic() {
        if(frameRenderer != null) {
            return frameRenderer.getCurrentFrame();
        }
        return null;
    }

    /**
     * The bitmap becomes the renderer's currentFrame and is recycled when a later frame replaces
     * it, so callers must not recycle or reuse it. Nothing is drawn before the surface exists.
     */
    public void setCurPic(Bitmap bm) {
        if (surfaceReady) {
            frameRenderer.drawFrame(null, bm, true);
        }
    }

    /**
     * This is called from a reader thread, and the code 2 report is posted to the listener's
     * thread.
     */
    public void onStreamError(Exception e) {
        notifyError(2, e);
    }

}
