/*
 * Hosts one fragment at a time in the container view. A first start shows the splash screen, or
 * shows the web screen at once when the launching intent carries a URL under the extra key. Later
 * intents with that extra retarget a web screen that is already shown. The back key first lets the
 * web screen step back in its own history before the activity's default handling runs.
 */
package de.teldatia.dfv.rahmenapp_v3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import de.teldatia.dfv.rahmenapp_v3.screens.SplashFragment;
import de.teldatia.dfv.rahmenapp_v3.screens.WebFragment;
import net.lebensmittelzeitung.aos.webframe.R;

public final class MainActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the previous fragment itself, so only a
        // first start picks one here; replacing it again would throw away the restored page.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra(EXTRA_URL);
            showFragment(getSupportFragmentManager(), url == null ? new SplashFragment() : WebFragment.newInstance(url));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof WebFragment && intent.hasExtra(EXTRA_URL)) {
            ((WebFragment) fragment).setUrl(intent.getStringExtra(EXTRA_URL));
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The default back handling, which can finish the activity, is skipped only when a web
        // screen is shown and goBackIfPossible returns true.
        if (!(fragment instanceof WebFragment && ((WebFragment) fragment).goBackIfPossible())) {
            super.onBackPressed();
        }
    }

    public static void showFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
    }
}
