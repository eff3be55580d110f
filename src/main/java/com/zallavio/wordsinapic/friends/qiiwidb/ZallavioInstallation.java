/*
 * Gives the device a persistent installation id and reports it to the server. initialize reads the
 * id back from private preferences as JSON, or on first run derives a new one from the Android id,
 * the clock and random tokens and stores it. Then, when online, it posts the installation, and on
 * the reply it fetches the linked user and hands that user's coins to the application. The
 * instance lives in a static field, and the other methods post its id together with a GCM token or
 * the linked user's id. ZallavioDB.initialize must have set the context and host first.
 */
package com.zallavio.wordsinapic.friends.qiiwidb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ZallavioInstallation {
    private String installationId;
    private ZallavioUser user;
    
    /**
     * Set only by initialize and null until then.
     */
    private static ZallavioInstallation currentInstallation;

    private static final String currentInstallationFileName = "ZallavioDBCurrentInstallationFileName";
    /**
     * Key under which the id is stored as a JSON object with a single installationId field.
     */
    private static final String currentInstallationDataKey = "currentInstallation_1.0.0";

    private static final SecureRandom secureRandom = new SecureRandom();
    
    public ZallavioInstallation(String installationId) {
        this.installationId = installationId;
    }
    
    public static ZallavioInstallation getCurrentInstallation() {
        return currentInstallation;
    }
    
    public static void initialize() {
        SharedPreferences settings = ZallavioDB.getApplicationContext()
                .getSharedPreferences(currentInstallationFileName, Context.MODE_PRIVATE);
        // Null when nothing has been stored yet, which selects the first-run branch below.
        String currentInstallationJson = settings.getString(currentInstallationDataKey, null);

        if (currentInstallationJson != null) {
            try {
                JSONObject installationJSON = new JSONObject(currentInstallationJson);
                currentInstallation = new ZallavioInstallation(installationJSON.getString("installationId"));
            } catch (JSONException e) {
                // Do nothing if fail
            }
        } else {
            String device_id = Settings.Secure.getString(ZallavioDB.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            Date d = new Date();
            String myId = null;
            try {
                // Each digest mixes the Android id, the current time in milliseconds and as text,
                // and its own fresh random token, in a different order; the two hex results are
                // concatenated.
                myId = ZallavioInstallation.SHA1(device_id + d.getTime() + d.toString() + randomToken()) +
                        ZallavioInstallation.SHA1(d.getTime() + d.toString() + randomToken() + device_id);
            } catch (NoSuchAlgorithmException e1) {
            } catch (UnsupportedEncodingException e1) {
            }
            
            try {
                // Save the data to the SharedPreferences
                JSONObject installationJSON = new JSONObject();
                installationJSON.put("installationId", myId);

                SharedPreferences.Editor editor = settings.edit();
                editor.putString(currentInstallationDataKey, installationJSON.toString());
                // commit writes synchronously, so the new id is on disk before the installation is
                // posted below.
                editor.commit();
            } catch (JSONException e) {
                // Do nothing if fails
            }

            currentInstallation = new ZallavioInstallation(myId);
        }
        
        // The installation is reported on every start that has a connection, not only on first
        // run.
        if (ZallavioDB.IsDataAvailable()){
            currentInstallation.saveInBackground();
        }
    }

    public ZallavioUser getUser() {
        return user;
    }
    
    public void setUser(ZallavioUser u) {
        user = u;
    }
    
    /**
     * Posts the installation id, the default locale's language, the app version name, the app's
     * LANGUAGE_CODE string resource and the fixed device type. The version stays "?" if the
     * package lookup fails.
     */
    public void saveInBackground() {
        PostURL url = new PostURL();
        url.Url = "https://" + ZallavioDB.getHostName() + "/save-install.php";
        url.Params = new ArrayList<>();
        String version = "?";
        try {
          PackageInfo pInfo = ZallavioDB.getApplicationContext().getPackageManager()
                  .getPackageInfo(ZallavioDB.getApplicationContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e){
        }

        url.Params.add(new BasicNameValuePair(
                "device_id", getInstallationId()));
        url.Params.add(new BasicNameValuePair(
                "device_locale", Locale.getDefault().getLanguage()));
        url.Params.add(new BasicNameValuePair(
                "app_version", version));
        url.Params.add(new BasicNameValuePair(
                "app_locale", ZallavioDB.getApplicationContext().getResources().getString(R.string.LANGUAGE_CODE)));
        url.Params.add(new BasicNameValuePair(
                "device_type", "ANDROID"));

        HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

            @Override
            public void onTaskComplete(String result, String url) {
                // Runs once the post returns, whatever the result holds. It then fetches the user
                // bound to this installation and, if one is found, copies its coins into the
                // application object; the cast requires that object to be WordsInAPic.
                Log.e(ZallavioDB.TAG, "Installation saved: " + result);

                ZallavioUser.fetchInBackground(new ZallavioUser.ZallavioUserResultListener() {
                    
                    @Override
                    public void userFetched(ZallavioUser u) {
                        if (u != null) {
                            ((WordsInAPic)(ZallavioDB.getApplicationContext())).setCoins(u.getCoins());
                        }
                    }
                });
            }
        });
        
        saveTask.execute(url);
    }

    /**
     * Links this installation to the user given to setUser, which must be called first because the
     * user id is read from that field.
     */
    public void saveInstallationUserInBackground() {
        PostURL url = new PostURL();
        url.Url = "https://" + ZallavioDB.getHostName() + "/set-installation-user.php";
        url.Params = new ArrayList<>();

        url.Params.add(new BasicNameValuePair(
                "device_id", getInstallationId()));
        url.Params.add(new BasicNameValuePair(
                "user_id", "" + user.getUserId()));

        HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

            @Override
            public void onTaskComplete(String result, String url) {}
        });
        
        saveTask.execute(url);
    }

    /**
     * When offline nothing is sent and nothing is queued for later.
     */
    public void saveGCMId(String GCMId) {
        if (ZallavioDB.IsDataAvailable()){
            PostURL url = new PostURL();
            url.Url = "https://" + ZallavioDB.getHostName() + "/register-gcm-token.php";
            url.Params = new ArrayList<>();
    
            url.Params.add(new BasicNameValuePair(
                    "device_id", getInstallationId()));
            url.Params.add(new BasicNameValuePair(
                    "gcm_token", GCMId));
    
            HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
    
                @Override
                public void onTaskComplete(String result, String url) {}
            });
            
            saveTask.execute(url);
        }
    }

    /**
     * Same request shape as saveGCMId, sent to the unregister endpoint.
     */
    public void removeGCMId(String GCMId) {
        if (ZallavioDB.IsDataAvailable()){
            PostURL url = new PostURL();
            url.Url = "https://" + ZallavioDB.getHostName() + "/unregister-gcm-token.php";
            url.Params = new ArrayList<>();
    
            url.Params.add(new BasicNameValuePair(
                    "device_id", getInstallationId()));
            url.Params.add(new BasicNameValuePair(
                    "gcm_token", GCMId));
    
            HttpPostTask saveTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
    
                @Override
                public void onTaskComplete(String result, String url) {}
            });
            
            saveTask.execute(url);
        }
    }
    
    public String getInstallationId() {
        return installationId;
    }

    private static String randomToken() {
        // Draws a uniform value from 0 to 2^256 - 1 and writes it in hex without leading zeros, so
        // the token is at most 64 characters.
        return new BigInteger(256, secureRandom).toString(16);
    }
    
    private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(++two_halfs < 1);
        } 
        return buf.toString();
    } 
    
    /**
     * Hashes the text's ISO-8859-1 bytes with SHA-1. That charset encodes one byte per char, so
     * text.length() spans the whole byte array.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;

        md.update(text.getBytes("iso-8859-1"), 0, text.length()); 
        sha1hash = md.digest();
        return convertToHex(sha1hash); 
    }
}
