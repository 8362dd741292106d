/*
 * Dialog that collects a broadcast name and a comma-separated list of zip codes and passes them to
 * a listener as a ZipCodeBroadcastModel. The create button starts disabled and is switched on or
 * off by ValidatorZip on every edit of the zip field. On click, every PopupEditText in the layout
 * is validated again before the model is built. The listener must be set before create is tapped;
 * otherwise the tap does nothing and the dialog stays open.
 */
package com.nordenia.level.app.chatsupport.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.utils.validator.ValidatorZip;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.twilio.twiliochat.models.services.ZipCodeBroadcastModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CreateZipCodesDialogFragment extends BaseDialogFragment implements View.OnClickListener, TextWatcher {

    private PopupEditText nameBroadCastEditText, zipCodesEditText;
    private Button createButton;
    private OnCreateZipCodeListener onCreateZipCodeListener;
    /**
     * Replaced in onViewCreated by every PopupEditText found in the inflated view, so check covers
     * the name field as well as the zip field.
     */
    private List<PopupEditText> validate = new ArrayList<>();

    public void setOnCreateZipCodeListener(OnCreateZipCodeListener onCreateZipCodeListener) {
        this.onCreateZipCodeListener = onCreateZipCodeListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__dialog_create_zipcode, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fetchValidators(view);
        nameBroadCastEditText = view.findViewById(R.id.create_zipcode_name_edit);
        zipCodesEditText = view.findViewById(R.id.create_zipcode_edit);
        zipCodesEditText.addTextChangedListener(this);
        ImageView closeButton = view.findViewById(R.id.create_zipcode_close_button);
        closeButton.setOnClickListener(this);
        createButton = view.findViewById(R.id.create_zipcode_new_button);
        createButton.setOnClickListener(this);
        // Stays disabled until the zip field validates; edits to the name field never change the
        // button's state.
        createButton.setEnabled(false);
        createButton.setTextColor(getResources().getColor(R.color.stencil_color_desactive_dark_text));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.create_zipcode_new_button:
                sendZipCode();
                break;
            // Any click other than the create button, which here is the close icon, just dismisses
            // the dialog.
            default:
                dismiss();
                break;
        }
    }

    private void sendZipCode() {
        if (onCreateZipCodeListener != null && check()) {
            String nameBroadCastZip = nameBroadCastEditText.getText().toString();
            // Splits on commas and trims the spaces around them, so "10001 , 10002,10003" gives
            // 10001, 10002 and 10003; Arrays.asList returns a fixed-size list.
            List<String> items = Arrays.asList(zipCodesEditText.getText().toString().split("\\s*,\\s*"));
            ZipCodeBroadcastModel zipCodeBroadcastModel = new ZipCodeBroadcastModel("", nameBroadCastZip, "", items);
            onCreateZipCodeListener.onNewZipCode(zipCodeBroadcastModel);
            // Dismisses only after a successful hand-off; a failed check leaves the dialog open
            // with the text as entered.
            dismiss();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Evaluated on each change with the full current text, so deleting a character can disable
        // the button again.
        boolean isValidZips = ValidatorZip.isValidZip(charSequence.toString());
        if (isValidZips) {
            createButton.setEnabled(true);
            createButton.setTextColor(getResources().getColor(R.color.stencil__blue));

        } else {
            createButton.setEnabled(false);
            createButton.setTextColor(getResources().getColor(R.color.stencil_color_desactive_dark_text));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private void fetchValidators(View view) {
        validate = ValidatorUtils.getAllPopupEditTextFromView(view);
    }

    private boolean check() {
        return ValidatorUtils.check(validate, true);
    }

    public interface OnCreateZipCodeListener {
        void onNewZipCode(@NonNull ZipCodeBroadcastModel zipCodeBroadcastModel);
    }
}
