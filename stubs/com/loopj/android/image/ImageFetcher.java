// Stand-in for the image loader's com.loopj.android.image.ImageFetcher (no package serves it): a small
// working loader. It downloads a picture off the UI thread (following redirects), keeps it in the disk and
// memory caches of its ImageCache, decodes it downsampled to about imageSize and sets it on the ImageView,
// which shows the loading image meanwhile. A later loadImage on the same view cancels the earlier one, and
// a pending load never overwrites a drawable the app set on the view after it.
package com.loopj.android.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class ImageFetcher {
    private final Resources resources;
    private final File cacheDir;
    private final int imageSize;
    private Bitmap loadingBitmap;
    private ImageCache imageCache;

    public ImageFetcher(Context context, int imageSize) {
        this.resources = context.getResources();
        this.cacheDir = context.getCacheDir();
        this.imageSize = imageSize;
    }

    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        imageCache = new ImageCache(cacheParams);
    }

    public void loadImage(Object data, ImageView imageView) {
        String url = data == null ? null : data.toString();
        // Only the memory cache is checked on the UI thread. Disk files are read in the task and
        // are never evicted; a file is deleted only when it fails to decode.
        Bitmap cached = url == null || imageCache == null ? null : imageCache.memCache.get(url);
        Drawable current = imageView.getDrawable();
        if (current instanceof Loading) {
            LoadTask pending = ((Loading) current).task;
            if (cached == null && pending.url.equals(url)) {
                return;
            }
            pending.cancel(true);
        }
        if (url == null) {
            return;
        }
        if (cached != null) {
            imageView.setImageDrawable(new RecyclingBitmapDrawable(resources, cached));
            return;
        }
        LoadTask task = new LoadTask(url, imageView);
        imageView.setImageDrawable(new Loading(task));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The loading image, shown while its task runs; it tells the task the view still waits for it. */
    private class Loading extends BitmapDrawable {
        final LoadTask task;

        Loading(LoadTask task) {
            super(resources, loadingBitmap);
            this.task = task;
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        final String url;
        final WeakReference<ImageView> imageView;

        LoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                File dir = imageCache != null ? imageCache.diskCacheDir : cacheDir;
                String name = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))));
                File file = new File(dir, name);
                // Any failure gives null, so the view keeps the loading image and nothing retries.
                // Failures include a non-200 answer, too many redirects or an exception.
                if (!file.exists() && !download(file)) {
                    return null;
                }
                Bitmap bitmap = decode(file.getPath());
                if (bitmap == null) {
                    file.delete();
                } else if (imageCache != null) {
                    imageCache.memCache.put(url, bitmap);
                }
                return bitmap;
            } catch (Exception e) {
                return null;
            }
        }

        private boolean download(File file) throws Exception {
            URL location = new URL(url);
            HttpURLConnection connection = null;
            // Redirects are followed by hand, with at most six answers in all, because
            // HttpURLConnection does not follow a redirect that switches between http and https.
            for (int redirects = 0; redirects <= 5; redirects++) {
                connection = (HttpURLConnection) location.openConnection();
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() / 100 != 3) {
                    break;
                }
                location = new URL(location, connection.getHeaderField("Location"));
                connection.disconnect();
            }
            if (connection.getResponseCode() != 200) {
                return false;
            }
            File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return part.renameTo(file);
        }

        /** Halves the decoded size while both sides stay at least imageSize (0 means full size). */
        private Bitmap decode(String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = 1;
            while (imageSize > 0 && options.outWidth / (options.inSampleSize * 2) >= imageSize
                    && options.outHeight / (options.inSampleSize * 2) >= imageSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView view = imageView.get();
            if (bitmap != null && view != null && view.getDrawable() instanceof Loading
                    && ((Loading) view.getDrawable()).task == this) {
                view.setImageDrawable(new RecyclingBitmapDrawable(resources, bitmap));
            }
        }
    }
}
