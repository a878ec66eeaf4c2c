/*
 * Hosts the app's main WebView. It inflates a layout with or without IOLWebView depending on
 * AppConfig.iolCode, enables JavaScript and DOM storage, and appends a user-agent suffix. It then
 * loads the "extra_url" argument or main_url, or restores saved WebView state. Link clicks go
 * through UrlHandlingClient, which tries secure URLs, share links, in-app URLs and then external
 * apps, in that order. Progress flows from WebProgressClient into setProgress and the activity's
 * progress bar. Load errors show one reusable retry/exit dialog. Back and forward menu items
 * follow the WebView's history.
 */
package de.teldatia.dfv.rahmenapp_v3.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.teldatia.dfv.rahmenapp_v3.AppConfig;
import de.teldatia.dfv.rahmenapp_v3.Utility.Logger;
import de.teldatia.dfv.rahmenapp_v3.Utility.WebProgressClient;
import de.infonline.lib.IOLWebView;
import de.infonline.lib.d;
import net.lebensmittelzeitung.aos.webframe.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Passes itself to WebProgressClient, so setProgress receives page progress.
 */
public final class WebFragment extends Fragment implements WebProgressClient.ProgressListener {

    /**
     * Installed in onDestroyView in place of UrlHandlingClient. That inner class refers to this
     * fragment, and it would otherwise keep getting callbacks from a WebView that is being torn
     * down.
     */
    private static final WebViewClient defaultWebViewClient = new WebViewClient();
    private WebView webView;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    /**
     * Created on the first load error and reused afterwards, so repeated errors show the same
     * dialog instead of new ones.
     */
    private AlertDialog errorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //only inflate IOLWebView if an IOL code is configured
        int resID = (AppConfig.iolCode == null || AppConfig.iolCode.equals("") ? R.layout.fragment_main_no_iol : R.layout.fragment_main);
        return inflater.inflate(resID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //only instantiate IOLWebView if an IOL code is configured
        webView = (AppConfig.iolCode == null || AppConfig.iolCode.equals("") ? (WebView) view.findViewById(R.id.webView) : (IOLWebView) view.findViewById(R.id.webView));
        toolbar = view.findViewById(R.id.toolbar);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detach the client before the WebView is released
        webView.setWebViewClient(defaultWebViewClient);
        // Stops any pending load before the references are cleared.
        webView.stopLoading();
        // The fragment can outlive its view. Until onViewCreated runs again, methods that use
        // webView or toolbar must not be called.
        webView = null;
        toolbar = null;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The toolbar comes from this fragment's view, so onViewCreated must have run. The host
        // must be an AppCompatActivity.
        getAppCompatActivity().setSupportActionBar(toolbar);
        // getSupportActionBar can return null. The catch keeps that from stopping the rest of the
        // setup.
        try {
            getAppCompatActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The progress bar is looked up in the activity's layout, not in this fragment's view.
        progressBar = getActivity().findViewById(R.id.progressBar);

        webView.getSettings().setJavaScriptEnabled(true);
        // Appends a space, the user_agent string, an underscore and "1.3.0" to the default agent.
        // For example, a default "Mozilla/5.0 ..." with user_agent "App" becomes "Mozilla/5.0 ...
        // App_1.3.0".
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + getString(R.string.user_agent) + "_" + "1.3.0");
        // Together with the wide viewport setting, pages with a wide viewport are zoomed out to
        // fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);

        Log.d("WebFragment", "Agent: " + webView.getSettings().getUserAgentString());

        // Progress reports go to setProgress. Link decisions, page start and finish, and errors go
        // to UrlHandlingClient.
        webView.setWebChromeClient(new WebProgressClient(this));
        webView.setWebViewClient(new UrlHandlingClient());

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState == null) {
            Bundle args = getArguments();

            String url;

            // Without arguments, or without an "extra_url" key, main_url is loaded. newInstance
            // supplies that key.
            if (args != null) {
                if (args.containsKey("extra_url")) {
                    url = args.getString("extra_url");
                } else {
                    url = getString(R.string.main_url);
                }
            } else {
                url = getString(R.string.main_url);
            }
            Log.d("ASDEBUG", "WF onActivityCreated, loadURL");
            // loadUrl does not go through shouldOverrideUrlLoading, so the secure and in-app rules
            // are not applied to the start page.
            webView.loadUrl(url);
        } else {
            Log.d("ASDEBUG", "WF onActivityCreated, restoreState");
            // Restores the history written by onSaveInstanceState. onViewStateRestored, which runs
            // after this, restores from the same bundle again.
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("ASDEBUG", "WF onSaveInstanceState");
        // Stores the WebView history in the fragment's bundle, so a recreated fragment takes the
        // restore branch instead of reloading the start URL.
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) webView.restoreState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (com.urbanairship.google.b.c(getContext())) {
            com.urbanairship.google.b.a(getActivity());
        }
    }

    /**
     * Lets the host pass a back press to the WebView. True means the WebView went back; false
     * means nothing was done.
     */
    public boolean goBackIfPossible() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the menu lacks an id. The catch keeps such a case from
        // breaking menu preparation.
        try {
            // Each item is shown only while history exists in that direction. refreshActionBar,
            // called after each page finish or error, makes this run again.
            menu.findItem(R.id.goForward).setVisible(webView.canGoForward());
            menu.findItem(R.id.goBack).setVisible(webView.canGoBack());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true to consume the selection, and other ids go to the superclass.
        // Back and forward are checked again, since history can change after the menu was
        // prepared.
        switch (item.getItemId()) {
            case R.id.share:
                shareUrl();
                break;
            case R.id.goBack:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.goForward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void setProgress(int newProgress) {
        // Progress runs from 0 to 100. At 100 the bar becomes INVISIBLE and keeps its space.
        // onPageFinished sets it to GONE, and onPageStarted shows it again.
        Log.d("WebViewClient", "startup state: Progress: " + newProgress);

        progressBar.setProgress(newProgress);
        if (newProgress == 100) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads only while the fragment is visible. Calls made while it is hidden are dropped, not
     * queued.
     */
    public void setUrl(String openURL) {
        Log.d("ASDEBUG", "WF setUrl, loadUrl, visible: " + isVisible());
        if (isVisible())
            webView.loadUrl(openURL);
    }

    /**
     * Creates a WebFragment whose first load, when there is no saved state, is the given URL
     * instead of main_url.
     */
    public static Fragment newInstance(String url) {
        Fragment fragment = new WebFragment();

        Bundle args = new Bundle();
        args.putString("extra_url", url);
        fragment.setArguments(args);

        return fragment;
    }

    private void shareUrl() {
        // Share only the URL of the current displayed page
        ShareCompat.IntentBuilder.from(getActivity()).setText(webView.getUrl()).setType("text/plain").startChooser();
    }

    /**
     * GONE removes the toolbar from the layout, so page content can take its space.
     */
    private void setToolbarVisible(boolean isVisible) {
        toolbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }


    /**
     * Makes the activity rebuild its options menu, which calls onPrepareOptionsMenu and updates
     * back/forward visibility.
     */
    private void refreshActionBar() {
        getAppCompatActivity().supportInvalidateOptionsMenu();
    }

    /**
     * A host that is not an AppCompatActivity throws ClassCastException here.
     */
    private AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity) getActivity();
    }

    /**
     * Inner class so it can use the fragment's webView, resources and activity. getString and
     * getResources need the fragment attached, which is why onDestroyView swaps in
     * defaultWebViewClient.
     */
    private final class UrlHandlingClient extends WebViewClient {
        /**
         * Returning true stops the WebView from loading the URL itself. Every path returns true,
         * because openExternally always does, so any link that is kept inside the app is loaded
         * through an explicit webView.loadUrl. The order matters: a URL matching both a secure
         * entry and an in-app entry is handled as secure and upgraded to https.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Logger.log("shouldOverrideUrlLoading", url);

            // If we have "secure" url, we handle it ourself
            if (loadSecureUrl(url)) {
                return true;
            }

            if (handleShareUrl(url)) {
                return true;
            }

            // If we have an "in app" url, load it in the webView of this fragment
            if (loadInAppUrl(url)) {
                return true;
            }

            // Everything else is handed to an external app if one can handle it
            return openExternally(url);
        }

        /**
         * The WhatsApp identifier is checked before the email identifier. A URL matching neither
         * falls through to in-app handling.
         */
        private boolean handleShareUrl(String url) {
            if (url.startsWith(getString(R.string.whatsapp_sharing_identifier))) {
                shareViaWhatsApp(url);
                return true;
            } else if (url.startsWith(getString(R.string.email_sharing_identifier))) {
                shareViaEmail(url);
                return true;
            }
            return false;
        }

        private void shareViaWhatsApp(String url) {
            FragmentActivity activity = getActivity();
            try {
                PackageManager pm = activity.getPackageManager();
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.setType("text/plain");
                // Called only so that it throws NameNotFoundException when WhatsApp is missing,
                // which leads to the install prompt below.
                pm.getPackageInfo(getString(R.string.whatsapp_package_name), PackageManager.GET_META_DATA);
                waIntent.setPackage(getString(R.string.whatsapp_package_name));
                try {
                    // Percent-decodes the whole URL, also turning '+' into a space, so the
                    // identifier and prefixes are matched in decoded form. If decoding throws, the
                    // raw URL is kept.
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Removes every occurrence of the identifier, leaving the share text followed by
                // the link.
                String text = url.replace(getString(R.string.whatsapp_sharing_identifier), "");

                // With no configured prefixes, nothing is shared.
                String[] prefixes = getResources().getStringArray(R.array.url_prefixes);
                if (prefixes.length == 0) {
                    return;
                }

                String textPart = "";
                String urlPart = "";
                for (String prefix : prefixes) {
                    if (text.contains(prefix)) {
                        String[] split = text.split(prefix);
                        textPart = split[0];
                        urlPart = prefix + split[1];
                        break;
                    }
                }

                // If no prefix matched, both parts are empty and the shared text is just a line
                // break.
                waIntent.putExtra(Intent.EXTRA_TEXT, textPart + "\n" + urlPart);
                // The chooser only offers WhatsApp, because of setPackage above.
                activity.startActivity(Intent.createChooser(waIntent, ""));
            } catch (PackageManager.NameNotFoundException e) {
                // Reached when WhatsApp is not installed. Offers to open its store page instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.whatsapp_alert_dialog_title);
                builder.setMessage(R.string.whatsapp_alert_dialog_message);
                builder.setPositiveButton(R.string.generic_alert_dialog_button_title_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = getString(R.string.whatsapp_package_name);
                        try {
                            // Tries the store deep link first. If no app handles it, the store web
                            // URL with the same package name appended is used.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.play_store_deep_link) + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.play_store_url) + packageName)));

                        }
                    }
                });
                builder.setNegativeButton(R.string.generic_alert_dialog_button_title_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // Not cancelable, so the user has to pick yes or no.
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses the same decoding and prefix split as shareViaWhatsApp. The part before the link is
         * then split on "&body=" into subject and body.
         */
        private void shareViaEmail(String url) {
            String urlPart = "";
            String body = "";
            String subject = "";
            String emailIdentifier = getString(R.string.email_sharing_identifier);
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String text = url.replace(emailIdentifier, "");

            String[] prefixes = getResources().getStringArray(R.array.url_prefixes);
            if (prefixes.length == 0) {
                return;
            }

            for (String prefix : prefixes) {
                if (text.contains(prefix)) {
                    String[] split = text.split(prefix);
                    urlPart = prefix + split[1];
                    String[] subjectAndBody = split[0].split("&body=");
                    subject = subjectAndBody[0];
                    body = subjectAndBody.length > 1 ? subjectAndBody[1] : "";
                    break;
                }
            }

            // Sent even when no prefix matched, in which case the subject and text are empty.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // A bare mailto: URI with ACTION_SENDTO offers email apps only. No recipient is set.
            emailIntent.setData(Uri.parse("mailto:"));

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body + urlPart);
            try {
                getActivity().startActivity(Intent.createChooser(emailIntent, ""));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Starts an activity only if one resolves the VIEW intent; otherwise the link is dropped.
         * It returns true either way, so the WebView never navigates to such URLs itself.
         */
        private boolean openExternally(String url) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> resolveInfos = getContext().getPackageManager().queryIntentActivities(intent, 0);
            if (resolveInfos.size() > 0) {
                startActivity(intent);
            }
            return true;
        }

        private boolean loadInAppUrl(String url) {
            String[] inAppUrls = getResources().getStringArray(R.array.in_app_urls);
            String[] outAppUrls = getResources().getStringArray(R.array.out_app_urp);
            if (inAppUrls.length == 0) {
                return false;
            }
            for (int i = 0; i < outAppUrls.length; i++) {
                if (url.endsWith(outAppUrls[i])) {
                    return false;
                }
            }
            for (int i = 0; i < inAppUrls.length; i++) {
                if (url.contains(inAppUrls[i])) {
                    webView.loadUrl(url);
                    return true;
                }
            }
            return false;
        }

        private boolean loadSecureUrl(String url) {
            String[] secureUrls = getResources().getStringArray(R.array.secure_urls);
            if (secureUrls.length == 0) {
                return false;
            }
            for (int i = 0; i < secureUrls.length; i++) {
                if (url.contains(secureUrls[i])) {
                    if (url.startsWith("http://")) {
                        url = "https://" + url.substring("http://".length());
                    }
                    // loadUrl does not call shouldOverrideUrlLoading again, so this does not loop.
                    webView.loadUrl(url);
                    return true;
                }
            }
            return false;
        }

        /**
         * Shows the bar at 10 so it is visible before the first progress report. The toolbar is
         * hidden only for the exact main_url string, so main_url with a trailing slash still shows
         * it.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("WebViewClient", "startup state: onPageStarted, url: " + url);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(10);

            setToolbarVisible(!getString(R.string.main_url).equals(url));
        }

        /**
         * Refreshes the back/forward items now that the history has changed, and hides the
         * progress bar.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            refreshActionBar();
            Log.d("WebViewClient", "startup state:  onPageFinished");
            progressBar.setVisibility(View.GONE);
            // A RuntimeException from this call is ignored without output. Any other exception is
            // printed.
            try {
                d.a(new d.a_2() {
                    @Override
                    public void a(String param) {
                        // The received string is passed to the page's setDeviceVariable JavaScript
                        // function.
                        String javascriptCall = "javascript:setDeviceVariable('" + param + "')";
                        // A javascript: URL runs the script in the current page instead of
                        // navigating.
                        webView.loadUrl(javascriptCall, null);
                    }
                });
            } catch (RuntimeException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            Log.w("ERROR", "Received SSL Error: " + error);
        }

        /**
         * Older callback signature. It and the overload below both refresh the menu and show the
         * network error dialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Log.w("ERROR", "Received Error: " + description);
            refreshActionBar();
            showNetworkErrorDialog();
        }

        /**
         * On platforms that use this overload, failed subresources reach it too, not only the main
         * page, and each such failure calls showNetworkErrorDialog.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            refreshActionBar();
            showNetworkErrorDialog();
        }
    }

    /**
     * Builds the dialog once with the activity attached at that time. Yes reloads the current page
     * and Exit finishes the host activity. It is not cancelable, so one of the two must be chosen.
     */
    private void showNetworkErrorDialog() {
        if (errorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.network_error_dialog_title);
            builder.setMessage(R.string.network_error_dialog_message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    webView.reload();
                }
            });
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            builder.setCancelable(false);
            errorDialog = builder.create();
        }
        errorDialog.show();
    }
}
