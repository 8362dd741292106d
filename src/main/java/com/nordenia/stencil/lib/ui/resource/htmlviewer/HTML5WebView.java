package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * A web view for packed HTML content (scripts, storage, media), kept in its own layout with an
 * optional button that closes the hosting activity.
 */
public class HTML5WebView extends WebView {

	private final FrameLayout mLayout;

	public HTML5WebView(final Context context, boolean showCloseButton) {
		super(context);
		setUp();

		mLayout = new FrameLayout(context);
		mLayout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (showCloseButton && context instanceof Activity) {
			ImageButton close = new ImageButton(context);
			close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
			close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((Activity) context).finish();
				}
			});
			mLayout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		}
	}

	/**
	 * For layouts: the view is placed by its parent and has no close button.
	 */
	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp();
		mLayout = null;
	}

	private void setUp() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient());
	}

	public FrameLayout getLayout() {
		return mLayout;
	}
}
