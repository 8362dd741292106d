/*
 * Posts form parameters to a URL on a background thread and turns the XML reply into a
 * ResponseGateway. RoboAsyncTask sets the order: onPreExecute creates a progress fragment and
 * hands it to the listener, call runs doPost off the UI thread, then either onSuccess or
 * onException hands that same fragment back for dismissal. Success passes the parsed result to the
 * listener together with typeMessage; failure shows an error alert carrying the exception's
 * message.
 */
package com.nordenia.networkbuilder.core.cashcarry.task;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.RoboAsyncTask;

public class GatewayTask extends RoboAsyncTask<ResponseGateway> {

	private String url;
	private List<BasicNameValuePair> params;
	private GatewayListener mGatewayListener;
	/**
	 * Passed unchanged to onResponse alongside each result.
	 */
	private String typeMessage;
	/**
	 * Set in onPreExecute and read by onSuccess and onException, so those callbacks depend on
	 * onPreExecute having run first.
	 */
	private DialogFragment progress;

	public GatewayTask(Context context, GatewayListener gatewayListener, String typemsg,
			String url, List<BasicNameValuePair> params) {
		super(context);
		mGatewayListener = gatewayListener;
		typeMessage = typemsg;
		this.url = url;
		this.params = params;
	}

	/**
	 * Encoding, protocol, XML and I/O errors are thrown on, so they reach onException and not
	 * onSuccess.
	 */
	private ResponseGateway doPost(String url, List<BasicNameValuePair> params) throws IOException, XmlPullParserException {
		// The client and stream start null so the finally block can tell what was opened before a
		// failure.
		DefaultHttpClient httpClient = null;
		HttpPost httpPost;
		HttpResponse httpResponse;
		HttpEntity httpEntity;
		InputStream is = null;
		ResponseGateway responseGateway = null;
		try {
			// Xml Pull Parser
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			XmlPullParser myparser = xmlFactoryObject.newPullParser();

			// A new client is made for each call, and its connection manager is shut down in
			// finally, so no connection outlives the request.
			httpClient = new DefaultHttpClient();

			httpPost = new HttpPost(url);

			// The params become an application/x-www-form-urlencoded body encoded as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			httpResponse = httpClient.execute(httpPost);
			httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();

			myparser.setFeature(
					XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the pull parser detect the charset itself.
			myparser.setInput(is, null);

			// Utils.parseAuthXML reads the reply through this parser, and its result is what call
			// hands to onSuccess.
			responseGateway = Utils.parseAuthXML(myparser);

		} finally {
			// This cleanup runs even when the request or parsing throws. A close failure is only
			// logged, so the original exception still propagates.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return responseGateway;
	}

	@Override
	public ResponseGateway call() throws Exception {
		return doPost(url, params);
	}
	@Override
    protected void onPreExecute() {
        // The fragment is stored so that both later callbacks dismiss the same instance that was
        // shown.
        progress = MyProgressDialogFragment.newInstance("");
        mGatewayListener.onDialogShow(progress);
    }
	@Override
	protected void onSuccess(ResponseGateway responseGateway) {
		mGatewayListener.onDialogDismis(progress);
		// The progress fragment is handed back before the result is delivered.
		mGatewayListener.onResponse(typeMessage,responseGateway);
	}

	@Override
	protected void onException(Exception e) {
		// The progress fragment is handed back before the error alert is built, the same order as
		// in onSuccess.
		mGatewayListener.onDialogDismis(progress);
		// Exceptions that escape call() reach here, doPost's network and XML errors included.
		new AlertDialog.Builder(getContext())
		.setMessage(e.getMessage())
		.setTitle(R.string.stencil__dialog_Error)
		.setPositiveButton(android.R.string.ok, null).show();
	}
}
