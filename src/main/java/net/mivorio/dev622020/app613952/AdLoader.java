package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's front to an ad network, which is not part of this app: it loads and shows
 * no ad, content or interstitial, so the screens and the interstitial helper run as they do when
 * no ad is available.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a content ad into container (which may be null); shows none. */
    public static void load(Context context, LinearLayout container) {
    }

    /** The screens' onRestart hook: there is no ad to resume. */
    public static void resume() {
    }

    /** An interstitial cycle is over: there is no next ad to load. */
    public static void onInterstitialFinished() {
    }
}
