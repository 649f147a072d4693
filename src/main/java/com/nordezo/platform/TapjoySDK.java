/*
 * Adapts the Tapjoy SDK to BasePlatform: preload connects once and, after a successful connect,
 * builds a single placement that requests content; later preloads just ask that placement for
 * content again. show checks the placement on a background executor and either plays it or reports
 * a play failure. Two inner listeners turn SDK callbacks into analytics events, VideoEventListener
 * calls and updates of mStatusCode, and getStatusCode also raises the status to 2 when the
 * placement has ready content. Callbacks read the activity, block id and listener stored by
 * preload and show, so nothing can play before a preload has connected.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;
import com.talvetro.ad.video.housead.utils.ThreadPoolExecutorManger;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class TapjoySDK extends BasePlatform {

	public static final String NAME = "Tapjoy";
	private static final String VERSION = "11.8.2";
	private static final String TAG = "VideoAd_Tapjoy";
	public static final String CLASS_NAME = "com.tapjoy.Tapjoy";
	public static final String PLACEMENT_NAME = "Reward_VideoAd";
	
	private Activity mActivity;
	/**
	 * Starts at 0. Callbacks and show set it: 2 on ready content, 1 when content shows, 3 when the
	 * video starts, and 4 on a failed connect, play or video.
	 */
	private int mStatusCode = 0;
	private VideoEventListener mVideoEventListener;
	/**
	 * Set only by show. Every callback tags its events and listener calls with it, so callbacks
	 * that fire before the first show pass null.
	 */
	private String mGameBlockId;
	private String mBlockId;
	/**
	 * Null until a connect succeeds. It is created only in onConnectSuccess, and getStatusCode and
	 * show both check it before use.
	 */
	private TJPlacement directPlayPlacement;
	
	/**
	 * Set by onVideoComplete. onContentDismiss clears it only when a listener is set; otherwise it
	 * carries into the next show.
	 */
	public boolean isReward = false;


	/**
	 * Forwards the stop to Tapjoy. It does nothing if no preload has ever stored an activity.
	 */
	public void onStop() {
		if (null != mActivity) {
			Tapjoy.onActivityStop(mActivity);
		}                                                         
	}

	@Override
	public String getPlatformName() {
		return NAME;
	}

	@Override
	public int getStatusCode() {
		// Readiness is checked live here. If the placement has available and ready content, the
		// stored status is overwritten with 2; for example, a 4 left by an earlier failed play
		// becomes 2.
		if(null != directPlayPlacement && directPlayPlacement.isContentAvailable()
				&& directPlayPlacement.isContentReady()){
			mStatusCode = 2;
		}
		return mStatusCode;
	}

	@Override
	public void preload(Activity context, final String appkey, String blockId, String appSecret,
			VideoEventListener listener){
		
		try{
			// If the Tapjoy class can't be loaded, Class.forName throws and preload returns before
			// any field is set, so the status stays 0.
			Class clazz = Class.forName(CLASS_NAME);
			if(clazz == null){
				Log.v(TAG, "Tapjoy is not exist!");
			}
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		mVideoEventListener = listener;
		
		mActivity = context;
		mBlockId = blockId;
		
		AnalysisBuilder.getInstance().postEvent(mActivity, mGameBlockId, Config.CACHE_START,
				VERSION, NAME);

		// Connect and request run on the UI thread. While the placement is null, each preload
		// connects; once a connect has built it, preload only requests new content on it.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(null == directPlayPlacement){
					Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
					connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
					// Paired with Tapjoy.onActivityStop in onStop.
					Tapjoy.onActivityStart(mActivity); 
					Tapjoy.connect(mActivity, appkey, connectFlags, new TJConnectListener() {
				        @Override
				        public void onConnectSuccess() {
							TapjoySDK.this.onConnectSuccess(mActivity);
				        }
				        @Override
				        public void onConnectFailure() {
				        	TapjoySDK.this.onConnectFailure();
				        }
				    });
					Tapjoy.setDebugEnabled(true);
				}else{
					directPlayPlacement.requestContent();
				}
				
			}
		});
	
	}

	protected void onConnectSuccess(Context pContext) {
		// The placement is built whatever the block id: before the first show mGameBlockId is
		// still empty, and the event below carries the id there is.
		
		Log.d(TAG, "ourblock-->" + mGameBlockId);
		
		AnalysisBuilder.getInstance().postEvent(mActivity, mGameBlockId,
				Config.CACHE_START, VERSION, NAME);
		
		// Both listeners are inner classes, so they read and write this instance's status,
		// listener, block id and reward flag.
		TJPlacementImplListener placementListener = new TJPlacementImplListener();
		TJPlacementImplVideoListener videoListener = new TJPlacementImplVideoListener();
		
		directPlayPlacement = new TJPlacement(pContext , PLACEMENT_NAME, placementListener);
		directPlayPlacement.setVideoListener(videoListener);

		// The answer comes through TJPlacementImplListener: onContentReady sets status 2 and
		// notifies the listener, while onRequestFailure reports onVideoFailed.
		directPlayPlacement.requestContent();
	}

	/**
	 * Only the status changes here; the VideoEventListener is not told that the connect failed.
	 */
	protected void onConnectFailure() {
		mStatusCode = 4;
		Log.v(TAG, "Tapjoy onConnectFailure");
	}

	@Override
	public void show(final Activity context, final String blockId, final String ourBlockId) {
		
		Log.v(TAG, "Tapjoy show: " + context + " " +blockId + " " + ourBlockId);
		
		mActivity = context;
		mBlockId = blockId;
		mGameBlockId = ourBlockId;
		
		// The UI-thread task only hands the work to the video executor, so the interval logged
		// below measures that hand-off, not the play.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				Log.v(TAG, "Tapjoy show startTime-->" + startTime);
				// The placement check, showContent and any onPlayFailed call all run on the
				// executor thread, so listener calls from show may arrive off the UI thread.
				ThreadPoolExecutorManger.getInstance().getVideoExecutor().execute(new Runnable() {
					@Override
					public void run() {
						// the placement only exists once a connect has succeeded
						if(directPlayPlacement != null && directPlayPlacement.isContentAvailable()){
							// Content that is available but not ready fails the play, as below.
							if (directPlayPlacement.isContentReady()) {
								directPlayPlacement.showContent();
							} else if(mVideoEventListener != null){
								mVideoEventListener.onPlayFailed(mActivity, ourBlockId);
								mStatusCode = 4;
							}
						}else{
							// No placement or no available content fails the play. Status becomes
							// 4 only when a listener is set, because the assignment sits inside
							// the null check.
							if(mVideoEventListener != null){
								mVideoEventListener.onPlayFailed(mActivity, ourBlockId);
								mStatusCode = 4;
							}
						}
					}
				});
				
				long endTime = System.currentTimeMillis();
				Log.v(TAG, "Tapjoy show endTime-->" + endTime);
				Log.v(TAG, "show time interval-->" + (endTime - startTime));
			}
		});
	}

    /**
     * Playback callbacks. A video start sets status 3 and notifies the listener, a completion only
     * raises isReward, and an error sets 4 and reports onPlayFailed.
     */
    private class TJPlacementImplVideoListener implements TJPlacementVideoListener {

        @Override
        public void onVideoStart(TJPlacement placement) {
        	Log.v(TAG, "Tapjoy onVideoStart");

        	AnalysisBuilder.getInstance().postEvent(mActivity, mGameBlockId,
					Config.START_VIDEO, VERSION, NAME);
        	
        	mStatusCode = 3;
            if(mVideoEventListener != null){
            	mVideoEventListener.onVideoStarted(mActivity, mGameBlockId);
    		}
        }
        
        @Override
        public void onVideoComplete(TJPlacement placement) {
        	Log.v(TAG, "Tapjoy onVideoComplete");
            // No event or listener call is made here; the reward is reported when the content is
            // dismissed.
            isReward = true;
        }
        
        @Override
        public void onVideoError(TJPlacement placement, String errorMessage){
        	Log.v(TAG, "Tapjoy onVideoError-->" + errorMessage);
        	mStatusCode = 4;
        	if(mVideoEventListener != null){
        		mVideoEventListener.onPlayFailed(mActivity, mGameBlockId);
        	}
        }
    }

	/**
	 * Content lifecycle callbacks. Dismiss, ready, show and request failure act on the state;
	 * purchase, reward and request success only log.
	 */
	private class TJPlacementImplListener implements TJPlacementListener {

		/**
		 * Shadows the outer TAG, so this class logs under its own tag.
		 */
		private static final String TAG = "TJPlacementImplListener";

		@Override
		public void onContentDismiss(TJPlacement placement) {
			Log.v(TAG, "Tapjoy onContentDismiss");
			
			// The reward and end-video events are sent only for a completed video; an unfinished
			// video that is dismissed sends neither.
			if(isReward){//观看完成
				AnalysisBuilder.getInstance().postEvent(mActivity, mGameBlockId,
						Config.TYPE_REWARD, VERSION,NAME);
		
				AnalysisBuilder.getInstance().postEvent(mActivity, mGameBlockId,
						Config.END_VIDEO, VERSION,NAME);
			}

			// onVideoFinished receives the flag as it stands, for example true after
			// onVideoComplete, and only then is the flag cleared.
			if(mVideoEventListener != null){
				mVideoEventListener.onVideoFinished(mActivity, mGameBlockId, isReward);
				isReward = false;
			}
		}

		@Override
		public void onContentReady(TJPlacement placement) {
			Log.v(TAG, "Tapjoy onContentReady");

			AnalysisBuilder.getInstance().postEvent(mActivity, mGameBlockId,
					Config.CACHE_READY, VERSION, NAME);
			
			mStatusCode = 2;
			if(mVideoEventListener != null){
				mVideoEventListener.onVideoReady(mActivity, mGameBlockId);
			}
		}

		@Override
		public void onContentShow(TJPlacement placement) {
			Log.v(TAG, "Tapjoy onContentShow");
			// Status stays 1 while content is on screen, until onVideoStart moves it to 3.
			mStatusCode = 1;
		}

		@Override
		public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
			Log.v(TAG, "Tapjoy onPurchaseRequest");
		}

		@Override
		public void onRequestSuccess(TJPlacement placement) {
			Log.v(TAG, "Tapjoy onRequestSuccess");
		}

		@Override
		public void onRequestFailure(TJPlacement placement, TJError error) {
			Log.v(TAG, "Tapjoy onRequestFailure");
			// A request failure leaves the status unchanged, and getStatusCode can still report 2
			// if the placement holds ready content.
			if(mVideoEventListener != null){
				mVideoEventListener.onVideoFailed(mActivity, mGameBlockId);
			}
		}

		@Override
		public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
			Log.v(TAG, "Tapjoy onRewardRequest");
		}
    }

}
