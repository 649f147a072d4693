/*
 * Orientations for the ad video; only LANDSCAPE picks the landscape file.
 */
package com.zalbevo.video;

public enum ScreenOrientationTpye {
    AUTO, LANDSCAPE, PORTRAIT
}
