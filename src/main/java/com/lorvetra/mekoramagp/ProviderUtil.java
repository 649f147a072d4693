package com.lorvetra.mekoramagp;

import android.content.Context;

class ProviderUtil {

	// The FileProvider authority is derived from the package name.
	public static String getFileProviderName(Context context) {
		// For package com.example.app this yields com.example.app.provider.
		return context.getPackageName() + ".provider";
	}

}
