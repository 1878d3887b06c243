package net.mivorio.dev622020.app613952;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app as a user does: the activity that the manifest marks MAIN/LAUNCHER, its rows
 * tapped by their text, and the screens they open.
 */
final class Launcher {

    private Launcher() {
    }

    static Activity start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        return open(main.setClassName(RuntimeEnvironment.getApplication(), name));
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
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }
}
