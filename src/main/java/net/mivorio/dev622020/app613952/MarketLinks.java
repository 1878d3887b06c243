package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links for the store this build targets.
 */
public final class MarketLinks {

    public static final String GOOGLE_PLAY = "google";
    public static final String AMAZON = "amazon";
    public static final String CUSTOM = "custom";

    /** The store this build targets: GOOGLE_PLAY, AMAZON or CUSTOM. */
    static String store = GOOGLE_PLAY;

    private MarketLinks() {
    }

    public static boolean isAmazon() {
        return AMAZON.equals(store);
    }

    public static boolean isCustomMarket() {
        return CUSTOM.equals(store);
    }

    /**
     * @return The Amazon item of an app details link ("details?id=package"), "" for any other link.
     */
    public static String getAmazonItemId(String link) {
        return link.startsWith("details?id=") ? "android?p=" + link.substring("details?id=".length()) : "";
    }

    /**
     * @return The link under R.string.custom_market_link, or null when no custom store is set.
     */
    public static String getCustomMarketLink(Context context, String link) {
        String base = context.getString(R.string.custom_market_link);
        return base.length() == 0 ? null : base + link;
    }

    /**
     * Views uri, or fallbackUrl when nothing handles uri.
     */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUrl));
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
