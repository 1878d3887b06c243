package net.mivorio.dev622020.app613952;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * What only Audio148899 does (JOBS.md 16.3): the track info of an asset that can't be opened ends
 * in a toast instead of a dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio148899Test {

    @Test
    public void anAssetThatCannotBeOpenedToastsThatItsTrackInfoIsUnavailable() throws Exception {
        Activity screen = Launcher.open(Launcher.tap(Launcher.start(), "Playlist 148899"));
        Launcher.run();
        // The list's asset folder is gone.
        Launcher.service(AudioService.class).get().getPlaylist().folder = "gone";

        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        Launcher.run();

        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // The waiting dialog is dropped (Robolectric's removeDialog does not also dismiss it).
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
