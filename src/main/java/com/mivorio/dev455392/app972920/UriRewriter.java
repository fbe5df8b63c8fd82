package com.mivorio.dev455392.app972920;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns a link of the web page into the one an outside app is given.
 */
public final class UriRewriter {
    private UriRewriter() {
    }

    /**
     * Rewrites a link for the kind of app named by the code. The app ships no rewrite rules, so
     * the link is handed on as it is; the code is not interpreted.
     */
    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /**
     * The link to open outside the app: an intent: link gives its data link, any other link
     * stays as it is.
     *
     * @throws URISyntaxException if an intent: link cannot be parsed
     */
    public static Uri resolveExternal(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            if (data != null) {
                return data;
            }
        }
        return uri;
    }
}
