/*
 * Runs a multi-step checkout inside one host fragment: it shows a step progress bar, adds each
 * step fragment supplied by CheckOutNavigationManager into its own frame, and wires the action
 * bar's Next and Back/Cancel buttons to advance or rewind. The checkout JSON passes between steps
 * through the navigation manager, is stored per cart through CartUtils, and is copied into the
 * argument Bundle under EXTRA_DATA before each step is shown. To advance, the current step must
 * first validate itself; steps that need address checks go through MessengerTask server calls, and
 * their replies come back in onResponse. Backing out of the first step voids an open order on the
 * server when party planning applies, then pops checkout off the back stack and restores the
 * orientation recorded on entry. mCurrentPosition counts from 1, while navigation-manager indices
 * count from 0, so lookups use position minus one.
 */
package com.nordenia.partyplanning.core.checkout;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.PPValidateMember;
import com.nordenia.partyplanning.core.entity.responses.VerifyAddressesResponse;
import com.nordenia.partyplanning.ui.checkout.PartyCartUtils;
import com.nordenia.shopfactor.settings.SettingsActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TaskListener for its own server calls and as the complete and next-action listener
 * of each step it adds, so steps report back here and not to the activity.
 */
public class CheckOutCartFragment extends BaseFragment implements TaskListener, BaseFragmentCheckOut.OnCompleteCheckOutListener, BaseFragmentCheckOut.OnNextActionListener {
    /**
     * Argument keys shared with the step fragments; EXTRA_DATA carries the checkout JSON, and
     * EXTRA_CHECKOUT is written to the activity's intent rather than to the arguments.
     */
    public static final String EXTRA_REMOTECART = "extraIsRemote";
    public static final String EXTRA_FROM_CATALOG = "extraFromCatalog";
    public static final String EXTRA_BAR = "extraBar";
    public static final String EXTRA_CHECKOUT = "checkOut";
    public static final String EXTRA_DATA = "extraData";
    /**
     * Position of the first step; comparing mCurrentPosition against it decides between stepping
     * back one step and leaving checkout.
     */
    public static final int CHECKOUT_INITIAL = 1;
    /**
     * Result code that, when a launched activity returns it, is forwarded to the host activity,
     * which is then finished.
     */
    private static final int RESULT_CREATE_ACCOUNT = 10;

    /**
     * Holds at most one live instance; newInstance hands it out again until onDestroy clears it.
     */
    private static CheckOutCartFragment checkOutCartFragment = null;

    public static CheckOutCartFragment getInstance(Bundle args) {
        return newInstance(args);
    }

    /**
     * Once an instance exists, the args given here are not applied; the viewCheckOutCart helpers
     * call setArguments themselves after this returns.
     */
    public static CheckOutCartFragment newInstance(Bundle args) {
        if (checkOutCartFragment == null) {
            checkOutCartFragment = new CheckOutCartFragment();
            checkOutCartFragment.setArguments(args);
        }
        return checkOutCartFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps an older instance being destroyed from clearing a newer one
        // that has replaced it.
        if (checkOutCartFragment == this) {
            checkOutCartFragment = null;
        }
    }

    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    /**
     * Drives the progress bar, the step title lookup (position minus one) and the Back versus
     * Cancel label, which reads Cancel only at position 1.
     */
    private int mCurrentPosition = CHECKOUT_INITIAL;
    private CheckOutNavigationManager mCheckOutNavigationManager;
    private ProgressView mCheckOutProgress;
    /**
     * Orientation in effect when checkout opened; landscape is recorded on the activity intent
     * under EXTRA_CHECKOUT.
     */
    private int savedOrientation;
    /**
     * Requested orientation from before checkout locked the screen, restored by OnBackStack when
     * leaving from the first step.
     */
    private int savedRequestedOrientation;
    private boolean showActionBar = true;
    /**
     * Set once the last step is shown; while true, Next no longer increments the position and the
     * right button reads Finish or Close.
     */
    private boolean isLastFragment = false;
    /**
     * Parsed checkout data; its cartId keys the stored JSON, and its editableOrder chooses Finish
     * over Close and whether an order may be voided.
     */
    private CheckOutPojo mDataCart;
    private int isRemoteCart;
    /**
     * Affects how many back-stack entries onFinishPayment pops; read from the arguments and
     * defaulting to true.
     */
    private boolean isFromCatalog = true;
    private CartUtils mCartUtils;
    private BaseFragmentActivity mParentActivity;
    /**
     * Step currently on top, set as steps are added or found again on rewind; most navigation
     * gates do nothing while it is null.
     */
    private BaseFragmentCheckOut currentFragment = null;
    /**
     * Resource flag; voidOrder contacts the server only when it is true.
     */
    private boolean hasPP;
    /**
     * True when the current profile has a non-empty anonymousId; such users skip the host-name
     * check and member validation.
     */
    private boolean isAnonymous = false;

