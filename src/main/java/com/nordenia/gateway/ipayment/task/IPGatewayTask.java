/*
 * Fetches a payment gateway reply in the background. call() returns a fixed "ok" response when the
 * USE_DUMMY_IP_GATEWAY resource flag is set. Otherwise it sends an HTTP GET built from url plus
 * the URL-encoded params and parses the XML body into a ResponseIPayment through Utils.parseXML.
 * onPreExecute creates a progress fragment and passes it to the listener to show. onSuccess and
 * onException later pass that same stored fragment back for dismissal. Then they either forward
 * the result tagged with typeMessage or show an error alert with the exception message.
 */
package com.nordenia.gateway.ipayment.task;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.nordenia.gateway.ipayment.entity.ResponseIPayment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.RoboAsyncTask;

public class IPGatewayTask extends RoboAsyncTask<ResponseIPayment> {

	private String url;
	private List<BasicNameValuePair> params;
	private boolean useDummyIPGateway;
	private IPGatewayListener mGatewayListener;
	private String typeMessage;
	private DialogFragment progress;
	private String paramsGet;

	public IPGatewayTask(Context context, IPGatewayListener gatewayListener,
			String typeMessage, String url, List<BasicNameValuePair> Tparams) {
		super(context);
		this.mGatewayListener = gatewayListener;
		this.typeMessage = typeMessage;
		this.url = url;
		this.params = Tparams;
		// The flag is read once here, so changing the resource has no effect on a task that is
		// already built.
		this.useDummyIPGateway = context.getResources().getBoolean(
				R.bool.USE_DUMMY_IP_GATEWAY);
	}

	/**
	 * Exceptions are thrown on, so a failed request reaches onException and not onSuccess.
	 */
	private ResponseIPayment doGet(String url, List<BasicNameValuePair> params) throws Exception {
		ResponseIPayment resp = null;
		DefaultHttpClient httpClient = null;
		InputStream is = null;
		try {

			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			XmlPullParser myparser = xmlFactoryObject.newPullParser();

			httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url + URLEncodedUtils.format(params, "utf-8"));
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
			myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser take the charset from the XML declaration or use its
			// default.
			myparser.setInput(is, null);
			resp = Utils.parseXML(myparser);

		} finally {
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

		return resp;
	}

	@Override
	public ResponseIPayment call() throws Exception {
		if (useDummyIPGateway) {
			ResponseIPayment dummyResponse = new ResponseIPayment();
			dummyResponse.code = "ok";
			dummyResponse.ccInfoKey = "";
			return dummyResponse;
		} else {
			return doGet(url, params);
		}
	}

	@Override
	protected void onPreExecute() {
		progress = MyProgressDialogFragment.newInstance("");
		mGatewayListener.onDialogShow(progress);
	}

	@Override
	protected void onSuccess(ResponseIPayment responseGateway) {
		mGatewayListener.onDialogDismis(progress);
		mGatewayListener.onResponse(typeMessage, responseGateway);
	}

	@Override
	protected void onException(Exception e) {
		mGatewayListener.onDialogDismis(progress);

		new AlertDialog.Builder(getContext())
				.setMessage(e.getMessage())
				.setTitle(R.string.stencil__dialog_Error)
				.setPositiveButton(android.R.string.ok, null).show();
	}

}
