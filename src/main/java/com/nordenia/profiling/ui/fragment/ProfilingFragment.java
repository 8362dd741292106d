/*
 * Hosts a web profiling questionnaire in a WebView and saves the result in one of three places,
 * chosen by how the fragment was opened: a cart's extra data (order flow), the enroll JSON (enroll
 * flow), or a "profilingDetails" extension on the current user profile. onViewCreated reads the
 * arguments and finds an email and any saved details, then loads a start page from them. The page
 * calls back through the "Android" JavaScript bridge. notify sends a custom-profile request
 * through MessengerTask, and onResponse passes the reply to proccessCustomProfile, which merges it
 * into profilingDetails, saves it and loads the next page. The callbacks read profilingDetails,
 * userEmail, cartId, data and enm, which are filled in onViewCreated, so they depend on that setup
 * having run.
 */
package com.nordenia.profiling.ui.fragment;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.profiling.core.entity.ProfilingDetail;
import com.nordenia.profiling.core.entity.responses.CustomProfileResponse;
import com.nordenia.profiling.core.interfaces.ProfilingInfoInterface;
import com.nordenia.profiling.core.interfaces.WebAppInterface;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements WebNotification so calls from the page's JavaScript reach notify and notifyClose, and
 * TaskListener so MessengerTask replies reach onResponse and onError.
 */
public class ProfilingFragment extends BaseFragment implements WebAppInterface.WebNotification, TaskListener {
    private final static String ARG_VIEW_MODE = "viewMode";
    private final static String ARG_FROM_ORDER = "isFromOrder";
    private final static String ARG_FROM_ENROLL = "isFromEnroll";
    private final static String ARG_EMAIL = "email";
    private final static String ARG_CART_ID = "cartId";
    private WebView mWebView;
    private boolean isFromOrder;
    private boolean isFromEnroll;
    private boolean isViewMode = false;
    private String userEmail;
    private String cartId;
    /**
     * Null means no questionnaire answers are known yet. It decides which URL onViewCreated loads
     * and which branch proccessCustomProfile takes.
     */
    private ProfilingDetail profilingDetails;
    /**
     * Set only by getProfilingDetailsFromEnroll, and later read by saveEnrollProfilingDetails, so
     * it is only valid in the enroll flow.
     */
    private NavegationManager enm;
    /**
     * Created only when isFromOrder is true. saveCartProfilingDetails dereferences it, so it is
     * only valid in the order flow.
     */
    private CartUtils mCartUtils;
    private EnrollPojo data;
    private AnonymousUserInfo userInfo;
    @Inject
    private SettingsManager sm;
    @Inject
    private ProfilingInfoInterface profilingInfoInterface;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private AuthenticatorService authenticatorModule;


    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;

