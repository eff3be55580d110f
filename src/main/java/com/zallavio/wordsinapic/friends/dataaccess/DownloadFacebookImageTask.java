/*
 * Loads a profile picture into an ImageView in the background, with a file cache keyed by the URL
 * passed to execute. On a cache miss, the inherited getData fetches that URL and the reply is read
 * as JSON. The image at data.url is then copied into the cache and decoded at the requested size.
 * On a cache hit, the stored file is decoded directly. onPostExecute sets whatever results, which
 * is null when any step throws or when the picture is a silhouette.
 */
package com.zallavio.wordsinapic.friends.dataaccess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

public class DownloadFacebookImageTask extends DownloadImageTaskBase {
    ImageView bmImage;
    File cacheDir;
    int reqWidth;
    int reqHeight;

    public DownloadFacebookImageTask(ImageView bmImage, File cacheDir, int reqWidth, int reqHeight) {
        this.bmImage = bmImage;
        this.cacheDir = cacheDir;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap bitmap = null;
        try {
            // The "cached_image_" prefix keeps these files apart from the "cached_" files that the
            // other image tasks write for the same URL in the same directory.
            String cache_image_name = "cached_image_" + SHA1(urldisplay);
            File cacheFile = new File(cacheDir, cache_image_name);
            if (!cacheFile.exists()) {
                String response = getData(urldisplay);
                JSONObject data = new JSONObject(response);
                JSONObject dataObject = data.getJSONObject("data");
                // A silhouette is neither cached nor decoded, so the bitmap stays null and every
                // later call for this URL fetches the JSON again.
                if (dataObject != null && !dataObject.getBoolean("is_silhouette")) {
                    InputStream in = new URL(dataObject.getString("url")).openStream();

                    OutputStream output = new FileOutputStream(cacheFile);

                    try {
                        try {
                            byte[] buffer = new byte[1024];
                            int len1;
                            while ((len1 = in.read(buffer)) != -1) {
                                output.write(buffer, 0, len1);
                            }
                            output.flush();
                        } finally {
                            output.close();
                            in.close();
                        }
                    } catch (Exception e) {
                        // A failed copy leaves no file behind and yields null
                        cacheFile.delete();
                        throw e;
                    }

                    bitmap = decodeBitmapFromFile(cacheFile, reqWidth, reqHeight);
                }

            } else {
                // A cache hit is decoded at full size, unlike a fresh download, which goes through
                // reqWidth and reqHeight.
                bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
    }

}
