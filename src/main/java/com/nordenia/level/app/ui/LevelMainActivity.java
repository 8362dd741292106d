/*
 * Runs the app's main screen: it sets which drawer login buttons show from the anonymous-session
 * state, and it logs the user out on a background task before moving to the next screen. It also
 * acts on dialog confirmations by their numeric code and copies chat client events into a local
 * Realm database. Channel updates run as a chain: onChannelUpdated, then updateUserForChannel,
 * then updateMessageForChannel, then updateUnConsumedMessageCountOnRealm. Each step starts from
 * the success callback of the previous step's async transaction or network call. The stored
 * anonymous user info JSON and the application's current-activity slot are the state that several
 * methods read.
 */
package com.nordenia.level.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.chatsupport.ChatService;
import com.nordenia.level.app.chatsupport.entity.AttributePojo;
import com.nordenia.level.app.chatsupport.mapper.ChannelMapper;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
import com.nordenia.level.app.chatsupport.model.MessageRealm;
import com.nordenia.level.app.chatsupport.model.UserAttributeRealm;
import com.nordenia.level.app.notifications.NotificationMessageManager;
import com.nordenia.notification.action.base.NotificationAction;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.nordenia.stencil.lib.ui.adapter.MenuAdapter;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.User;
import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.models.retrofit.UserResponse;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import javax.net.ssl.SSLContext;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

/**
 * Registers itself as the chat client's listener, so channel events reach the Realm-writing
 * callbacks below while this activity exists.
 */
public class LevelMainActivity extends WSHMainActivity implements ChatClientListener {

    /**
     * Flow codes passed to LogoutTask.
     */
    private static final int FROM_VERIFY_PROFILE = 3;
    /**
     * The only flow for which LogoutTask builds an explicit LoginBackOfficeActivity intent with
     * extras.
     */
    private static final int FROM_BUTTON_CUSTOMER = 2;
    /**
     * This flow has no branch of its own in LogoutTask and falls through to the LoginClass
     * metadata lookup.
     */
    private static final int FROM_BUTTON_PROMOTER = 4;
    private static final int FROM_BUTTON_LOGOUT = 1;
    /**
     * Dialog code of the error alert that LogoutTask shows when logout throws.
     */
    private static final int ALERT_ERROR = 100;
    /**
     * Started from onPositiveClick code 2 and, like the promoter flow, routed to the LoginClass
     * metadata activity.
     */
    private static final int FROM_BUTTON_LOGOUT_FOR_LOGIN = 5;

    protected LevelApplication levelApplication;
    protected static final int ALERT_LOGIN_PROMOTER=9;
    private Button btnCustomer;
    private Button btnPromoters;
    @Inject
    protected AuthenticatorService authenticatorService;
    @Inject
    protected SettingsManager settingsManager;
    @Inject
    protected ChatService chatService;

    /**
     * Built in onCreate with the current member id, so that mapping a Channel to a ChannelRealm
     * can use it.
     */
    private ChannelMapper channelMapper;
    /**
     * Taken from the application, not from chatService; only updateUserForChannel reads it, and it
     * skips user lookups while it is null.
     */
    private BasicChatClient basicChatClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String aUserInfo =settingsManager.getAnonymousUserInfo();
        // Gson returns null for a null JSON string, so a null userInfo means no anonymous user
        // info is stored.
        AnonymousUserInfo userInfo = new Gson().fromJson(aUserInfo,AnonymousUserInfo.class );

        // The cast requires the manifest's application class to be LevelApplication; any other
        // class throws ClassCastException here.
        this.levelApplication =(LevelApplication)getApplicationContext();
        this.basicChatClient = LevelApplication.get().getBasicClient();

        btnCustomer =  (Button)findViewById(R.id.stencil__menu_main_button_customer);
        // Each menu button first closes the drawer, then starts a fresh LogoutTask; its flow code
        // decides the screen opened afterwards.
        btnCustomer.setOnClickListener(v -> {
            closeDrawer();
            (new LogoutTask(FROM_BUTTON_CUSTOMER)).execute();
        });

        btnPromoters =  (Button)findViewById(R.id.stencil__menu_main_button_promoter);
        btnPromoters.setOnClickListener(v -> {
            closeDrawer();
            (new LogoutTask(FROM_BUTTON_PROMOTER)).execute();
        });


