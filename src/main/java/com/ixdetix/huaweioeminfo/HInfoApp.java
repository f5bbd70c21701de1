/*
 * Holds the process-wide preferences and a static handle to the running application, so activities
 * can check and set the ad-removed flag.
 */
package com.ixdetix.huaweioeminfo;

import android.app.Application;
import android.content.SharedPreferences;

public class HInfoApp extends Application {
    private static final String HI_AD_REMOVED = "hi_ad_removed";
    public SharedPreferences sPref;
    public static HInfoApp app;

    @Override
    public void onCreate() {
        super.onCreate();
        sPref = getSharedPreferences(getPreferenceName(), MODE_PRIVATE);
        app=this;
    }

    public Boolean isAdMobRemoved(){
        // Only the presence of the key counts, so a stored false would still read as removed.
        return sPref.contains(HI_AD_REMOVED);
    }

    public void setAdRemoved(){
        sPref.edit().putBoolean(HI_AD_REMOVED, true).commit();
    }

    public String getPreferenceName() {
        return getClass().getSimpleName() + ".set";
    }
}
