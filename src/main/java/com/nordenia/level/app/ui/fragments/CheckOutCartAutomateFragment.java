/*
 * Full-screen dialog that asks whether to set up the automated order now or later and reports the
 * answer to its target fragment, which must implement CheckoutCartAutomateListener. The later
 * button calls notifyLater, any other click calls notifyProceed, and the dialog then dismisses
 * itself. It cannot be cancelled. It hides the activity's action bar while resumed and shows it
 * again on pause.
 */
package com.nordenia.level.app.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.nordenia.level.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class CheckOutCartAutomateFragment extends BaseDialogFragment implements View.OnClickListener{
    public static CheckOutCartAutomateFragment newInstance(){
        CheckOutCartAutomateFragment automateDialog = new CheckOutCartAutomateFragment();
        return automateDialog;
    }

    private CheckoutCartAutomateListener listener;
    private Button proceed, later;

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        super.setTargetFragment(fragment, requestCode);
        // Throws ClassCastException when the fragment does not implement the listener.
        listener = (CheckoutCartAutomateListener) fragment;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__checkout_automate_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ValidatorUtils.getAllPopupEditTextFromView(view);
        setCancelable(false);
        // A recreated dialog gets no setTargetFragment call, so the listener is read back from the
        // restored target fragment.
        if (listener == null) {
            listener = (CheckoutCartAutomateListener) getTargetFragment();
        }
        proceed = (Button) view.findViewById(R.id.stencil_automate_proceed);
        proceed.setOnClickListener(this);
        later = (Button) view.findViewById(R.id.stencil_automate_later);
        later.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarCustomizationUtil.hideActionBar(getActivity());
        Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onPause() {
        super.onPause();
        ActionBarCustomizationUtil.showActionBar(getActivity());
    }

    @Override
    public void onClick(View v) {
        // Only the later button is matched; every other click, the proceed button included, counts
        // as proceed.
        if(v == later){
            if(listener!=null) {
                listener.notifyLater();
            }
        }else{
            if(listener!=null) {
                listener.notifyProceed();
            }
        }
        dismiss();
    }

    public interface CheckoutCartAutomateListener{
        public void notifyLater();
        public void notifyProceed();
    }

}
