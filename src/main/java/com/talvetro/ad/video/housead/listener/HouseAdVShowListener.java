package com.talvetro.ad.video.housead.listener;

import com.talvetro.ad.video.housead.bean.AdConfig;

/**
 * Events of the ad screen, from the video and from the landing page.
 */
public interface HouseAdVShowListener {
    void onVideoStart(AdConfig adConfigBean);

    void onVideoOver(AdConfig adConfigBean);

    void onVideoReward(AdConfig adConfigBean);

    void onVideoClick(AdConfig adConfigBean);

    void onHtmlStart(AdConfig adConfigBean);

    void onHtmlEnd(AdConfig adConfigBean);

    void onHtmlClick(AdConfig adConfigBean);

    void onVideoReview(AdConfig adConfigBean);

    void onPlayFailed(AdConfig adConfigBean);
}
