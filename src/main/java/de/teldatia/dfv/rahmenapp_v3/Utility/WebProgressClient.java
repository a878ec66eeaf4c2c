/*
 * Forwards a WebView's page-load progress (0 to 100) to one listener, then lets the base
 * WebChromeClient handle it.
 */
package de.teldatia.dfv.rahmenapp_v3.Utility;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebProgressClient extends WebChromeClient {

    public interface ProgressListener {

        void setProgress(int newProgress);
    }

    private ProgressListener mListener;

    public WebProgressClient(ProgressListener listener) {
        mListener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The listener is told before the superclass runs. mListener must be non-null, because
        // there is no check.
        mListener.setProgress(newProgress);
        super.onProgressChanged(view, newProgress);
    }
}
