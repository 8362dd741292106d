/*
 * Serves as a dialog listener: a positive click deletes the held file, and a negative click is
 * forwarded to a listener set through setHolder. Help clicks do nothing.
 */
package com.nordenia.stencil.lib.ui.resource;

import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import java.io.File;

public class DeleteListenerFragment extends BaseFragment implements
        MyAlertDialogFragment.MyAlertDialogFragmentListener {

    File file;
    MyAlertDialogFragment.MyAlertDialogFragmentListener mListener;

    public void setFile(File f) {
        file = f;
    }

    public void setHolder(MyAlertDialogFragment.MyAlertDialogFragmentListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onPositiveClick(int type) {
        // With no file set, a positive click does nothing.
        if (file != null) {
            file.delete();
        }
    }

    @Override
    public void onNegativeClick(int type) {
        // With no holder set, the negative click is dropped.
        if (mListener != null) {
            mListener.onNegativeClick(type);
        }
    }

    @Override
    public void onHelpClick(int type) {
    }

}
