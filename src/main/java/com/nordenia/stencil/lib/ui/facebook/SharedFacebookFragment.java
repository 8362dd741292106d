/*
 * Shares a link to Facebook from inside the app through the Facebook SDK's login and share dialog.
 * Built by createInstance with arguments, the fragment hides its button, wraps title, description,
 * image and link into a query on a metadata server URL and starts sharing at once; built without
 * arguments, sharing starts when the user taps the button. Either way the start goes through
 * fbClickListener, which publishes directly when an access token with permissions exists and
 * otherwise logs in for publish permission first. onActivityResult routes SDK results by request
 * code to the share or the login CallbackManager, and in automatic mode the fragment pops itself
 * off the back stack when the flow ends.
 */
package com.nordenia.stencil.lib.ui.facebook;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SharedFacebookFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Request code given to the share dialog; onActivityResult uses it to tell share results apart
     * from login results.
     */
    private static final int PUBLISH_REQUEST_CODE = 999;
    /**
     * Dialog ID used for both the success and the error alert, so onPositiveClick treats them the
     * same way.
     */
    private final static int ALERT_SHARED = 1;

    /**
     * Argument keys shared by createInstance and onViewCreated; a key changed in only one place
     * would leave the matching field null.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_IMAGE_URL = "image_url";
    private static final String ARG_LINK_URI = "uri";

    @Inject
    private CommonsService commonModuleManager;
    private CallbackManager loginCallbackManager;
    private CallbackManager callbackManagerShare;

    private String mTitle;
    private String mDescription;
    private Uri mUriImage;
    private Uri mUriLink;
    /**
     * True only when the fragment was created with arguments; it then removes itself from the back
     * stack once the share flow ends instead of staying on screen.
     */
    private boolean autoCloseFragment = false;

    public SharedFacebookFragment(){
        //Empty constructor required for fragment subclass
    }

    public static SharedFacebookFragment createInstance(){
        return new SharedFacebookFragment();
    }

    /**
     * Any arguments bundle switches the fragment to automatic mode in onViewCreated, even if every
     * value in it is null.
     */
    public static SharedFacebookFragment createInstance(String title, String description, Uri imageURL, Uri linkUri){
        SharedFacebookFragment fragmentShare = new SharedFacebookFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        args.putParcelable(ARG_IMAGE_URL, imageURL);
        args.putParcelable(ARG_LINK_URI, linkUri);
        fragmentShare.setArguments(args);
        return fragmentShare;
    }


    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_shared_facebook,container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The SDK is initialized before the callback managers are created and before the click
        // listener can run, since the login and share calls below use it.
        FacebookSdk.sdkInitialize(getActivity());
        loginCallbackManager = CallbackManager.Factory.create();
        callbackManagerShare = CallbackManager.Factory.create();

        Button facebookBtn = (Button) view.findViewById(R.id.stencil__shared_facebook_button);
        facebookBtn.setOnClickListener(fbClickListener);

        Bundle args = getArguments();

        if(args != null) {
            facebookBtn.setVisibility(View.GONE);
            autoCloseFragment = true;
            mTitle = args.getString(ARG_TITLE);
            mDescription = args.getString(ARG_DESCRIPTION);
            mUriImage = args.getParcelable(ARG_IMAGE_URL);
            mUriLink = args.getParcelable(ARG_LINK_URI);
            String fbUrl;

            // The settings value takes precedence; the string resource is used only when the
            // setting is null or empty.
            fbUrl = commonModuleManager.getValueFromSettings("SharingComponentFbMetadataServerUrl");

            // If no metadata server is configured, fall back to the default one.
            if(fbUrl == null || fbUrl.isEmpty()){
                fbUrl = getString(R.string.FACEBOOK_URL_REDIRECT);
            }

            // Wrap the shared data into a link to the metadata server.
            if (fbUrl != null && !fbUrl.isEmpty()) {
                try {
                    List<BasicNameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("caption", mTitle));
                    params.add(new BasicNameValuePair("description", mDescription));
                    params.add(new BasicNameValuePair("img", mUriImage.toString()));
                    params.add(new BasicNameValuePair("url", mUriLink.toString()));
                    // URLEncodedUtils joins the pairs with ampersands and form-encodes values in
                    // UTF-8, so a title "Red Shoes" becomes caption=Red+Shoes. The result replaces
                    // mUriLink, so the shared link points at the metadata server, which receives
                    // the original link in the url parameter.
                    String paramString = URLEncodedUtils.format(params, "utf-8");
                    mUriLink = Uri.parse(fbUrl + "?" + paramString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Called with a null view to start the flow without a tap; the listener does not read
            // its argument.
            fbClickListener.onClick(null);
        }

        // Logs a Base64 SHA digest of each signing certificate of the app's own package; failures
        // are only printed and do not affect sharing.
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener fbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any granted permission counts as enough here; the token is not checked for
            // publish_actions in particular.
            if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().size() > 0) {
                publishImage();
            } else {
                LoginManager lm = LoginManager.getInstance();
                lm.logInWithPublishPermissions(SharedFacebookFragment.this, Arrays.asList("publish_actions"));
                // The callback is registered just after login starts, but the login result only
                // arrives later through onActivityResult, so it is in place by then.
                lm.registerCallback(loginCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            publishImage();
                        }

                        @Override
                        public void onCancel() {
                            System.out.println("onCancel");
                            if(autoCloseFragment){
                                getFragmentManager().popBackStack();
                            }
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            System.out.println("onError");
                            if(autoCloseFragment){
                                getFragmentManager().popBackStack();
                            }
                        }
                });
            }
        }
    };

    /**
     * Builds link content from the four fields and opens the share dialog; its outcome returns
     * through onActivityResult under PUBLISH_REQUEST_CODE and reaches the callback below.
     */
    private void publishImage(){

        ShareLinkContent contentURL = new ShareLinkContent.Builder()
                .setContentTitle(mTitle)
                .setImageUrl(mUriImage)
                .setContentUrl(mUriLink)
                .setContentDescription(mDescription)
                .build();

        ShareDialog shareDialog = new ShareDialog(SharedFacebookFragment.this);
        shareDialog.registerCallback(
                callbackManagerShare,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // A successful share shows a success alert; closing the fragment waits for
                        // its OK button through onPositiveClick.
                        if(result != null){
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(SharedFacebookFragment.this, ALERT_SHARED, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, getString(R.string.stencil_shared_facebook_title), getString(R.string.stencil_shared_facebook), getString(android.R.string.ok), null, null);
                            showDialogOnTop(dialog);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the share closes an auto-mode fragment straight away, with no
                        // alert.
                        if(autoCloseFragment){
                            getFragmentManager().popBackStack();
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // Errors show the SDK message in an info alert with the same dialog ID, so
                        // OK also closes an auto-mode fragment here.
                        if(error != null){
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(SharedFacebookFragment.this, ALERT_SHARED, MyAlertDialogFragment.ARG_DIALOG_INFO, null, error.getMessage(), getString(android.R.string.ok), null, null);
                            showDialogOnTop(dialog);
                        }
                    }
                }, PUBLISH_REQUEST_CODE);

        shareDialog.show(contentURL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code, including the login activity's, go to the login
        // callback manager.
        if(requestCode == PUBLISH_REQUEST_CODE){
            callbackManagerShare.onActivityResult(requestCode, resultCode, data);
        }else{
            loginCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onPositiveClick(int dialogID) {
        if(dialogID == ALERT_SHARED){
            if(autoCloseFragment){
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Negative and help clicks do nothing, so after an alert only OK ends the automatic flow.
     */
    @Override
    public void onNegativeClick(int dialogID) {

    }

    @Override
    public void onHelpClick(int dialogID) {

    }
}
