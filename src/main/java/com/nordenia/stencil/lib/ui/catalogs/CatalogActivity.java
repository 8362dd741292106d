/*
 * Shows one catalog inside R.id.content_frame and picks the fragment from the orientation and the
 * bookdynamic extra. Portrait with that extra gives DynamicCatalogFragment with the action bar
 * shown; every other case gives a fresh CatalogFragment with the action bar hidden. onCreate only
 * builds fragments, and the first one is committed when onResume calls onConfigurationChanged;
 * later rotations go through the same method. The activity also opens an unlock screen in lockApp,
 * reports start and stop to mobileLibraryManager, and runs a logout task from dialog id 100.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.util.LogoutGenericTask;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class CatalogActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

    private FragmentManager fm;
    private CatalogFragment mCatalogFragment;
    private DynamicCatalogFragment mDynamicCatalogFragment;
    private boolean isBookdynamic;
    private boolean isBookproduct;
    /**
     * Set by onPause and cleared by onResume. While it is true, onConfigurationChanged commits
     * nothing, because a fragment commit after the activity state is saved throws.
     */
    private boolean isPaused = false;

    @Inject private SettingsManager sm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stencil__activity_fragment_container);
        this.isBookdynamic = getIntent().getBooleanExtra(CatalogFragment.EXTRA_BOOKDYNAMIC, false);
        this.isBookproduct = getIntent().getBooleanExtra(CatalogFragment.EXTRA_BOOKPRODUCT, false);
        this.fm = getSupportFragmentManager();

        // Both fragments get the launching intent's extras as arguments; they are built here on a
        // fresh start.
        if (savedInstanceState == null) {
            mCatalogFragment = new CatalogFragment();
            mCatalogFragment.setArguments(getIntent().getExtras());

            mDynamicCatalogFragment = new DynamicCatalogFragment();
            mDynamicCatalogFragment.setArguments(getIntent().getExtras());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(!isPaused) {
            if(isBookdynamic && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ActionBarCustomizationUtil.showActionBar(this);
                // This is null after a restart from saved state, because onCreate builds fragments
                // only when savedInstanceState is null. It is created here on demand and then
                // reused.
                if (mDynamicCatalogFragment == null) {
                    mDynamicCatalogFragment = new DynamicCatalogFragment();
                    mDynamicCatalogFragment.setArguments(getIntent().getExtras());
                }
                fm.beginTransaction().replace(R.id.content_frame, mDynamicCatalogFragment).commit();
            } else {
                ActionBarCustomizationUtil.hideActionBar(this);
                // Unlike the dynamic fragment, this one is rebuilt on every call, so each resume
                // or rotation in this branch shows a new CatalogFragment; with bookdynamic false,
                // this branch runs for every orientation.
                mCatalogFragment = new CatalogFragment();
            	mCatalogFragment.setArguments(getIntent().getExtras());
                fm.beginTransaction().replace(R.id.content_frame, mCatalogFragment).commit();
            }
        }
    }

    protected void onPause() {
        super.onPause();
        this.isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isPaused = false;
        // Reapplies the layout for the current orientation; on a first start this is where a
        // fragment is first put into content_frame.
        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public void lockApp() {
        super.lockApp();
        Log.i("@@@CatalogActivity", "lockApp...");
        // A missing rememberMePin entry counts as false.
        boolean remeberMePin = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("rememberMePin", false);
        if(!remeberMePin && !isUserAnonymous()) { // Remember me is unchecked and the user is not anonymous
            // An activity declared under this metadata name takes precedence and the library's
            // UnlockActivity is the fallback; either one is started with SessionExpired set to
            // true.
            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.UnlockActivity");
            if (intent == null) {
                intent = new Intent(this, UnlockActivity.class);
            }
            intent.putExtra("SessionExpired", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported to mobileLibraryManager as a pair.
        mobileLibraryManager.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mobileLibraryManager.trackActivityStop(this);
    }

    @Override
    public void onPositiveClick(int id) {
        switch(id) {
            // Only dialog id 100 acts: it starts LogoutGenericTask with a progress dialog that has
            // an empty message, passing no string arguments. Other ids do nothing.
            case 100:
                DialogFragment fragment = MyProgressDialogFragment.newInstance("");
                LogoutGenericTask logoutDeviceTask = new LogoutGenericTask(this, fragment, mobileLibraryManager, sm);
                logoutDeviceTask.execute(new String[0]);
                break;
        }
	}

	@Override
	public void onNegativeClick(int id) {
		
	}

	@Override
	public void onHelpClick(int id) { }
}
