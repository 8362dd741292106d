/*
 * Lists the member's chat channels from the local Realm database, newest message first, and opens
 * a chat room for the one picked. The list is rebuilt from a Realm query when the view is created,
 * on every Realm change and on resume, and only channels that hold messages are kept. A channel
 * can be opened by a row tap, by a channel_sid argument on tablets or by a pending notification.
 * Each path checks the network and auth token, then asks the chat backend whether the user may
 * message the other member, and passes that answer to the chat room. The Realm instance opened in
 * onViewCreated is used by every query and transaction here and is closed in onDestroyView.
 */
package com.nordenia.level.app.chatsupport.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.level.R;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.chatsupport.ChatService;
import com.nordenia.level.app.chatsupport.OnItemCloudChatListener;
import com.nordenia.level.app.chatsupport.adapter.ConversationsAdapter;
import com.nordenia.level.app.chatsupport.adapter.viewholder.ConversationsViewHolder;
import com.nordenia.level.app.chatsupport.manager.TwilioManager;
import com.nordenia.level.app.chatsupport.mapper.ChannelMapper;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
import com.nordenia.level.app.chatsupport.utils.AuthUser;
import com.nordenia.level.app.notifications.MessageData;
import com.nordenia.level.app.notifications.NotificationMessageManager;
import com.nordenia.notification.action.base.NotificationAction;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.User;
import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.models.services.AuthTokenResponse;
import com.twilio.twiliochat.models.services.GetAbleSendMessage;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Registers itself as the adapter's click listener, so a row tap goes through the same permission
 * check as the other entry points.
 */
public class ConversationsCloudChatFragment extends BaseFragment implements ConversationsViewHolder.OnChannelItemClickListener {

    @Inject
    protected MobileLibraryManager mobileLibraryManager;
    @Inject
    protected AuthenticatorService authenticatorService;
    @Inject
    protected ChatService chatService;
    private BasicChatClient basicChatClient;
    private ConversationsAdapter conversationsAdapter;
    private LinearLayout layoutContainerNotChat;
    /**
     * Stays null when the chat client is not ready at view creation; identity lookups then fall
     * back to the stored member id.
     */
    private User currentUser;
    /**
     * Holds the dialog shown for the current permission check, so the success or failure callback
     * can dismiss it; each new check replaces it.
     */
    private DialogFragment progress;
    private Realm realm;
    private ChannelMapper channelMapper;
    /**
     * Detached copies of the last query result, still including channels without messages;
     * onResume filters this list again without querying Realm.
     */
    private ArrayList<ChannelRealm> channelRealmArrayList;
    /**
     * Set by the host and used only on tablets, where the chat room fragment is handed to it
     * instead of being pushed.
     */
    private OnItemCloudChatListener onItemCloudChatListener;

    @NonNull
    public static ConversationsCloudChatFragment newInstance() {
        return new ConversationsCloudChatFragment();
    }

