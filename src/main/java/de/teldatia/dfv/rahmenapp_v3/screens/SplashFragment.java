/*
 * Shows the splash layout for about one second, then hands a new WebFragment to
 * MainActivity.showFragment. The delay is posted to a Handler once the activity has been created.
 * onDestroy removes the pending runnable so that it cannot fire after the fragment is gone.
 */
package de.teldatia.dfv.rahmenapp_v3.screens;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.teldatia.dfv.rahmenapp_v3.MainActivity;
import net.lebensmittelzeitung.aos.webframe.R;

public final class SplashFragment extends Fragment {

    private final Handler handler = new Handler();
    private final Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            // getFragmentManager is read when the runnable runs, one second after it was posted.
            MainActivity.showFragment(getFragmentManager(), new WebFragment());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler.postDelayed(navigateRunnable, 1000);
    }

    @Override
    public void onDestroy() {
        // Without this, the runnable could still run after destruction and call getFragmentManager
        // on a fragment that is no longer attached.
        handler.removeCallbacks(navigateRunnable);
        super.onDestroy();
    }
}
