package com.misara.scporiginalvoice.loan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Links to the app's page in the store of the device.
 */
public final class MarketUtils {
    private static final String DETAILS = "details?id=";

    private MarketUtils() {
    }

    public static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * "android?p=&lt;package&gt;" from a "details?id=&lt;package&gt;" link, "" when the link names no app.
     */
    public static String getAmazonAppPath(String url) {
        final String appId = getAppId(url);
        return appId.length() > 0 ? "android?p=" + appId : "";
    }

    /**
     * A device whose maker ships its own store and no Google Play.
     */
    public static boolean isAlternativeMarket() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @return the maker's store link for the app, or null when the link names no app or no
     * installed app opens it.
     */
    public static String getAlternativeMarketUrl(Context context, String url) {
        final String appId = getAppId(url);
        final String marketUrl = "appmarket://details?id=" + appId;
        return appId.length() > 0 && viewIntent(marketUrl).resolveActivity(context.getPackageManager()) != null
                ? marketUrl : null;
    }

    /**
     * Opens marketUrl, or httpUrl when no app opens it, or says that neither opens.
     */
    public static void openMarketUrl(Context context, String marketUrl, String httpUrl) {
        if (!open(context, marketUrl) && !open(context, httpUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean open(Context context, String url) {
        final Intent intent = viewIntent(url);
        if (intent.resolveActivity(context.getPackageManager()) == null) return false;
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    private static Intent viewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static String getAppId(String url) {
        final int at = url.indexOf(DETAILS);
        if (at < 0) return "";
        final String appId = url.substring(at + DETAILS.length());
        final int end = appId.indexOf('&');
        return end >= 0 ? appId.substring(0, end) : appId;
    }
}
