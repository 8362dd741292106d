/*
 * Frameless dialog that builds a list of email recipients, each with a first name, last name and
 * email. It sends them, with the attribution link from its arguments, as a "ShareApp" message
 * through MessengerTask. Rows are added with the more button after validation. ContactEmailAdapter
 * reports deletions back so Send is enabled only while rows exist. The dialog is its own
 * TaskListener: it parses the response, shows a success or error alert on top, and closes when
 * that alert's positive button is pressed.
 */
package com.nordenia.share.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.share.adapter.ContactEmailAdapter;
import com.nordenia.share.entity.ContactEmail;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareByEmailDialogFragment extends BaseDialogFragment implements View.OnClickListener,
		ContactEmailAdapter.OnDeleteItemListener, TaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

	private ImageView ivClose;
	private ImageView btMore;
	private TextView tvSend;
	private PopupEditText etEmailName;
	private PopupEditText etFirstName;
	private PopupEditText etLastName;
	private ListView lvShare;
	private ArrayList<ContactEmail> contacts;
	private ContactEmailAdapter adapter;

	private String attributionLink;
	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		Window window = getDialog().getWindow();
		Point size = new Point();
		Display display = window.getWindowManager().getDefaultDisplay();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		// Sized from the display on every resume, e.g. a 1920x1080 display gives a 960x972 window,
		// centered.
		window.setLayout((int) (width * 0.5), (int) (height * 0.9));
		window.setGravity(Gravity.CENTER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__dialogfragment_share_by_email, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ivClose = (ImageView) view.findViewById(R.id.stencil__share_close_button);
		ivClose.setOnClickListener(this);
		tvSend = (TextView) view.findViewById(R.id.stencil__send);
		tvSend.setOnClickListener(this);
		etFirstName = (PopupEditText) view.findViewById(R.id.sentcil_send_firstname);
		etLastName = (PopupEditText) view.findViewById(R.id.sentcil_send_lastname);
		etEmailName = (PopupEditText) view.findViewById(R.id.sentcil_send_email);
		btMore = (ImageView) view.findViewById(R.id.stencil_share_moreBtn);
		btMore.setOnClickListener(this);
		lvShare = (ListView) view.findViewById(R.id.stencil__share_listview);
		contacts = new ArrayList<ContactEmail>();
		adapter = new ContactEmailAdapter(getActivity(), contacts);
		adapter.setOnDeleteItemListener(this);
		lvShare.setAdapter(adapter);

		/**
		 * If no data is showed in ListView, disable Send button
		 */
		if (adapter.getCount() == 0) {
			// The list always starts empty here, so Send begins greyed out and disabled.
			tvSend.setTextColor(getResources().getColor(R.color.stencil__greytitle));
			tvSend.setEnabled(false);
		}

		// Read once per view creation and reused for every send from this dialog.
		attributionLink = getArguments().getString("AttributionLink");
	}

	@Override
	public void onClick(View v) {

		if (v == btMore) {

			// A contact is added only when etEmailName.validate() returns true and all three
			// fields are non-empty. Whitespace-only text counts as non-empty, and the same contact
			// can be added twice.
			String firstName = etFirstName.getText().toString();
			String lastName = etLastName.getText().toString();
			String email = etEmailName.getText().toString();

			/**
			 * If data is valid and not empty, show it in ListView
			 */
			if (etEmailName.validate() && !firstName.isEmpty() && !lastName.isEmpty() && !email.isEmpty()) {

				ContactEmail contactEmail = new ContactEmail();
				contactEmail.firstName = firstName;
				contactEmail.lastName = lastName;
				contactEmail.email = email;

				adapter.addItem(contactEmail);
				tvSend.setTextColor(getResources().getColor(R.color.stencil__white));
				tvSend.setEnabled(true);
				// Fields are cleared only after a successful add, so rejected input stays for
				// correction.
				clearField();
			}
		} else if (v == ivClose) {

			/**
			 * Close dialog
			 */
			dismiss();

		} else if (v == tvSend) {

			// The payload is built at click time from the adapter's current items; the dialog
			// receives the reply in onResponse.
			MessengerTask.execute(getActivity(), this, getAutoshipStatus(), "ShareApp");
		}

	}

	/**
	 * Clear data in 3 edittext: firstname, lastname, email
	 */
	private void clearField() {
		etFirstName.setText("");
		etLastName.setText("");
		etEmailName.setText("");
	}

	/**
	 * Called by ContactEmailAdapter after a row is removed; the Send state is recomputed from the
	 * remaining count.
	 */
	@Override
	public void onDeleteItem() {

		/**
		 * If no data is showed in ListView, disable Send button
		 */
		if (adapter.getCount() == 0) {
			tvSend.setTextColor(getResources().getColor(R.color.stencil__greytitle));
			tvSend.setEnabled(false);
		} else {
			tvSend.setTextColor(getResources().getColor(R.color.stencil__white));
			tvSend.setEnabled(true);
		}
	}

	/**
	 * Produces {"SenderId", "ShareToEmail": [contacts], "AttributionLink", "AttributionParams":
	 * ""}. A JSONException stops filling and returns whatever was put so far.
	 */
	private String getAutoshipStatus() {

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("SenderId", Utils.getCurrentMemberId(getActivity(),mobileLibraryManager));
			jsonObject.put("ShareToEmail", getSendContact());
			jsonObject.put("AttributionLink", attributionLink);
			jsonObject.put("AttributionParams", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();

	}

	private JSONArray getSendContact() {
		JSONArray array = new JSONArray();

		try {
			// Each contact becomes an object with FirstName, LastName and Email, in list order.
			for (ContactEmail contactEmail : adapter.getItems()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("FirstName", contactEmail.firstName);
				jsonObject.put("LastName", contactEmail.lastName);
				jsonObject.put("Email", contactEmail.email);
				array.put(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	@Override
	public void onDialogShow(DialogFragment alertDialogFragment) {
		showDialogOnTop(alertDialogFragment);

	}

	@Override
	public void onDialogDismis(DialogFragment alertDialogFragment) {
		dismissDialogOnTop(alertDialogFragment);
	}

	@Override
	public void onResponse(String messageType, String msg) {
		try {
			JSONObject jsonObject = new JSONObject(msg);
			// The reply must hold an Error object with ErrorCode and Message. A missing key throws
			// JSONException and no alert is shown. An empty ErrorCode counts as success.
			String errorCode = jsonObject.getJSONObject("Error").getString("ErrorCode");
			String errorMessage = jsonObject.getJSONObject("Error").getString("Message");
			if (errorCode.equals("")) {
				String message = getString(R.string.stencil__share_email_successful);
				// Alert ids are 2 for success and 1 for error, but onPositiveClick ignores the id.
				DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(ShareByEmailDialogFragment.this, 2, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, null, message, getString(android.R.string.ok), null, null);
				showDialogOnTop(dialogFragment);
			} else {
				DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(ShareByEmailDialogFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, "Error", errorMessage, getString(android.R.string.ok), null, null);
				showDialogOnTop(dialogFragment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String messageType, Exception e) {
	}

	@Override
	public void onPositiveClick(int id) {
		// Pressing the positive button on either the success or the error alert closes this
		// dialog.
		this.dismiss();
	}

	@Override
	public void onNegativeClick(int id) {
	}

	@Override
	public void onHelpClick(int id) {
	}
}
