/*
 * Lists schools (campaign affiliates) fetched with a Volley GET, lets the user tap one into the
 * shared field dato, and on continue either moves a wizard on to a fragment named in the arguments
 * or saves the school and opens FirstTimeActivity. Wizard mode also seeds enroll data from the
 * anonymous user info, sending the user to settings first when the profile lacks that extension. A
 * failed load retries once on its own, then shows a dialog whose positive button loads again and
 * whose negative button finishes the activity. Each successful load also caches the list in
 * default shared preferences, and the request queue lives until onDestroy.
 */
package com.nordenia.shopfactor.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.level.app.ui.FirstTimeActivity;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.shopfactor.data.AffiliateResponse;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.data.SchoolResponse;
import com.nordenia.shopfactor.settings.PinDialogFragment;
import com.nordenia.shopfactor.settings.SettingsActivity;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.shopfactor.ui.adapter.CampaingMMAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.HashMap;
import java.util.Map;

public class CampaingMMFragment extends BaseFragment implements View.OnClickListener,
		MyAlertDialogFragment.MyAlertDialogFragmentListener, PinDialogFragment.PinDialogListener,
		PinDialogFragment.ForgotPinDialogListener {

	/** The Constant to define which is the next fragment to be shown. */
	public static final String PARAM_NEXT_FRAGMENT = "next_fragment";

	/** The Constant to define which is the selected org unit. */
	public static final String PARAM_ORG_UNIT = "org_unit";

	/** If the fragment was launched to select a school in wizard mode. */
	private boolean isInWizard = false;

	/** List used to show schools. */
	private ListView listView;

	/** The continue btn button. */
	private Button continueBtn;

	/** The next fragment to be launched. */
	private String nextFragment = null;

	/** The dato including the info of the selected affiliate. */
	private Affiliate dato;

	/** Settings manager. */
	@Inject
	private SettingsManager sm;

	@Inject
	private AuthenticatorService authenticatorService;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	private boolean autoRetry;

	/** Request queue shared by all school loads of this fragment. */
	private RequestQueue requestQueue;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent view; the fragment manager attaches the returned view.
		return inflater.inflate(R.layout.shopfactor__fragment_mm_campaing, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {


		// Wizard mode is chosen only by the presence of the PARAM_NEXT_FRAGMENT key, and it must
		// be set before onClick reads isInWizard.
		Bundle args = getArguments();
		if (args != null && args.containsKey(PARAM_NEXT_FRAGMENT)) {
			isInWizard = true;
			nextFragment = args.getString(PARAM_NEXT_FRAGMENT);
			ExtensionVO anonymousUserInfoExtension = null;
			try {
				// Looks up the extension named "AnonymousUserInfo" on the current profile.
				anonymousUserInfoExtension = authenticatorService.getExtension(
						mobileLibraryManager.getProfileService().getCurrentProfile(),
						"AnonymousUserInfo");
			} catch (LeapException e) {
				e.printStackTrace();
			}
			// A missing extension, including one whose lookup threw, sends the user to settings
			// first. Enroll data is built only when that activity returns RESULT_OK with request
			// code SettingsActivity.CREATE_ACCOUNT.
			if (anonymousUserInfoExtension == null) {
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				startActivityForResult(intent, SettingsActivity.CREATE_ACCOUNT);
			} else {
				initEnrollData();
			}

		}

		listView = (ListView) view.findViewById(R.id.shopfactor__schools_list);
		CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(android.R.id.text1);
		// Final so that the select-text listener below can hide this block.
		final View selectedLl = view.findViewById(R.id.shopfactor__schools_selected_ll);

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				ListView listView = (ListView) parent;
				// Keeps the last tapped item for onClick; the adapter marks the row and redraws.
				dato = ((CampaingMMAdapter) listView.getAdapter()).getItem(position);
				((CampaingMMAdapter) listView.getAdapter()).toogleSelected(position);
				((CampaingMMAdapter) listView.getAdapter()).notifyDataSetChanged();
				// continueBtn is assigned later in this method, but this listener runs only on a
				// tap, which needs the adapter that a load response sets.
				continueBtn.setEnabled(true);
			}
		});

		// Allows one silent retry; it is set back to true only here, so a reload started from the
		// error dialog fails straight to the dialog.
		autoRetry = true;
		loadSchools();

		continueBtn = (Button) view.findViewById(R.id.shopfactor__schools_continue_button);
		continueBtn.setOnClickListener(this);

		TextView selectTv = (TextView) view.findViewById(R.id.shopfactor__schools_select_textview);
		selectTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swaps the selected-school block for the list; in wizard mode a visible list
				// stops onClick from moving on.
				selectedLl.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		});

		if (isInWizard) {
		}
	}

	/**
	 * Any cancelled result, whatever its request code, sends the user home, which needs the host
	 * activity to be a MainActivity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == Activity.RESULT_CANCELED) {
			((MainActivity) getActivity()).goHome();
		} else if (requestCode == SettingsActivity.CREATE_ACCOUNT && resultCode == Activity.RESULT_OK) {
			initEnrollData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        ActionBarCustomizationUtil.hideActionBar(getActivity());
	}

	@Override
	public void onDestroy() {
		// Stops the queue so that no further responses reach listeners that use this fragment's
		// views; the nulled field lets loadSchools build a new queue.
		if (requestQueue != null) {
			requestQueue.stop();
			requestQueue = null;
		}
		super.onDestroy();
	}

	private void initEnrollData(){
		String userInfoStr = sm.getAnonymousUserInfo();
        // The enroll JSON built below is handed to this manager together with the enroll fragment
        // list and titles.
        NavegationManager enm = new NavegationManager(getActivity(), R.array.enroll_fragments, R.array.enroll_fragments_titles);
		AnonymousUserInfo userInfo = gson.fromJson(userInfoStr, AnonymousUserInfo.class);
		// The nested submitEnroll.InitialOrder fields set below must be non-null after
		// ensureNotNull.
		EnrollPojo data = EnrollPojo.ensureNotNull(new EnrollPojo());
		// Both the billing and the shipping address take the user's shipping address.
		data.submitEnroll.InitialOrder.BillingAddress = userInfo.ShippingAddress;
		data.submitEnroll.InitialOrder.ShippingAddress = userInfo.ShippingAddress;
        enm.setJsonData(getActivity(), gson.toJson(data));
	}

	private void loadSchools() {
		// GET to the URL held in the SHOPFACTOR_CAMPAIGN_URL string resource, with the header
		// added in getHeaders.
		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,
				getString(R.string.SHOPFACTOR_CAMPAIGN_URL), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						Log.i("onResponse", response);

						// The list from getData feeds both the adapter and the cache below.
						SchoolResponse schoolResponse = gson.fromJson(response, SchoolResponse.class);

						CampaingMMAdapter adapter = new CampaingMMAdapter(getActivity(),
								R.layout.shopfactor__schools_item, android.R.id.text1, schoolResponse.getData());
						listView.setAdapter(adapter);

						// Cache campaing list
						SharedPreferences.Editor prefEditor = PreferenceManager
								.getDefaultSharedPreferences(CampaingMMFragment.this.getContext()).edit();
						// Caches the same list wrapped as AffiliateResponse under
						// "CAMPAIGN_LIST_JSON"; commit writes synchronously.
						AffiliateResponse affiliateResponseResponse = new AffiliateResponse();
						affiliateResponseResponse.Affiliates = schoolResponse.getData();
						prefEditor.putString("CAMPAIGN_LIST_JSON", gson.toJson(affiliateResponseResponse));
						prefEditor.commit();


					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						// Example: the first failure sets autoRetry to false and calls loadSchools
						// again; a second failure shows dialog id 1, whose retry and cancel
						// buttons reach onPositiveClick and onNegativeClick.
						if (autoRetry) {
							autoRetry = false;
							loadSchools();
						} else {
							DialogFragment dialog = MyAlertDialogFragment.newInstance(CampaingMMFragment.this,
									1, MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__dialog_Error),
									getString(R.string.shopfactor__school_error),
									getString(R.string.party_planning__error_capture_retry),
									getString(android.R.string.cancel), null);
							showDialogOnTop(dialog);
						}
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// Adds the single "LFAuth" header, whose value comes from a string resource.
				headers.put("LFAuth", getString(R.string.shopfactor__school_auth_header));
				return headers;
			}

		};

		// Reuses one request queue for all calls, retries included.
		if (requestQueue == null) {
			// Created lazily on the first load and reused by the retries.
			requestQueue = Volley.newRequestQueue(getActivity());
		}
		requestQueue.add(stringRequest);
	}

	/**
	 * Stores the school's Realm and Name under SCHOOL_DATA_REALM and SCHOOL_DATA_NAME; commit
	 * writes synchronously.
	 */
	public void setJsonData(Affiliate dato) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor prefEditor = prefs.edit();

		prefEditor.putString("SCHOOL_DATA_REALM", dato.Realm);
        prefEditor.putString("SCHOOL_DATA_NAME", dato.Name);

		prefEditor.commit();
	}

	@Override
	public void onClick(View v) {
		
		if (isInWizard) {
			// In wizard mode the click moves on only while the list is not visible.
			if (listView.getVisibility() != View.VISIBLE) {
				try {
					// nextFragment is a class name resolved by reflection; the class must be a
					// Fragment with an accessible no-argument constructor.
					Class<?> fragmentClass = Class.forName(nextFragment);
					Fragment fragment = (Fragment) fragmentClass.newInstance();
					Bundle args = getArguments();
					// Reuses this fragment's own arguments bundle and adds the chosen Id, or ""
					// when no school was tapped.
					args.putString(PARAM_ORG_UNIT, dato == null ? "" : dato.Id);
					fragment.setArguments(args);
					((MainActivity) getActivity()).addFragment(fragment);
				} catch (ClassNotFoundException e) {
					// Reflection failures are only printed, so the user stays on this screen.
					e.printStackTrace();
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		} else if (dato != null ) {
			// Outside the wizard, a click does nothing until a school is tapped; finish removes
			// this activity once FirstTimeActivity is started.
			setJsonData(dato);
			Intent firstTimeIntent = new Intent(getActivity(), FirstTimeActivity.class);
            startActivity(firstTimeIntent);
            getActivity().finish();
		}
    }

	@Override
	public void onPositiveClick(int id) {
		// The retry button of the load-error dialog starts a new load.
		loadSchools();
	}

	@Override
	public void onNegativeClick(int id) {
		getActivity().finish();
	}

	@Override
	public void onHelpClick(int id) {

	}

	@Override
	public void onConfirmationCode(String result) {

	}

	@Override
	public void onForgotPinSuccessful() {

	}

	@Override
	public void onForgotPinError(String errorMessage) {

	}
}
