/*
 * Launches the app under Robolectric through the same helper the screen tests use, waits out the
 * splash, and prints what the user would see. That is the shown fragment's class, the web view's
 * URL and user agent, and each toolbar menu entry, with hidden entries marked.
 */
package de.teldatia.dfv.rahmenapp_v3;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import net.lebensmittelzeitung.aos.webframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric and prints what the screen shows: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // A null intent carries no URL extra, so the start goes through the splash path before the
        // web screen appears.
        MainActivity activity = WebScreenTest.startApp(null).get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Screen: " + WebScreenTest.shown(activity).getClass().getSimpleName());
        System.out.println("URL: " + webView.getUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isVisible() ? "" : " (hidden)"));
        }
    }
}
