package com.dorrarex.SDK;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows the end card page in a WebView, with close and download buttons. The page can also call
 * window.dorrarex.download(), .share(json) and .close(); each goes to the ADFragmentListener on
 * the main thread.
 */
public class ADFragment extends Fragment {
	/** Implemented by the activity that holds the fragment. */
	public interface Host {
	}

	private static final String TAG = "ADFragment";
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ADFragmentListener listener;

	public static ADFragment newInstance(String endCardUrl, String unused) {
		ADFragment fragment = new ADFragment();
		Bundle args = new Bundle();
		args.putString("endCardUrl", endCardUrl);
		fragment.setArguments(args);
		return fragment;
	}

	public void setAdFragmentListener(ADFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		WebView web = new WebView(getActivity());
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setAllowFileAccess(true);
		web.setWebViewClient(new WebViewClient());
		web.addJavascriptInterface(new PageBridge(), "dorrarex");
		root.addView(web, new FrameLayout.LayoutParams(-1, -1));
		Button close = new Button(getActivity());
		close.setText("X");
		close.setOnClickListener(v -> {
			if (listener != null) listener.onClose();
		});
		root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
		Button download = new Button(getActivity());
		download.setText("Download");
		download.setOnClickListener(v -> {
			if (listener != null) listener.onDownload();
		});
		root.addView(download, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		String url = getArguments().getString("endCardUrl");
		Logger.debug(TAG, "end card " + url);
		web.loadUrl(url);
		return root;
	}

	/** Called by the page on the WebView's own thread. */
	public class PageBridge {
		@JavascriptInterface
		public void download() {
			handler.post(() -> {
				if (listener != null) listener.onDownload();
			});
		}

		@JavascriptInterface
		public void close() {
			handler.post(() -> {
				if (listener != null) listener.onClose();
			});
		}

		/** json: an object whose fields are the share content. */
		@JavascriptInterface
		public void share(String json) {
			final Map<String, Object> data = new HashMap<>();
			try {
				JSONObject object = new JSONObject(json);
				for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
					String key = keys.next();
					data.put(key, object.get(key));
				}
			} catch (JSONException e) {
				Logger.error(TAG, "bad share data: " + json);
				return;
			}
			handler.post(() -> {
				if (listener != null) listener.onShare(data);
			});
		}
	}
}
