/*
 * A host screen that only places a VideoStreamingFragment, handing it the intent extras unchanged,
 * and runs the logout task on a positive answer in its confirmation dialogs. createIntent stores
 * the asset under the Asset simple class name and the hide-options flag under
 * ARG_HIDE_ACTIONBAR_OPTIONS, the two keys the fragment reads back. Start and stop are reported to
 * the mobileLibraryManager from the base activity.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.util.LogoutGenericTask;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

public class VideoStreamingActivity extends BaseFragmentActivity
		implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

	@Inject
	private SettingsManager sm;

	/**
	 * Package-private so the fragment reads its argument with the same key.
	 */
	static final String ARG_HIDE_ACTIONBAR_OPTIONS = "hideActionBarOptions";

	public static Intent createIntent(Context context, Asset asset) {
		// Defaults to showing the action bar options.
		return createIntent(context, asset, false);
	}
	
	public static Intent createIntent(Context context, Asset asset, boolean hideActionBarOptions) {
		Intent intent = new Intent(context, VideoStreamingActivity.class);
		intent.putExtra(Asset.class.getSimpleName(), asset);
		intent.putExtra(ARG_HIDE_ACTIONBAR_OPTIONS, hideActionBarOptions);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_streaming);

		VideoStreamingFragment videoStreamingFragment = new VideoStreamingFragment();
		// The fragment gets the same extras bundle, so the asset and flag reach it without copying
		// keys one by one.
		videoStreamingFragment.setArguments(getIntent().getExtras());
		replaceFragment(videoStreamingFragment, "VideoStreamingFragment");
	}

	@Override
	public void onPositiveClick(int callBackCode) {
		// 100 is the sign-out confirmation dialog
		if (callBackCode == 100) {
			// Any other callback code, and every negative or help click, does nothing.
			DialogFragment progress = MyProgressDialogFragment.newInstance("");
			new LogoutGenericTask(this, progress, mobileLibraryManager, sm)
					.execute();
		}
	}

	@Override
	public void onNegativeClick(int callBackCode) {
	}

	@Override
	public void onHelpClick(int callBackCode) {

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}
}
