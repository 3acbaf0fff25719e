/*
 * Loads one bitmap on an AsyncTask background thread and shows it in the given ImageView on the UI
 * thread. The single parameter is either a URL or a static image name. A URL is fetched through
 * ABImageCache and HttpClientHelper, with a fallback resource; any other string is resolved by
 * ImageStatic. When cornerRadius is positive, the result is redrawn with rounded corners sized
 * from the view's layout params. A null result hides the view.
 */
package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.evrorex.ui.activities.BaseActivity;

public class LoadImagesAsyncTask extends AsyncTask<String, Integer, Bitmap> {

    private ImageView imageView;
    private BaseActivity activity;
    private int cornerRadius = 0;
    /**
     * Drawable resource id used when a download fails; a value of 0 or less means there is no
     * fallback.
     */
    private int defaultImageResource;
    /**
     * Passed negated to ABImageCache.put for downloaded images and used nowhere else here.
     */
    private boolean largeImages;


    public LoadImagesAsyncTask(BaseActivity activity, ImageView imageView, int defaultImageResource, int cornerRadius, boolean largeImages){
        this.imageView = imageView;
        this.defaultImageResource = defaultImageResource;
        this.largeImages = largeImages;
        this.activity = activity;
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected void onPreExecute(){
    }

    /**
     * Uses the HttpClientHelper to get an Image, cache it, apply rounded corners
     */
    public Bitmap getImage(String imageURL){

        //Get remote image via URI
        Bitmap bm = null;

        // A null URL returns null, which makes onPostExecute hide the view.
        if(imageURL == null){

        }
        else if(!URLUtil.isValidUrl(imageURL)){
            try {
                // Any exception in this branch, including one from rounding, gives null.
                bm = ImageStatic.getInstance().getImage(imageURL, activity);
                if(cornerRadius>0){

                    // The rounded output is sized from the view's layout params.
                    bm = createRoundedBitmap(bm, cornerRadius, imageView.getLayoutParams().width, imageView.getLayoutParams().height);
                }

            } catch(Exception ex){
                bm = null;
            }
        }
        else{
            try {
                // The cache holds the unrounded bitmap, so a cached image is rounded again on
                // every load.
                bm = ABImageCache.getInstance().get(imageURL);

                if(bm == null){
                    bm = HttpClientHelper.getInstance().getImage(imageURL);

                    if(bm == null){
                        // When the download gives null, the default resource is decoded but not
                        // cached.
                        if(defaultImageResource > 0) {
                            bm = BitmapFactory.decodeResource(imageView.getResources(),
                                    defaultImageResource);
                        }
                    }
                    else{
                        if(cornerRadius>0){
                        }

                        ABImageCache.getInstance().put(bm, imageURL, !largeImages);
                    }
                }
            } catch (Exception ex) {
                // A failure anywhere in the fetch or cache falls back to the default resource. If
                // decoding that resource also throws, the error is logged and bm keeps its earlier
                // value.
                try {
                    if (defaultImageResource > 0) {
                        bm = BitmapFactory.decodeResource(imageView.getResources(),
                                defaultImageResource);
                    }
                } catch (Exception ex2) {
                    Log.e(LogHelper.getLog(), "Default Image not found:" + defaultImageResource);
                }
            }

            // Downloaded, cached and default images are all rounded here.
            if(cornerRadius>0){
                bm = createRoundedBitmap(bm, cornerRadius, imageView.getLayoutParams().width, imageView.getLayoutParams().height);
            }
        }

        return(bm);
    }


    /**
     * A white rounded rectangle is drawn as a mask, then SRC_IN keeps the bitmap only inside it.
     * The source is stretched to the needed size without keeping its aspect ratio; a size that is
     * not positive (MATCH_PARENT, WRAP_CONTENT) keeps the source's own. A null input returns null.
     */
    private Bitmap createRoundedBitmap(Bitmap inputBitmap, int cornerRadius, int neededWidth, int neededHeight){
        Bitmap roundedImage = null;
        if(inputBitmap == null){

        } else {
            // Example: a 200x100 input with width MATCH_PARENT and height 50 yields a 200x50
            // output, with the source squashed vertically.
            if(neededWidth <= 0) neededWidth = inputBitmap.getWidth();
            if(neededHeight <= 0) neededHeight = inputBitmap.getHeight();
            Rect outputRect = new Rect(0, 0, neededWidth, neededHeight);
            Rect inputRect = new Rect(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight());
            roundedImage = Bitmap.createBitmap(neededWidth, neededHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedImage);
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(new RectF(outputRect), cornerRadius, cornerRadius, paint);
            paint.setXfermode(new PorterDuffXfermode(
                    PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(inputBitmap, inputRect, outputRect, paint);
        }
        return roundedImage;
    }

    /**
     * Round corners for Bitmaps
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int pixels, int color) {
        Bitmap output = null;
        int w  =bitmap.getWidth();
        int h = bitmap.getHeight();
        Rect srcWdRect=null;
        if(w<=h){
            srcWdRect =  new Rect(0,bitmap.getHeight()/2 - bitmap.getWidth()/2, bitmap.getWidth()+0, bitmap.getHeight()/2 - bitmap.getWidth()/2 + bitmap.getWidth() );
            w=h=w;
        }
        else{
            srcWdRect =  new Rect(+bitmap.getWidth()/2 - bitmap.getHeight()/2,0,  bitmap.getWidth()/2 - bitmap.getHeight()/2 + bitmap.getHeight(),+bitmap.getHeight()+0);
            w=h=h;
        }
        output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        Rect rect = new Rect(0, 0, w, h);
        RectF rectF = new RectF(rect);
        float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, srcWdRect, rect, paint);


        return output;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bmp = null;

        // Exactly one parameter is expected. Otherwise this logs and returns null, so
        // onPostExecute hides the view.
        if(params.length !=1){
            Log.e(LogHelper.getLog(), "Only ImageURL required");
        } else {
            bmp = getImage(params[0]);
        }

        return(bmp);
    }

    @Override
    protected void onPostExecute(Bitmap bmp){
        try
        {
            // Runs on the UI thread. A null or recycled bitmap hides the view, and any exception,
            // such as one from a null imageView, is ignored.
            if(bmp != null && imageView != null && !bmp.isRecycled()) {
                imageView.setImageBitmap(bmp);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        } catch(Exception ex){
        }
    }

}
