/*
 * Settings screen that holds CreateAccountFragment in content_frame and closes with RESULT_OK as
 * soon as any child activity returns RESULT_OK.
 */
package com.nordenia.level.app.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nordenia.level.R;
import com.nordenia.level.app.ui.fragments.CreateAccountFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class SettingsActivity extends BaseFragmentActivity {

    public static final int CREATE_ACCOUNT = 12345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.shopfactor__activity_settings);


        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding it again would duplicate it.
        if (savedInstanceState == null) {

            Fragment eSettingfragment = new CreateAccountFragment();
            Bundle extras = getIntent().getExtras();
            // The launching intent's extras gain CLOSE_WHEN_FINISH=true and then serve as the
            // fragment's arguments.
            extras.putBoolean("CLOSE_WHEN_FINISH", true);
            eSettingfragment.setArguments(extras);


            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, eSettingfragment, "Settings")
                    .commit();
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code leaves this screen open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
