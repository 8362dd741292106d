/*
 * Presents the share menu with Facebook, address book and email buttons. On view creation it reads
 * the current profile: an anonymous profile with no AnonymousUserInfo extension is sent to
 * SettingsActivity to create an account; otherwise GenerateLinkAsyncTask fetches the attribution
 * link in the background into the link field. A button click reads campaign values and shares
 * using link, falling back to the campaign's AttributionLink value when link is still empty.
 * onConfirmationCode repeats the same action for the button id that onClick stored in btnViewId.
 */
package com.nordenia.share.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.shopfactor.settings.PinDialogFragment;
import com.nordenia.shopfactor.settings.SettingsActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.facebook.SharedFacebookFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.AsyncTask;

public class ShareAppFragment extends BaseFragment implements View.OnClickListener,
        PinDialogFragment.ForgotPinDialogListener, PinDialogFragment.PinDialogListener {

    @Inject
    private Application application;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private CommonsService commonModuleManager;
    /**
     * Shared between the background task, which writes it, and onClick and onConfirmationCode,
     * which read it on the main thread; a click before the task finishes uses the campaign
     * fallback instead.
     */
    private String link;
    private Button addressBook;
    private Button shareFacebook;
    private Button sharedByEmail;
    private ShareByEmailDialogFragment dialogFragment;
    private static final String DEFAULT_CAMPAIGN_ID = "noCampaign";
    /**
     * Id of the last pressed button, read by onConfirmationCode; onResume resets it to -1, which
     * matches no branch there.
     */
    private int btnViewId;
    /**
     * Optional injection, so this can be null; onClick and onConfirmationCode check for it, and
     * elsewhere a null value throws inside a catch of Exception, skipping link generation.
     */
    @Inject(optional=true)
    private LFCampaignData campaignData;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_shareapp_menu,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ValidatorUtils.getAllPopupEditTextFromView(view);

        ActionBarCustomizationUtil.makeActionBar(getString(R.string.stencil__item_share),
                "", 0, null, getActivity());

        shareFacebook = (Button) view.findViewById(R.id.stencil__share_facebook);
        shareFacebook.setOnClickListener(this);
        addressBook = (Button) view.findViewById(R.id.stencil__share_address_book);
        addressBook.setOnClickListener(this);
        sharedByEmail = (Button) view.findViewById(R.id.stencil__share_by_email);

        // Some layouts have no email button, so its listener is only set when the view exists.
        if (sharedByEmail != null) {
            sharedByEmail.setOnClickListener(this);
        }

        // Tablets hide the address book option.
        if (this.isTablet()) {
            view.findViewById(R.id.stencil__share_address_book).setVisibility(View.GONE);
        }

        // If getCurrentProfile throws, isAnonymous stays false and link generation runs; if only
        // getExtension throws, an anonymous user keeps a null extension and is sent to account
        // creation.
        ExtensionVO anonymousUserInfoExtension = null;
        boolean isAnonymous = false;
        try{
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            // A profile counts as anonymous only when anonymousId is neither null nor empty.
            if(profile.anonymousId != null && !profile.anonymousId.equals("")){
                isAnonymous = true;
            }else{
                isAnonymous = false;
            }
            anonymousUserInfoExtension = authenticatorService.getExtension(profile, "AnonymousUserInfo");
        }catch(LeapException e){
            e.printStackTrace();
        }

        // Only an anonymous profile without the AnonymousUserInfo extension is redirected; the
        // link is then generated after a successful return in onActivityResult.
        if(anonymousUserInfoExtension == null && isAnonymous){
            Intent intent   = new Intent(getActivity(), SettingsActivity.class);
            startActivityForResult(intent, SettingsActivity.CREATE_ACCOUNT);
        }else {
            try {
                String campaignId = campaignData.getCampaignValue("Id");
                new GenerateLinkAsyncTask().execute(campaignId);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Cleared on each resume so a confirmation arriving later cannot replay a button pressed
        // before the fragment was paused.
        btnViewId = -1;

        String memberId =  Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        new HelpManager(getActivity(), getSectionId(),
                memberId);
    }

    @Override
    public String getSectionId(){
        return "ShareSelectMedia";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Any cancelled result, whatever the request code, sends the user home; the cast requires
        // the host activity to be MainActivity.
        if (resultCode == Activity.RESULT_CANCELED) {
            ((MainActivity) getActivity()).goHome();
        }else if(requestCode == SettingsActivity.CREATE_ACCOUNT && resultCode == Activity.RESULT_OK) {
            try {
                String campaignId = campaignData.getCampaignValue("Id");
                new GenerateLinkAsyncTask().execute(campaignId);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the attribution link off the main thread and stores it in link; on failure link
     * keeps its previous value, and nothing runs on completion.
     */
    private class GenerateLinkAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                link = campaignData.getAttributionLink();
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return null;

        }
    }

    @Override
    public void onClick(View view) {
        // Stored before anything else so onConfirmationCode can replay this button even when the
        // share below does not go through.
        this.btnViewId = view.getId();

        if(campaignData != null) {
            try {

                String idCampaignShare = campaignData.getCampaignValue("ShareCampaingId");
                String title = campaignData.getCampaignValue("FacebookTitle");
                String description = campaignData.getCampaignValue("FacebookDesc");
                String imageURL = campaignData.getCampaignValue("FacebookImageUrl");
                // Any %@ placeholder is removed from the SMS text, and the link is appended to it
                // for the address book description. Example: "Try it %@" becomes "Try it " and
                // then "Try it " plus the link.
                String message = campaignData.getCampaignValue("MessageSms").replace("%@", "");

                if (link == null || link.isEmpty()){
                    link = campaignData.getCampaignValue("AttributionLink");
                }

                // An empty link means no share action runs for any button.
                if (link.length() > 0) {

                    // Buttons are matched by object identity against the fields set in
                    // onViewCreated.
                    if (sharedByEmail == view) {
                        dialogFragment = new ShareByEmailDialogFragment();
                        Bundle extras = new Bundle();
                        extras.putString("AttributionLink", link);
                        dialogFragment.setArguments(extras);
                        showDialogOnTop(dialogFragment);
                    } else if (shareFacebook == view) {
                        MainActivity act = (MainActivity) getActivity();
                        act.addFragment(SharedFacebookFragment.createInstance(title, description, Uri.parse(imageURL), Uri.parse(link)));
                    } else if (addressBook == view) {
                        // The address book share opens IndexTableActivity with the campaign id,
                        // message with link, image path and a fixed image/png type as extras.
                        Intent i = new Intent(getActivity(), IndexTableActivity.class);

                        i.putExtra("id", idCampaignShare);
                        i.putExtra("description", message + link);
                        i.putExtra("image_path", imageURL);
                        i.putExtra("type", "image/png");

                        startActivity(i);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onForgotPinSuccessful() {

    }

    @Override
    public void onForgotPinError(String errormessage) {

    }

    // Runs the share action of the last pressed button once the PIN dialog reports "OK"
    @Override
    public void onConfirmationCode(String result) {
        // Any other confirmation result does nothing.
        if (result.equals("OK")) {

            if(campaignData != null) {
                try {
                    // As in onClick, the id extra comes from the "ShareCampaingId" campaign value.
                    String idCampaignShare = campaignData.getCampaignValue("ShareCampaingId");
                    String title = campaignData.getCampaignValue("FacebookTitle");
                    String description = campaignData.getCampaignValue("FacebookDesc");
                    String imageURL = campaignData.getCampaignValue("FacebookImageUrl");
                    String message = campaignData.getCampaignValue("MessageSms").replace("%@", "");

                    if (link==null || link.isEmpty()){
                        link = campaignData.getCampaignValue("AttributionLink");
                    }

                    if (link.length() > 0) {

                        // Branches are chosen by the stored btnViewId instead of a view, so after
                        // onResume resets it to -1 no share runs.
                        if (R.id.stencil__share_facebook == btnViewId){
                            MainActivity act = (MainActivity) getActivity();
                            act.addFragment(SharedFacebookFragment.createInstance(title, description, Uri.parse(imageURL), Uri.parse(link)));
                        } else if (R.id.stencil__share_address_book == btnViewId) {
                            Intent i = new Intent(getActivity(), IndexTableActivity.class);

                            i.putExtra("id", idCampaignShare);
                            i.putExtra("description", message + link);
                            i.putExtra("image_path", imageURL);
                            i.putExtra("type", "image/png");

                            startActivity(i);

                        } else if (R.id.stencil__share_by_email == btnViewId) {
                            dialogFragment = new ShareByEmailDialogFragment();
                            Bundle extras = new Bundle();
                            extras.putString("AttributionLink", link);
                            dialogFragment.setArguments(extras);
                            showDialogOnTop(dialogFragment);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
