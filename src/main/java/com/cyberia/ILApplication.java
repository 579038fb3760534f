/*
 * Starts AppsFlyer tracking when the application process is created, using the developer key
 * stored in the manifest meta-data entry af_dev_key.
 */
package com.cyberia;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class ILApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // GET_META_DATA is needed here, because appInfo.metaData is only filled in when that
            // flag is passed.
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);

            // A missing entry falls back to the given default, so startTracking still receives a
            // non-null string.
            String afKey = appInfo.metaData.getString("af_dev_key", "");

            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                }

                @Override
                public void onInstallConversionFailure(String errorMessage) {
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                }
            };
            AppsFlyerLib.getInstance().startTracking(this, afKey);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, tracking is not started and the exception is only
            // printed.
            e.printStackTrace();
        }
    }
}
