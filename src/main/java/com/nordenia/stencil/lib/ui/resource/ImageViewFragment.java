/*
 * Shows one image asset from device storage under a resource action bar with favorite, share,
 * presentation and close actions. Its arguments are the extras built by
 * ImageViewActivity.createIntent. onViewCreated reads the Asset and the flag, decodes the file and
 * makes this fragment the action bar listener. The action callbacks then work on the mAsset,
 * assetName and assetFilename fields, so they rely on onViewCreated having run first.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.share.ui.SelectedAssetsDialogFragment;
import com.nordenia.share.ui.SelectedAssetsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.presentations.PresentationService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.presentations.PresentationEditor;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.io.File;

public class ImageViewFragment extends BaseFragment implements TaskListener, ResourcesActionBar.OnActionBarResourceListener {

	private StencilContentUri mStencilContentUri;

	/** Presentations service **/
	@Inject
	private PresentationService mPresentationService;

	/** Rebuilds the resource trees, so the favorites list takes the change **/
	@Inject
	private ResourcesService resourcesService;
	
	/** Resources ActionBar **/
	private ResourcesActionBar resourcesActionBar;

	/** Asset object resolved from the arguments **/
	private Asset mAsset;

	/**
	 * Both are set in onViewCreated: assetName holds custom1 with its label removed, assetFilename
	 * holds the raw asset name, and both go into the share arguments.
	 */
	private String assetName;
	private String assetFilename;

	/** Presentation Editor for creating new Presentation in Presentation service **/
	private PresentationEditor mPresentationEditor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.stencil__view_image, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// hide the action bar
		ActionBarCustomizationUtil.hideActionBar(getActivity());

		// resource action bar 
		resourcesActionBar = (ResourcesActionBar) view.findViewById(R.id.resource_actionbar);
		// With this fragment as listener, favorite, share, presentation and close taps reach the
		// on-action methods below.
		resourcesActionBar.setOnActionBarResourceListener(this);

		// initialize the StencilContentUri
		mStencilContentUri = new StencilContentUri(getActivity());

		// Retrieve asset object from the arguments
		mAsset = (Asset) getArguments().getParcelable(Asset.class.getSimpleName());

		// set the status of the confidential 
		resourcesActionBar.setCondifentialResource(mAsset.isConfidencial);

		// set initial status of the favorite
		resourcesActionBar.setFavorite(mAsset.isFavorite);

		ImageView imageView = (ImageView)view.findViewById(R.id.stencil_view_image);

		// Removes every occurrence of Name: and trims spaces, so Name: Price list becomes Price
		// list. custom1 must be non-null here.
		assetName = mAsset.custom1.replaceAll("Name:","").trim();
		assetFilename = mAsset.assetname;

		File imageFile = new File(mAsset.contentPath);		
		// If the file is absent the image view stays empty, and decodeFile returns null for an
		// unreadable file, which leaves it blank too.
		if(imageFile.exists()){

			Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());			
			imageView.setImageBitmap(myBitmap);
		}
		
		// Built after the action bar and asset are set because the editor receives both, and
		// onPresentation later toggles it.
		mPresentationEditor = new PresentationEditor(mPresentationService, resourcesActionBar, mAsset, this);
		
		boolean hideActionBarOptions = getArguments().getBoolean("hideActionBarOptions");
		// The flag is forwarded exactly as it was read.
		resourcesActionBar.setOptionsVisibility(hideActionBarOptions);
	}

	@Override
	public void onActionFavorite() {

		// The flag flips first so the row update, the trees and the button all use the new value.
		// For example, true becomes false and favorite is written as 0 for the row whose feedid
		// and assetid match.
		mAsset.isFavorite = (mAsset.isFavorite) ? false : true;

		ContentValues valuesUpdate = new ContentValues();
		valuesUpdate.put("favorite", mAsset.isFavorite ? 1 : 0);
		String selectUpdate = "feedid=? AND assetid=?";
		String[] selectArgsUpdate = new String[] { mAsset.feedId, mAsset.assetId };
		getActivity().getContentResolver().update(mStencilContentUri.getAssetUri(), valuesUpdate, selectUpdate, selectArgsUpdate);
		// This call makes the resources service rebuild its trees, so the favorites list shows the
		// new state.
		resourcesService.notifyChangeData();
		resourcesActionBar.setFavorite(mAsset.isFavorite);
	}

	@Override
	public void onSharingCard() {
		Bundle args = new Bundle();
		// The keys cross over: assetName carries the file name and assetDesc carries the cleaned
		// display name.
		args.putString("assetName", assetFilename);
		args.putString("assetDesc", assetName);
		// On tablets the share screen opens as a dialog over this one, and on phones it replaces
		// this fragment.
		if(isTablet()){
			SelectedAssetsDialogFragment fragment = new SelectedAssetsDialogFragment();
			fragment.setArguments(args);
			showDialogOnTop(fragment);				
		}
		else{
			SelectedAssetsFragment fragment = new SelectedAssetsFragment();	
			fragment.setArguments(args);
			replaceCurrentFragment(fragment);
		}
	}

	@Override
	public void onActionClose() {		
		// Closing ends the whole host activity, not only this fragment.
		getActivity().finish();
	}

	@Override
	public void onResponse(String messageType, String msg) {
		// handle the callback when task is completed
	}

	@Override
	public void onError(String messageType, Exception e) {
		// handle the callback when task results in an error
	}

	@Override
	public void onPresentation() {
		mPresentationEditor.toggleVisibility();
	}

	@Override
	public void onDialogShow(DialogFragment dialogFragment) {
		showDialogOnTop(dialogFragment);
	}

	@Override
	public void onDialogDismis(DialogFragment dialogFragment) {
		dismissDialogOnTop(dialogFragment);
	}

}
