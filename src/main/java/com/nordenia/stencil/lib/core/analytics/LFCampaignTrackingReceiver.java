/*
 * Handles an install referrer broadcast: it marks the campaign as registered, pulls an attribution
 * link id and a utm_campaign value from the referrer's '&'-separated parameters, and stores them
 * in the private "Session" preferences. When a campaign value is found, an AsyncTask posts it as
 * JSON to the download-confirmation URL off the main thread. That task turns the reply into a
 * CampaignResponse or a LeapException. Back on the main thread it writes each returned action as a
 * row through the content resolver and reports to the injected DeepLinkCallback. The Context kept
 * by handleReceive is shared with that task, so it must be set before the task starts.
 */
package com.nordenia.stencil.lib.core.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.deeplink.DeepLinkCallback;
import com.nordenia.deeplink.entity.Action;
import com.nordenia.deeplink.entity.CampaignResponse;
import com.nordenia.deeplink.entity.Content;
import com.nordenia.deeplink.entity.Data;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.receiver.RoboBroadcastReceiver;

public class LFCampaignTrackingReceiver extends RoboBroadcastReceiver{
	
	/**
	 * Told of the outcome from onPostExecute: processContent with the parsed Content on success,
	 * processError with the description on failure.
	 */
	@Inject(optional=true)
	private DeepLinkCallback callback;
	/**
	 * Stored on each receive and read later by the background task and onPostExecute for the URL
	 * resource, preferences and content resolver, after handleReceive has returned.
	 */
	private Context mContext;
	
	private Intent mIntent;

	
	protected final Gson gson = new Gson();

	@Override
	protected void handleReceive(Context context, Intent intent) {
		SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = session.edit();
		// Set before the referrer is parsed, so the flag is stored even when the referrer yields
		// no ids.
		editor.putBoolean("isCampaignRegistered", true);
		editor.apply();
		mContext = context;
		mIntent = intent;
		String referrer = intent.getStringExtra("referrer");
		Log.d("CAMPAIGN", "Referrer is: " + referrer);
		// Example: a referrer of utm_campaign=spring&attrLinkId=42 gives an attribution link id of
		// 42 here and a campaign id of spring below.
		String attributionLinkId = getAttributionLinkId(referrer);
		if( attributionLinkId.length()  > 0 ){
			editor = session.edit();
			editor.putString("ATTRIBUTION_ID", attributionLinkId);
			editor.apply();
		}
		String campaignId =  getCampaignId(referrer);
		if (campaignId.length() > 0) {
			editor = session.edit();
			editor.putString("attributionId", campaignId);
			editor.apply();
			// Only a non-empty campaign value triggers the network round trip, and that value is
			// what gets posted.
			new SendAttributionId().execute(campaignId);
		}
	}
	

