/*
 * Shows one PDF asset in an activity that uses the same resource action bar as the image screen,
 * handling favorite, share, presentation and close itself rather than through a fragment. onCreate
 * reads the Asset from the extras that createIntent stored, loads the file into a PDFView and
 * makes this activity the action bar listener. The action callbacks then use the shared mAsset and
 * name fields. There is no options flag here, so setOptionsVisibility is never called.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.inject.Inject;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.share.ui.SelectedAssetsDialogFragment;
import com.nordenia.share.ui.SelectedAssetsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.presentations.PresentationService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.presentations.PresentationEditor;

import java.io.File;

public class PDFViewActivity extends BaseFragmentActivity implements TaskListener, ResourcesActionBar.OnActionBarResourceListener {

	private StencilContentUri mStencilContentUri;

	/** Resources ActionBar **/
	private ResourcesActionBar resourcesActionBar;

	/** Asset object resolved from the intent **/
	private Asset mAsset;

	/** Presentation Editor for creating new Presentation in Presentation service **/
	private PresentationEditor mPresentationEditor;
	
	/** Presentations service **/
	@Inject
	private PresentationService mPresentationService;

	/** Rebuilds the resource trees, so the favorites list takes the change **/
	@Inject
	private ResourcesService resourcesService;
	
	/** Asset name and filename to send for sharing **/
	private String assetName;
	private String assetFilename;

	public static Intent createIntent(Context context, Asset asset) {
		Intent intent = new Intent(context, PDFViewActivity.class);
		intent.putExtra(Asset.class.getSimpleName(), asset);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.activity_pdf_view);

		resourcesActionBar = (ResourcesActionBar) findViewById(R.id.resource_actionbar);
		resourcesActionBar.setOnActionBarResourceListener(this);

		PDFView pdfView = (PDFView)findViewById(R.id.pdfView);

		// initialize the StencilContentUri
		mStencilContentUri = new StencilContentUri(this);

		// Retrieve asset object from the intent
		mAsset = (Asset) getIntent().getExtras().getParcelable(Asset.class.getSimpleName());

		// Uses the same cleaning as the image screen: every Name: is removed and spaces are
		// trimmed, so Name: Catalog becomes Catalog.
		assetName = mAsset.custom1.replaceAll("Name:","").trim();
		assetFilename = mAsset.assetname;

		String url = mAsset.contentPath;
		File file = new File(url);

		// Pages scroll vertically starting at page 0, with double-tap zoom and 10 dp between
		// pages.
		pdfView.fromFile(file)
		.enableSwipe(true) // allows to block changing pages using swipe
		.swipeHorizontal(false)
		.enableDoubletap(true)
		.defaultPage(0)		
		.spacing(10) // in dp                                                                       
		.load();

		// set the status of the confidential 
		resourcesActionBar.setCondifentialResource(mAsset.isConfidencial);		

		// set initial status of the favorite
		resourcesActionBar.setFavorite(mAsset.isFavorite);
		
		// Created last, once the asset and action bar are ready. onPresentation toggles it.
		mPresentationEditor = new PresentationEditor(mPresentationService, resourcesActionBar, mAsset, this);

	}

	@Override
	public void onActionFavorite() {

		// Flips the flag, then writes 1 or 0 to the favorite column of the row matching feedid and
		// assetid. It then refreshes the resource trees so the favorites list changes, and updates
		// the button.
		mAsset.isFavorite = (mAsset.isFavorite) ? false : true;

		ContentValues valuesUpdate = new ContentValues();
		valuesUpdate.put("favorite", mAsset.isFavorite ? 1 : 0);
		String selectUpdate = "feedid=? AND assetid=?";
		String[] selectArgsUpdate = new String[] { mAsset.feedId, mAsset.assetId };
		getContentResolver().update(mStencilContentUri.getAssetUri(), valuesUpdate, selectUpdate, selectArgsUpdate);
		resourcesService.notifyChangeData();
		resourcesActionBar.setFavorite(mAsset.isFavorite);
	}

	@Override
	public void onSharingCard() {

		Bundle args = new Bundle();
		// As on the image screen, assetName holds the file name and assetDesc holds the cleaned
		// display name.
		args.putString("assetName", assetFilename);
		args.putString("assetDesc", assetName);
		if(isTablet()){
			SelectedAssetsDialogFragment fragment = new SelectedAssetsDialogFragment();
			fragment.setArguments(args);
			showDialogOnTop(fragment);				
		}
		else{
			SelectedAssetsFragment fragment = new SelectedAssetsFragment();	
			fragment.setArguments(args);
			// On phones the share screen is added as a fragment over this activity's content, and
			// on tablets it opens as a dialog.
			addFragment2(fragment);
		}
	}

	@Override
	public void onActionClose() {

		finish();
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
		// Dialog requests are shown and dismissed through the base activity's on-top helpers.
		showDialogOnTop(dialogFragment);		
	}	
	
	@Override
	public void onDialogDismis(DialogFragment dialogFragment) {
		dismissDialogOnTop(dialogFragment);
	}
}
