package net.mivorio.dev622020.app613952;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market131552 {
    public void runIntent(Context context) {

        String extras;

        final Resources res = context.getApplicationContext().getResources();
        String link = res.getString(R.string.Market131552_sublink);

        if (MarketLinks.isAmazon()) {
            String itemId = MarketLinks.getAmazonItemId(link);
            // An empty item id means the link has no Amazon id, so a toast is shown instead.
            if (itemId.length() > 0) {
                extras = "http://www.amazon.com/gp/mas/dl/" + itemId;
                MarketLinks.openLink(context, "amzn://apps/" + itemId, extras);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (MarketLinks.isCustomMarket()) {
            String link2 = MarketLinks.getCustomMarketLink(context, link);
            // With no custom link the method returns silently, unlike the Amazon branch.
            if ( (link2 == null ) || (link2.equals(""))) return;
            MarketLinks.openLink(context, link2, link2);

        } else {

            if (link.startsWith("details?") || link.startsWith("developer?")) {
                extras = "http://play.google.com/store/apps/" + link;
            } else {
                extras = "http://play.google.com/store/" + link;
            }
            MarketLinks.openLink(context, "market://" + link, extras);
        }
    }
}
