package net.mivorio.dev622020.app613952;

import android.content.Context;

/**
 * The app's accent, which the playlist screens keep while their toolbar swatch has none, and the
 * name their share text falls back to.
 */
public final class AccentColors {

    private AccentColors() {
    }

    /**
     * @return The accent colour of the app's theme (R.attr.colorAccent).
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * @param accent The screen's accent; the app has one name for every accent.
     * @return The app's name, what a user listens to when no track is named.
     */
    public static String getName(Context context, int accent) {
        return context.getString(R.string.app_name);
    }
}
