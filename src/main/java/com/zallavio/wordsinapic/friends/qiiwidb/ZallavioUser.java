/*
 * Keeps the signed-in user in a static field and exchanges user data with the server. initialize
 * restores the ids from private preferences. loginInBackground, fetchInBackground and
 * signupInBackground each post to the server, parse the JSON reply into a fresh currentUser and
 * hand it to a ZallavioUserResultListener, or hand over null when offline, on an error reply or on
 * a parse failure. Login and sign-up also persist the user; fetch does not. Requests that identify
 * the device read the current installation's id, so ZallavioInstallation must be initialized
 * first.
 */
package com.zallavio.wordsinapic.friends.qiiwidb;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.HttpPostTask;
import com.zallavio.wordsinapic.friends.dataaccess.PostURL;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ZallavioUser {
    /**
     * Preferences file and key where the JSON from toString for the current user is stored.
     */
    private static String currentUserFileName = "ZallavioDBCurrentUser";
    private static String currentUserDataKey = "currentUser_1.0.0";
    /**
     * Null until it is restored from preferences or set by a successful reply; each success
     * replaces the object instead of updating it.
     */
    private static ZallavioUser currentUser;

    public static ZallavioUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Set only from server JSON or stored preferences; no setter exists.
     */
    private long userId;
    public String facebookId;
    public String thirdPartyId;
    public String email;
    /**
     * Not persisted, so after a restart it is 0 until a server reply fills it.
     */
    public int coins;
    /**
     * Filled only from a sign-up reply that carries a levels object.
     */
    public JSONObject levels;
    
    public static void initialize() {
        SharedPreferences settings = ZallavioDB.getApplicationContext()
                .getSharedPreferences(currentUserFileName, Context.MODE_PRIVATE);
        String currentUserJson = settings.getString(currentUserDataKey, null);
        // Only the three fields that toString writes are restored; coins and levels keep their
        // defaults.
        if (currentUserJson != null) {
            try {
                JSONObject userJson = new JSONObject(currentUserJson);
                ZallavioUser.currentUser = new ZallavioUser();
                ZallavioUser.currentUser.userId = userJson.getLong("id");
                ZallavioUser.currentUser.facebookId = userJson.getString("facebook_id");
                ZallavioUser.currentUser.thirdPartyId = userJson.getString("third_party_id");
            } catch (JSONException e) {
            }
        }
    }
    
    public long getUserId() {
        return userId;
    }
    
    public int getCoins() {
        return coins;
    }

    public JSONObject getLevels() {
        return levels;
    }

    /**
     * Posts the Facebook id, third-party id, installation id, email, gender, location and app
     * locale under short keys. When offline, the callback runs at once on the calling thread with
     * null.
     */
    public static void loginInBackground(String facebookId, String thirdPartyId, String email,
            String gender, String location, String appLocale, final ZallavioUserResultListener callback) {
        
        if (!ZallavioDB.IsDataAvailable()){
            callback.userFetched(null);
        } else {
            PostURL url = new PostURL();
            url.Url = "https://" + ZallavioDB.getHostName() + "/fb-login.php";
            url.Params = new ArrayList<>();
            url.Params.add(new BasicNameValuePair(
                    "f", facebookId));       
            url.Params.add(new BasicNameValuePair(
                    "t", thirdPartyId));                   
            url.Params.add(new BasicNameValuePair(
                    "i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));       
            url.Params.add(new BasicNameValuePair(
                    "e", email));
            url.Params.add(new BasicNameValuePair(
                    "g", gender));
            url.Params.add(new BasicNameValuePair(
                    "l", location));
            url.Params.add(new BasicNameValuePair(
                    "al", appLocale));
    
            HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
    
                @Override
                public void onTaskComplete(String result, String url) {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        // A reply counts as success only if it has a success key and no error key.
                        // The user object must carry id, facebook_id and third_party_id, while a
                        // missing coins value becomes 0 through optInt.
                        if (!resultJson.has("error") && resultJson.has("success")) {
                            JSONObject userJson = resultJson.getJSONObject("user");
    
                            ZallavioUser.currentUser = new ZallavioUser();
                            ZallavioUser.currentUser.userId = userJson.getLong("id");
                            ZallavioUser.currentUser.facebookId = userJson.getString("facebook_id");
                            ZallavioUser.currentUser.thirdPartyId = userJson.getString("third_party_id");
                            ZallavioUser.currentUser.coins = userJson.optInt("coins");
    
                            // The callback runs before the user is written to preferences, so at
                            // that moment the stored copy still holds the previous user.
                            callback.userFetched(ZallavioUser.currentUser);
    
                            SharedPreferences settings = ZallavioDB.getApplicationContext()
                                    .getSharedPreferences(currentUserFileName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // Stores the JSON from toString, so the coins from this reply are not
                            // saved.
                            editor.putString(currentUserDataKey, ZallavioUser.currentUser.toString());
                            editor.commit();
                        } else {
                            callback.userFetched(null);
                        }
                    } catch (JSONException e) {
                        // Any exception inside the try also reports null, including one thrown by
                        // the callback or by the save. A callback that throws is therefore invoked
                        // a second time, with null.
                        callback.userFetched(null);
                    } catch (Exception e){
                        callback.userFetched(null);
                    }
                }
            });
            
            fetchTask.execute(url);
        }
    }

    /**
     * Looks up the user linked to this installation by posting only the installation id. On
     * success the result replaces currentUser but is not written to preferences.
     */
    public static void fetchInBackground(final ZallavioUserResultListener callback) {
        if (!ZallavioDB.IsDataAvailable()){
            callback.userFetched(null);
        } else {
            PostURL url = new PostURL();
            url.Url = "https://" + ZallavioDB.getHostName() + "/user-login.php";
            url.Params = new ArrayList<>();
            url.Params.add(new BasicNameValuePair(
                    "i", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
    
            HttpPostTask fetchTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {
    
                @Override
                public void onTaskComplete(String result, String url) {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        if (!resultJson.has("error") && resultJson.has("success")) {
                            JSONObject userJson = resultJson.getJSONObject("user");
    
                            ZallavioUser.currentUser = new ZallavioUser();
                            ZallavioUser.currentUser.userId = userJson.getLong("id");
                            ZallavioUser.currentUser.facebookId = userJson.getString("facebook_id");
                            ZallavioUser.currentUser.thirdPartyId = userJson.getString("third_party_id");
                            ZallavioUser.currentUser.coins = userJson.optInt("coins");
    
                            callback.userFetched(ZallavioUser.currentUser);
                        } else {
                            callback.userFetched(null);
                        }
                    } catch (JSONException e) {
                        callback.userFetched(null);
                    } catch (Exception e){
                        callback.userFetched(null);
                    }
                }
            });
            
            fetchTask.execute(url);
        }        
    }

    /**
     * Sends this object's fields, adding levels only when set. On success currentUser is replaced
     * by the server's copy, not by this object.
     */
    public void signupInBackground(final ZallavioUserResultListener callback) {
        if (!ZallavioDB.IsDataAvailable()){
            callback.userFetched(null);
        } else {
            PostURL url = new PostURL();
            url.Url = "https://" + ZallavioDB.getHostName() + "/sign-up.php";
            url.Params = new ArrayList<>();
            url.Params.add(new BasicNameValuePair(
                    "facebook_id", this.facebookId));
            url.Params.add(new BasicNameValuePair(
                    "third_party_id", this.thirdPartyId));
            url.Params.add(new BasicNameValuePair(
                    "email", this.email));
            // Coins go out as a decimal string; for example 150 is sent as "150".
            url.Params.add(new BasicNameValuePair(
                    "coins", ""+this.coins));
            if (this.levels != null){
                url.Params.add(new BasicNameValuePair(
                        "levels", this.levels.toString()));
            }

            HttpPostTask signupTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

                @Override
                public void onTaskComplete(String result, String url) {
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        if (!resultJson.has("error") && resultJson.has("success")) {
                            JSONObject userJson = resultJson.getJSONObject("user");

                            ZallavioUser.currentUser = new ZallavioUser();
                            ZallavioUser.currentUser.userId = userJson.getLong("id");
                            ZallavioUser.currentUser.facebookId = userJson.getString("facebook_id");
                            ZallavioUser.currentUser.thirdPartyId = userJson.getString("third_party_id");
                            ZallavioUser.currentUser.coins = userJson.optInt("coins");
                            // Levels are read only here; login and fetch leave them null.
                            if (userJson.has("levels")) {
                                ZallavioUser.currentUser.levels = userJson.getJSONObject("levels");
                            }
                            
                            callback.userFetched(ZallavioUser.currentUser);
                            
                            SharedPreferences settings = ZallavioDB.getApplicationContext()
                                    .getSharedPreferences(currentUserFileName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString(currentUserDataKey, ZallavioUser.currentUser.toString());
                            editor.commit();
                        } else {
                            callback.userFetched(null);
                        }
                    } catch (JSONException e) {
                        callback.userFetched(null);
                    } catch (Exception e){
                        callback.userFetched(null);
                    }
                }
            });
            
            signupTask.execute(url);
        }
    }

    /**
     * When offline the change is dropped. The server is addressed by installation id, not user id,
     * and the local coins field is left unchanged.
     */
    public void increaseCoins(int byAmount) {
        if (ZallavioDB.IsDataAvailable()){
            PostURL url = new PostURL();
            url.Url = "https://" + ZallavioDB.getHostName() + "/increase-coins.php";
            url.Params = new ArrayList<>();
            url.Params.add(new BasicNameValuePair(
                    "device_id", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
            url.Params.add(new BasicNameValuePair(
                    "amount", ""+byAmount));

            HttpPostTask increaseCoinsTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

                @Override
                public void onTaskComplete(String result, String url) {}
            });
            
            increaseCoinsTask.execute(url);
        }
    }
    
    /**
     * Same pattern for the level reached in a language: sent only when online, keyed by
     * installation id, with no local update.
     */
    public void setLevel(int level, String languageCode) {
        if (ZallavioDB.IsDataAvailable()){
            PostURL url = new PostURL();
            url.Url = "https://" + ZallavioDB.getHostName() + "/set-level.php";
            url.Params = new ArrayList<>();
            url.Params.add(new BasicNameValuePair(
                    "device_id", ZallavioInstallation.getCurrentInstallation().getInstallationId()));
            url.Params.add(new BasicNameValuePair(
                    "level", ""+level));
            url.Params.add(new BasicNameValuePair(
                    "language_code", languageCode));

            HttpPostTask setLevelTask = new HttpPostTask(new AsyncTaskCompleteListener<String>() {

                @Override
                public void onTaskComplete(String result, String url) {}
            });
            
            setLevelTask.execute(url);
        }        
    }
    
    @Override
    public boolean equals(Object aThat) 
    { 
        return (((ZallavioUser)aThat).userId == this.userId); 
    } 

    /**
     * Orders users by userId ascending, returning -1, 0 or 1.
     */
    public int compareTo(Object aThat) 
    { 
        return (this.userId == ((ZallavioUser)aThat).userId) ? 0
                : ((this.userId < ((ZallavioUser)aThat).userId) ? -1 : 1);
    }
    
    @Override
    public String toString() {
        String s = "{}";
        
        try {
            JSONObject user = new JSONObject();
            user.put("id", userId);
            user.put("facebook_id", facebookId);
            user.put("third_party_id", thirdPartyId);

            s = user.toString();
        } catch (Exception e) {}

        return s;
    }
        
    /**
     * Receives the parsed user, or null when offline or when the reply fails or cannot be parsed.
     */
    public interface ZallavioUserResultListener {
        public abstract void userFetched(ZallavioUser u);
    }
}
