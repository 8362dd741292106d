/*
 * Shows the selected-assets view as a frameless dialog pinned near the top-right corner of the
 * screen. onViewCreated builds a ShareAssetHelper from the injected services, with this fragment
 * as its listener, and hands it the view and the fragment arguments. The helper reports back
 * through the listener methods: its dialogs are stacked with showDialogOnTop and
 * dismissDialogOnTop. A response of the share-asset request type shows a success alert and closes
 * this dialog.
 */
package com.nordenia.share.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

public class SelectedAssetsDialogFragment extends BaseDialogFragment implements ShareAssetHelper.ShareAssetListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener{

    private ShareAssetHelper mShareAssetHelper;

    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment reads its style when the dialog is created, so setStyle has to run here
        // in onCreate and not later.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A tap outside the window closes the dialog.
        getDialog().setCanceledOnTouchOutside(true);

        Window window = getDialog().getWindow();
        // With TOP and RIGHT gravity the x and y offsets below are measured in pixels from the
        // right and top edges, giving 30 from the right and 90 from the top.
        window.setGravity(Gravity.TOP | Gravity.RIGHT);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.x = 30;
        wlp.y = 90;
        window.setAttributes(wlp);
        Log.d("SelectedAssetsFragment", String.format("Positioning DialogFragment to: x %d; y %d", wlp.x, wlp.y));

        View view = inflater.inflate(R.layout.stencil__fragment_selected_assets,
                container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here rather than in onCreate because bindView needs the inflated view along with
        // the arguments bundle.
        mShareAssetHelper = new ShareAssetHelper(getActivity(),
                authenticatorService, mobileLibraryManager, this);
        Bundle bundle = getArguments();
        mShareAssetHelper.bindView(view, bundle);

    }
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Builds a single-button OK alert with this fragment as its listener and challenge as the
     * dialog id passed back to the click callbacks.
     */
    private void showDialog(String title, String message, int challenge) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                challenge, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, title, message,
                getString(android.R.string.ok), null, null);

        showDialogOnTop(dialog);
    }

    /**
     * Errors reported by the helper are ignored here.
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
        // The type is compared with a string resource, so the helper must send exactly that
        // resource text for the success path to run.
        if (messsageType.equals(getString(R.string.MESSAGETYPE_SHARE_ASSET_REQUEST))){
            mShareAssetHelper.saveJsonData("");
            showDialog(getString(R.string.stencil_share_success_dialog_title),
                    getString(R.string.stencil_share_success_dialog_message),
                    1);
            dismiss();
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

    /**
     * Called by the helper when it wants the view closed.
     */
    @Override
    public void onDismiss(){
        dismiss();
    }

}
