/*
 * Runs the wizard step where the user picks a form field on a web page: the URL the wizard
 * activity last stored is loaded into a WebView, and after each page finishes a script is injected
 * that reports the tapped input's id or name back through a JavaScript bridge. Each report is
 * stored in the activity's private preferences and tells the activity to advance, unless a
 * long-press toggle has turned selection off. A custom WebViewClient shows and hides the progress
 * bar, saves each loaded URL without its scheme, and retries pages that fail with connection-type
 * errors a limited number of times.
 */
package com.garrobex.iscanbrowser.wizard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garrobex.iscanbrowser.MobileList;
import com.garrobex.iscanbrowser.R;

public class SelectFieldFragment extends Fragment {

    // Interface to communicate with Activity
    protected SiteFragment.OnGoToNextPage mOnGoToNextPage;
    /**
     * Retry limit for IO, timeout and connect errors in onReceivedError; the counter is compared
     * with <=, so a URL gets up to three reloads before the fragment gives up.
     */
    private static final int MAX_RELOAD_TIMES = 3;
    private WebView webview;
    private String webViewUrl;
    private ProgressBar pageProgress;
    /**
     * When true, the bridge methods ignore reported taps; it starts false, so selection is active
     * until the user turns it off by long-pressing the page.
     */
    private boolean isIgnore;

    /**
     * Counts consecutive retries; it is reset only when a navigation goes through
     * shouldOverrideUrlLoading, not when a page loads successfully.
     */
    private int m_reload_times = 0;
    private CheckBox dontShowAgain;

