/*
 * Drives MainActivity and its web screen under Robolectric. The tests call the WebViewClient and
 * WebChromeClient callbacks directly, then check views, menu items, started intents, dialogs and
 * logs. Most tests call start, which launches the activity and advances the main looper one second
 * so the splash hands over to the web screen. start then caches the activity, the web view, its
 * shadow and its client in fields. Tests call idle after menu-changing callbacks and dialog clicks
 * before checking the results. resetConfig clears the shared static measurement code after each
 * test so one test's value cannot leak into the next.
 */
package de.teldatia.dfv.rahmenapp_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.infonline.lib.IOLWebView;
import de.teldatia.dfv.rahmenapp_v3.screens.SplashFragment;
import de.teldatia.dfv.rahmenapp_v3.screens.WebFragment;
import net.lebensmittelzeitung.aos.webframe.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * The start page the app is expected to load; loaded URLs throughout are compared against this
     * value and paths appended to it.
     */
    private static final String MAIN_URL = "https://www.example.com/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    /** Starts MainActivity with the given intent and lets the splash's second pass. */
    static ActivityController<MainActivity> startApp(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // One second covers the splash's delayed handover here; startsOnSplashThenShowsMainUrl
        // shows the splash still in place before this wait.
        idle(Duration.ofSeconds(1));
        return controller;
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void start(Intent intent) {
        controller = startApp(intent);
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        // The client is the one the web screen installed during setup, so a test that calls start
        // a second time refreshes it along with the other fields.
        client = shadowWebView.getWebViewClient();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Asserts the started intent is a chooser and unwraps the intent inside it, so tests can check
     * the actual share or mail intent.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Taps a button on the most recently shown dialog, then runs pending main-looper work so the
     * button's effects can be checked.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(Duration.ZERO);
    }

    /**
     * Registers the package with the shadow package manager, so app code that looks up that
     * package finds it installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @After
    public void resetConfig() {
        AppConfig.iolCode = "";
    }

    @Test
    public void startsOnSplashThenShowsMainUrl() {
        // Builds the activity without startApp's idle, so the splash can be seen before the
        // handover.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof SplashFragment);
        idle(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof WebFragment);
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(MAIN_URL, webView.getUrl());
        // The app appends its own token to the web view's default user agent, separated by a
        // space.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" Webframe_1.3.0"));
    }

    @Test
    public void progressBarAndToolbarFollowThePage() {
        start(null);
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        View toolbar = activity.findViewById(R.id.toolbar);
        // Starting the main URL hides the toolbar; any other page shows it.
        client.onPageStarted(webView, MAIN_URL, null);
        assertEquals(View.GONE, toolbar.getVisibility());
        client.onPageStarted(webView, MAIN_URL + "news", null);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 50);
        assertEquals(50, progressBar.getProgress());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // Full progress makes the bar INVISIBLE, while onPageFinished makes it GONE; the two
        // checks tell these paths apart.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
        client.onPageStarted(webView, MAIN_URL + "more", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, MAIN_URL + "more");
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void menuSharesTheUrlAndGoesBackAndForward() {
        start(null);
        // Share sends the current URL as plain text through a chooser.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = chosen(nextStarted());
        assertEquals("text/plain", shared.getType());
        assertEquals(MAIN_URL, shared.getStringExtra(Intent.EXTRA_TEXT));

        // Two history entries leave the web view one step past the start; onPageFinished followed
        // by idle refreshes which navigation items are visible.
        shadowWebView.pushEntryToHistory(MAIN_URL);
        shadowWebView.pushEntryToHistory(MAIN_URL + "a");
        client.onPageFinished(webView, MAIN_URL + "a");
        idle(Duration.ZERO);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.goBack).isVisible());
        assertFalse(menu.findItem(R.id.goForward).isVisible());
        shadowOf(activity).clickMenuItem(R.id.goBack);
        assertEquals(MAIN_URL, webView.getUrl());
        // After going back, the refreshed menu hides back at the first entry and shows forward.
        client.onPageFinished(webView, MAIN_URL);
        idle(Duration.ZERO);
        assertFalse(menu.findItem(R.id.goBack).isVisible());
        assertTrue(menu.findItem(R.id.goForward).isVisible());
        shadowOf(activity).clickMenuItem(R.id.goForward);
        assertEquals(MAIN_URL + "a", webView.getUrl());
    }

    @Test
    public void linksLoadInAppOrOpenElsewhere() {
        start(null);
        // An http link to the site is consumed and loaded in-app as https.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.example.com/login"));
        assertEquals("https://www.example.com/login", shadowWebView.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, MAIN_URL + "news"));
        assertEquals(MAIN_URL + "news", shadowWebView.getLastLoadedUrl());
        // The second Crashlytics line must name the news URL, so this check depends on exactly one
        // earlier line being logged in this test.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").get(1).msg.contains(MAIN_URL + "news"));

        // A PDF link is always consumed. With no app able to view it, nothing starts; once a
        // viewer resolves the VIEW intent, that intent is started. Either way the web view keeps
        // its last loaded page.
        String pdf = MAIN_URL + "paper.pdf";
        assertTrue(client.shouldOverrideUrlLoading(webView, pdf));
        assertNull(nextStarted());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(pdf));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        assertTrue(client.shouldOverrideUrlLoading(webView, pdf));
        assertEquals(view.getData(), nextStarted().getData());
        assertEquals(MAIN_URL + "news", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void whatsAppShareGoesToWhatsAppOrOffersThePlayStore() {
        start(null);
        String link = "whatsapp://send?text=Read%20this%20https%3A%2F%2Fwww.example.com%2Fa";
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        // Without WhatsApp installed, a dialog offers the Play Store, and its positive button
        // opens the store page for that package.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.whatsapp", nextStarted().getDataString());

        install("com.whatsapp");
        client.shouldOverrideUrlLoading(webView, link);
        Intent share = chosen(nextStarted());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Read this \nhttps://www.example.com/a", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailShareLinkOpensAMailChooser() {
        start(null);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:?subject=News&body=Read%20https%3A%2F%2Fwww.example.com%2Fa"));
        Intent mail = chosen(nextStarted());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("News", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Read https://www.example.com/a", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:?subject=News%20https%3A%2F%2Fwww.example.com%2Fa"));
        mail = chosen(nextStarted());
        assertEquals("News ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://www.example.com/a", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void networkErrorDialogReloadsOrExits() {
        start(null);
        // A connection error shows a dialog whose positive button reloads once; a second error
        // shows it again, and the negative button finishes the activity.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", MAIN_URL);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowWebView.getReloadInvocations());
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", MAIN_URL);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackThenLeaves() {
        start(null);
        shadowWebView.pushEntryToHistory(MAIN_URL);
        shadowWebView.pushEntryToHistory(MAIN_URL + "a");
        // The first back steps from the second history entry to the first and keeps the activity;
        // at the first entry, back falls through and finishes it.
        activity.onBackPressed();
        assertEquals(MAIN_URL, webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void givenUrlOpensAtOnceAndOnNewIntent() {
        String url = MAIN_URL + "given";
        // The literal "extra_url" must match MainActivity's private extra key.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("extra_url", url)).setup();
        activity = controller.get();
        assertTrue(shown(activity) instanceof WebFragment);
        webView = activity.findViewById(R.id.webView);
        assertEquals(url, webView.getUrl());
        // newIntent reaches onNewIntent, which points the already shown web screen at the new URL,
        // so the same web view reference shows it.
        controller.newIntent(new Intent().putExtra("extra_url", MAIN_URL + "next"));
        assertEquals(MAIN_URL + "next", webView.getUrl());
    }

    @Test
    public void rotationKeepsThePage() {
        start(null);
        shadowWebView.pushEntryToHistory(MAIN_URL + "a");
        // recreate destroys and rebuilds the activity; the web view is looked up anew because the
        // old one belongs to the destroyed activity.
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webView);
        assertEquals(MAIN_URL + "a", restored.getUrl());
    }

    @Test
    public void measurementUsesIolWebViewAndHandsTheIdToThePage() {
        // A non-empty code makes the screen use the measurement web view. Once a page finishes,
        // the device id goes to the page through a javascript: URL. The test fetches the id with
        // the same listener call, which caches it in a static field and so returns the same value
        // each time.
        AppConfig.iolCode = "code";
        start(null);
        assertTrue(webView instanceof IOLWebView);
        client.onPageFinished(webView, MAIN_URL);
        final String[] id = new String[1];
        de.infonline.lib.d.a(new de.infonline.lib.d.a_2() {
            @Override
            public void a(String value) {
                id[0] = value;
            }
        });
        assertEquals("javascript:setDeviceVariable('" + id[0] + "')", shadowWebView.getLastLoadedUrl());

        // An empty code falls back to a plain WebView; calling start again points the fields at
        // the new activity.
        AppConfig.iolCode = "";
        start(null);
        assertFalse(webView instanceof IOLWebView);
    }

    @Test
    public void playServicesErrorShowsOnlyWithThePlayStore() {
        // Without the Play Store package no Play Services error dialog appears; after installing
        // it, a fresh start shows one.
        start(null);
        assertNull(ShadowDialog.getLatestDialog());
        install("com.android.vending");
        start(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
