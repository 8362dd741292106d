/*
 * Shows the messages the authenticator service returns for the user, one alert at a time, and then
 * opens the main activity. On resume, if no list is held and no request is pending, it fetches the
 * list. Success and failure both reset indexMessage to 0 and call doShowNextMessage, so a failure
 * behaves like an empty list. Dialog buttons move indexMessage forward or back, and once it equals
 * the list size the main activity is started with the menu's initial item and this one finishes.
 * The list and index are carried across recreation in the saved instance state.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVO;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.authenticator.callback.ReadMessagesToUserCallback;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clas to show the messages.
 * 
 */
public class MessageToUserActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

	private static final Logger			LOG							= LoggerFactory.getLogger(MessageToUserActivity.class);
	/**
	 * ALERT_READ is the first message's dialog, which has only a forward button; ALERT_READ_BACK
	 * is used for later messages, which have back and forward buttons.
	 */
	private static final int			ALERT_READ					= 1;
	private static final int			ALERT_READ_BACK				= 2;

	@Inject
	private AuthenticatorService		authenticatorModule;

	private MessageForUserVOList		currentMessages;
	@Inject
	private FactoryMenu					factoryMenu;
	private int							indexMessage;
	/**
	 * Set while a request is in flight, so a resume during loading does not start a second
	 * request.
	 */
	private boolean						readingMessages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_main);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Skipped when messages were restored from saved state, which avoids a new fetch and keeps
		// the user's position.
		if (currentMessages == null && !readingMessages)
			doReadMessages();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt returns 0 when the key is absent.
		indexMessage = savedInstanceState.getInt("indexMessage");
		Object[] objects = (Object[]) savedInstanceState.getSerializable("currentMessages");
		// Nothing was saved if the messages had not been read yet
		if (objects != null) {
			currentMessages = new MessageForUserVOList();
			for (int i = 0; i < objects.length; i++) {
				currentMessages.add((MessageForUserVO) objects[i]);
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("indexMessage", indexMessage);
		// If nothing was loaded yet, currentMessages is null and size() throws; the catch logs
		// this and no list is stored, which restore reads as nothing read.
		try {
			// The list is copied into an array, which is Serializable, so it can go into the
			// Bundle.
			MessageForUserVO[] saveCurrentMessages = new MessageForUserVO[currentMessages.size()];
			for (int i = 0; i < currentMessages.size(); i++) {
				saveCurrentMessages[i] = currentMessages.get(i);
			}
			outState.putSerializable("currentMessages", saveCurrentMessages);
		} catch (Exception e) {
			LOG.error("Error saving instance", e);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Read messages from API REST.
	 */
	private void doReadMessages() {
		final DialogFragment progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__processing));
		showDialogOnTop(progress);
		readingMessages = true;
		// Both callbacks clear the progress dialog and the in-flight flag before showing anything.
		authenticatorModule.getMessagesToUser(new ReadMessagesToUserCallback() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void readMessagesToUserSuccessful(MessageForUserVOList messageForUserVOList) {
				dismissDialogOnTop(progress);
				readingMessages = false;
				currentMessages = messageForUserVOList;
				indexMessage = 0;
				doShowNextMessage();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void readMessagesToUserFailed(LeapError error) {
				dismissDialogOnTop(progress);
				readingMessages = false;
				// A failed read is treated as an empty list, so the user goes straight on to the
				// main activity.
				currentMessages = new MessageForUserVOList();
				indexMessage = 0;
				doShowNextMessage();
			}
		});
	}

	/**
	 * Show next message.
	 */
	private void doShowNextMessage() {

		int sizeCurrentMessages = currentMessages.size();

		// End reached: with 3 messages, indexMessage becomes 3 after the third forward click and
		// lands here; an empty list lands here at once.
		if (indexMessage == sizeCurrentMessages) {
			// Start main activity and finish
			Intent mainIntent = loadActivityFromMetadata(MessageToUserActivity.this, "com.nordenia.stencil.MainActivityClass");
			if (mainIntent == null) {
				// the default values
				mainIntent = new Intent(MessageToUserActivity.this, MainActivity.class);
			}
			mainIntent.putExtra("option", factoryMenu.getInitialItem());
			startActivity(mainIntent);
			finish();
		} else {
			String message = currentMessages.get(indexMessage).getMessageText();
			if (indexMessage == 0) {
				// Show first message
				String buttonNextLabel;
				// With a single message, the only button is labeled close; pressing it sets the
				// index to 1, which equals the size and opens the main activity.
				if (indexMessage == sizeCurrentMessages - 1) {
					buttonNextLabel = getString(R.string.stencil__close);
				} else {
					buttonNextLabel = getString(R.string.stencil__next);
				}
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_READ, MyAlertDialogFragment.ARG_DIALOG_INFO, //
						getString(R.string.stencil__authenticator_gotmessages), //
						message, //
						buttonNextLabel, null, null);
				showDialogOnTop(dialog);
			} else {
				String buttonBackLabel = getString(R.string.stencil__back);
				String buttonNextLabel = getString(R.string.stencil__next);
				if (indexMessage == sizeCurrentMessages - 1) {
					buttonNextLabel = getString(R.string.stencil__close);
				} else {
					buttonNextLabel = getString(R.string.stencil__next);
				}
				// The first (positive) button goes back through onPositiveClick, and the second
				// (negative) button goes forward through onNegativeClick.
				DialogFragment dialogBack = MyAlertDialogFragment.newInstance(ALERT_READ_BACK, MyAlertDialogFragment.ARG_DIALOG_GENERAL, //
						getString(R.string.stencil__authenticator_gotmessages), //
						message, //
						buttonBackLabel, buttonNextLabel, null);
				showDialogOnTop(dialogBack);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onHelpClick(int id) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPositiveClick(int id) {
		if (id == ALERT_READ) {
			indexMessage++;
			doShowNextMessage();
		} else if (id == ALERT_READ_BACK) {
			// Going back from index 1 returns to index 0, which redraws the first-message dialog
			// without a back button.
			indexMessage--;
			doShowNextMessage();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNegativeClick(int id) {
		if (id == ALERT_READ_BACK) {
			indexMessage++;
			doShowNextMessage();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}
}
