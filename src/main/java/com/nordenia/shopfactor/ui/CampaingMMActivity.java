/*
 * Launch check for campaign selection backed by CampaingMMFragment. When the Session preferences
 * show a registered campaign, it forwards to FirstTimeActivity and finishes; otherwise it shows
 * the fragment in the main layout.
 */
package com.nordenia.shopfactor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nordenia.level.app.ui.FirstTimeActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class CampaingMMActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stencil__activity_main);

        if(existCampaignData()){
            Intent firstTimeIntent = new Intent(this, FirstTimeActivity.class);
            startActivity(firstTimeIntent);
            finish();
        }else{
            Fragment fragment = new CampaingMMFragment();
            replaceFragment(fragment);
        }

    }

    /**
     * Reads only the isCampaignRegistered flag from the private Session preferences, with no
     * attributionId check. A missing key reads as false, so the fragment is shown.
     */
    public boolean existCampaignData(){
        boolean isCampaignRegistered;

        SharedPreferences existSession = getSharedPreferences("Session", Context.MODE_PRIVATE);

        isCampaignRegistered = existSession.getBoolean("isCampaignRegistered", false);

        return isCampaignRegistered;
    }

}