        BasicChatClient basicChatClient = chatService.getBasicChatClient();
        if (basicChatClient != null) {
            // Registration waits until the client reports ready, because a client that is still
            // connecting has no ChatClient to attach to.
            basicChatClient.setReadyClientListener(chatClient -> {
                chatClient.setListener(LevelMainActivity.this);
            });
            // A client already ready (at login, before this screen opened) gets it now.
            if (basicChatClient.getChatClient() != null) basicChatClient.getChatClient().setListener(this);
        }

        // The member id is read from mobileLibraryManager, so this must run after super.onCreate
        // has set that up.
        channelMapper = new ChannelMapper(getUserMemberId());


        Button btnLogout = (Button)findViewById(R.id.stencil__menu_login_button);
        btnLogout.setText(getString(R.string.stencil__menu_logout));

        btnLogout.setOnClickListener(v -> {
            closeDrawer();
            (new LogoutTask(FROM_BUTTON_LOGOUT)).execute();
        });

        // Three states: anonymous without stored info shows both buttons, anonymous with info
        // shows only Promoters, and a signed-in user shows neither.
        if(authenticatorService.isAnonymousUser() && userInfo==null) {
            btnCustomer.setVisibility(View.VISIBLE);
            btnPromoters.setVisibility(View.VISIBLE);
        }else if(authenticatorService.isAnonymousUser() && userInfo!=null){
            btnCustomer.setVisibility(View.GONE);
            btnPromoters.setVisibility(View.VISIBLE);
        }else{
            btnCustomer.setVisibility(View.GONE);
            btnPromoters.setVisibility(View.GONE);
        }

