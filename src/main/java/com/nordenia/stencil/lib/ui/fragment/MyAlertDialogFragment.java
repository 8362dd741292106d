/*
 * Shows a modal message dialog whose icon, title, message, optional sub-message and up to three
 * buttons come from the arguments Bundle filled by the static factories, plus an error object held
 * only in a field. On every draw, drawDialog turns that error object, or a plain message wrapped
 * as an Error, into a code and display text through getError, and writes the text back into the
 * arguments. It then binds a horizontal and a vertical copy of each button. A click finds the
 * listener in the target fragment or the host activity, reports the dialog id and dismisses.
 * onResume sizes the window from the screen, and onConfigurationChanged re-inflates and redraws
 * the layout in place.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.ArrayList;
import java.util.List;

public class MyAlertDialogFragment extends BaseDialogFragment {

    /**
     * Keys into the arguments Bundle; the factories write them and drawDialog reads them back on
     * every draw.
     */
    private static final String ARG_TYPE = "typeDialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_SUBMESSAGE = "subMessage";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_HELP = "help";
    private static final String ARG_HASTARGET = "target";
    private static final String ARG_ID = "id";

    /**
     * Dialog type codes stored under ARG_TYPE; drawDialog picks the icon from them, and a value
     * outside 1 to 5 sets no icon.
     */
    public final static int ARG_DIALOG_ALERT = 1;
    public final static int ARG_DIALOG_ERROR = 2;
    public final static int ARG_DIALOG_INFO = 3;
    public final static int ARG_DIALOG_SUCCESSFUL = 4;
    public final static int ARG_DIALOG_GENERAL = 5;

    private ImageView typeDialogImage;
    private TextView titleText;
    private TextView messageText;
    private TextView subMessageText;

    /**
     * Each button exists twice, once in the horizontal row and once in the vertical one; both
     * copies get the same text and listener, and fixButtonsLayout shows only one row.
     */
    private LinearLayout buttonsLayout;
    private Button cancelButton;
    private Button okButton;
    private Button helpButton;

    private LinearLayout vvButtonsLayout;
    private Button vvCancelButton;
    private Button vvOkButton;
    private Button vvHelpButton;
    /**
     * Held per instance, so each dialog keeps its own error. When the fragment is restored without
     * it, drawDialog rebuilds it from the message kept in the arguments Bundle.
     */
    private Object objectError;
    /**
     * Read only by fixButtonsLayout, which treats 0 (LinearLayout.HORIZONTAL) as horizontal and
     * any other value as vertical.
     */
    private int buttonsOrientation = LinearLayout.HORIZONTAL;
    @Inject AuthenticatorService authenticatorService;
    @Inject MobileLibraryManager mobileLibraryManager;


    /**
     * Interface for receiving interaction events.
     * Use this as a template to enforce a standard set of callbacks.
     */
    public interface MyAlertDialogFragmentListener {
        /**
         * The id passed in is the ARG_ID given to the factory, so one listener can tell several
         * dialogs apart; the dialog dismisses itself right after each callback.
         */
        void onPositiveClick(int id);
        void onNegativeClick(int id);
        void onHelpClick(int id);
    }

    /**
     * INFO dialog with an OK button, id 0 and no target, so clicks are reported to the host
     * activity if it implements the listener.
     */
    public static MyAlertDialogFragment newInstance(Resources res, String title, String message) {
    	 return newInstance(null, 0, ARG_DIALOG_INFO, title, message, res.getString(android.R.string.ok), null, null);
    }

    /**
     * ALERT dialog without a title; the title view is made INVISIBLE, so it still takes up its
     * space.
     */
    public static MyAlertDialogFragment newInstance(Resources res, String message) {
        return newInstance(null, 0, ARG_DIALOG_ALERT, null, message, res.getString(android.R.string.ok), null, null);
    }

    public static MyAlertDialogFragment newInstance(int id, int typeDialog, String titleDialog, String message, String positive, String negative, String help) {
    	return newInstance(null, id, typeDialog, titleDialog, message, positive, negative, help);
    }

    /**
     * The object-based factories all land in the five-argument version, which forces the ERROR
     * type and takes the text from the object through getError.
     */
    public static MyAlertDialogFragment newInstance(Object object, String title, String positive) {
        return newInstance(null, 0, object, title, positive);
    }

    public static MyAlertDialogFragment newInstance(int id, Object object, String title, String positive) {
        return newInstance(null, id, object, title, positive);
    }

    /**
     * Same as the other object-based factories with the id and object arguments swapped in order.
     */
    public static MyAlertDialogFragment newInstance(Fragment fragment, Object object, int id, String title, String positive) {
        return newInstance(fragment, id, object, title, positive);
    }

    /**
     * The message is kept in ARG_MESSAGE; drawDialog wraps it in an Error with code "999000". That
     * code matches none of the special cases in getError, so the message is shown as given.
     */
    public static MyAlertDialogFragment newInstance(Fragment fragment, int id, int typeDialog, String title, String message, String positive, String negative, String help) {
    	MyAlertDialogFragment frag = new MyAlertDialogFragment();
        Bundle args = new Bundle();
        // Stored as a flag because drawDialog uses it to choose the listener source: the target
        // fragment when true, the activity when false.
        args.putBoolean(ARG_HASTARGET, (fragment != null));
        args.putInt(ARG_ID, id);
        args.putInt(ARG_TYPE, typeDialog);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        args.putString(ARG_HELP, help);
        frag.setArguments(args);
        // Passing a null fragment here goes with hasTarget being false, so the target fragment is
        // never asked for a listener.
        frag.setTargetFragment(fragment, 0);
        return frag;
    }

    /**
     * Only factory that sets ARG_SUBMESSAGE; with the others the key is absent, getString returns
     * null and the sub-message view is hidden.
     */
    public static MyAlertDialogFragment newInstance(Fragment fragment, int id, int typeDialog, String title, String message, String subMessage, String positive, String negative, String help) {
        MyAlertDialogFragment frag = new MyAlertDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_HASTARGET, (fragment != null));
        args.putInt(ARG_ID, id);
        args.putInt(ARG_TYPE, typeDialog);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_SUBMESSAGE, subMessage);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        args.putString(ARG_HELP, help);
        frag.setArguments(args);
        frag.setTargetFragment(fragment, 0);
        return frag;
    }

    public static MyAlertDialogFragment newInstance(Fragment fragment, int id, Object object, String title, String positive) {
        MyAlertDialogFragment frag = new MyAlertDialogFragment();
        // Kept in a field, not in the Bundle; ARG_MESSAGE is absent at first and is only filled by
        // drawDialog with the mapped text after the first draw.
        frag.objectError = object;
        Bundle args = new Bundle();
        args.putBoolean(ARG_HASTARGET, (fragment != null));
        args.putInt(ARG_ID, id);
        // The type is always ERROR here, and there are no negative or help buttons.
        args.putInt(ARG_TYPE, ARG_DIALOG_ERROR);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, null);
        args.putString(ARG_HELP, null);
        frag.setArguments(args);
        frag.setTargetFragment(fragment, 0);
        return frag;
    }

    public static MyAlertDialogFragment newInstance(Fragment fragment, String title, String message) {
         // fragment must be non-null here, because its getString supplies the OK label.
         return newInstance(fragment, 0, ARG_DIALOG_INFO, title, message, fragment.getString(android.R.string.ok), null, null);
    }

    /**
     *
     * @param error - el error puede ser LeapError, LeapException u objeto Error
     * @param context - context para obtener los mensajes
     * @return - una lista de error cuyo indice 0 es el codigo de error y el indice 1 es el mensaje
     */
    private static List<String> getError(Object error, Context context) {
        // Stays empty when error is null or of none of the three handled types; drawDialog then
        // draws no text and binds no buttons.
        List<String> error_ = new ArrayList<>();
        // Code 0 maps to the unknown-error string, codes 317, 318 and 414 map to the no-internet
        // string, 360 maps to the uninitialized-library string, 314 and 330 map to the
        // login-needed string, and any other code shows the object's own description.
        if (error instanceof com.nordenia.leaplibrary.commons.error.LeapError) {
            com.nordenia.leaplibrary.commons.error.LeapError e_ = (com.nordenia.leaplibrary.commons.error.LeapError) error;
            if (e_.code == 0) {
                error_.add(String.valueOf(e_.code));
                error_.add(context.getString(R.string.LFDK_ERROR__UNKWNOW_ERROR));
            } else if (e_.code != 317 && e_.code != 318 && e_.code != 414 ) {
                // Inner message
                if (e_.code == 360) {
                    error_.add(String.valueOf(e_.code));
                    error_.add(context.getString(R.string.LFDK_ERROR__LEAPMOBILELIBRARY_UNINITIALIZED));
                }else if(e_.code == 314){
                    error_.add(String.valueOf(e_.code));
                    error_.add(context.getString(R.string.LFDK_ERROR__LOGIN_NEEDED));
                }else if (e_.code == 330) {
                    error_.add(String.valueOf(e_.code));
                    error_.add(context.getString(R.string.LFDK_ERROR__LOGIN_NEEDED));
                }else{
                    // Fallback: the description is shown as received and may be null, in which
                    // case drawDialog leaves the message view untouched.
                    error_.add(String.valueOf(e_.code));
                    error_.add(e_.description);
                }
            } else {
                // No internet connection
                error_.add(String.valueOf(e_.code));
                error_.add(context.getString(R.string.stencil__no_internet_connection_generic));
            }
        } else if (error instanceof com.nordenia.leaplibrary.commons.error.LeapException) {
            // Same code-to-text mapping as the LeapError branch, applied to the exception type.
            com.nordenia.leaplibrary.commons.error.LeapException e_ = (com.nordenia.leaplibrary.commons.error.LeapException) error;
            if (e_.code == 0) {
                error_.add(String.valueOf(e_.code));
                error_.add(context.getString(R.string.LFDK_ERROR__UNKWNOW_ERROR));
            } else if (e_.code != 317 && e_.code != 318 && e_.code != 414 ) {
                // Inner message
                if (e_.code == 360) {
                    error_.add(String.valueOf(e_.code));
                    error_.add(context.getString(R.string.LFDK_ERROR__LEAPMOBILELIBRARY_UNINITIALIZED));
                }else if(e_.code == 314){
                    error_.add(String.valueOf(e_.code));
                    error_.add(context.getString(R.string.LFDK_ERROR__LOGIN_NEEDED));
                }else if (e_.code == 330) {
                    error_.add(String.valueOf(e_.code));
                    error_.add(context.getString(R.string.LFDK_ERROR__LOGIN_NEEDED));
                }else{
                    error_.add(String.valueOf(e_.code));
                    error_.add(e_.description);
                }
            } else {
                // No internet connection
                error_.add(String.valueOf(e_.code));
                error_.add(context.getString(R.string.stencil__no_internet_connection_generic));
            }
        } else if (error instanceof com.nordenia.partyplanning.core.entity.Error) {
            com.nordenia.partyplanning.core.entity.Error e_ = (com.nordenia.partyplanning.core.entity.Error) error;
            // Codes are compared as strings, so a value such as "9001" does not match "09001".
            if (e_.ErrorCode.equals("09001")) {
                //09001: Recoverable error: Error en el Backend esperando ser recuperado, esperar.
                String customMessage = context.getString(R.string.stencil__recoverable_error_message);
                error_.add(e_.ErrorCode);
                error_.add(customMessage);

            } else if (e_.ErrorCode.equals("10000")) {
                //10000: Non-recoverable error: Error en el Backend que requiere atención humana.
                String customMessage = context.getString(R.string.stencil__non_recoverable_error_message);
                error_.add(e_.ErrorCode);
                // The folio is appended right after the resource text with no separator, so the
                // text "Reference: " and folio "A12" give "Reference: A12".
                error_.add(customMessage + e_.Folio);

            } else if (e_.ErrorCode.equals("11000")) {
                // Unhandled error: Error no programado en el Backend.
                String customMessage = context.getString(R.string.stencil__unhandled_error_message);
                error_.add(e_.ErrorCode);
                error_.add(customMessage);


            } else {
                // Inner message
                error_.add(e_.ErrorCode);
                // Fallback used by the "999000" wrapper that drawDialog builds, so a plain message
                // passes through unchanged.
                error_.add(e_.Message);
            }
        }
        // Either empty or exactly two entries: index 0 is the code as text and index 1 is the
        // message, which may be null.
        return error_;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Must run before the dialog's content is set, as Window.requestFeature requires, which is
        // why it is in onCreateView rather than later.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside taps do not close the dialog; it closes through its buttons.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.stencil_dialog_fragment, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // On tablets the window size comes from the longer screen side. Example: a 1600x2560 px
        // screen at density 2 is 800 dp at its smallest, above 720, so the layout is 2560*0.4 by
        // 2560*0.35, which is 1024 by 896 px.
        if (isTablet()) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int widthPixels = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float scaleFactor = metrics.density;
            float widthDp = widthPixels / scaleFactor;
            float heightDp = heightPixels / scaleFactor;
            // Smallest width in dp, used only to choose between the two tablet ratios; both sizes
            // use the longer side, so the window keeps the same size in either orientation.
            float smallestWidth = Math.min(widthDp, heightDp);

            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            width = Math.max(width, height);
            if (smallestWidth > 720) {
                //if tablet is 10"
                window.setLayout((int)(width * 0.4), (int)(width * 0.35));

            } else {
                //if tablet is 7"
                window.setLayout((int)(width * 0.5), (int)(width * 0.4));

            }
            window.setGravity(Gravity.CENTER);
        } else {
            // On anything else the dialog fills the whole screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first draw happens here, once the view from onCreateView exists.
        drawDialog(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only reached when the host activity handles the configuration change itself and is not
        // recreated; the views are rebuilt inside the existing root.
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater  = LayoutInflater.from(getActivity());
        ViewGroup viewGroup      = (ViewGroup)getView();

        populateViewForOrientation(inflater, viewGroup);
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        // With a root given and no attach flag, inflate attaches the layout and returns viewGroup
        // itself, so drawDialog searches the whole rebuilt tree.
        View view =  inflater.inflate(R.layout.stencil_dialog_fragment, viewGroup);
        // Redraws from the same arguments and this dialog's objectError. Fields and listeners
        // are rebound to the new views.
        drawDialog(view);
    }

    private void drawDialog(View view) {
        ValidatorUtils.getAllPopupEditTextFromView(view);

        // Views are looked up again on each draw, so after a re-inflation the fields point at the
        // new views, not at the removed ones.
        typeDialogImage = (ImageView)view.findViewById(R.id.stencil_dialog_type);
        titleText       = (TextView)view.findViewById(R.id.stencil_dialog_title);
        messageText     = (TextView)view.findViewById(R.id.stencil_dialog_message);
        subMessageText  = (TextView)view.findViewById(R.id.stencil_dialog_submessage);

        //Buttons

        okButton        = (Button)view.findViewById(R.id.stencil_dialog_message_ok);
        vvOkButton      = (Button)view.findViewById(R.id.vertical_stencil_dialog_message_ok);
        cancelButton    = (Button)view.findViewById(R.id.stencil_dialog_message_cancel);
        vvCancelButton  = (Button)view.findViewById(R.id.vertical_stencil_dialog_message_cancel);
        helpButton      = (Button)view.findViewById(R.id.stencil_dialog_message_help);
        vvHelpButton    = (Button)view.findViewById(R.id.vertical_stencil_dialog_message_help);

        buttonsLayout   = (LinearLayout)view.findViewById(R.id.llHorizontal);
        vvButtonsLayout = (LinearLayout)view.findViewById(R.id.llVertical);

        // Arguments are read on every draw. The message is taken from objectError, which is
        // built from ARG_MESSAGE when the dialog was given a message, or restored without it.
        final boolean hasTarget = getArguments().getBoolean(ARG_HASTARGET);
        final int id = getArguments().getInt(ARG_ID);
        String title = getArguments().getString(ARG_TITLE);
        String subMessage = getArguments().getString(ARG_SUBMESSAGE);
        int type = getArguments().getInt(ARG_TYPE);
        String positive = getArguments().getString(ARG_POSITIVE);
        String negative = getArguments().getString(ARG_NEGATIVE);
        String help = getArguments().getString(ARG_HELP);
        // A null ARG_MESSAGE still counts as present: the message factories always write the key,
        // so the wrapper gets a null Message and the message view keeps the layout text.
        if (objectError == null && getArguments().containsKey(ARG_MESSAGE)) {
            com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = "999000";
            error.Message = getArguments().getString(ARG_MESSAGE);
            objectError = error;
        }
        List<String> error_ = getError(objectError, getContext());

        // With an empty list nothing below runs: no icon, texts, buttons or row choice are set.
        if (error_.size() > 0) {
            String message = error_.get(1);
            // Writes the shown text back so that a recreated fragment, whose objectError is gone,
            // rebuilds it as a "999000" Error and shows the same text. For example, a LeapError
            // with code 314 stores the login-needed string, and later draws show it unchanged.
            getArguments().putString(ARG_MESSAGE, message);

            switch (type) {
            case ARG_DIALOG_ALERT:
                typeDialogImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_alert_message));
                break;
    
            case ARG_DIALOG_ERROR:
                typeDialogImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_error_message));
                break;
    
            case ARG_DIALOG_INFO:
                typeDialogImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_message));
                break;
    
            case ARG_DIALOG_SUCCESSFUL:
                typeDialogImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_successful_message));
                break;
            case ARG_DIALOG_GENERAL:
            	typeDialogImage.setImageDrawable(getResources().getDrawable(R.drawable.stencil__login_logo));
                break;
            }
    
            if (title != null) {        
                titleText.setText(title);
            } else {
                // INVISIBLE keeps the title's space in the layout, unlike GONE.
                titleText.setVisibility(View.INVISIBLE);
            }
    
            if (message != null) {
                messageText.setText(message);
            }
    
            if (subMessage != null) {
                subMessageText.setText(subMessage);
            } else {
                subMessageText.setVisibility(View.INVISIBLE);
            }
    
            // A button is made visible and wired only when its label is non-null, so buttons with
            // a null label get no listener from this method.
            if (positive != null) {
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(positive);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Resolved at click time, not at draw time, so the current target fragment
                        // or activity receives the call.
                        MyAlertDialogFragmentListener listener = null;
                        if (hasTarget) {
                            try {
                                // If the target or activity does not implement the listener, the
                                // cast fails and is ignored, listener stays null, and the dialog
                                // still dismisses.
                                listener = (MyAlertDialogFragmentListener)getTargetFragment();
                            } catch (ClassCastException e) {
                            }
                        } else {
                            try {
                                listener = (MyAlertDialogFragmentListener)getActivity();
                            } catch (ClassCastException e) {
                            }
                        }
                        if (listener!=null) {
                            listener.onPositiveClick(id);
                        }
                        // Dismisses after the callback, whether or not a listener was found.
                        MyAlertDialogFragment.this.dismiss();
                    }
                });
    
                // Vertical twin of the OK button, with the same behavior; which row shows is
                // decided later by fixButtonsLayout.
                vvOkButton.setVisibility(View.VISIBLE);
                vvOkButton.setText(positive);
                vvOkButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MyAlertDialogFragmentListener listener = null;
                        if (hasTarget) {
                            try {
                                listener = (MyAlertDialogFragmentListener)getTargetFragment();
                            } catch (ClassCastException e) {
                            }
                        } else {
                            try {
                                listener = (MyAlertDialogFragmentListener)getActivity();
                            } catch (ClassCastException e) {
                            }
                        }
                        if (listener!=null) {
                            listener.onPositiveClick(id);
                        }
                        MyAlertDialogFragment.this.dismiss();
                    }
                });
            }
    
            // Negative button: same listener lookup and dismissal as OK, but reports
            // onNegativeClick.
            if (negative != null) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(negative);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MyAlertDialogFragmentListener listener = null;
                        if (hasTarget) {
                            try {
                                listener = (MyAlertDialogFragmentListener)getTargetFragment();
                            } catch (ClassCastException e) {
                            }
                        } else {
                            try {
                                listener = (MyAlertDialogFragmentListener)getActivity();
                            } catch (ClassCastException e) {
                            }
                        }
                        if (listener!=null) {
                            listener.onNegativeClick(id);
                        }
                        MyAlertDialogFragment.this.dismiss();
                    }
                });
    
                vvCancelButton.setVisibility(View.VISIBLE);
                vvCancelButton.setText(negative);
                vvCancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MyAlertDialogFragmentListener listener = null;
                        if (hasTarget) {
                            try {
                                listener = (MyAlertDialogFragmentListener)getTargetFragment();
                            } catch (ClassCastException e) {
                            }
                        } else {
                            try {
                                listener = (MyAlertDialogFragmentListener)getActivity();
                            } catch (ClassCastException e) {
                            }
                        }
                        if (listener!=null) {
                            listener.onNegativeClick(id);
                        }
                        MyAlertDialogFragment.this.dismiss();
                    }
                });
            }
    
            // Help button: same listener lookup and dismissal, and reports onHelpClick; the dialog
            // closes after help too.
            if (help != null) {
                helpButton.setVisibility(View.VISIBLE);
                helpButton.setText(help);
                helpButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MyAlertDialogFragmentListener listener = null;
                        if (hasTarget) {
                            try {
                                listener = (MyAlertDialogFragmentListener)getTargetFragment();
                            } catch (ClassCastException e) {
                            }
                        } else {
                            try {
                                listener = (MyAlertDialogFragmentListener)getActivity();
                            } catch (ClassCastException e) {
                            }
                        }
                        if (listener!=null) {
                            listener.onHelpClick(id);
                        }
                        MyAlertDialogFragment.this.dismiss();
                    }
                });
    
                vvHelpButton.setVisibility(View.VISIBLE);
                vvHelpButton.setText(help);
                vvHelpButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        MyAlertDialogFragmentListener listener = null;
                        if (hasTarget) {
                            try {
                                listener = (MyAlertDialogFragmentListener)getTargetFragment();
                            } catch (ClassCastException e) {
                            }
                        } else {
                            try {
                                listener = (MyAlertDialogFragmentListener)getActivity();
                            } catch (ClassCastException e) {
                            }
                        }
                        if (listener!=null) {
                            listener.onHelpClick(id);
                        }
                        MyAlertDialogFragment.this.dismiss();
                    }
                });
            }
            // Runs last so only the chosen row of buttons is shown.
            fixButtonsLayout();

        }

    }

    /**
     * Only stores the value; it takes effect the next time drawDialog runs, so call it before the
     * view is created or before a redraw.
     */
    public void toggleOrientation(int orientation){
        buttonsOrientation = orientation;
    }

    /**
     * Compares against 0, the value of LinearLayout.HORIZONTAL; VERTICAL (1) or any other value
     * shows the vertical row.
     */
    private void fixButtonsLayout(){
        if(buttonsOrientation==0){
            vvButtonsLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }else{
            vvButtonsLayout.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);
        }
    }
}
