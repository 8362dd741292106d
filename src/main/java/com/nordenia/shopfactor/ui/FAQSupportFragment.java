/*
 * Shows the FAQ page in an HTML5WebView under an action bar with a back button, with
 * AppWebViewClients driving the progress bar. It also logs a view-FAQ event with the current
 * member id.
 */
package com.nordenia.shopfactor.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.manager.TTAManager;
import com.nordenia.shopfactor.settings.AppWebViewClients;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.HTML5WebView;
import com.nordenia.stencil.lib.ui.util.Utils;

public class FAQSupportFragment extends BaseFragment {

    @Inject
    protected MobileLibraryManager mobileLibraryManager;

    public static FAQSupportFragment newInstance(@Nullable Bundle extras) {
        FAQSupportFragment faqSupportFragment = new FAQSupportFragment();
        faqSupportFragment.setArguments(extras);
        return faqSupportFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_contact_faq, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupActionBarWithBackButton("FAQ");
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        HTML5WebView html5WebView = (HTML5WebView) view.findViewById(R.id.webView_faqs);
        // The client is set before loadUrl, so the first page load already reports progress
        // through the bar.
        html5WebView.setWebViewClient(new AppWebViewClients(progressBar));
        html5WebView.loadUrl("https://gateway.example/SupportWeb/FAQs?BASIC=YOUR_BASIC_AUTH_TOKEN&userId=6297996");
        // Runs each time the view is created, so returning to this fragment from the back stack
        // logs another view.
        TTAManager.get(ttaHelper).sendLogFeatureWithAction(TTAManager.TTA_ACTION_PARAMETERS_VIEW_FAQ,
                Utils.getCurrentMemberId(getActivity(), mobileLibraryManager));
    }
}
