/*
 * Turns a text field into a picker whose text shows the chosen option and cannot be typed into. A
 * touch release or gaining focus calls showDialog, which opens one of three things: a
 * StateSelectionDialogFragment over the ListAdapter, the PopupWindow list built by setPopUpMenu,
 * or an AlertDialog with a message; the adapter is checked first. Choices come back through
 * stateSelectedListener, onItemClick, onMenuItemClick or the setOption and setItem calls, which
 * write the field text, remember the position in optionSelected and tell the matching listener.
 * Typing is blocked by swapping input filters, so each programmatic setText of a non-empty value
 * in the selection paths is wrapped in enableInput and disableInput. isDialogVisible keeps a
 * second dialog from opening while one is up.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.nordenia.networkbuilder.ui.cashcarry.StateSelectionDialogFragment;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;

public class PopupEditAdapter extends PopupEditText implements PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener {
    /**
     * Options for the fragment dialog; when it has items it takes precedence over the popup list
     * in showDialog.
     */
    private ListAdapter adapter;
    /**
     * Set by setAdapter so the next showDialog builds a fresh dialog fragment instead of reusing
     * the old one.
     */
    private boolean adapterHasChanged;
    /**
     * True while a dialog is treated as open; showDialog does nothing while it is set, and the
     * selection, dismiss, OK button and failure paths clear it.
     */
    private boolean isDialogVisible;
    private StateSelectionDialogFragment dialog;
    private PopupMenu popupMenu;
    private OnItemSelectedListener onItemSelectedListener;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnPopUpItemClickListener onPopUpItemClickListener;
    private OnClearClickListener onClearClickListener;
    /**
     * Intrinsic width of the clear drawable in pixels, stored by setClearButton for the tap test
     * in onTouchEvent; it stays 0 until that method runs.
     */
    private int width;
    /**
     * Installed by enableInput so the text can change.
     */
    private InputFilter[] emptyInputFilter = new InputFilter[0];
    /**
     * Holds the blocking filters while input is allowed and is null while they are installed, so
     * null means input is blocked; it starts non-null, so the field accepts input until the first
     * disableInput.
     */
    private InputFilter[] savedInputFilters = new InputFilter[]{
            new InputFilter() {
                public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {

                    // A deletion has an empty source, and returning the replaced part of dst keeps
                    // it. Any insertion becomes "", so neither typing nor setText of a non-empty
                    // string gets through.
                    if (src.length() < 1) {
                        return dst.subSequence(dstart, dend);
                    }

                    return "";
                }
            }};

    /**
     * Position of the chosen option, or -1 when none is chosen.
     */
    private int optionSelected = -1;
    /**
     * When non-empty, a touch release opens an error dialog with this text instead of the picker.
     */
    private String disabledMessage = "";
    /**
     * Items of the popup list set by setPopUpMenu(PopUpMenuItem[]); onItemClick, setItemById and
     * onclickItem act on them by position.
     */
    PopUpMenuItem []array;
    PopupWindow changeStatusPopUp;
    /**
     * Id of the popup item last chosen through onclickItem on an enabled view.
     */
    private String idPopUp;
    /**
     * Set once a popup list is built; lets showDialog use the PopupWindow when the adapter is null
     * or empty.
     */
    private boolean popUpMenuHasChanged;
    /**
     * Read from the PopupEditAdapterSelectNextFocusable attribute, default true; decides whether a
     * dialog selection moves focus to the next view below.
     */
    private boolean mSelectNextFocus = true;

    public PopupEditAdapter(Context context) {
        super(context);
        initView(null);
    }

    public PopupEditAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public PopupEditAdapter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    /**
     * Returns the view's bounds in screen coordinates, or null when the view is null or its
     * position cannot be read. Example: a 200x50 view at screen (10, 300) gives left 10, top 300,
     * right 210, bottom 350.
     */
    public static Rect locateView(View v) {
        int[] loc_int = new int[2];
        Rect location = null;
        if (v != null) {
            try {
                v.getLocationOnScreen(loc_int);
            } catch (NullPointerException npe) {
                return location;
            }

            location = new Rect();
            location.left = loc_int[0];
            location.top = loc_int[1];
            location.right = location.left + v.getWidth();
            location.bottom = location.top + v.getHeight();

        }
        return location;

    }

    /**
     * Shows the clear icon at the right edge only when hasClearButton is true, that is when the
     * view is enabled; the width is saved even when the icon is hidden. Call it again after the
     * enabled state changes so the icon follows it.
     */
    public void setClearButton() {
        Drawable xDrawable = getResources().getDrawable(R.drawable.stencil__ic_clean);
        width = xDrawable.getIntrinsicWidth();
        xDrawable.setBounds(0, 0, width, xDrawable.getIntrinsicHeight());
        xDrawable = this.hasClearButton() ? xDrawable : null;

        this.setCompoundDrawables(null, null, xDrawable, null);
    }

    /**
     * @param onItemSelectedListener
     *         Sets a custom listener for the selection event in the dialog.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public void setPopUpMenuHasChanged(boolean popUpMenuHasChanged) {
        this.popUpMenuHasChanged = popUpMenuHasChanged;
    }

    public void setOnPopUpItemClickListener(OnPopUpItemClickListener onPopUpItemClickListener) {
        this.onPopUpItemClickListener = onPopUpItemClickListener;
    }

    public void setOnClearClickListener(OnClearClickListener onClearClickListener) {
        this.onClearClickListener = onClearClickListener;
    }

    public String getIdPopUp() {
        return idPopUp;
    }

    @Override
    void initView(AttributeSet attrs) {
        super.initView(attrs);

        // With null attrs, as from the one-argument constructor, the attribute falls back to its
        // default of true.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PopupEditAdapter);
        mSelectNextFocus = a.getBoolean(R.styleable.PopupEditAdapter_PopupEditAdapterSelectNextFocusable, true);
        a.recycle();

    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining focus blocks typing and opens the picker; if the soft keyboard is up it is
        // hidden first and the picker opens 600 ms later.
        if (focused) {
            disableInput();
            if (Utils.isVisibleKeyboard(this.getContext())) {
                Utils.hideKeyboard(this);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showDialog();
                    }
                }, 600);
            } else {
                showDialog();
            }
            // Focusability is dropped in both branches; onclickItem turns it back on after a popup
            // selection.
            this.setFocusable(false);
        } else {
            this.setFocusable(false);
            enableInput();
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        if (event.getAction() == MotionEvent.ACTION_UP && this.isEnabled()) {
            // Touch on the clear drawable at the right edge
            int limit = this.getWidth() - (width + this.getPaddingRight());
            if (getCompoundDrawables()[2] != null && event.getX() > limit) {
                this.setText("");
                if (onClearClickListener != null) {
                    onClearClickListener.onClearClick(this);
                }
                return true;
            }
        }

        // Otherwise a release on an enabled view opens the picker or, when a disabled message is
        // set, the error dialog; every event is reported as handled and super's touch handling is
        // skipped.
        if (this.isEnabled() && disabledMessage.length() == 0 && event.getAction() == MotionEvent.ACTION_UP) {
            if (Utils.isVisibleKeyboard(this.getContext())) {
                Utils.hideKeyboard(this);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showDialog();
                    }
                }, 600);
            } else {
                showDialog();
            }
        } else if (this.isEnabled() && disabledMessage.length() > 0 && event.getAction() == MotionEvent.ACTION_UP) {
            showDisabledDialog();
        }
        return true;
    }

    public int getOption() {
        return optionSelected;
    }

    /**
     * Selects by adapter position without notifying listeners; -1 clears the text. Filters are
     * lifted around setText because the blocking filter would turn the new text into an empty
     * string. Throws if no adapter is set.
     */
    public void setOption(int optionSelected) {
        if (adapter == null) {
            throw new IllegalStateException("Don't call setOption without an adapter");
        }
        enableInput();

        if(optionSelected == -1){
            this.setText("");
        }else{
            this.setText(adapter.getItem(optionSelected).toString());
        }

        disableInput();
        this.optionSelected = optionSelected;
    }

    /**
     * Refused while a dialog is open; otherwise the new adapter is used from the next showDialog.
     */
    public void setAdapter(ListAdapter adapter) {
        if (isDialogVisible) {
            throw new IllegalStateException("Don't call setAdapter when the dialog is show");
        }

        adapterHasChanged = true;
        this.adapter = adapter;
    }

    /**
     * A non-empty message makes touches show an error dialog; an empty one restores the picker.
     */
    public void setdisabledMessage(String message) {
        disabledMessage = message;
    }

    public void showDialog() {

        // The flag is set before anything opens so a second touch or the delayed call cannot open
        // another dialog; the catch clears it again if opening fails, for example when the context
        // is not a FragmentActivity or the tag is not a String.
        if (!isDialogVisible) {
            try {
                InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
                isDialogVisible = true;
                // A new dialog is built only when the adapter changed or none exists yet.
                if (adapterHasChanged || dialog == null) {

                    String father = (String) this.getTag();
                    if (adapter != null && adapter.getCount() > 0) {
                        FragmentActivity activity = (FragmentActivity) this.getContext();
                        // Selection and dismissal come back through stateSelectedListener, which
                        // clears isDialogVisible.
                        dialog = StateSelectionDialogFragment.newInstance(adapter, stateSelectedListener);
                        FragmentManager fm = activity.getSupportFragmentManager();
                        dialog.show(fm, "states");
                    } else if (popUpMenuHasChanged) {
                        // The popup opens at the view's bottom-left corner in screen coordinates;
                        // a null location throws and lands in the catch. The PopupWindow reports
                        // no close back to this class, so the flag is cleared at once.
                        Rect location = locateView(this);

                        changeStatusPopUp.showAtLocation(this, Gravity.TOP | Gravity.LEFT, location.left, location.bottom);
                        isDialogVisible = false;
                    } else {
                        // With neither adapter nor tag, the disabled message is shown, or the
                        // default string when it is empty; otherwise the view's tag, which must be
                        // a String, is the message.
                        String s = (adapter == null && father == null) ? disabledMessage.isEmpty() ? this.getContext().getString(R.string.stencil__data_download) : disabledMessage : father;

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                this.getContext());

                        alertDialogBuilder.setMessage(s).setCancelable(
                                false).setPositiveButton(
                                this.getContext().getString(R.string.stencil__ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        // The dialog is not cancelable, so this button is its only
                                        // way to close and clear the flag.
                                        isDialogVisible = false;
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    }
                }
            } catch (Exception e) {
                isDialogVisible = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * The context must be a BaseFragmentActivity; the error dialog is shown through that activity
     * with the disabled message as its text.
     */
    private void showDisabledDialog() {
        BaseFragmentActivity activity = (BaseFragmentActivity) this.getContext();
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(
                0,
                MyAlertDialogFragment.ARG_DIALOG_ERROR,
                this.getResources().getString(R.string.stencil__dialog_Error),
                disabledMessage,
                this.getResources().getString(android.R.string.ok),
                null,
                null
        );
        activity.showDialogOnTop(myAlertDialogFragment);
    }

    /**
     * Handles a dialog click by position the same way stateSelectedListener does, without the
     * focus move, and clears isDialogVisible on click or cancel.
     */
    private class InternalListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (optionSelected != which) {
                enableInput();
                PopupEditAdapter.this.setText(adapter.getItem(which).toString());
                disableInput();
                optionSelected = which;
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.notifySelection(which);
                }
            }
            isDialogVisible = false;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            isDialogVisible = false;
        }

    }

    private StateSelectionDialogFragment.OnStateSelectedListener stateSelectedListener =
            new StateSelectionDialogFragment.OnStateSelectedListener() {

                @Override
                public void notifyStateSelection(int which) {
                    // Picking the already selected position changes nothing and notifies no one; a
                    // new position updates the text, optionSelected and the listener.
                    if (optionSelected != which) {
                        enableInput();
                        PopupEditAdapter.this.setText(adapter.getItem(which).toString());
                        disableInput();
                        optionSelected = which;
                        if (onItemSelectedListener != null) {
                            onItemSelectedListener.notifySelection(which);
                        }
                    }
                    isDialogVisible = false;
                    // Focus moves to the nearest view below only when mSelectNextFocus is set and
                    // that view is enabled.
                    View nextFocus = focusSearch(FOCUS_DOWN);
                    if (mSelectNextFocus && nextFocus != null && nextFocus.isEnabled()) {
                        nextFocus.requestFocus();
                    }
                }

                @Override
                public void notifyDismiss() {
                    isDialogVisible = false;
                }
            };

    /**
     * Installs the blocking filters; does nothing when they are already installed, so repeated
     * calls are harmless.
     */
    private void disableInput() {
        if (savedInputFilters != null) {
            setFilters(savedInputFilters);
            savedInputFilters = null;
        }
    }

    /**
     * Saves the installed blocking filters and removes all filters; does nothing when input is
     * already allowed.
     */
    private void enableInput() {
        if (savedInputFilters == null) {
            savedInputFilters = getFilters();
            setFilters(emptyInputFilter);
        }
    }

    /**
     * Builds the PopupWindow list from the items, routes item clicks to onItemClick, keeps the
     * array for selection by position or id, and enables the view. Once set, showDialog uses this
     * popup whenever the adapter is null or empty.
     */
    public void setPopUpMenu(PopUpMenuItem[] array) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout1 = layoutInflater.inflate(R.layout.stencil__dialogfragment_states, null);
        changeStatusPopUp = new PopupWindow(getContext());

        changeStatusPopUp.setContentView(layout1);
        changeStatusPopUp.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        changeStatusPopUp.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

        // set our adapter and pass our pop up window contents

        changeStatusPopUp.setFocusable(true);
        changeStatusPopUp.setBackgroundDrawable(new BitmapDrawable());

        ArrayAdapter<PopUpMenuItem> adapterCountries = new ArrayAdapter<PopUpMenuItem>(getContext(), R.layout.popup_item, array);

        ListView mListViewStates = (ListView) layout1.findViewById(R.id.lv_states);

        mListViewStates.setAdapter(adapterCountries);

        mListViewStates.setOnItemClickListener(this);


        popUpMenuHasChanged = true;
        this.setEnabled(true);

        this.array = array;
    }

    /**
     * Same popup as the array overload but leaves array untouched; while array is null, clicks
     * reach the listener as a new PopUpMenuItem tagged with the adapter item, and the text is not
     * changed.
     */
    public void setPopUpMenu(ArrayAdapter adapter) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout1 = layoutInflater.inflate(R.layout.stencil__dialogfragment_states, null);
        changeStatusPopUp = new PopupWindow(getContext());

        changeStatusPopUp.setContentView(layout1);
        changeStatusPopUp.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        changeStatusPopUp.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

        // set our adapter and pass our pop up window contents

        changeStatusPopUp.setFocusable(true);
        changeStatusPopUp.setBackgroundDrawable(new BitmapDrawable());

        ListView mListViewStates = (ListView) layout1.findViewById(R.id.lv_states);

        mListViewStates.setAdapter(adapter);
        mListViewStates.setOnItemClickListener(this);

        popUpMenuHasChanged = true;
        this.setEnabled(true);

    }
    /**
     * Selects a popup item by position as a click would; ignored before a popup exists or for -1.
     */
    public void setItemPopUpMenu(int position){
        if(popUpMenuHasChanged && position != -1) {
            onclickItem(position);
        }
    }

    /**
     * Needs setPopUpMenu(PopUpMenuItem[]) to have been called first. Items are compared in order
     * and the first matching id wins; a null id or null item throws inside the try and is printed
     * and skipped, so a null id matches nothing. onclickItem then writes the title again with the
     * filters lifted.
     */
    public void setItemById(String id){
        for (int i=0; i<array.length; i++) {
            PopUpMenuItem popUpMenuItem = array[i];
            try {
                if(id.equals(popUpMenuItem.getId())){
                    this.setText(popUpMenuItem.getTitle());
                    onclickItem(i);
                    return;
                }
            }catch (NullPointerException npe){
                npe.printStackTrace();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        this.setError(null);
        this.setFocusable(false);
        this.setText(item.getTitle());
        if (onMenuItemClickListener != null) {
            onMenuItemClickListener.onMenuItemClick(this, item.getItemId());
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is closed before the selection is handled.
        changeStatusPopUp.dismiss();
        if (array == null) {
            PopUpMenuItem popUpMenuItem = new PopUpMenuItem();
            popUpMenuItem.setTag(parent.getItemAtPosition(position));

            if (onPopUpItemClickListener != null) {
                onPopUpItemClickListener.onPopUpItemClick(this, popUpMenuItem, position);
            }
        } else {
            onclickItem(position);
        }
    }

    /**
     * Bounds-checked selection; out-of-range positions and an empty or missing array are ignored.
     */
    public void setItemPopUp(int position) {
        if (array != null && array.length > 0) {
            if (position >= 0 && position < array.length) {
                onclickItem(position);
            }
        }
    }

    /**
     * On an enabled view: clears the error, records the item id, notifies the listener before
     * optionSelected is updated, so getOption still returns the previous position inside the
     * callback, then writes the title with filters lifted. On a disabled view only the text and
     * focusability change and focus moves to the next view below; no listener is called.
     */
    private void onclickItem(int position) {
        if (array != null) {
            if (this.isEnabled()) {
                try {
                    PopUpMenuItem popUpMenuItem = array[position];
                    this.setError(null);
                    this.idPopUp = popUpMenuItem.getId();
                    this.setFocusable(true);

                    if (onPopUpItemClickListener != null) {
                        onPopUpItemClickListener.onPopUpItemClick(this, popUpMenuItem, position);
                    }
                    optionSelected = position;
                    // Remembers whether typing was blocked so the filter state after setText
                    // matches the state before.
                    boolean inputBlocked = savedInputFilters == null;
                    enableInput();
                    this.setText(popUpMenuItem.getTitle());
                    if (inputBlocked) {
                        disableInput();
                    }
                    View nextFocus = focusSearch(FOCUS_DOWN);
                    if (nextFocus != null && this.getRootView() == nextFocus.getRootView()) {
                        nextFocus.isEnabled();
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            } else {
                try {
                    PopUpMenuItem popUpMenuItem = array[position];
                    this.setError(null);
                    this.setText(popUpMenuItem.getTitle());
                    this.setFocusable(true);
                    View nextFocus = focusSearch(FOCUS_DOWN);
                    if (nextFocus != null) {
                        nextFocus.requestFocus();
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        }
    }

    @Override
    protected boolean hasClearButton() {
        return this.isEnabled();
    }

    public interface OnItemSelectedListener {
        void notifySelection(int which);
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(View view, int itemId);
    }

    public interface OnPopUpItemClickListener {
        void onPopUpItemClick(View view, PopUpMenuItem popUpMenuItem, int itemId);
    }

    public interface OnClearClickListener {
        void onClearClick(View view);
    }

}
