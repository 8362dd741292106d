/*
 * Handles an incoming link by showing the splash layout and resolving the link on a background
 * task. The task fetches attribution data for the URL from DeepLinkManager and stores the URL's
 * last path segment under Campaign.ATTRIBUTION_ID. It then parses the embedded Content and
 * rewrites the stored deeplinking actions through the content provider. Next it hands the content
 * to an optional injected callback. On the main thread it opens the main activity or the splash
 * screen and finishes itself.
 */
package com.nordenia.deeplink;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.deeplink.entity.Action;
import com.nordenia.deeplink.entity.Content;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLinkActivity extends BaseFragmentActivity {

    @Inject private AuthenticatorService authenticator;

    @Inject(optional = true)
    private DeepLinkCallback callback;

    @Inject
    private LFCampaignData campaignData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stencil__splash);

        Intent intent = getIntent();
        Uri data = intent.getData();

        // When the data is absent or not hierarchical, no task runs, so the activity stays on the
        // splash layout and is not finished.
        if(data != null && data.isHierarchical()) {
            String url = intent.getDataString();
            GetDeepLinkDataAsyncTask at = new GetDeepLinkDataAsyncTask();
            at.execute(url);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Toolbar getToolBar() {
        return null;
    }

    private class GetDeepLinkDataAsyncTask extends AsyncTask<String, Void, com.nordenia.deeplink.entity.Content> {

        protected final Gson gson = new Gson();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Content doInBackground(String... params) {
            String url = params[0];
            Content contentResult = null;
            try {
                String result = DeepLinkManager.getInstance().getAttributionData(url);
                Log.v("RESPONSE", result);
                // Runs before any JSON parsing, so the attribution id is stored even when the
                // response later fails to parse.
                saveAttributionLinkId(url);
                // Expects a top-level object whose "Data" object holds a "Content" field that is
                // itself a JSON string, decoded by Gson.
                JSONObject resultJSON = new JSONObject(result);
                JSONObject data = resultJSON.getJSONObject("Data");
                String content = data.getString("Content");
                contentResult = gson.fromJson(content, Content.class);
                // getString throws JSONException when the key is missing, which skips action
                // storage and the callback and yields null.
                String googlePlayUrl = resultJSON.getString("GooglePlayUrl");
                if (googlePlayUrl != null && !googlePlayUrl.isEmpty()) {
                    // For "x?id=abc&hl=en" the id starts after "id=" and is cut at "&", giving
                    // "abc"; without "id=", indexOf gives -1, so the cut starts at index 2.
                    int firstIndex = googlePlayUrl.indexOf("id=") + 3;
                    String bundleId = googlePlayUrl.substring(firstIndex);
                    int idxAnd =  bundleId.indexOf("&");
                    if (idxAnd > -1) {
                        bundleId = bundleId.substring(0, idxAnd);
                    }
                    contentResult.bundleId = bundleId;
                }
                StencilContentUri contentUri = new StencilContentUri(DeepLinkActivity.this);
                // Clears every stored deeplinking action first, so the table holds only this
                // link's actions.
                getContentResolver().delete(contentUri.getDeeplinkingActionsUri(), null, null);
                List<Action> actions = contentResult.actions;
                for (Action action: actions) {
                    ContentValues values = new ContentValues();
                    values.put("action", action.action);
                    values.put("parameters", gson.toJson(action.parameters));
                    values.put("module", action.module);
                    values.put("delay", 0);
                    values.put("login", 0);
                    values.put("executed", 0);
                    getContentResolver().insert(contentUri.getDeeplinkingActionsUri(), values);
                }

                // The callback is injected as optional and may be null; when present it runs on
                // the background thread.
                if (callback!=null)
                    callback.processContent(contentResult);

            } catch (JSONException e) {
                e.printStackTrace();
                contentResult = null;
            }
            return contentResult;
        }

        @Override
        protected void onPostExecute(Content contentResult) {
            try {
                if (contentResult.bundleId != null && !contentResult.bundleId.isEmpty()) {
                    String iosBundleId = campaignData.getCampaignValue("iOSBundleId");
                    String appPackage = getApplicationContext().getPackageName();
                    if (contentResult.bundleId.equals(appPackage) || contentResult.bundleId.equals(iosBundleId)) {
                    } else {
                    }
                }

                // Both the library manager and the authenticator must agree before the main
                // activity is opened; any other state goes to the splash screen.
                if (mobileLibraryManager.isInitialized() && authenticator.isLogged()) {
                    // The main activity class can be overridden through metadata, with
                    // MainActivity as the fallback.
                    Intent intent =  BaseFragmentActivity.loadActivityFromMetadata(DeepLinkActivity.this, "com.nordenia.stencil.MainActivityClass");
                    if(intent == null){
                        intent = new Intent(DeepLinkActivity.this, MainActivity.class);
                    }
                    intent.putExtra("option", 0);
                    // Started from the application context, so it needs a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                } else {
                    Intent splashIntent = new Intent(DeepLinkActivity.this, SplashActivity.class);
                    startActivity(splashIntent);
                }
            } catch (Exception e) {
                // A null result from doInBackground causes an exception on the first field access,
                // and that path also opens the splash screen.
                e.printStackTrace();
                Intent splashIntent = new Intent(DeepLinkActivity.this, SplashActivity.class);
                startActivity(splashIntent);
            }
            // Reached on every path, so the activity closes once the next screen is started.
            finish();
        }

        private void saveAttributionLinkId(String url) {
            try {
                // For "a/b/xyz" this stores "xyz"; with no slash, lastIndexOf gives -1 and the
                // whole URL is stored.
                int indx = url.lastIndexOf("/");
                String s = url.substring(indx + 1);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DeepLinkActivity.this);
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString(Campaign.ATTRIBUTION_ID, s);
                prefEditor.commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
