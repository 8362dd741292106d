/*
 * Opens one image asset full screen inside a fragment. createIntent puts the Asset and a flag into
 * the intent extras, and onCreate hands those same extras unchanged to a new ImageViewFragment as
 * its arguments, so the fragment reads back the keys set here. The activity also listens to alert
 * dialogs, and only a positive click with tag 100 does anything.
 */
package com.nordenia.stencil.lib.ui.resource;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.util.LogoutGenericTask;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

public class ImageViewActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

	/** Preference Manager */
	@Inject
	private SettingsManager sm;	

	public static Intent createIntent(Context context, Asset asset, boolean hideActionBarOptions) {
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(Asset.class.getSimpleName(), asset);
		// The fragment reads this key with getBoolean, so if the extra is absent the value is
		// false.
		intent.putExtra("hideActionBarOptions", hideActionBarOptions);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);

		// create the fragment with the intent extras (Asset object and options)
		Fragment fragment = new ImageViewFragment();
		// Passing the whole extras bundle keeps the Asset under its class simple name, which is
		// the key the fragment looks up.
		fragment.setArguments(getIntent().getExtras());

		// finally change the fragment
		replaceFragment(fragment, "ImageViewFragment");
	}


	@Override
	public void onPositiveClick(int tag) {
		if (tag == 100) {
			DialogFragment progress = MyProgressDialogFragment.newInstance("");
			// Starts the logout task behind a progress dialog with an empty message, passing it
			// the injected settings manager.
			new LogoutGenericTask(this, progress, mobileLibraryManager, sm).execute();
		}
	}

	@Override
	public void onNegativeClick(int tag) {

	}

	@Override
	public void onHelpClick(int tag) {

	}
}
