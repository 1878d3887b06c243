/*
 * Does the same store dispatch for the Market131552_sublink resource. Each branch gives
 * MarketLinks.openLink an app-scheme URI and a web URL.
 */
package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market131552 {
    public void runIntent(Context context) {

        String webUrl;

        final Resources res = context.getApplicationContext().getResources();
        String link = res.getString(R.string.Market131552_sublink);

        if (MarketLinks.isAmazon()) {
            String itemId = MarketLinks.getAmazonItemId(link);
            // The Amazon URI and web URL are both built from the item id; with no id, a toast
            // replaces the link.
            if (itemId.length() > 0) {
                webUrl = "http://www.amazon.com/gp/mas/dl/" + itemId;
                MarketLinks.openLink(context, "amzn://apps/" + itemId, webUrl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (MarketLinks.isCustomMarket()) {
            String customLink = MarketLinks.getCustomMarketLink(context, link);
            if ( (customLink == null ) || (customLink.equals(""))) return;
            // No separate web address is built here, so the custom link fills both arguments.
            MarketLinks.openLink(context, customLink, customLink);

        } else {

            if (link.startsWith("details?") || link.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/" + link;
            } else {
                webUrl = "http://play.google.com/store/" + link;
            }
            MarketLinks.openLink(context, "market://" + link, webUrl);
        }
    }
}
