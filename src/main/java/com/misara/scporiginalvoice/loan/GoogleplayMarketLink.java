/*
 * Opens the app's store page configured in a string resource. It picks the Amazon, alternative or
 * Google Play route from MarketUtils checks and logs each opened link through Analytics.
 */
package com.misara.scporiginalvoice.loan;

import android.content.Context;
import android.widget.Toast;

/*
 * Opens the store page in the market app.
 */
public class GoogleplayMarketLink {
	public void runIntent(Context context) {
		String url = context.getApplicationContext().getResources().getString(R.string.Googleplay_1607281592_b0ccdc092e_sublink);
		if (MarketUtils.isAmazonMarket()) {
			String asin = MarketUtils.getAmazonAppPath(url);
			// An empty app path means no Amazon link can be built, so the user sees a toast
			// instead.
			if (asin.length() > 0) {
				String market = "amzn://apps/" + asin;
				String http = "http://www.amazon.com/gp/mas/dl/" + asin;
				MarketUtils.openMarketUrl(context, market, http);
				Analytics.logEvent("Market", market, null);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketUtils.isAlternativeMarket()) {
			String appUrl = MarketUtils.getAlternativeMarketUrl(context, url);
			// A null or empty alternative URL opens nothing and shows no message.
			if (appUrl != null && !appUrl.equals("")) {
				MarketUtils.openMarketUrl(context, appUrl, appUrl);
				Analytics.logEvent("Market", appUrl, null);
			}
		}
		else {
			String market = "market://" + url;
			String sUrl = url.startsWith("details?") || url.startsWith("developer?") ? "http://play.google.com/store/apps/" + url :
					url.startsWith("dev?") ? "https://play.google.com/store/apps/" + url : "http://play.google.com/store/" + url;
			MarketUtils.openMarketUrl(context, market, sUrl);
			Analytics.logEvent("Market", market, null);
		}
	}
}
