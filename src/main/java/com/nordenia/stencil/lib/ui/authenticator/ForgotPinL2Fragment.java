/*
 * Second step of PIN recovery: the user enters a distributor id and password, both fields must
 * pass a non-empty check, and then a background task posts them as a form to a configured endpoint
 * and parses the JSON reply. A reply with an ERRORCODE field becomes an error alert; otherwise its
 * EVOSUBSCRIPTIONEMAIL value is passed to the injected authenticator service's recoverPassword.
 * The task stores its outcome in a field that the UI thread reads when the work ends. It then
 * shows either a success alert, whose positive button (id ALERT_DONE) opens the login activity, or
 * an error alert.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPinL2Fragment extends BaseFragment implements View.OnClickListener,
		MyAlertDialogFragment.MyAlertDialogFragmentListener {
	// ID Dialogs
	private static final int		ALERT_DONE		= 1;
	/**
	 * ALERT_SIMPLE marks validation-error dialogs, which onPositiveClick ignores.
	 */
	private static final int		ALERT_SIMPLE	= 2;

	// UI fields
	private PopupEditText			distributorIdEditText;
	private PopupEditText			passwordEditText;
	private Button					buttonNext;
	private Button					buttonCancel;
	private Button					aboutBtn;
	private Button					helpBtn;
	private TextView				textViewVersion;

	/**
	 * Filled in by the dependency-injection container and used only from the background task to
	 * start recovery by e-mail.
	 */
	@Inject
	private AuthenticatorService	autenthicatorModule;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stencil__fragment_authenticator_forgotpin_2, container, false);

		// Identify ALL popupEditText on create
		ValidatorUtils.getAllPopupEditTextFromView(view);

		return view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Get the UI fields
		distributorIdEditText = (PopupEditText) view.findViewById(R.id.popupEditTextDistributorId);
		passwordEditText = (PopupEditText) view.findViewById(R.id.popupEditTextPassword);
		buttonNext = (Button) view.findViewById(R.id.buttonNext);
		buttonCancel = (Button) view.findViewById(R.id.stencil__back_button);
		aboutBtn = (Button) view.findViewById(R.id.stencil__authenticator_login_about_button);
		helpBtn = (Button) view.findViewById(R.id.stencil__authenticator_login_help_button);

		// Setup event handlers
		buttonNext.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		// The about and help buttons are optional in the layout, so listeners are attached only
		// when both exist; a layout with just one of them leaves that button without a listener.
		if (aboutBtn != null && helpBtn != null) {
			aboutBtn.setOnClickListener(this);
			helpBtn.setOnClickListener(this);
		}

		// Setup validator type
		distributorIdEditText.setValidator(new EmptyValidator(getResources(), R.string.stencil__signup_distributorid_required));
		passwordEditText.setValidator(new EmptyValidator(getResources(), R.string.stencil__signup_password_required));

		// - App version name
		String versionName = null;
		// If the package lookup fails, versionName stays null and is still passed to the version
		// format string below.
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		textViewVersion = (TextView) view.findViewById(R.id.textViewVersion);
		textViewVersion.setText(getString(R.string.stencil__myaccount_version, versionName));

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		// Views are matched against the stored buttons; cancel finishes the whole hosting activity
		// rather than just this fragment.
		if (v.equals(buttonCancel)) {
			getActivity().finish();
		} else if (v.equals(buttonNext)) {
			doReset();
		} else if (v.equals(aboutBtn)) {
			// The about page needs a network connection; without one, an error alert is shown
			// instead of opening it.
			boolean networkAvailable = DeviceConnection.networkReachable();
			if (networkAvailable) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			} else {
				// Show a meesage error
				LeapException leapException = new LeapException();
				leapException.code = 414; // nodeviceconnection
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException, errorTitle,
						getString(android.R.string.ok));
				showDialogOnTop(dialog);
			}
		} else if (v.equals(helpBtn)) {

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPositiveClick(int id) {
		// Only the success dialog (ALERT_DONE) leads on. The login activity comes from the
		// "com.nordenia.stencil.LoginClass" metadata entry, with LoginActivity as the fallback.
		if (id == ALERT_DONE) {
			// Start activity for login and finish
			Intent loginIntent = BaseFragmentActivity.loadActivityFromMetadata(getActivity(),
					"com.nordenia.stencil.LoginClass");
			if (loginIntent == null) {
				// the default values
				loginIntent = new Intent(getActivity(), LoginActivity.class);
			}
			startActivity(loginIntent);
			getActivity().finish();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNegativeClick(int id) {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onHelpClick(int id) {

	}

	/**
	 * Performs the Reset Pin call to the REST API.
	 */
	private void doReset() {
		// Check whether there are errors in the fields
		boolean errors = !check(true);
		// The inherited check(true) is negated, so errors is true when any field failed
		// validation; a generic review message is then shown and no request is sent.
		if (errors) {
			showError(getString(R.string.stencil__authenticator_signup_reviewerrors));
		} else {
			String distributorId = distributorIdEditText.getText().toString();
			String password = passwordEditText.getText().toString();
			// The id goes first and the password second, the order in which doInBackground reads
			// its params.
			new ResetPasswordTask().execute(distributorId, password);
		}
	}

	/**
	 * Show error message.
	 * 
	 * @param error
	 *            the error message.
	 */
	private void showError(String error) {
		// Built with id ALERT_SIMPLE, so onPositiveClick takes no action for this dialog.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(0, ALERT_SIMPLE,
				getString(R.string.stencil__dialog_Error), error, getString(android.R.string.ok), null, null);
		showDialogOnTop(dialog);
	}

	/**
	 * URL-encodes a form value so that it cannot alter the other request parameters.
	 * 
	 * @param value
	 *            the value to encode
	 * @return the encoded value
	 */
	private static String urlEncode(String value) {
		try {
			// Encoding keeps reserved characters from starting new form fields: a password a&b=c
			// becomes a%26b%3Dc, and a space becomes +. UTF-8 is a charset Java requires every
			// platform to support, so the raw-value fallback is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Performs the HTTP POST to the forgot pin endpoint.
	 * 
	 * @param distributorId
	 *            the distributor id
	 * @param password
	 *            the password
	 * @return the response as string, or null if the request failed
	 */
	private String sendHttpPost(String distributorId, String password) {
		// Stays null when any exception is caught, which the task reports as an unknown error.
		String respStr = null;

		HttpClient httpClient = new DefaultHttpClient();
		String url = getString(R.string.URL_FORGOT_PIN);
		String apiKey = getString(R.string.URL_APIKEY);
		// The api key is inserted from resources as it is, while the password and id are encoded;
		// for example, id 42 and password p w give ...&DTSPASSWORD=p+w&DTSUSERID=42&....
		String request = "service=Session.login&apikey=" + apiKey + "&DTSPASSWORD=" + urlEncode(password) + "&DTSUSERID="
				+ urlEncode(distributorId) + "&format=/jsonSubscriptionStatus";

		HttpPost post = new HttpPost(url);
		post.setHeader("content-type", "application/x-www-form-urlencoded; charset=utf-8");
		try {
			StringEntity entity = new StringEntity(request);
			post.setEntity(entity);
			HttpResponse resp = httpClient.execute(post);

			// The body is read whatever the HTTP status, so error replies still reach the caller's
			// JSON parsing.
			respStr = EntityUtils.toString(resp.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Done in finally so this one-shot client's connections are released on success and on
			// failure alike.
			httpClient.getConnectionManager().shutdown();
		}

		return respStr;
	}

	/**
	 * Task execute HTTP POST.
	 */
	private class ResetPasswordTask extends AsyncTask<String, Void, Void> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		private DialogFragment	progress;
		/**
		 * Written on the worker thread and read in onPostExecute; it stays null only when recovery
		 * was started without error.
		 */
		private LeapException	exception;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_forgotpin));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {
			String distributorId = params[0];
			String password = params[1];
			try {
				// A null reply means the POST failed; it is reported as an unknown error without
				// any parsing.
				String result = sendHttpPost(distributorId, password);
				if (result == null) {
					exception = new LeapException();
					exception.description = getString(R.string.LFDK_ERROR__UNKWNOW_ERROR);
					return null;
				}

				JSONObject resultJSON = new JSONObject(result);

				// ERRORCODE marks a server-side failure whose DETAIL text becomes the message;
				// otherwise the e-mail key is required, and if it is missing getString throws
				// JSONException.
				if (resultJSON.has("ERRORCODE")) {
					exception = new LeapException();
					exception.code = resultJSON.getInt("ERRORCODE");
					exception.description = resultJSON.getString("DETAIL");
				} else {
					String email = resultJSON.getString("EVOSUBSCRIPTIONEMAIL");
					// A LeapException thrown here is caught below and becomes the task's outcome.
					autenthicatorModule.recoverPassword(email);
				}

			} catch (LeapException e) {
				exception = e;
			} catch (JSONException e) {
				// Malformed JSON or a missing key ends in the same unknown-error message as a
				// failed request.
				e.printStackTrace();
				exception = new LeapException();
				exception.description = getString(R.string.LFDK_ERROR__UNKWNOW_ERROR);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DialogFragment dialog;
			// The progress dialog is dismissed before either result dialog is shown.
			dismissDialogOnTop(progress);
			// The success dialog uses id ALERT_DONE with this fragment as listener, so its
			// positive button reaches onPositiveClick and moves on to login.
			if (exception == null) {
				// Show a message the email was sent before
				dialog = MyAlertDialogFragment.newInstance(ForgotPinL2Fragment.this, ALERT_DONE, MyAlertDialogFragment.ARG_DIALOG_INFO,
						getString(R.string.stencil__authenticator_forgotpin),
						getString(R.string.stencil__authenticator_forgotpin_request), getString(android.R.string.ok), null, null);
			} else {
				// Show a meesage error
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
				// The numeric code is copied into the error entity as text.
				error.ErrorCode = String.valueOf(exception.code);
				String message = exception.description;

				// Improve error messages for the server
				if (exception.domain.equals("LeapMobileLibrary")
						&& (exception.code == 26 || exception.code == 307)) {
					// When the exception comes from the library domain with code 26 or 307, the
					// localized invalid-username text replaces the server's description.
					message = getResources().getString(R.string.stencil__authenticator_username_invalid);
				}
				error.Message = message;
				String errorTitle = getString(R.string.stencil__dialog_alert_title);

				// Id 0 matches no handled dialog id, so dismissing the error leaves the user on
				// this screen to try again.
				dialog = MyAlertDialogFragment.newInstance(ForgotPinL2Fragment.this, 0, error, errorTitle, getString(android.R.string.ok));
			}
			showDialogOnTop(dialog);
		}

	}

}