    /**
     * The two From flags choose where details are read from and saved to. cartId is read only when
     * isFromOrder is true, and isViewMode only matters when saved details are found.
     */
    public static ProfilingFragment newInstance(boolean isViewMode, boolean isFromOrder, boolean isFromEnroll, String cartId) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_VIEW_MODE, isViewMode);
        args.putBoolean(ARG_FROM_ORDER, isFromOrder);
        args.putBoolean(ARG_FROM_ENROLL, isFromEnroll);
        args.putString(ARG_CART_ID, cartId);
        ProfilingFragment fragment = new ProfilingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_profiling,container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        isViewMode = args.getBoolean(ARG_VIEW_MODE);
        isFromOrder = args.getBoolean(ARG_FROM_ORDER);
        isFromEnroll = args.getBoolean(ARG_FROM_ENROLL);
        // The anonymous user info is kept as JSON in settings. When nothing is stored, Gson yields
        // null, and the email lookup below treats that as its own case.
        String aUserInfo = sm.getAnonymousUserInfo();
        userInfo = new Gson().fromJson(aUserInfo, AnonymousUserInfo.class);

        // Order and enroll flows take the email from their own stored data later. Otherwise:
        // anonymous with no stored info uses the email in the saved profiling extension, anonymous
        // with info uses its Email, and otherwise the profile's anonymousId is used, falling back
        // to its email when that is empty. A LeapException leaves userEmail null, which later
        // selects the plain site URL.
        if(isFromOrder) {
            cartId = args.getString(ARG_CART_ID);
        } else {
            if(!isFromEnroll) {
                try {
                    if(isUserAnonymous() && userInfo == null) {
                        profilingDetails = getProfilingDetails();
                        if (profilingDetails != null)
                            userEmail = profilingDetails.email;
                    } else if(isUserAnonymous() && userInfo != null) {
                        userEmail = userInfo.Email;
                    } else {
                        Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
                        userEmail = profile.anonymousId;
                        if (userEmail == null || userEmail.isEmpty())
                            userEmail = profile.email;
                    }

                } catch (LeapException e) {
                    e.printStackTrace();
                }
            }
        }



        mWebView = (WebView) view.findViewById(R.id.webView);

        WebSettings webSettings = mWebView.getSettings();
        // The page needs JavaScript for the "Android" bridge and DOM storage for its own state.
        // Returning false from shouldOverrideUrlLoading keeps every navigation inside this
        // WebView.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // The details source follows the same flags as the save target in proccessCustomProfile,
        // so answers are written back where they were read from.
        if(isFromOrder) {
            mCartUtils = new CartUtils(getActivity());
            // The cart's extra data is CheckOutPojo JSON, and its profileDetails may be null when
            // the cart has not been profiled yet.
            CheckOutPojo dataCart = new Gson().fromJson(mCartUtils.getExtraData(cartId), CheckOutPojo.class);
            profilingDetails = dataCart.profileDetails;
        }else if(isFromEnroll){
            profilingDetails = getProfilingDetailsFromEnroll();
        } else {
            profilingDetails = getProfilingDetails();
        }

        if (profilingDetails == null) {
            if(isUserAnonymous() && userInfo == null && userEmail == null) {
                mWebView.loadUrl(getString(R.string.URL_PROFILING_SITE));
            } else if(userEmail == null) {
                mWebView.loadUrl(getString(R.string.URL_PROFILING_SITE));
            } else {
                if(userEmail.indexOf("#") >= 0) {
                    userEmail = userEmail.substring(0, userEmail.indexOf("#"));
                }
                mWebView.loadUrl(getString(R.string.URL_PROFILING_SITE_WITH_PARAMETERS, "email=" + Uri.encode(userEmail)));
            }

        } else {
            // In the order flow the email is known only from the cart's stored details. It is kept
            // so later requests from proccessCustomProfile can use it.
            if (isFromOrder) {
                userEmail = profilingDetails.email;
            }

            // View mode shows the classification page for the stored "Classification" value. When
            // the interface maps it to null, no page is loaded at all.
            if (isViewMode) {
                String classificationType = profilingInfoInterface.getProfileClassification(profilingDetails.profile.get("Classification"));
                if (classificationType != null) {
                    mWebView.loadUrl(getString(R.string.URL_PROFILING_DETAILS, classificationType));
                }
            } else {
                String parameters = profilingInfoInterface.getProfilingURLParameters(profilingDetails);
                mWebView.loadUrl(getString(R.string.URL_PROFILING_SITE_WITH_PARAMETERS, parameters));
            }
        }
        // The action bar stays hidden while the questionnaire is shown, and onDestroyView brings
        // it back.
        showActionBar(false);
    }

    /**
     * Besides returning the stored details, which are null when the enroll has no profile yet,
     * this sets enm, data and userEmail as side effects. saveEnrollProfilingDetails later relies
     * on enm and data.
     */
    private ProfilingDetail getProfilingDetailsFromEnroll() {
        enm = new NavegationManager(getActivity(), R.array.enroll_fragments,R.array.enroll_fragments_titles);
        data = gson.fromJson(enm.getJsonData(getActivity()), EnrollPojo.class);
        userEmail = data.submitEnroll.Consultant.Email;
        return data.profileDetails;
    }

    /**
     * getFragmentManager returns null once the fragment is no longer attached. Catching the
     * NullPointerException turns a late close from the page into a no-op.
     */
    private void backFragment(){
        try {
            getFragmentManager().popBackStack();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Each request gets its own single-thread executor. Calling shutdown right after submitting
     * lets the task finish, then ends the thread. The reply comes back to this fragment's
     * onResponse or onError.
     */
    private void sendCustomProfile(String jsonCustomProfile) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new MessengerTask(getActivity(), this, jsonCustomProfile, "PPCustomizeProfile").future());
        executor.shutdown();
    }

    /**
     * A null reply is ignored, and an empty ProfileId reloads the site with only the email. The
     * first result when no details exist builds new details, saves them and reloads the site with
     * their parameters. Details set earlier by notify get the new ProfileId, Classification and
     * Aspiration, then the classification page is shown and the details are saved.
     */
    private void proccessCustomProfile(String msg) {
        CustomProfileResponse customProfileResponse = gson.fromJson(msg, CustomProfileResponse.class);
        if (customProfileResponse != null) {
            if (customProfileResponse.ProfileId != null && !customProfileResponse.ProfileId.equals("")) {
                if (profilingDetails == null) {
                    profilingDetails = profilingInfoInterface.getProfilingDetal(customProfileResponse, userEmail);
                    String parameters = profilingInfoInterface.getProfilingURLParameters(profilingDetails);

                    if(isFromOrder) {
                        saveCartProfilingDetails();
                    } else if(isFromEnroll){
                        saveEnrollProfilingDetails();
                    }else {
                        // In the plain flow the details are written to the user profile off the
                        // main thread by ProcessProfilingTask.
                        new ProcessProfilingTask().execute(gson.toJson(profilingDetails));
                    }

                    mWebView.loadUrl(getString(R.string.URL_PROFILING_SITE_WITH_PARAMETERS, parameters));
                } else {
                    profilingDetails.profileId = customProfileResponse.ProfileId;
                    profilingDetails.profile.put("Classification", customProfileResponse.Classification);
                    profilingDetails.profile.put("Aspiration", customProfileResponse.Aspiration);
                    // LOAD PROFILE DETAILS
                    loadProfileDetails(customProfileResponse);

                    if(isFromOrder) {
                        saveCartProfilingDetails();
                    } else if(isFromEnroll) {
                        saveEnrollProfilingDetails();
                    } else {
                        new ProcessProfilingTask().execute(gson.toJson(profilingDetails));
                    }
                }
            } else {
                mWebView.loadUrl(getString(R.string.URL_PROFILING_SITE_WITH_PARAMETERS, "email=" + userEmail));
            }
        }
    }

    /**
     * Replaces only profileDetails in the enroll data read by getProfilingDetailsFromEnroll, then
     * stores the whole JSON back through enm.
     */
    private void saveEnrollProfilingDetails() {
        data.profileDetails = profilingDetails;
        String jsonData = gson.toJson(data);
        enm.setJsonData(getActivity(), jsonData);
    }

    /**
     * Reads the cart's current extra data again, replaces only profileDetails and writes the full
     * JSON back under "extra_data". Other checkout fields in that JSON are written back with their
     * current values.
     */
    private void saveCartProfilingDetails() {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues valuesDataExtra = new ContentValues();

        CheckOutPojo dataCart = new Gson().fromJson(mCartUtils.getExtraData(cartId), CheckOutPojo.class);
        dataCart.profileDetails = profilingDetails;
        String data = new Gson().toJson(dataCart);
        valuesDataExtra.put("extra_data", data);
        content.updateByCartId(valuesDataExtra, cartId);
    }

    private void loadProfileDetails(CustomProfileResponse customProfileResponse) {
        // LOAD PROFILE DETAILS
        String classificationType = profilingInfoInterface.getProfileClassification(customProfileResponse.Classification);
        if (classificationType != null) {
            mWebView.loadUrl(getString(R.string.URL_PROFILING_DETAILS, classificationType));
        }
    }

    @Override
    public void onDialogShow(DialogFragment fragment) {
        showDialogOnTop(fragment);
    }

    @Override
    public void onDialogDismis(DialogFragment fragment) {
        dismissDialogOnTop(fragment);
    }

    /**
     * methodName is not checked, so every reply is handled as a custom-profile response.
     */
    @Override
    public void onResponse(String methodName, String msg) {
        proccessCustomProfile(msg);
    }

    @Override
    public void onError(String messageType, Exception e) {
        System.out.print(e);
    }

    @Override
    public void notify(String params) {
        if (params.contains(",")) {
            profilingDetails = profilingInfoInterface.getProfilingDetails(params);
            sendCustomProfile(profilingInfoInterface.getCustomProfileJson(params));
        } else {
            userEmail = params;
            // the value is escaped so quotes from the page cannot alter the JSON
            sendCustomProfile("{Email:" + gson.toJson(params) + "}");
        }
    }

    /**
     * With the flags as set, each path pops this fragment off the back stack.
     */
    @Override
    public void notifyClose() {
        if(!isFromEnroll && !isFromOrder) {
            backFragment();
        } else {
            if(isFromEnroll) {
                backFragment();
            } else if(isFromOrder) {
                backFragment();
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() instanceof WSHMainActivity) {
                            mDrawerItemClickListener.setNavigationAllowed(true);
                            ((WSHMainActivity) getActivity()).goHome();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void createPIN() {

    }

    @Override
    public void openContacts() {

    }

    @Override
    public void createCarts(String params) {

    }

    @Override
    public void buyProduct(String product) {

    }

    /**
     * Stores the JSON in strings[0] as the "profilingDetails" extension of the current profile,
     * which is the key getProfilingDetails reads, so saved answers are restored the next time the
     * fragment opens.
     */
    private class ProcessProfilingTask extends AsyncTask<String, Void, Void> {
        private Exception exception;

        @Override
        protected void onPreExecute() {
            exception = null;
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
                ExtensionVO requestMerchantAccountExtension = authenticatorModule.createExtension("profilingDetails", "String", strings[0]);
                profile.writeExtension((Extension) requestMerchantAccountExtension);
                ProfileServiceImpl profileService = (ProfileServiceImpl)mobileLibraryManager.getProfileService();
                profileService.updateProfile(profile);
            } catch (LeapException ex) {
                exception = ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(exception == null) {

            }
        }
    }

    /**
     * Returns null when the profile has no such extension or the lookup throws a LeapException.
     * The callers treat both as "start the questionnaire from the beginning".
     */
    private ProfilingDetail getProfilingDetails() {
        ProfilingDetail profilingDetails = null;

        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO profilingDetailsExtension = authenticatorModule.getExtension(profile, "profilingDetails");

            if(profilingDetailsExtension != null) {
                profilingDetails = gson.fromJson(profilingDetailsExtension.getValue(), ProfilingDetail.class);
            }
        } catch (LeapException e) {

        }
        return profilingDetails;
    }

    /**
     * A user counts as anonymous only when the current profile has a non-empty anonymousId. A
     * LeapException counts as not anonymous.
     */
    private boolean isUserAnonymous() {
        boolean uerAnonymous = false;

        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            if(profile.anonymousId != null && !profile.anonymousId.equals("")) {
                uerAnonymous = true;
            } else {
                uerAnonymous = false;
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }

        return uerAnonymous;
    }

    /**
     * ADJUST_RESIZE shrinks the window for the soft keyboard, so the WebView form stays visible
     * while it is shown. onPause switches back to ADJUST_PAN for other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Brings back the action bar that onViewCreated hid, before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        ActionBarCustomizationUtil.showActionBar(getActivity());
        super.onDestroyView();
    }
}
