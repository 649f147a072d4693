/*
 * Adapts the Uniplay video SDK to BasePlatform. preload checks the SDK class, the activity and the
 * app key. Then, on the UI thread, it creates one VideoAd with a listener and loads an ad, or
 * reloads the existing VideoAd on later calls. The listener maps SDK callbacks onto statusCode,
 * analytics events and the VideoEventListener, and carries isReward from completion to close. show
 * plays only when the ad exists and statusCode is 2, a value that only onVideoAdReady sets.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;
import com.uniplay.adsdk.VideoAd;
import com.uniplay.adsdk.VideoAdListener;

public class Uniplay extends BasePlatform{

	public static final String NAME = "Uniplay";
	public static final String VERSION = "3.8.2";
	public static final String CLASS_NAME = "com.uniplay.adsdk.VideoAd";
	
	private static final String TAG = "VideoAd_Uniplay";
	
	/**
	 * Starts at 0. It becomes 1 when a load starts, 2 on ready, 3 on start, and 4 on a failed load
	 * or a null activity or empty key.
	 */
	private int statusCode = 0;
	
	private VideoAd mVideoAd;
	private VideoEventListener mVideoEventListener;
	private Activity mActivity;
	private Context mContext;
	/**
	 * Block id for events and listener calls. show replaces it only with a non-empty value, so an
	 * empty argument keeps the previous id.
	 */
	private String mOurBlockId = "";
	private String mAppkey;
	/**
	 * Raised by onVideoAdComplete, then read and cleared by onVideoAdClose, so each close reports
	 * whether that play completed.
	 */
	private boolean isReward = false;
	
	@Override
	public void preload(Activity pActivity, String pAppkey, String pBlockId,
			String pAppSecret, VideoEventListener pVideoEventListener) {
		
		Log.v(TAG, "Uniplay preload: " + pAppkey);
		
		Class clazz;
		try{
			clazz = Class.forName(CLASS_NAME);
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		if(clazz != null){
			// A null listener keeps any listener stored by an earlier preload.
			if(null != pVideoEventListener){
				mVideoEventListener = pVideoEventListener;
			}
			
			if(pActivity == null){
				Log.v(TAG, "activity error");
				statusCode = 4;
				return;
			}
			
			mActivity = pActivity;
			mContext = mActivity.getApplicationContext();
			
			// With a valid activity but an empty key, the activity and context are already stored
			// when the status goes to 4.
			if(TextUtils.isEmpty(pAppkey)){
				Log.e(TAG, "pAppkey error");
				statusCode = 4;
				return;
			}
			
			mAppkey = pAppkey;
			
			AnalysisBuilder.getInstance().postEvent(mContext, "",
					Config.CACHE_START, VERSION, NAME);

			mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						
						// The listener is attached only when the VideoAd is created. It reads the
						// fields, so later reloads report through whatever activity and listener
						// were stored last.
						if(mVideoAd == null){
							
							mVideoAd = VideoAd.getInstance().init(mActivity, mAppkey, new VideoAdListener() {
								
								@Override
								public void onVideoAdStart() {
									Log.v(TAG, "onVideoAdStart");
									statusCode = 3;
									
									AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId,
											Config.START_VIDEO, VERSION, NAME);
									
									if(mVideoEventListener != null){
										mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
									}
								}
								
								@Override
								public void onVideoAdReady() {
									Log.v(TAG, "onVideoAdReady");
									statusCode = 2;
									
									AnalysisBuilder.getInstance().postEvent(mContext, "",
											Config.CACHE_READY, VERSION, NAME);
									
									if(mVideoEventListener != null){
										mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
									}
								}
								
								@Override
								public void onVideoAdProgress(int pCurrentPos, int pMicroSec) {

								}
								
								@Override
								public void onVideoAdFailed(String pMsg) {
									Log.v(TAG, "onVideoAdFailed: " + pMsg);
									statusCode = 4;
									
									if(mVideoEventListener != null){
										mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
									}
								}
								
								@Override
								public void onVideoAdComplete() {
									Log.v(TAG, "onVideoAdComplete");
									
									isReward = true;
									AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId,
											Config.END_VIDEO, VERSION,NAME);
								}
								
								@Override
								public void onVideoAdClose() {
									Log.v(TAG, "onVideoAdClose");

									if(isReward){
										AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId,
												Config.TYPE_REWARD, VERSION,NAME);
									}
									
									if(mVideoEventListener != null){
										mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
									}
									
									isReward = false;
								}
							});
							
							// Status is set to 1 before loadVideoAd, so a ready callback during
							// the load still ends at 2.
							statusCode = 1;
							
							mVideoAd.loadVideoAd();
						}else{
							statusCode = 1;
							
							mVideoAd.loadVideoAd();
						}
						
					}});
			
		}
		
	}

	@Override
	public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
		
		Log.v(TAG, "Uniplay show: " + pOurBlockId);
		
		if(!TextUtils.isEmpty(pOurBlockId)){
			mOurBlockId = pOurBlockId;
		}
		
		pActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// A show before the ad is ready does nothing: no play, no failure callback and no
				// status change.
				if(mVideoAd != null && statusCode == 2){
					
					AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId, Config.SHOW_VIDEO,
							VERSION, NAME);
					
					mVideoAd.playVideoAd();
				}

			}});
	}

	@Override
	public int getStatusCode() {
		Log.v(TAG, "Uniplay getStatusCode: " + statusCode);
		return statusCode;
	}

	@Override
	public String getPlatformName() {
		return NAME;
	}

}
