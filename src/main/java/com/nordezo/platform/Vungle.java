/*
 * Adapts the VunglePub video-ad SDK to the BasePlatform contract. preload checks by reflection
 * that the SDK and its injection libraries load, then initialises the SDK once on the UI thread.
 * show plays an ad only when the SDK reports one playable. The inner listener turns SDK callbacks
 * into status codes read through getStatusCode, analytics events posted through AnalysisBuilder,
 * and calls on the caller's VideoEventListener. The activity, our block id and the status code are
 * shared between these calls and the listener, so preload must run before show for an ad to play.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.retry.VideoRetryManager;
import com.nordezo.videoAdControlDemo.Config;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class Vungle extends BasePlatform{
	private static final String VERSION = "4.0.3";
	public static final String NAME = "Vungle";
	public static final String CLASS_NAME = "com.vungle.publisher.VunglePub";
	
	private static final String LIB_DAGGER = "dagger.Binds";
	private static final String LIB_JAVAX_INJECT = "javax.inject.Inject";
	
	private static final String TAG = "VideoAd_Vungle";
	private Activity mActivity;
	private Context mContext;
	private VunglePub mVunglePub;
	private VideoEventListener mVideoEventListener;
	private VungleEventListener mVungleEventListener;

	/**
	 * The listener also sets 3 when no ad is playable after a change or after an ad ends; 0 means
	 * not yet preloaded or destroyed.
	 */
	private int mStatusCode = 0; // 1-cache_start 2-cache_ok 4-fail
	private boolean isReward = false;
	
	private VideoRetryManager mVideoRetryManager;

	/**
	 * ourblockid
	 */
	private String mOurBlockId = "";
	
	public Vungle(){
		mVideoRetryManager = VideoRetryManager.getInstance();
	}
	
	public void onResume(){
		if (mVunglePub != null) {
			mVunglePub.onResume();
		}
	}
	
	public void onPause(){
		if (mVunglePub != null) {
			mVunglePub.onPause();
		} 
	}
	
	/**
	 * Removes only this adapter's listener from the SDK, then drops the reference and resets
	 * status to 0, so the next preload calls init again with a fresh listener.
	 */
	public void onDestroy(){
		if (mVunglePub != null && mVungleEventListener != null) {
			mVunglePub.removeEventListeners(mVungleEventListener);
		}
		mVunglePub = null;
		mStatusCode = 0;
	}

	@Override
	public String getPlatformName() {
		return null;
	}
	
	@Override
	public int getStatusCode() {
		Log.v(TAG, "Vungle getStatusCode: " + mStatusCode);
		return mStatusCode;
	}

	@Override
	public void preload(final Activity pActivity, final String pAppkey, final String pBlockId, String pAppSecret, VideoEventListener pVideoEventListener) {
		// Class.forName throws ClassNotFoundException when any of the three classes is missing;
		// the catch logs it and returns before any field changes, so preload does nothing without
		// the SDK and its dagger and javax.inject dependencies.
		try {
			Class dclass = Class.forName(CLASS_NAME);
			Class injectClass = Class.forName(LIB_JAVAX_INJECT);
			Class dagger = Class.forName(LIB_DAGGER);
			if (dclass == null) {
				throw new RuntimeException(NAME + " is not exist!");
			}
			
			if (injectClass == null) {
				throw new RuntimeException(NAME + " javax.inject is not exist!");
			}
			
			if (dagger == null) {
				throw new RuntimeException(NAME + " dagger is not exist!");
			}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return;
		}
		
		Log.v(TAG, "Vungle preload: " + pActivity + " " +  pAppkey + " " +  pBlockId);

		mActivity = pActivity;
		// The application context is captured once and reused by later analytics posts, even when
		// a different activity is passed in.
		if (mContext == null) {
			mContext = pActivity.getApplicationContext();
		}
		
		// cache_start
		AnalysisBuilder.getInstance().postEvent(mContext, "", Config.CACHE_START, VERSION, NAME);
		
		// An empty or null app key skips initialisation entirely, though CACHE_START has already
		// been posted; a null listener keeps the one from an earlier preload.
		if (!TextUtils.isEmpty(pAppkey)) {
			if (pVideoEventListener != null) {
				mVideoEventListener = pVideoEventListener;
			}
			
			// Only the first call, and the first after onDestroy, creates and initialises the SDK.
			// Later calls just refresh the status from isAdPlayable.
			if (mVunglePub == null) {
				mVunglePub = VunglePub.getInstance();
				
				// init and setEventListeners run later on the UI thread, so mVungleEventListener
				// stays null until this runnable executes; the status is left unchanged here and
				// is set by onAdPlayableChanged.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mVungleEventListener = new VungleEventListener();
						
						// 初始化vungle,并load视频
						mVunglePub.init(mActivity, pAppkey);
						
						// 设置listener
						mVunglePub.setEventListeners(mVungleEventListener);
					}
				});
				
			} else {
				if (!mVunglePub.isAdPlayable()) {
					mStatusCode = 1; // cache_start
				} else {
					mStatusCode = 2; // cache_ok
				}
			}
		}
        
	}

	@Override
	public void show(final Activity activity, String blockId, final String ourBlockId) {
		Log.v(TAG, "Vungle show: " + activity +" " + ourBlockId);
		mActivity = activity;
		mOurBlockId = ourBlockId;
		
		
		// The playable check and playAd both run on the UI thread; when nothing is playable the
		// failure goes to onPlayFailed, and status 4 is set only if a listener is registered.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mVunglePub != null && mVunglePub.isAdPlayable()) {
					// request
					AnalysisBuilder.getInstance().postEvent(mActivity, "", Config.SHOW_VIDEO, VERSION, NAME);
					
					mVunglePub.playAd();
					
					
				} else {
					if (mVideoEventListener != null) {
						mVideoEventListener.onPlayFailed(activity, ourBlockId);
						
						mStatusCode = 4; // fail
					}
				}
			}
		});
	}
	
	private class VungleEventListener implements EventListener {
		
		@Override
		public void onAdStart() {
			Log.v(TAG, "Vungle start show");
			
			// Status drops back to 1 while the ad plays, so a status check during playback does
			// not report a ready ad.
			mStatusCode = 1;
			
			// video disp
			AnalysisBuilder.getInstance().postEvent(mActivity, "", Config.START_VIDEO, VERSION, NAME);
			
			if (mVideoEventListener != null) {
				mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
			}
		}
		
		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
			Log.v(TAG, "Vungle onAdPlayableChanged: " + isAdPlayable + "   " + mStatusCode);
			// A true change moves to 2 and reports readiness with the block id of the last show,
			// which is empty before any show; a false change sets 3.
			if (isAdPlayable) {
				
				mStatusCode = 2;
				
				// video cache
				if (mVideoEventListener != null) {
					mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
				}
				
				// cache_ok
				AnalysisBuilder.getInstance().postEvent(mContext, "", Config.CACHE_READY, VERSION, NAME);
			} else {
				mStatusCode = 3;
			}
		}

		@Deprecated
		@Override
		public void onVideoView(boolean isCompletedView, int watchedMillis, int videoMillis) {
			Log.v(TAG, "Vungle onVideoView isCompletedView-->" +isCompletedView);
		}
		
		@Override
		public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
			Log.v(TAG, "Vungle onAdEnd wasSuccessFulView-->" +wasSuccessfulView + "  wasCallToActionClicked-->"+wasCallToActionClicked);
			Log.v(TAG, "Vungle onAdEnd wasCallToActionClicked-->" +wasCallToActionClicked);

			// isReward keeps this result until the next ad ends. The status is recomputed from the
			// SDK, so if another ad is already cached it reads 2 right after this one ends.
			isReward = wasSuccessfulView;
			
			if (mVunglePub.isAdPlayable()) {
				mStatusCode = 2;
			} else {
				mStatusCode = 3;
			}
			
			// Events go in a fixed order: click, then reward, then END_VIDEO, then onVideoFinished
			// with the reward flag.
			if(wasCallToActionClicked){
				// click
				if (mVideoEventListener != null) {
					mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
				}
				AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId, Config.TYPE_CLICK, VERSION, NAME);
			}
			
			
			// coin
			if(isReward){
				AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId, Config.TYPE_REWARD, VERSION, NAME);
			}
			
			// video close
			AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId, Config.END_VIDEO, VERSION, NAME);
			
			if (mVideoEventListener != null) {
				mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
			}
		}

		@Override
		public void onAdUnavailable(String reason) {
			Log.v(TAG, "Vungle onAdUnavailable: " + reason);
			if (mVideoEventListener != null) {
				// Status 4 is set only when a listener is registered; without one the status keeps
				// its previous value.
				mStatusCode = 4;
				mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
			}
		}
	}
	
}
