/*
 * Shows a modal dialog with an icon, a title, a message, an OK button and an invoice button, and
 * reports clicks to a listener. newInstance packs the caller's values into the argument Bundle.
 * onViewCreated, and later each onConfigurationChanged, runs drawDialog, which reads those
 * arguments back, binds every view into fields and wires the click handlers. The message passes
 * through getError, which turns a LeapError, LeapException or Error entity into a code-and-text
 * pair. onResume then sizes the window, and toggleOrientation must be called before drawDialog
 * runs for its choice of button row to show.
 */
package com.nordenia.level.app.ui.fragments;

import android.content.Context;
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
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.level.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a message dialog whose OK and invoice clicks go to a MyAlertDialogFragmentListener
 * found on the target fragment or the host activity.
 */
public class InvoiceDialogFragment extends BaseDialogFragment {

	/**
	 * Dialog kinds stored under ARG_TYPE; drawDialog picks the icon from them, and any other value
	 * leaves the layout's own icon in place.
	 */
	public static final int ARG_DIALOG_ALERT = 1;
	public static final int ARG_DIALOG_ERROR = 2;
	public static final int ARG_DIALOG_INFO = 3;
	public static final int ARG_DIALOG_SUCCESSFUL = 4;
	public static final int ARG_DIALOG_GENERAL = 5;

	/**
	 * Bundle keys written by newInstance and read back in drawDialog; each key must match on both
	 * sides.
	 */
	private static final String ARG_HASTARGET = "target";
	private static final String ARG_ID = "id";
	private static final String ARG_TITLE = "title";
	private static final String ARG_TYPE = "typeDialog";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE = "positive";
	private static final String ARG_NEGATIVE = "negative";
	private static final String ARG_HELP = "help";

	/**
	 * Shared by every instance: each newInstance call overwrites it. drawDialog builds its
	 * message from ARG_MESSAGE rather than from this object.
	 */
	private static Object objectError;

	@Inject
	AuthenticatorService authenticatorService;

	@Inject
	MobileLibraryManager mobileLibraryManager;

	private ImageView typeDialogImage;
	private TextView titleText;
	private TextView messageText;

	private Button okButton;
	private Button cancelButton;
	private Button helpButton;

	private Button vvOkButton;
	private Button vvCancelButton;
	private Button vvHelpButton;

	private Button invoiceButton;

	private LinearLayout buttonsLayout;
	private LinearLayout vvButtonsLayout;

	private TextView subMessageText;
	/**
	 * 0 shows the horizontal button row and any other value shows the vertical one. It is set
	 * through toggleOrientation and read only by fixButtonsLayout, and it is not kept in the
	 * arguments Bundle.
	 */
	private int buttonsOrientation = 0;

