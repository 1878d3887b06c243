package net.mivorio.dev622020.app613952;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host, Robolectric: launches the activity that the manifest marks
 * MAIN/LAUNCHER and prints what the screen shows. -Dtap="Entry,Other" taps its rows by their text,
 * one after the other, and prints the intent each sends and the screen it opens once the app has
 * settled. Meanwhile the test server serves the addresses the playlists point at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        try (TestServer server = new TestServer().serveApp()) {
            run();
        }
    }

    private void run() throws Exception {
        Activity launcher = Launcher.start();
        print(launcher);
        String taps = System.getProperty("tap", "");
        for (String text : taps.isEmpty() ? new String[0] : taps.split(",")) {
            Intent sent = Launcher.tap(launcher, text.trim());
            System.out.println("== tapped " + text.trim() + ", sent " + sent);
            if (sent != null && sent.getComponent() != null) {
                Activity screen = Launcher.open(sent);
                Launcher.run();
                print(screen);
            }
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
