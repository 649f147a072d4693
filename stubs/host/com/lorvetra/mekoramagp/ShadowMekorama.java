/*
 * Host-side stand-in for the game's native engine library (libmekoramagp), which cannot be had:
 * a Robolectric shadow of every native method of the game activity. Each call is recorded with its
 * arguments, in order, and answered plainly: on_back false (the engine does not handle back),
 * level_name_is_safe true for text that is not blank, a(int) no key.
 */
package com.lorvetra.mekoramagp;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each engine call is kept as one array with the method name at index 0 and the boxed arguments
 * after it, so update_touch(3, 1f, 2f) is stored as {"update_touch", 3, 1.0f, 2.0f}, and
 * callsOf("update_touch") gives back {3, 1.0f, 2.0f}.
 */
@Implements(Mekorama.class)
public class ShadowMekorama extends ShadowActivity {

    /** Every engine call so far: the method's name, then its arguments. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

    static void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /** The arguments of each recorded call of that name, in order. */
    public static List<Object[]> callsOf(String name) {
        List<Object[]> found = new ArrayList<Object[]>();
        // Looping over a synchronized list needs its lock held by hand; otherwise a call recorded
        // from another thread during the loop could throw ConcurrentModificationException.
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    Object[] args = new Object[call.length - 1];
                    System.arraycopy(call, 1, args, 0, args.length);
                    found.add(args);
                }
            }
        }
        return found;
    }

    @Implementation protected static void remove_touch(int touch_id) { record("remove_touch", touch_id); }
    @Implementation protected static void update_touch(int touch_id, float x, float y) { record("update_touch", touch_id, x, y); }
    @Implementation protected static void add_touch(int touch_id) { record("add_touch", touch_id); }
    @Implementation protected static boolean on_back() { record("on_back"); return false; }
    @Implementation protected static void on_destroy() { record("on_destroy"); }
    @Implementation protected static void change_language(int language_id) { record("change_language", language_id); }
    @Implementation protected static void init_language() { record("init_language"); }
    @Implementation protected static void test_string(String text) { record("test_string", text); }
    @Implementation protected static void scan_finished(byte[] result, int size) { record("scan_finished", result, size); }
    @Implementation protected static void asset_share_finished(boolean success) { record("asset_share_finished", success); }
    @Implementation protected static void image_picker_finished(boolean success) { record("image_picker_finished", success); }
    @Implementation protected static void init_globals(Object activity, AssetManager asset_manager, String internal_path) { record("init_globals", activity, asset_manager, internal_path); }
    @Implementation protected static void set_screen_size(int width, int height, float pixel_scale) { record("set_screen_size", width, height, pixel_scale); }
    @Implementation protected static String a(int index) { record("a", index); return null; }
    @Implementation protected static void on_pause() { record("on_pause"); }
    @Implementation protected static void on_resume() { record("on_resume"); }
    @Implementation protected static void alert_input_finished(boolean valid, String text) { record("alert_input_finished", valid, text); }
    @Implementation protected static boolean level_name_is_safe(String text) { record("level_name_is_safe", text); return text != null && text.trim().length() > 0; }
    @Implementation protected static void set_videoPlayable(int playable) { record("set_videoPlayable", playable); }
    @Implementation protected static void on_ad_success(int status) { record("on_ad_success", status); }
    @Implementation protected static void set_shequOption(int option) { record("set_shequOption", option); }
    @Implementation protected static void iap_restore_finished() { record("iap_restore_finished"); }
    @Implementation protected static void iap_restored(int level_index) { record("iap_restored", level_index); }
    @Implementation protected static void iap_price(int level_index, String price) { record("iap_price", level_index, price); }
    @Implementation protected static void iap_purchased(int level_index) { record("iap_purchased", level_index); }
    @Implementation protected static void iap_cancelled() { record("iap_cancelled"); }
}
