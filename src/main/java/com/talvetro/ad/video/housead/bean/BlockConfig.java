package com.talvetro.ad.video.housead.bean;

/**
 * The stored ad list of an appkey: configList is the JSON array of ads as the server sent it.
 */
public class BlockConfig {
    public String appkey;
    public String configList;
}
