/*
 * Shows the terms and conditions in a WebView and returns the user's choice to the caller as the
 * activity result: RESULT_OK for accept and RESULT_CANCELED for the back button. The page comes
 * from a URL string resource or, when that string is empty, from a bundled asset file.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

/**
 * Activity that shows the terms and conditions.
 */
public class SignupTermsActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	private WebView webview;
	private ProgressBar progressbar;
	private Button btnAccept;
	private Button btnBack;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.stencil__activity_terms_and_conditions);

		View view = getWindow().getDecorView();
		ValidatorUtils.getAllPopupEditTextFromView(view);
		
		progressbar = (ProgressBar) findViewById(R.id.stencil__term_conditions_progress);
		webview = (WebView) findViewById(R.id.stencil__term_conditions_webview);
		// Hides the spinner once loading reaches 100 percent; it stays visible if the page never
		// completes.
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					if (progressbar!=null) progressbar.setVisibility(View.GONE);
				}
			}
		});
		
		// A plain WebViewClient makes links load inside this WebView instead of handing them to
		// another app.
		webview.setWebViewClient(new WebViewClient());
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// try to get URL from resources
		String urlTemrsConditions = getResources().getString(R.string.stencil__url_terms_condiditions);
		// if no URL, then load html from local files
		if (urlTemrsConditions!=null && !urlTemrsConditions.isEmpty()) {
			webview.loadUrl(urlTemrsConditions);
		}
		else {
			webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			webview.loadUrl("file:///android_asset/stencil__terms_and_conditions_signup.html");
		}
		
		// Software rendering is forced on API 11 and later, where layer types exist.
		if ((Build.VERSION.SDK_INT >= 11))
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		webview.getSettings().setJavaScriptEnabled(true);

		btnAccept = (Button) findViewById(R.id.stencil__term_conditions_progress_accept);
		btnAccept.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.stencil__term_conditions_progress_back);
		btnBack.setOnClickListener(this);
		
	}

	@Override
	public void onBackPressed() {
		// The system back key leaves the result unset, so the caller receives the default
		// RESULT_CANCELED; the exit animation is suppressed.
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v==btnAccept) {
			setResult(RESULT_OK);
			finish();
		} else if (v==btnBack) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

}
