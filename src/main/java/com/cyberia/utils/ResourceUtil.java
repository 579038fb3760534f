package com.cyberia.utils;

import android.content.Context;

/**
 * Finds the SDK's resources by name in the app's package, so the SDK's code needs no R class.
 */
public class ResourceUtil {
    public static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getResId(context, name, "string");
    }

    private static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
