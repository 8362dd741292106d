/*
 * Logs a user into a Twilio Chat client and, once login finishes, copies that user's channels,
 * member attributes, recent messages, members and unread counts into the default Realm. login
 * reads connection settings, falls back to string resources, and hands the client this object as
 * its login listener. onLoginFinished then starts one callback chain in which each asynchronous
 * step starts the next: token registration, attribute upload, channel fetch and save, member
 * lookups, per-channel message and member saves, and finally unread counts. State set by prepare
 * and login (client, settings cache, mapper, Gson, attributes) must exist before that chain runs.
 */
package com.nordenia.level.app.chatsupport;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.level.R;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.chatsupport.entity.AttributePojo;
import com.nordenia.level.app.chatsupport.mapper.ChannelMapper;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
import com.nordenia.level.app.chatsupport.model.MemberRealm;
import com.nordenia.level.app.chatsupport.model.MessageRealm;
import com.nordenia.level.app.chatsupport.model.UserAttributeRealm;
import com.nordenia.level.app.chatsupport.utils.AuthUser;
import com.nordenia.level.app.chatsupport.utils.Constants;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.Module;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelDescriptor;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Members;
import com.twilio.chat.Message;
import com.twilio.chat.Messages;
import com.twilio.chat.Paginator;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;
import com.twilio.chat.UserDescriptor;
import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.models.retrofit.GetUsersResponse;
import com.twilio.twiliochat.models.retrofit.UserResponse;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class ChatServiceImpl extends Module implements ChatService, BasicChatClient.LoginListener {

    private static final int PRIORITY = 1;
    private final Application application;
    /**
     * Shared chat client taken from the application in prepare; every network step of the sync
     * chain goes through it.
     */
    private BasicChatClient basicClient;
    /**
     * Attributes stored by login and later uploaded to the current chat user in
     * setAttributesOnUserTwilio.
     */
    private JSONObject attributes;
    /**
     * Built in login for the identity that is logging in; turns the subscribed channels into
     * ChannelRealm rows in getChannelsFromData.
     */
    private ChannelMapper channelMapper;
    /**
     * Created in login and used to parse user attribute JSON into AttributePojo during the member
     * lookups, so login must run before those lookups.
     */
    private Gson gson;
    @Inject
    private CommonsService commonsService;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    /**
     * Cache of settings from CommonsService, emptied in prepare and filled on the first lookup by
     * getSettings.
     */
    private List<Setting> settings;

    @Inject
    public ChatServiceImpl(DirectorService directorService, Application application) {
        super(PRIORITY);
        this.application = application;
        directorService.addModule(this);
    }

    @Override
    public void prepare() {
        Log.v("ChatService", "prepare()");
        // An empty list makes the next getSettings call load from CommonsService; getSettings
        // needs this list to be non-null, so prepare must run before login.
        this.settings = new ArrayList<>();
        basicClient = LevelApplication.get().getBasicClient();
    }

    @Override
    public void notifyLogin(String clientId) {
        Log.v("ChatService", "notifyLogin()");
    }

    /**
     * Scans the cache linearly and returns the value of the first setting whose key matches, or
     * null when none does. When the cache is empty it is loaded from CommonsService first; if that
     * also returns nothing, every later call asks again.
     */
    private String getSettings(String key) {
        if (this.settings.isEmpty())
            this.settings = this.commonsService.getSettings();
        for (Setting setting : this.settings) {
            if (setting.key.equals(key))
                return setting.value;
        }
        return null;
    }

    @Override
    public void login(@NonNull String identity, @NonNull JSONObject attrs) {
        Log.v("ChatService", "login()");
        String tokenURl = getSettings(Constants.TWILIO_CHAT_TOKENIZATION_URL);
        String urlService = getSettings(Constants.TWILIO_CHAT_REST_URL);
        String sid = getSettings(Constants.TWILIO_CHAT_REST_INSTANCE_SERVICE);
        String auth = getSettings(Constants.TWILIO_CHAT_REST_AUTH);

        // All four values are replaced together from string resources when any one of them is null
        // or empty, so settings and resources are never mixed; for example, a stored token URL
        // with an empty auth value still yields all four values from resources.
        if (tokenURl == null || tokenURl.isEmpty() || sid == null || sid.isEmpty() || urlService == null || urlService.isEmpty() || auth == null || auth.isEmpty()) {
            tokenURl = this.application.getString(R.string.ACCESS_TOKEN_SERVICE_URL);
            sid = this.application.getString(R.string.sid_service_twilio);
            urlService = this.application.getString(R.string.url_service_twilio);
            auth = this.application.getString(R.string.authorization_token_service_twilio);
        }
        this.gson = new Gson();
        // Adds identity and platformName=android as query parameters to the chosen token URL; this
        // URL is what basicClient.login receives as its token argument.
        String token = Uri.parse(tokenURl).buildUpon()
                .appendQueryParameter("identity", identity)
                .appendQueryParameter("platformName", "android")
                .build().toString();
        // A new mapper on every login, so channels are always mapped for the identity logging in
        // now.
        channelMapper = new ChannelMapper(identity);

        // Passes this object as the listener, so onLoginStarted, onLoginFinished and onLoginError
        // below receive the outcome.
        basicClient.login(identity, true, token, urlService, sid, auth, this);
        // Kept for the attribute upload that runs after login has finished.
        this.attributes = attrs;

        Log.d("ChatService", "Current User ID => " + identity);
        if (basicClient != null) AuthUser.getAuthToken(mobileLibraryManager, authenticatorService, basicClient);
    }

    @Override
    public void executePoissonPill(String subscriberId) {

    }

    @Override
    public BasicChatClient getBasicChatClient() {
        return basicClient;
    }

    @Override
    public void onLoginStarted() {
        Log.d("ChatService", "onLoginStarted");
    }

    @Override
    public void onLoginFinished() {
        Log.d("ChatService", "onLoginFinished");
        // Starts the sync chain with token registration; clearChatData is started right after and
        // runs in its own async transaction without waiting for the chain.
        updateToken();
        clearChatData();
    }

    /**
     * Deletes every ChannelRealm and UserAttributeRealm row in one async transaction; a failure is
     * only logged.
     */
    @Override
    public void clearChatData() {
        Log.v("ChatService", "clearChatData()");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                realm1 -> {
                    realm1.where(ChannelRealm.class).findAll().deleteAllFromRealm();
                    realm1.where(UserAttributeRealm.class).findAll().deleteAllFromRealm();
                }, error -> Log.v("ChatService", "clearChatData() " + error.toString())
        );
    }

    /**
     * Reads the push registration id stored under tokenRegistration, using an empty string when
     * none is stored, and registers it with the chat client; either outcome continues to the
     * attribute upload.
     */
    private void updateToken() {
        Log.v("ChatService", "updateToken()");

        String regId;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LevelApplication.get().getApplicationContext());
        regId = prefs.getString("tokenRegistration", "");

        basicClient.setFCMToken(regId, new StatusListener() {
            @Override
            public void onSuccess() {
                Log.d("ChatService", "register token");
                setAttributesOnUserTwilio();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
                Log.e("ChatService", "error register token" + errorInfo.getMessage());
                // A failed registration is only logged, and the attribute upload still runs.
                setAttributesOnUserTwilio();
            }
        });
    }

    /**
     * Uploads the stored attributes to the current chat user. Only a successful upload goes on to
     * the channel fetch, so an upload error or a null ChatClient ends the sync here.
     */
    private void setAttributesOnUserTwilio() {
        Log.v("ChatService", "setAttributesOnUserTwilio()");
        ChatClient chatClient = basicClient.getChatClient();
        if (chatClient != null) {
            User myUser = chatClient.getUsers().getMyUser();
            myUser.setAttributes(attributes, new StatusListener() {
                @Override
                public void onSuccess() {
                    getChannelsFromData();
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    Log.e("ChatService", "setAttributesOnUserTwilio " + errorInfo.getMessage());
                }
            });
        }
    }

    /**
     * Turns one page of REST user results into UserAttributeRealm rows, where a null parse becomes
     * an empty AttributePojo that still gets sid and identity, and saves them. After a successful
     * save the next page is requested while the response reports one; the last page, or a failed
     * save, moves on to the message step.
     */
    private void saveUsersOnRealm(@NotNull GetUsersResponse response, @NonNull List<Channel> list) {
        Log.v("ChatService", "saveUsersOnRealm()");
        List<UserAttributeRealm> userAttributesRealm = new ArrayList<>();
        for (UserResponse user : response.getUsers()) {
            AttributePojo attributePojo = gson.fromJson(user.getAttributes(), AttributePojo.class);
            if (attributePojo == null) attributePojo = new AttributePojo();
            attributePojo.setSid(user.getSid());
            attributePojo.setIdentity(user.getIdentity());
            userAttributesRealm.add(new UserAttributeRealm(attributePojo));
        }

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> realm1.insertOrUpdate(userAttributesRealm),
                () -> {
                    if (response.hasNextPage())
                        getUsersNextPageFromTwilio(
                                response.getMeta().getTokenPage(),
                                response.getMeta().getPageSize(),
                                response.getMeta().getPage(),
                                list);
                    else
                        getMessageForChannels(list);
                }, error -> {
                    Log.v("ChatService", "saveUsersOnRealm() " + error.toString());
                    getMessageForChannels(list);
                });
    }

    /**
     * Saves the collected member attributes, then continues to the message step whether the save
     * succeeds or fails.
     */
    private void saveUsersOnRealm(@NotNull List<UserAttributeRealm> response, @NonNull List<Channel> list) {
        Log.v("ChatService", "saveUsersOnRealm()");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> realm1.insertOrUpdate(response),
                () -> getMessageForChannels(list), error -> {
                    Log.v("ChatService", "saveUsersOnRealm() " + error.toString());
                    getMessageForChannels(list);
                });
    }

    /**
     * Fetches a descriptor for every member of every channel. All of them are saved in one batch
     * once every lookup has answered, successfully or not. A lone member is looked up twice.
     */
    private void getUsersFromApiTwilio(@NonNull List<Channel> list) {
        Log.v("ChatService", "getUsersFromApiTwilio()");
        List<UserAttributeRealm> userAttrs = new ArrayList<>();
        // Worked count: channels with 1, 2 and 3 members give 2 + 2 + 3 = 7 expected callbacks, so
        // the batch is saved when done reaches 7. A channel with no members adds 0.
        int total = 0;
        for (Channel channel : list) {
            int count = channel.getMembers().getMembersList().size();
            total += count == 1 ? 2 : count;
        }
        final int expected = total;
        // A one-element array lets the anonymous callbacks increment the counter; error callbacks
        // count as well, so a failed lookup does not block the save.
        final int[] done = {0};
        // With no channels, or only channels without members, no callback would ever fire, so the
        // save runs at once with an empty list.
        if (expected == 0) {
            saveUsersOnRealm(userAttrs, list);
            return;
        }
        for (Channel channel : list) {
            Members members = channel.getMembers();
            List<Member> members1 = members.getMembersList();
            // Two members are expected per channel; a lone member is counted twice
            if (members1.size() == 1) members1.add(members1.get(0));
            for (final Member member : members1) {
                basicClient.getChatClient().getUsers().getUserDescriptor(member.getIdentity(), new CallbackListener<UserDescriptor>() {
                    @Override
                    public void onSuccess(UserDescriptor userDescriptor) {
                        // The sid is taken from the Member and the identity from the descriptor; a
                        // null parse still yields a row carrying these two values.
                        AttributePojo attributePojo = gson.fromJson(userDescriptor.getAttributes().toString(), AttributePojo.class);
                        if (attributePojo == null) attributePojo = new AttributePojo();
                        attributePojo.setSid(member.getSid());
                        attributePojo.setIdentity(userDescriptor.getIdentity());
                        userAttrs.add(new UserAttributeRealm(attributePojo));
                        if (++done[0] == expected)
                            saveUsersOnRealm(userAttrs, list);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);
                        Log.e("ChatService", "getUsersFromApiTwilio " + errorInfo.getMessage());
                        if (++done[0] == expected)
                            saveUsersOnRealm(userAttrs, list);
                    }
                });
            }
        }
    }

    /**
     * Requests the next page of users with the paging values from the previous response's meta.
     * Success feeds that page back into saveUsersOnRealm, failure skips to the message step, and a
     * null client requests nothing, which ends the chain.
     */
    private void getUsersNextPageFromTwilio(@NonNull String token, @NonNull String pageSize, @NonNull String page, @NonNull List<Channel> list) {
        Log.v("ChatService", "getUsersNextPageFromTwilio()");
        if (basicClient != null)
            basicClient.getUsersNextPage(102, token, pageSize, page, new BasicChatClient.OnResponseListener<GetUsersResponse>() {
                @Override
                public void onResponseSuccess(int requestCode, GetUsersResponse getUsersResponse) {
                    saveUsersOnRealm(getUsersResponse, list);
                }

                @Override
                public void onResponseFailure(int responseCode, @NotNull String error) {
                    Log.e("ChatService", "getUsersNextPageFromTwilio " + error);
                    getMessageForChannels(list);
                }
            });
    }

    /**
     * Saves the mapped rows, then passes the original Channel objects to the member lookups
     * whether the save succeeds or fails, because the lookups call getMembers on live channels
     * rather than on Realm rows.
     */
    private void saveChannelsOnRealm(@NonNull List<Channel> originalList, @NonNull List<ChannelRealm> list) {
        Log.v("ChatService", "saveChannelsOnRealm()");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> {
            realm1.insertOrUpdate(list);
            Log.v("ChatService", "saveChannelsOnRealm() -> insertOrUpdate() ");
        }, () -> getUsersFromApiTwilio(originalList), error -> {
            Log.v("ChatService", "saveChannelsOnRealm() " + error.toString());
            getUsersFromApiTwilio(originalList);
        });
    }

    /**
     * Replaces the stored messages of the ChannelRealm with the same sid by clearing and refilling
     * its list, so older copies do not pile up. If no row matches, nothing is written but success
     * still moves on to the member save; a failed transaction is only logged and ends this
     * channel's chain.
     */
    private void saveMessageOnRealm(boolean last, @NonNull Channel channel, @NonNull RealmList<MessageRealm> list) {
        Log.v("ChatService", "saveMessageOnRealm()");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                realm1 -> {
                    ChannelRealm channelRealm = realm1
                            .where(ChannelRealm.class)
                            .equalTo("sid", channel.getSid())
                            .findFirst();
                    if (channelRealm != null) {
                        channelRealm.getMessages().clear();
                        channelRealm.getMessages().addAll(list);
                    }
                },
                () -> {
                    if (last) saveMembersFromChannelSync(true, channel);
                    else saveMembersFromChannelSync(false, channel);
                },
                error -> Log.e("ChatService", "Error AsyncTask: " + error.getMessage())
        );
    }

    /**
     * Replaces the member list of the matching ChannelRealm by clearing and refilling it. Only the
     * call flagged last starts the unread-count refresh; the flag marks the channel's position in
     * the list, not which save finishes last.
     */
    private void saveMembersOnRealm(boolean last, @NonNull String sid, @NonNull RealmList<MemberRealm> list) {
        Log.v("ChatService", "saveMembersOnRealm()");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                realm1 -> {
                    ChannelRealm mChannelRealm = realm1
                            .where(ChannelRealm.class)
                            .equalTo("sid", sid)
                            .findFirst();
                    if (mChannelRealm != null) {
                        mChannelRealm.getMembers().clear();
                        mChannelRealm.getMembers().addAll(list);
                    }
                },
                () -> {
                    if (last) updateUnConsumedMessageChannels();
                },
                error -> Log.e("ChatService", "Error AsyncTask: " + error.getMessage())
        );
    }

    /**
     * Reads the subscribed channels once the public channel list request succeeds; the paginator
     * itself is not read. Each channel's unconsumed count is fetched separately and written by
     * setUnConsumedMessagesOnRealm, so the counts arrive in any order.
     */
    private void updateUnConsumedMessageChannels() {
        Log.v("ChatService", "updateUnConsumedMessageChannels()");
        ChatClient chatClient = basicClient.getChatClient();
        if (chatClient != null) {
            Channels channelsObject = chatClient.getChannels();
            channelsObject.getPublicChannelsList(new CallbackListener<Paginator<ChannelDescriptor>>() {
                @Override
                public void onSuccess(Paginator<ChannelDescriptor> paginator) {
                    List<Channel> subscribedChannels = channelsObject.getSubscribedChannels();
                    for (final Channel channel : subscribedChannels) {
                        channel.getUnconsumedMessagesCount(new CallbackListener<Long>() {
                            @Override
                            public void onSuccess(Long unConsumedCount) {
                                setUnConsumedMessagesOnRealm(channel, unConsumedCount);
                            }

                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                super.onError(errorInfo);
                                Log.e("ChatService", "updateUnConsumedMessageChannels " + errorInfo.getMessage());
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Writes the count to the ChannelRealm with the channel's sid; a channel that has no stored
     * row is skipped.
     */
    private void setUnConsumedMessagesOnRealm(@NonNull Channel channel, long unConsumedCount) {
        Log.v("ChatService", "setUnConsumedMessagesOnRealm()");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(
                realm1 -> {
                    ChannelRealm mChannelRealm = realm1.where(ChannelRealm.class)
                            .equalTo("sid", channel.getSid())
                            .findFirst();
                    if (mChannelRealm != null) {
                        mChannelRealm.setUnconsumedMessagesCount(unConsumedCount);
                    }
                },
                () -> Log.d("ChatService", "UnConsumedCount updated Success"),
                error -> Log.e("ChatService", "Error ConsumeMessage: " + error.getMessage()));
    }

    /**
     * Once the public list request succeeds, takes the subscribed channels, asks to join each one
     * in INVITED status, then maps and saves all of them. The joins are not awaited, because the
     * save starts right after the join requests are sent, and a failed join is only logged.
     */
    private void getChannelsFromData() {
        Log.v("ChatService", "getChannelsFromData()");
        ChatClient chatClient = basicClient.getChatClient();
        if (chatClient != null) {
            final Channels mChannels = chatClient.getChannels();
            mChannels.getPublicChannelsList(new CallbackListener<Paginator<ChannelDescriptor>>() {
                @Override
                public void onSuccess(Paginator<ChannelDescriptor> paginator) {
                    final List<Channel> channels = mChannels.getSubscribedChannels();
                    for (Channel channel : channels) {
                        Log.d("ChatService", channel.getUniqueName());
                        if (channel.getStatus() == Channel.ChannelStatus.INVITED) {
                            channel.join(new StatusListener() {
                                @Override
                                public void onSuccess() {
                                    Log.d("ChatService", "Joined to chat");
                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);
                                    Log.e("ChatService", "channel join " + errorInfo.getMessage());
                                }
                            });
                        }
                    }
                    saveChannelsOnRealm(channels, channelMapper.map(channels));
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    Log.e("ChatService", "getChannelsFromData " + errorInfo.getMessage());
                }
            });
        }
    }

    /**
     * Starts the message sync for every channel and flags only the final index as last; an empty
     * list starts nothing, so the unread-count refresh does not run.
     */
    private void getMessageForChannels(@NonNull List<Channel> channels) {
        Log.v("ChatService", "getMessageForChannels()");
        for (int i = 0; i < channels.size(); i++) {
            boolean isLast = (i == channels.size() - 1);
            Channel channel = channels.get(i);
            validateChannelFromRealmAddMessages(isLast, channel);
        }
    }

    /**
     * A channel that is already fully synchronized is handled at once. Otherwise a
     * ChannelLevelListener is added, and the same message save starts when the channel reports
     * ALL.
     */
    private void validateChannelFromRealmAddMessages(boolean last, @NonNull Channel channel) {
        Log.v("ChatService", "validateChannelFromRealmAddMessages()");
        if (channel.getSynchronizationStatus() == Channel.SynchronizationStatus.ALL) {
            saveMessagesFromChannelSync(last, channel);
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> {
            channel.addListener(new ChannelLevelListener() {
                @Override
                public void onSynchronizationChanged(Channel channel) {
                    if (channel.getSynchronizationStatus() == Channel.SynchronizationStatus.ALL) {
                        saveMessagesFromChannelSync(last, channel);
                    }
                }
            });
        });
    }

    /**
     * Copies each member into a MemberRealm and saves the list under the channel's sid; when the
     * channel returns no Members object, nothing is saved and, for the last channel, the
     * unread-count refresh does not start.
     */
    private void saveMembersFromChannelSync(boolean last, @NonNull final Channel channel) {
        Log.v("ChatService", "saveMembersFromChannelSync()");
        final RealmList<MemberRealm> memberRealmRealmList = new RealmList<>();
        Members members = channel.getMembers();
        if (members != null) {
            for (Member member : members.getMembersList())
                memberRealmRealmList.add(new MemberRealm(member));
            saveMembersOnRealm(last, channel.getSid(), memberRealmRealmList);
        }
    }

    /**
     * Fetches up to the 50 latest messages. An empty result saves nothing and so skips the member
     * save too; a null Messages object or a failed fetch ends this channel's chain in the same
     * way.
     */
    private void saveMessagesFromChannelSync(boolean last, @NonNull final Channel channel) {
        Log.v("ChatService", "saveMessagesFromChannelSync()");
        Messages messages = channel.getMessages();
        if (messages != null)
            messages.getLastMessages(50, new CallbackListener<List<Message>>() {
                @Override
                public void onSuccess(List<Message> messages) {
                    if (!messages.isEmpty()) {
                        RealmList<MessageRealm> messagesRealm = new RealmList<>();
                        for (Message m : messages) {
                            messagesRealm.add(new MessageRealm(m));
                        }
                        saveMessageOnRealm(last, channel, messagesRealm);
                    }
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    Log.e("ChatService", "saveMessagesFromChannelSync " + errorInfo.getMessage());
                }
            });
    }

    /**
     * A login failure is only logged, and the sync chain does not start.
     */
    @Override
    public void onLoginError(@NotNull String errorMessage) {
        Log.d("ChatService", "error: " + errorMessage);
    }

    @Override
    public void onLogoutFinished() {
        Log.d("ChatService", "onLogoutFinished");
    }
}
