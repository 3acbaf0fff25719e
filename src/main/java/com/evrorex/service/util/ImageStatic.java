/*
 * Keeps a process-wide registry of named image and sound entries (ImageInfo), filled by addImages
 * and addWaves and read by getImage, getOptimizedImage and getStaticWave. Image lookups tolerate a
 * leading separator and either '/' or '\\' in the name. ImageInfo then decodes the bitmap or
 * reuses it from the activity's cache. The class also offers pixel helpers that trim empty borders
 * and scale a bitmap to fit a square.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;

public class ImageStatic {
    private static ImageStatic instance = new ImageStatic();
    private  CompactMap<String, ImageInfo> staticImages = new CompactMap<String, ImageInfo>();
    private CompactMap<String, ImageInfo> staticWaves = new CompactMap<String, ImageInfo>();

    protected ImageStatic() {
    }

    public static ImageStatic getInstance() {
        return instance;
    }

    /**
     * Lookup order is the exact name, then the name without one leading separator, then that name
     * with backslashes turned to slashes, then with slashes turned to backslashes; the first key
     * found wins. Example: "\\img\\a.png" is tried as is, then as "img\\a.png", then as
     * "img/a.png". A null or empty name, or one found under none of these forms, gives null.
     */
    public synchronized Bitmap getImage(String bitMapName, BaseActivity activity) {
        Bitmap bitmap = null;

        if(bitMapName != null && !bitMapName.isEmpty()) {
            if (staticImages.containsKey(bitMapName)) {
                ImageInfo imageInfo = staticImages.get(bitMapName);
                bitmap = imageInfo.getBitMap(activity);
            }
            else {
                // Retry without a leading separator and with the other path separator
                if(bitMapName.startsWith("/") || bitMapName.startsWith("\\")){
                    // The stripped name stays in bitMapName, so the separator swaps below work on
                    // the name without its leading separator.
                    bitMapName = bitMapName.substring(1, bitMapName.length());
                    if (staticImages.containsKey(bitMapName)) {
                        ImageInfo imageInfo = staticImages.get(bitMapName);
                        return(imageInfo.getBitMap(activity));
                    }
                }

                if(bitMapName.contains("\\")){
                    String matchName = bitMapName.replace("\\", "/");
                    if (staticImages.containsKey(matchName)) {
                        ImageInfo imageInfo = staticImages.get(matchName);
                        return(imageInfo.getBitMap(activity));
                    }
                }

                if(bitMapName.contains("/")){
                    String matchName = bitMapName.replace("/","\\");
                    if (staticImages.containsKey(matchName)) {
                        ImageInfo imageInfo = staticImages.get(matchName);
                        bitmap = imageInfo.getBitMap(activity);
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns 2x image. If it does not exist, return regular image
     */
    public Bitmap getOptimizedImage(String imageName, BaseActivity activity){
        Bitmap bitmap = null;
        // A null name gives null without any lookup.
        if(imageName == null){

        }
        else{
            //Modify image file names to accommodate 2x graphics
            String optimizedFileName = imageName.replace(".png", "@2x.png").replace(".jpg", "@2x.jpg");
            bitmap = getImage(optimizedFileName, activity);
            if(bitmap == null) {
                bitmap = getImage(imageName, activity);
            }
        }
        return(bitmap);
    }

    public Bitmap getOptimizedIcon(String imageName, BaseActivity activity){
        Bitmap newBitmap = getOptimizedImage(imageName, activity);
        int targetSize = ConvertHelper.pixelsFromDip(60.0F, activity);
        // An image that does not resolve gives null. Only icons smaller than the target in both
        // dimensions are enlarged. Others are returned unchanged.
        if(newBitmap != null && newBitmap.getWidth() < targetSize && newBitmap.getHeight() < targetSize) {
            // Example: with a 60 px target, a 30x20 icon scales by min(60/30, 60/20) = 2 and
            // becomes 60x40.
            newBitmap = scaleBitmap(newBitmap, targetSize, true);
        }

        return(newBitmap);
    }

    /**
     * Crops to the bounding box of pixels whose value is not 0. A bitmap with no such pixel leaves
     * every bound at 0 and gives its top-left pixel.
     */
    public Bitmap trimBitmap(Bitmap bmp) {
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();

        int smallX = 0;
        int largeX = 0;
        int smallY = 0;
        int largeY = 0;

        //Trim X
        boolean foundX = false;
        // Each of the four scans stops at the first column or row holding a pixel whose ARGB int
        // is not 0. A fully transparent pixel with nonzero colour bits still counts as content.
        // Example: a 10x10 bitmap whose only such pixel is at (3,4) gives an x range of 3..3, a y
        // range of 4..4 and a 1x1 result.
        for(int i = 0; i < imgWidth && !foundX; i++) {
            for(int j = 0; j < imgHeight; j++) {
                if(bmp.getPixel(i, j) != 0) {
                    smallX = i;
                    foundX = true;
                    break;
                }
            }
        }

        foundX = false;
        for(int i = imgWidth -1; i >= 0 && !foundX; i--) {
            for(int j = 0; j < imgHeight; j++) {
                if(bmp.getPixel(i, j) != 0) {
                    largeX = i;
                    foundX = true;
                    break;
                }
            }
        }


        //Trim Y
        boolean foundY = false;
        for(int i = 0; i < imgHeight && !foundY; i++) {
            for(int j = 0; j < imgWidth; j++) {
                if(bmp.getPixel(j, i) != 0) {
                    smallY = i;
                    foundY = true;
                    break;
                }
            }
        }

        foundY = false;
        for(int i = imgHeight -1; i >= 0 && !foundY; i--) {
            for(int j = 0; j < imgWidth; j++) {
                if(bmp.getPixel(j, i) != 0) {
                    largeY = i;
                    foundY = true;
                    break;
                }
            }
        }

        // The bounds are inclusive, hence the +1 on width and height.
        return(Bitmap.createBitmap(bmp, smallX, smallY, (largeX-smallX+1), (largeY-smallY+1)));
    }

    /**
     * Keeps the aspect ratio and makes the longer side equal maxImageSize, so larger images shrink
     * just as smaller ones grow. Example: 200x100 with a maximum of 60 gives ratio min(0.3, 0.6) =
     * 0.3 and a 60x30 result.
     */
    public static Bitmap scaleBitmap(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, filter);
    }

    public void addImages(Context context, ArrayList<ImageInfo> images, boolean areAssets, boolean areStaticImages) {
        // A null or empty list changes nothing, not even the Session flags.
        if(images != null && images.size() > 0) {
            if(areAssets){
                Session.getInstance().setAssetsAlreadyLoaded(true);
            }

            if(areStaticImages){
                Session.getInstance().setImagesAlreadyLoaded(context,true);
            }

            for (ImageInfo imageInfo : images) {
                // Names containing ".wav" in any case are filed as sounds under their lower-case
                // name. All other names are images stored under their exact name, so image lookups
                // are case-sensitive.
                if(imageInfo.getBitMapName().toLowerCase().contains(".wav")){
                    staticWaves.put(imageInfo.getBitMapName().toLowerCase(), imageInfo);
                }
                else{
                    staticImages.put(imageInfo.getBitMapName(), imageInfo);
                }
            }
        }
    }

    public void addWaves(Context context, ArrayList<ImageInfo> waves) {
        // Unlike addImages, this files every entry as a sound regardless of extension and sets no
        // Session flags; waves must not be null.
        for (ImageInfo waveInfo : waves) {
            staticWaves.put(waveInfo.getBitMapName().toLowerCase(), waveInfo);
        }
    }

    public String getStaticWave(String imageName){
        String path = null;

        // Matching ignores case because both the keys and the query are lower-cased. imageName
        // must not be null, and an unknown name gives null.
        if(staticWaves.containsKey(imageName.toLowerCase())){
            path = staticWaves.get(imageName.toLowerCase()).getAbsolutePath();
        }

        return(path);
    }

    public int getImageCount(){
        // Counts images only, since sound entries are kept in a separate map.
        return(staticImages.size());
    }
}
