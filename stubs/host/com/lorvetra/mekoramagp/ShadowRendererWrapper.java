/*
 * Host-side stand-in for the game's native engine library: a Robolectric shadow of the native
 * methods of RendererWrapper, recorded in ShadowMekorama's call list.
 */
package com.lorvetra.mekoramagp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lorvetra.mekoramagp.RendererWrapper")
public class ShadowRendererWrapper {

    @Implementation protected static void init_or_resume() { ShadowMekorama.record("init_or_resume"); }
    @Implementation protected static void on_surface_changed(int width, int height, float scale) { ShadowMekorama.record("on_surface_changed", width, height, scale); }
    @Implementation protected static void on_draw_frame() { ShadowMekorama.record("on_draw_frame"); }
    @Implementation protected static void image_picker_resume() { ShadowMekorama.record("image_picker_resume"); }
}
