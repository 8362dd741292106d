/*
 * Shows a fixed popup that cannot be cancelled and has no title, sized from dimension resources,
 * with a close button that is its only way out. The layout is inflated in onCreateView, the button
 * is wired in onViewCreated, and the window size is set in onStart.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

import roboguice.fragment.RoboDialogFragment;

public class UpdatePriceDialogFragment extends RoboDialogFragment implements View.OnClickListener {

    private Button closeButton;
    private TextView messageDialog;

    public static UpdatePriceDialogFragment newInstance() {
        UpdatePriceDialogFragment updatePriceDialogFragment = new UpdatePriceDialogFragment();

        return updatePriceDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The back key and outside taps cannot dismiss it; only the close button does.
        setCancelable(false);
        // Set in onCreate because the style must be in place before the dialog is created.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // Sized in onStart, when the dialog window exists; getDimension returns pixels as a float,
        // which the casts truncate.
        dialog.getWindow().setLayout((int)getResources().getDimension(R.dimen.stencil__popup_width), (int)getResources().getDimension(R.dimen.stencil__popup_height));

    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params are dropped and the size comes only
        // from setLayout in onStart.
        return inflater.inflate(R.layout.stencil__dialog_update_price_product, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageDialog 	= (TextView)view.findViewById(R.id.message_dialog_text_update);
        closeButton 	= (Button)view.findViewById(R.id.close_button);

        closeButton.setText(getActivity().getResources().getString(R.string.stencil__dialog_close));
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The fragment is the click listener only for closeButton, so clicks from other views are
        // ignored.
        if (v == closeButton) {
            dismiss();
        }
    }


}
