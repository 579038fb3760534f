/*
 * Reads the SDK's app id, key and server URL from the application's meta-data once, at
 * construction, and serves them through plain getters.
 */
package com.cyberia.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The SDK's settings, read from the manifest's meta-data: the app id and key that sign requests,
 * and the server's URL.
 */
public class Config {
    private String _appId = "";
    private String _appKey = "";
    private String _serverUrl = "";

    public Config(Activity activity) {
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            // The empty-string default keeps a setting empty when its meta-data key is absent, so
            // callers never get null from these keys.
            _appId = appInfo.metaData.getString("sdk_app_id", "");
            _appKey = appInfo.metaData.getString("sdk_app_key", "");
            _serverUrl = appInfo.metaData.getString("sdk_server_url", "");
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only logged; construction still succeeds and all three
            // settings stay empty.
            e.printStackTrace();
        }
    }

    public String getAppId() {
        return _appId;
    }

    public String getAppKey() {
        return _appKey;
    }

    public String getServerUrl() {
        return _serverUrl;
    }
}
