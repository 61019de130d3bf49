/*
 * Lets the user pick, by tapping a loaded web page, the element that should be pressed after a
 * scan is posted, and saves that choice for the wizard. The host activity supplies the start URL
 * through getLastUrl and must implement SiteFragment.OnGoToNextPage. A WebView shows the page, and
 * after each load, injected script disables form controls and links. Each finished tap runs
 * injected script that finds the element under the finger and calls back into JSInterface.
 * JSInterface records the element's id, its name or a submit flag in the activity's private
 * preferences and asks the activity to show the next view.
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
import android.view.MotionEvent;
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

public class SelectSubmitButtonFragment extends Fragment {

    /**
     * Set in onAttach from the host activity; the Next button calls it to advance the wizard
     * without making a selection.
     */
    protected SiteFragment.OnGoToNextPage mOnGoToNextPage;

    private WebView webview;
    private CheckBox dontShowAgain;
    private ProgressBar pageProgress;
    private String webViewUrl;
    /**
     * Set when the page loads any resource whose URL contains "youtube.com"; onPause pauses the
     * WebView only in that case and then clears it.
     */
    private boolean mShouldPause;
    /**
     * Counts connect, timeout and IO load failures; reset to 0 when navigation goes through
     * shouldOverrideUrlLoading.
     */
    private int m_reload_times = 0;
    private static final int MAX_RELOAD_TIMES = 3;


    /**
     * The host must implement SiteFragment.OnGoToNextPage; otherwise the cast fails and a
     * ClassCastException naming the activity's class is thrown, so attaching to any other activity
     * stops here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mOnGoToNextPage = (SiteFragment.OnGoToNextPage) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(((Activity) context).getLocalClassName() + " must implement OnGoToNextPage");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.web_view_fragment, container, false);

        Button btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnGoToNextPage.goToNextPage();
            }
        });

        webview = view.findViewById(R.id.webViewFragment);
        webview.setWebViewClient(new WebClient());
        // Initial scale 1 together with overview mode and a wide viewport opens the page zoomed
        // out to its full width, so any element can be reached by a tap.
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

        // Reads the default shared preferences, not the activity's private preferences where the
        // wizard's answers go. When "keyShowFullWebPage" is true, a desktop-style user agent is
        // sent so sites serve their full page; otherwise a mobile one is sent.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean fullWebPage = pref.getBoolean("keyShowFullWebPage", false);
        if (fullWebPage) {
            webview.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.45 Safari/535.19");
        } else {
            webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4.4; One Build/KTU84L.H4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.135 Mobile Safari/537.36");
        }

        // Progress arrives as 0 to 100, matching the max set on pageProgress below.
        webview.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                pageProgress.setProgress(progress);
            }
        });

        // Registered before any page is loaded, since a JavaScript interface added to a WebView is
        // visible to pages loaded after the call.
        injectJSCallback();

        // Even after state is restored, a non-null last URL still triggers a fresh load below.
        if (savedInstanceState != null) webview.restoreState(savedInstanceState);
        pageProgress = view.findViewById(R.id.view_page_progress);
        pageProgress.setMax(100);

        webViewUrl = ((WFRWizardActivity)getActivity()).getLastUrl();
        if (webViewUrl != null) {
            checkUrl();
            webview.loadUrl(webViewUrl);
            saveUrlInPref(removePrefix(webViewUrl));
        }

        // Only ACTION_UP triggers a lookup, so each tap yields one query. Returning false leaves
        // the event to the WebView, so scrolling and zooming still work.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    float x = event.getX();
                    float y = event.getY();

                    injectFoundElement(x, y, webview);
                }
                return false;
            }
        });

        return view;
    }

    /**
     * Shown each time the fragment becomes visible, unless the default preference
     * "skipSubmitBtnMessage" already holds "checked". The checkbox state is stored only when OK is
     * pressed, as "checked" or "NOT checked".
     */
    private void showStartDialog() {
        SharedPreferences prefs;

        View checkBoxView = View.inflate(getActivity(), R.layout.skip_message_checkbox, null);
        // Kept in a field because the OK listener reads the checkbox after the dialog has been
        // built.
        dontShowAgain = checkBoxView.findViewById(R.id.skip);

        AlertDialog.Builder startMsgDialog = new AlertDialog.Builder(getActivity()).setTitle("iScanBrowser");

        startMsgDialog.setView(checkBoxView);
        startMsgDialog.setMessage("Tap submit button which should be pressed after scan posted into field (element on page should have id or name)");
        startMsgDialog.setNegativeButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        String checkBoxResult = "NOT checked";

                        if (dontShowAgain.isChecked()) checkBoxResult = "checked";
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("skipSubmitBtnMessage", checkBoxResult);
                        editor.commit();
                    }
                });

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String skipMessage = prefs.getString("skipSubmitBtnMessage", "NOT checked");

        if (!skipMessage.equals("checked")) startMsgDialog.show();
    }

    /**
     * Exposes JSInterface to page script under the name "h1", which the script in
     * injectFoundElement calls as window.h1.
     */
    @SuppressLint("JavascriptInterface")
    void injectJSCallback() {
        //Add javascript interface for submit button.
        webview.addJavascriptInterface(new JSInterface(), "h1");
        MobileList.gLogger.putt("MobileList.injectJsSubmit\n");
    }

    /**
     * Callbacks from the injected lookup script. getInputID, getInputName and getElementSubmitType
     * each end the selection step by saving a result and calling showNextView, while toast only
     * reports a message.
     */
    class JSInterface {

        @JavascriptInterface
        public void getInputID(String id) {
            MobileList.gLogger.putt("MobileList.processFormData\n");

            Toast.makeText(getActivity(), "Selected element to click with id: " + id, Toast.LENGTH_LONG).show();

            // An id and a name are stored under the same key, ID_NAME_CLICK_ELEMENT, so whichever
            // is recorded last replaces the other.
            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString(WFRWizardActivity.ID_NAME_CLICK_ELEMENT, id);
            editor.commit();
            ((WFRWizardActivity)getActivity()).showNextView();
        }

        @JavascriptInterface
        public void getInputName(String name) {
            MobileList.gLogger.putt("MobileList.processFormData\n");

            Toast.makeText(getActivity(), "Selected element to click with name: " + name, Toast.LENGTH_LONG).show();

            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString(WFRWizardActivity.ID_NAME_CLICK_ELEMENT, name);
            editor.commit();
            ((WFRWizardActivity)getActivity()).showNextView();
        }

        @JavascriptInterface
        public void getElementSubmitType(String name) {
            MobileList.gLogger.putt("MobileList.processFormData\n");

            Toast.makeText(getActivity(), "Selected: " + name, Toast.LENGTH_LONG).show();

            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            // Used when the tapped element has neither id nor name but its type is "submit". A
            // flag is saved instead of an identifier, and any value saved earlier under
            // ID_NAME_CLICK_ELEMENT is left as it is.
            editor.putBoolean(WFRWizardActivity.SIMULATE_SUBMIT_ELEMENT, true);
            editor.commit();
            ((WFRWizardActivity)getActivity()).showNextView();
        }

        @JavascriptInterface
        public void toast(String name) {
            MobileList.gLogger.putt("MobileList.processFormData\n");
            Toast.makeText(getActivity(), "Msg:" + name, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Runs when the pager reports the page as visible; the activity check avoids building the
        // dialog before the fragment is attached.
        if (isVisibleToUser && getActivity() != null) {
            showStartDialog();
        }
    }

    private class WebClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            MobileList.gLogger.putt("WebViewClient.onTooManyRedirects\n");
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            MobileList.gLogger.putt("WebViewClient.onLoadRecourse (%s)\n", url);
            super.onLoadResource(view, url);
            // A plain substring test on every loaded resource, so any URL containing that text
            // sets the flag, not only that host.
            if (url.contains("youtube.com")) mShouldPause = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MobileList.gLogger.putt("WebViewClient.onPageStarted (%s)\n", url);
            // The progress bar is shown at the start of each load and hidden again in
            // onPageFinished or onReceivedError.
            if (pageProgress.getVisibility() != View.VISIBLE) pageProgress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            MobileList.gLogger.putt("WebViewClient.onPageFinished (%s)\n", url);
            if (pageProgress.getVisibility() == View.VISIBLE) pageProgress.setVisibility(View.GONE);
            // Runs after every finished load, including each retry and each followed link, so each
            // new page has its controls disabled again.
            injectDisableClicking();
            saveUrlInPref(removePrefix(url));
            super.onPageFinished(view, url);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MobileList.gLogger.putt("WebViewClient.shouldOverrideUrlLoading (%s)\n", url);
            // Navigation is kept inside this WebView by loading the URL here and returning true;
            // the retry counter restarts for the new address.
            m_reload_times = 0;
            view.loadUrl(url);
            return true;
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            MobileList.gLogger.putt("WebViewClient.onReceivedError\n");
            MobileList.gLogger.putt("error code: %d\n", errorCode);
            MobileList.gLogger.putt("description: %s\n", description);
            MobileList.gLogger.putt("fault URL: %s\n", failingUrl);

            // Only connect, timeout and IO errors are retried. With MAX_RELOAD_TIMES at 3,
            // failures one to three reload failingUrl, and the fourth shows the final message.
            // Other error codes show the message at once with no retry.
            if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_IO) {
                pageProgress.setVisibility(View.GONE);
                ++m_reload_times;
                if (m_reload_times <= MAX_RELOAD_TIMES && getActivity() != null) {
                    Toast.makeText(getActivity(), "Can't open page: " + failingUrl + "\nTrying to load again",
                            Toast.LENGTH_LONG).show();
                    MobileList.gLogger.putt("try to load URL again: %s\n", failingUrl);
                    // Loading is stopped before the retry so the failed request does not carry on
                    // beside the new one.
                    webview.stopLoading();
                    webview.loadUrl(failingUrl);
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Can't open page: " + failingUrl, Toast.LENGTH_LONG).show();
                        MobileList.gLogger.putt("Max retry attempt reached\n");
                        if (pageProgress.getVisibility() == View.VISIBLE) {
                            pageProgress.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Can't open page: " + failingUrl, Toast.LENGTH_LONG).show();
                    if (pageProgress.getVisibility() == View.VISIBLE) {
                        pageProgress.setVisibility(View.GONE);
                    }
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    //Disable clicking when element should be selected on page.
    private void injectDisableClicking() {
        MobileList.gLogger.putt("injectDisableClicking: \n");

        String javaScriptToInject;
        // Sets the disabled attribute on every input, select, textarea and a element present when
        // the page finished loading; elements the page adds later are not touched.
        javaScriptToInject = "javascript:(function _iSBWizarDisableAllForms() {"
                + "var inputs = document.getElementsByTagName(\"input\");"
                + "if(inputs){for (var i = 0; i < inputs.length; i++) {"
                + "inputs[i].disabled = 'true';"
                + "}}"
                + "var selects = document.getElementsByTagName(\"select\");"
                + "for (var i = 0; i < selects.length; i++) {"
                + "selects[i].disabled = 'true';"
                + "}"
                + "var textareas = document.getElementsByTagName(\"textarea\");"
                + "for (var i = 0; i < textareas.length; i++) {"
                + "textareas[i].disabled = 'true';"
                + "}"
                + "var links = document.getElementsByTagName(\"a\");"
                + "for (var i = 0; i < links.length; i++) {"
                + "links[i].disabled = 'true';"
                + "}"
                + "})()";
        webview.loadUrl(javaScriptToInject);
    }

    //Get element from Js, by clicking on page.
    private void injectFoundElement(float x, float y, WebView webView) {
        // Defines elementInPoint in the page, and the second loadUrl below calls it. Touch
        // coordinates are in view pixels, so they are scaled by window size over view size: with a
        // view 1080 wide and innerWidth 360, x 540 becomes 180. The arguments arrive as strings
        // and the multiplication coerces them to numbers. An empty tagName skips the walk up to an
        // ancestor. The element's id wins, then its name, then a submit type; if none is present,
        // no callback runs.
        String javaScriptToInject = "javascript:" + "function elementInPoint(x, y, wvHeight, wvWidth, tagName) "
                + "{"
                + "x *= (window.innerWidth / wvWidth);"
                + "y *= (window.innerHeight / wvHeight);"
                + "var element = document.elementFromPoint(x,y);"
                + "if (!(element instanceof HTMLElement)){"
                + "window.h1.toast('Element not found');"
                + "}"
                + "else{"
                + "if (tagName.length > 0 ) {"
                + "window.h1.toast(tagName);"
                + "while (element.nodeName.toLowerCase() !== tagName) {"
                + "element = element.parentNode;"
                + "}"
                + "}"
                + "if(element){"
                + "var _id =  element.id;"
                + "var _name =  element.name;"
                + "var _type =  element.type;"
                + "if (_id){"
                + "window.h1.getInputID(_id);"
                + "}"
                + "else if(_name){ window.h1.getInputName(_name);}"
                + "else if(_type == \'submit\'){window.h1.getElementSubmitType(_type);}"
                + "}"
                + "else{"
                + "window.h1.toast('Element not found');"
                + "}"
                + "}"
                + "}";
        webview.loadUrl(javaScriptToInject);

        // The float touch position is truncated to whole pixels before it is formatted into the
        // call.
        javaScriptToInject = String.format("javascript:elementInPoint('%s', '%s', '%s', '%s', '%s')",
                (int)x, (int)y, webView.getHeight(), webView.getWidth(), "");

        webview.loadUrl(javaScriptToInject);
    }

    protected void checkUrl() {
        if (!webViewUrl.contains("http://") &&
                !webViewUrl.contains("https://")) webViewUrl = "http://" + webViewUrl;
    }


    private String removePrefix(String url) {
        url = url.replaceAll("http://", "");
        return url.replaceAll("https://", "");
    }

    private void saveUrlInPref(String url) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared whether or not the WebView was paused, so the next pause needs a new
        // matching resource.
        if (mShouldPause) webview.onPause();
        mShouldPause = false;
    }
}
