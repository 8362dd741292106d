/*
 * Hosts the settings screen. It fixes the orientation to sensor landscape on tablets and to
 * portrait elsewhere, then places a CreateAccountFragment flagged with "CLOSE_WHEN_FINISH" into
 * content_frame under the tag "Settings".
 */
package com.nordenia.shopfactor.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nordenia.level.app.ui.fragments.CreateAccountFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class SettingsActivity extends BaseFragmentActivity {

    public static final int CREATE_ACCOUNT = 12345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isTablet()){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.shopfactor__activity_settings);

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = new CreateAccountFragment();
            Bundle args = new Bundle();
            args.putBoolean("CLOSE_WHEN_FINISH", true);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "Settings").commit();
        }
    }
}
