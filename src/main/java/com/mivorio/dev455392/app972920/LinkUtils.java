package com.mivorio.dev455392.app972920;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the web page: in other apps, or in another page of this app.
 */
public final class LinkUtils {
    private LinkUtils() {
    }

    /**
     * Opens the URL in the app that views it.
     *
     * @throws ActivityNotFoundException if no app takes it
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the page of this app that the app link names by its class's simple name, e.g.
     * mivorio://Audio532099. A path, as in mivorio://Custompage869424/other.html, goes to the
     * page as its NAVIGATION_PAGE extra.
     *
     * @return false if the app has no such page
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String page = uri.getHost();
        if (page == null) {
            return false;
        }
        try {
            Class<?> pageClass = Class.forName(LinkUtils.class.getPackage().getName() + "." + page);
            if (!Activity.class.isAssignableFrom(pageClass)) {
                return false;
            }
            Intent intent = new Intent(activity, pageClass);
            String path = uri.getPath();
            if (path != null && !path.isEmpty()) {
                intent.putExtra("com.mivorio.dev455392.app972920.NAVIGATION_PAGE", path);
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent that hands the link to an outside app: sms and smsto links (kind "sms" or
     * "smsto") go to a messaging app, others to the app that views them.
     */
    public static Intent buildIntent(Uri uri, String kind) {
        if ("sms".equals(kind) || "smsto".equals(kind)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