	/**
	 * Builds {"AttributionId": id}, posts it with JSON headers and returns the whole response
	 * body. Encoding, protocol and IO errors are printed and yield null, which the caller turns
	 * into code 1000; a JSONException from building the request propagates instead.
	 */
	private String sendDownloadConfirmationHttpPost(String attributionId) throws JSONException {

		InputStream inputStream = null;
		String respStr = null;
		HttpResponse resp;
		HttpClient httpClient = new DefaultHttpClient();

		JSONObject jsonRequestObject = new JSONObject();
		jsonRequestObject.put("AttributionId", attributionId);
		String url = mContext.getString(R.string.URL_DOWNLOAD_CONFIRMATION);
		HttpPost post = new HttpPost(url);

		//Set Header
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-type", "application/json");

		Log.v("REQUEST", jsonRequestObject.toString());

		StringEntity entity;
		try {
			entity = new StringEntity(jsonRequestObject.toString());
			post.setEntity(entity);
			resp = httpClient.execute(post);
			inputStream = resp.getEntity().getContent();

			respStr = convertInputStreamToString(inputStream);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 

		return respStr;
	}
	
	/**
	 * Joins lines with no separator, so a body of two lines a and b becomes ab; the stream is
	 * closed even if reading throws.
	 */
	private String convertInputStreamToString(InputStream inputStream) throws IOException{
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line = bufferedReader.readLine()) != null){
                result += line;
            }
        } finally {
            inputStream.close();
        }
        
        return result;
	}
	
	/**
	 * Takes the text after the first '=' of the first parameter that contains utm_campaign and has
	 * a non-empty value, else returns an empty string. The match is a substring test, so a
	 * parameter such as x_utm_campaign=7 also counts, and utm_campaign=a=b yields a=b.
	 */
	private String getCampaignId(String referrer) {
		String []params = referrer.split("[&]");	
		String attributionId = "";
		for(int i = 0; i < params.length; i++){
			String parameter = params[i];
			if(parameter.contains("utm_campaign")){
				int index = parameter.indexOf("=");
				if (index != -1 && parameter.length() > index + 1) {
					attributionId = parameter.substring(index + 1);
					break;
				}
			}
		}
		
		return attributionId;
	}
	
	/**
	 * Same scan as getCampaignId but for parameters containing attrLinkId; for example attrLinkId=
	 * is skipped because nothing follows the '='.
	 */
	private String getAttributionLinkId(String referrer) {
		String []params = referrer.split("[&]");	
		String attributionLinkId = "";
		for(int i = 0; i < params.length; i++){
			String parameter = params[i];
			if(parameter.contains("attrLinkId")){
				int index = parameter.indexOf("=");
				if( index != -1 && parameter.length() > index + 1){
					attributionLinkId = parameter.substring(index + 1);
					break;
				}
			}
		}
		
		return attributionLinkId;
	}
	
	private class SendAttributionId extends AsyncTask<String, Void, CampaignResponse> { 	  

		/**
		 * Null after doInBackground means success; every null return from doInBackground sets it
		 * first, so onPostExecute can rely on a non-null result whenever this is null.
		 */
		private LeapException exception;

		@Override  
		protected CampaignResponse doInBackground(String... params ) {

			String attributionId = params[0];
			try {
				String result = sendDownloadConfirmationHttpPost(attributionId);

				Log.v("RESPONSE", String.valueOf(result));

				//If the server returns no content
				//Return an Error: INVALID ATTRIBUTION ID
				if(result == null || result.equals("")) {
					exception = new LeapException();
					exception.description = "Invalid attributionId: " + attributionId;
					exception.code = 1000;
					return null;
				}

				JSONObject jo = new JSONObject(result);
				// A server error object carries ERRORCODE and DETAIL, which are copied into the
				// exception.
				if(jo.has("ERRORCODE")){
					exception = new LeapException();
					exception.code = jo.getInt("ERRORCODE");
					exception.description = jo.getString("DETAIL");
					return null;
				}else{

					JSONObject jo1 = new JSONObject(result);

					if(jo1.has("OriginalLink")){
						String link = jo1.getString("OriginalLink");
						// Only the last path segment of OriginalLink is kept; see
						// saveAttributionLinkId.
						saveAttributionLinkId(link);
					}
					// Data.Content is itself a JSON string; parsing it into Content and
					// serialising it again stores Gson's form of that model, so fields Content
					// does not declare are dropped.
					String content = jo1.getJSONObject("Data").getString("Content");

					Content template = gson.fromJson(content, Content.class);

					CampaignResponse response = new CampaignResponse();
					
					response.Data = new Data();
					response.Data.Content = new Gson().toJson(template);
					
					return response;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Any parse failure, including a missing Data or Content key, becomes code 1001.
				exception = new LeapException();
				exception.exception = e;
				exception.description = e.toString();
				exception.code = 1001;
			}

			return null; 
		} 

		@Override  
		protected void onPostExecute(CampaignResponse result) {
			if(exception==null){
				//Save the actions in the database
				StencilContentUri contentUri = new StencilContentUri(mContext);
				Content c = new Gson().fromJson(result.Data.Content, Content.class);
				// A reply without actions becomes an empty list, so no rows are inserted and the
				// callback still gets a non-null list.
				if(c.actions == null){
					c.actions = new ArrayList<Action>();
				}
				
				List<Action> actions = c.actions;
				
				for (Action action : actions) {
					// Each action is queued as a fresh row with delay, login and executed all 0
					// and its parameters stored as JSON text.
					ContentValues values = new ContentValues();
					values.put("action", action.action);
					values.put("parameters", gson.toJson(action.parameters));
					values.put("module", action.module);
					values.put("delay", 0);
					values.put("login", 0);
					values.put("executed", 0);
					mContext.getContentResolver().insert(contentUri.getDeeplinkingActionsUri(), values);
				}
				
				//Return success operation
				callback.processContent(c);
				
				Log.d("CAMPAIGN", "Download confirmed");
			}else{
				int code = exception.code;
				String description = exception.description;
				String domain = exception.domain;
				
				if (domain != null && domain.equals("LeapMobileLibrary") && code != 26 && code == 307) {
				}
				
				// Only the description reaches the callback; the numeric code stays here.
				Log.d("CAMPAIGN", "Download fail: " + description);
				
				//Notify the error
				callback.processError(description);
			}
		} 
		
		/**
		 * Keeps the text after the last '/', so a/b/XYZ gives XYZ and a string with no slash is
		 * kept whole. It writes ATTRIBUTION_ID to the default preferences, not to the Session file
		 * used by handleReceive, and commits synchronously.
		 */
		private void saveAttributionLinkId(String url){
			
			try{
				String s=url.substring(url.lastIndexOf("/")+1);
				
				//Save the attribution ID value
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor prefEditor = prefs.edit();			
				prefEditor.putString("ATTRIBUTION_ID", s);
				prefEditor.commit();
			}catch(Exception e){
				e.printStackTrace();
			}						
			
		}
		
	} 
	
	/**
	 * Returns the Context from the most recent receive, or null before any.
	 */
	protected Context getContext(){
		return mContext;
	}

    
}
