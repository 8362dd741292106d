/*
 * Manages a two-panel share sheet for queued assets: one panel lists the assets, the other
 * collects recipient emails and a subject. The queued ShareAssetLinkRequest is kept as JSON in the
 * "Session" shared preferences. bindView restores that request, appends the asset passed in the
 * Bundle, writes it back, and wires the views. bindView must run before any click or adapter
 * callback, because it assigns the views and shareRequest they use. Sending fills sender and
 * recipient fields into the same request and hands its JSON to MessengerTask, with results and
 * dismiss requests going to the ShareAssetListener.
 */
package com.nordenia.share.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.sendresource.entity.Resource;
import com.nordenia.networkbuilder.core.sendresource.entity.ShareAssetLinkRequest;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.MultipleEmailValidator;

import java.util.ArrayList;

public class ShareAssetHelper implements View.OnClickListener {
    /**
     * Bundle keys that bindView reads to build one new Resource; a non-empty EXTRA_ASSET_URL marks
     * that resource as a stream.
     */
    public static final String EXTRA_ASSET_NAME = "assetName";
    public static final String EXTRA_ASSET_DESC = "assetDesc";
    public static final String EXTRA_ASSET_URL = "assetUrl";
    private final Context mContext;
	private final AuthenticatorService authenticatorService;
	private final MobileLibraryManager mobileLibraryManager;
    private final ShareAssetListener mShareAssetListener;
    private final Gson gson = new Gson();
    private LinearLayout layoutShareAssets;
    private LinearLayout layoutShareInfo;
    private TextView selectedAssetsTitle;
    private TextView shareAssetsMessage;
    private RecyclerView selectedAssets;
    private PopupEditText txtEmail;
    private PopupEditText txtSubject;
    private Button btnAddMoreAssets;
    private Button btnShareAssets;
    private Button btnBack;
    private Button btnSend;
    /**
     * Shared by the send path, the stored JSON and AssetAdapter; its files list is the adapter's
     * backing data.
     */
    private ShareAssetLinkRequest shareRequest;
    /**
     * userEmail and userFullName stay null when the profile lookup throws LeapException, and are
     * then sent as null.
     */
    private String userEmail;
    private String userFullName;

    public ShareAssetHelper(Context context, AuthenticatorService authenticatorService, MobileLibraryManager mobileLibraryManager, ShareAssetListener mTaskListener) {
	    this.authenticatorService = authenticatorService;
	    this.mobileLibraryManager = mobileLibraryManager;
        this.mContext = context;
        this.mShareAssetListener = mTaskListener;
    }

    /**
     * Inflates the selected-assets layout with no parent and binds it immediately, so the returned
     * helper already has its views, listeners and restored request.
     */
    public static ShareAssetHelper shareAssetHelperAsTooltip(Context context, Bundle args, AuthenticatorService authenticatorService, MobileLibraryManager mobileLibraryManager, ShareAssetListener mTaskListener) {

        ShareAssetHelper helper = new ShareAssetHelper(context, authenticatorService, mobileLibraryManager, mTaskListener);
        helper.bindView(LayoutInflater.from(context).inflate(R.layout.stencil__fragment_selected_assets, null), args);
        return helper;
    }

    @Override
    public void onClick(View v) {
        // The request was saved in bindView, so the assets survive this dismissal and are restored
        // on the next bindView.
        if(v == btnAddMoreAssets) {
            dismiss();
        }
        else if(v == btnShareAssets) {
            // Switching panels only toggles visibility, so typed email and subject are kept when
            // going back.
            layoutShareAssets.setVisibility(View.GONE);
            layoutShareInfo.setVisibility(View.VISIBLE);
        }
        else if(v == btnBack) {
            layoutShareInfo.setVisibility(View.GONE);
            layoutShareAssets.setVisibility(View.VISIBLE);
        }
        else if(v == btnSend) {
	        // When validatePurchaseExpiration returns true, the purchase notification replaces the
	        // send entirely.
	        if (this.authenticatorService.validatePurchaseExpiration()) { //check if the purchase is active
		        BaseFragmentActivity.notifyPurchase();
	        }else {
		        PopupEditText[] views = new PopupEditText[]{txtEmail, txtSubject};
		        // A send happens only when ValidatorUtils.check returns false for both fields and
		        // at least one asset is queued; otherwise the click does nothing here.
		        if (!ValidatorUtils.check(views, true) && shareRequest.files.size() > 0) {
			        MessengerTask.execute(mContext, mShareAssetListener, getJsonRequest(), mContext.getString(R.string.MESSAGETYPE_SHARE_ASSET_REQUEST));
		        }
	        }
        }
    }

