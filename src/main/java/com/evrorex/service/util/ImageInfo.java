/*
 * Pairs a name with a file path and decodes that file into a Bitmap on demand. The activity's
 * bitmap map, keyed by absolute path, serves as a shared cache: getBitMap reuses a cached bitmap
 * unless it has been recycled, and otherwise decodes the file and stores the result there.
 * clearCache empties that map for the whole activity.
 */
package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrorex.ui.activities.BaseActivity;

public class ImageInfo {
    private String bitMapName;
    private String absolutePath;

    public String getAbsolutePath() {
        return absolutePath;
    }

    public ImageInfo(String bitMapName, String absolutePath){
        this.bitMapName = bitMapName;
        this.absolutePath = absolutePath;
    }


    public String getBitMapName(){
        return this.bitMapName;
    }

    /**
     * Static and synchronized on ImageInfo. Any Throwable, whether raised inside the loop or by
     * clear, is swallowed, so callers never see a failure.
     */
    public static synchronized void clearCache(BaseActivity activity){
        try {
            for(Bitmap bm : activity.getBitmaps().values()){
                try {
                    bm.isRecycled();
                }
                catch(Throwable th){
                }
            }

            activity.getBitmaps().clear();
        } catch(Throwable th){}
    }

    public Bitmap getBitMap(BaseActivity activity){
        Bitmap bitmap = null;

        // A null or blank path returns null without touching the cache.
        if(absolutePath != null && absolutePath.trim().length() != 0) {
            try {
                if(activity != null){
                    bitmap = activity.getBitmaps().get(absolutePath);
                    // A recycled bitmap can no longer be drawn, so it is dropped from the cache
                    // and the file is decoded again.
                    if(bitmap != null && bitmap.isRecycled()){
                        bitmap = null;
                        activity.getBitmaps().remove(absolutePath);
                    }
                }

                if(bitmap == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
					/* Temporary space for reading the stream while decoding */
                    options.inTempStorage = new byte[16 * 1000];
					/* Allow purging if needed and decode as ARGB_8888 */
                    options.inPurgeable = true;
                    options.inSampleSize = 1;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // decodeFile gives null when the file cannot be decoded. That null is still
                    // put in the map, and a later call that finds null simply decodes again.
                    bitmap = BitmapFactory.decodeFile(absolutePath, options);

                    if(activity != null){
                        activity.getBitmaps().put(absolutePath, bitmap);
                    }
                }
            } catch(Throwable th){
                // Any failure, including running out of memory while decoding, yields null instead
                // of propagating.
                bitmap = null;
            }
        }

        return(bitmap);
    }

}
