package com.talvetro.ad.video.housead.bean;

/**
 * A cached video file and the time (ms, as text) it was stored.
 */
public class LifeCycleBean {
    public String videoName;
    public String timeStamp;
}
