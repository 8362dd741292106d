/*
 * Builds a bare frame container in code and adds one recovery fragment to it, chosen by the
 * LOGIN_BACK_OFFICE boolean resource.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.FrameLayout;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

/**
 * Hosts the PIN recovery: by back-office id and password when the app logs in through the back
 * office, otherwise by e-mail.
 */
public class ForgotPinActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The container needs this id before the transaction below, which adds the fragment by
        // container id.
        container.setId(R.id.stencil__forgotpin_container);
        setContentView(container);
        // Only on first creation: after recreation the fragment manager restores the fragment
        // already added, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            boolean backOffice = getResources().getBoolean(R.bool.LOGIN_BACK_OFFICE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.stencil__forgotpin_container, backOffice ? new ForgotPinL2Fragment() : new ForgotPinL1Fragment())
                    .commit();
        }
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return null;
    }
}
