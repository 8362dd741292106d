/*
 * Support menu fragment with three entries: contact support, support history and FAQ. Each tap
 * pushes the matching fragment with an animation; the history fragment gets an empty bundle and
 * the others get null. On view creation it sets the action bar title. When the network is not
 * reachable, it shows an error alert whose positive click pops the back stack.
 */
package com.nordenia.shopfactor.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class SupportFragment extends BaseFragment implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * args may be null; it is stored as the fragment's arguments as given.
     */
    public static SupportFragment newInstance(@Nullable Bundle args) {
        SupportFragment fragment = new SupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_support, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupActionBar();
        view.findViewById(R.id.stencil__my_account_contact_support).setOnClickListener(this);
        view.findViewById(R.id.stencil__my_account_support_history).setOnClickListener(this);
        view.findViewById(R.id.stencil__my_account_faq).setOnClickListener(this);

        // Checked once per view creation; the entries remain wired to their click handlers either
        // way.
        if (!DeviceConnection.networkReachable()) {
            showErrorInternet();
        }

    }

    /**
     * Alert code that lets onPositiveClick pick out the no-connection alert; other codes are
     * ignored.
     */
    private static final int ERROR_NOT_INTERNET = 101;

    private void showErrorInternet() {
        String title = "";
        String message = getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION);
        // This fragment is passed as the listener, so the OK button reaches onPositiveClick with
        // ERROR_NOT_INTERNET.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ERROR_NOT_INTERNET, MyAlertDialogFragment.ARG_DIALOG_ERROR, title, message, getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    private void setupActionBar() {
        String title = getString(R.string.stencil__support_title);
        ActionBarCustomizationUtil.makeActionBar(title, getActivity());
    }


    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == R.id.stencil__my_account_contact_support) {
            addFragmentWithAnimation(ContactSupportFragment.newInstance(null));
        } else if (id == R.id.stencil__my_account_support_history) {
            Bundle args = new Bundle();
            addFragmentWithAnimation(SupportHistoryFragment.newInstance(args));
        } else if (id == R.id.stencil__my_account_faq) {
            addFragmentWithAnimation(FAQSupportFragment.newInstance(null));
        }
    }

    @Override
    public void onPositiveClick(int code) {
        switch(code) {
            case ERROR_NOT_INTERNET:
                // Pops the top entry of the fragment manager's back stack in response to the
                // no-connection alert.
                getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(int code) {

    }

    @Override
    public void onHelpClick(int code) {

    }
}
