package com.lantelix.android.roadcam.pojo;

/**
 * One entry of AttractionsCamData.json: an attraction camera, its protocol (decodeId) and url.
 */
public class AttractionsCamData {

    private String name;
    private int decodeId;
    private String url;

    public String getName() {
        return name;
    }

    public int getDecodeId() {
        return decodeId;
    }

    public String getUrl() {
        return url;
    }
}
