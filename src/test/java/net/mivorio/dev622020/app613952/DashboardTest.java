/*
 * Checks the launcher screen, the About screen and the store links through Launcher, which starts
 * the MAIN/LAUNCHER activity, taps list rows by their text and returns the intent each tap
 * started, or null when none was. MarketLinks.store is static and shared by every test in the run,
 * so the tests that switch it to AMAZON or CUSTOM rely on the @After method to put GOOGLE_PLAY
 * back before the next test starts.
 */
package net.mivorio.dev622020.app613952;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.module.ManifestParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Runs after every test, including those that never touch the store, so a store chosen by one
     * test cannot carry into the next.
     */
    @After
    public void targetGooglePlay() {
        MarketLinks.store = MarketLinks.GOOGLE_PLAY;
    }

    @Test
    public void startShowsTheEntriesUnderTheApplication() throws Exception {
        Activity launcher = Launcher.start();

        assertTrue(launcher.getApplication() instanceof MivorioApplication);
        assertEquals("Mivorio Audio", launcher.getTitle());
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        assertEquals("About", list.getItemAtPosition(0));
        assertEquals("Rate this app", list.getItemAtPosition(1));
        assertEquals("More apps", list.getItemAtPosition(2));
        // Glide's ManifestParser reads the GlideModule entries declared in the manifest meta-data,
        // and the first one must be the app's GlideConfiguration.
        assertTrue(new ManifestParser(launcher).parse().get(0) instanceof GlideConfiguration);
    }

    @Test
    public void aboutShowsVersionBuildDeveloperAndCopyright() throws Exception {
        // The About row's tap returns the intent it started, and open() builds that activity up to
        // resumed so its views are filled in.
        Activity about = Launcher.open(Launcher.tap(Launcher.start(), "About"));

        assertEquals("About Mivorio Audio",
                ((AppCompatActivity) about).getSupportActionBar().getTitle().toString());
        assertEquals("Version 5.0.8", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        assertEquals(View.GONE, about.findViewById(R.id.mivorio_logo).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // Clicking the home item, as the action bar's Up arrow does, must finish the About screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void googlePlayEntryOpensTheStoreAppOrElseTheWebPage() throws Exception {
        Activity launcher = Launcher.start();
        // No activity handles the market: scheme yet, so Rate this app falls back to the web page
        // URL.
        assertEquals("http://play.google.com/store/apps/details?id=net.mivorio.dev622020.app613952",
                Launcher.tap(launcher, "Rate this app").getDataString());

        // Registers an activity with an ACTION_VIEW filter for the market scheme and the default
        // category, so a market: intent resolves from here on, unlike the Rate tap above.
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Open");
        shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(launcher.getPackageManager()).addIntentFilterForActivity(store, market);
        Intent sent = Launcher.tap(launcher, "More apps");
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("market://developer?id=Mivorio"), sent.getData());
    }

    @Test
    public void amazonEntryOpensTheItemOrToastsWithoutOne() throws Exception {
        // Set before start(), so the screen is built with the Amazon links; the @After method
        // resets it.
        MarketLinks.store = MarketLinks.AMAZON;
        Activity launcher = Launcher.start();

        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=net.mivorio.dev622020.app613952",
                Launcher.tap(launcher, "Rate this app").getDataString());
        // With the Amazon store, More apps starts no activity and shows a toast instead.
        assertNull(Launcher.tap(launcher, "More apps"));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customStoreWithoutLinkOpensNothing() throws Exception {
        MarketLinks.store = MarketLinks.CUSTOM;

        // With the custom store and no link, the Rate row starts nothing and, unlike the Amazon
        // case, shows no toast either.
        assertNull(Launcher.tap(Launcher.start(), "Rate this app"));
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Reads the text of the TextView with that id on the given screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
