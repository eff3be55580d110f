/*
 * Holds the process-wide application context and server host name, which the installation and user
 * classes read for preferences, resources and request URLs. It also reports whether a mobile or
 * Wi-Fi network is connected. initialize must run before any other call here or in those classes.
 */
package com.zallavio.wordsinapic.friends.qiiwidb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ZallavioDB {
    public static final String TAG = "ZallavioDB";

    private static Context applicationContext;
    private static String hostName;
    
    /**
     * Both fields are assigned before the two initializers run, because those read the context and
     * may already build URLs from the host.
     */
    public static void initialize(Context context, String hostname) {
        // Initialize the context of the application
        applicationContext = context;
        hostName = hostname;
        
        // Initialize installation instance
        ZallavioInstallation.initialize();

        // Initialize current user instance
        ZallavioUser.initialize();
    }
    
    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getHostName() {
        return hostName;
    }

    /**
     * True when the mobile or the Wi-Fi network reports connected; a null NetworkInfo for a type
     * counts as not connected.
     */
    public static boolean IsDataAvailable()
    {
        ConnectivityManager conxMgr = (ConnectivityManager)(applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE));

        NetworkInfo mobileNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return ((mobileNwInfo != null && mobileNwInfo.isConnected()) || 
                (wifiNwInfo != null && wifiNwInfo.isConnected()));
    }
}
