/*
 * Shows a web page in a WebView and can switch the same screen to the donation fragment flow.
 * onCreate configures the WebView, registers a WebAppInterface built around the webNotification
 * field, and loads the URL from the launching Intent. When buyProduct fires, the WebView is
 * hidden, the content frame is shown, and the product values become arguments for the first
 * fragment. Only one of the two views is visible at a time. onStart and onStop report to
 * mobileLibraryManager, and onDestroy blanks the WebView before the base class tears down.
 */
package com.nordenia.donation.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.profiling.core.interfaces.WebAppInterface;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class OnWebAppActivity extends BaseFragmentActivity {

    private WebView mWebView;
    private FrameLayout contentFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stencil__activity_webapp);

        mWebView = (WebView) findViewById(R.id.webView_content);
        // The WebView starts visible and the fragment frame starts hidden; buyProduct later swaps
        // the two.
        mWebView.setVisibility(View.VISIBLE);

        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        contentFrame.setVisibility(View.GONE);

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for the page to reach the bridge registered below; DOM storage and
        // geolocation are also enabled for the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        webSettings.setDomStorageEnabled(true);

        // Makes the interface object reachable from page scripts under the global name "Android";
        // webNotification is a field initialized during construction, so it is already set here.
        mWebView.addJavascriptInterface(new WebAppInterface(webNotification), "Android");

        mWebView.setWebViewClient(new WebViewClient() {

            // Navigation away from the loaded page is blocked
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the requested URL, and nothing
                // here loads it either, so only loadUrl calls in this class change the page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());

        // The Intent must carry extras with a "url" string; without extras getExtras() returns
        // null and this line throws.
        String url = this.getIntent().getExtras().getString("url");

        mWebView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On every resume the action bar is built with an empty title and then hidden, so no bar
        // shows over the web page or the fragments.
        ActionBarCustomizationUtil.makeActionBar("", OnWebAppActivity.this);
        ActionBarCustomizationUtil.hideActionBar(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with trackActivityStop in onStop, so each reported start has a matching stop.
        mobileLibraryManager.trackActivityStart(this);
    }


    @Override
    protected void onStop() {
        super.onStop();

        mobileLibraryManager.trackActivityStop(this);
    }

    @Override
    protected void onDestroy() {

        // Replacing the page with about:blank ends the loaded page and its scripts before the base
        // class is destroyed.
        mWebView.loadUrl("about:blank");
        mWebView.clearView();
        mWebView.freeMemory();

        super.onDestroy();
    }

    /**
     * Callback target of the JavaScript bridge; only buyProduct has a body, and the other
     * callbacks do nothing.
     */
    WebAppInterface.WebNotification webNotification = new WebAppInterface.WebNotification() {

        @Override
        public void notifyClose() {

        }

        // productData is "id,quantity,price,description"
        @Override
        public void buyProduct(final String productData) {


            // Bridge calls arrive on a WebView background thread, so the view switch and fragment
            // change are posted to the UI thread.
            OnWebAppActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    contentFrame.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);

                    // Builds navigation over the donation fragment and title arrays and gives it
                    // an empty JSON object as its data.
                    NavegationManager enm = new NavegationManager(getApplicationContext(), R.array.donation_fragments, R.array.donation_fragments_titles);
                    enm.setJsonData(getApplicationContext(), "{}");

                    // Example: "A12,2,9.99,Mug" gives id "A12", quantity 2, price 9.99 and
                    // description "Mug". Fewer than four parts throws
                    // ArrayIndexOutOfBoundsException, a non-integer quantity or non-numeric price
                    // throws NumberFormatException, and a description containing commas is cut at
                    // its first comma.
                    String[] fields = productData.split(",");

                    Bundle args = new Bundle();
                    args.putString("productId", fields[0]);
                    args.putInt("productQuantity", Integer.parseInt(fields[1]));
                    args.putDouble("productPrice", Double.parseDouble(fields[2]));
                    args.putString("productDesc", fields[3]);

                    // The navigation manager returns a fragment for these product arguments, and
                    // replaceFragment then shows it in place of the current fragment.
                    Fragment fragment = enm.next(null, args);

                    replaceFragment(fragment);

                }
            });

        }

        @Override
        public void openContacts() {

        }

        @Override
        public void notify(String message) {

        }

        @Override
        public void createPIN() {

        }

        @Override
        public void createCarts(String productData) {

        }
    };


}
