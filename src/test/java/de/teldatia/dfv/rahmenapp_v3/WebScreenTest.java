package de.teldatia.dfv.rahmenapp_v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import de.teldatia.dfv.rahmenapp_v3.screens.SplashFragment;
import de.teldatia.dfv.rahmenapp_v3.screens.WebFragment;
import net.lebensmittelzeitung.aos.webframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    /** Starts MainActivity with the given intent and lets the splash's second pass. */
    static ActivityController<MainActivity> startApp(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startsOnSplashThenShowsMainUrl() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(shown(activity) instanceof SplashFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(activity) instanceof WebFragment);
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(activity.getString(R.string.main_url), webView.getUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" " + activity.getString(R.string.user_agent) + "_1.3.0"));
    }
}
