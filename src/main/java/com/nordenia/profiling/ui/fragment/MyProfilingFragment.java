/*
 * Shows a profiling button whose label and icon reflect the classification stored for the current
 * profile, and refreshes them on each resume. The stored details are read as JSON from a profile
 * extension. Without them the button shows a default label and opens ProfilingFragment; with them
 * a popup menu is prepared and clicks go to the profiling interface. After such a click, a back
 * stack listener is installed so the button refreshes once the back stack empties again.
 */
package com.nordenia.profiling.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.profiling.core.entity.ProfilingDetail;
import com.nordenia.profiling.core.interfaces.ProfilingInfoInterface;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

/**
 * Fragment for my profiling.
 * 
 *
 */
public class MyProfilingFragment extends BaseFragment {
    
    @Inject
    private AuthenticatorService authenticatorModule;;

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    
    @Inject
    private ProfilingInfoInterface profilingInfoInterface;
    
    private ImageView mImgProfiling;
    private TextView mLabProfiling;
    private RelativeLayout mLayoutProfilingButton;
    /**
     * Details from the most recent setProfiling call, or null when none are stored or reading them
     * failed.
     */
    private ProfilingDetail profilingDetails;
    /**
     * Kept so addBackStack and onDestroy can remove it; at most one is registered at a time.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener;
   
   
    
    public static MyProfilingFragment newInstance() {
        Bundle arguments = new Bundle();
        MyProfilingFragment fragment = new MyProfilingFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout params; the fragment manager attaches the view
        // itself.
        return inflater.inflate(R.layout.stencil__fragment_my_profiling, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Binding the views
        mImgProfiling = (ImageView ) view.findViewById(R.id.img_profiling);
        mLabProfiling = (TextView) view.findViewById(R.id.lab_profiling);
        mLayoutProfilingButton = (RelativeLayout) view.findViewById(R.id.layout_profiling_button);
    }

    @Override
    public void onResume() {
        super.onResume();
        drawActionBar();
        // Refreshing on each resume picks up details changed while the fragment was not in front.
        setProfiling();
    }

    /**
     * Sets the image and title for profiling button.
     * 
     */
    private void setProfiling() {
        profilingDetails = getProfilingDetails();
        // With no stored details, the button gets the default label, the icon for an empty
        // classification, and a click that opens the profiling screen.
        if (profilingDetails == null) {
            mLabProfiling.setText(R.string.profiling__default_profiling_type);
            mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), ""));
            mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    goToProfilingFragment();
                }
            });
            
        } else {
            profilingInfoInterface.setPopupMenu(getActivity(), null, false);
            String currentProfile = profilingDetails.profile.get(ProfilingInfoInterface.KEY_CLASSIFICATION);
            // A missing or empty classification leaves the label's previous text; otherwise only
            // the first letter is upper-cased, so "sweet" shows as "Sweet" and "SWEET" stays as
            // is.
            if (currentProfile != null && !currentProfile.isEmpty()) {
                mLabProfiling.setText(currentProfile.substring(0,1).toUpperCase() + currentProfile.substring(1));
            }
            // The classification passed here may be null when the profile map lacks it.
            mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), profilingDetails.profile.get(ProfilingInfoInterface.KEY_CLASSIFICATION)));
            mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    profilingInfoInterface.onProfilingButtonClick(v);
                    // The listener is attached after each click so the screen refreshes when the
                    // back stack later empties.
                    addBackStack();
                }
            });
        }
    }

    /**
     * Gets the profiling details from extension.
     * 
     * @return the stored profiling details, or null if there are none
     */
    private ProfilingDetail getProfilingDetails() {
        ProfilingDetail profilingDetails = null;
        // Any LeapException from reading the profile or its extension is swallowed, so callers see
        // null just as when no extension exists.
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO profilingDetailsExtension = authenticatorModule.getExtension(profile, ProfilingInfoInterface.EXTENSIONKEY_PROFILING_DETAILS);
            
            if (profilingDetailsExtension != null) {
                profilingDetails = gson.fromJson(profilingDetailsExtension.getValue(), ProfilingDetail.class);
            }
    
        } catch (LeapException e) {
            
        }
        return profilingDetails;
        
    }

    /**
     * Go to the profiling fragment.
     */
    private void goToProfilingFragment() {
        
        // Requires the hosting activity to be a WSHMainActivity; any other host throws
        // ClassCastException on the cast below.
        ProfilingFragment profilingFragment = ProfilingFragment.newInstance(false, false, false, null);
        ((WSHMainActivity)getActivity()).addFragment(profilingFragment);
    }

    @Override
    public void onDestroy() {
        // The manager can be null once the fragment is detached, so removal is skipped then.
        if (mBackStackListener != null && getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        }
        super.onDestroy();
    }

    private void addBackStack() {
        // Removing the previous listener first keeps repeated clicks from stacking listeners that
        // would each refresh the screen.
        if (mBackStackListener != null) {
            getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        }
        mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The callback can fire after detachment, when getFragmentManager returns null.
                if (getFragmentManager() != null) {
                    int backCount = MyProfilingFragment.this.getFragmentManager().getBackStackEntryCount();
                    // Refreshes only when the stack is fully empty, so a drop from one entry to
                    // zero refreshes but a drop from two to one does not.
                    if (backCount == 0) {
                        drawActionBar();
                        setProfiling();
                    }
                }
            }
        };
        getFragmentManager().addOnBackStackChangedListener(mBackStackListener);
    }

    private void drawActionBar() {
        String title = getString(R.string.profiling__menu_item_profiling_type);
        ActionBarCustomizationUtil.makeActionBar(title, getActivity());
    }
}
