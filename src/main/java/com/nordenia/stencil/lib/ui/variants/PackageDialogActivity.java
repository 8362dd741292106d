/*
 * Shows one package in a dialog-like activity: the toolbar title and the PackageFragment both come
 * from the launching intent's extras, and the toolbar's navigation button closes the screen.
 */
package com.nordenia.stencil.lib.ui.variants;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class PackageDialogActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shopfactor__activity_nsxp_package);

		TextView title = (TextView) findViewById(R.id.toolbar_title);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v){
				onBackPressed();
			}
		});

		// On recreation the restored fragment is kept, so nothing is replaced. With no extras,
		// neither a title nor a fragment is set.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();

			if (extras != null){
				title.setText(extras.getString("title"));
				PackageFragment packageFragment = PackageFragment.newInstance(extras);
				replaceFragment(packageFragment);
			}
		}

		toolbar.setNavigationIcon(R.drawable.catalog_list_close_big);
		toolbar.invalidate();
		ValidatorUtils.getAllPopupEditTextFromView(getWindow().getDecorView());
	}

	/**
	 * Back, from the toolbar or the device, finishes at once instead of popping any fragment.
	 */
	@Override
	public void onBackPressed (){
		finish();
	}
}
