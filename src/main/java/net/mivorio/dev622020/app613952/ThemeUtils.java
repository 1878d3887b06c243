package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the playlist screens' controls, taken from the toolbar style that the theme names in
 * R.attr.toolbar_theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The resource (e.g. the style) that the context's theme assigns to attr, 0 if none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The context with the style styleRes applied over its theme.
     */
    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * @return The foreground (text and icon) colour of a themed context: android:textColorPrimary.
     */
    public static int getForegroundColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * @return activeColor dimmed by the theme's android:disabledAlpha (half when it has none).
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0xFFFFFF);
    }

    /**
     * @return The colour the context's theme assigns to attr, 0 if none.
     */
    public static int getAttrColor(Context context, int attr) {
        return color(context.obtainStyledAttributes(new int[]{attr}));
    }

    /**
     * @return The android:colorBackground of the style styleRes, 0 if it sets none.
     */
    public static int getBackgroundColor(Context context, int styleRes) {
        return color(context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.colorBackground}));
    }

    /**
     * @return Black on a light background, white on a dark one.
     */
    public static int getContrastColor(int backgroundColor) {
        int luminance = (299 * Color.red(backgroundColor) + 587 * Color.green(backgroundColor)
                + 114 * Color.blue(backgroundColor)) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * @return The colour half way between the background and the active colour.
     */
    public static int getMutedColor(int backgroundColor, int activeColor) {
        return Color.rgb((Color.red(backgroundColor) + Color.red(activeColor)) / 2,
                (Color.green(backgroundColor) + Color.green(activeColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(activeColor)) / 2);
    }

    /** The first colour of values, 0 if it holds none; recycles values. */
    private static int color(TypedArray values) {
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
