/*
 * Makes sure the picture for one level is stored in cacheDir as level_<level>.jpg. It reports true
 * or false, together with the level number, to an optional listener on the UI thread. The source
 * URL, directory and level come from the three-argument constructor; the strings passed to execute
 * are not read. An existing file counts as success with no network access, so a stored picture is
 * never refreshed.
 */
package com.zallavio.wordsinapic.friends.dataaccess;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadLevelTask extends AsyncTask<String, Object, Boolean> {
    private File cacheDir;
    private String image_url;
    private int level;
    /**
     * Optional: onPostExecute skips the report when it is null. It can be supplied through the
     * constructor or through setCompleteListener before execute.
     */
    private LevelDownloadTaskCompleteListener<Boolean> callback;

    public DownloadLevelTask() {

    }

    public DownloadLevelTask(File cacheDir, String image_url, int level) {
        this.cacheDir = cacheDir;
        this.image_url = image_url;
        this.level = level;
    }

    public DownloadLevelTask(LevelDownloadTaskCompleteListener<Boolean> cb) {
        this.callback = cb;
    }

    public void setCompleteListener(LevelDownloadTaskCompleteListener<Boolean> cb) {
        this.callback = cb;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // For level 12 the file is level_12.jpg in cacheDir.
        String level_name = "level_" + level + ".jpg";

        File cacheFile = new File(cacheDir, level_name);
        if (!cacheFile.exists()) {
            try {
                InputStream in = new URL(image_url).openStream();
                OutputStream output = new FileOutputStream(cacheFile);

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
                // A failed download reports false and stops before the callback gets true. A partly
                // written file is removed, so the next run downloads the image again.
                cacheFile.delete();
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (this.callback != null) {
            // Passes back the level field, not anything read from the download.
            this.callback.onTaskComplete(result, level);
        }
    }

    public interface LevelDownloadTaskCompleteListener<T> {
        void onTaskComplete(T result, int level);
    }
}
