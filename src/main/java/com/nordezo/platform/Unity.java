/*
 * Adapts Unity Ads to BasePlatform. preload checks that the SDK class loads and the API level is
 * at least 16. It then stores the activity, context and listener and initialises UnityAds with a
 * listener that maps SDK callbacks onto sStatusCode, analytics events and the VideoEventListener.
 * show records the block id and, on the UI thread, plays only when UnityAds reports ready. The
 * status is static, so every instance reports the same value.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class Unity extends BasePlatform {

    public static final String NAME = "Unity";
    public static final String VERSION = "2.1.0";
    public static final String CLASS_NAME = "com.unity3d.ads.UnityAds";
    
    private static final String TAG = "VideoAd_Unity";
    
    /**
     * Replaced by show only with a non-empty id, so callbacks before the first such show carry an
     * empty id.
     */
    private String mOurBlockId = "";
    private Activity mActivity;
    private Context mContext;
    private VideoEventListener mVideoEventListener;
    
    /**
     * Static, so all instances share it. It is set to 1 at initialise, 2 on ready, 3 on start and
     * 4 on error; a finish sets 2 or 3 depending on UnityAds.isReady.
     */
    private static int sStatusCode = 0;
    
	@Override
	public String getPlatformName() {
		return NAME;
	}

	@Override
	public int getStatusCode() {
		Log.v(TAG, "Unity getStatusCode: " + sStatusCode);
		return sStatusCode;
	}

	@Override
	public void preload(final Activity activity, final String appkey, String blockid,
			String secretkey, VideoEventListener listener) {
		
		try{
			Class clazz = Class.forName(CLASS_NAME);
			if(clazz == null){
				Log.v(TAG, "Unity is not exist!");
			}
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		if(Build.VERSION.SDK_INT < 16){
			Log.v(TAG, "Unity can not run in API lower than 16!!!");
			return;
		}
		
		Log.v(TAG, "Unity preload: " + activity + " " + appkey);
		
		// The activity and context are kept from the first preload that gets this far. show later
		// replaces mActivity, but mContext stays as first stored.
		if(mActivity == null){
			mActivity = activity;
		}
		
		if(mContext == null){
			mContext = activity.getApplicationContext();
		}
		
		AnalysisBuilder.getInstance().postEvent(mActivity, "",
				Config.CACHE_START, VERSION, NAME);
		
		UnityAds.setDebugMode(true);
		
		// A null listener keeps the stored one.
		if(listener != null){
			mVideoEventListener = listener;
		}
		
		// An empty key returns after the cache-start event is posted, leaving the status as it
		// was.
		if(TextUtils.isEmpty(appkey)){
			return;
		}
		
		sStatusCode = 1;
		
		// Each preload that reaches this point calls initialize again, each time with a new
		// listener.
		UnityAds.initialize(mActivity, appkey, new IUnityAdsListener(){

			@Override
			public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String msg) {
				Log.v(TAG, "onUnityAdsError: " + unityAdsError.toString() + "   " + msg);
				sStatusCode = 4;
				
				if(mVideoEventListener != null){
					mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
				}
			}

			@Override
			public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
				Log.v(TAG, "onUnityAdsFinish: " + placementId + "   " + finishState.toString());
				
				// After a finish, the status depends on whether another ad is already ready: 2 if
				// so, otherwise 3 until onUnityAdsReady sets 2.
				if(UnityAds.isReady()){
					sStatusCode = 2;
				}else{
					sStatusCode = 3;
				}
				
				// COMPLETED reports a reward. SKIPPED finishes without one. Any other state
				// reports onPlayFailed and sends no analytics event.
				if(finishState == UnityAds.FinishState.COMPLETED){
					AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId,
							Config.TYPE_REWARD, VERSION,NAME);
					
					AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId,
							Config.END_VIDEO, VERSION,NAME);
					
					if(mVideoEventListener != null){
						mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, true);
					}
				}else if(finishState == UnityAds.FinishState.SKIPPED){
					AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId,
							Config.END_VIDEO, VERSION,NAME);
					
					if(mVideoEventListener != null){
						mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, false);
					}
				}else{
					if(mVideoEventListener != null){
						mVideoEventListener.onPlayFailed(mActivity, mOurBlockId);
					}
				}
			}

			@Override
			public void onUnityAdsReady(String placementId) {
				Log.v(TAG, "onUnityAdsReady: " + placementId);
				sStatusCode = 2;
				
				if(mVideoEventListener != null){
					mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
				}
				
				AnalysisBuilder.getInstance().postEvent(mContext, "",
						Config.CACHE_READY, VERSION, NAME);
				
			}

			@Override
			public void onUnityAdsStart(String placementId) {
				Log.v(TAG, "onUnityAdsStart: " + placementId);
				sStatusCode = 3;
				
				if(mVideoEventListener != null){
					mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
				}
				
				AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId,
						Config.START_VIDEO, VERSION, NAME);
				
			}
		});

	}

	@Override
	public void show(Activity activity, String blockId, String ourBlockId) {
		
		Log.v(TAG, "Unity show: " + activity + " " + ourBlockId);
		
		// mActivity is replaced before the null check, so a null argument also clears the activity
		// that callbacks use.
		mActivity = activity;
		
		if(!TextUtils.isEmpty(ourBlockId)){
			mOurBlockId = ourBlockId;
		}
		
		if(mActivity != null){
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					// If no ad is ready, nothing plays and the caller gets no callback.
					if(UnityAds.isReady()){
					
					AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId, Config.SHOW_VIDEO,
							VERSION, NAME);
					
					UnityAds.show(mActivity);
				}
			}});
		}
	}

}
