/*
 * Adapts the Yumi media SDK to BasePlatform. preload checks that the SDK and protobuf classes
 * load, then on its first call creates a YumiMedia on the UI thread, attaches the inner listener
 * and requests an ad. Readiness is polled: getStatusCode asks the SDK whether media is prepared
 * and latches status 2 through isReady, and show requires that status before playing on the UI
 * thread. The listener's callbacks manage isPlayed and isReward, so repeated exposure callbacks
 * during one ad report a single start and the finish carries whether the incentive fired.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;
import com.yumi.android.sdk.ads.publish.YumiMedia;
import com.yumi.android.sdk.ads.publish.listener.IYumiMediaListener;

public class Yumi extends BasePlatform{
	public static final String NAME = "Yumi";
	public static final String CLASS_NAME = "com.yumi.android.sdk.ads.publish.YumiMedia";
	
	private static final String VERSION = "1.5.1";
	private static final String TAG = "VideoAd_Yumi";
	private static final String LIB_PROTOBUF = "com.google.protobuf.Message";
	
	private VideoEventListener mVideoEventListener;

	private String mBlockId;
	private String mOurBlockId;
	private Activity mActivity;
	
	private YumiMedia mMedia;
	private IYumiMediaListenerImpl mYumiMediaListenerImpl;
	private boolean isPlayed;
	private boolean isReady;
	private int mStatusCode = 0; // 1-cache_start 2-cache_ok 4-fail
	private boolean isReward = false;

	@Override
	public String getPlatformName() {
		return NAME;
	}
	
	@Override
	public int getStatusCode() {
		// isReady latches the first prepared result, so CACHE_READY is posted once per ad;
		// onMediaExposure clears it so later polls query the SDK again. Until preload's runnable
		// creates mMedia, neither branch runs and the status is unchanged.
		if (!isReady) {
			if (mMedia != null && mMedia.isMediaPrepared()) {
				Log.d(TAG, "getStatusCode----------->");
				isReady = true;
				mStatusCode = 2;
				// video cache
				AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.CACHE_READY, VERSION,NAME);
				
			} else if (mMedia != null && !mMedia.isMediaPrepared()) {
				Log.d(TAG, "getStatusCode2----------->");
				mStatusCode = 1;
			}
		}
		
		return mStatusCode;
	}
	
	@Override
	public void preload(final Activity pActivity, final String pAppkey, final String pBlockId, String pAppSecret, VideoEventListener pVideoEventListener) {
		// Class.forName throws when either class is missing; the catch logs it and returns before
		// any field or analytics change.
		try {
			Class dclass = Class.forName(CLASS_NAME);
			Class protoBufclass = Class.forName(LIB_PROTOBUF);
			if (dclass == null) {
				Log.v(TAG, "Yumi is not exist!");
				throw new RuntimeException("Yumi is not exist!");
			}
			if (protoBufclass == null) {
				throw new RuntimeException("Yumi protobuf is not exist!");
			}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return;
		}
		
		Log.v(TAG, "Yumi preload: " + pActivity + " " +  pAppkey + " " +  pBlockId + " "+ pAppSecret );
        mVideoEventListener = pVideoEventListener;
        mActivity = pActivity;
        mBlockId = pBlockId;
        
        Log.v(TAG, "Yumi appkey："+pAppkey);
        Log.v(TAG, "Yumi blockId："+mBlockId);
        
        // cache_start
        Log.v(TAG, "Analysis CACHE_START");
        AnalysisBuilder.getInstance().postEvent(pActivity, "",Config.CACHE_START,VERSION,NAME);
        
        // Only the first preload creates the media object; later ones just refresh the listener,
        // activity and block id and post CACHE_START. onDestroy keeps mMedia, so the same object
        // is reused afterwards.
        if (mMedia == null) {
        	 mActivity.runOnUiThread(new Runnable() {
 				@Override
 				public void run() {
 					// Setting 1 before the request means polls made between this runnable and the
 					// SDK being prepared report cache start.
 					mStatusCode = 1;
 					
 					// 初始化YumiMedia
 					mMedia = new YumiMedia(mActivity, pAppkey);
 	                mYumiMediaListenerImpl = new IYumiMediaListenerImpl();
 	                mMedia.setMediaEventListner(mYumiMediaListenerImpl);
 	                // 请求广告资源
 	                mMedia.requestYumiMedia();
 	                Log.v(TAG, "Yumi requestYumiMedia");
 				}
 			});
		}
       
	}

	@Override
	public void show(final Activity pActivity, String pBlockId, String pOurBlockId) {
		// A null or empty block id keeps the previous one for callbacks and analytics.
		if(pOurBlockId != null && !"".equals(pOurBlockId)){
			mOurBlockId = pOurBlockId;
		}
		
		// Status 2 is set only by getStatusCode, so show plays only after a poll has seen prepared
		// media; otherwise it returns without reporting a failure.
		if (mStatusCode == 2) {
			AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.SHOW_VIDEO, VERSION,NAME);
			
			if (mMedia != null) {
				 mActivity.runOnUiThread(new Runnable() {
		 				@Override
		 				public void run() {
		 					mMedia.showMedia();
		 				}
		 		});
			}
		}
	}
	
	/**
	 * SDK提供的回调监听类
	 */
	private class IYumiMediaListenerImpl implements IYumiMediaListener {

		@Override
		public void onMediaClicked() {
			// 广告点击回调
			Log.d(TAG, "Yumi onMediaClicked");
			AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.TYPE_CLICK, VERSION,NAME);
			if (mVideoEventListener != null) {
				mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
			}
		}

		@Override
		public void onMediaClosed() {
			// 播放结束回调
			Log.d(TAG, "Yumi onMediaClosed ourblockid-->"+mOurBlockId);
			// Clearing isPlayed lets the next ad's exposure post START_VIDEO again.
			isPlayed = false;

			// video close, unless onMediaIncentived posted it
			if (!isReward) {
				AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.END_VIDEO, VERSION,NAME);
			}
			// onVideoFinished reports a reward only when onMediaIncentived fired. The flag is
			// reset right after.
			// video finish
			if (mVideoEventListener != null) {
				 Log.v(TAG, "Listener onVideoFinished");
			     mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
			}
			isReward = false;
		}

		@Override
		public void onMediaExposure() {
			// 广告饱和度曝光量回调
			isReady = false;
			if (!isPlayed) {
				Log.d(TAG, "Yumi onMediaExposure");
				// video disp
				AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.START_VIDEO, VERSION,NAME);
				
				if(mVideoEventListener != null){
					mStatusCode = 3;
					mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
				}

				isPlayed = true;
			}
		}
		
		/**
         * 广告应给予激励回调
         */
		@Override
        public void onMediaIncentived() {
            // Both the close and the reward analytics events are posted here when the incentive
            // fires; without it onMediaClosed posts the close event.
            Log.d(TAG, "Yumi onMediaIncentived");
            // Set before the callbacks, so the later onMediaClosed skips its own END_VIDEO and
            // passes true to onVideoFinished.
            isReward = true;
            
            	if(mVideoEventListener != null){
                	mVideoEventListener.onVideoReward(mActivity, mOurBlockId);
                }
            	// video close
            	AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.END_VIDEO, VERSION,NAME);
            	
            	// coin
				AnalysisBuilder.getInstance().postEvent(mActivity,mOurBlockId,Config.TYPE_REWARD, VERSION,NAME);
            
        }

    }

	public void onResume() {
		if (mMedia != null) {
			mMedia.onResume();
		}
	}

	public void onPause() {
		if (mMedia != null) {
			mMedia.onPause();
		}
	}

	/**
	 * Only forwards destruction to the SDK; status and flags keep their values.
	 */
	public void onDestroy() {
		if (mMedia != null) {
			mMedia.onDestory();
		}
	}
	
}
