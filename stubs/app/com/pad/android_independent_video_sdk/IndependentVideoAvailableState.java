// Stand-in for the Domob independent video SDK's availability states.
package com.pad.android_independent_video_sdk;

public enum IndependentVideoAvailableState {
    VideoStateDownloading, VideoStateFinishedCache, VideoStateNoExist
}
