/*
 * Loads a named image from the app's assets and wraps it in a BitmapDrawable. It returns null when
 * the asset is missing or cannot be decoded.
 */
package com.talvetro.ad.video.housead.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.talvetro.ad.video.housead.HouseAdVideoConfig;

import java.io.InputStream;

public class ResourceUtil {
    
    private static final String TAG = "ResourceUtil";
    
    /**
     * Get resource image
     * @param pContext
     * @param pImageName
     * @return drawable image
     */
    public static Drawable getResource(Context pContext, String pImageName){
        
            Drawable drawable = null;
            AssetManager am = pContext.getAssets();
            InputStream is = null;
            
            try{
                
                is = am.open(pImageName);
                
                 // decodeStream returns null for data it cannot decode, which leaves drawable
                 // null.
                 Bitmap bm = BitmapFactory.decodeStream(is);
                 
                 if(bm != null){
                     drawable = new BitmapDrawable(pContext.getResources(),bm);
                 }
                 
                 is.close();
                 
            } catch (Exception pE) {
                // A missing asset makes open throw an IOException, which is caught here, so the
                // method returns null.
                pE.printStackTrace();
            }
            
            // The warning is written only when DEBUG_LOG is on.
            if(drawable == null && HouseAdVideoConfig.DEBUG_LOG){
                Log.w(TAG, "Failed to drawable the picture resource");
            }
            
            
            return drawable;
        
    }


}