    public int getmCurrentPosition() {
        return mCurrentPosition;
    }
    public void setmCurrentPosition(int mCurrentPosition) {
        this.mCurrentPosition = mCurrentPosition;
    }

    public void setLastFragment(boolean isLastFragment) {
        this.isLastFragment = isLastFragment;
    }

    public BaseFragmentCheckOut getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(BaseFragmentCheckOut currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Public entry points resolve the activity's support FragmentManager and delegate to the
     * private overloads.
     */
    public static void viewCheckOutCart(FragmentActivity activity, Bundle args, int currentPosition) {
        viewCheckOutCart(activity.getSupportFragmentManager(), args, currentPosition);
    }

    public static void viewCheckOutCart(FragmentActivity activity, Bundle args) {
        viewCheckOutCart(activity.getSupportFragmentManager(), args);
    }

    /**
     * Adds rather than replaces in content_frame and records a back-stack entry, so popping it
     * reveals the screen underneath; the given position becomes the first step shown.
     */
    private static void viewCheckOutCart(FragmentManager fm,Bundle args, int currentPosition) {
        CheckOutCartFragment checkOutCartFragment = CheckOutCartFragment.newInstance(args);
        checkOutCartFragment.setmCurrentPosition(currentPosition);
        checkOutCartFragment.setLastFragment(false);
        checkOutCartFragment.setArguments(args);
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
                .add(R.id.content_frame, checkOutCartFragment)
                .addToBackStack("CheckOutCartFragment")
                .commit();
    }

    /**
     * Same as the positioned overload, but always starts at the first step.
     */
    private static void viewCheckOutCart(FragmentManager fm,Bundle args) {
        CheckOutCartFragment checkOutCartFragment = CheckOutCartFragment.newInstance(args);
        checkOutCartFragment.setmCurrentPosition(CHECKOUT_INITIAL);
        checkOutCartFragment.setLastFragment(false);
        checkOutCartFragment.setArguments(args);
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
                .add(R.id.content_frame, checkOutCartFragment)
                .addToBackStack("CheckOutCartFragment")
                .commit();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout holds the check_out_progress bar and the stencil_frame_check_out container
        // that setFragment adds steps into.
        View layoutView = inflater.inflate(R.layout.stencil__fragment_check_out_cart, container, false);
        return layoutView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCheckOutProgress = (ProgressView) view.findViewById(R.id.check_out_progress);
        mCheckOutProgress.setProgress(mCurrentPosition);
        hasPP = getResources().getBoolean(R.bool.HAS_PARTY_PLANNING);
        // showActionBar keeps its default of true when the arguments lack EXTRA_BAR.
        if(getArguments().containsKey(EXTRA_BAR)){
            showActionBar = getArguments().getBoolean(EXTRA_BAR);
        }
        mCartUtils = new CartUtils(getActivity());
        //SALVAR SI ES MODO APAISADO O PORTRAIT
        savedOrientation = getResources().getConfiguration().orientation;
        // Stored on the activity intent rather than in a field, so OnBackStack reads it back from
        // there when choosing the orientation to restore.
        getActivity().getIntent().putExtra(EXTRA_CHECKOUT, savedOrientation == Configuration.ORIENTATION_LANDSCAPE);
        savedRequestedOrientation = getActivity().getRequestedOrientation();

        // Locks tablets to sensor landscape and everything else to portrait for the duration of
        // checkout.
        if (isTablet()) {
            //SI EL DISPOSITIVO ES UNA TABLET roto a LANDSCAPE
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ExtensionVO extension = null;
        // If the profile lookup throws, isAnonymous stays false and the settings redirect below is
        // skipped; if only getExtension throws, extension stays null.
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            isAnonymous =  (profile.anonymousId != null && !profile.anonymousId.equals("")) ;
            extension = authenticatorService.getExtension(profile, "AnonymousUserInfo");
        } catch (LeapException e) {
            e.printStackTrace();
        }

        // An anonymous user without a stored "AnonymousUserInfo" extension is sent to settings
        // first, using the activity named in metadata when one exists, otherwise SettingsActivity;
        // the outcome is handled in onActivityResult.
        if (isAnonymous && extension == null ){
            //navigate to settings
            Intent intent = loadActivityFromMetadata(getActivity(), "com.nordenia.stencil.SettingClass");
            if (intent == null) {
                intent = new Intent(getActivity(),SettingsActivity.class);
            }
            intent.putExtra("fromCheckout", true);
            startActivityForResult(intent,SettingsActivity.CREATE_ACCOUNT);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked: a cancel backs out through OnBackStack (leaving
        // checkout at the first step), OK re-enables the current step's fields, and
        // RESULT_CREATE_ACCOUNT is passed to the activity, which then finishes.
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_CANCELED){
            OnBackStack();
        }else if(resultCode == Activity.RESULT_OK){
            if(currentFragment!=null){
                currentFragment.setEnableFields(true);
            }

        }else if(resultCode == RESULT_CREATE_ACCOUNT) {
            getActivity().setResult(RESULT_CREATE_ACCOUNT);
            getActivity().finish();
        }

    }

    @Override
    public void OnBackStack() {
        // EXTRA_CHECKOUT on the activity intent records whether the screen was landscape when
        // checkout opened. Leaving checkout from the first step restores landscape, or otherwise
        // the orientation the screen asked for before checkout, and clears the flag.
        boolean isCheckOut = getActivity().getIntent().getExtras().getBoolean(EXTRA_CHECKOUT, false);
        if (mCurrentPosition <= CHECKOUT_INITIAL) {
            getActivity().getIntent().putExtra(EXTRA_CHECKOUT, false);
            getActivity().setRequestedOrientation(isCheckOut ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : savedRequestedOrientation);
        }
        isLastFragment = false;
        // Rewinding a step first saves the top step's JSON into the manager, so setProgress(true)
        // can hand those edits to the step being revealed.
        if (mCurrentPosition > CHECKOUT_INITIAL) { //se debe regresar un fragment correctamente
            if(currentFragment != null){
                String jsonData = currentFragment.getJsonData();
                if(!jsonData.isEmpty()){
                    mCheckOutNavigationManager.setJsonData(jsonData);
                }
            }
            mCurrentPosition--;
            setBackMenu();
            setProgress(true);
            setNextMenu(false);
        } else {  // se regreso a la pantalla de Cart
            // At the first step, editable orders are trimmed by updateJson and the result stored
            // for the cart before voidOrder, which ends in leaving checkout.
            String jsonData = getArguments().getString(EXTRA_DATA);
            if (!jsonData.isEmpty()) {
                String authCode = updateJson(jsonData);
                if(authCode!=null){
                    mCartUtils.updateExtraData(mDataCart.cartId, authCode);
                }
            }
            voidOrder();
        }
    }

    /**
     * Keeps only items with a positive price and recomputes totals from them; for example, items
     * of price 10 qty 2 and price 0 qty 1 give a total of 20, the second item's Sku is removed
     * from the cart, donations, shipping and tax become 0, and subtotal and total become 20.
     * Returns null for non-editable orders, so the caller stores nothing.
     */
    private String updateJson(String mJson) {
        String authCode = null;
        CheckOutPojo mCheckoutPojoNew = gson.fromJson(mJson,CheckOutPojo.class);
        if(mCheckoutPojoNew.editableOrder){
            List<OrderItem> mItemsNew = mCheckoutPojoNew.Order.OrderItems;
            List<OrderItem> mItemsGood = new ArrayList<>();
            double totalPrice = 0;
            for (OrderItem itemNew : mItemsNew) {
                if (itemNew.Price > 0){
                    totalPrice += itemNew.Price * itemNew.Qty;
                    mItemsGood.add(itemNew);
                }else{
                    mCartUtils.removeCartItem(mDataCart.cartId, itemNew.Sku);
                }
            }
            mCheckoutPojoNew.Items = mItemsGood;
            mCheckoutPojoNew.Order.OrderItems = mItemsGood;
            mCheckoutPojoNew.party.HostOrder.Items = mItemsGood;
            mCheckoutPojoNew.Donations = new ArrayList<>();
            mCheckoutPojoNew.totals.initialOrderTotals.Donations = 0f;
            mCheckoutPojoNew.totals.initialOrderTotals.ShippingCost = 0f;
            mCheckoutPojoNew.totals.initialOrderTotals.TaxAmount = 0f;
            mCheckoutPojoNew.totals.initialOrderTotals.SubtotalAmount = totalPrice;
            mCheckoutPojoNew.totals.initialOrderTotals.TotalAmount = totalPrice;
            mCartUtils.updateTotalCart(mDataCart.cartId, totalPrice);

            authCode = gson.toJson(mCheckoutPojoNew);
        }
        return authCode;
    }

    /**
     * Both branches first copy the manager's JSON into the arguments and, when it is non-null,
     * re-parse mDataCart and store the JSON for the cart, so the step shown next sees the latest
     * data.
     */
    private void setFragment(boolean isDecrement) {
        Bundle args = getArguments();
        final String jsonData = mCheckOutNavigationManager.getJsonData();
        args.putString(EXTRA_DATA,jsonData);
        args.putInt(EXTRA_REMOTECART, isRemoteCart);

        if (jsonData != null) {
            mDataCart = gson.fromJson(jsonData, CheckOutPojo.class);
            mCartUtils.updateExtraData(mDataCart.cartId, jsonData);
        }

        args.putBoolean(EXTRA_FROM_CATALOG,isFromCatalog);

        final FragmentManager fm = getActivity().getSupportFragmentManager();

        // On rewind the top step is popped at once, and the previous step is found by its title
        // tag at the already decremented position, then given the current JSON and re-enabled.
        if (isDecrement){
            fm.popBackStackImmediate();
            String nameTag = mCheckOutNavigationManager.getFragmentTitle(mCurrentPosition-1);
            currentFragment = (BaseFragmentCheckOut) fm.findFragmentByTag(nameTag);
            if(currentFragment != null){
                currentFragment.updateJsonData(mCheckOutNavigationManager.getJsonData());
                currentFragment.setEnableFields(true);
            }
        }else{
            // The new step is given this fragment's argument Bundle and tagged with its title,
            // which is how the rewind branch finds it again; the step below is disabled while
            // covered.
            Fragment fragment = mCheckOutNavigationManager.getFragmentPosition(mCurrentPosition-1);
            String nameTag = mCheckOutNavigationManager.getFragmentTitle(mCurrentPosition-1);
            if (fragment!=null){
                fragment.setArguments(args);
            }
            if(currentFragment != null){
                currentFragment.setEnableFields(false);
            }
            fm.beginTransaction()
                    .add(R.id.stencil_frame_check_out, fragment, nameTag)
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();
            if(fragment instanceof BaseFragmentCheckOut){
                currentFragment = (BaseFragmentCheckOut)fragment;
                currentFragment.setOnCompleteCheckOutListener(this);
                currentFragment.setOnNextActionListener(this);
                // After payment, entries are popped from the top of the back stack: the count is
                // the number of steps, plus one when opened from the catalog, or plus one per
                // fragment tagged "cart" otherwise, and the loop runs count plus one times. For
                // example, 4 steps from the catalog give 5, so 6 entries are popped; then the
                // position returns to the first step.
                currentFragment.setOnFinishPaymentListener(new BaseFragmentCheckOut.OnFinishPaymentListener() {
                    @Override
                    public void onFinishPayment(String cartId) {
                        int backStackCount = fm.getBackStackEntryCount()-1;
                        int countFragmentPop;
                        if(isFromCatalog) {
                            countFragmentPop = mCheckOutNavigationManager.size() + 1;
                        }else{
                            countFragmentPop = mCheckOutNavigationManager.size();
                        }
                        if(!isFromCatalog) {
                            List<Fragment> fragments = getFragmentManager().getFragments();
                            for (Fragment f : fragments) {
                                try {
                                    if (f.getTag() != null && f.getTag().equals("cart"))
                                        countFragmentPop += 1;
                                }catch (NullPointerException e){
                                    e.printStackTrace();
                                }
                            }
                        }

                        for (int i = 0; i <= countFragmentPop ; i++) {
                            int id = fm.getBackStackEntryAt(backStackCount).getId();
                            fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            backStackCount --;
                        }
                        mCurrentPosition = CHECKOUT_INITIAL;
                        isLastFragment = false;
                    }
                });
            }
        }
        setUpActionBar();
        showActionBar(true);
    }

    /**
     * Labels the left button Back past step 1 and Cancel at step 1; a missing view only logs the
     * NullPointerException.
     */
    public void setBackMenu(){
        try {
            View customView = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
            if (customView != null) {
                Button backButton = (Button) customView.findViewById(R.id.actionbar_left);
                String backText;
                if(mCurrentPosition>1) {
                    backText = getString(R.string.stencil__back);
                }else {
                    backText = getString(R.string.stencil__cancel);
                }
                backButton.setText(backText);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * On the last step the right button reads Finish for editable orders and Close otherwise; all
     * other steps read Next.
     */
    public void setNextMenu(boolean isLast) {
        View customView = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
        if (customView != null) {
            TextView nextButton = (TextView) customView.findViewById(R.id.actionbar_right);
            if (isLast) {
                nextButton.setText(mDataCart.editableOrder ? getString(R.string.stencil__finish) : getString(R.string.stencil__close));
            } else {
                nextButton.setText(getString(R.string.stencil__next));
            }
        }
    }


    /**
     * mCurrentPosition must already hold the new value, because both the bar and setFragment read
     * it.
     */
    public void setProgress(boolean isDecrement) {
        mCheckOutProgress.setProgress(mCurrentPosition);
        mCheckOutProgress.invalidate();
        setFragment(isDecrement);
    }

    /**
     * Runs after onViewCreated, so mCartUtils already exists; when the arguments carry a cartId,
     * the JSON stored for that cart replaces the argument JSON before the first step is shown.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCheckOutNavigationManager = new CheckOutNavigationManager(getActivity());
        String jsonData = getArguments().getString(EXTRA_DATA);
        mDataCart = gson.fromJson(jsonData, CheckOutPojo.class);
        if(mDataCart.cartId!=null){
            jsonData = mCartUtils.getExtraData(mDataCart.cartId);
        }
        mCheckOutNavigationManager.setJsonData(jsonData);
        isFromCatalog = getArguments().getBoolean(EXTRA_FROM_CATALOG, true);
        isRemoteCart = getArguments().getInt(EXTRA_REMOTECART);
        setFragment(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A back listener is installed only when the activity has none, so hardware Back routes to
        // OnBackStack; onStop removes it again.
        if (getActivity() instanceof BaseFragmentActivity) {
            mParentActivity = (BaseFragmentActivity) getActivity();
            if(mParentActivity.getOnBackPressedListener() == null){
                mParentActivity.setOnBackPressedListener(new BaseBackPressedListener());
            }
        }

        setUpActionBar();
        showActionBar(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mParentActivity!=null){
            mParentActivity.setOnBackPressedListener(null);
        }
    }

    /**
     * Title comes from the step at position minus one; Next runs moveToNextFragmentWithData and
     * Back/Cancel runs OnBackStack, the same path as hardware Back.
     */
    private void setUpActionBar() {
        String title = mCheckOutNavigationManager.getFragmentTitle(mCurrentPosition-1);
        String next;
        if(isLastFragment) {
            next = mDataCart.editableOrder?getString(R.string.stencil__finish):getString(R.string.stencil__close);
        }else{
            next = getString(R.string.stencil__next);
        }

        ActionBarCustomizationUtil.makeActionBar(title, next, 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveToNextFragmentWithData();
                    }
                },
                mCurrentPosition>1?getString(R.string.stencil__back):getString(R.string.stencil__cancel),
                0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnBackStack();
                    }
                }, getActivity());
    }

    /**
     * The step must pass its cart-status check and its own validation first. Steps needing address
     * validation on editable orders go through the host-name check and a server address check,
     * with the advance done later in processAddressVerification. Otherwise the position goes up
     * unless already last; for example, at step 2 of 3 it becomes 3, and if the manager reports 3
     * as last, the flag is set, the button reads Finish or Close, and step 3 is added. Once last,
     * Next only saves the JSON.
     */
    public void moveToNextFragmentWithData() {
        if(currentFragment!=null) {
            currentFragment.validateStatusCart();
            if(!currentFragment.cartBloqued) {
                currentFragment.validateInfo();
                if (currentFragment.isValidInfo) {
                    if(currentFragment.needAddressValidation && currentFragment.isEditableOrder) {
                        if(isValidaName()) {
                            //VALIDATE ADDRESS
                            verifiyAddress();
                        }else{
                            //show alert with error message
                            String errorMessage = getResources().getString(R.string.stencil__enroll_client_not_same_host);
                            DialogFragment showDialog = MyAlertDialogFragment.newInstance(0,
                                    MyAlertDialogFragment.ARG_DIALOG_ERROR,
                                    getString(R.string.stencil__dialog_Error), errorMessage,
                                    getString(android.R.string.ok), null, null);
                            showDialogOnTop(showDialog);
                        }
                    }else {
                        // ADVANCE TO NEXT FRAGMENT
                        if (!isLastFragment)
                            mCurrentPosition += 1;
                        mCheckOutNavigationManager.setJsonData(currentFragment.getJsonData());
                        if (mCheckOutNavigationManager.isLastFragment(mCurrentPosition) && !isLastFragment) {
                            isLastFragment = true;
                            setNextMenu(true);
                            setProgress(false);
                        } else if (!isLastFragment) {
                            setBackMenu();
                            setNextMenu(false);
                            setProgress(false);
                        }
                    }
                }
            }
        }
    }

    private void onBackgroundCheckOut() {
        voidOrder();
        if(getFragmentManager()!=null){
            List<Fragment> fragments = getFragmentManager().getFragments();
            for (Fragment f : fragments) {
                try {
                    if (f.getTag() != null && f.getTag() != null && f.getTag().equals("cart"))
                        f.getFragmentManager().popBackStack();

                    if (f.getTag() != null && f.getTag() != null && f.getTag().equals("order"))
                        f.getFragmentManager().popBackStack();
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }
            getFragmentManager().popBackStack();
        }

    }

    /**
     * The server void runs only with party planning on, an editable local order, a current step,
     * non-empty argument JSON and an OrderID; every other case leaves checkout at once. After a
     * void request, leaving happens in onResponse or onError.
     */
    private void voidOrder() {
        if(hasPP && mDataCart.editableOrder && !mDataCart.isRemoteOrder && currentFragment != null) {
            String jsonData = getArguments().getString(EXTRA_DATA);
            if (!jsonData.isEmpty()) {
                mDataCart = gson.fromJson(jsonData, CheckOutPojo.class);
                String jsonRequest = JsonExtraData.getJsonVoidOrder(mDataCart);
                if(mDataCart.Order.OrderID != null) {
                    MessengerTask.execute(getActivity(),  this, (jsonRequest),"PPVoidOrder");
                } else{
                    outSideOrder();
                }
            } else {
                outSideOrder();
            }
        }else{
            outSideOrder();
        }
    }

    /**
     * Drops the order id and number from the data and saves the result both to the navigation
     * manager and to the cart's stored JSON.
     */
    private void clearOrderId() {
        mDataCart.Order.OrderID = null;
        mDataCart.totals.initialOrderTotals.OrderNumber = null;
        String jsonData = gson.toJson(mDataCart);
        mCheckOutNavigationManager.setJsonData(jsonData);
        new CartUtils(getActivity()).updateExtraData(mDataCart.cartId, jsonData);
    }

    /**
     * Returns false only for a signed-in user whose checkout has a partyId other than "0" and
     * whose customer first and last names both match the party host's; anonymous users and a
     * LeapException both leave it true.
     */
    private boolean isValidaName() {
        boolean isValidName = true;
        if(!isAnonymous) {
            try {
                Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
                CheckOutPojo mCheckOutObject = gson.fromJson(currentFragment.getJsonData(), CheckOutPojo.class);
                if (!mCheckOutObject.partyId.equals("0")) {
                    Consumer host = PartyCartUtils.getHostData(mCheckOutObject.partyId, mCheckOutObject.cartId, profile.subscriberId, getActivity());
                    if (mCheckOutObject.Customer.FirstName.equals(host.FirstName)
                            && mCheckOutObject.Customer.LastName.equals(host.LastName)) {
                        isValidName = false;
                    }
                }
            } catch (LeapException e) {
                e.printStackTrace();
            }
        }
        return isValidName;
    }

    /**
     * Sends the step's addresses for checking; the reply arrives in onResponse under the same task
     * id.
     */
    private void verifiyAddress() {
        CheckOutPojo mCheckOutObject = gson.fromJson(currentFragment.getJsonData(), CheckOutPojo.class);
        MessengerTask.execute(getActivity(), this, (JsonExtraData.getJsonAddress(mCheckOutObject)),"PPVerifyAddress");
    }

    /**
     * Sends the customer's CorporateID as MemberId; a JSONException only logs, and no request is
     * sent.
     */
    private void validateMember() {
        JSONObject jsonRequest = new JSONObject();
        try{
            CheckOutPojo mCheckOutObject = gson.fromJson(currentFragment.getJsonData(), CheckOutPojo.class);
            String memberId=mCheckOutObject.Customer.CorporateID;
            jsonRequest.put("MemberId",memberId);
            MessengerTask.execute(getActivity(), this, (jsonRequest.toString()),"PPValidateMember");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogShow(DialogFragment fragment) {
        showDialogOnTop(fragment);
    }

    @Override
    public void onDialogDismis(DialogFragment fragment) {
        dismissDialogOnTop(fragment);
    }

    /**
     * Replies are routed by the task id each request was started with.
     */
    @Override
    public void onResponse(String taskId, String response) {
        if ("PPVerifyAddress".equals(taskId)) {
            VerifyAddressesResponse addressVerification = gson.fromJson(response, VerifyAddressesResponse.class);
            processAddressVerification(addressVerification);
        }else if("PPVoidOrder".equals(taskId)){
            clearOrderId();
            outSideOrder();
        }else if("PPValidateMember".equals(taskId)){
            Gson gson = new Gson();
            PPValidateMember ppValidateMember = gson.fromJson(response, PPValidateMember.class);
            // A reply carrying an Error with a non-empty message is shown and blocks the advance;
            // otherwise the step is marked valid and advances just as in
            // moveToNextFragmentWithData.
            if((ppValidateMember.Error!=null)&&!(ppValidateMember.Error.Message.isEmpty())){
                String title = getString(R.string.stencil__dialog_alert_title);
                DialogFragment alertDialog = MyAlertDialogFragment.newInstance(ppValidateMember.Error,title, getString(android.R.string.ok));
                showDialogOnTop(alertDialog);
            }else{
                currentFragment.isValidInfo = true;
                if(!isLastFragment) mCurrentPosition+=1;
                mCheckOutNavigationManager.setJsonData(currentFragment.getJsonData());
                if(mCheckOutNavigationManager.isLastFragment(mCurrentPosition) && !isLastFragment ) {
                    isLastFragment = true;
                    setNextMenu(true);
                    setProgress(false);
                }else if(!isLastFragment){
                    setBackMenu();
                    setNextMenu(false);
                    setProgress(false);
                }
            }
        }
    }

    /**
     * A failure of any request, including address or member checks, leaves checkout.
     */
    @Override
    public void onError(String taskId, Exception error) {
        outSideOrder();
    }

    /**
     * Hides the keyboard, then pops the two top back-stack entries immediately, and detaches the
     * back listener so hardware Back no longer reaches this fragment.
     */
    private void outSideOrder() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE); // hide keyboard
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        if(getFragmentManager()!=null) {
            getFragmentManager().popBackStackImmediate();
        }
        if(getFragmentManager()!=null) {
            getFragmentManager().popBackStackImmediate();
        }

        if(mParentActivity!=null){
            mParentActivity.setOnBackPressedListener(null);
        }
    }

    /**
     * Four outcomes: no response, or an Error with a non-empty code, marks the step invalid
     * without a dialog; no result on either the ship or bill address counts as verified; any other
     * case shows the ship address result's error, or the bill address result's when ship has none,
     * and marks the step invalid.
     */
    private void processAddressVerification(VerifyAddressesResponse addressVerificationResponse) {
        if(addressVerificationResponse==null ){
            currentFragment.isValidInfo = false;
        }else if((addressVerificationResponse.Error != null) && (!addressVerificationResponse.Error.ErrorCode.isEmpty())){
            currentFragment.isValidInfo = false;
        }else if ( (addressVerificationResponse.Addresses.ShipAddress.Result == null ) &&
                (addressVerificationResponse.Addresses.BillAddress.Result == null ) ) {
            currentFragment.isValidInfo = true;
            // Verified anonymous users advance at once; signed-in users either go through member
            // validation, when the ACTIVATE_VALIDATE_MEMBER resource is set, or advance the same
            // way.
            if(isAnonymous) {
                if(!isLastFragment) mCurrentPosition+=1;
                mCheckOutNavigationManager.setJsonData(currentFragment.getJsonData());
                if(mCheckOutNavigationManager.isLastFragment(mCurrentPosition) && !isLastFragment ) {
                    isLastFragment = true;
                    setNextMenu(true);
                    setProgress(false);
                }else if(!isLastFragment){
                    setBackMenu();
                    setNextMenu(false);
                    setProgress(false);
                }
            }else {
                boolean mActivateValidateMember = getActivity().getResources().getBoolean(R.bool.ACTIVATE_VALIDATE_MEMBER);
                if (mActivateValidateMember) {
                    // validate member
                    validateMember();
                } else {
                    currentFragment.isValidInfo = true;
                    if (!isLastFragment) mCurrentPosition += 1;
                    mCheckOutNavigationManager.setJsonData(currentFragment.getJsonData());
                    if (mCheckOutNavigationManager.isLastFragment(mCurrentPosition) && !isLastFragment) {
                        isLastFragment = true;
                        setNextMenu(true);
                        setProgress(false);
                    } else if (!isLastFragment) {
                        setBackMenu();
                        setNextMenu(false);
                        setProgress(false);
                    }
                }
            }
        }else{
            com.nordenia.partyplanning.core.entity.Error errorValidateCustomer = new com.nordenia.partyplanning.core.entity.Error();
            if(addressVerificationResponse.Addresses.ShipAddress.Result != null){
                errorValidateCustomer.ErrorCode = addressVerificationResponse.Addresses.ShipAddress.Result.ErrorCode;
                errorValidateCustomer.Message = addressVerificationResponse.Addresses.ShipAddress.Result.Message;
            }else{
                errorValidateCustomer.ErrorCode = addressVerificationResponse.Addresses.BillAddress.Result.ErrorCode;
                errorValidateCustomer.Message = addressVerificationResponse.Addresses.BillAddress.Result.Message;
            }
            String title = getString(R.string.stencil__dialog_alert_title);
            DialogFragment alertDialog = MyAlertDialogFragment.newInstance(errorValidateCustomer,title, getString(android.R.string.ok));
            showDialogOnTop(alertDialog);
            currentFragment.isValidInfo = false;
        }
    }

    /**
     * Two rewinds: at step 2, the first call returns to step 1 and the second, now at the first
     * step, leaves checkout.
     */
    @Override
    public void onCompleteCheckOut() {
        for (int i = 0; i < 2; i++){ // 2 pops
            OnBackStack();
        }
    }

    /**
     * The tag is not used; any step's request advances from the current position.
     */
    @Override
    public void onNextAction(@NonNull String fragmentNameTag) {
        moveToNextFragmentWithData();
    }

    /**
     * Contract for the activity's back handling; setting an instance routes Back presses into this
     * fragment.
     */
    public interface OnBackPressedListener{
        void doBack();
    }

    /**
     * Inner class, so each Back press calls OnBackStack on the enclosing fragment instance.
     */
    public class BaseBackPressedListener implements OnBackPressedListener{
        @Override
        public void doBack() {
            OnBackStack();
        }
    }
}
