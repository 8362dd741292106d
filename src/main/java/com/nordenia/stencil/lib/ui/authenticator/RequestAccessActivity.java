/*
 * Opens a web view on the request-access address read from string resources, with orientation
 * locked to landscape on tablets and portrait otherwise. The view keeps link navigation inside
 * itself through a plain WebViewClient and runs JavaScript, which may also open windows. Start and
 * stop are reported to the injected MobileLibraryManager.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

/**
 * 
 * RequestAccessActivity shows the configured request access page in a web view.
 * 
 */
public class RequestAccessActivity extends BaseFragmentActivity {
	@Inject
	private MobileLibraryManager	mobileLibraryManager;

	@Inject
	private Application				application;

	private WebView					webview;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.isTablet()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.stencil__activity_access_request);

		// Get configure values
		String configRequestAccessURL = application.getString(R.string.APPREQUEST_ACCESSURL);
		webview = (WebView) this.findViewById(R.id.stencil__access_request_webview);
		// A default WebViewClient makes links load inside this view instead of being handed to
		// another app.
		webview.setWebViewClient(new WebViewClient());
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// setLayerType exists only from API 11, hence the version check.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			webview.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
		}
		webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.loadUrl(configRequestAccessURL);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Zero for both animations removes the exit transition.
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

}
