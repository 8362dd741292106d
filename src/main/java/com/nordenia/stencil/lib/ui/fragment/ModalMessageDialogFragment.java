/*
 * Modal message dialog with a title, a message and either a single OK button or a Cancel/Accept
 * pair, which reports the pressed button with the caller's dialog id. newInstance puts every
 * setting in the arguments bundle, drawDialog reads them back to bind views and click handlers,
 * and onConfigurationChanged inflates the layout again and reruns drawDialog. Clicks go through
 * ModalMessageDialogFragmentListener to the target fragment when one was given, otherwise to the
 * hosting activity, and then close the dialog.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.content.res.Configuration;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

public class ModalMessageDialogFragment extends BaseDialogFragment
{

    /**
     * Keys into the arguments bundle that newInstance writes and drawDialog reads.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TYPE = "typeDialog";
    private static final String ARG_ID = "id";
    private static final String ARG_HASTARGET = "target";
    private static final String ARG_TYPE_MESSAGE_MODAL = "typeMessageModal";

    /**
     * Values for typeMessageModal: "Ok" shows one button and "CancelAccept" shows the pair. Any
     * other value, such as "None", binds no button and keeps the layout's own visibility.
     */
    public static final String MODAL_MESSAGE_TYPE_NONE = "None";
    public static final String MODAL_MESSAGE_TYPE_OK = "Ok";
    public static final String MODAL_MESSAGE_TYPE_CANCELACCEPT = "CancelAccept";

    public static final int ARG_DIALOG_MODAL_MESSAGE_OK = 10000;
    public static final int ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT = 10001;

    private TextView titleText;
    private TextView messageText;
    private Button okButton;
    private Button cancelButton;
    private Button acceptButton;
    private LinearLayout buttonsLayout;

    @Inject
    AuthenticatorService authenticatorService;

    public static ModalMessageDialogFragment newInstance(int id, int typeDialog, String titleDialog, String message, String typeMessageModal)
    {
        // With no target fragment, button callbacks go to the hosting activity.
        return newInstance(null, id, typeDialog, titleDialog, message, typeMessageModal);
    }

    public static ModalMessageDialogFragment newInstance(Fragment target, int id, int typeDialog, String title, String message, String typeMessageModal)
    {
        ModalMessageDialogFragment frag = new ModalMessageDialogFragment();
        Bundle args = new Bundle();
        // The flag is stored so that drawDialog can choose at click time between the target
        // fragment and the activity.
        args.putBoolean(ARG_HASTARGET, target != null);
        args.putInt(ARG_ID, id);
        args.putInt(ARG_TYPE, typeDialog);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_TYPE_MESSAGE_MODAL, typeMessageModal);
        frag.setArguments(args);
        frag.setTargetFragment(target, 0);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Window features must be requested before content is added, and DialogFragment sets the
        // returned view as content only after this method returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.modal_message_dialog_fragment, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Window window = getDialog().getWindow();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float scaleFactor = metrics.density;

        // Pixels are divided by density to get dp, so the tablet check below compares the smaller
        // side in dp.
        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;

        float smallestWidth = Math.min(widthDp, heightDp);

        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();

        display.getSize(size);

        int width = size.x;
        int height = size.y;

        // Sizes are based on the longer side, so the dialog keeps the same size in portrait and
        // landscape.
        width = Math.max(width, height);

        // Example: a 2560x1600 tablet at density 2 is 1280x800 dp. Its smaller side of 800 is over
        // 720, so the window becomes 1024x896 px.
        if (isTablet())
        {
            if (smallestWidth > 720)
            {
                window.setLayout((int) (width * 0.4), (int) (width * 0.35));
            }
            else
            {
                window.setLayout((int) (width * 0.5), (int) (width * 0.4));
            }
        }
        else
        {
            // On phones only the width is fixed; the height follows the content.
            window.setLayout((int) (width * 0.45), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        drawDialog(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The new layout is inflated into the existing root so resources for the new orientation
        // apply; drawDialog then binds the fields and listeners to the new views.
        populateViewForOrientation(inflater, (ViewGroup) getView());
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup)
    {
        viewGroup.removeAllViewsInLayout();
        // Inflating with a root attaches the views to it and returns that root, so drawDialog
        // searches inside the whole dialog view.
        View subview = inflater.inflate(R.layout.modal_message_dialog_fragment, viewGroup);

        drawDialog(subview);
    }

    private void drawDialog(View view)
    {
        ValidatorUtils.getAllPopupEditTextFromView(view);

        titleText = (TextView) view.findViewById(R.id.modal_message_dialog_title);
        messageText = (TextView) view.findViewById(R.id.modal_message_dialog_text);
        okButton = (Button) view.findViewById(R.id.modal_message_ok_button);
        cancelButton = (Button) view.findViewById(R.id.modal_message_cancel_button);
        acceptButton = (Button) view.findViewById(R.id.modal_message_accept_button);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.mmHorizontal);

        // Settings come from the arguments bundle, so the same values are used again after a
        // configuration change.
        final boolean hasTarget = getArguments().getBoolean(ARG_HASTARGET);
        final int dialogId = getArguments().getInt(ARG_ID);
        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);
        String typeModalMessage = getArguments().getString(ARG_TYPE_MESSAGE_MODAL);

        // A null title or message keeps whatever text the layout has.
        if (title != null)
        {
            titleText.setText(title);
        }

        if (message != null)
        {
            messageText.setText(message);
        }

        // OK mode hides the Cancel/Accept row and shows the single button, which reports a
        // positive click.
        if (typeModalMessage.equals(MODAL_MESSAGE_TYPE_OK))
        {
            buttonsLayout.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ModalMessageDialogFragmentListener listener = null;

                    // If the target or activity does not implement the listener, the cast fails,
                    // the listener stays null and the click only dismisses.
                    if (hasTarget)
                    {
                        try
                        {
                            listener = (ModalMessageDialogFragmentListener) getTargetFragment();
                        }
                        catch (ClassCastException e)
                        {
                        }
                    }
                    else
                    {
                        try
                        {
                            listener = (ModalMessageDialogFragmentListener) getActivity();
                        }
                        catch (ClassCastException e)
                        {
                        }
                    }

                    if (listener != null)
                    {
                        listener.onPositiveClick(dialogId);
                    }

                    dismiss();
                }
            });
        }
        
        // Cancel reports onNegativeClick and Accept reports onPositiveClick, both with the same
        // dialog id.
        if (typeModalMessage.equals(MODAL_MESSAGE_TYPE_CANCELACCEPT))
        {
            buttonsLayout.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ModalMessageDialogFragmentListener listener = null;

                    if (hasTarget)
                    {
                        try
                        {
                            listener = (ModalMessageDialogFragmentListener) getTargetFragment();
                        }
                        catch (ClassCastException e)
                        {
                        }
                    }
                    else
                    {
                        try
                        {
                            listener = (ModalMessageDialogFragmentListener) getActivity();
                        }
                        catch (ClassCastException e)
                        {
                        }
                    }

                    if (listener != null)
                    {
                        listener.onNegativeClick(dialogId);
                    }

                    dismiss();
                }
            });
           
            acceptButton.setVisibility(View.VISIBLE);
            acceptButton.setOnClickListener(new View.OnClickListener()
            {
            	@Override
                public void onClick(View view)
                {
                    ModalMessageDialogFragmentListener listener = null;

                    if (hasTarget)
                    {
                        try
                        {
                            listener = (ModalMessageDialogFragmentListener) getTargetFragment();
                        }
                        catch (ClassCastException e)
                        {
                        }
                    }
                    else
                    {
                        try
                        {
                            listener = (ModalMessageDialogFragmentListener) getActivity();
                        }
                        catch (ClassCastException e)
                        {
                        }
                    }

                    if (listener != null)
                    {
                        listener.onPositiveClick(dialogId);
                    }

                    dismiss();
                }
            });

        }
    }

    /**
     * Implemented by the target fragment or hosting activity; dialogId tells it which dialog sent
     * the click.
     */
    public interface ModalMessageDialogFragmentListener
    {
        void onPositiveClick(int dialogId);

        void onNegativeClick(int dialogId);
    }
}
