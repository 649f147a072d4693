package com.veltatra.client.ads;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Mirrors the Activity lifecycle methods so an Activity can forward each call here. The super
 * bridge given to onCreate leads back to the Activity's own implementations.
 */
public interface ActivityBridge {
    void onCreate(Bundle savedInstanceState, ActivityBridge superBridge);

    void onDestroy();

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onBackPressed();
}
