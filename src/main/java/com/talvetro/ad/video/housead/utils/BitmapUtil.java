/*
 * Renders a Drawable at its intrinsic size onto a newly created Bitmap.
 */
package com.talvetro.ad.video.housead.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapUtil {

    public static Bitmap drawable2Bitmap(Drawable pDrawable) {
        // Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones use RGB_565. An intrinsic
        // size of -1 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(pDrawable.getIntrinsicWidth(),
                pDrawable.getIntrinsicHeight(),
                pDrawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        pDrawable.setBounds(0, 0, pDrawable.getIntrinsicWidth(),
                pDrawable.getIntrinsicHeight());
        pDrawable.draw(canvas);
        return bitmap;
    }

}
