package com.lantelix.android.lib.media;

/*
 * 針對影像源的驅動作抽象話的介面
 */
public interface FrameSource {

    /** Called when player started playing this stream**/
    public void start(MjpegView view);

    /** Called when player stopped playing this stream**/
    public void stop();

    /** Obtain the feeding address**/
    public String getUrl();

}
