/*
 * Registers the device for GCM push after login and keeps the registration id per subscriber in
 * the "Session" preferences. notifyLogin records the subscriber name in a static field and starts
 * an AsyncTask. That task obtains a registration id, saves it with the profile service's current
 * subscriber, and sends it through UtilityServiceImpl.registerPushToken. getRegistrationId returns
 * the stored id only when the stored subscriber equals the last name passed to notifyLogin;
 * otherwise it returns an empty string. The constructor adds this module to the DirectorService.
 */
package com.nordenia.stencil.lib.core.push;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.UtilityServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;

import java.io.IOException;

public class PushServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements PushService {

	private static final int PRIORITY = 1;
	private static final String EXTENSIONKEY_PUSH_REG_ID = "push_reg_id";
	private static final String EXTENSIONKEY_PUSH_SUBSCRIBER_ID = "push_subscriber_id";
	/**
	 * Static, so its value is shared by all instances. It holds "" until notifyLogin sets it.
	 */
	private static String SUBSCRIBER_ID = "";
	
	@Inject
	private Context ctx;
	
	@Inject
	private MobileLibraryManager mobileLibrary;

	@Inject
	public PushServiceImpl(DirectorService director, Application app) {
		super(PRIORITY);
		director.addModule(this);
	}
	@Override
	public void prepare() {
	}
	@Override
	public void notifyLogin(String subscriberName) {
		SUBSCRIBER_ID = subscriberName;
		new TareaRegistroGCM().execute();
	}

	@Override
	public String getRegistrationId() throws LeapException {
		String regid = "";
	
		// If no subscriber was stored, this is "", which matches SUBSCRIBER_ID before any login
		// has happened.
		String registeredUser = ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).getString(EXTENSIONKEY_PUSH_SUBSCRIBER_ID, "");
		
		if (SUBSCRIBER_ID.equals(registeredUser))
			regid = ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).getString(EXTENSIONKEY_PUSH_REG_ID, "");
		
		return regid;
	}	
	private void setRegistrationId(String regid) throws LeapException {
		String subscriber = mobileLibrary.getProfileService().getCurrentSubscriber();
		ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString(EXTENSIONKEY_PUSH_REG_ID, regid).commit();
		ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString(EXTENSIONKEY_PUSH_SUBSCRIBER_ID, subscriber).commit();
	}
	@Override
	public void executePoissonPill(String invitationId) {
		
	}
	
	/**
	 * Failures from registration, saving or token upload are stored in exception instead of being
	 * thrown, and onPostExecute logs the last one. If gcm.register throws, regid stays "" and
	 * nothing is saved or sent. A failure in setRegistrationId still lets the token be sent.
	 */
	private class TareaRegistroGCM extends AsyncTask<Void, Integer, String> {
		
		protected final static String TAG = "TareaRegistroGCM";
		private Exception exception = null;

		@Override
		protected String doInBackground(Void... params) {
			String regid = "";
			String projectId = ctx.getResources().getString(R.string.GCM_PROJECT_ID);
			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ctx);
				
				regid = gcm.register(projectId);
				
				try {
					setRegistrationId(regid);
				} catch (LeapException e) {
					exception = e;
					e.printStackTrace();
				}
				
				UtilityServiceImpl uService=new UtilityServiceImpl();
				try {
					uService.registerPushToken(regid);
				} catch (LeapException e) {
					exception = e;
				}
			} catch (IOException ex) {
				// Si hay un error, no se podrá seguir avanzando apropiadamente.
				exception = ex;
			}
			catch (Exception ex){
				exception = ex;
			}
			Log.d("registrationToken",regid);
			return regid;
		}

		@Override
		protected void onPostExecute(String regid) {
			if( exception != null )
			{
				Log.e(TAG, "Push registration failed", exception);
				return;
			}
		}

	}
}
