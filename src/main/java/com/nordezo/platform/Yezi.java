/*
 * Adapts a video-ad SDK reached through the ADSDK singleton to BasePlatform. preload checks that
 * the SDK class loads, posts CACHE_START and initialises the SDK on the UI thread with an inner
 * listener. show plays only after that listener's cache callback has set status 2. The listener
 * drives the status code and the isReward flag: completion sets the reward, closing the landing
 * page reports the finish with it and then clears it.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.veltatra.client.ads.ADSDK;
import com.veltatra.client.ads.AdEventListener;
import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;

public class Yezi extends BasePlatform{
	public static final String NAME = "Yezi";
	public static final String CLASS_NAME = "com.veltatra.client.ads.ADSDK";
	
	private static final String VERSION = "3.0";
	private static final String TAG = "VideoAd_Yezi";
	private int mStatusCode = 0; // 1-cache_start 2-cache_ok 4-fail
	private boolean isReward = false;
	private VideoEventListener mVideoEventListener;
	private YeziAdEventListener mListener;

	private String mBlockId;
	private String mOurBlockId;
	private Activity mActivity;
	
	/**
	 * Lifecycle calls pass the activity stored by the last preload, so they depend on preload
	 * having run.
	 */
	public void onResume(){
		ADSDK.getInstance().onResume(mActivity);
	}

	public void onPause(){
		ADSDK.getInstance().onPause(mActivity);
	}
	
	/**
	 * Releasing the SDK and dropping mListener lets the next preload's runnable call init again.
	 */
	public void onDestroy(){
		ADSDK.getInstance().release(mActivity);
		mListener = null;
		mStatusCode = 0;
	}

	@Override
	public String getPlatformName() {
		return NAME;
	}
	
	@Override
	public int getStatusCode() {
		return mStatusCode;
	}
	

	@Override
	public void preload(final Activity pActivity, final String pAppkey, final String pBlockId, String pAppSecret, VideoEventListener pVideoEventListener) {
		// Class.forName throws when the SDK class is missing; the catch logs it and returns,
		// leaving the adapter at status 0.
		try {
			Class dclass = Class.forName(CLASS_NAME);
			if (dclass == null) {
				throw new RuntimeException("Yezi is not exist!");
			}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return;
		}
		Log.v(TAG, "Yezi preload: " + pActivity + " " +  pAppkey + " " +

pBlockId + " "+ pAppSecret );
        mVideoEventListener = pVideoEventListener;
        mActivity = pActivity;
        mBlockId = pBlockId;
        
        Log.v(TAG, "Yezi appkey："+pAppkey);
        Log.v(TAG, "Yezi blockId："+mBlockId);
        // cache_start
        Log.v(TAG, "Analysis CACHE_START");
        AnalysisBuilder.getInstance().postEvent(pActivity, "",Config.CACHE_START,VERSION,NAME);
        // The SDK is initialised once (again after onDestroy), guarded by mListener, so later
        // preloads keep the first app key and block id. The status is still reset to 1 each time.
        mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStatusCode = 1;
				if (mListener == null) {
					mListener = new YeziAdEventListener();
					ADSDK.getInstance().init(mActivity, pAppkey, pBlockId, mListener);
				}
			}
		});
	}

	@Override
	public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
		// An empty or null block id keeps the previous one, so callbacks still report the last
		// known block.
		if(!TextUtils.isEmpty(pOurBlockId)){
			mOurBlockId = pOurBlockId;
		}
		// Any status other than 2 makes show return silently, with no failure callback.
		if (mStatusCode == 2) {
			AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.SHOW_VIDEO, VERSION,NAME);	
			ADSDK.getInstance().showAdVideo(pActivity);
		}
	}
	
	private class YeziAdEventListener implements AdEventListener {
		@Override
		public void onNetRequestError(String errorVal) {
			// 视频缓存失败
			Log.d(TAG, "Yezi onNetRequestError-->"+errorVal);
			// Network errors are reported as a load failure via onVideoFailed; playback errors go
			// to onPlayFailed in onVideoError instead.
			mStatusCode = 4;
			if(mVideoEventListener != null){
				mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
			}
		}

		@Override
		public void onAdExist(boolean adExist, long requestTime) {
			Log.d(TAG, "Yezi onAdExist isAdExist-->"+adExist + " code-->"+requestTime);
		}
		
		@Override
		public void onVideoCached(boolean cachedStatus) {
			// 视频缓存成功
			if(cachedStatus){
				Log.d(TAG, "Yezi video cache sucess");
				AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.CACHE_READY, VERSION,NAME);
				if(mVideoEventListener != null){
					// Status 2 is set only when a listener exists, so without one show never plays
					// even after a successful cache; a failed cache leaves the status unchanged.
					mStatusCode = 2;
					mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
				}
				
			}else{
				Log.d(TAG, "Yezi video cache failure");
			}
			
		}

		@Override
		public void onVideoError(String errorVal) {
			// 视频自动播放失败
			Log.d(TAG, "Yezi onVideoError-->"+errorVal);
			mStatusCode = 4;
			if(mVideoEventListener != null){
				mVideoEventListener.onPlayFailed(mActivity, mOurBlockId);
			}
		}

		@Override
		public void onVideoStart() {
			// Between onVideoCompletion and the next close, isReward is true, so a further start
			// callback in that window posts no START_VIDEO and does not change the status;
			// otherwise status 3 marks playback.
			if(isReward){
				return;
			}
			// 视频自动播放成功
			Log.d(TAG, "Yezi onVideoStart-->");
			AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.START_VIDEO, VERSION,NAME);
			if(mVideoEventListener != null){
				mStatusCode = 3;
				mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
			}
		}

		@Override
		public void onDownloadStart() {
			Log.d(TAG, "Yezi onDownloadStart");
		}

		@Override
		public void onLandingPageClose(boolean isDownload) {
			Log.d(TAG, "Yezi onLandingPageClose-->"+isDownload);
			// The reward event and onVideoFinished both read isReward before it is cleared for the
			// next ad.
			if(isReward){
				Log.v(TAG, "Analysis TYPE_REWARD");
				AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.TYPE_REWARD, VERSION,NAME);
			}
			if(mVideoEventListener != null){
				mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
			}
			isReward = false;
		}

		@Override
		public void onVideoCompletion(boolean isCompletion) {
			// 视频播放完成
			Log.d(TAG, "Yezi onVideoCompletion-->"+isCompletion);
			if(mVideoEventListener != null){
				// isReward becomes true only with a registered listener, so onLandingPageClose
				// reports a reward only then; END_VIDEO is posted either way.
				isReward = true;
				mVideoEventListener.onVideoReward(mActivity, mOurBlockId);
			}
			
			AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.END_VIDEO, VERSION,NAME);
		}

		@Override
		public void onVideoClose(int progress) {
			// 播放进度
			isReward = false;
			Log.d(TAG, "Yezi onVideoClose-->"+progress);
		}
	}
	
}
