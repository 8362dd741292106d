/*
 * Shows the selected-assets view as an ordinary fragment and delegates its binding and the share
 * request to ShareAssetHelper. The helper is built in onViewCreated from the injected services
 * with this fragment as listener, then given the view and the fragment arguments. Its dialogs are
 * stacked through showDialogOnTop and dismissDialogOnTop. The close button, a successful
 * share-asset response and the helper's dismiss request each leave the screen by popping the
 * fragment back stack.
 */
package com.nordenia.share.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

public class SelectedAssetsFragment extends BaseFragment implements ShareAssetHelper.ShareAssetListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener {

    private ShareAssetHelper mShareAssetHelper;

    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stencil__fragment_selected_assets,
                container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built once the view exists, since bindView fills the inflated layout using the arguments
        // bundle.
        mShareAssetHelper = new ShareAssetHelper(getActivity(),
                authenticatorService, mobileLibraryManager, this);
        Bundle bundle = getArguments();
        mShareAssetHelper.bindView(view, bundle);

        // The close button leaves the screen by popping the back stack, since this is a plain
        // fragment and not a dialog.
        View backBtn = view.findViewById(R.id.share__close_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

    }
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds a single-button OK alert with this fragment as its listener and challenge as the id
     * passed back to the click callbacks.
     */
    private void showDialog(String title, String message, int challenge) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                challenge, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, title, message,
                getString(android.R.string.ok), null, null);

        showDialogOnTop(dialog);
    }

    /**
     * Errors reported by the helper are ignored.
     */
    @Override
    public void onError(String messsageType, Exception error) {

    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
         showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messsageType, String mensaje) {
        // Only a response whose type equals this string resource text counts as a finished share.
        if (messsageType.equals(getString(R.string.MESSAGETYPE_SHARE_ASSET_REQUEST))){
            mShareAssetHelper.saveJsonData("");
            showDialog(getString(R.string.stencil_share_success_dialog_title),
                    getString(R.string.stencil_share_success_dialog_message),
                    1);
            // Popped right after the alert is queued, so the success alert is shown through
            // showDialogOnTop while this fragment leaves the back stack.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onPositiveClick(int id) {

    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }

    @Override
    public void onDismiss(){
        // Called by the helper to close this screen.
        getFragmentManager().popBackStack();
    }

}
