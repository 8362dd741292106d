/*
 * Sets up the checkout screen on first creation only. It hands the cart JSON from the launching
 * intent to a NavegationManager and shows that manager's first fragment under the tag "CheckOut",
 * which InfoFragment later looks up.
 */
package com.nordenia.shopfactor.checkout;

import android.os.Bundle;

import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class CheckoutActivity extends BaseFragmentActivity {

	public static final String EXTRA_CART_JSON = "CART_EXTRAS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopfactor__activity_checkout);
		// A recreated activity gets its fragments restored by the fragment manager, so the replace
		// runs only on first creation and is not repeated.
		if (savedInstanceState == null) {

			NavegationManager navigationManager = new NavegationManager(this,
					R.array.shopfactor_checkout_fragments,
					R.array.shopfactor_checkout_fragments_titles);

			// The launching intent must carry extras; the cart JSON under EXTRA_CART_JSON is
			// handed to the manager.
			navigationManager
					.setJsonData(CheckoutActivity.this, getIntent().getExtras()
							.getString(EXTRA_CART_JSON));

			getSupportFragmentManager()
					.beginTransaction()
					.replace(
							R.id.content_frame,
							navigationManager.next(null, new Bundle()),
							"CheckOut").commit();

		}

	}
}
