/*
 * Decides at launch whether campaign selection is still needed. On create it reads the private
 * "Session" preferences; when a campaign is already registered it opens FirstTimeActivity and
 * finishes, so back does not return here. Otherwise it shows CampaingInitialFragment in the main
 * layout.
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

public class CampaingActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stencil__activity_main);

        if(existCampaignData()){
            Intent firstTimeIntent = new Intent(this, FirstTimeActivity.class);
            startActivity(firstTimeIntent);
            finish();
        }else{
            Fragment fragment = new CampaingInitialFragment();
            replaceFragment(fragment);
        }

    }

    /**
     * True only when the isCampaignRegistered flag is true and an attributionId string is stored.
     * Missing keys read as false and null, so a fresh install returns false and the fragment is
     * shown.
     */
    public boolean existCampaignData(){
        boolean exist = true;
        boolean isCampaignRegistered;
        boolean isAttributionRegistered;

        SharedPreferences existSession = getSharedPreferences("Session", Context.MODE_PRIVATE);

        isCampaignRegistered = existSession.getBoolean("isCampaignRegistered",false);
        isAttributionRegistered =  (existSession.getString("attributionId",null)!=null)? true:false;

        if(!isCampaignRegistered || !isAttributionRegistered){
            exist=false;
        }

        return exist;
    }
}
