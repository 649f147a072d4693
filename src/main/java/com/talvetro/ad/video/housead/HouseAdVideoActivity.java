/*
 * Shows a full-screen rewarded house ad: a locally stored video plays first, then an unzipped HTML
 * end card, with an optional in-app browser for the ad's target. onCreate reads an AdConfig from
 * the Intent, stacks three layers in a FrameLayout and posts UPDATEVIEW. The video's prepared and
 * completion callbacks then drive GUNZIP and HTML, and clicks or the end card's JavaScript lead to
 * CLOSE, which reports, restores the volume and finishes. A pool thread moves the shared progress
 * field from 0 to 1000 over the video's length and fires the reward once at 800; writing -1 to
 * progress stops it.
 */
package com.talvetro.ad.video.housead;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.talvetro.ad.video.housead.bean.AdConfig;
import com.talvetro.ad.video.housead.download.HouseAdDownloadManager;
import com.talvetro.ad.video.housead.listener.HouseAdVShowListener;
import com.talvetro.ad.video.housead.listener.HouseAdWebViewJavaScriptListener;
import com.talvetro.ad.video.housead.utils.AdUtil;
import com.talvetro.ad.video.housead.utils.ContextUtil;
import com.talvetro.ad.video.housead.utils.ResourceUtil;
import com.talvetro.ad.video.housead.utils.ThreadPoolExecutorManger;
import com.talvetro.ad.video.housead.utils.ZipUtil;
import com.talvetro.ad.video.housead.view.HouseAdWebViewJavaScriptInterface;
import com.talvetro.ad.video.housead.view.ProgressBarView;
import com.talvetro.ad.video.housead.view.StateView;

import java.io.File;

/**
 * Activity全屏插屏显示容器
 */
