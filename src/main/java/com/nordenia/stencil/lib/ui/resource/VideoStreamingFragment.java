/*
 * Plays one asset in a VideoView and wires the ResourcesActionBar to it for favorite toggling,
 * sharing, a presentation editor and closing the screen. onViewCreated reads the Asset and the
 * hide-options flag from the arguments and, for streams, picks a local copy or the remote URL. It
 * shows a buffering dialog that the prepared or error listener dismisses. The action bar shows and
 * hides together with the media controller, and adjustLayout places it relative to the video
 * according to orientation.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.ContentValues;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.sendresource.entity.Resource;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.share.ui.SelectedAssetsDialogFragment;
import com.nordenia.share.ui.SelectedAssetsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.presentations.PresentationService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.presentations.PresentationEditor;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.io.File;

public class VideoStreamingFragment extends BaseFragment
		implements TaskListener, ResourcesActionBar.OnActionBarResourceListener {

	private Asset mAsset;
	private StencilContentUri mStencilContentUri;
	private DialogFragment progress;
	private String assetName;
	private String assetFilename;
	private String assetUrl;
	private boolean hideActionBarOptions;
	
	private View videoLayout;
	private ResourcesActionBar resourcesActionBar;
	VideoView videoView;
	
	@Inject
	private PresentationService mPresentationService;

	/** Rebuilds the resource trees, so the favorites list takes the change **/
	@Inject
	private ResourcesService resourcesService;
	private PresentationEditor mPresentationEditor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stencil__view_video_streaming,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The screen's own action bar is hidden; the custom ResourcesActionBar takes its place.
		ActionBarCustomizationUtil.hideActionBar(getActivity());
		resourcesActionBar = (ResourcesActionBar) view
				.findViewById(R.id.resource_actionbar);
		resourcesActionBar.setOnActionBarResourceListener(this);
		videoLayout = view.findViewById(R.id.stencil__streaming_rl);
		videoView = (VideoView) view
				.findViewById(R.id.stencil__streaming_videoView);
		// Shown before setup. It is dismissed by the prepared or error listener. If setup throws
		// before setVideoURI, it is dismissed and the screen closes.
		progress = MyProgressDialogFragment.newInstance("Buffering...");
		progress.setCancelable(true);
		showDialogOnTop(progress);
		try {

			mStencilContentUri = new StencilContentUri(getActivity());
			mAsset = getArguments().getParcelable(Asset.class.getSimpleName());
			hideActionBarOptions = getArguments().getBoolean(VideoStreamingActivity.ARG_HIDE_ACTIONBAR_OPTIONS);
			
			// Strips every "Name:" occurrence from custom1 for use as the share description; a
			// null custom1 or missing asset throws into the catch below and closes the screen.
			assetName = mAsset.custom1.replaceAll("Name:", "").trim();
			assetFilename = mAsset.assetname;
			Resource resource = new Resource(mAsset);
						
			assetUrl = resource.contentUrl;
			
			resourcesActionBar.setCondifentialResource(mAsset.isConfidencial);
			resourcesActionBar.setFavorite(mAsset.isFavorite);
			
			String videoFilePath = mAsset.contentPath;
			if(mAsset.isStream){				
				String videoUrl = mAsset.contentUrl;
				
				// Prefer a locally cached copy of the stream if one exists
				String newFilePath = videoFilePath.substring(0, videoFilePath.lastIndexOf("."));
				String extension = videoUrl.substring(videoUrl.lastIndexOf("."));
				newFilePath += extension + "lf";
				
				File file = new File(newFilePath);
				if(file.exists()){
					videoFilePath = newFilePath;
				}else{
					videoFilePath = videoUrl;
				}
			}
			
			Uri vid = Uri
					.parse(videoFilePath);

			// The action bar follows the controller, appearing when it shows and turning invisible
			// when it hides.
			MediaController mc = new MediaController(getActivity()){
				@Override
				public void hide() {
					super.hide();						
					resourcesActionBar.setVisibility(View.INVISIBLE);						
				}
				@Override
				public void show(int timeout) {
					super.show(timeout);
					resourcesActionBar.setVisibility(View.VISIBLE);
				}
			};
			mc.setAnchorView(videoView);
			videoView.setMediaController(mc);
			videoView.setVideoURI(vid);

		} catch (Exception e) {
			Log.e("Error", String.valueOf(e.getMessage()));
			e.printStackTrace();
			dismissDialogOnTop(progress);
			onActionClose();
			return;
		}

		// Only reached when setup succeeded, so mAsset and progress are set for the listeners
		// below.
		videoView.requestFocus();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// Close the progress bar and play the video
			public void onPrepared(MediaPlayer mp) {
				dismissDialogOnTop(progress);
				videoView.start();
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				dismissDialogOnTop(progress);
				// Returning false lets the VideoView's default error handling run after the dialog
				// is dismissed.
				return false;
			}
		});
		
		// Built before setOptionsVisibility, which then hides the options when the intent asked
		// for it.
		mPresentationEditor = new PresentationEditor(mPresentationService, resourcesActionBar, mAsset, this);
		resourcesActionBar.setOptionsVisibility(hideActionBarOptions);
		adjustLayout();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustLayout();
	}
	
	private void adjustLayout() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
		// In landscape the BELOW rule is cleared with 0, so the video is no longer placed under
		// the bar; in portrait it sits below the bar.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){	
			params.addRule(RelativeLayout.BELOW, 0);
		}else{
			params.addRule(RelativeLayout.BELOW, R.id.resource_actionbar);
		}
	}

	@Override
	public void onActionFavorite() {
		// Flips the flag in memory, stores it as 1 or 0 in the asset row matching feed id and
		// asset id, has the resource trees rebuilt, then updates the icon.
		mAsset.isFavorite = !mAsset.isFavorite;

		ContentValues valuesUpdate = new ContentValues();
		valuesUpdate.put("favorite", mAsset.isFavorite ? 1 : 0);
		String selectUpdate = "feedid=? AND assetid=?";
		String[] selectArgsUpdate = { mAsset.feedId, mAsset.assetId };

		getActivity().getContentResolver().update(
				mStencilContentUri.getAssetUri(), valuesUpdate, selectUpdate,
				selectArgsUpdate);
		resourcesService.notifyChangeData();

		resourcesActionBar.setFavorite(mAsset.isFavorite);
	}

	@Override
	public void onSharingCard() {
		// Playback pauses before the share screen opens. Note the keys: assetName gets the
		// filename and assetDesc gets the cleaned display name.
		if(videoView.isPlaying())			
			videoView.pause();
		Bundle args = new Bundle();
		args.putString("assetName", assetFilename);
		args.putString("assetDesc", assetName);
		args.putString("assetUrl", assetUrl);

		// Tablets show the share screen as a dialog over the video; phones replace this fragment
		// with it.
		if (isTablet()) {
			SelectedAssetsDialogFragment selectedAssetsFragment = new SelectedAssetsDialogFragment();
			selectedAssetsFragment.setArguments(args);
			showDialogOnTop(selectedAssetsFragment);
		} else {
			SelectedAssetsFragment selectedAssetsFragment = new SelectedAssetsFragment();
			selectedAssetsFragment.setArguments(args);
			replaceCurrentFragment(selectedAssetsFragment);
		}

	}
	
	@Override
	public void onActionClose() {
		// Also called from the setup catch block, so a setup failure ends the whole activity.
		getActivity().finish();
	}

	@Override
	public void onPresentation() {
		// Pauses before toggling the editor so the video does not keep playing behind it.
		if(videoView.isPlaying())			
			videoView.pause();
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
	
	/**
	 * Task responses and errors are ignored; only the dialog callbacks are acted on.
	 */
	@Override
	public void onResponse(String messageType, String response) {
	}

	@Override
	public void onError(String messageType, Exception ex) {
	}
}