        try {
            // If the TLSv1.2 lookup throws because the protocol is missing, the generic catch
            // swallows it and ProviderInstaller is skipped; otherwise ProviderInstaller updates
            // the security provider through Google Play services.
            SSLContext.getInstance("TLSv1.2");
            ProviderInstaller.installIfNeeded(this);

        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play services is out of date, disabled, etc.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setUpNotificationAction() {
        // The FROM_MESSAGE_PUSH flag is read from the default shared preferences, the same store
        // that lockApp checks.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        boolean fromPush = prefs.getBoolean("FROM_MESSAGE_PUSH", false);
        if (fromPush) {
            NotificationAction notificationAction = NotificationMessageManager.getNotificationAction();
            if (notificationAction != null) {
                // Selects the drawer position carried by the notification, then stacks its screens
                // in list order on top of it.
                mDrawerItemClickListener.selectItem(notificationAction.getPositionMenu());

                for (Fragment fragment : notificationAction.getSequencesScreen()) {
                    addFragment(fragment);
                }
            }
            // The flag is cleared even when no action was found, so a later resume does not replay
            // the push routing.
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean("FROM_MESSAGE_PUSH", false);
            prefEditor.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // verifyProfile may open the promoter dialog before this activity registers itself as
        // current and before push routing runs.
        verifyProfile();
        levelApplication.setCurrentActivity(this);

        setUpNotificationAction();
    }

    @Override
    protected void onPause() {
        // Called from both onPause and onDestroy; an activity that took the slot later is left in
        // place, because only this instance is removed.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences(){
        Activity currActivity = levelApplication.getCurrentActivity();
        if (this.equals(currActivity))
            levelApplication.setCurrentActivity(null);
    }

    @Override
    public void lockApp() {
        // When the app was opened from a push, the lock is only recorded in the lockApp preference
        // instead of running the parent's lock now.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        boolean fromPush = prefs.getBoolean("FROM_MESSAGE_PUSH", false);
        if (fromPush) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean("lockApp", true);
            prefEditor.apply();
        } else {
            super.lockApp();
        }
        System.gc();
    }

    private void verifyProfile(){

        try {
            // The cast requires the concrete ProfileServiceImpl; only LeapException is caught
            // below.
            ProfileServiceImpl profileService = (ProfileServiceImpl)mobileLibraryManager.getProfileService();
            Profile profile = profileService.getCurrentProfile();
            ExtensionVO extensionVO = authenticatorService.getExtension(profile, "AnonymousMemberType");
            String memberType = null;

            if(extensionVO!=null)
                memberType = extensionVO.getValue();

            String aUserInfo =settingsManager.getAnonymousUserInfo();
            AnonymousUserInfo userInfo = new Gson().fromJson(aUserInfo,AnonymousUserInfo.class );


            // Only an anonymous session with stored info whose profile extension
            // AnonymousMemberType equals Promoter gets dialog code 1; confirming it runs
            // LogoutTask with FROM_VERIFY_PROFILE.
            if(authenticatorService.isAnonymousUser() && userInfo!=null  && memberType!=null && memberType.equals("Promoter")){
                DialogFragment myDialogFragment = MyAlertDialogFragment.newInstance(1,MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),getString(R.string.stencil_redirect_promoter_text ),getString(android.R.string.ok),null,null);
                this.showDialogOnTop(myDialogFragment);
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void reloadMenuButtons(){
        String aUserInfo =settingsManager.getAnonymousUserInfo();
        AnonymousUserInfo userInfo = new Gson().fromJson(aUserInfo,AnonymousUserInfo.class );

        // Unlike onCreate, an anonymous session without stored info leaves both buttons as they
        // were.
        if(authenticatorService.isAnonymousUser() && userInfo!=null) {
                btnCustomer.setVisibility(View.GONE);
                btnPromoters.setVisibility(View.VISIBLE);
        }else if(!authenticatorService.isAnonymousUser()) {
            btnCustomer.setVisibility(View.GONE);
            btnPromoters.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the drawer: the old items are unsubscribed first, then a fresh list is created,
     * checked, bound to a new adapter and subscribed again once the list view is wired.
     */
    public void reloadMenuItems(int position,boolean fromShare) {
        for (MenuItem item : items) {
            item.unsubscribe();
        }
        // When reloading from a shared link, select the menu position that fits the anonymous session state
        if(position!=0 && fromShare) {
            String aUserInfo = settingsManager.getAnonymousUserInfo();
            AnonymousUserInfo userInfo = new Gson().fromJson(aUserInfo, AnonymousUserInfo.class);
            if (authenticatorService.isAnonymousUser() && userInfo == null) {
                position = 5;
            } else if (authenticatorService.isAnonymousUser() && userInfo != null) {
                position = 6;
            }
        }

        items = factoryMenu.getItems(this);
        // The final position must be a valid index in the new item list, or get throws
        // IndexOutOfBoundsException.
        items.get(position).setChecked(true);

        MenuAdapter adapter = new MenuAdapter(this, items);
        for (MenuItem item : items) {
            item.setAdapter(adapter);
        }
        mDrawerItemClickListener.init(this, mDrawerLayout, items, mLeftDrawerList, position);

        mLeftDrawerList.setAdapter(adapter);
        mLeftDrawerList.setOnItemClickListener(mDrawerItemClickListener);

        // Items subscribe only after the adapter and click listener are in place, so updates they
        // trigger have a view to refresh.
        for (MenuItem item : items) {
            item.subscribe();
        }
    }

    /**
     * Dispatches on the dialog code: 1 logs out after the promoter check, 10 shuts the chat client
     * and restarts at the splash screen, 3 reselects the drawer item, 2 logs out for login, and
     * 103 goes back; other codes do nothing.
     */
    @Override
    public void onPositiveClick(int from) {
        if(from == 1) {
            (new LogoutTask(FROM_VERIFY_PROFILE)).execute();
        }else if(from == 10){
            if(chatService!=null){
                BasicChatClient basicChatClient = chatService.getBasicChatClient();
                if (basicChatClient != null) {
                    basicChatClient.shutdown();
                }
            }
            // The splash class comes from manifest metadata, with SplashActivity as the fallback
            // when none is declared.
            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SplashActivityClass");
            if (intent == null) intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); //To clear the activity stack.
            intent.setAction("CLEAR_STACK");
            startActivity(intent);
            finish();
        }

        if(from == 3) {
            mDrawerItemClickListener.selectItem();
        }else if(from==2){
            closeDrawer();
            (new LogoutTask(FROM_BUTTON_LOGOUT_FOR_LOGIN)).execute();
        }
        else if (from == 103)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // popBackStackImmediate returns false when there is nothing to pop, and only then does
            // the default back handling run.
            if (!fragmentManager.popBackStackImmediate())
            {
                super.onBackPressed();
            }
        }
    }

    protected void errorDialog(@NonNull String errorMessage){
        // Uses dialog code 0, which onPositiveClick ignores, so confirming only closes the alert.
        DialogFragment myDIalogFragment = MyAlertDialogFragment.newInstance(0,MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),errorMessage,getString(android.R.string.ok),null,null);
        showDialogOnTop(myDIalogFragment);
    }

    /**
     * Shows a progress dialog on the UI thread, then off it logs out, clears the stored anonymous
     * info and guid, shuts the chat client and chooses the next screen. Back on the UI thread it
     * dismisses the progress dialog and either opens the next screen and finishes, or shows an
     * error. As an inner class it holds this activity.
     */
    public class LogoutTask extends AsyncTask<Void, Void, android.content.Intent> {

        private String message;
        private boolean errors;
        private DialogFragment progress;
        /**
         * The -1 default is always replaced by the constructor's flow code.
         */
        private int flow=-1;

        public LogoutTask(int from){
            this.flow=from;
        }

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected Intent doInBackground(Void... params) {
            try {

                ProfileService profileService = mobileLibraryManager.getProfileService();

                // If logout throws LeapException, every clearing step below is skipped and only
                // the error flag and message are set.
                profileService.logout();

                settingsManager.setAnonymousInfo(null);
                UserDataUtil userDataUtil = new UserDataUtil(getApplicationContext());
                userDataUtil.saveGuid("");

                if(chatService!=null){
                    BasicChatClient basicChatClient = chatService.getBasicChatClient();
                    if (basicChatClient != null) {
                        basicChatClient.shutdown();
                    }

                }

                // Runs after the chat client shutdown above.
                System.gc(); //Request collection of the released chat client objects.
                Intent intent;
                // FROM_BUTTON_LOGOUT opens the first-time class. FROM_BUTTON_CUSTOMER opens the
                // back-office login with both extras set to true. Every other flow opens the
                // LoginClass from metadata.
                if(flow == FROM_BUTTON_LOGOUT)
                    intent = BaseFragmentActivity.loadActivityFromMetadata(LevelMainActivity.this, getString(R.string.FIRST_TIME_CLASS));
                else if(flow==FROM_BUTTON_CUSTOMER)
                {
                    intent = new Intent(LevelMainActivity.this,LoginBackOfficeActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromFirstTime",true);
                    bundle.putBoolean("fromMenu",true);

                    intent.putExtras(bundle);
                }
                else
                    intent = BaseFragmentActivity.loadActivityFromMetadata(LevelMainActivity.this, "com.nordenia.stencil.LoginClass");
                // The metadata lookups can return null; LoginActivity is then used, so a
                // successful run always returns an intent.
                if (intent==null)
                    intent = new Intent(LevelMainActivity.this, LoginActivity.class);
                return intent;
            } catch (LeapException e) {
                errors = true;
                message = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Intent result) {
            dismissDialogOnTop(progress);
            // On success the activity always finishes, even though it starts the next screen only
            // for a non-null result.
            if (!errors) {
                if(result!=null)
                    startActivity(result);
                finish();
            } else {
                // The alert is shown over this activity, and the user stays on the main screen
                // after a failed logout.
                DialogFragment myDialogFragment = MyAlertDialogFragment.newInstance(ALERT_ERROR,MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null, null);
                LevelMainActivity.this.showDialogOnTop(myDialogFragment);
            }
        }
    }



    private String getUserMemberId(){
        // Recomputed on every call, including once per message in the consumption scan and once
        // per channel update.
        return Utils.getCurrentMemberId(this,mobileLibraryManager);
    }

    private void updateUnConsumedMessageCountOnRealm(@NonNull final Channel channel,@NonNull List<Message>messages){
        // Keeps the index of the last message in list order whose author is the current member.
        // Example: [index 4 by me, index 5 by someone else] gives 4, and consumption is then set
        // to 4.
        long lastIndexMessage = 0;
        for (Message message : messages) {
            if(message.getAuthor().equals(getUserMemberId())){
                lastIndexMessage =  message.getMessageIndex();
            }
        }

        // Mark messages as consumed up to the last one sent by the current user; otherwise only read the unconsumed count
        if(lastIndexMessage>0){
            channel.getMessages().setLastConsumedMessageIndexWithResult(lastIndexMessage, new CallbackListener<Long>() {
                @Override
                public void onSuccess(Long unconsumedCount) {
                    // The write runs on Realm's background thread against its own instance; this
                    // instance is closed in both the success and error callbacks.
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransactionAsync(realm1 -> {
                        // Rows are matched by channel sid; if the channel has no stored row, the
                        // count is dropped.
                        ChannelRealm channelRealm  = realm1.where(ChannelRealm.class).equalTo("sid",channel.getSid()).findFirst();
                        if(channelRealm!=null){
                            channelRealm.setUnconsumedMessagesCount(unconsumedCount);
                        }
                    }, realm::close, error -> realm.close());
                }
            });

        }else{
            channel.getUnconsumedMessagesCount(new CallbackListener<Long>() {
                @Override
                public void onSuccess(Long unconsumedCount) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransactionAsync(realm1 -> {
                        ChannelRealm channelRealm  = realm1.where(ChannelRealm.class).equalTo("sid",channel.getSid()).findFirst();
                        if(channelRealm!=null){
                            channelRealm.setUnconsumedMessagesCount(unconsumedCount);
                        }
                    }, realm::close, error -> realm.close());
                }
            });
        }
    }

    @Override
    public void onChannelJoined(Channel channel) {
        Realm realm = Realm.getDefaultInstance();
        // Uses insert rather than insertOrUpdate; a failed write is only logged.
        realm.executeTransactionAsync(realm1 -> realm1.insert(channelMapper.map(channel)),()->{
            Log.d("ChatService","Create Channel => Success");
            realm.close();
        },error->{
            Log.e("ChatService",error.getMessage());
            realm.close();
        });
    }

    @Override
    public void onChannelInvited(Channel channel) {

    }

    @Override
    public void onChannelAdded(Channel channel) {
        Log.d("ChatService","onChannelAdded");
    }

    @Override
    public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
        Log.d("ChatService","onChannelUpdated: "+channel.getUniqueName());
        Realm realm = Realm.getDefaultInstance();
        // This lookup runs synchronously on the callback thread before any async write.
        ChannelRealm channelRealmVerify = realm.where(ChannelRealm.class).equalTo("sid",channel.getSid()).findFirst();
        if(channelRealmVerify==null) {
            ChannelRealm channelRealm = channelMapper.map(channel);
            // Users are updated once the async transaction that stores the new channel has committed.
            realm.executeTransactionAsync(realm1 -> {
                realm1.insertOrUpdate(channelRealm);

            }, () -> {
                // Users are processed only after a successful commit; on error the realm is closed
                // and the user and message updates are skipped.
                realm.close();
                updateUserForChannel(channel,updateReason);
            }, error -> realm.close());
        }else{
            realm.close();
            updateUserForChannel(channel,updateReason);
        }
    }

    @Override
    public void onChannelDeleted(Channel channel) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> {
            // Every stored row with the channel's sid is removed; if the delete fails, the user
            // also gets an error dialog.
            RealmResults<ChannelRealm> channelRealms = realm1.where(ChannelRealm.class).equalTo("sid",channel.getSid()).findAll();
            channelRealms.deleteAllFromRealm();
        },()->{
                Log.e("ChatService","Deleted channel");
                realm.close();
        },error->{
            Log.e("ChatService","Error to delete channel");
            realm.close();
            errorDialog(getString(R.string.stencil__error_level_request));
        });

    }

