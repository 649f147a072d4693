// Stand-in for the audio engine's Java class: init and close do nothing (no audio on the host).
package org.fmod;

import android.content.Context;

public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