    private void dismiss() {
        mShareAssetListener.onDismiss();
    }

    public void bindView(View root, Bundle args) {
        SharedPreferences prefs = mContext.getSharedPreferences("Session", Context.MODE_PRIVATE);
        String jsonRequest = prefs.getString("shareAssetsJsonData", null);
        // A missing or empty stored value starts a fresh request with an empty list. Otherwise the
        // stored request is reused, so assets accumulate across calls until they are removed.
        if(jsonRequest != null && !jsonRequest.equals("")) {
            //Restore the saved request from the stored JSON data
            shareRequest = gson.fromJson(jsonRequest, ShareAssetLinkRequest.class);
        }
        else {
            shareRequest = new ShareAssetLinkRequest();
            shareRequest.files = new ArrayList<>();
        }
        //If a bundle is passed, add the asset object it carries to the shareRequest object
        if(args != null) {
            String newAssetFilename = args.getString(EXTRA_ASSET_NAME);
	        if(newAssetFilename!=null) {
		        // Only the trailing "lf" that downloads append is removed. The stripped name is
		        // what isANewAsset compares and what gets stored.
		        if (newAssetFilename.endsWith("lf")) {
			        newAssetFilename = newAssetFilename.substring(0, newAssetFilename.length() - 2);
		        }
		        String newAssetDesc = args.getString(EXTRA_ASSET_DESC);
		        String newAssetUrl = args.getString(EXTRA_ASSET_URL);
		        // Duplicates are matched on the stripped name: "report.pdflf" becomes "report.pdf"
		        // and is skipped when "report.pdf" is already queued, so the new description and
		        // URL are dropped.
		        if (isANewAsset(newAssetFilename)) {
			        Resource newAsset = new Resource();
			        newAsset.filename = newAssetFilename;
			        newAsset.desc = newAssetDesc;
			        newAsset.contentUrl = newAssetUrl;
			        newAsset.isStream = newAssetUrl != null && !newAssetUrl.isEmpty();
			        shareRequest.files.add(newAsset);
		        }
	        }
            // The request is persisted whenever args is non-null, even when no asset was added.
            saveJsonData(gson.toJson(shareRequest));
        }
	    Profile userProfile = null;
        try {
            userProfile = mobileLibraryManager.getProfileService().getCurrentProfile();
	        userEmail = userProfile.email.split("#")[0];
	        userFullName = userProfile.firstName +" "+userProfile.lastName;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        layoutShareAssets = (LinearLayout) root.findViewById(R.id.layout_share_assets);
        layoutShareInfo = (LinearLayout) root.findViewById(R.id.layout_share_info);
        selectedAssetsTitle = (TextView) root.findViewById(R.id.stencil_selected_assets_title);
        shareAssetsMessage = (TextView) root.findViewById(R.id.stencil_share_assets_message);
        selectedAssets = (RecyclerView) root.findViewById(R.id.stencil_selected_assets);
        txtEmail = (PopupEditText) root.findViewById(R.id.stencil_share_email);
        txtSubject = (PopupEditText) root.findViewById(R.id.stencil_share_subject);
        btnAddMoreAssets = (Button) root.findViewById(R.id.stencil_add_more_button);
        btnShareAssets = (Button) root.findViewById(R.id.stencil_share_assets_button);
        btnBack = (Button) root.findViewById(R.id.stencil_back_button);
        btnSend = (Button) root.findViewById(R.id.stencil_send_button);
        btnAddMoreAssets.setOnClickListener(this);
        btnShareAssets.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        txtEmail.setValidator(new MultipleEmailValidator(mContext.getResources(), R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
        // The share button is only enabled here, never disabled, so with zero assets it keeps its
        // layout-defined state.
        if(shareRequest.files.size() > 0) {
            btnShareAssets.setEnabled(true);
        }
        // Exactly one asset shows the singular title plus the message; any other count, including
        // 0, uses the counted title, e.g. 3 formats "3".
        if(shareRequest.files.size() == 1) {
            selectedAssetsTitle.setText(mContext.getString(R.string.stencil_share_assets_selected_assets_title_singular));
            shareAssetsMessage.setVisibility(View.VISIBLE);
        }
        else {
            selectedAssetsTitle.setText(mContext.getString(R.string.stencil_share_assets_selected_assets_title,String.valueOf(shareRequest.files.size())));
            shareAssetsMessage.setVisibility(View.GONE);
        }
        // The adapter reads shareRequest.files directly, so list changes show after
        // notifyDataSetChanged.
        selectedAssets.setAdapter(new AssetAdapter(mContext));
    }

    /**
     * Sender fields come from bindView's profile lookup. The recipients and subject are read from
     * the inputs at send time.
     */
    private String getJsonRequest() {
        if (shareRequest == null)
            shareRequest = new ShareAssetLinkRequest();

        shareRequest.fromName = userFullName;
        shareRequest.from = userEmail;
        String destination = txtEmail.getText().toString().trim().replaceAll("\\s","");
        shareRequest.toMail = destination.replace(",","|"); //the emails are sent separated by |
        shareRequest.subject = txtSubject.getText().toString();
        shareRequest.SendPushNotification = false;
        return gson.toJson(shareRequest);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * later bindView in the same process reads the new value.
     */
    public void saveJsonData(String jsonData) {
        SharedPreferences prefs = mContext.getSharedPreferences("Session", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("shareAssetsJsonData", jsonData);
        prefEditor.apply();
    }

    /**
     * Linear scan comparing filename with equals; returns true for an empty list.
     */
    private boolean isANewAsset(String assetFilename) {
        boolean isANewAsset = true;
        for(Resource asset : shareRequest.files) {
            if(asset.filename.equals(assetFilename)) {
                isANewAsset = false;
                break;
            }
        }
        return isANewAsset;
    }

    /**
     * Callback contract: task results via TaskListener plus onDismiss when the sheet should close.
     */
    interface ShareAssetListener extends TaskListener {
        void onDismiss();
    }

    private class AssetHolder extends RecyclerView.ViewHolder {
        private TextView assetName;
        private ImageView removeAsset;

        public AssetHolder(View view) {
            super(view);
            assetName = (TextView) view.findViewById(R.id.stencil_asset_name);
            removeAsset = (ImageView) view.findViewById(R.id.stencil_remove_asset);
        }
    }

    private class AssetAdapter extends RecyclerView.Adapter<AssetHolder> {

        private final LayoutInflater mLayoutInflater;

        AssetAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public AssetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AssetHolder(mLayoutInflater.inflate(R.layout.stencil_item_selected_asset, parent, false));
        }

        @Override
        public void onBindViewHolder(AssetHolder holder, final int position) {

            final Resource asset = getContactPhone(position);

            holder.assetName.setText(asset.desc);

            holder.removeAsset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the entry at the position this row was bound with, then redraws the
                    // whole list.
                    shareRequest.files.remove(position);
                    AssetAdapter.this.notifyDataSetChanged();
                    // The counted title is set first and replaced below by the singular title when
                    // exactly one asset remains.
                    selectedAssetsTitle.setText(mContext.getString(R.string.stencil_share_assets_selected_assets_title,String.valueOf(shareRequest.files.size())));
                    // With nothing left, share is disabled, the empty list is persisted so it is
                    // not restored later, and the listener is asked to dismiss.
                    if(shareRequest.files.size() == 0) {
                        btnShareAssets.setEnabled(false);
                        saveJsonData(gson.toJson(shareRequest));
                        dismiss();
                    }
                    else if(shareRequest.files.size() == 1) {
                        selectedAssetsTitle.setText(mContext.getString(R.string.stencil_share_assets_selected_assets_title_singular));
                        shareAssetsMessage.setVisibility(View.VISIBLE);
                        saveJsonData(gson.toJson(shareRequest));
                    }
                    else {
                        shareAssetsMessage.setVisibility(View.GONE);
                        saveJsonData(gson.toJson(shareRequest));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return shareRequest.files.size();
        }

        /**
         * Returns the queued Resource at the adapter position.
         */
        private Resource getContactPhone(int position) {
            return shareRequest.files.get(position);
        }
    }
}