    @Override
    public void onChannelSynchronizationChange(Channel channel) {

    }

    @Override
    public void onError(ErrorInfo errorInfo) {

    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason updateReason) {

    }

    @Override
    public void onUserSubscribed(User user) {

    }

    @Override
    public void onUserUnsubscribed(User user) {

    }

    @Override
    public void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus) {

    }

    @Override
    public void onNewMessageNotification(String s, String s1, long l) {

    }

    @Override
    public void onAddedToChannelNotification(String s) {

    }

    @Override
    public void onInvitedToChannelNotification(String s) {

    }

    @Override
    public void onRemovedFromChannelNotification(String s) {

    }

    @Override
    public void onNotificationSubscribed() {

    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {

    }

    @Override
    public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {

    }


    /**
     * Walks the channel's members and skips the current member. The first one already cached as a
     * UserAttributeRealm triggers the message update and stops the loop. Each uncached member
     * before it is fetched, stored, and then also triggers the update. Example: members [me, Y
     * uncached, X cached] fetch Y, update at once for X, and update again when Y's write commits.
     */
    private void updateUserForChannel(Channel channel,Channel.UpdateReason updateReason){
        Realm realm = Realm.getDefaultInstance();

        Gson gson = new Gson();

        String currentMember = getUserMemberId();
        if(channel!=null && channel.getMembers()!=null){
            for(Member member: channel.getMembers().getMembersList()){
                if(!member.getIdentity().equals(currentMember) && basicChatClient!=null){
                    // The cache check uses the synchronous instance opened at the top of this
                    // method.
                    UserAttributeRealm userAttributeRealm = realm.where(UserAttributeRealm.class).equalTo("identity",member.getIdentity()).findFirst();
                    if(userAttributeRealm!=null){
                        updateMessageForChannel(channel,updateReason);
                        break;
                    }
                    // Each fetch is asynchronous, so the loop goes on before any response arrives.
                    basicChatClient.getUser(113, member.getIdentity(), new BasicChatClient.OnResponseListener<UserResponse>() {
                        @Override
                        public void onResponseSuccess(int type, UserResponse userResponse) {
                            AttributePojo attributePojo = gson.fromJson(userResponse.getAttributes(),AttributePojo.class);
                            // Missing or unparsable attributes give an empty pojo; sid and
                            // identity are always taken from the response.
                            if(attributePojo==null){
                                attributePojo = new AttributePojo();
                            }
                            attributePojo.setSid(userResponse.getSid());
                            attributePojo.setIdentity(userResponse.getIdentity());
                            UserAttributeRealm userAttributeRealm = new UserAttributeRealm(attributePojo);
                            // A separate instance is opened because the outer realm is closed as
                            // soon as the loop ends, before this response arrives.
                            Realm userRealm = Realm.getDefaultInstance();
                            userRealm.executeTransactionAsync(realm1 -> {
                                realm1.insertOrUpdate(userAttributeRealm);
                            }, () -> {
                                userRealm.close();
                                updateMessageForChannel(channel,updateReason);
                            }, error -> userRealm.close());
                        }

                        @Override
                        public void onResponseFailure(int i, @NotNull String s) {

                        }
                    });
                }
            }
        }
        realm.close();
    }
    /**
     * Only LAST_MESSAGE and ATTRIBUTES updates change stored data; any other reason returns
     * without doing anything.
     */
    private void updateMessageForChannel(Channel channel,Channel.UpdateReason updateReason){
        if(updateReason==Channel.UpdateReason.LAST_MESSAGE){
            // Only the newest message is fetched. It is appended to the channel unless a
            // MessageRealm with its sid already exists, so repeated updates do not duplicate it,
            // and the channel's name and dates are refreshed in the same transaction.
            channel.getMessages().getLastMessages(1,new CallbackListener<List<Message>>() {
                @Override
                public void onSuccess(@NonNull List<Message> messages) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransactionAsync(realm1 -> {
                        ChannelRealm channelRealm  = realm1.where(ChannelRealm.class).equalTo("sid",channel.getSid()).findFirst();
                        if(channelRealm!=null){
                            MessageRealm messageRealm = realm1.where(MessageRealm.class).equalTo("sid",messages.get(0).getSid()).findFirst();
                            if(messageRealm==null) {
                                channelRealm.getMessages().add(new MessageRealm(messages.get(0)));
                            }
                            channelRealm.setUniqueName(channel.getUniqueName());
                            channelRealm.setLastMessageDate(channel.getLastMessageDate());
                            channelRealm.setDateUpdated(channel.getDateUpdatedAsDate());
                            realm1.insertOrUpdate(channelRealm);

                        }
                    }, ()-> {
                        realm.close();
                        // Runs after the commit with that one-message list, so consumption moves
                        // forward only when the newest message was written by the current member.
                        updateUnConsumedMessageCountOnRealm(channel,messages);
                    }, error -> realm.close());
                }
            });
        }else if(updateReason==Channel.UpdateReason.ATTRIBUTES){
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransactionAsync(realm1  -> {
                ChannelRealm channelRealm  = realm1.where(ChannelRealm.class).equalTo("sid",channel.getSid()).findFirst();
                if(channelRealm!=null) {
                    try {
                        // getBoolean throws JSONException when isBroadcast is missing or not a
                        // boolean; the stored flag then stays unchanged.
                        boolean isBroadCastChannel = channel.getAttributes().getBoolean("isBroadcast");
                        channelRealm.setBroadCast(isBroadCastChannel);
                        realm1.insertOrUpdate(channelRealm);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, realm::close, error -> realm.close());
        }

    }
}
