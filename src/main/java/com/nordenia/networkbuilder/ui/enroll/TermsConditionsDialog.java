/*
 * Shows the bundled terms-and-conditions HTML page in a WebView inside a dialog without a title,
 * closed by a close icon or by the page itself. The page's JavaScript calls this dialog through
 * the WebAppInterface bridge. Only notifyClose acts: it dismisses the dialog, and the other bridge
 * callbacks do nothing.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.nordenia.profiling.core.interfaces.WebAppInterface;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class TermsConditionsDialog extends BaseDialogFragment implements WebAppInterface.WebNotification {

	@Inject
	private Application						application;
	private ImageView						closeDialog;
	private WebView                 		webview;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
						 @Nullable ViewGroup container,
						 @Nullable Bundle savedInstanceState) {

		// Window features must be requested before the dialog's content is set, so the title is
		// removed here rather than in onViewCreated.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Touching outside does not dismiss the dialog; only the close icon or the page can close
		// it.
		getDialog().setCanceledOnTouchOutside(false);

		return inflater.inflate(R.layout.stencil__terms_coditions_dialog, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		closeDialog = (ImageView) v.findViewById(R.id.actionbar_dialog_close);
		closeDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TermsConditionsDialog.this.dismiss();
			}
		});

		webview = (WebView) v.findViewById(R.id.stencil__access_request_webview);
		// With a WebViewClient set, links in the page load inside this WebView instead of opening
		// an external browser.
		webview.setWebViewClient(new WebViewClient());
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// setLayerType exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= 11) webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		webview.setBackgroundColor(getResources().getColor(R.color.stencil__white));
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// The page's script reaches the WebNotification callbacks below through the name Android.
		webview.addJavascriptInterface(new WebAppInterface(this), "Android");
		webview.loadUrl("file:///android_asset/enroll_terms_conditions.html");

		ValidatorUtils.getAllPopupEditTextFromView(v);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void notify(String str) {
	}

	@Override
	public void notifyClose() {
		dismiss();
	}

	@Override
	public void createPIN() {
	}

	@Override
	public void openContacts() {
	}

	@Override
	public void createCarts(String str) {
	}

	@Override
	public void buyProduct(String sku) {
	}
}
