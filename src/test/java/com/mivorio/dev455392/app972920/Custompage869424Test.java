/*
 * Robolectric tests that drive the web page activity from outside, much as its WebView would. Each
 * test builds the activity with open, which also drains the main looper so posted work has run.
 * The tests then use the WebView's shadow to read the loaded URL and history, or call its
 * WebViewClient and DownloadListener directly and check the intents started, toasts, dialogs and
 * toolbar state that result. Outgoing links are checked from one table, OUTGOING. That table is
 * shared by the test where an app takes each link and the test where none does.
 */
package com.mivorio.dev455392.app972920;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page's jobs, driven through its WebView's client and listener as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class Custompage869424Test {
    /**
     * Extra naming a page inside the asset folder: the tests pass it a path such as "/other.html",
     * which the activity is expected to append to ASSETS.
     */
    private static final String EXTRA_PAGE = "com.mivorio.dev455392.app972920.NAVIGATION_PAGE";
    private static final String ASSETS = "file:///android_asset/Custompage869424";

    /**
     * Set by every open call, so recreate in savedStateBringsBackTheHistory acts on the latest
     * activity.
     */
    private ActivityController<Custompage869424> controller;

    private Custompage869424 open(Intent intent) {
        // setup() runs the activity through create, start and resume; the idle after it runs work
        // posted to the main looper, such as the first page load, before any assertion reads it.
        controller = Robolectric.buildActivity(Custompage869424.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static ShadowWebView web(Activity page) {
        // Shadow of the page's one WebView, which records the last loaded URL, the history and the
        // clients the activity set on it.
        return shadowOf((WebView) page.findViewById(R.id.webView1));
    }

    private static WebViewClient client(Activity page) {
        return web(page).getWebViewClient();
    }

    /** Sends the link to the page's WebViewClient as a tap on it would; true = the WebView does not load it. */
    private static boolean tap(Activity page, String url) {
        return client(page).shouldOverrideUrlLoading((WebView) page.findViewById(R.id.webView1), url);
    }

    @Test
    public void opensItsStartPageFromTheAssets() throws Exception {
        Custompage869424 page = open(null);
        String start = page.getString(R.string.Custompage869424_webview_content);
        assertEquals(start, web(page).getLastLoadedUrl());
        assertEquals("Web Page", page.getTitle().toString());
        try (InputStream html = page.getAssets().open(start.substring("file:///android_asset/".length()))) {
            // The "\\A" delimiter makes the whole stream a single token, so next() returns the
            // full page text.
            String text = new Scanner(html, "UTF-8").useDelimiter("\\A").next();
            // The start page must hold a relative link and an app-scheme link, the two kinds of
            // link the later tap tests send.
            assertTrue(text.contains("href=\"other.html\"") && text.contains("mivorio://"));
        }
    }

    @Test
    public void navigationPageExtraOpensThatAssetPageOnly() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage869424.class);
        assertEquals(ASSETS + "/other.html", web(open(intent.putExtra(EXTRA_PAGE, "/other.html"))).getLastLoadedUrl());

        // putExtra replaces the earlier value on the same intent; a path that climbs out of the
        // asset folder with "/.." must fall back to the start page instead of loading.
        Custompage869424 page = open(intent.putExtra(EXTRA_PAGE, "/../other.html"));
        assertEquals(page.getString(R.string.Custompage869424_webview_content), web(page).getLastLoadedUrl());
    }

    @Test
    public void savedStateBringsBackTheHistory() {
        Custompage869424 page = open(null);
        web(page).pushEntryToHistory(ASSETS + "/index.html");
        web(page).pushEntryToHistory(ASSETS + "/other.html");
        // recreate saves instance state and restores it in a new activity, which must load the
        // last history entry and keep the earlier one so back still works.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ASSETS + "/other.html", web(controller.get()).getLastLoadedUrl());
        assertTrue(((WebView) controller.get().findViewById(R.id.webView1)).canGoBack());
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsThePage() {
        Custompage869424 page = open(null);
        WebView webView = page.findViewById(R.id.webView1);
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);

        // Calls the client's page callbacks directly: a started page must expand the refresh
        // item's action view as a progress sign, and a finished page must collapse it.
        client(page).onPageStarted(webView, ASSETS + "/other.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client(page).onPageFinished(webView, ASSETS + "/other.html");
        assertFalse(refresh.isActionViewExpanded());

        // The WebView now shows about:blank, yet refresh is expected to reload other.html, the
        // page the client last saw start and finish.
        webView.loadUrl("about:blank");
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(ASSETS + "/other.html", web(page).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        Custompage869424 page = open(null);
        web(page).pushEntryToHistory(ASSETS + "/index.html");
        web(page).pushEntryToHistory(ASSETS + "/other.html");

        // With two entries the first back press must call goBack once and keep the activity open.
        pressBack(page);
        assertEquals(1, web(page).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // The shadow's goBack drops an entry, so one is left and canGoBack is false; the second
        // press must finish the activity with no further goBack.
        pressBack(page);
        assertEquals(1, web(page).getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    private static void pressBack(Activity page) {
        // The activity acts on back when an up follows a tracked down, so both events are sent.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Link, the action and data of the intent it goes out as, and the toast when no app takes it. */
    private static final Object[][] OUTGOING = {
            {"tel:+1-555-0100", Intent.ACTION_DIAL, "tel:+15550100", R.string.dialer_not_available},
            {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com", R.string.no_email_clients_configured},
            {"geo:0,0?q=Greenwich", Intent.ACTION_VIEW, "geo:0,0?q=Greenwich", R.string.no_app_found_to_open_map_location},
            {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", R.string.no_app_found_to_open_market_link},
            {"vnd.youtube:example", Intent.ACTION_VIEW, "vnd.youtube:example", R.string.no_app_found_to_open_url},
            {"sms:+15550100", Intent.ACTION_VIEW, "sms:+15550100", R.string.no_app_found_to_open_url},
    };

    @Test
    public void appAndOtherLinksGoOutAsIntents() {
        Custompage869424 page = open(null);
        for (Object[] link : OUTGOING) {
            // For each row, true means the WebView does not load the link; the link is also the
            // assertion message, so a failure names it. The tel row checks that the dashes are
            // dropped and that ACTION_DIAL is used.
            assertTrue(tap(page, (String) link[0]));
            Intent sent = shadowOf(page).getNextStartedActivity();
            assertEquals((String) link[0], link[1], sent.getAction());
            assertEquals(link[2], sent.getDataString());
        }
    }

    @Test
    public void linksNoAppTakesShowThePagesToast() {
        Custompage869424 page = open(null);
        // With activity checking on, startActivity fails for any intent no declared activity
        // takes, so every link hits the page's no-app path and its scheme-specific toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Object[] link : OUTGOING) {
            assertTrue(tap(page, (String) link[0]));
            assertEquals((String) link[0], page.getString((Integer) link[3]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void webAndAssetLinksStayInTheWebView() {
        Custompage869424 page = open(null);
        // Web links and asset links return false, so the WebView loads them itself and no intent
        // goes out.
        assertFalse(tap(page, "https://www.example.com/"));
        assertFalse(tap(page, "http://localhost/a.html"));
        assertFalse(tap(page, ASSETS + "/other.html"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void appLinkOpensThePageItNames() {
        Custompage869424 page = open(null);
        // For an app-scheme link, the host names the page class to start and the path becomes that
        // page's EXTRA_PAGE value.
        assertTrue(tap(page, "mivorio://Custompage869424/other.html"));
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Custompage869424.class.getName(), sent.getComponent().getClassName());
        assertEquals("/other.html", sent.getStringExtra(EXTRA_PAGE));

        // A host that names no page starts nothing; it shows the failure toast with the host
        // filled in.
        assertTrue(tap(page, "mivorio://NoSuchPage"));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertEquals(page.getString(R.string.failed_to_open_url, "NoSuchPage"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadGoesOutAsViewWithItsType() {
        Custompage869424 page = open(null);
        // The arguments are URL, user agent, content disposition, MIME type and length; the intent
        // must carry the URL as data and the MIME type as type.
        web(page).getDownloadListener().onDownloadStart("http://localhost/song.mp3", "agent", "", "audio/mpeg", 10);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("http://localhost/song.mp3"), sent.getData());
        assertEquals("audio/mpeg", sent.getType());
    }

    @Test
    public void mainPageLoadErrorShowsDialogWhoseRetryReloads() {
        Custompage869424 page = open(null);
        WebView webView = page.findViewById(R.id.webView1);
        String url = "http://localhost/page.html";
        // The client must remember this URL, so it can tell an error on the page itself from an
        // error on one of its resources.
        client(page).onPageStarted(webView, url, null);

        // A failing part of the page changes nothing.
        client(page).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "x", "http://localhost/image.png");
        assertNull(ShadowDialog.getLatestDialog());

        // An error on the started URL blanks the WebView and shows an alert; its positive button
        // must load the failed URL again once the looper has run.
        client(page).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "x", url);
        assertEquals("about:blank", web(page).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, web(page).getLastLoadedUrl());
    }

    /** Records where the page's content ad goes. */
    static class RecordingBannerHelper extends BannerHelperBase {
        /**
         * Set by show to the container the activity hands over for the ad.
         */
        ViewGroup container;

        @Override
        protected boolean isAvailable() {
            // Reports itself available and initialised, so the activity goes on to call show.
            return true;
        }

        @Override
        protected boolean initialize(Activity activity, View bannerContainer) {
            return true;
        }

        @Override
        public boolean show(Activity activity, ViewGroup bannerContainer, int counter) {
            container = bannerContainer;
            return true;
        }

        @Override
        protected int getType() {
            return AdKind.NONE;
        }
    }

    @Test
    public void contentAdGoesIntoContentAdLayout() {
        RecordingBannerHelper helper = new RecordingBannerHelper();
        // bannerHelper is static, so it is reset in finally; otherwise the recording helper would
        // stay in place for later tests.
        AdHelper.bannerHelper = helper;
        try {
            Custompage869424 page = open(null);
            // The activity must give the helper the exact contentAdLayout view as the ad's
            // container.
            assertSame(page.findViewById(R.id.contentAdLayout), helper.container);
        } finally {
            AdHelper.bannerHelper = null;
        }
    }
}
