/*
 * Base fragment for checkout steps. It holds a step's JSON payload, its validation, cart-lock and
 * editing flags, and listeners through which a step reports a finished payment, a completed
 * checkout or a request to advance with data. onCreate sets isAnonymous from the current profile
 * via the injected library manager. validateInfo, validateStatusCart and setEnableFields do
 * nothing here; subclasses can override them and set the public flags that isValidInfo and
 * isCartBloqued report.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.inputmethod.InputMethodManager;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;

public class BaseFragmentCheckOut extends BaseFragment {

    /**
     * Injected by Guice rather than passed in, and onCreate dereferences it.
     */
    @Inject
    private MobileLibraryManager mMobileLibraryManager;
    public static final String EXTRA_DATA = "extraData";

    public OnFinishPaymentListener onFinishPaymentListener;
    public OnCompleteCheckOutListener onCompleteCheckOutListener;
    public OnNextActionListener onNextActionListener;
    /**
     * Starts empty, and getJsonData and updateJsonData read and replace it without parsing.
     */
    public String jsonData = "";
    public boolean isValidInfo = false;
    public boolean cartBloqued = false;
    public boolean needAddressValidation = false;
    /**
     * With these defaults, a new step is editable, unvalidated and unlocked until a subclass
     * changes the flags.
     */
    public boolean isEditableOrder = true;
    public boolean isAnonymous = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Profile profile = mMobileLibraryManager.getProfileService().getCurrentProfile();
            // The user counts as anonymous only when the profile has a non-empty anonymous id. If
            // the lookup throws, the flag keeps its false default.
            isAnonymous = (profile.anonymousId != null && !profile.anonymousId.equals("")) ? true : false;
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    public void setOnFinishPaymentListener(OnFinishPaymentListener onFinishPaymentListener) {
        this.onFinishPaymentListener = onFinishPaymentListener;
    }

    public void setOnCompleteCheckOutListener(OnCompleteCheckOutListener onCompleteCheckOutListener) {
        this.onCompleteCheckOutListener = onCompleteCheckOutListener;
    }

    public void setOnNextActionListener(OnNextActionListener onNextActionListener) {
        this.onNextActionListener = onNextActionListener;
    }

    public boolean isValidInfo() {
        return isValidInfo;
    }

    public void validateInfo() {
    }

    public boolean isCartBloqued() {
        return cartBloqued;
    }

    public void validateStatusCart() {

    }

    public String getJsonData() {
        return jsonData;
    }

    public void updateJsonData(String data) {
        jsonData = data;
    }

    public void hideKeyBoard() {
        InputMethodManager input = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard if it is shown. getContext and getActivity
        // must be non-null, so call this only while attached.
        input.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    public void setEnableFields(boolean isEnable) {

    }

    public interface OnFinishPaymentListener {
        void onFinishPayment(String data);
    }

    public interface OnCompleteCheckOutListener {
        void onCompleteCheckOut();
    }

    public interface OnNextActionListener {
        /**
         * The data argument is annotated non-null, so callers pass a string even when there is
         * nothing to send.
         */
        void onNextAction(@NonNull String data);
    }
}
