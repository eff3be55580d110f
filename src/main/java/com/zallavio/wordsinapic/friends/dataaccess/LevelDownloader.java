/*
 * Brings one level's picture into the app cache through a chain of background steps that starts as
 * soon as an instance is constructed. If mobile data or Wi-Fi is connected, it first asks the
 * server for the highest level in the app's language. It then fetches that level's description and
 * has DownloadLevelTask save the image named in it. Each step starts from the previous step's
 * UI-thread callback, so the steps run strictly in order. With a listener set and quietRun off,
 * every path ends with one levelDownloadCompleted call. That call is preceded by levelDownloaded
 * only when the image is stored.
 */
package com.zallavio.wordsinapic.friends.dataaccess;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelDownloader {

    private LevelDownloaderCompleteListener eventListener;
    private WordsInAPic wordsInAPic;

    private int downloadLevel = 0;

    /**
     * Starts syncing at once with notifications on. When offline, the toast and
     * levelDownloadCompleted happen inside this constructor, before the caller holds the new
     * object.
     */
    public LevelDownloader(WordsInAPic wordsInAPic, LevelDownloaderCompleteListener eventListener, int level) {
        this.wordsInAPic = wordsInAPic;
        this.eventListener = eventListener;

        this.downloadLevel = level;

        syncLevel(level, false);
    }

    /**
     * Same as the constructor above, except that quietRun true suppresses the listener calls and
     * the offline toast.
     */
    public LevelDownloader(WordsInAPic wordsInAPic, LevelDownloaderCompleteListener eventListener, int level, boolean quietRun) {
        this.wordsInAPic = wordsInAPic;
        this.eventListener = eventListener;

        this.downloadLevel = level;

        syncLevel(level, quietRun);
    }

    private void syncMoreLevels() {
    }

    /**
     * With quietRun the listener is never called and no toast is shown. A JSONException at either
     * step, or a failed image download, ends the chain with levelDownloadCompleted alone.
     */
    private void syncLevel(final int level, final boolean quietRun) {
        if (isDataAvailable()) {
            // Check the maximum level on the server
            JsonDownloadTask jl = new JsonDownloadTask(new AsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskComplete(String result, String url) {

                    try {
                        JSONObject jsonLevelObj = new JSONObject(result);
                        // JsonDownloadTask gives "404" for a not-found reply and "" after a
                        // network error. Both make this parse throw, so the chain ends in the
                        // JSONException branch.
                        int max_level = jsonLevelObj.getInt("max_level");

                        // For level 5 with max_level 4, nothing more is fetched and the chain ends
                        // with levelDownloadCompleted; level 4 goes on to the level request.
                        if (level <= max_level) {
                            // Get the required level from the server
                            JsonDownloadTask jl = new JsonDownloadTask(new AsyncTaskCompleteListener<String>() {
                                @Override
                                public void onTaskComplete(String result, String url) {
                                    try {
                                        JSONObject jLevel = new JSONObject(result);

                                        // The cached file is named from the "level" value in the
                                        // server's reply, so it becomes level_<reply level>.jpg
                                        // even if that differs from the requested level.
                                        DownloadLevelTask image_task = new DownloadLevelTask(
                                                wordsInAPic.getCacheDir(),
                                                jLevel.getString("image_url"),
                                                jLevel.getInt("level")
                                        );
                                        image_task.setCompleteListener(new DownloadLevelTask.LevelDownloadTaskCompleteListener<Boolean>() {
                                            @Override
                                            public void onTaskComplete(Boolean result, int level) {
                                                // The level argument here is the one
                                                // DownloadLevelTask reports, and it hides
                                                // syncLevel's requested level.
                                                if (result) {
                                                    if (eventListener != null && !quietRun) {
                                                        eventListener.levelDownloaded();
                                                    }

                                                    // Take care of the entire sync process
                                                    if (eventListener != null && !quietRun) {
                                                        eventListener.levelDownloadCompleted();
                                                    }
                                                    syncMoreLevels();
                                                } else if (eventListener != null && !quietRun) {
                                                    eventListener.levelDownloadCompleted();
                                                }
                                            }
                                        });
                                        // The task reads its URL and level from its fields, so
                                        // execute needs no arguments.
                                        image_task.execute();
                                    } catch (JSONException e) {
                                        if (eventListener != null && !quietRun) {
                                            eventListener.levelDownloadCompleted();
                                        }
                                    }

                                }
                            });
                            // The language code comes from the LANGUAGE_CODE string resource, so
                            // the level is requested for the language the app's resources select.
                            jl.execute("https://api.levels.example/get-level.php?level=" + level + "&language_code=" + wordsInAPic.getResources().getString(R.string.LANGUAGE_CODE));
                        } else {
                            if (eventListener != null && !quietRun) {
                                eventListener.levelDownloadCompleted();
                            }
                        }

                    } catch (JSONException e) {
                        if (eventListener != null && !quietRun) {
                            eventListener.levelDownloadCompleted();
                        }
                    }
                }
            });
            jl.execute("https://api.levels.example/get-android-max-level.php?language_code=" + wordsInAPic.getResources().getString(R.string.LANGUAGE_CODE));
        } else {
            // With quietRun and no connection nothing happens at all, not even
            // levelDownloadCompleted.
            if (!quietRun) {
                Toast.makeText(wordsInAPic.getBaseContext(), "Could not download level. Enable mobile data to get the new levels...", Toast.LENGTH_LONG)
                        .show();

                // Signal that the earlier callback is complete
                if (this.eventListener != null) {
                    eventListener.levelDownloadCompleted();
                }
            }
        }
    }

    private boolean isDataAvailable() {
        // Only mobile and Wi-Fi are checked; a device connected through any other network type
        // counts as offline here.
        ConnectivityManager conxMgr = (ConnectivityManager) wordsInAPic.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return (mobNwInfo != null && mobNwInfo.isConnected()) ||
                (wifiNwInfo != null && wifiNwInfo.isConnected());
    }

    public interface LevelDownloaderCompleteListener {
        void levelDownloaded();

        void levelDownloadCompleted();
    }
}