    /**
     * The host activity must implement the next-page callback. A ClassCastException is rethrown
     * with the activity's class name so the message points to the missing interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mOnGoToNextPage = (SiteFragment.OnGoToNextPage) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(((Activity) context).getLocalClassName()
                    + " must implement OnGoToNextPage");
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view_fragment, container, false);
        final Button button = view.findViewById(R.id.btnNext);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mOnGoToNextPage.goToNextPage();
            }
        });
        webview = (WebView) view.findViewById(R.id.webViewFragment);
        webview.setWebViewClient(new WebClient());
        webview.setInitialScale(1);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setClickable(true);
        webview.setFocusable(true);
        webview.requestFocus(View.FOCUS_DOWN);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setSupportMultipleWindows(false);
        webview.getSettings().setSaveFormData(true);
        webview.getSettings().setSavePassword(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);


        // The "keyShowFullWebPage" preference picks a desktop-style user agent, which makes sites
        // serve their full layout; otherwise a mobile user agent is sent.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean fullPageView = settings.getBoolean("keyShowFullWebPage", false);

        if (fullPageView) {
            webview.getSettings()
                    .setUserAgentString(
                            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.45 Safari/535.19");
        } else {
            webview.getSettings()
                    .setUserAgentString(
                            "Mozilla/5.0 (Linux; Android 4.4.4; One Build/KTU84L.H4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.135 Mobile Safari/537.36");
        }
        // Progress callbacks use pageProgress, which is assigned further down. This works because
        // no page load starts until after that assignment.
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                pageProgress.setProgress(progress);
            }
        });

        // The bridge has to be registered before the first loadUrl, so the script injected later
        // can reach window.h.
        injectJSCallback();
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState);
        }

        // A long press asks the user to toggle field selection; the wording of the prompt depends
        // on the current isIgnore value.
        webview.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                if (isIgnore)
                    alert.setMessage("Do you want to enable field selection");
                else
                    alert.setMessage("Do you want to disable field selection");
                // "Yes" flips isIgnore.
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isIgnore)
                            isIgnore = false;
                        else
                            isIgnore = true;
                    }
                });

                // "No" leaves isIgnore as it was in both branches.
                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (isIgnore)
                            isIgnore = true;
                        else
                            isIgnore = isIgnore;
                    }
                });
                alert.show();
                return true;
            }
        });

        pageProgress = (ProgressBar) view.findViewById(R.id.view_page_progress);
        pageProgress.setMax(100);
        // Retrieve url from the wizard activity
        webViewUrl = ((WFRWizardActivity) getActivity()).getLastUrl();
        // A null URL from the activity leaves the WebView empty, but the hint dialog and the
        // preference reset below still run.
        if (webViewUrl != null) {
            checkUrl();
            webview.loadUrl(webViewUrl);
            // Stores the starting URL without its scheme; onPageFinished overwrites it with the
            // URL actually reached after any redirects.
            saveUrlInPref(removePrefix(webViewUrl));
        }
        showStartDialog();

        // Clears any earlier selection each time the view is created: the stored field becomes
        // "empty" and the active flag false, until a bridge call writes a real id or name.
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(WFRWizardActivity.ID_NAME, "empty");
        editor.putBoolean(WFRWizardActivity.ACTIVE_FIELD, false);
        editor.commit();
        return view;
    }

    /**
     * Shows the "tap a field" hint unless the user has earlier ticked the skip checkbox. The
     * choice is kept in default shared preferences as the strings "checked" or "NOT checked".
     */
    private void showStartDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View checkboxLayout = inflater.inflate(R.layout.skip_message_checkbox, null);
        dontShowAgain = (CheckBox) checkboxLayout.findViewById(R.id.skip);

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity()).setTitle("iScanBrowser");
        adb.setView(checkboxLayout);
        adb.setMessage("Tap field where data will post");
        adb.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The value is written only when the user presses Ok, so a dialog dismissed any
                // other way does not change the saved choice.
                String checkBoxResult = "NOT checked";

                if (dontShowAgain.isChecked())
                    checkBoxResult = "checked";

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("skipMessage", checkBoxResult);
                editor.commit();
            }
        });

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Reading from SharedPreferences
        if (!settings.getString("skipMessage", "NOT checked").equals("checked")) {
            // show the hint unless the user chose to skip it
            adb.show();
        }
    }

    @SuppressLint("JavascriptInterface")
    void injectJSCallback() {
        // The name "h" must match the window.h references in the script built by injectJS.
        webview.addJavascriptInterface(new JSInterface(), "h");
        MobileList.gLogger.putt("MobileList.injectJsSubmit\n");
    }

    /**
     * Sets document.onclick on the current page. The id call needs a focused element of type text
     * with a non-empty id; the name call is not under the type test, so any focused element with a
     * name triggers it. When both attributes are present, getInputName runs second and its value
     * is the one left in preferences.
     */
    public void injectJS() {
        MobileList.gLogger.putt("injectJS: \n");
        // report the id or name of the tapped text input back to JSInterface
        webview.loadUrl("javascript:(function () {"
                + "        document.onclick = function() {"
                + " if (document.activeElement.getAttribute('type')=='text')" + "if (document.activeElement.id){"
                + "window.h.getInputID(document.activeElement.id);" + "}"
                + "if (document.activeElement.name)" + "window.h.getInputName(document.activeElement.name);" + "};" + "})()");
    }

    protected void checkUrl() {
        if (!webViewUrl.contains("http://") && !webViewUrl.contains("https://"))
            webViewUrl = "http://" + webViewUrl;
    }

    /**
     * Skipped when the fragment is detached and getActivity() returns null, for example when a
     * page finishes after the user has left.
     */
    private void saveUrlInPref(String url) {
        if (getActivity() != null) {
            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString(WFRWizardActivity.SITE, url);
            editor.commit();
        }
    }

    private String removePrefix(String url) {
        String subStr = "http://";
        String replaceWith = "";
        url = url.replaceAll(subStr, replaceWith);

        subStr = "https://";
        url = url.replaceAll(subStr, replaceWith);

        return url;
    }

    class JSInterface {


        @JavascriptInterface
        public void getInputID(String id) {
            // Both selection methods store the value under ID_NAME with ACTIVE_FIELD false and
            // then ask the wizard activity to show its next view.
            if (!isIgnore) {
                MobileList.gLogger.putt("MobileList.processFormData\n");
                Toast.makeText(getActivity(), "Selected input with id: " + id, Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString(WFRWizardActivity.ID_NAME, id);
                editor.putBoolean(WFRWizardActivity.ACTIVE_FIELD, false);
                editor.commit();
                ((WFRWizardActivity) getActivity()).showNextView();
            }
        }

        @JavascriptInterface
        public void getInputName(String id) {
            if (!isIgnore) {
                MobileList.gLogger.putt("MobileList.processFormData\n");
                Toast.makeText(getActivity(), "Selected input with name: " + id, Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString(WFRWizardActivity.ID_NAME, id);
                editor.putBoolean(WFRWizardActivity.ACTIVE_FIELD, false);
                editor.commit();
                ((WFRWizardActivity) getActivity()).showNextView();
            }
        }

        @JavascriptInterface
        public void toast(String text) {
            MobileList.gLogger.putt("MobileList.processFormData\n");
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    private class WebClient extends WebViewClient {

        /**
         * Passes every request through unchanged.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String s) {

            return super.shouldInterceptRequest(view, s);
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            MobileList.gLogger.putt("WebViewClient.onTooManyRedirects\n");

            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

        public void onLoadResource(WebView view, String url) {

            MobileList.gLogger.putt("WebViewClient.onLoadRecourse (%s)\n", url);
            super.onLoadResource(view, url);

        }

        /**
         * Shows the progress bar at the start of each load, including retries, after
         * onReceivedError has hidden it.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MobileList.gLogger.putt("WebViewClient.onPageStarted (%s)\n", url);
            if (pageProgress.getVisibility() != View.VISIBLE)
                pageProgress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Each new document drops the previous onclick handler, so the script is injected again
         * after every page finishes. The saved site then follows the page the user ends up on.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            MobileList.gLogger.putt("WebViewClient.onPageFinished (%s)\n", url);
            if (pageProgress.getVisibility() == View.VISIBLE)
                pageProgress.setVisibility(View.GONE);
            injectJS();
            saveUrlInPref(removePrefix(url));
            super.onPageFinished(view, url);
        }

        /**
         * Keeps all link navigation inside this WebView, since returning true means the app
         * handled it. A new user navigation also gives its target a fresh set of retries.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MobileList.gLogger.putt("WebViewClient.shouldOverrideUrlLoading (%s)\n", url);
            m_reload_times = 0;
            view.loadUrl(url);
            return true;
        }

        /**
         * Only IO, timeout and connect errors are retried. Any other code shows a single failure
         * toast and hides the progress bar.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MobileList.gLogger.putt("WebViewClient.onReceivedError\n");
            MobileList.gLogger.putt("error code: %d\n", errorCode);
            MobileList.gLogger.putt("description: %s\n", description);
            MobileList.gLogger.putt("fault URL: %s\n", failingUrl);

            switch (errorCode) {
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_CONNECT:
                    pageProgress.setVisibility(View.GONE);
                    // Trace with a limit of 3: the counter goes 1, 2, 3 and reloads each time; the
                    // fourth consecutive failure makes it 4 and takes the give-up branch.
                    ++m_reload_times;
                    if (m_reload_times <= MAX_RELOAD_TIMES) {
                        Toast.makeText(getActivity(), "Can't open page: " + failingUrl + "\n"
                                + "Trying to load again", Toast.LENGTH_LONG).show();

                        MobileList.gLogger.putt("try to load URL again: %s\n", failingUrl);
                        // Stops the failed load before reloading the same URL, so the retry starts
                        // from a clean state.
                        webview.stopLoading();
                        webview.loadUrl(failingUrl);
                    } else {
                        Toast.makeText(getActivity(), "Can't open page: " + failingUrl, Toast.LENGTH_LONG).show();
                        MobileList.gLogger.putt("Max retry attempt reached\n");
                        if (pageProgress.getVisibility() == View.VISIBLE)
                            pageProgress.setVisibility(View.GONE);
                    }
                    break;
                default:
                    Toast.makeText(getActivity(), "Can't open page: " + failingUrl, Toast.LENGTH_LONG).show();
                    if (pageProgress.getVisibility() == View.VISIBLE)
                        pageProgress.setVisibility(View.GONE);
                    break;
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }
}
