/*
 * Finds or creates a chat channel for a unique name, gets the contact into it, and reports the
 * channel sid to an RxJava observer. validateChannelsExistsToCreate checks Realm for a stored
 * channel: a hit fetches the channel by sid, while a miss builds a public channel, stores it
 * through ChannelMapper and then continues. Both paths then join the channel, make sure the
 * contact user exists, add them as a member and emit the sid. The chained setters fill singleton
 * state that later steps read, so call them before starting a flow. The static helpers derive the
 * other member's id from a unique name and look up that member's name or attributes.
 */
package com.nordenia.level.app.chatsupport.manager;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.chatsupport.mapper.ChannelMapper;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
import com.nordenia.level.app.chatsupport.model.UserAttributeRealm;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;
import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.models.retrofit.UserRequest;
import com.twilio.twiliochat.models.retrofit.UserResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.realm.Realm;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class TwilioManager {

    /**
     * One shared instance; every setter writes to it, so values from one caller stay visible to
     * the next.
     */
    private static TwilioManager INSTANCE;
    private String contactMemberId;
    private ChannelMapper channelMapper;
    private UserRequest userRequest;
    private static final String UNIQUE_NAME = "uniqueName";
    private ChatClient chatClient;

    private TwilioManager(@NonNull ChatClient chatClient) {
        this.chatClient = chatClient;
    }

    /**
     * Only the first call's chatClient is kept; later calls return the existing instance with its
     * original client.
     */
    public static TwilioManager getInstance(@NonNull ChatClient chatClient) {
        if (INSTANCE == null) {
            INSTANCE = new TwilioManager(chatClient);
        }
        return INSTANCE;
    }

    /**
     * Returns the singleton so the setters can be chained; inviteUserAndCreate reads this id for
     * the contact lookup and the 409 fallback.
     */
    public TwilioManager setContactMemberId(@NonNull String contactMemberId) {
        this.contactMemberId = contactMemberId;
        return INSTANCE;
    }

    /**
     * Without this mapper, createChannelOnRealm writes nothing to Realm but still goes on to the
     * join step.
     */
    public TwilioManager setChannelMapper(@NonNull String currentMember) {
        channelMapper = new ChannelMapper(currentMember);
        return INSTANCE;
    }

    public TwilioManager setUserRequest(@NonNull UserRequest userRequest) {
        this.userRequest = userRequest;
        return INSTANCE;
    }

    /**
     * The query runs before subscribe, and subscribe runs the emitter lambda synchronously, so
     * channelRealm.getSid() is read before realm.close() below; closing earlier would invalidate
     * the managed object.
     */
    public void validateChannelsExistsToCreate(@NonNull String uName, @NonNull final Observer<String> observer) {
        Realm realm = Realm.getDefaultInstance();
        ChannelRealm channelRealm = realm.where(ChannelRealm.class).equalTo(UNIQUE_NAME, uName).findFirst();
        Observable.<String>create(observableEmitter -> {
            if (channelRealm != null) {
                validateUserExistTwilioWithChannelCreated(channelRealm.getSid(), observableEmitter);
            } else {
                createChannelWithUniqueName(uName, observableEmitter);
            }
        }).subscribe(observer);
        realm.close();
    }

    /**
     * Emitter-based form shared by the lookup path and by the 50307 fallback in
     * createChannelWithUniqueName, which passes a unique name here instead of a sid.
     */
    private void validateUserExistTwilioWithChannelCreated(@NonNull String sidChannel, @NonNull final ObservableEmitter<String> observableEmitter) {
        Channels channels = chatClient.getChannels();
        channels.getChannel(sidChannel, new CallbackListener<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
                validateMemberExistsAndSave(channel, observableEmitter);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
                Log.d("ChatService", errorInfo.getMessage());
                observableEmitter.onError(new Throwable(errorInfo.getMessage()));
            }
        });
    }

    /**
     * Public entry for a known channel sid. As in the private overload, a failed channel lookup
     * is passed on to the observer as an error.
     */
    public void validateUserExistTwilioWithChannelCreated(@NonNull String sidChannel, @NonNull Observer<String> observer) {

        // A new Observable is built per call, so the channel lookup starts only when the given
        // observer subscribes.
        Observable.<String>create(observableEmitter -> {
            Channels channels = chatClient.getChannels();
            channels.getChannel(sidChannel, new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel channel) {
                    validateMemberExistsAndSave(channel, observableEmitter);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    Log.d("ChatService", errorInfo.getMessage());
                    observableEmitter.onError(new Throwable(errorInfo.getMessage()));
                }
            });
        }).subscribe(observer);
    }

    private void createChannelWithUniqueName(@NonNull String uName, @NonNull final ObservableEmitter<String> observableEmitter) {
        Channels channels = chatClient.getChannels();
        // The attribute stores isBroadcast as false, so ChannelMapper maps a channel created here
        // as neither broadcast nor owned broadcast.
        JSONObject attrs = new JSONObject();
        try {
            attrs.put(ChannelMapper.CHANNEL_ATTR_BROADCAST, false);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        if (channels != null) {
            channels.channelBuilder().
                    withFriendlyName("Created by Android").
                    withUniqueName(uName).
                    withType(Channel.ChannelType.PUBLIC).withAttributes(attrs).
                    build(new CallbackListener<Channel>() {
                        @Override
                        public void onSuccess(Channel channel) {
                            createChannelOnRealm(channel, observableEmitter);
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            super.onError(errorInfo);
                            Log.d("ChatService", errorInfo.getMessage());
                            // On error code 50307 the flow does not fail; it fetches the channel
                            // by the same unique name and continues with join and invite.
                            if (50307 == errorInfo.getCode()) {
                                validateUserExistTwilioWithChannelCreated(uName, observableEmitter);
                            } else {
                                observableEmitter.onError(new Throwable(errorInfo.getMessage()));
                            }
                        }
                    });
        }
    }

    /**
     * Error code 50404 from join still leads to the invite step, as a success does; any other join
     * error ends the stream with a generic message.
     */
    private void validateMemberExistsAndSave(@NonNull Channel channel, @NonNull final ObservableEmitter<String> observableEmitter) {
        channel.join(new StatusListener() {
            @Override
            public void onSuccess() {
                Log.d("ChatService", "channel joined");
                inviteUserAndCreate(channel, observableEmitter);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                super.onError(errorInfo);
                if (errorInfo.getCode() == 50404) {
                    inviteUserAndCreate(channel, observableEmitter);
                } else {
                    observableEmitter.onError(new Throwable("Can not join to channel"));
                }
            }
        });
    }

    private void inviteUserAndCreate(@NonNull Channel channel, @NonNull final ObservableEmitter<String> observableEmitter) {
        // Only the boolean is kept, so the Realm instance can be closed before the asynchronous
        // network calls that follow.
        Realm realm = Realm.getDefaultInstance();
        UserAttributeRealm userAttributeRealm =
                realm.where(UserAttributeRealm.class).equalTo("identity", contactMemberId).findFirst();
        boolean contactExists = userAttributeRealm != null;
        realm.close();
        if (contactExists) {
            inviteUserToChannel(channel, contactMemberId, 0, observableEmitter);
        } else {
            BasicChatClient basicClient = LevelApplication.get().getBasicClient();
            if (basicClient != null && userRequest != null) {
                // The remote user is created from userRequest, and the identity in the response is
                // the one invited; a 409 failure falls back to contactMemberId.
                basicClient.createUser(103,
                        userRequest,
                        new BasicChatClient.OnResponseListener<UserResponse>() {
                            @Override
                            public void onResponseSuccess(int typeService, UserResponse response) {
                                inviteUserToChannel(channel, response.getIdentity(), 0, observableEmitter);
                            }

                            @Override
                            public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                                Log.d("ChatService", errorCode + errorMessage);
                                if (409 == errorCode) {
                                    inviteUserToChannel(channel, contactMemberId, 0, observableEmitter);
                                } else {
                                    observableEmitter.onError(new Throwable(errorMessage));
                                }
                            }
                        });
            }
        }
    }

    /**
     * countError starts at 0 from every caller, so attempts run with 0, 1 and 2; a third failure
     * recurses with 3, which emits "Error to invited user".
     */
    private void inviteUserToChannel(@NonNull Channel channel,
                                     @NonNull final String memberId, final int countError, @NonNull final ObservableEmitter<String> observableEmitter) {
        // Retries adding the member up to three times before giving up
        if (countError < 3) {
            channel.getMembers().addByIdentity(memberId, new StatusListener() {
                @Override
                public void onSuccess() {
                    Log.d("ChatService", "Twilio => User Added: " + memberId);
                    updateUserRealm(memberId, channel.getSid(), observableEmitter);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    // Codes 50404 and 50200 are handled like a successful add, so the flow moves
                    // on to updateUserRealm instead of retrying.
                    if (50404 == errorInfo.getCode()) {
                        updateUserRealm(memberId, channel.getSid(), observableEmitter);
                    } else if (50200 == errorInfo.getCode()){
                        updateUserRealm(memberId, channel.getSid(), observableEmitter);
                    } else {
                        int countErrorToInviteUser = countError + 1;
                        inviteUserToChannel(channel, memberId, countErrorToInviteUser, observableEmitter);
                    }
                }
            });
        } else {
            observableEmitter.onError(new Throwable("Error to invited user"));
        }
    }

    /**
     * Makes no Realm write: it fetches the user and, on success, emits the channel sid, which is
     * the only onNext in the whole chain; onComplete is never called.
     */
    private void updateUserRealm(@NonNull String memberId, @NonNull final String channelSid, @NonNull final ObservableEmitter<String> observableEmitter) {
        new Gson();
        BasicChatClient basicClient = LevelApplication.get().getBasicClient();
        if (basicClient != null) {
            basicClient.getUser(113, memberId, new BasicChatClient.OnResponseListener<UserResponse>() {
                        @Override
                        public void onResponseSuccess(int typeService, UserResponse response) {
                            observableEmitter.onNext(channelSid);
                        }

                        @Override
                        public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                            Log.d("ChatService", errorMessage);
                            observableEmitter.onError(new Throwable("Error to update User in Realm"));
                        }
                    });
        }
    }


    /**
     * The Realm is closed inside the success and error callbacks, not right after the call, so the
     * instance stays open until the asynchronous transaction reports back.
     */
    private void createChannelOnRealm(@NonNull Channel channel, @NonNull final ObservableEmitter<String> observableEmitter) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> {
            if (channelMapper != null) {
                realm1.insertOrUpdate(channelMapper.map(channel));
            }
        }, () -> {
            realm.close();
            // Stored channels go on to the same join, invite and emit steps as channels found by
            // lookup.
            validateMemberExistsAndSave(channel, observableEmitter);
        }, error -> {
            realm.close();
            observableEmitter.onError(new Throwable("Error to create Channel in Realm"));
        });


    }

    /**
     * Example: currentMemberId "a1" and uniqueName "a1|b2" look up "b2"; a record with a first
     * name yields "First Last", a record without one yields the unique name, and no record yields
     * the unique name, or currentMemberId when it is empty. An exception returns whatever was set
     * so far, starting from "".
     */
    public static String getNameMemberChannel(@NonNull String currentMemberId, @NonNull String uniqueName) {
        Realm realm = Realm.getDefaultInstance();
        String friendlyName = "";
        try {
            String userMemberId = getMemberIdFromUniqueName(currentMemberId, uniqueName);
            UserAttributeRealm userAttributeRealm =
                    realm.where(UserAttributeRealm.class).equalTo("identity", userMemberId).findFirst();
            if (userAttributeRealm != null) {
                if (userAttributeRealm.getFirstName() == null) {
                    friendlyName = uniqueName;
                } else {
                    friendlyName = String.format(Locale.getDefault(), "%s %s",
                            userAttributeRealm.getFirstName(),
                            userAttributeRealm.getLastName());
                }
            } else {

                if (uniqueName.isEmpty()) {
                    friendlyName = currentMemberId;
                } else {
                    friendlyName = uniqueName;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return friendlyName;
    }

    public static String getMemberIdFromUniqueName(@NonNull String currentMemberId, @NonNull String uniqueName) {
        // Every occurrence of the current id and of "|" is removed, so "b2|a1" and "a1|b2" both
        // give "b2" for current id "a1".
        String userMemberId = uniqueName.replace(currentMemberId, "").replace("|", "");
        return userMemberId;
    }

    @Nullable
    public static UserAttributeRealm getAttrsMemberChannel(@NonNull String currentMemberId, @NonNull String uniqueName) {
        Realm realm = Realm.getDefaultInstance();
        String userMemberId = uniqueName.replace(currentMemberId, "").replace("|", "");
        UserAttributeRealm userAttributeRealm =
                realm.where(UserAttributeRealm.class).equalTo("identity", userMemberId).findFirst();
        // copyFromRealm detaches the result so the caller can still use it after the Realm is
        // closed on the next line.
        userAttributeRealm = userAttributeRealm == null ? null : realm.copyFromRealm(userAttributeRealm);
        realm.close();
        return userAttributeRealm;
    }

}
