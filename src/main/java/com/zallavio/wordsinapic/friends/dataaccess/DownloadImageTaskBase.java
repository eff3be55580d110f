package com.zallavio.wordsinapic.friends.dataaccess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

/**
 * Shared helpers of the image download tasks: the cache file name of a URL, a downsampled decode of a
 * cached file and a plain GET of a URL's body.
 */
public abstract class DownloadImageTaskBase extends AsyncTask<String, Void, Bitmap> {

    /** The project's SHA-1 text of a URL, naming its cache file. */
    protected String SHA1(String text) throws NoSuchAlgorithmException, IOException {
        return ZallavioInstallation.SHA1(text);
    }

    /**
     * Reads the bounds first, then decodes with the largest power-of-two sample size that keeps both
     * sides at least reqWidth x reqHeight (both 0: full size). Null when the file is missing or not an image.
     */
    protected Bitmap decodeBitmapFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        while ((reqWidth > 0 || reqHeight > 0)
                && options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** The body of a GET on the URL as UTF-8 text; throws on a network error or an error status. */
    protected String getData(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
