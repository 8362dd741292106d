/*
 * Declares an activity that listens for view clicks, but its click handler does nothing.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.view.View;

import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class BackofficeAuthenticationActivity extends BaseFragmentActivity implements View.OnClickListener {




    @Override
    public void onClick(View v) {

    }
}
