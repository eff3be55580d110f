/*
 * Keeps one process-wide AdColony setup and tracks whether the SDK reports an ad as available. The
 * first sharedAdColonyManager call builds the instance, which configures the SDK and registers
 * itself for availability changes; later calls only resume the SDK for the given activity. hasAd
 * returns the last flag the SDK pushed, which stays false until the first callback.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;

public class AdColonyManager implements AdColonyAdAvailabilityListener{

    /**
     * Set by the first sharedAdColonyManager call and reused for the rest of the process.
     */
    public static AdColonyManager sharedAdColonyManager;
    
    private boolean adAvaliable;
    
    static final String APP_ID = "YOUR_ADCOLONY_APP_ID";
    static final String ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";
    
    public static AdColonyManager sharedAdColonyManager(Activity activity){
        
        if (sharedAdColonyManager == null){
            sharedAdColonyManager = new AdColonyManager(activity);
        }
        else{
            AdColony.resume(activity);
        }
        
        return sharedAdColonyManager;
        
    }
    
    public AdColonyManager(Activity activity){
        
        // Used as the version if the package lookup throws, since the empty catch leaves it
        // unchanged.
        String version = "1.0.0";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        AdColony.configure(activity,"version:"+version+",store:google",APP_ID, ZONE_ID);
        AdColony.addAdAvailabilityListener(this);
        
    }
    
    public boolean hasAd(){
        return adAvaliable;
    }
    
    @Override
    public void onAdColonyAdAvailabilityChange(boolean avaliable, String zone_id) {
        // Stores the flag from whichever zone reported; zone_id is not compared.
        adAvaliable = avaliable;
    }

}
