// Stand-in for the image loader's com.loopj.android.image.ImageCache (no package serves it): a small
// working memory cache (a share of the heap) plus a disk cache directory named under the app's cache dir.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

public class ImageCache {
    public static class ImageCacheParams {
        final File diskCacheDir;
        float memCacheSizePercent = 0.1f;

        public ImageCacheParams(Context context, String diskCacheDirName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirName);
        }

        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }

    final File diskCacheDir;
    final LruCache<String, Bitmap> memCache;

    ImageCache(ImageCacheParams params) {
        diskCacheDir = params.diskCacheDir;
        diskCacheDir.mkdirs();
        memCache = new LruCache<String, Bitmap>(Math.max(1, Math.round(params.memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024))) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }
}