    public void setOnItemCloudChatListener(OnItemCloudChatListener onItemCloudChatListener) {
        this.onItemCloudChatListener = onItemCloudChatListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__base_cloud_chat_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        // Token lookups and permission checks use this application-wide client, while currentUser
        // below is read from the injected ChatService's client.
        basicChatClient = LevelApplication.get().getBasicClient();
        layoutContainerNotChat = view.findViewById(R.id.layout_container_not_chat);
        RecyclerView recyclerViewConversations = view.findViewById(R.id.recycler_base_cloud_chat);
        conversationsAdapter = new ConversationsAdapter(new ArrayList<>());
        conversationsAdapter.setOnChannelItemClickListener(this);
        if (context != null)
            recyclerViewConversations.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerViewConversations.setAdapter(conversationsAdapter);
        ChatClient chatClient = chatService.getBasicChatClient().getChatClient();
        if (chatClient != null) {
            // Read once here; if the chat client appears later, currentUser stays null for the
            // life of this view.
            currentUser = chatClient.getUsers().getMyUser();
        }
        // Opened here and closed in onDestroyView, so the change listener, lookups and async
        // transactions below rely on this view still existing.
        realm = Realm.getDefaultInstance();
        // Selects channels by the isOwnerBroadcast and isBroadCast flags and sorts them so the
        // latest lastMessageDate comes first; the listener below runs the same query.
        RealmResults<ChannelRealm> realmArrayList = realm.where(ChannelRealm.class)
                .equalTo("isOwnerBroadcast", true)
                .equalTo("isBroadCast", false).or()
                .equalTo("isOwnerBroadcast", false)
                .sort("lastMessageDate",Sort.DESCENDING)
                .findAll();
        setDataFromRealm(realmArrayList);
        // Re-runs the query on any change to this Realm, not just to ChannelRealm, and rebuilds
        // the whole adapter list each time. Removed in onDestroyView.
        realm.addChangeListener(realm -> {
            RealmResults<ChannelRealm> realmArrayList1 = realm.where(ChannelRealm.class)
                    .equalTo("isOwnerBroadcast", true)
                    .equalTo("isBroadCast", false).or()
                    .equalTo("isOwnerBroadcast", false)
                    .sort("lastMessageDate",Sort.DESCENDING)
                    .findAll();
            setDataFromRealm(realmArrayList1);
        });
        // Built with the member id known at this point; it maps channels fetched from the server
        // in the notification path.
        channelMapper = new ChannelMapper(getUserMemberId());
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Only tablets open a channel straight from the arguments; on phones the argument is
            // ignored here.
            if (isTablet()) {
                loadChannelWithData(arguments);
            }
        }
    }

    private void loadChannelWithData(Bundle arguments) {
        // Opens the channel only if a row with this sid is already stored locally; unlike the
        // notification path, it does not fetch the channel from the server.
        String channelSid = arguments.getString("channel_sid", null);
        ChannelRealm channelRealm = realm.where(ChannelRealm.class).equalTo("sid", channelSid).findFirst();
        if (channelRealm != null) {
            verifyUserSendMessageToAnotherUser(channelRealm);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are removed before closing, so the change callback is not run against a closed
        // Realm.
        realm.removeAllChangeListeners();
        realm.close();
    }

    private void setDataFromRealm(@NonNull RealmResults<ChannelRealm> channelRealms) {
        if (channelRealms.isEmpty()) {
            channelRealmArrayList = new ArrayList<>(); // To delete if there is no history
            layoutContainerNotChat.setVisibility(View.VISIBLE);
            conversationsAdapter.addAllChannels(channelRealmArrayList);
        } else {
            // copyFromRealm returns unmanaged copies, so the cached list can still be read after
            // the Realm is closed.
            channelRealmArrayList = new ArrayList<>(realm.copyFromRealm(channelRealms));
            ArrayList<ChannelRealm> realmArrayList = removeChannelsDoNotMessages();
            conversationsAdapter.setCurrentMemberId(getUserMemberId());
            conversationsAdapter.addAllChannels(realmArrayList);
            // When every channel lacks messages, the placeholder keeps whatever visibility it
            // already had instead of being shown.
            if (!realmArrayList.isEmpty()) {
                layoutContainerNotChat.setVisibility(View.GONE);
            }
        }
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the adapter from the cached copies with the message filter applied again,
        // without a new query.
        if (channelRealmArrayList != null)
            conversationsAdapter.addAllChannels(removeChannelsDoNotMessages());
        if (LevelApplication.get().isFromNotification()) {
            // The flag is cleared before handling, so the notification's channel is opened on this
            // resume and not on later ones.
            LevelApplication.get().setIsFromNotification(false);
            verifyUserSendMessageToAnotherUserFromNotification();
        }
    }

    private ArrayList<ChannelRealm> removeChannelsDoNotMessages() {
        ArrayList<ChannelRealm> arrayList = new ArrayList<>();
        for (ChannelRealm channelRealm : channelRealmArrayList) {
            // Example: for channels A with 3 messages, B with 0 and C with 1, only A and C are
            // returned, in the same order.
            if (!channelRealm.getMessages().isEmpty()) arrayList.add(channelRealm);
        }
        return arrayList;
    }

    @NonNull
    @Override
    public String getTitleFragment() {
        return "Conversations";
    }

    @Override
    public void onChannelItemClick(@NonNull ChannelRealm channelRealm) {
        verifyUserSendMessageToAnotherUser(channelRealm);
    }

    private void verifyUserSendMessageToAnotherUserFromNotification() {
        String authToken = getToken();
        // Without a chat client or a non-empty token, nothing happens and no error is shown.
        if ((basicChatClient != null) && !authToken.isEmpty()) {
            NotificationAction notificationAction = NotificationMessageManager.getNotificationAction();
            if (notificationAction != null) {
                // The cast assumes that the pending action carries chat MessageData.
                MessageData messageData = (MessageData) notificationAction.getMessageData();
                String channelSid = messageData.getChannelSid();
                ChannelRealm channelRealm = realm.where(ChannelRealm.class).equalTo("sid", channelSid).findFirst();
                if (channelRealm != null) {
                    verifyUserSendMessageToAnotherUser(channelRealm);
                } else {
                    if (basicChatClient.getChatClient() != null) {
                        basicChatClient.getChatClient().getChannels().getChannel(channelSid, new CallbackListener<Channel>() {
                            @Override
                            public void onSuccess(Channel channel) {
                                // Stores the fetched channel, then calls this method again, which
                                // now finds the row locally and goes on to the permission check.
                                realm.executeTransactionAsync(realm -> realm.insertOrUpdate(channelMapper.map(channel)),
                                        () -> verifyUserSendMessageToAnotherUserFromNotification(),
                                        error -> {
                                            NotificationMessageManager.clearAll();
                                            Log.e("ChatService", "Error to insert channel");
                                            errorDialog(getString(R.string.stencil__error_level_request));
                                        });

                            }

                            @Override
                            public void onError(ErrorInfo errorInfo) {
                                super.onError(errorInfo);
                                Log.e("ChatService", errorInfo.getMessage());
                                NotificationMessageManager.clearAll();
                                errorDialog(getString(R.string.stencil__error_level_request));
                            }
                        });
                    } else {
                        NotificationMessageManager.clearAll();
                        Log.e("ChatService", "Chat Cliente null");
                    }
                }
            }
        }
    }

    private void verifyUserSendMessageToAnotherUser(@NonNull ChannelRealm channelRealm) {
        // Checked before the progress dialog is created, so an offline attempt shows only the
        // error.
        if (!DeviceConnection.networkReachable()) {
            errorDialog(getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION));
            return;
        }
        String authToken = getToken();
        // If the client is missing or the token is empty, the method returns silently and no
        // dialog is shown.
        if ((basicChatClient != null) && !authToken.isEmpty()) {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
            String memberId = getUserMemberId();
            if (memberId == null || memberId.isEmpty()) {
                progress.dismiss();
                errorDialog("Invalid UserId");
                return;
            }
            // Asks the backend whether memberId may message the other channel member, whose id
            // TwilioManager derives from the channel's unique name; the dialog stays up until
            // goToChatRoom or the failure branch dismisses it.
            basicChatClient.canUserSendMessageToAnotherUser(authToken,
                    TwilioManager.getMemberIdFromUniqueName(memberId, channelRealm.getUniqueName()), memberId,
                    111, new BasicChatClient.OnResponseListener<GetAbleSendMessage>() {
                        @Override
                        public void onResponseSuccess(int typeService, GetAbleSendMessage response) {
                            goToChatRoom(channelRealm.getSid(), response.getResult());
                        }

                        @Override
                        public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                            progress.dismiss();
                            Log.e("ChatService", errorMessage);
                            // A 401 triggers a token refresh instead of an error dialog; nothing
                            // here reopens the channel afterwards.
                            if (errorCode == 401) {
                                updateTokenExpired();
                            } else {
                                errorDialog(getString(R.string.stencil__error_level_request));
                            }
                        }
                    });
        }
    }

    private void goToChatRoom(@NonNull String channelSid, boolean ableSendMessage) {
        String currentMember;

        // The chat identity takes precedence over the stored member id, in the same order as
        // getUserMemberId.
        if (currentUser != null) {
            currentMember = currentUser.getIdentity();
        } else {
            currentMember = getUserMemberId();
        }

        if (currentMember == null || currentMember.isEmpty()) {
            progress.dismiss();
            errorDialog("Invalid UserId");
            return;
        }
        Fragment fragment = ChatRoomFragment.newInstance(currentMember, channelSid, ableSendMessage);
        // On a tablet with no listener set, the fragment is built but never shown; the dialog is
        // dismissed either way.
        if (isTablet()) {
            if (onItemCloudChatListener != null)
                onItemCloudChatListener.onItemCloudChat(fragment);
        } else {
            addFragmentWithAnimation(fragment);
        }
        progress.dismiss();
    }

    /**
     * Returns the chat user's identity when one was found at view creation, otherwise the member
     * id read through Utils; the result can be null or empty, and callers check for that.
     */
    private String getUserMemberId() {
        String member;
        if (currentUser != null) {
            member = currentUser.getIdentity();
        } else {
            member = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        }
        return member;
    }


    private String getToken() {
        return AuthUser.getAuthToken(mobileLibraryManager, authenticatorService, basicChatClient);
    }

    private void updateTokenExpired() {
        // A successful refresh does nothing here; only a failed refresh is reported to the user.
        AuthUser.updateToken(mobileLibraryManager, authenticatorService, basicChatClient, new BasicChatClient.OnResponseListener<AuthTokenResponse>() {
            @Override
            public void onResponseSuccess(int typeService, AuthTokenResponse response) {

            }

            @Override
            public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                Log.d("ChatService", errorMessage);
                errorDialog(getString(R.string.stencil__error_level_request));
            }
        });
    }


}
