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
        // MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
        // load before anything uses them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        refWatcher = RefWatcher.DISABLED;

        // Both statics live as long as the process; the application context holds no activity.
        resources = getResources();
        context = getApplicationContext();

        // Touch the singletons so they are created at startup.
        StartupManager manager1 = StartupManager.Holder.INSTANCE;
        // Class initialization runs once, so repeated reads do not create more instances.
        StartupManager manager2 = StartupManager.Holder.INSTANCE;
        StartupManager manager3 = StartupManager.Holder.INSTANCE;
        StartupManager manager4 = StartupManager.Holder.INSTANCE;

        StartupInitializer.initialize();

        StartupRegistry registry1 = StartupRegistry.Holder.INSTANCE;
        StartupRegistry registry2 = StartupRegistry.Holder.INSTANCE;
    }

}
