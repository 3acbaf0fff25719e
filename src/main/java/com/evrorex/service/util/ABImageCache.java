package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Downloaded images kept in memory by URL, least recently used first out. Small images (list
 * thumbnails) and large ones are kept apart, so a few large images don't push out all the
 * thumbnails of a list.
 */
public class ABImageCache
{
    private static final ABImageCache instance = new ABImageCache();

    private final LruCache<String, Bitmap> smallImages;
    private final LruCache<String, Bitmap> largeImages;

    private ABImageCache()
    {
        // sizes in kilobytes: an eighth of the heap for each kind
        int kilobytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
        smallImages = new BitmapCache(kilobytes);
        largeImages = new BitmapCache(kilobytes);
    }

    public static ABImageCache getInstance()
    {
        return instance;
    }

    /**
     * The image kept for the URL, or null.
     */
    public Bitmap get(String url)
    {
        if (url == null)
        {
            return null;
        }
        Bitmap bitmap = smallImages.get(url);
        return bitmap != null ? bitmap : largeImages.get(url);
    }

    public void put(Bitmap bitmap, String url, boolean small)
    {
        if (bitmap == null || url == null)
        {
            return;
        }
        (small ? smallImages : largeImages).put(url, bitmap);
        (small ? largeImages : smallImages).remove(url);
    }

    private static class BitmapCache extends LruCache<String, Bitmap>
    {
        BitmapCache(int kilobytes)
        {
            super(kilobytes);
        }

        @Override
        protected int sizeOf(String url, Bitmap bitmap)
        {
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    }
}
