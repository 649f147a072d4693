package com.zalbevo.video;

/**
 * A reply of the video engine; the raw text is its server's JSON.
 */
public class VideoCommon {
    private final String orgResponse;

    public VideoCommon(String orgResponse) {
        this.orgResponse = orgResponse;
    }

    public String getOrgResponse() {
        return orgResponse;
    }
}
