/*
 * Shows a web address in a full-window HTML5WebView, taking it from uriInterface when that field
 * is already set and otherwise from the launching intent's data string. An address containing
 * ".ziplf" is rewritten to point at the index.html inside a matching "_zip" folder before loading.
 * When the view has focus, the back key closes the activity. A positive click on alert id 100
 * starts a logout task with a progress dialog. setWebAppInterface only takes effect if it is
 * called before onCreate runs.
 */
package com.nordenia.stencil.lib.ui.resource.htmlviewer;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.util.LogoutGenericTask;
import com.nordenia.profiling.core.interfaces.WebAppInterface;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

public class ViewerActivity  extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

	final static String TAG = ViewerActivity.class.getName();

	private static final String INDEX_FILE = "index.html"; 

	protected String uriInterface;

	protected HTML5WebView mWebView;

	@Inject private SettingsManager sm;

	protected WebAppInterface webAppInterface;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature only works before content is added to the window, so it has to run ahead
		// of the setContentView call further down.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// Hide the action bar
		if (getActionBar() != null)
			getActionBar().hide();

		String uriPath;
		if (uriInterface != null)
			uriPath = uriInterface;
		else
			uriPath = this.getIntent().getDataString();

		boolean showCloseButton = this.getIntent().getBooleanExtra("SHOW_CLOSE_BUTTON", false);

		if (uriPath != null){
			if(uriPath.contains(".ziplf")){
				uriPath = uriPath.replace(".ziplf", "_zip") + "/" + INDEX_FILE;
				requestWindowFeature(Window.FEATURE_NO_TITLE);
            }else{
                if (getActionBar() != null)
                    getActionBar().setTitle("");
            }
            
			mWebView = new HTML5WebView(this, showCloseButton);

			mWebView.loadUrl(uriPath);
			
			// The interface object is exposed to the page's scripts under the JavaScript name
			// "Android".
			if (webAppInterface != null) {
				mWebView.addJavascriptInterface(webAppInterface, "Android");
            }else{
                setContentView(mWebView.getLayout());
            }

			mWebView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					if (event.getAction() == KeyEvent.ACTION_DOWN) {

						HTML5WebView wrapper = (HTML5WebView) v;

						switch (keyCode) {

							// On key down, back finishes the activity and consumes the event;
							// every other key returns false and gets the default handling.
							case KeyEvent.KEYCODE_BACK:
								ViewerActivity.this.finish();
								return true;
						}
					}

					return false;
				}
			});
		}
	}

	/**
	 * onCreate reads this field only once, so it has to be set before that runs.
	 */
	public void setWebAppInterface(WebAppInterface webAppInterface) {
		this.webAppInterface = webAppInterface;
	}
	
	@Override
	public void onPositiveClick(int id) {
		// Only alert id 100 starts the logout; any other id is ignored.
		if (id == 100) {
			DialogFragment progress = MyProgressDialogFragment
					.newInstance("");
			new LogoutGenericTask(this, progress, mobileLibraryManager, sm)
					.execute();
		} 
	}

	@Override
	public void onNegativeClick(int id) {
	}

	@Override
	public void onHelpClick(int id){
		//No help button
	}
}
