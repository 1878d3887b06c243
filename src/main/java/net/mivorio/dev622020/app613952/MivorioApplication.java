/*
 * Installs MultiDex in attachBaseContext, before onCreate, so that classes in secondary dex files
 * can load. onCreate keeps the resources and application context in static fields and forces early
 * creation of the startup singletons.
 */
package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

    private RefWatcher refWatcher;

    private static Resources resources;
    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Leak watching is turned off by using the disabled RefWatcher.
        refWatcher = RefWatcher.DISABLED;

        resources = getResources();
        context = getApplicationContext();

        // Touch the singletons so they are created at startup: one read initialises each holder.
        StartupManager manager = StartupManager.Holder.INSTANCE;

        // The initializer runs after the manager holder is loaded and before the registry holder.
        StartupInitializer.initialize();

        StartupRegistry registry = StartupRegistry.Holder.INSTANCE;
    }

}
