/*
 * Extends the main activity with a login/logout menu button, replay of a pending deep link, an
 * anonymous shopping cart and navigation from push notifications. onCreate labels the button from
 * the anonymous state, runs one pending deep link action when a DeepLinkCallback is injected, and
 * creates a cart for anonymous users when the hasShopFactor resource is true. onResume registers
 * this activity with the application object and handles any pending notification. Dialog buttons
 * come back to onPositiveClick as integer type codes.
 */
package com.nordenia.shopfactor.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.deeplink.DeepLinkCallback;
import com.nordenia.deeplink.DeeplinkingQuery;
import com.nordenia.deeplink.entity.Action;
import com.nordenia.notification.NotificationMessageManager;
import com.nordenia.notification.action.base.NotificationAction;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;
import java.util.Map;

public class WSHMainActivity extends MainActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Cast in onCreate; onResume uses it, which relies on onCreate always running before onResume.
     */
    protected ApplicationBack applicationBack;

    @Inject
    private SettingsManager sm;
    /**
     * Optional injection: the field stays null when no binding exists, and deep link processing is
     * then skipped.
     */
    @Inject(optional=true)
    private  DeepLinkCallback callback;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button loginLogoutButton = (Button) findViewById(R.id.stencil__menu_login_button);

        applicationBack = (ApplicationBack) getApplicationContext();

        // The label is set once here; the click handler checks the anonymous state again when
        // tapped.
        if (authenticatorService.isAnonymousUser()) {
            loginLogoutButton.setText(R.string.stencil__menu_login);
        } else {
            loginLogoutButton.setText(R.string.stencil__menu_logout);
        }

        loginLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                if (authenticatorService.isAnonymousUser()) {
                    message = getString(R.string.stencil_members_area_message);
                } else {
                    message = getString(R.string.stencil_members_area_logout);
                }
                String titleLogout = getString(R.string.stencil__logout_title);
                // Type code 1 comes back to onPositiveClick, which closes the drawer and runs
                // LogoutTask.
                DialogFragment alert = MyAlertDialogFragment.newInstance(1,
                        MyAlertDialogFragment.ARG_DIALOG_GENERAL, titleLogout, message,
                        getString(android.R.string.ok), getString(android.R.string.cancel), null);
                showDialogOnTop(alert);

            }
        });

        //function for deep linking
        if(callback != null){
            processAction();
        }

        boolean hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);
        // A cart is created only when the resource flag is true and the user is anonymous.
        if(hasShopFactor && authenticatorService.isAnonymousUser()){
            createMyShoppingCart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        applicationBack.setCurrentActivity(this);
        setUpNotificationAction();
    }

    private void createMyShoppingCart(){

        Cart mCart = new Cart(this);
        mCart.setPartyId("0");
        mCart.setRefreshCart(true);
        mCart.setMobileLibraryManager(mobileLibraryManager);
        mCart.mCartUtils = new CartUtils(this);
        // mFromMenu is static, so this setting is shared by every Cart user in the process.
        Cart.mFromMenu = true;
        Utils.createNewShoppingCart(authenticatorService,mobileLibraryManager,
                "Customer",this,mCart);

    }

    @Override
    public void onPositiveClick(int type) {
        // Codes: 1 and 2 close the drawer and log out, 10 restarts from the splash screen, 3
        // reselects the drawer item; other codes do nothing.
        if(type == 1) {
            closeDrawer();
            new LogoutTask().execute();
        } else if (type == 2) {
            closeDrawer();
            new LogoutTask().execute();
        } else if(type == 10) {
            // The splash class can be named in manifest metadata under this key; SplashActivity is
            // the fallback.
            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SplashActivityClass");
            if (intent == null) {
                intent = new Intent(this, SplashActivity.class);
            }

            // NEW_TASK with CLEAR_TASK drops the current back stack so the splash starts a fresh
            // task; finish then ends this instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("CLEAR_STACK");
            startActivity(intent);
            finish();
        } else if(type == 3){
            mDrawerItemClickListener.selectItem();
        }
    }

    @Override
    public void onNegativeClick(int type) {
        // Do nothing, just close
    }

    private void processAction(){
        String aUserInfo = sm.getAnonymousUserInfo();
        AnonymousUserInfo aui = null;
        aui = new Gson().fromJson(aUserInfo, AnonymousUserInfo.class);
        StencilContentUri scu = new StencilContentUri(getBaseContext());
        // Only rows not yet executed are read. Column indexes follow DeeplinkingQuery.PROJECTION:
        // 1 is the action, 3 the JSON parameters, 5 the module.
        String selection = "executed=0";
        Cursor c = getContentResolver().query(scu.getDeeplinkingActionsUri(),
                DeeplinkingQuery.PROJECTION,selection,null,null);
        while (c.moveToNext()) {
            String value = c.getString(3);

           Gson gson = new Gson();
           // Gson parses an untyped Map, so JSON numbers arrive as Double.
           Map<String,Object> temp = gson.fromJson(value,Map.class);

            Action action = new Action();
            action.action = c.getString(1);
            action.module = c.getString(5);
            action.parameters = temp;
            try{
                callback.requestAction(action);
                ContentValues cv = new ContentValues();
                cv.put("executed",1);
                // Marked executed only after requestAction returns, and every row whose parameters
                // text equals this one is marked at once.
                getContentResolver().update(scu.getDeeplinkingActionsUri(),
                        cv,"parameters=?",new String[] {String.valueOf(value)});

            }catch (Exception e){
                // On failure the row stays unexecuted and is tried again the next time onCreate
                // runs with a callback.
                e.printStackTrace();
            }
            // The loop stops after the first row, so at most one action runs per call.
            break;
        }
        c.close();
    }

    @Override
    public void setUpNotificationAction() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        // The flag is read from default shared preferences and is set outside this class.
        boolean fromPush = prefs.getBoolean("FROM_MESSAGE_PUSH",false);

        if(fromPush){
            NotificationAction mNotificationAction = NotificationMessageManager.getNotificationAction();
            if(mNotificationAction != null){
                // The drawer item is selected first, then each returned screen is added in order
                // on top of it.
                mDrawerItemClickListener.selectItem(mNotificationAction.getPositionMenu(items));
                List<Fragment> mSequencesScreen = mNotificationAction.getSequencesScreen(this,
                        authenticatorService.isAnonymousUser());
                for(Fragment f : mSequencesScreen){
                    addFragment(f);
                }
            }

            // The flag is cleared even when no action was found, so a notification is handled only
            // once.
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean("FROM_MESSAGE_PUSH",false);
            prefEditor.apply();
        }

    }

}
