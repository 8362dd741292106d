/*
 * Abstract base for the library's screen fragments. Its lifecycle callbacks track resumed and
 * attached flags, which decide how dialogs are committed and dismissed. On each view creation it
 * collects the PopupEditText fields under the view, and the check and prepareFieldsValidation
 * methods run validation over that list, the latter also colouring the action bar's right button
 * by the result. Its navigation helpers act through the FragmentManager or forward to the host
 * MainActivity, and a static helper builds an Intent from a class name in the app's manifest
 * meta-data.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;

public abstract class BaseFragment extends RoboFragment {

    @Inject
    protected TTAHelper ttaHelper;

    /**
     * True between onResume and onPause; decides whether dialogs use plain or state-loss-tolerant
     * operations.
     */
    private boolean fragmentIsVisible;
    /**
     * True between onAttach and onDetach; if both flags are false, showDialogOnTop commits
     * nothing.
     */
    private boolean fragmentIsAttached;
    /**
     * Reset to true on every onViewCreated, so a subclass that wants it false must set it after
     * calling super.onViewCreated.
     */
    protected boolean usePartyPlanningMessages;

    protected final Gson gson = new Gson();

    /**
     * Reads this app's manifest meta-data, looks up metaDataKey as a class name and builds an
     * ACTION_MAIN Intent aimed at that class inside this package. It returns null for a null
     * context, an unknown package, a missing meta-data bundle, or an absent or empty value; the
     * class itself is not checked to exist.
     */
    @Nullable
    public static Intent loadActivityFromMetadata(@Nullable final Context context, final String metaDataKey) {
        Intent intent = null;
        if(context != null) {
            final ApplicationInfo appInfo;
            try {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                             PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }

            if(appInfo != null && appInfo.metaData != null) {
                final String className = appInfo.metaData.getString(metaDataKey);
                if(!TextUtils.isEmpty(className)) {
                    intent = new Intent(Intent.ACTION_MAIN);
                    // The application context supplies this app's package, and the meta-data
                    // string is used unchanged as the class name.
                    intent.setComponent(new ComponentName(context.getApplicationContext(), className));
                }
            }
        }

        return intent;
    }

    /****
     * List of validatable fields, filled in onViewCreated
     ****/
    private List<PopupEditText> validates  = new ArrayList<PopupEditText>();

    @NonNull
    public List<PopupEditText> getValidates() {
        return validates;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        usePartyPlanningMessages = true;

        // Validation only sees fields after this call; before the view exists the list is empty
        // and checks run over no fields.
        fetchValidators(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentIsAttached = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentIsVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentIsVisible = true;
        Log.i("BaseFragment", "onResume => " + this.getClass().getName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentIsAttached = false;
    }

    protected final void replaceCurrentFragment(final BaseFragment newFragment) {
        final View view = getView();
        if(view != null) {
            // The parent's id becomes the container id, so the new fragment replaces this one in
            // the same container.
            final int id = ((ViewGroup) view.getParent()).getId();
            if(getFragmentManager() != null) {
                final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(id, newFragment);
                // Your fragment is added to the stack.
                // This means when the user presses the back button the fragment will be popped
                // from the stack.
                fragmentTransaction.addToBackStack(null);
                // Commit the transaction
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Shows the dialog if not already added, allowing state loss when the fragment
     * is attached but not resumed.
     */
    protected final void showDialogOnTop(final DialogFragment dialog) {
        // The isAdded test keeps a dialog that is already showing from being added a second time.
        if (getFragmentManager() != null && !dialog.isAdded()) {
            final FragmentTransaction ft = getFragmentManager().beginTransaction()
            .add(dialog, null);

            // After onPause the state may be saved and commit could throw, so a fragment that is
            // still attached falls back to commitAllowingStateLoss. A detached one drops the
            // transaction and no dialog appears.
            if (fragmentIsVisible) {
                ft.commit();

            } else if(fragmentIsAttached) {
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Dismisses the dialog, allowing state loss when the fragment is not resumed.
     */
    protected final void dismissDialogOnTop(final DialogFragment dialog) {
        // Mirrors showDialogOnTop: dismissAllowingStateLoss is used whenever the fragment is not
        // resumed.
        if (fragmentIsVisible) {
            dialog.dismiss();

        } else {
            dialog.dismissAllowingStateLoss();
        }
    }

    /***
     * Runs the validators over the validatable fields.
     */
    public boolean check(final boolean updateUI, final boolean showToast) {
        return ValidatorUtils.check(validates, updateUI, showToast);
    }

    /***
     * Runs the validators over the validatable fields.
     */
    public boolean check(final boolean updateUI) {
        return ValidatorUtils.check(validates, updateUI);
    }

    /**
     * Collects the [PopupEditText] views inside the given view as validatable fields.
     */
    private void fetchValidators(View mainContainerView) {
        validates = ValidatorUtils.getAllPopupEditTextFromView(mainContainerView);
    }

    public void showActionBar(final boolean show){
        if(getActivity() != null){
            if(show){
                ActionBarCustomizationUtil.showActionBar(getActivity());
            }else{
                ActionBarCustomizationUtil.hideActionBar(getActivity());
            }
        }
    }

    @NonNull
    protected ArrayList<ListAdapterMenuRight.ItemMenuRight> updateSelectMenuRight(final ListAdapterMenuRight listAdapterMenu,
                                                                                  final int indexSelected, final boolean cleanBefore) {
        listAdapterMenu.updateSelectMenuRight(indexSelected, cleanBefore);
        return listAdapterMenu.getmData();
    }

    protected void prepareFieldsValidation(){
        // Requires the host activity to have the custom action bar view containing
        // actionbar_right.
        final TextView rightButton = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.actionbar_right);
        final List<PopupEditText> validatesExt = getValidates();
        for (final PopupEditText popupEditText : validatesExt) {
            // getValidates() is read when the event fires, so the colour reflects the current
            // field list rather than the one looped over here.
            popupEditText.setOnFocusChangeListener((view, hasFocus) -> {
                if(ValidatorUtils.isValidateFields(getValidates())){
                    rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
                }else{
                    rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
                }
            });
            popupEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                              final int after) {

                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before,
                                          final int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Re-evaluates all fields after every edit to any one of them, so typing can
                    // turn the button white or grey at once.
                    if(ValidatorUtils.isValidateFields(getValidates())){
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
                    }else{
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
                    }
                }
            });
        }

        // Sets the starting colour once before any edit; unlike the listeners it goes through
        // check with updateUI true and showToast false.
        if(check(true, false)){
            rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
        }else{
            rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
        }

    }

    public void setupActionBarWithBackButton(final String title) {
        // The supplied listener pops the back stack, and does nothing if the fragment has no
        // FragmentManager.
        ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, getString(R.string.stencil__back), 0, v -> {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }, getActivity());
    }

    public void addFragmentWithAnimation(@NonNull final Fragment fragment){
        // Casts the host to MainActivity, so any other host type throws ClassCastException; with
        // no activity (detached) the call is skipped.
        final MainActivity act = (MainActivity) getActivity();
        if(act != null) {
            act.addFragmentWithAnimation(fragment);
        }
    }

    public void replaceFragmentWithAnimation(@NonNull final Fragment fragment){
        final MainActivity act = (MainActivity) getActivity();
        if(act != null) {
            act.replaceFragmentWithAnimation(fragment);
        }
    }

    /**
     * Example: a configuration in the large or xlarge size bucket returns true, while normal
     * returns false.
     */
    public boolean isTablet(){
        return  (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @NonNull
    public String getTitleFragment(){
        return "";
    }

    protected String getSectionId() {
        return "";
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void OnBackStack(){

    }

    protected void errorDialog(@NonNull final String msg) {
        // Goes through showDialogOnTop, so the error dialog follows the same resumed and attached
        // rules and is not added twice.
        DialogFragment newFragment = MyAlertDialogFragment.newInstance(0,
                MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), msg,
                getString(android.R.string.ok), null, null);
        showDialogOnTop(newFragment);
    }

    /**
     * popBackStack is asynchronous, so this fragment is removed after the call returns rather than
     * immediately.
     */
    public void onFinishFragment(){
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

}
