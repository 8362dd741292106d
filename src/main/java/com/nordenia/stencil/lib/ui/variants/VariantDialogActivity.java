/*
 * Hosts a step-by-step variant picker. VariantsHelper drives the steps and calls back here to
 * change the title or to deliver the chosen value. Back pops one step while more than one fragment
 * is on the back stack, otherwise it cancels. A chosen value finishes with RESULT_FIRST_USER and
 * the value's itemCatalog under EXTRA_VARIANTS.
 */
package com.nordenia.stencil.lib.ui.variants;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeValue;

public class VariantDialogActivity extends BaseFragmentActivity implements VariantsHelper.OnInteractionListener{

	public static final String EXTRA_VARIANTS = "variants";
	public static final String EXTRA_PRODUCT_ITEM_CATALOG = "item_catalog";
	public static final String EXTRA_MAX_STEPS = "max_steps";
	public static final String EXTRA_MEMBER_TYPE = "member_type";

	public static final int REQUEST_VARIANTS = 0xfe29;

	public VariantsHelper mVariantsHelper;

	private TextView title;
	private Toolbar toolbar;

	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shopfactor__activity_nsxp_variant);

		title   = (TextView) findViewById(R.id.toolbar_title);
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v){
				onBackPressed();
			}
		});

		if (savedInstanceState==null){
			Bundle extras = getIntent().getExtras();
            // The helper gets the launching extras and this activity as its interaction listener.
            mVariantsHelper = new VariantsHelper(this, extras, this);
		}

		ValidatorUtils.getAllPopupEditTextFromView(getWindow().getDecorView());
	}

	@Override
	public void onBackPressed (){
		// More than one entry means a step beyond the first is showing. The fragment is popped
		// first, then the helper steps back, and only then is the icon refreshed, so it reads the
		// helper's new step.
		if (getSupportFragmentManager().getBackStackEntryCount()>1){
			super.onBackPressed();
			mVariantsHelper.onBackPressed();
			resetToolbarIcon();
		}else{
			// At the first step, back cancels the whole picker.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
    public void onResult(VariantAttributeValue item) {

        Intent resultData = new Intent();
        resultData.putExtra(EXTRA_VARIANTS, item.itemCatalog);
        // RESULT_FIRST_USER tells the caller a value was picked, unlike the RESULT_CANCELED sent
        // on back.
        setResult(RESULT_FIRST_USER, resultData);
        finish();
    }

	@Override
	public void onTitleChanged (String titles){
		title.setText(titles);
	}

	public void resetToolbarIcon (){
		// Step 1 shows the close icon, any later step shows the back arrow. For example, going
		// back from step 2 to step 1 switches the arrow to close.
		toolbar.setNavigationIcon(mVariantsHelper.currentStep==1 ? R.drawable.catalog_list_close_big : R.drawable.ic_back);
		toolbar.invalidate();
	}
}
