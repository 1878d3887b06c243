package net.mivorio.dev622020.app613952;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives the app as a user does: the activity that the manifest marks MAIN/LAUNCHER, its rows
 * tapped by their text, and the screens they open. It stands in for Android's service host too:
 * one instance of each service, bound by the screens and given the intents they start.
 */
final class Launcher {

    /** The controller of the screen open() started last. */
    static ActivityController<? extends Activity> screen;

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Runs the app's AsyncTasks when run() says so. */
    private static final PausedExecutorService background = new PausedExecutorService();
    private static int startId;

    private Launcher() {
    }

    static Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // What the screens bind: the cache (also bound by AudioService) and, by default, AudioService.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).get().onBind(cache));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).get().onBind(null));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        return open(main.setClassName(app, name));
    }

    /** Taps the launcher row showing text; returns the intent it sent, or null. */
    static Intent tap(Activity launcher, String text) {
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        throw new IllegalArgumentException("No launcher entry " + text);
    }

    /** Starts the activity that intent names, as Android does, up to resumed. */
    static Activity open(Intent intent) throws Exception {
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        return screen.get();
    }

    /** The one instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> ServiceController<T> service(Class<T> type) {
        if (!services.containsKey(type.getName())) {
            services.put(type.getName(), Robolectric.buildService(type).create());
        }
        return (ServiceController<T>) services.get(type.getName());
    }

    /**
     * Runs what the app set going until it rests: each started service gets its intent (bind
     * intents, which Robolectric also lists as started, excepted), then the IntentService workers,
     * the AsyncTasks and the main looper.
     */
    @SuppressWarnings("unchecked")
    static void run() throws Exception {
        boolean busy;
        do {
            busy = false;
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                boolean bind = type == AudioCacheService.class ? intent.getAction() == null
                        : intent.getAction() != null && intent.getAction().endsWith("audio.action.START");
                if (!bind) {
                    service(type).withIntent(intent).startCommand(0, ++startId);
                    busy = true;
                }
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
            }
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (busy || background.hasQueuedTasks()
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }
}
