package com.dorrarex.SDK;

import java.util.Map;

/**
 * Actions taken on the end card.
 */
public interface ADFragmentListener {
	void onDownload();

	/** data: the share content the page gave, e.g. title, description, url. */
	void onShare(Map data);

	void onClose();
}
