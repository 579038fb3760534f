package com.cyberia.labyrinth;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayBillingService;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.server.SdkServer;
import com.facebook.internal.FacebookInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, which a device and its Play store do elsewhere: a device id,
 * Facebook's init provider (Robolectric installs no providers), the Play billing stand-in behind
 * the billing bind intent, and the SDK server stand-in at the manifest's sdk_server_url.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PlayBillingService billing = new PlayBillingService(app);
    public final SdkServer server;

    public Host() throws Exception {
        Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), billing);
        // the SDK's data sources are singletons; a new run of the app starts them anew
        for (Class<?> source : new Class<?>[]{LocalDataSource.class, RemoteDataSource.class}) {
            Field instance = source.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new SdkServer(meta.getString("sdk_app_id"), meta.getString("sdk_app_key"));
        server.start(Uri.parse(meta.getString("sdk_server_url")).getPort());
    }

    /**
     * Starts the app as the launcher does, and lets its billing service connect.
     */
    public MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the main looper until done holds; the SDK's answers arrive on other threads.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
