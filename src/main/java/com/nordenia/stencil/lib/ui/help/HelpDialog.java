/*
 * Shows help pages in a full-screen, untitled dialog whose web view loads either an HTML string or
 * a URL taken from the fragment arguments. An "HTML" argument takes precedence; otherwise the
 * "PATH" argument is used, falling back to the injected application's HelpDeskUrl string.
 * JavaScript on the page can call back into this fragment, but only notifyClose has an effect,
 * dismissing the dialog.
 */
package com.nordenia.stencil.lib.ui.help;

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

import com.google.inject.Inject;
import com.nordenia.profiling.core.interfaces.WebAppInterface;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;

public class HelpDialog extends BaseDialogFragment implements WebAppInterface.WebNotification
{
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
        // The title feature has to be requested before any content is put into the window, which
        // is why this runs before the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside taps do not close the dialog, so closing comes from the back key or from the
        // page calling notifyClose.
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.stencil__activity_access_request, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webview = (WebView) view.findViewById(R.id.stencil__access_request_webview);
        webview.setWebViewClient(new WebViewClient());
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // setLayerType only exists from Honeycomb on, so the check keeps the call off older
        // platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // A transparent page background lets the dialog window show through behind the web
        // content.
        webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The page reaches the callbacks below through a global JavaScript object named Android.
        webview.addJavascriptInterface(new WebAppInterface(this), "Android");

        // getArguments() must be non-null here, so callers have to set an arguments bundle before
        // the dialog is shown.
        String html = getArguments().getString("HTML");
        if (html == null) {
            String path = getArguments().getString("PATH");
            if (path == null) {
                path = application.getString(R.string.HelpDeskUrl);
            }
            webview.loadUrl(path);
        } else {
            // Relative links and resources inside the given HTML resolve against the bundled Help
            // asset folder.
            webview.loadDataWithBaseURL("file:///android_asset/Help/", html, "text/html", "utf-8", "");
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Window window = getDialog().getWindow();
		// The window is stretched to full screen each time the dialog resumes.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

    @Inject
    private Application application;

    private WebView webview;

    @Override
    public void notify(String msg) {
    }

    @Override
    public void notifyClose() {
        dismiss();
    }

    @Override
    public void buyProduct(String uri) {
    }

    @Override
    public void createCarts(String uri) {
    }

    @Override
    public void openContacts() {
    }

    @Override
    public void createPIN()
    {
    }
}
