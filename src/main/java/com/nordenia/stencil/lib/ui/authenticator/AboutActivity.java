/*
 * Shows the page at the ABOUT_URL string resource in a WebView, fixing the screen orientation by
 * device type, and reports the activity's start and stop to an injected MobileLibraryManager.
 * onCreate sets up the layout and the WebView, then loads the page. Both fields are injected and
 * must be set before the lifecycle callbacks use them.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class AboutActivity extends BaseFragmentActivity {

    private WebView webview;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private Application application;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Tablets are held in landscape, following the sensor between both landscape directions;
        // other devices stay in portrait.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The WebView lookup below depends on this layout containing the access request web view
        // id.
        setContentView(R.layout.stencil__activity_access_request);

        final String configRequestAccessURL = application.getString(R.string.ABOUT_URL);

        webview = (WebView) findViewById(R.id.stencil__access_request_webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webview.setWebViewClient(new WebViewClient());
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // setLayerType exists only from API 11, so older devices skip the software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // The SuppressLint annotation on onCreate silences the lint warning about enabling
        // JavaScript here.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.loadUrl(configRequestAccessURL);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // remove transition effect...
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with trackActivityStop in onStop, so the manager sees each visible span of this
        // activity.
        mobileLibraryManager.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mobileLibraryManager.trackActivityStop(this);
    }
}
