/*
 * Checks how the web page screen drives its WebView: the page it loads, the refresh entry, the
 * back key, and how its WebViewClient and WebChromeClient answer links and location prompts. Each
 * test starts a fresh screen through Screens.start and works on the Robolectric shadows of the
 * WebView and the activity. Links are tapped by calling shouldOverrideUrlLoading directly. A true
 * result means the screen handled the link itself, usually by starting an intent that is then read
 * back from the shadow activity.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebPageScreenTest {
    private static final String PAGE = "file:///android_asset/Custompage764703/index.html";

    private Custompage764703 screen;
    private ShadowWebView web;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        screen = Screens.start(Custompage764703.class).get();
        web = shadowOf(screen.webView);
        shadow = shadowOf(screen);
    }

    private boolean tap(String url) {
        return web.getWebViewClient().shouldOverrideUrlLoading(screen.webView, url);
    }

    private void assertStarted(String action, String data) {
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(action, intent.getAction());
        // Decoding lets the expected data be written without percent escapes.
        assertEquals(data, Uri.decode(intent.getDataString()));
    }

    @Test
    public void loadsItsShippedPage() throws Exception {
        assertEquals(PAGE, web.getLastLoadedUrl());
        try (InputStream in = screen.getAssets().open("Custompage764703/index.html")) {
            // The \A delimiter makes the Scanner return the whole asset as one token, which must
            // contain a tel link of the kind tested below.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("href=\"tel:"));
        }
    }

    @Test
    public void refreshEntryReloadsThePage() {
        assertTrue(shadow.clickMenuItem(R.id.refresh));
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void backGoesBackInTheHistoryThenLeaves() {
        // Two history entries leave one step back. The first back press must go back and keep the
        // screen; the second must leave goBack at 1 and finish the screen.
        web.pushEntryToHistory(PAGE);
        web.pushEntryToHistory("file:///android_asset/Custompage764703/about.html");
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    private void pressBack() {
        // Both key down and key up are sent because Android acts on back only after the full
        // press; the idle then runs whatever that queues.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.idle();
    }

    @Test
    public void pageLinksStartTheMatchingIntents() {
        // Dial intents are expected to carry the number with its dashes removed. Mail and map
        // links pass through unchanged, and an upper-case HTTPS scheme comes out lower-cased.
        assertTrue(tap("tel:+1-555-0100"));
        assertStarted(Intent.ACTION_DIAL, "tel:+15550100");
        assertTrue(tap("mailto:info@example.com?subject=Hello"));
        assertStarted(Intent.ACTION_VIEW, "mailto:info@example.com?subject=Hello");
        assertTrue(tap("geo:0,0?q=1600+Amphitheatre+Parkway"));
        assertStarted(Intent.ACTION_VIEW, "geo:0,0?q=1600+Amphitheatre+Parkway");
        assertTrue(tap("HTTPS://www.example.com/"));
        assertStarted(Intent.ACTION_VIEW, "https://www.example.com/");
    }

    @Test
    public void linkNothingCanTakeShowsItsToast() {
        // With checkActivities on, an intent nothing can take fails to start, so each link must
        // fall back to its own toast. An unknown andromo link names itself in the message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(tap("geo:0,0?q=1600+Amphitheatre+Parkway"));
        assertEquals(screen.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertTrue(tap("https://www.example.com/"));
        assertEquals(screen.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        assertTrue(tap("andromo://Nothing"));
        assertEquals(screen.getString(R.string.failed_to_open_url, "andromo://Nothing"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesLoadInTheViewAndAppLinksOpenTheirScreens() {
        // Asset pages and about:blank return false so the WebView loads them itself. An empty URL
        // is consumed without starting anything.
        assertFalse(tap("file:///android_asset/Custompage764703/about.html"));
        assertFalse(tap("about:blank"));
        assertTrue(tap(""));
        assertNull(shadow.getNextStartedActivity());

        // andromo links open app screens. A bare screen name starts that class, while a name
        // followed by a path starts the page screen, which then loads that path from its asset
        // folder.
        assertTrue(tap("andromo://Audio454368"));
        assertEquals(Audio454368.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(tap("andromo://Custompage764703/about.html"));
        Intent inApp = shadow.getNextStartedActivity();
        Custompage764703 about = Robolectric.buildActivity(Custompage764703.class, inApp).setup().get();
        assertEquals("file:///android_asset/Custompage764703/about.html", shadowOf(about.webView).getLastLoadedUrl());
    }

    @Test
    public void locationRequestIsAnsweredDeniedInThisBuild() {
        // Holds the callback's three arguments, because the anonymous class cannot assign local
        // variables.
        final Object[] answer = new Object[3];
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE, new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = origin;
                answer[1] = allow;
                answer[2] = retain;
            }
        });
        // The prompt is expected to be answered at once, denied and not retained, without any
        // runtime permission being requested.
        assertEquals(PAGE, answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
        assertNull(shadow.getLastRequestedPermission());
    }
}
