/*
 * Shows a custom page in a WebView and decides, link by link, whether the WebView loads it or
 * another app opens it. In onCreate the page comes from an asset path named in the launching
 * intent, from saved state, or from a string resource. PageWebViewClient routes phone, SMS, mail,
 * map, market, video and app-link URLs to intents, and sends non-WebView URLs out when external
 * links are enabled. It records each target in lastUrl so an about:blank load can replay or reload
 * it. PageChromeClient keeps a pending geolocation prompt in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Screen with a toolbar that is not a detail screen; analytics report it as a "Custom Page" titled
 * by its title string.
 */
public class Custompage764703 extends AndromoActivity {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage764703_activity_title);
    }

    /**
     * The webview object
     */
    WebView webView;
    /**
     * Assigned only in onCreateOptionsMenu, so it stays null until the menu exists; every use
     * checks for null first.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIdResolver only while it still
     * holds -1.
     */
    int pageId = -1;
    private int pendingIndex = -1;
    /**
     * Reads the parent class names from a string-array resource on each call.
     */
    @Override public String[] getParentClassNamesArray() {return this.getResources().getStringArray(R.array.activity_000_classes);}
    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Chooses the branch in handleUrlOverride: while true, URLs that do not open in the WebView go
     * to another app, and the SMS, webkit-asset and about:blank branches are never reached.
     */
    private boolean externalLinksEnabled = true;

    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the refresh animation.
     */
    private boolean loading = false;
    /**
     * Starts false, so geolocation prompts are denied at once and onCreate leaves WebView
     * geolocation off.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Hold one pending geolocation prompt between the permission request and its result; both are
     * null when nothing is pending.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Requested together under request code 1, which onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so it is shared by all instances of this screen.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

    @SuppressWarnings("Convert2Diamond")
    private final class PageChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long
                currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // Denies the origin and asks the WebView not to remember the choice.
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted before the origin is allowed;
            // retain is false, so the WebView asks again next time.
            if (ContextCompat.checkSelfPermission(Custompage764703.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Custompage764703.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {

                callback.invoke(origin, true, false);
            }
            else {
                // Stored so the dialog listeners or onRequestPermissionsResult can answer the
                // prompt later.
                geoCallback = callback;
                geoOrigin = origin;

                // If the system says a rationale should be shown for either permission, a dialog
                // explains first and only OK triggers the request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage764703.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage764703.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage764703.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel denies right away; no permission request is made.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without a button also denies, so the prompt is
                            // never left unanswered.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new AlertDialog.Builder(Custompage764703.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
                else {
                    // No rationale needed: the system dialog is shown directly and its answer
                    // arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Custompage764703.this, locationPermissions, 1);
                }
            }
        }
    }

    @SuppressWarnings("Convert2Diamond")
    private final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL this client routed or let load; starts empty and is read by the about:blank
         * branch.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and stops the refresh animation started in onPageStarted.
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies from memory to storage after each page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Used on API 24 and up; both overloads funnel into handleUrlOverride.
         */
        @Override @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }
        @SuppressWarnings("deprecation")
        @Override public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            // A null or empty URL is swallowed: returning true stops the WebView from loading
            // anything.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }
            else {
                return handleUrlOverride(view, Uri.parse(urlString));
            }
        }

        /**
         * Returns true when the URL was handled here (an intent, a toast, or a manual reload) and
         * false when the WebView should load it itself. Order matters: app links first, then fixed
         * schemes, then the external-link rule, then the webkit asset and about:blank cases.
         */
        private boolean handleUrlOverride(WebView view, Uri urlUri) {
            String scheme = urlUri.getScheme();
            String urlString = urlUri.toString();


            // App links are opened through IntentHelper; a failure only shows a toast and the
            // WebView still does not load the URL.
            if (UriUtils.isAppLink(urlUri)) {
                if (!IntentHelper.tryOpen(Custompage764703.this, urlUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(urlUri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlUri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call.
                launchActionIntent(Intent.ACTION_DIAL,
                        UriIntentFactory.withCode(UriUtils.toPhoneUri(urlUri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriIntentFactory.withCode(urlUri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) { launchActionIntent(Intent.ACTION_VIEW, UriIntentFactory.withCode(urlUri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, UriIntentFactory.withCode(urlUri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, UriIntentFactory.withCode(urlUri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, UriIntentFactory.withCode(urlUri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalLinksEnabled) {
                // Hand the link to another app unless it is meant to load in the webview.

                Uri externalUri = null;
                String sendString = null;

                try {
                    // Returning false lets the WebView load the URL itself.
                    if (UriUtils.opensInWebView(urlUri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    else {
                        // Builds the URI handed to another app; sendString is kept outside the
                        // inner try so the catch below can report and record it.
                        externalUri = UriIntentFactory.toExternalUri(urlUri);
                        sendString = externalUri.toString();

                        try {
                            // If no app can open the URL, a toast is shown but the method still
                            // returns true, so the WebView does not load it.
                            IntentHelper.openUrl(view.getContext(), sendString);
                        }
                        catch (ActivityNotFoundException ac) {
                            // Couldn't find an app that can handle this.
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = sendString;
                        return true;
                    }
                }
                catch (Exception e) {
                    // Any exception from the helpers lands here. The toast names the original URL
                    // unless the external URI was already built, in which case that URI is shown
                    // and recorded instead.
                    if (UriUtils.opensInWebView(urlUri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.toDisplayString(urlUri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = sendString;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(urlUri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString)) {
                // If the last URL used one of the app schemes, handle it again; otherwise reload it in the webview.

                Uri lastUri = Uri.parse(lastUrl);

                // Replays the previous URL through this method when its scheme is one handled by
                // intents; the replayed URI never has the about scheme, so the recursion stops
                // after one call.
                boolean shouldReopen = false;

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();

                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        shouldReopen = true;
                    }
                }

                if (shouldReopen) {
                    handleUrlOverride(view, lastUri);
                    return true;
                }
                else {
                    // Any other previous URL is loaded again in the WebView, taking the place of
                    // the blank page.
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // Unmatched URLs are recorded and left to the WebView.
            lastUrl = urlString;
            return false;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Adds nothing: every request gets the default response from WebViewClient.
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI before launching so an about:blank load can replay it. If startActivity
         * throws, errorMessageRes is shown, unless it is 0, which stays silent. Callers ignore the
         * result.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();

            try {
                Intent urlIntent = new Intent(action, uri);
                startActivity(urlIntent);
                return true;
            }
            catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Same recording and launch as launchActionIntent, but the intent comes from
         * IntentHelper.createIntent and a failure always shows the generic toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }

    /**
     * Expanding the refresh item's action view is what shows the loading animation; onPageFinished
     * collapses it.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (pageId == -1) {
    		pageId = ActivityIdResolver.getActivityId(Custompage764703.this);
    	}

        setToolbarTitle(R.string.Custompage764703_activity_title);

        // Must run before any CookieSyncManager.getInstance() call in the page callbacks, onPause
        // or onResume.
        CookieSyncManager.createInstance(Custompage764703.this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places WebView databases under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed HTTP/HTTPS content loads in compatibility mode and third-party
        // cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);


        // Downloads open in an app that views the URL with its MIME type; if none exists, the URL
        // is opened through IntentHelper.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";

        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            url = callingIntent.getStringExtra("com.SE.droid.Viki.Salamor.Cinta.Beda.Agama.NAVIGATION_PAGE");
        }

        if (url == null || url.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Custompage764703_webview_content));
            }
        }
        else {
            webView.loadUrl("file:///android_asset/Custompage764703" + url);
        }

        // The same ad loading runs again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(Custompage764703.this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured here for the page callbacks; if a page began loading before the menu existed,
        // the animation starts now.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability through the shared NavigationChecker with the "material" key.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(Custompage764703.this, adLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // A refresh from the menu reloads the current page; it returns true even when
                // there is no WebView.
                if (webView != null) {
                    webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. The lookup and the call
     * each fail silently, leaving the WebView untouched.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e) {
                // Fail quietly.
            } catch (IllegalAccessException e) {
                // Fail quietly.
            } catch (InvocationTargetException e) {
                // Fail quietly.
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and cookie syncing; onResume restarts both.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other requests, or with no prompt pending, go to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean foundGrant = false;

        // Every result must be granted: [GRANTED, DENIED] gives false, and an empty array from an
        // interrupted request also counts as denied.
        if (grantResults.length > 0) {
            foundGrant = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    foundGrant = false;
                    break;
                }
            }
        }

        // The callback is answered once and then cleared, so a later result cannot reuse a stale
        // prompt.
        geoCallback.invoke(geoOrigin, foundGrant, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle that onCreate passes to restoreState when no
        // page was named in the intent.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
