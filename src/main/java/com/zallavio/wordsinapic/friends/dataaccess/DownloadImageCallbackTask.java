/*
 * Downloads the image at the URL passed to execute into a cache file named from that URL and
 * decodes it through the inherited decodeBitmapFromFile at reqWidth by reqHeight. The result goes
 * to a listener rather than to a view. A file already in the cache is decoded with no network
 * access. Any exception during the fetch or the decode turns the result into null, which the
 * listener still receives on the UI thread.
 */
package com.zallavio.wordsinapic.friends.dataaccess;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadImageCallbackTask extends DownloadImageTaskBase {
    File cacheDir;
    DownloadImageCallbackTaskListener listener;
    int reqWidth;
    int reqHeight;

    public DownloadImageCallbackTask(File cacheDir, DownloadImageCallbackTaskListener listener, int reqWidth, int reqHeight) {
        this.cacheDir = cacheDir;
        this.listener = listener;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap bitmap = null;
        try {
            // Shares the "cached_" naming with DownloadImageTask, so both tasks reuse the same
            // file for one URL in one directory.
            String cache_image_name = "cached_" + SHA1(urldisplay);
            File cacheFile = new File(cacheDir, cache_image_name);
            if (!cacheFile.exists()) {
                InputStream in = new URL(urldisplay).openStream();

                // The cache file exists from here on; if this copy fails it is removed, so a later
                // call for this URL downloads it again.
                OutputStream output = new FileOutputStream(cacheFile);

                try {
                    byte[] buffer = new byte[1024];
                    int len1;
                    while ((len1 = in.read(buffer)) != -1) {
                        output.write(buffer, 0, len1);
                    }
                    output.flush();
                } catch (Throwable e) {
                    output.close();
                    cacheFile.delete();
                    decodeBitmapFromFile(cacheFile, reqWidth, reqHeight);
                    throw e;
                } finally {
                    in.close();
                }
                // Closed only after a full copy, so the decode below reads a complete file.
                output.close();

                bitmap = decodeBitmapFromFile(cacheFile, reqWidth, reqHeight);
            } else {
                bitmap = decodeBitmapFromFile(cacheFile, reqWidth, reqHeight);
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Called without a null check, so the constructor must be given a listener.
        listener.bitmapResult(result);
    }

    public interface DownloadImageCallbackTaskListener {
        void bitmapResult(Bitmap mIcon);
    }
}