@SuppressLint("LongLogTag")
public class HouseAdVideoActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "HouseAd_HouseAdVideoActivity";
    public final static String EXTRA_DATA = "extra_data";
    /**
     * Message codes for mHandler; each sender builds a Message with one of these, and
     * handleMessage dispatches on it.
     */
    private final static int INITVIEW = 1; //初始化view
    private final static int UPDATEVIEW = 2; //更新view
    private final static int GUNZIP = 3; //解压html压缩包
    private final static int HTML = 4; //显示Html
    private final static int CLOSE = 5; //html结束
    private final static int TOAST = 6; //气泡提示
    private final static int WEBVIEW = 7; //显示安卓原生webview
    private final static int TOAST_DOWNLOAD_FINISHED = 8; //气泡提示下载完成
    private final static int PROGRESS_UPDATE = 9; //更新进度条

    /**
     * Playback position in milliseconds, saved by onPause and sought back to in onResume.
     */
    private int currentPlayTime = 0; // 当前播放时间
    private int progress = 0; // 进度(0-1000)，-1表示停止
    /**
     * Bar value computed in onPause from the saved position and copied back into progress by
     * onResume.
     */
    private int progressTemp = 0; // 缓存暂停的值
    /**
     * True while the end card is showing; it stops onResume and the download dialog from
     * restarting the hidden video.
     */
    private boolean mHtmlState = false;
    /**
     * Set while the in-app browser opened from the video, or the mobile-network download dialog,
     * holds playback; the progress loop does not advance while it is true.
     */
    private boolean mPause = false;
    /**
     * Set by the end card's replay call, so updateView reports a review instead of a start;
     * onPrepared then resets progress to 0 and clears it.
     */
    private boolean mReplay = false; // 重播
    /**
     * Derived in onPrepared as duration/1000, so 1000 steps take about as long as the video; 0
     * means the video is under one second long.
     */
    private long mDelay = 0; // 每步进度的间隔(毫秒)
    /**
     * Once true, the reward cannot fire again; both the reward itself and a replay set it, and
     * nothing sets it back to false.
     */
    private boolean mReplayReward = false; // 重播奖励
    private AdConfig mAdConfigBean; // 广告数据
    private HouseAdVShowListener mHouseAdVShowListener; // 广告显示回调
    private HouseAdDownloadManager mHouseAdDownloadManager; // 下载器

    /**
     * Compared with progress in the worker loop; 800 of 1000 is 80% of the video's length.
     */
    private int triggerReward = 800; // 进度到800时触发奖励
    /**
     * Music stream level read in initVariables; CLOSE writes it back, undoing any mute made with
     * the sound button.
     */
    private int mVolume = 0; // 当前音量
    /**
     * Level saved by voiceControl just before muting; it is restored on unmute only when it is
     * non-zero.
     */
    private int mTempVolume = 0; // 临时音量
    private AudioManager mAudioManager; // 管理音量
    private String mAudioState; // on为静音 off为非静音
    private VideoView mVideoView; // 播放器
    private WebView mWvLandingPage; // 着陆页
    private WebView mWvBrowser; // 内置浏览器
    private ProgressBarView mProgressBarView; // 底部进度条
    private RelativeLayout mVideoParentView; // 视频父视图
    private RelativeLayout mLandingPageParentView; // 着陆页
    private RelativeLayout mSystemWebViewParentView; // 内置浏览器版
    /**
     * Root content view; children added later are drawn on top, so the video layer, added last,
     * covers the other two.
     */
    private FrameLayout mFrameParentView;

    /**
     * Created by the field initialiser on the main thread, so every message sent here, from the
     * pool thread or from WebView callbacks, is handled on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        @SuppressLint("LongLogTag")
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage-->" + msg.what);
            super.handleMessage(msg);
            switch (msg.what) {
                case INITVIEW:
                    break;
                case UPDATEVIEW:
                    updateView();
                    break;
                case GUNZIP:
                    gunzip();
                    break;
                case HTML:
                    loadHtml();
                    break;
                case CLOSE:
                    // Writing -1 ends the progress loop before the activity goes. The close event
                    // is reported, the starting volume restored, and finish is called; this is the
                    // only place the activity finishes itself.
                    progress = -1;
                    mHtmlState = false;
                    if (mHouseAdVShowListener != null) {
                        mHouseAdVShowListener.onHtmlEnd(mAdConfigBean);
                    }
                    if (mAudioManager != null) {
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
                    }
                    finish();
                    break;
                case WEBVIEW:
                    if (mWvBrowser != null) {
                        // Used for the in-app browser chosen from the end card (jumpType 3): the
                        // landing page is hidden so the browser layer below it can show.
                        mWvBrowser.loadUrl(mAdConfigBean.targetUrl);
                    }
                    mLandingPageParentView.setVisibility(View.GONE);
                    mSystemWebViewParentView.setVisibility(View.VISIBLE);
                    break;
                case TOAST_DOWNLOAD_FINISHED:
                    Toast.makeText(getApplicationContext(), "Download finished", Toast.LENGTH_SHORT).show();
                    break;
                case PROGRESS_UPDATE:
                    // Drops any other pending steps, then advances the bar by one of its 1000
                    // steps.
                    removeMessages(PROGRESS_UPDATE);
                    progress = progress + 1;
                    mProgressBarView.setProgress(progress);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate-->" + this);
        long startTime = System.currentTimeMillis();
        // Each callback posts an analytics event for this ad and forwards to the SDK singleton.
        // onVideoOver and onHtmlStart do nothing, a review only posts the retry event, and a play
        // failure only reaches the SDK.
        mHouseAdVShowListener = new HouseAdVShowListener() {
            @Override
            public void onVideoStart(AdConfig adConfigBean) {
                Log.d(TAG, "onVideoStart---------->");
                AnalysisBuilder.getInstance().postEvent(getApplicationContext(), adConfigBean.requestId, adConfigBean.adId, adConfigBean.originalityId, adConfigBean.adUnitId, HouseAdVideoConfig.POST_ONADSHOW);
                HouseAdVideoSDK.getInstance().onAdShow(HouseAdVideoActivity.this, "");
            }

            @Override
            public void onVideoOver(AdConfig adConfigBean) {
            }

            @Override
            public void onVideoReward(AdConfig adConfigBean) {
                AnalysisBuilder.getInstance().postEvent(getApplicationContext(), adConfigBean.requestId, adConfigBean.adId, adConfigBean.originalityId, adConfigBean.adUnitId, HouseAdVideoConfig.POST_ONADREWARD);
                HouseAdVideoSDK.getInstance().onAdReward(HouseAdVideoActivity.this, "");
            }

            @Override
            public void onVideoClick(AdConfig adConfigBean) {
                AnalysisBuilder.getInstance().postEvent(getApplicationContext(), adConfigBean.requestId, adConfigBean.adId, adConfigBean.originalityId, adConfigBean.adUnitId, HouseAdVideoConfig.POST_ONADCLICK);
                HouseAdVideoSDK.getInstance().onAdClick(HouseAdVideoActivity.this, "");
            }

            @Override
            public void onHtmlStart(AdConfig adConfigBean) {
            }

            @Override
            public void onHtmlEnd(AdConfig adConfigBean) {
                AnalysisBuilder.getInstance().postEvent(getApplicationContext(), adConfigBean.requestId, adConfigBean.adId, adConfigBean.originalityId, adConfigBean.adUnitId, HouseAdVideoConfig.POST_ONADCLOSE);
                HouseAdVideoSDK.getInstance().onAdClose(HouseAdVideoActivity.this, "");
            }

            @Override
            public void onHtmlClick(AdConfig adConfigBean) {
                AnalysisBuilder.getInstance().postEvent(getApplicationContext(), adConfigBean.requestId, adConfigBean.adId, adConfigBean.originalityId, adConfigBean.adUnitId, HouseAdVideoConfig.POST_ONADCLICK);
                HouseAdVideoSDK.getInstance().onAdClick(HouseAdVideoActivity.this, "");
            }

            @Override
            public void onVideoReview(AdConfig adConfigBean) {
                AnalysisBuilder.getInstance().postEvent(getApplicationContext(), adConfigBean.requestId, adConfigBean.adId, adConfigBean.originalityId, adConfigBean.adUnitId, HouseAdVideoConfig.POST_ONADRETRY);
            }

            @Override
            public void onPlayFailed(AdConfig adConfigBean) {
                HouseAdVideoSDK.getInstance().onPlayFailed(HouseAdVideoActivity.this, "");
            }
        };
        // Without the extra, no window flags, views or download manager are set up.
        mAdConfigBean = this.getIntent().getParcelableExtra(EXTRA_DATA);
        if (mAdConfigBean != null) {
            // Window features must be requested before initViews calls setContentView, or the
            // framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE); //去Activity标题栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //设置全屏
            initVariables();
            initViews();
            long endTime = System.currentTimeMillis();
            Log.d(TAG, "onCrate time-->" + (endTime - startTime));
            // Fetched after the views are built. onResume and onPause register and unregister its
            // completion receiver, and their null checks cover the case where the extra was
            // absent.
            mHouseAdDownloadManager = HouseAdDownloadManager.getInstance(getApplicationContext());
            Log.d(TAG, "register complete receiver");
        }
    }

    /**
     * Reads the music stream level once; initVideoView uses it to choose the starting mute icon,
     * and CLOSE restores it.
     */
    private void initVariables() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds the three full-size layers and their children, then starts playback by posting
     * UPDATEVIEW.
     */
    private void initViews() {
        long startTime = System.currentTimeMillis();
        mFrameParentView = new FrameLayout(getApplicationContext());
        mFrameParentView.setFocusable(true);
        mFrameParentView.requestFocus(View.FOCUS_DOWN);
        mFrameParentView.setBackgroundColor(Color.BLACK);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(mFrameParentView, params);

        // 系统Webview父视图
        mSystemWebViewParentView = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams systemWebViewParentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        systemWebViewParentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mFrameParentView.addView(mSystemWebViewParentView, systemWebViewParentParams);

        // html显示父亲视图
        mLandingPageParentView = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams landingPageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        landingPageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mFrameParentView.addView(mLandingPageParentView, landingPageParams);

        // 视频父视图
        mVideoParentView = new RelativeLayout(getApplicationContext());
        // Added last, so it sits above the landing page and browser layers, which show only once
        // this layer is set to GONE.
        mFrameParentView.addView(mVideoParentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initVideoView();
        initLandingPageView();
        initSystemWebView();

        // Posted rather than called, so updateView runs after the current main-thread work,
        // including the rest of onCreate, has finished.
        Message msg = new Message();
        msg.what = UPDATEVIEW; // 显示视频
        mHandler.sendMessage(msg);
        long endTime = System.currentTimeMillis();
        Log.d(TAG, "initView Time-->" + (endTime - startTime));
    }

    /**
     * Fills the video layer with the player, the close, download and sound buttons, and the
     * progress bar; the close and download buttons are shown only when AdConfig allows them.
     */
    private void initVideoView() {
        mVideoView = new VideoView(getApplicationContext());
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVideoParentView.addView(mVideoView, videoParams);

        // 关闭按钮
        StateView closeVideoBtn = new StateView(getApplicationContext());
        // Framework ids are reused as tags. onClick switches on them, so each clickable view must
        // keep its own distinct id.
        closeVideoBtn.setId(android.R.id.closeButton);
        closeVideoBtn.requestFocus();
        closeVideoBtn.setViewStates(ResourceUtil.getResource(getApplicationContext(), "housead_close.png"), ResourceUtil.getResource(getApplicationContext(), "housead_close.png"));
        RelativeLayout.LayoutParams closeVideoBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeVideoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        closeVideoBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Shown and clickable only when closeButton is "0"; any other value hides it. equals is
        // called on the field, so closeButton must be non-null.
        if (mAdConfigBean.closeButton.equals("0")) {
            closeVideoBtn.setVisibility(View.VISIBLE);
            closeVideoBtn.setOnClickListener(this);
        } else {
            closeVideoBtn.setVisibility(View.GONE);
        }
        mVideoParentView.addView(closeVideoBtn, closeVideoBtnParams);

        // 下载按钮
        StateView downloadBtn = new StateView(getApplicationContext());
        downloadBtn.setId(android.R.id.button1);
        downloadBtn.requestFocus();
        downloadBtn.setViewStates(ResourceUtil.getResource(getApplicationContext(), "housead_download_button.png"), ResourceUtil.getResource(getApplicationContext(), "housead_download_button.png"));
        RelativeLayout.LayoutParams downloadBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        downloadBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        downloadBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Same rule as the close button: only "0" shows it and attaches the click handler, and
        // downloadButton must be non-null.
        if (mAdConfigBean.downloadButton.equals("0")) {
            downloadBtn.setVisibility(View.VISIBLE);
            downloadBtn.setOnClickListener(this);
        } else {
            downloadBtn.setVisibility(View.GONE);

        }
        mVideoParentView.addView(downloadBtn, downloadBtnParams);

        // 声音控制按钮
        StateView audioBtn = new StateView(getApplicationContext());
        audioBtn.setId(android.R.id.button2);
        // The sound button has no config switch and is added visible in every case.
        audioBtn.setOnClickListener(this);
        audioBtn.requestFocus();
        // The starting icon follows mVolume: 0 shows mute_on and sets mAudioState to "on", meaning
        // muted; any other level shows mute_off and "off".
        if (mAudioManager != null) {
            if (mVolume == 0) {
                audioBtn.setViewStates(ResourceUtil.getResource(getApplicationContext(), "housead_mute_on.png"), ResourceUtil.getResource(getApplicationContext(), "housead_mute_on.png"));
                mAudioState = "on";
            } else {
                audioBtn.setViewStates(ResourceUtil.getResource(getApplicationContext(), "housead_mute_off.png"), ResourceUtil.getResource(getApplicationContext(), "housead_mute_off.png"));
                mAudioState = "off";
            }
        } else {
            if (mVolume == 0) {
                audioBtn.setViewStates(ResourceUtil.getResource(getApplicationContext(), "housead_mute_on.png"), ResourceUtil.getResource(getApplicationContext(), "housead_mute_on.png"));
                mAudioState = "on";
            } else {
                audioBtn.setViewStates(ResourceUtil.getResource(getApplicationContext(), "housead_mute_off.png"), ResourceUtil.getResource(getApplicationContext(), "housead_mute_off.png"));
                mAudioState = "off";
            }
        }
        RelativeLayout.LayoutParams audioBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        audioBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        audioBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mVideoParentView.addView(audioBtn, audioBtnParams);

        // 底部进度条
        mProgressBarView = new ProgressBarView(getApplicationContext());
        mProgressBarView.setId(android.R.id.progress);
        mProgressBarView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams progressBarViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mVideoParentView.addView(mProgressBarView, progressBarViewParams);
    }

    /**
     * Builds the end-card WebView inside its layer and hides the layer until loadHtml shows it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initLandingPageView() {
        // Runs at once here, on the UI thread: close and a click may use these views from the start.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLandingPageParentView.setBackgroundColor(Color.WHITE);
                mWvLandingPage = new WebView(getApplicationContext());
                mWvLandingPage.requestFocus();
                // JavaScript is needed because loadHtml calls the page's replayButton() and the
                // page calls back through the interface added there.
                mWvLandingPage.getSettings().setJavaScriptEnabled(true); // 开启Javascript
                mWvLandingPage.getSettings().setSupportZoom(true); // 开启缩放
                mWvLandingPage.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 设置缩放
                mWvLandingPage.getSettings().setLoadWithOverviewMode(true); // 设置缩放适应
                mWvLandingPage.getSettings().setUseWideViewPort(true);
                RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mLandingPageParentView.addView(mWvLandingPage, webViewParams);
                mLandingPageParentView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Builds the in-app browser layer: an address box at the top, the WebView, and a back button
     * at the bottom. The whole layer starts hidden.
     */
    private void initSystemWebView() {
        // Runs at once here, on the UI thread: close and a click may use these views from the start.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSystemWebViewParentView.setBackgroundColor(Color.WHITE);
                //1.系统的webvivew
                mWvBrowser = new WebView(getApplicationContext());
                mWvBrowser.requestFocus();
                mWvBrowser.getSettings().setSupportZoom(true); // 开启缩放
                mWvBrowser.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 设置缩放
                mWvBrowser.getSettings().setLoadWithOverviewMode(true); // 设置缩放适应
                mWvBrowser.getSettings().setUseWideViewPort(true);
                // With a plain WebViewClient set, links are loaded inside this WebView instead of
                // being handed to another app.
                mWvBrowser.setWebViewClient(new WebViewClient());
                // 添加进父视图
                RelativeLayout.LayoutParams systemWebViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                systemWebViewParams.addRule(RelativeLayout.BELOW, 123);
                systemWebViewParams.addRule(RelativeLayout.ABOVE, 456);
                mSystemWebViewParentView.addView(mWvBrowser, systemWebViewParams);

                //2.编辑框
                EditText etBrowser = new EditText(getApplicationContext());
                RelativeLayout.LayoutParams etBrowserParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                etBrowserParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                etBrowser.setId(android.R.id.edit);
                // The box only shows the target URL; nothing reads its text back.
                etBrowser.setText(mAdConfigBean.targetUrl);
                etBrowser.setTextColor(Color.BLACK);
                mSystemWebViewParentView.addView(etBrowser, etBrowserParams);

                //3.返回
                Button btnBrowser = new Button(getApplicationContext());
                btnBrowser.setText("返回");
                RelativeLayout.LayoutParams btnBrowserParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                btnBrowserParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                btnBrowser.setId(android.R.id.button3);
                // Button3 is handled in onClick, which returns to either the video or the end
                // card, depending on mPause.
                btnBrowser.setOnClickListener(HouseAdVideoActivity.this);
                mSystemWebViewParentView.addView(btnBrowser, btnBrowserParams);
                // Stays hidden until the download button (jumpType 3) or the WEBVIEW message shows
                // it.
                mSystemWebViewParentView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs for the first play and for every replay. It shows the video layer, hides the other two,
     * plays the local file, reports a start or a review, and attaches the prepared and completion
     * listeners.
     */
    public void updateView() {
        Log.d(TAG, "updateView--->");
        mVideoParentView.setVisibility(View.VISIBLE);
        if (mLandingPageParentView != null) {
            mLandingPageParentView.setVisibility(View.GONE);
        }
        if (mSystemWebViewParentView != null) {
            mSystemWebViewParentView.setVisibility(View.GONE);
        }

        String videoPath = "";
        try {
            // The video is expected under the last URL segment. For example, a videoUrl ending in
            // "/clip.mp4" plays AD_VIDEO_ROOT_PATH/clip.mp4. A null URL throws here, reports
            // onPlayFailed and leaves videoPath empty.
            String videoName = mAdConfigBean.videoUrl.substring(mAdConfigBean.videoUrl.lastIndexOf("/") + 1);
            videoPath = HouseAdVideoConfig.AD_VIDEO_ROOT_PATH + File.separator + videoName;
        } catch (Exception e) {
            e.printStackTrace();
            if (mHouseAdVShowListener != null) {
                mHouseAdVShowListener.onPlayFailed(mAdConfigBean);
            }
        }
        try {
            // Playback is still attempted after a path failure, so one bad config can report
            // onPlayFailed twice.
            mVideoView.setVideoPath(videoPath);
            mVideoView.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (mHouseAdVShowListener != null) {
                mHouseAdVShowListener.onPlayFailed(mAdConfigBean);
            }
        }

        // Reported whether or not the steps above failed; mReplay chooses a review over a start.
        if (mHouseAdVShowListener != null) {
            if (mReplay) {
                mHouseAdVShowListener.onVideoReview(mAdConfigBean);
            } else {
                mHouseAdVShowListener.onVideoStart(mAdConfigBean);
            }
        }

        // Listeners are set after start(). Preparation finishes asynchronously, and its callback
        // runs on this same main thread, so it cannot run before they are attached.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Integer milliseconds per step. A 30,000 ms video gives 30 ms, so the 1000 steps
                // span the video and the reward at 800 fires near 24 s. A video under 1000 ms
                // gives 0 and is treated as damaged: no progress loop starts and nothing is
                // unzipped.
                mDelay = mVideoView.getDuration() / 1000;
                if (mDelay != 0) {
                    if (mReplay) {
                        // A replay restarts the bar from 0; the reward stays blocked because
                        // onVideoReplay already set mReplayReward.
                        progress = 0;
                        mReplay = false;
                    }
                    progressBarRefresh(mDelay);
                    Message msg = new Message();
                    // The end card is unzipped while the video plays, so it is ready when HTML
                    // arrives; this happens again on each replay.
                    msg.what = GUNZIP;
                    mHandler.sendMessage(msg);
                } else {
                    if (HouseAdVideoConfig.DEBUG_LOG) {
                        Log.e(TAG, "The video has been damaged");
                    }
                }
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer pMediaPlayer) {
                if (mHouseAdVShowListener != null) {
                    mHouseAdVShowListener.onVideoOver(mAdConfigBean);
                }
                // Stops the progress loop, then switches to the end card.
                progress = -1;
                Message msg = new Message();
                msg.what = HTML;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Wires the end card's JavaScript bridge, finds index.html in the unzipped folder and shows
     * the landing page layer. If index.html is missing or anything throws, the ad ends through
     * CLOSE.
     */
    private void loadHtml() {
        HouseAdWebViewJavaScriptInterface jsInterface = new HouseAdWebViewJavaScriptInterface(new HouseAdWebViewJavaScriptListener() {
            // Called by the page. JavaScript bridge methods run off the main thread, so the replay
            // is posted as UPDATEVIEW. Setting mReplayReward prevents a second reward.
            @Override
            public void onVideoReplay() {
                mPause = false;
                mReplay = true;
                mReplayReward = true; // 设置不需要再触发奖励
                mHtmlState = false;
                Message msg = new Message();
                msg.what = UPDATEVIEW;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onDownloadClick() {
                mSystemWebViewParentView.setVisibility(View.GONE);
                Log.d(TAG, "onDownloadClick    jumpType-->" + mAdConfigBean.jumpType);
                // jumpType跳转内容：0.下载 1.应用商店 2.系统默认浏览器 3.APP内置浏览器（URL）7.强制下载
                if (mAdConfigBean.targetUrl != null) {
                    // Same routing as onDownloadButtonClick, but without its analytics events: the
                    // store and the system browser close the ad, 3 opens the in-app browser via
                    // WEBVIEW, and 0 and 7 start the download. Any other value does nothing beyond
                    // the click report.
                    if (mAdConfigBean.jumpType == 0) {
                        startDownloadApk(mAdConfigBean.targetUrl);
                    } else if (1 == mAdConfigBean.jumpType) {
                        try {
                            // The market scheme is tried first. ActivityNotFoundException means no
                            // app handles it, so the web store page for the same id is opened
                            // instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mAdConfigBean.targetUrl)));
                            if (HouseAdVideoConfig.DEBUG_LOG) {
                                Log.v(TAG, "jump to application market in html5： market://details?id=" + mAdConfigBean.targetUrl);
                            }
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mAdConfigBean.targetUrl)));
                        }
                        Message msg = new Message();
                        msg.what = CLOSE;
                        mHandler.sendMessage(msg);
                    } else if (2 == mAdConfigBean.jumpType) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAdConfigBean.targetUrl)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Message msg = new Message();
                        msg.what = CLOSE;
                        mHandler.sendMessage(msg);
                    } else if (3 == mAdConfigBean.jumpType) {
                        Message msg = new Message();
                        msg.what = WEBVIEW;
                        mHandler.sendMessage(msg);
                    } else if (7 == mAdConfigBean.jumpType) {
                        startDownloadApk(mAdConfigBean.targetUrl);
                    }
                }
                // Reported on every call, including when targetUrl is null or the jumpType is
                // unknown.
                if (mHouseAdVShowListener != null) {
                    mHouseAdVShowListener.onHtmlClick(mAdConfigBean);
                }
            }

            @Override
            public void onAdClose() {
                Message msg = new Message();
                msg.what = CLOSE;
                mHandler.sendMessage(msg);
            }
        });
        // The page reaches the listener above through this object name.
        mWvLandingPage.addJavascriptInterface(jsInterface, "MobgiNativeObject");
        try {
            // The folder is named after the htmlUrl's file name as AdUtil derives it. If the
            // folder is missing, listFiles returns null, the loop throws, and the catch below
            // sends CLOSE.
            File file = new File(HouseAdVideoConfig.AD_HTML_ROOT_PATH + "/" + AdUtil.getFileNameByUrl(mAdConfigBean.htmlUrl));
            File targetFile = null;
            File[] fileList = file.listFiles();
            // A top-level index.html ends the search. A match found inside a subfolder is kept,
            // but the scan goes on, so a later top-level or subfolder match replaces it. Only one
            // level of subfolders is searched.
            for (int i = 0; i < fileList.length; i++) {
                if ("index.html".equals(fileList[i].getName())) {
                    targetFile = new File(fileList[i].getPath());
                    break;
                }
                if (fileList[i].isDirectory()) {
                    File[] filelist = fileList[i].listFiles();
                    for (int j = 0; j < filelist.length; j++) {
                        if ("index.html".equals(filelist[j].getName())) {
                            targetFile = new File(filelist[j].getPath());
                            break;
                        }
                    }
                }
            }
            if (targetFile != null && targetFile.exists()) {
                mWvLandingPage.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        //加载完毕后调用js的replayButton方法
                        if (HouseAdVideoConfig.DEBUG_LOG) {
                            Log.v(TAG, "load javascript");
                        }
                        // Calls the page's replayButton() each time a page load finishes.
                        mWvLandingPage.loadUrl("javascript:replayButton()");
                    }
                });
                mWvLandingPage.loadUrl("file://" + targetFile.getPath());
                // mHtmlState stops onResume and the download dialog from restarting the hidden
                // video.
                mHtmlState = true;
                mVideoParentView.setVisibility(View.GONE);
                mLandingPageParentView.setVisibility(View.VISIBLE);
                mSystemWebViewParentView.setVisibility(View.GONE);
            } else {
                if (HouseAdVideoConfig.DEBUG_LOG) {
                    Log.e(TAG, "lost index html");
                }
                // Without index.html the end card cannot show, so the ad closes.
                Message msg = new Message();
                msg.what = CLOSE;
                mHandler.sendMessage(msg);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            mHtmlState = false;
            Message msg = new Message();
            msg.what = CLOSE;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on a pool thread and shares progress, mPause and mReplayReward with the main thread.
     * Each onPrepared with a non-zero delay starts one such loop. The loop ends when progress
     * reaches 1000 or is set to -1.
     */
    private void progressBarRefresh(final long delay) {
        ThreadPoolExecutorManger.getInstance().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Loops while progress is below 1000 and not -1. While mPause is set, it keeps
                // looping but neither advances nor sleeps.
                while (progress <= 1000 && progress != 1000 && progress != -1) {
                    if (!mPause) {
                        progress = progress + 1;
                        mProgressBarView.setProgress(progress);
                        try {
                            Thread.sleep(delay);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 进度条判断
                        if (progress >= triggerReward) {
                            // 比较条件 1.当前显示的是视频 并非 着陆页 2.未触发奖励
                            if (mVideoParentView.getVisibility() == View.VISIBLE && !mReplayReward) {
                                // Set before reporting, so the reward fires at most once per
                                // activity, even across replays.
                                mReplayReward = true;
                                if (HouseAdVideoConfig.DEBUG_LOG) {
                                    Log.v(TAG, "progressbar trigger reward");
                                }
                                if (mHouseAdVShowListener != null) {
                                    mHouseAdVShowListener.onVideoReward(mAdConfigBean);
                                }
                                Message msg = new Message();
                                msg.what = TOAST;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "桌面切回继续播放" + progressTemp);
        // 非HTML状态、未为内置浏览器或下载提示暂停且视频未在播放时，从暂停位置继续播放
        if (!mHtmlState && !mPause && mVideoView != null && !mVideoView.isPlaying()) {
            // Restores what onPause saved; currentPlayTime and progressTemp both start at 0.
            mVideoView.seekTo(currentPlayTime);
            mVideoView.start();
            progress = progressTemp;
        }

        if (mHouseAdDownloadManager != null) {
            // Paired with the unregister in onPause, so the download completion receiver is
            // registered only while the activity is in the foreground.
            mHouseAdDownloadManager.registerCompleteReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (HouseAdVideoConfig.DEBUG_LOG) {
            Log.v(TAG, "relativelayout onWindowVisibilityChanged");
        }
        // 如果当前播放的是视频
        if (mVideoView != null && mVideoView.isPlaying()) {
            // Only a video that is actually playing has its position saved.
            currentPlayTime = mVideoView.getCurrentPosition();
            mVideoView.pause(); // 暂停播放器
            // The position is converted to bar steps and then raised by 50. For example, 12,000 ms
            // of 30,000 ms gives 400, so progressTemp becomes 450.
            progressTemp = (int) (((float) currentPlayTime / mVideoView.getDuration()) * 1000);
            progressTemp = progressTemp + 50;
            // Setting -1 stops the loop thread; onResume later writes progressTemp back.
            progress = -1;
        }

        if (mHouseAdDownloadManager != null) {
            mHouseAdDownloadManager.unregisterCompleteReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages so no CLOSE, HTML or UPDATEVIEW runs against a destroyed
        // activity; the two WebViews are then released.
        mHandler.removeCallbacksAndMessages(null);
        if (mWvLandingPage != null) {
            mWvLandingPage.destroy();
        }
        if (mWvBrowser != null) {
            mWvBrowser.destroy();
        }
    }

    /**
     * Left empty so the back key does nothing; the activity finishes itself only from the CLOSE
     * message.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        // Switches on the framework ids set on the buttons in initVideoView and initSystemWebView.
        switch (v.getId()) {
            case android.R.id.closeButton:
                closeVideo((StateView) v);
                break;
            case android.R.id.button1:
                onDownloadButtonClick();
                break;
            case android.R.id.button2:
                voiceControl((StateView) v);
                break;
            case android.R.id.button3:
                // If mPause is set, the browser was opened from the video (download button,
                // jumpType 3), so playback resumes and the video layer returns. Otherwise it was
                // opened from the end card, which is shown again.
                if (mPause) {
                    mPause = false;
                    mVideoView.start();
                    mVideoParentView.setVisibility(View.VISIBLE);
                    mLandingPageParentView.setVisibility(View.GONE);
                } else {
                    mLandingPageParentView.setVisibility(View.VISIBLE);
                }
                mSystemWebViewParentView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 声音控制
     */
    private void voiceControl(StateView pAudioBtn) {
        // "on" means muted. Unmuting restores mTempVolume only when it is non-zero, so if the
        // stream was silent at start, unmuting changes only the icon.
        if ("on".equals(mAudioState)) {
            pAudioBtn.setViewStates(ResourceUtil.getResource(getApplicationContext(), "housead_mute_off.png"), ResourceUtil.getResource(getApplicationContext(), "housead_mute_off.png"));
            mAudioState = "off";
            if (mTempVolume != 0) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mTempVolume, 0);
            }
        } else if ("off".equals(mAudioState)) {
            // Saves the current level before muting, so the next unmute can return to it.
            mTempVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            pAudioBtn.setViewStates(ResourceUtil.getResource(getApplicationContext(), "housead_mute_on.png"), ResourceUtil.getResource(getApplicationContext(), "housead_mute_on.png"));
            mAudioState = "on";
        }
    }

    /**
     * Routes the video's download button by jumpType and posts the matching analytics event.
     * onVideoClick is reported at the end, except when the jumpType 3 branch returns early on an
     * empty URL.
     */
    private void onDownloadButtonClick() {
        if (mAdConfigBean.targetUrl != null) {
            if (mAdConfigBean.jumpType == 0) {
                startDownloadApk(mAdConfigBean.targetUrl);
            } else if (1 == mAdConfigBean.jumpType) {
                try {
                    String url = "market://details?id=" + mAdConfigBean.targetUrl;
                    if (HouseAdVideoConfig.DEBUG_LOG) {
                        Log.v(TAG, "jump to application market： " + url);
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mAdConfigBean.targetUrl)));
                }
                // After handing off to the store, the ad closes through CLOSE.
                Message msg = new Message();
                msg.what = CLOSE;
                mHandler.sendMessage(msg);
                AnalysisBuilder.getInstance().postEvent(getApplicationContext(), mAdConfigBean.requestId, mAdConfigBean.adId, mAdConfigBean.originalityId, mAdConfigBean.adUnitId, HouseAdVideoConfig.POST_APP_STORE);

            } else if (2 == mAdConfigBean.jumpType) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAdConfigBean.targetUrl)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = CLOSE;
                mHandler.sendMessage(msg);
                AnalysisBuilder.getInstance().postEvent(getApplicationContext(), mAdConfigBean.requestId, mAdConfigBean.adId, mAdConfigBean.originalityId, mAdConfigBean.adUnitId, HouseAdVideoConfig.POST_SYSTEM_BROWSER);
            } else if (3 == mAdConfigBean.jumpType) {
                // An empty target leaves the video playing and skips the click report.
                if (TextUtils.isEmpty(mAdConfigBean.targetUrl)) {
                    Log.d(TAG, "diy browser targeturl is null");
                    return;
                }
                // mPause stops the progress loop from advancing and tells the browser's back
                // button to resume the video.
                mVideoView.pause();
                mPause = true;
                mWvBrowser.loadUrl(mAdConfigBean.targetUrl);
                mVideoParentView.setVisibility(View.GONE);
                mLandingPageParentView.setVisibility(View.GONE);
                mSystemWebViewParentView.setVisibility(View.VISIBLE);
                AnalysisBuilder.getInstance().postEvent(getApplicationContext(), mAdConfigBean.requestId, mAdConfigBean.adId, mAdConfigBean.originalityId, mAdConfigBean.adUnitId, HouseAdVideoConfig.POST_APP_BROWSER);
            } else if (7 == mAdConfigBean.jumpType) {
                // Treated the same as 0: both start the APK download.
                startDownloadApk(mAdConfigBean.targetUrl);
            }
        }
        if (mHouseAdVShowListener != null) {
            mHouseAdVShowListener.onVideoClick(mAdConfigBean);
        }
    }

    /**
     * Skips the rest of the video: switches to the pressed icon, stops the progress loop and the
     * player, and shows the end card. The activity stays open until the end card leads to CLOSE.
     */
    private void closeVideo(StateView pCloseBtn) {
        pCloseBtn.setViewStates(ResourceUtil.getResource(getApplicationContext(), "housead_close_end.png"), ResourceUtil.getResource(getApplicationContext(), "housead_close_end.png"));
        progress = -1;
        mVideoView.stopPlayback();
        Message msg = new Message();
        msg.what = HTML;
        mHandler.sendMessage(msg);
    }

    /**
     * An empty URL does nothing. Network type 1 enqueues at once; type 0, marked by the comment
     * below as mobile, pauses a playing video and asks first; any other type only shows a toast.
     */
    private void startDownloadApk(String pDownloadUrl) {
        if (!TextUtils.isEmpty(pDownloadUrl)) {
            if (1 == ContextUtil.getNetworkTypeInt(getApplicationContext())) {
                mHouseAdDownloadManager.enqueue(mAdConfigBean);
            } else if (ContextUtil.getNetworkTypeInt(getApplicationContext()) == 0) { // 移动网络弹框提示用户
                if (mVideoView.isPlaying()) {
                    mPause = true;
                    mVideoView.pause();
                }
                AlertDialog alertDialog = new AlertDialog.Builder(HouseAdVideoActivity.this)
                        .setTitle("警告")
                        .setMessage("当前网络环境为移动网络，下载需要消耗流量，是否继续下载？")
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            // Both dialog buttons clear mPause and restart the video unless the
                            // end card is showing; only this one enqueues the download.
                            public void onClick(DialogInterface dialog, int which) {
                                mPause = false;
                                if (!mHtmlState) {
                                    mVideoView.start();
                                }
                                dialog.dismiss();
                                mHouseAdDownloadManager.enqueue(mAdConfigBean);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mPause = false;
                                if (!mHtmlState) {
                                    mVideoView.start();
                                }
                                dialog.dismiss();
                            }
                        })
                        .create();
                // Together with setCancelable(false), this means only the two buttons close the
                // dialog, so mPause is cleared through them.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else {
                Toast.makeText(getApplicationContext(), "network error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Extracts the end-card zip, expected under AD_HTML_ROOT_PATH by the last segment of htmlUrl,
     * into a folder named by AdUtil.getFileNameByUrl. It runs on the main thread from the GUNZIP
     * message. A missing zip is only logged; loadHtml then finds no index.html and closes the ad.
     */
    private void gunzip() {
        try {
            if ("rar".equals(AdUtil.getFileFormat(mAdConfigBean.htmlUrl))) {
                if (HouseAdVideoConfig.DEBUG_LOG) {
                    Log.e(TAG, "The package should be zip instead of rar");
                }
            }
            File file = new File(HouseAdVideoConfig.AD_HTML_ROOT_PATH + mAdConfigBean.htmlUrl.substring(mAdConfigBean.htmlUrl.lastIndexOf("/") + 1));
            if (file.exists()) {
                File zipFiles = new File(HouseAdVideoConfig.AD_HTML_ROOT_PATH + mAdConfigBean.htmlUrl.substring(mAdConfigBean.htmlUrl.lastIndexOf("/") + 1) + "/");
                if (!zipFiles.exists() && !zipFiles.isDirectory()) {
                    zipFiles.mkdirs();
                }
                ZipUtil.upZipFile(file, HouseAdVideoConfig.AD_HTML_ROOT_PATH + AdUtil.getFileNameByUrl(mAdConfigBean.htmlUrl) + "/");
            } else {
                if (HouseAdVideoConfig.DEBUG_LOG) {
                    Log.e(TAG, "lost the zip");
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed here, so a failed extraction shows up later, when
            // loadHtml looks for index.html.
            e.printStackTrace();
            if (HouseAdVideoConfig.DEBUG_LOG) {
                Log.e(TAG, "failed to up zip");
            }
        }
    }
}
