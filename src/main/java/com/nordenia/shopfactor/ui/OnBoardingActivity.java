/*
 * Shows the onboarding web page from app assets in a viewer activity. The MemberType extra chooses
 * the salesfactor or shopfactor page, and the device language and a stored school name are passed
 * as query parameters. The page's close notification finishes the activity, and its PIN
 * notification opens the back-office signup activity named in metadata; the other notifications do
 * nothing. Analytics tracking starts in onStart and stops in onStop.
 */
package com.nordenia.shopfactor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.nordenia.profiling.core.interfaces.WebAppInterface;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;

import java.util.Locale;

public class OnBoardingActivity extends ViewerActivity {

    public static final String EXTRA_MEMBER_TYPE = "MemberType";

    public static final String MEMBER_TYPE_SHOPFACTOR = "Shopfactor";
    public static final String MEMBER_TYPE_SALESFACTOR = "Salesfactor";

    @Inject
    private FactoryMenu factoryMenu;

    private String memberType;

    /**
     * Bridge callbacks from the web page; only notifyClose and createPIN act.
     */
    WebAppInterface.WebNotification webNotification = new WebAppInterface.WebNotification() {
        @Override
        public void notify(final String fieldNamesJSON) {
        }

        @Override
        public void notifyClose() {
            finish();
        }

        @Override
        public void createCarts(String selectedDate) {
        }

        @Override
        public void openContacts() {
        }

        @Override
        public void createPIN() {
            Intent signup = BaseFragmentActivity.loadActivityFromMetadata(OnBoardingActivity.this, "com.nordenia.stencil.BackOfficeSignupClass");
            startActivity(signup);
            finish();
        }

        @Override
        public void buyProduct(String productJson) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // webAppInterface and uriInterface are assigned before super.onCreate, so they are already
        // set when the superclass's onCreate runs.
        webAppInterface = new WebAppInterface(webNotification);
        Bundle bundle = getIntent().getExtras();
        if ((bundle != null) && (bundle.containsKey(EXTRA_MEMBER_TYPE))) {
            // Any value other than Salesfactor, including a missing key, selects the shopfactor
            // page.
            memberType = bundle.getString(EXTRA_MEMBER_TYPE, MEMBER_TYPE_SHOPFACTOR);
        } else {
            memberType = MEMBER_TYPE_SHOPFACTOR;
        }

        // Upper-casing and then lower-casing yields the lowercase language code, for example en
        // for an English locale.
        String setLng = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);
        setLng = setLng.toLowerCase();


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Uri.encode keeps spaces and reserved characters in the stored name from breaking the
        // query string.
        String schoolNameAux = Uri.encode(settings.getString("SCHOOL_DATA_NAME", ""));

        if(memberType.equals(MEMBER_TYPE_SALESFACTOR)){

            uriInterface = "file:///android_asset/onBoarding/salesfactor/index.html?setLng=" + setLng + "&schoolName=" + schoolNameAux;
        }else{
            uriInterface = "file:///android_asset/onBoarding/shopfactor/index.html?setLng=" + setLng + "&schoolName=" + schoolNameAux;
        }


        super.onCreate(savedInstanceState);
        setContentView(mWebView.getLayout());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // this will start analytics.
        mobileLibraryManager.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // this will stop analytics.
        mobileLibraryManager.trackActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // The page is replaced and cleared before super.onDestroy, while the web view is still in
        // place.
        mWebView.loadUrl("about:blank");
        mWebView.clearView();
        mWebView.freeMemory();
        super.onDestroy();
    }


}
