package com.mivorio.dev455392.app972920;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Sorts the links of the web page and names them in messages.
 */
public final class UriUtils {
    /** Longest display text a message shows in full. */
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /**
     * An app link names a page of this app, e.g. mivorio://Audio532099.
     */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * Web links are http and https links and the app's own asset pages; the WebView loads them.
     */
    public static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return true;
        }
        String path = uri.getPath();
        return "file".equalsIgnoreCase(scheme) && path != null && path.startsWith("/android_asset/");
    }

    /**
     * The link without its scheme, e.g. "www.example.com/a" for https://www.example.com/a.
     */
    public static String getDisplayText(Uri uri) {
        String text = uri.getSchemeSpecificPart();
        if (text == null) {
            return uri.toString();
        }
        return text.startsWith("//") ? text.substring(2) : text;
    }

    /**
     * Cuts a long display text to its first characters followed by an ellipsis.
     */
    public static String shortenDisplayText(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * Drops the separators of a tel link's number, e.g. tel:+1 555-0100 gives tel:+15550100.
     */
    public static Uri normalizeTel(Uri uri) {
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }
}