	/**
	 * target may be null; the Bundle then records that no target exists, and clicks are reported
	 * to the host activity instead.
	 */
	public static InvoiceDialogFragment newInstance(Fragment target, int id, int typeDialog, String title, String message, String positive, String negative, String help) {
		InvoiceDialogFragment f = null;

		com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
		error.ErrorCode = "999000";
		error.Message = message;

		objectError = error;

		f = new InvoiceDialogFragment();
		Bundle args = new Bundle();
		// Tells the click handlers whether to look for the listener on the target fragment or on
		// the activity.
		args.putBoolean(ARG_HASTARGET, target != null);
		args.putInt(ARG_ID, id);
		args.putInt(ARG_TYPE, typeDialog);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_POSITIVE, positive);
		args.putString(ARG_NEGATIVE, negative);
		args.putString(ARG_HELP, help);
		f.setArguments(args);
		f.setTargetFragment(target, 0);
		return f;
	}

	/**
	 * Shortcut for a success dialog labelled with the platform's OK string and with no negative or
	 * help text. target must be non-null, because its getString supplies that label.
	 */
	public static InvoiceDialogFragment newInstance(Fragment target, int id, String title, String message) {
		return newInstance(target, id, ARG_DIALOG_SUCCESSFUL, title, message, target.getString(android.R.string.ok), null, null);
	}

	/**
	 * Returns the code as text, then the display text. Each branch for the three known types adds
	 * exactly these two items, and any other type, including null, gives an empty list. LeapError
	 * and LeapException share one table: 0 gives the unknown-error string, 317, 318 and 414 the
	 * no-connection string, 360 the uninitialized string, and 314 and 330 the login string. Any
	 * other code gives the object's own description, so a LeapException with code 314 yields "314"
	 * and the LFDK_ERROR__LOGIN_NEEDED text.
	 */
	private static List<String> getError(Object object, Context context) {
		List<String> error = new ArrayList<String>();

		if (object instanceof LeapError) {
			LeapError leaperror = (LeapError) object;
			if (leaperror.code == 0) {
				error.add(String.valueOf(leaperror.code));
				error.add(context.getString(R.string.LFDK_ERROR__UNKWNOW_ERROR));
			}
			else if (leaperror.code == 317 || leaperror.code == 318 || leaperror.code == 414) {
				error.add(String.valueOf(leaperror.code));
				error.add(context.getString(R.string.stencil__no_internet_connection_generic));
			}
			else if (leaperror.code == 360) {
				error.add(String.valueOf(leaperror.code));
				error.add(context.getString(R.string.LFDK_ERROR__LEAPMOBILELIBRARY_UNINITIALIZED));
			}
			else if (leaperror.code == 314) {
				error.add(String.valueOf(leaperror.code));
				error.add(context.getString(R.string.LFDK_ERROR__LOGIN_NEEDED));
			}
			else if (leaperror.code == 330) {
				error.add(String.valueOf(leaperror.code));
				error.add(context.getString(R.string.LFDK_ERROR__LOGIN_NEEDED));
			}
			else {
				error.add(String.valueOf(leaperror.code));
				error.add(leaperror.description);
			}
		}
		else if (object instanceof LeapException) {
			LeapException leapException = (LeapException) object;
			if (leapException.code == 0) {
				error.add(String.valueOf(leapException.code));
				error.add(context.getString(R.string.LFDK_ERROR__UNKWNOW_ERROR));
			}
			else if (leapException.code == 317 || leapException.code == 318 || leapException.code == 414) {
				error.add(String.valueOf(leapException.code));
				error.add(context.getString(R.string.stencil__no_internet_connection_generic));
			}
			else if (leapException.code == 360) {
				error.add(String.valueOf(leapException.code));
				error.add(context.getString(R.string.LFDK_ERROR__LEAPMOBILELIBRARY_UNINITIALIZED));
			}
			else if (leapException.code == 314) {
				error.add(String.valueOf(leapException.code));
				error.add(context.getString(R.string.LFDK_ERROR__LOGIN_NEEDED));
			}
			else if (leapException.code == 330) {
				error.add(String.valueOf(leapException.code));
				error.add(context.getString(R.string.LFDK_ERROR__LOGIN_NEEDED));
			}
			else {
				error.add(String.valueOf(leapException.code));
				error.add(leapException.description);
			}
		}
		else if (object instanceof com.nordenia.partyplanning.core.entity.Error) {
			com.nordenia.partyplanning.core.entity.Error error1 = (com.nordenia.partyplanning.core.entity.Error) object;
			if (error1.ErrorCode.equals("09001")) {
				String customMessage = context.getString(R.string.stencil__recoverable_error_message);
				error.add(error1.ErrorCode);
				error.add(customMessage);
			}
			else if (error1.ErrorCode.equals("10000")) {
				String customMessage = context.getString(R.string.stencil__non_recoverable_error_message);
				error.add(error1.ErrorCode);
				error.add(customMessage + error1.Folio);
			}
			else if (error1.ErrorCode.equals("11000")) {
				String customMessage = context.getString(R.string.stencil__unhandled_error_message);
				error.add(error1.ErrorCode);
				error.add(customMessage);
			}
			else {
				error.add(error1.ErrorCode);
				error.add(error1.Message);
			}
		}
		return error;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A window feature has to be requested before content is added, so this call comes before
		// the inflate. The layout supplies its own title view.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Touches outside the dialog do not dismiss it.
		getDialog().setCanceledOnTouchOutside(false);
		return inflater.inflate(R.layout.stencil_dialog_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		Window window = getDialog().getWindow();
		// Tablets get a centred window sized from the display; everything else fills the screen.
		if (isTablet()) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Compute screen size
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			float screenDensity = metrics.density;
			float screenWidthDp = screenWidth / screenDensity;
			float screenHeightDp = screenHeight / screenDensity;
			// The smaller screen side in dp selects the size ratios. For example, 1600x2560 px at
			// density 2.0 is 800x1280 dp, so the smallest width of 800 goes to the 40%/35% branch.
			float smallestWidth = Math.min(screenWidthDp, screenHeightDp);

			Point size = new Point();
			Display dis = window.getWindowManager().getDefaultDisplay();
			dis.getSize(size);
			int x = size.x;
			int y = size.y;
			// The longer display side in pixels is the base for both width and height, so the
			// dialog has the same size in either orientation. For 2560, the first branch gives
			// 1024x896; for 1280 in the second branch, it gives 640x512.
			int landscape = Math.max(x, y);

			if (smallestWidth > 720) {
				window.setLayout((int) (landscape * 0.40), (int) (landscape * 0.35));

			}
			else {
				window.setLayout((int) (landscape * 0.50), (int) (landscape * 0.40));
			}
			window.setGravity(Gravity.CENTER);
		}
		else {
			window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		drawDialog(view);
	}

	/**
	 * Rebuilds the content inside the existing root view rather than recreating the fragment; the
	 * root must be a ViewGroup for this cast.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		populateViewForOrientation(inflater, (ViewGroup) getView());
	}

	private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
		// Old children are removed first so the fresh inflate does not stack beside them.
		viewGroup.removeAllViewsInLayout();

		// With a root given, inflate attaches the layout to viewGroup and returns viewGroup
		// itself, so drawDialog searches the new children.
		View subview = inflater.inflate(R.layout.stencil_dialog_fragment, viewGroup);
		drawDialog(subview);
	}

	/**
	 * Rebinds every view field and click handler from the given view. It runs on first creation
	 * and again after each configuration change, so every step must stay repeatable.
	 */
	private void drawDialog(View view) {

		ValidatorUtils.getAllPopupEditTextFromView(view);

		typeDialogImage = (ImageView) view.findViewById(R.id.stencil_dialog_type);
		titleText = (TextView) view.findViewById(R.id.stencil_dialog_title);
		messageText = (TextView) view.findViewById(R.id.stencil_dialog_message);
		okButton = (Button) view.findViewById(R.id.stencil_dialog_message_ok);
		vvOkButton = (Button) view.findViewById(R.id.vertical_stencil_dialog_message_ok);
		cancelButton = (Button) view.findViewById(R.id.stencil_dialog_message_cancel);
		vvCancelButton = (Button) view.findViewById(R.id.vertical_stencil_dialog_message_cancel);
		helpButton = (Button) view.findViewById(R.id.stencil_dialog_message_help);
		vvHelpButton = (Button) view.findViewById(R.id.vertical_stencil_dialog_message_help);
		buttonsLayout = (LinearLayout) view.findViewById(R.id.llHorizontal);
		vvButtonsLayout = (LinearLayout) view.findViewById(R.id.llVertical);
		invoiceButton = (Button) view.findViewById(R.id.view_invoice_button);

		// Only hidden when the layout has this view; nothing here ever shows it.
		subMessageText = (TextView) view.findViewById(R.id.stencil_dialog_submessage);
		if (subMessageText != null) {
			subMessageText.setVisibility(View.GONE);
		}

		final boolean hasTarget = getArguments().getBoolean(ARG_HASTARGET);
		final int id = getArguments().getInt(ARG_ID);
		final String title = getArguments().getString(ARG_TITLE);
		final int type = getArguments().getInt(ARG_TYPE);
		String message = null;
		final String positive = getArguments().getString(ARG_POSITIVE);
		getArguments().getString(ARG_NEGATIVE);
		getArguments().getString(ARG_HELP);

		// Builds the error from this fragment's arguments, as newInstance does.
		com.nordenia.partyplanning.core.entity.Error argError = new com.nordenia.partyplanning.core.entity.Error();
		// Because the code is "999000", getError takes its default Error branch and returns
		// "999000" plus this message unchanged.
		argError.ErrorCode = "999000";
		argError.Message = getArguments().getString(ARG_MESSAGE);
		List<String> error = getError(argError, getContext());

		// The Error branch adds two items, so index 1 holds the display text.
		if (error.size() > 0) {
			message = error.get(1);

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
			}
			else {

				// INVISIBLE keeps the title's space, so the rest of the layout does not shift up.
				titleText.setVisibility(View.INVISIBLE);
			}

			if (message != null) {

				messageText.setText(message);
			}

			// Without a positive label neither OK button is touched, so their visibility stays as
			// the layout declares.
			if (positive != null) {
				okButton.setVisibility(View.VISIBLE);
				okButton.setText(positive);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// When the cast fails, the ClassCastException leaves listener null, and
						// the click only dismisses the dialog.
						MyAlertDialogFragmentListener listener = null;
						if (hasTarget) {
							try {
								listener = (MyAlertDialogFragmentListener) getTargetFragment();
							}
							catch (ClassCastException e) {
							}
						}
						else {
							try {
								listener = (MyAlertDialogFragmentListener) getActivity();
							}
							catch (ClassCastException e) {
							}
						}

						if (listener != null) {
							listener.onPositiveClick(id);
						}

						dismiss();
					}
				});

				// The vertical row's OK button gets the same label and behaviour, so either row
				// works whichever one fixButtonsLayout shows.
				vvOkButton.setVisibility(View.VISIBLE);
				vvOkButton.setText(positive);
				vvOkButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MyAlertDialogFragmentListener listener = null;
						if (hasTarget) {
							try {
								listener = (MyAlertDialogFragmentListener) getTargetFragment();
							}
							catch (ClassCastException e) {
							}
						}
						else {
							try {
								listener = (MyAlertDialogFragmentListener) getActivity();
							}
							catch (ClassCastException e) {
							}
						}

						if (listener != null) {
							listener.onPositiveClick(id);
						}

						dismiss();
					}
				});
			}

			// The invoice button is always shown. Unlike OK, it does not dismiss the dialog, so
			// the listener decides whether to close it.
			invoiceButton.setVisibility(View.VISIBLE);
			invoiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MyAlertDialogFragmentListener listener = null;
					if (hasTarget) {
						try {
							listener = (MyAlertDialogFragmentListener) getTargetFragment();
						}
						catch (ClassCastException e) {
						}
					}
					else {
						try {
							listener = (MyAlertDialogFragmentListener) getActivity();
						}
						catch (ClassCastException e) {
						}
					}

					if (listener != null) {
						listener.onInvoiceClick(id);
					}
				}
			});

			// Runs after both rows are wired and shows only the row that buttonsOrientation
			// selects.
			fixButtonsLayout();
		}

	}

	/**
	 * Takes effect at the next drawDialog, which runs when the view is created or the
	 * configuration changes; a later call does not redraw the buttons by itself.
	 */
	public void toggleOrientation(int orientation) {

		buttonsOrientation = orientation;
	}

	private void fixButtonsLayout() {

		if (buttonsOrientation == 0) {

			vvButtonsLayout.setVisibility(View.GONE);
			buttonsLayout.setVisibility(View.VISIBLE);
		}
		else {

			vvButtonsLayout.setVisibility(View.VISIBLE);
			buttonsLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Implemented by the target fragment or the host activity. Each callback receives the id
	 * passed to newInstance, so one listener can tell several dialogs apart.
	 */
	public interface MyAlertDialogFragmentListener {

		void onInvoiceClick(int id);

		void onPositiveClick(int id);
	}
}
