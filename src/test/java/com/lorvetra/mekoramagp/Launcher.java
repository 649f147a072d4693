package com.lorvetra.mekoramagp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Starts the game in its host (Robolectric) and prints what the engine received and the log.
 * Left out of the default test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        ShadowMekorama.calls.clear();
        GameHost host = new GameHost();
        host.start(true);
        host.runGlThread(1280, 720, 3);
        host.stop();
        System.out.println("---- engine calls ----");
        synchronized (ShadowMekorama.calls) {
            for (Object[] call : ShadowMekorama.calls) {
                System.out.println(call[0] + Arrays.deepToString(Arrays.copyOfRange(call, 1, call.length)).replace('[', '(').replace(']', ')'));
            }
        }
        System.out.println("---- log ----");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
