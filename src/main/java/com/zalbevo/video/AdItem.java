package com.zalbevo.video;

/**
 * One ad of the list; each url is the video's path on the ad server and under "video_download".
 */
class AdItem {
    final String landscapeUrl;
    final String portraitUrl;

    AdItem(String landscapeUrl, String portraitUrl) {
        this.landscapeUrl = landscapeUrl;
        this.portraitUrl = portraitUrl;
    }
}
