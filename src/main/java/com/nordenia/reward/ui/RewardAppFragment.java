/*
 * Shows the user's reward point balance with buttons to invite a friend or redeem points, and
 * sends a user whose profile has no anonymous-user extension to the settings screen to create an
 * account. The points and profile come from the injected library manager and authenticator service
 * once the view exists, and a cancelled settings result sends the host back home. Redeeming goes
 * straight to the products screen, or, when the settings manager has security on, only after the
 * PIN dialog reports a confirmation code through the listener callbacks this fragment implements.
 * The host activity must be a MainActivity, since every navigation call casts to it.
 */
package com.nordenia.reward.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.reward.ProductsFragment;
import com.nordenia.shopfactor.settings.PinDialogFragment;
import com.nordenia.shopfactor.settings.SettingsActivity;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

/**
 * Main Fragment for showing which action reward user can be chosen.
 */
public class RewardAppFragment extends BaseFragment implements View.OnClickListener, PinDialogFragment.PinDialogListener, PinDialogFragment.ForgotPinDialogListener{
	
	/**
	 * These views are looked up in onViewCreated and are null before it; onClick compares the
	 * clicked view against these exact instances.
	 */
	private Button inviteBtn, redeemBtn;
	private TextView pointsTV;
	/**
	 * The injected fields are read in onViewCreated and onClick, so they must be filled before the
	 * view is created.
	 */
	@Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
	private AuthenticatorService authenticatorService;
    @Inject
    private SettingsManager sm;
	
	public RewardAppFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.stencil__fragment_reward_menu, container, false);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ActionBarCustomizationUtil.makeActionBar(getString(R.string.stencil__item_rewards), "", 0, null, getActivity());

        inviteBtn = (Button) view.findViewById(R.id.stencil__reward_invitefriend_btn);
        inviteBtn.setOnClickListener(this);
        
        redeemBtn = (Button) view.findViewById(R.id.stencil__reward_rendem_btn);
        redeemBtn.setOnClickListener(this);
        
        pointsTV = (TextView) view.findViewById(R.id.stencil__reward_reendem_point_txt);
        
        // The balance is shown as a plain integer; zero or a negative value disables redeeming,
        // while the invite button stays enabled.
        int points = Utils.getPoints(authenticatorService, mobileLibraryManager);
        pointsTV.setText(String.valueOf(points));

        if(points <=0 ){
            redeemBtn.setEnabled(false);
        }

        // extensionVO stays null both when getExtension returns null and when the lookup throws,
        // so either case opens account creation.
        ExtensionVO extensionVO = null;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            extensionVO = authenticatorService.getExtension(profile, "AnonymousUserInfo");
        } catch (LeapException e) {
            e.printStackTrace();
        }
        if (extensionVO == null) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            // Started for a result so that leaving account creation without confirming is caught
            // in onActivityResult.
            startActivityForResult(intent, SettingsActivity.CREATE_ACCOUNT);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving settings without confirming returns home.
        // Every request code is handled this way, not only CREATE_ACCOUNT.
        if(resultCode == Activity.RESULT_CANCELED){
            ((MainActivity) getActivity()).goHome();
        }
    }

    @Override
	public void onClick(View v) {
		if(v == inviteBtn){
			((MainActivity) getActivity()).goPos(5);
		}
		else if(v == redeemBtn){

            // Redeeming waits for the PIN dialog; this fragment is both of its listeners, and
            // onConfirmationCode continues to the products screen.
            if(sm.isSecurityOn()){
                FragmentManager fm = getFragmentManager();
                PinDialogFragment signDialogFragment = PinDialogFragment.newInstance();
                signDialogFragment.setListenerPIN(this);
                signDialogFragment.setListenerForgotPIN(this);
                signDialogFragment.show(fm, "fragment_pin");
            }else{
                nextFragment();
            }
		}
		
	}

    private void nextFragment(){
        // A new ProductsFragment is created on each call and handed to the host activity to add.
        Fragment productsFragment = new ProductsFragment();
        ((MainActivity) getActivity()).addFragment(productsFragment);
    }
    // Pin dialog
    @Override
    public void onForgotPinSuccessful() {

    }

    @Override
    public void onForgotPinError(String error) {

    }

    /**
     * Called by the PIN dialog; the entered code is not checked here, so any confirmation proceeds
     * to the products screen.
     */
    @Override
    public void onConfirmationCode(String pin) {
        nextFragment();

    }
}
