/*
 * Callbacks for the end of a video, with the result or error passed as an untyped object.
 */
package com.zalbevo.video;

public interface DianViewListener {
    void onComplete(Object result);

    void onVideoError(Object result);
}
