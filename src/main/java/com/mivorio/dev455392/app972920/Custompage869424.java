/*
 * Shows one web page in a WebView inside an activity that also has a toolbar, an options menu and
 * a content ad slot. onCreate sets up the WebView and picks what to load: an asset page named by
 * an intent extra, then saved state, then a page taken from string resources. WebPageClient sends
 * each navigation through handleUrl, which hands non-web schemes to other apps and leaves web
 * links to the WebView. Its page callbacks keep currentUrl and the loading flag up to date, and
 * those drive the refresh menu item and the connection-error dialog. PageChromeClient answers
 * location prompts, holding the callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult or a dialog button answers it.
 */
package com.mivorio.dev455392.app972920;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage869424 extends MivorioActivity {

	/**
	 * Both location permissions are asked for together under request code 1, and
	 * onRequestPermissionsResult matches on that same code.
	 */
	private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * One checker is shared by every instance, and isParentReachable passes it the current
	 * activity.
	 */
	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private class PageChromeClient extends WebChromeClient {
		 /**
		  * Denies at once when geolocationEnabled is false and allows when both permissions are
		  * already granted. Otherwise it stores the callback and asks the user. Every answer
		  * passes retain=false, so the WebView asks again on the next request from the page.
		  */
		 @Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage869424.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Custompage869424.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The callback is kept on the activity because the answer comes later, from
					// onRequestPermissionsResult or the dialog listeners. A second prompt that
					// arrives before then replaces the first one.
					geoCallback = callback;
					geoOrigin = origin;
					// The system request goes out directly when neither permission needs a
					// rationale. Otherwise an explaining dialog comes first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage869424.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Custompage869424.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Custompage869424.this, Custompage869424.locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK leads to the same system request, whose result goes to
								// onRequestPermissionsResult. Cancel denies the page straight
								// away.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Custompage869424.this, Custompage869424.locationPermissions, 1);
								} else if (which == DialogInterface.BUTTON_NEGATIVE) {
									geoCallback.invoke(geoOrigin, false, false);
								}
							}
						};
						// Closing the dialog without a button counts as a denial, so the page's
						// request does not stay unanswered.
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage869424.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener)
								.create()
								.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		 }

		/**
		 * Each quota request gets twice the estimated database size, so a 3 MB estimate becomes a
		 * 6 MB quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
		}
	}

	/**
	 * -1 means the format has not been read yet. onCreate fills it from AdSettings the first time.
	 */
	int adFormat = -1;
	/**
	 * The last non-blank URL whose load started. Refresh reloads it, and showConnectionError
	 * compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, so every user checks for null
	 * first.
	 */
	MenuItem refreshItem;
	private int savedIndex = -1;
	/**
	 * When true, non-web links with no scheme rule of their own are resolved and opened
	 * externally. When false, sms and smsto links go to openExternalApp instead.
	 */
	private boolean allowIntentLinks = true;
	/**
	 * True from onPageStarted to onPageFinished. It lets onCreateOptionsMenu start the refresh
	 * animation if the menu is built in the middle of a load.
	 */
	private boolean loading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and whether PageChromeClient can
	 * allow location at all.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause. showConnectionError shows its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * The pending location prompt. It is set together with geoOrigin and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	WebView webView;

	/**
	 * Accepts only file URLs whose path starts with the Custompage869424 asset prefix and has no
	 * "." or ".." segment. For example, a path ending in /Custompage869424/a/../b is rejected
	 * because of its ".." segment.
	 */
	private static boolean isAssetPageUrl(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equalsIgnoreCase(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Custompage869424")) {
			return false;
		}
		// The split treats both forward and back slashes as separators, so dot segments written
		// with backslashes are caught too.
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..") || segment.equals(".")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls a public no-argument WebView method by its name through reflection. A missing method
	 * or a failed call is ignored, and nothing happens while webView is null.
	 */
	private void callWebViewMethod(String method) {
		if (this.webView != null) {
			try {
				Method mainMethod = WebView.class.getMethod(method);
				mainMethod.invoke(this.webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
			}
		}
	}

	/**
	 * An expanded action view on the refresh item is how loading is shown. onPageFinished
	 * collapses it again.
	 */
	protected final void animateRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Custompage869424_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A value that is already set is kept, so AdSettings is only read while the field still
		// holds -1.
		if (this.adFormat == -1) {
			this.adFormat = AdSettings.getAdFormat(this);
		}

		this.setToolbarTitle(R.string.Custompage869424_activity_title);
		// The sync manager instance has to exist before onResume and onPause call getInstance.
		CookieSyncManager.createInstance(this);
		this.webView = this.findViewById(R.id.webView1);
		// The chrome client is set before any load, so location prompts during the first page
		// still reach it.
		this.webView.setWebChromeClient(new PageChromeClient());

		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		{
			this.webView.setWebViewClient(new WebPageClient());

			this.webView.getSettings().setJavaScriptEnabled(true);
			this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			this.webView.getSettings().setLightTouchEnabled(true);
			this.webView.getSettings().setDatabaseEnabled(true);
			// The database path is built from this app's package name.
			this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
			this.webView.getSettings().setDomStorageEnabled(true);

			// From API 21, mixed content uses compatibility mode and this WebView accepts
			// third-party cookies.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
			}

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			}

			// zoomEnabled switches built-in zoom, zoom support, overview mode and wide viewport
			// together. The on-screen zoom controls are hidden in every case.
			this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
			this.webView.getSettings().setDisplayZoomControls(false);
			this.webView.getSettings().setSupportZoom(this.zoomEnabled);
			this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
			this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

			// A download is handed to any app that can view the URL with its MIME type. If no app
			// handles it, LinkUtils.openUrl is tried with the bare URL.
			this.webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), mimetype);
					try {
						Custompage869424.this.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						LinkUtils.openUrl(Custompage869424.this.webView.getContext(), url);
					}
				}
			});

			// getStringExtra gives null when the extra is absent, hence the null check below.
			String page = "";
			Intent intent = this.getIntent();
			if (intent != null) {
				page = intent.getStringExtra("com.mivorio.dev455392.app972920.NAVIGATION_PAGE");
			}

			// A valid asset extra wins over saved state, and saved state wins over the default
			// content. For example, the extra "/index.html" loads that file under the asset
			// folder, while "/../x" fails the check and falls through to the next branch.
			if (page != null && !page.equals("") && isAssetPageUrl("file:///android_asset/Custompage869424" + page)) {
				page = "file:///android_asset/Custompage869424" + page;
				this.webView.loadUrl(page);
			} else if (savedInstanceState != null) {
				// Restores the WebView history that onSaveInstanceState wrote into the same
				// bundle.
				this.webView.restoreState(savedInstanceState);
			} else {
				page = this.getString(R.string.Custompage869424_webview_content);
				this.webView.loadUrl(page);
			}
		}

		// Add ad
		LinearLayout adContainer = this.findViewById(R.id.contentAdLayout);
		// Loads the content-placement ad into contentAdLayout. onDelayedAdLoad repeats the same
		// call later.
		AdHelper.loadAd(this, adContainer, AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The item is kept so page callbacks can animate it. If a load started before the menu
		// existed, the animation starts here.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			animateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Add ad
		LinearLayout adContainer = this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer, AdConfig.Placement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and only reaches the activity once no history is
		// left.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.refresh:
		{
			// Loads currentUrl instead of calling reload. After an error has replaced the page
			// with about:blank, refresh therefore returns to the URL that failed. reload is used
			// only when no load has started yet.
			if (this.webView != null) {
				if (this.currentUrl != null) {
					this.webView.loadUrl(this.currentUrl);
				} else {
					this.webView.reload();
				}
			}

			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and marks the activity as not resumed, the
		// reverse of onResume.
		this.callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only code 1 while a prompt is pending. Any other result goes to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			// Counts as granted only when there are results and each one is granted, so an empty
			// result denies. For example, [GRANTED, DENIED] gives false.
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			geoCallback.invoke(geoOrigin, granted, false);
			// Cleared so a later result cannot call a callback that has already been answered.
			geoCallback = null;
			geoOrigin = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the bundle that onCreate restores from.
		this.webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, since onCreate looks both up.
		setContentView(R.layout.webview_main);
	}

	/**
	 * Decides for each navigation whether the WebView loads it, and keeps the activity's loading
	 * state and currentUrl up to date.
	 */
	private class WebPageClient extends WebViewClient {
		/**
		 * The last URL this client handled or handed off. The about:blank branch of handleUrl
		 * replays it.
		 */
		String lastUrl = "";

		/**
		 * Reacts only when the failing URL equals currentUrl, so errors on other requests are
		 * ignored. It swaps the page for about:blank and shows the dialog only while the activity
		 * is resumed and not finishing. Retry reloads currentUrl, which still holds the failed URL
		 * because onPageStarted skips about:blank.
		 */
		private void showConnectionError(WebView view, String url) {
			if (Custompage869424.this.currentUrl != null && Custompage869424.this.currentUrl.equals(url)) {
				view.loadUrl("about:blank");

				if (Custompage869424.this.resumed && !Custompage869424.this.isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage869424.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");

					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Custompage869424.this.currentUrl != null) {
								view.loadUrl(Custompage869424.this.currentUrl);
							}
						}
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					android.support.v7.app.AlertDialog dlg = alert.create();
					dlg.show();
				}
			}
		}

		/**
		 * Records lastUrl before the attempt. If the intent cannot be started, it shows a toast
		 * and returns false.
		 */
		private boolean openExternalApp(Uri uri, String kind) {
			this.lastUrl = uri.toString();

			try {
				Intent intent = LinkUtils.buildIntent(uri, kind);
				Custompage869424.this.startActivity(intent);
				return true;
			} catch (Exception ignore) {
				Toast.makeText(Custompage869424.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returns true when the WebView must not load the URI itself. The checks run in a fixed
		 * order: app links, tel, sms while intent links are off, mailto, geo, market, vnd.youtube,
		 * the intent-link handling, then the asset and about:blank cases. An earlier match wins,
		 * so a tel link goes to the dialer even when allowIntentLinks is true.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String strUrl = uri.toString();

			// An app link is always consumed, and a failure to open it only shows a toast.
			if (UriUtils.isAppLink(uri)) {
				if (!LinkUtils.openAppLink(Custompage869424.this, uri)) {
					Toast.makeText(Custompage869424.this.getApplicationContext(),
							Custompage869424.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)),
							Toast.LENGTH_SHORT).show();
				}

				this.lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The number is normalized and rewritten, then opened with ACTION_DIAL, which
				// fills in the dialer rather than placing a call.
				uri = UriRewriter.rewrite(UriUtils.normalizeTel(uri), 5432);
				this.startIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			}

			if (!Custompage869424.this.allowIntentLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = UriRewriter.rewrite(uri, 5432);
				this.openExternalApp(uri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				uri = UriRewriter.rewrite(uri, 5418);
				this.startIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				uri = UriRewriter.rewrite(uri, 5418);
				this.startIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				uri = UriRewriter.rewrite(uri, 5432);
				this.startIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				uri = UriRewriter.rewrite(uri, 5383);
				this.startIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			}

			// Web links are left to the WebView. Any other URI is resolved to an external form and
			// opened through LinkUtils, and an exception anywhere in that ends in a toast and
			// true.
			if (Custompage869424.this.allowIntentLinks) {
				Uri externalUri = null;

				try {
					// Web links are left to the WebView
					if (UriUtils.isWebLink(uri)) {
						this.lastUrl = strUrl;
						return false;
					}

					externalUri = UriRewriter.resolveExternal(uri);
					String externalUrl = externalUri.toString();

					try {
						LinkUtils.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException notFound) {
						Toast.makeText(Custompage869424.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = externalUrl;
					return true;
				} catch (Exception ex) {
					if (UriUtils.isWebLink(uri)) {
						Toast.makeText(Custompage869424.this.getApplicationContext(),
								Custompage869424.this.getString(R.string.failed_to_open_url,
										UriUtils.shortenDisplayText(UriUtils.getDisplayText(uri))),
								Toast.LENGTH_SHORT).show();
						this.lastUrl = strUrl;
						return true;
					}

					Context context;
					Custompage869424 activity;
					Object[] obj;
					// When resolving succeeded before the failure, the toast shows the resolved
					// URI rather than the one the page gave.
					if (externalUri != null) {
						String msg = Custompage869424.this.getString(R.string.failed_to_open_url,
								UriUtils.getDisplayText(externalUri));
						Toast.makeText(Custompage869424.this.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						this.lastUrl = externalUri.toString();
						return true;
					}

					context = Custompage869424.this.getApplicationContext();
					activity = Custompage869424.this;
					obj = new Object[]{UriUtils.getDisplayText(uri)};
					Toast.makeText(context, activity.getString(R.string.failed_to_open_url, obj), Toast.LENGTH_SHORT).show();
					this.lastUrl = strUrl;
					return true;
				}
			}

			// This exact URL is left for the WebView to load.
			if ("file:///android_asset/webkit/".equals(strUrl)) {
				return false;
			}

			// On about:blank, lastUrl is replayed. If its scheme is one of those listed, handleUrl
			// runs again and sends it back out, so a last URL of "geo:0,0" re-runs the geo branch.
			// Otherwise lastUrl is loaded in the WebView.
			if ("about:blank".equalsIgnoreCase(strUrl)) {
				Uri pendingUri = null;
				Uri lastUri = Uri.parse(this.lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					boolean handledScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme);
					if (handledScheme) {
						pendingUri = lastUri;
					}
				}

				if (pendingUri != null) {
					this.handleUrl(view, pendingUri);
					return true;
				}

				view.loadUrl(this.lastUrl);
				return true;
			}

			// Every other URL is remembered and left for the WebView to load.
			this.lastUrl = strUrl;
			return false;
		}

		/**
		 * Works like openExternalApp but takes the caller's action and message. A message id of 0
		 * means no toast.
		 */
		private boolean startIntent(String action, Uri uri, int startStringResId) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Custompage869424.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				if (startStringResId != 0) {
					Toast.makeText(Custompage869424.this.getApplicationContext(), startStringResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The load is over: the flag is cleared, the refresh animation collapses and cookies
			// are flushed.
			Custompage869424.this.loading = false;
			if (Custompage869424.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Custompage869424.this.refreshItem);
			}

			CookieSyncManager.getInstance().sync();

			// about:blank is the error placeholder. Clearing the history after it makes canGoBack
			// false, so the back key goes to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the failed page for Retry and
			// refresh.
			if (!url.equals("about:blank")) {
				Custompage869424.this.currentUrl = url;
			}

			Custompage869424.this.loading = true;
			Custompage869424.this.animateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// This legacy callback and the API 24 overload both pass the failing URL to
			// showConnectionError.
			this.showConnectionError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// The request may be for a subresource, and showConnectionError ignores it unless it
			// matches currentUrl.
			this.showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads send navigation through handleUrl, and its boolean is returned as is.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is never loaded. It is recorded as lastUrl and consumed.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			this.lastUrl = url;
			return true;
		}
	}
}
