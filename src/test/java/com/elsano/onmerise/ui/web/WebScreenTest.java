/*
 * Robolectric tests of WebViewActivity and its CookieWebView, which share state through the
 * preferences named by AppConfig.prefsName(). The tests write values there, start the activity and
 * read back what it loaded or stored. They cover the URL built from four stored subid values and
 * the PHPSESSID session passed out as a request header and into CookieManager. They also cover
 * capturing the first session cookie of a finished page, mapping layout attributes to WebSettings
 * and the file-chooser round trip. The rest check back navigation, reloading on a local broadcast
 * only while resumed, and handing non-http schemes to the system.
 */
package com.elsano.onmerise.ui.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.elsano.onmerise.R;
import com.elsano.onmerise.posdaifjsdofsdf.bsadioufsdf.CookieWebView;
import com.elsano.onmerise.posdaifjsdofsdf.edsufadf.ciosdaufasf.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * The tests expect the activity's configured main URL to equal this address.
     */
    private static final String MAIN_URL = "http://localhost:8080/";
    /**
     * The values written in storeSubIds are appended to the main URL as a query, in the order
     * subid1 to subid4.
     */
    private static final String TRACKED_URL = MAIN_URL + "?subid1=a&subid2=b&subid3=c&subid4=d";

    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void storeSubIds() {
        prefs = context.getSharedPreferences(AppConfig.prefsName(), Context.MODE_PRIVATE);
        // commit() writes synchronously, so the values are in place before any test starts the
        // activity; Robolectric gives each test a fresh application, so no other keys are stored
        // unless a test adds them.
        prefs.edit().putString("subid1", "a").putString("subid2", "b").putString("subid3", "c")
                .putString("subid4", "d").commit();
    }

    private static CookieWebView webViewOf(Activity activity) {
        return activity.findViewById(R.id.siajdf_sdaf);
    }

    private ShadowWebView start() {
        // setupActivity runs create, start and resume, so the first load has already happened when
        // the shadow is returned.
        return shadowOf(webViewOf(Robolectric.setupActivity(WebViewActivity.class)));
    }

    @Test
    public void loadsTheTrackedUrlWithTheStoredSessionAsCookie() {
        // The session is stored before start() so that the activity reads it while it is being
        // created.
        prefs.edit().putString("SESSION", "abc").commit();
        ShadowWebView web = start();
        assertEquals(TRACKED_URL, web.getLastLoadedUrl());
        // The stored session reaches the first load as exactly one extra header, named Cookie.
        assertEquals(Collections.singletonMap("Cookie", "PHPSESSID=abc"), web.getLastAdditionalHttpHeaders());
        // The same session is also written into CookieManager for the main URL.
        assertTrue(CookieManager.getInstance().getCookie(MAIN_URL).contains("PHPSESSID=abc"));
    }

    @Test
    public void loadsTheTrackedUrlWithoutHeadersWhenNoSessionIsStored() {
        ShadowWebView web = start();
        assertEquals(TRACKED_URL, web.getLastLoadedUrl());
        // With no session stored the header map is absent altogether (null), not an empty map.
        assertNull(web.getLastAdditionalHttpHeaders());
        assertNull(CookieManager.getInstance().getCookie(MAIN_URL));
    }

    @Test
    public void keepsTheFirstSessionCookieOfAFinishedPage() {
        CookieWebView view = webViewOf(Robolectric.setupActivity(WebViewActivity.class));
        ShadowWebView web = shadowOf(view);
        String page = "http://localhost:8080/page";

        // At this point the page has no cookies at all, and nothing may be stored.
        web.getWebViewClient().onPageFinished(view, page);
        // A cookie under another name is not taken as the session either.
        CookieManager.getInstance().setCookie(page, "other=1");
        web.getWebViewClient().onPageFinished(view, page);
        assertFalse(prefs.contains("SESSION"));

        // The first PHPSESSID seen is copied into preferences under SESSION.
        CookieManager.getInstance().setCookie(page, "PHPSESSID=first");
        web.getWebViewClient().onPageFinished(view, page);
        assertEquals("first", prefs.getString("SESSION", null));

        // CookieManager replaces a cookie of the same name, so the page now reports
        // PHPSESSID=second; SESSION keeps "first", so a stored session is never overwritten by a
        // later page.
        CookieManager.getInstance().setCookie(page, "PHPSESSID=second");
        web.getWebViewClient().onPageFinished(view, page);
        assertEquals("first", prefs.getString("SESSION", null));
    }

    @Test
    public void layoutAttributesReachWebSettingsAndAbsentOnesKeepTheDefaults() {
        // The view inflated by the activity; the assertions on it pin the values CookieWebView
        // ends up with when the layout leaves the attributes out.
        WebSettings defaults = webViewOf(Robolectric.setupActivity(WebViewActivity.class)).getSettings();
        assertTrue(defaults.getJavaScriptEnabled());
        assertTrue(defaults.getAllowContentAccess());
        assertFalse(defaults.getAllowUniversalAccessFromFileURLs());
        assertFalse(defaults.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, defaults.getCacheMode());
        assertTrue(defaults.getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(defaults.supportMultipleWindows());
        assertTrue(defaults.supportZoom());
        assertTrue(defaults.getUseWideViewPort());

        // Attribute values are given as strings, so cacheMode is passed as the decimal value of
        // LOAD_NO_CACHE.
        WebSettings given = new CookieWebView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.javaScriptEnabled, "false")
                .addAttribute(R.attr.domStorageEnabled, "true")
                .addAttribute(R.attr.cacheMode, String.valueOf(WebSettings.LOAD_NO_CACHE))
                .addAttribute(R.attr.javaScriptCanOpenWindowsAutomatically, "false")
                .addAttribute(R.attr.supportMultipleWindows, "true")
                .addAttribute(R.attr.supportZoom, "false")
                .addAttribute(R.attr.useWideViewPort, "false")
                .build()).getSettings();
        assertFalse(given.getJavaScriptEnabled());
        assertTrue(given.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, given.getCacheMode());
        assertFalse(given.getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(given.supportMultipleWindows());
        assertFalse(given.supportZoom());
        assertFalse(given.getUseWideViewPort());
        // allowContentAccess is not in the set and stays true, so an absent attribute does not
        // reset its setting to false.
        assertTrue(given.getAllowContentAccess());
    }

    @Test
    public void fileInputIsAnsweredWithThePickedUriOrNullOnCancel() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        ShadowActivity shadowActivity = shadowOf(activity);
        Uri picked = Uri.parse("content://files/1");
        // Both slots start null, and each one is filled only by its own callback.
        Uri[][] answers = new Uri[2][];
        for (int i = 0; i < 2; i++) {
            // The lambda needs an effectively final copy of the loop index.
            int answer = i;
            ValueCallback<Uri[]> callback = value -> answers[answer] = value;
            // onShowFileChooser must return true to claim the request, and running it twice on one
            // activity shows that a second chooser works after the first was answered.
            assertTrue(shadowOf(webViewOf(activity)).getWebChromeClient()
                    .onShowFileChooser(webViewOf(activity), callback, new NoParams()));
            ShadowActivity.IntentForResult chooser = shadowActivity.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            // 1 is the request code under which the activity expects the chooser's result.
            assertEquals(1, chooser.requestCode);
            if (i == 0) {
                // A result of RESULT_OK with data gives the callback a one-element array holding
                // that Uri.
                shadowActivity.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
            } else {
                // A cancelled chooser with null data leaves answers[1] null.
                shadowActivity.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            }
        }
        assertArrayEquals(new Uri[] {picked}, answers[0]);
        assertNull(answers[1]);
    }

    @Test
    public void resultsWithNoPendingFileInputAreIgnored() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        // No chooser is pending here, and request code 2 is not the chooser's; neither result may
        // throw or finish the activity.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWalksTheWebHistoryAndOtherwiseStays() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        ShadowWebView web = shadowOf(webViewOf(activity));
        // A fresh view has no history to go back to, so back neither calls goBack nor closes the
        // screen.
        activity.onBackPressed();
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.pushEntryToHistory(MAIN_URL);
        // Two entries make canGoBack true, so the next back press goes back one page.
        web.pushEntryToHistory(MAIN_URL + "next");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sessionBroadcastReloadsOnlyWhileResumed() {
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        ShadowWebView web = shadowOf(webViewOf(controller.get()));
        // The URL is rebuilt from the current preferences on each reload, so changing subid1 shows
        // up in the URL only when a reload happens.
        prefs.edit().putString("subid1", "changed").commit();
        controller.pause();
        sendSessionBroadcast();
        // While paused, the broadcast causes no new load, so the last URL is still the original
        // one.
        assertEquals(TRACKED_URL, web.getLastLoadedUrl());

        controller.resume();
        sendSessionBroadcast();
        // Once resumed, the same broadcast reloads the page with subid1=changed.
        assertEquals(TRACKED_URL.replace("subid1=a", "subid1=changed"), web.getLastLoadedUrl());
    }

    private void sendSessionBroadcast() {
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper must
        // be idled before receivers have run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppConfig.broadcastAction()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void schemesOtherThanHttpGoToTheSystemAndAreNotLoaded() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        CookieWebView view = webViewOf(activity);
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        for (String url : new String[] {"tel:123", "mailto:a@b.c"}) {
            // For tel: and mailto: the view starts an ACTION_VIEW intent with the same Uri and
            // leaves the loaded page unchanged.
            view.loadUrl(url);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
            assertEquals(TRACKED_URL, shadowOf(view).getLastLoadedUrl());
        }
        // An http URL is loaded normally and starts no activity.
        view.loadUrl("http://localhost:8080/other");
        assertEquals("http://localhost:8080/other", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * FileChooserParams is abstract, so this minimal subclass supplies open mode, no accept types,
     * no capture, and a null title, filename hint and intent.
     */
    private static final class NoParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
