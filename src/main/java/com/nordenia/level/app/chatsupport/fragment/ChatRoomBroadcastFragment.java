/*
 * Shows a broadcast's message history and sends a new text to all of its contacts. When the view
 * is created, the contacts are walked one by one so each gets a stored chat user where possible,
 * with missing users created on the chat service, while a progress dialog is shown. A send posts
 * one broadcast request and, on success, records the text on Level and appends the result to the
 * list. A 401 on that record refreshes the token and repeats only the record, once. A second set
 * of methods walks per-contact pair channels, creating, joining and messaging them in sequence
 * through chained callbacks that share errorCount and membersToChannel, and then also records on
 * Level.
 */
package com.nordenia.level.app.chatsupport.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.level.R;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.chatsupport.adapter.ChatRoomMessagesAdapter;
import com.nordenia.level.app.chatsupport.entity.AttributePojo;
import com.nordenia.level.app.chatsupport.entity.Broadcast;
import com.nordenia.level.app.chatsupport.mapper.ChannelMapper;
import com.nordenia.level.app.chatsupport.mapper.MessageItemMapper;
import com.nordenia.level.app.chatsupport.mapper.MessageTwilioMapper;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
import com.nordenia.level.app.chatsupport.model.MemberRealm;
import com.nordenia.level.app.chatsupport.model.MessageRealm;
import com.nordenia.level.app.chatsupport.model.UserAttributeRealm;
import com.nordenia.level.app.chatsupport.utils.AuthUser;
import com.nordenia.level.app.chatsupport.utils.DefaultObserver;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Members;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;
import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.models.retrofit.GetUsersResponse;
import com.twilio.twiliochat.models.retrofit.UserRequest;
import com.twilio.twiliochat.models.retrofit.UserResponse;
import com.twilio.twiliochat.models.services.AuthTokenResponse;
import com.twilio.twiliochat.models.services.BroadcastContactListData;
import com.twilio.twiliochat.models.services.BroadcastMessageModel;
import com.twilio.twiliochat.models.services.Contact;
import com.twilio.twiliochat.models.services.SendMessageBroadcastResponse;
import com.twilio.twiliochat.models.services.base.BaseCloudChatResponse;

import io.reactivex.Observable;
import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built through newInstance, which puts the broadcast and its contact list data in the arguments;
 * onCreate reads them back and onViewCreated depends on them. Every network step is an
 * asynchronous callback that starts the next step itself, so each walk over the contacts is a
 * chain of recursive calls carrying an index rather than a loop.
 */
public class ChatRoomBroadcastFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument keys for the serialized contact list data and the broadcast; newInstance writes
     * under these strings and onCreate reads under them.
     */
    private static final String EXTRAS_BROADCAST_LIST_DATA = "extras_broadcast_list_data";
    private static final String EXTRAS_BROADCAST_DATA = "extras_broadcast_data";
    private RecyclerView recyclerView;
    private EditText messageReply;
    private ChatRoomMessagesAdapter chatRoomMessagesAdapter;
    private BroadcastContactListData broadcastContactListData;
    private MessageItemMapper messageMapper;
    /**
     * Size of the contact list, taken once in onViewCreated; it bounds the channel walk in
     * createChannelSendMessageBroadCastWithType and is the count shown in the subtitle.
     */
    private int totalPeopleToListBroadcast;
    /**
     * The contact list from the arguments. The pair-channel walks compare each id with
     * getUserMemberId and skip the sender's own entry.
     */
    private List<Contact> peopleContactBroadCast;
    private BasicChatClient basicChatClient;
    /**
     * Progress dialog of the current operation; each send replaces it, so the dismiss calls reach
     * only the latest one.
     */
    private DialogFragment progress;
    /**
     * Set when the request in flight is the retry after a token refresh, so a second 401 is not
     * refreshed again. Each send clears it when it starts.
     */
    private boolean retriedAfterRefresh;
    /**
     * Failures shared by every channel chain in this class. Once the count reaches limitErrors,
     * the chain that hits it stops, shows the generic broadcast error and resets the count to 0.
     * Success paths lower a nonzero count to 1 rather than 0, which keeps a record that
     * something failed.
     */
    private int errorCount = 0;
    /**
     * Threshold for errorCount. With 10, a chain that has no success in between tolerates ten
     * failures, which raise the count from 0 to 10, and stops at the eleventh.
     */
    private int limitErrors = 10;
    /**
     * Taken from the basic client in onViewCreated and left null when there is none; the channel
     * walk does nothing while it is null.
     */
    private ChatClient chatClient;
    /**
     * Maps service channels to stored ChannelRealm rows; it is built with the sender id.
     */
    private ChannelMapper channelMapper;
    /**
     * The two ids of the pair being joined, split from a unique name such as "7|42" into {"7",
     * "42"}. addMember and addMemberAndSendMessage read it by index, which works because the
     * chains run one join at a time.
     */
    private String[] membersToChannel;
    private Broadcast broadcast;
    /**
     * The library manager and authenticator are used to read the member id and to get or refresh
     * the auth token.
     */
    @Inject
    protected MobileLibraryManager mobileLibraryManager;
    @Inject
    protected AuthenticatorService authenticatorService;
    /**
     * Both values go into the arguments bundle as Serializable, so they are kept when the fragment
     * is recreated; no other setup happens here.
     */
    public static ChatRoomBroadcastFragment newInstance(@NonNull Broadcast broadcast, @NonNull
            BroadcastContactListData broadcastContactListData) {

        ChatRoomBroadcastFragment chatRoomFragment = new ChatRoomBroadcastFragment();

        Bundle extras = new Bundle();
        extras.putSerializable(EXTRAS_BROADCAST_LIST_DATA, broadcastContactListData);
        extras.putSerializable(EXTRAS_BROADCAST_DATA, broadcast);

        chatRoomFragment.setArguments(extras);
        return chatRoomFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are required: onViewCreated reads the contact list data and messageMapper
        // without checking them.
        if (getArguments() != null) {
            broadcastContactListData =
                    (BroadcastContactListData) getArguments().getSerializable
                            (EXTRAS_BROADCAST_LIST_DATA);
            broadcast =
                    (Broadcast) getArguments().getSerializable
                            (EXTRAS_BROADCAST_DATA);

            messageMapper = new MessageItemMapper(new MessageTwilioMapper());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_chat_room, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The count and the list come from the same contacts result; the count fixes the subtitle
        // and the bound of the channel walk for the life of the view.
        totalPeopleToListBroadcast = broadcastContactListData.getResult().getContacts().size();
        peopleContactBroadCast = broadcastContactListData.getResult().getContacts();
        setActionbar(view);
        view.findViewById(R.id.btn_send_message).setOnClickListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_messages);
        // The adapter starts with the stored history mapped from the contact list data. The list
        // is then scrolled to its last item so the newest message shows.
        chatRoomMessagesAdapter =
                new ChatRoomMessagesAdapter(getUserMemberId(), messageMapper.map
                        (broadcastContactListData.getResult().getMessages()));
        recyclerView.setAdapter(chatRoomMessagesAdapter);
        recyclerView.scrollToPosition(chatRoomMessagesAdapter.getItemCount() - 1);
        messageReply = (EditText) view.findViewById(R.id.text_message_reply);
        // The shared chat client from the application may be absent. verifyUserExistence and the
        // channel walk check it, or the chatClient taken from it, before calling out.
        basicChatClient = LevelApplication.get().getBasicClient();
        if (basicChatClient != null) {
            chatClient = basicChatClient.getChatClient();
        }
        channelMapper = new ChannelMapper(getUserMemberId());
        // The dialog opened here is dismissed by the user walk when it passes the last contact.
        progress = MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);
        verifyUserExistence();
    }

    /**
     * On tablets, the title and subtitle are set on the toolbar inside this view. Otherwise the
     * activity's action bar is built with a back icon that pops the back stack. The subtitle shows
     * the contact count.
     */
    private void setActionbar(@NonNull View container) {
        String title = broadcast.getName();
        String subTitle = getResources().getString(R.string.level_cloud_chat_broadcast_people,
                String.valueOf(totalPeopleToListBroadcast));

        if (isTablet()) {
            Toolbar toolbar = (Toolbar) container.findViewById(R.id.toolbar);
            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            TextView toolbarSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_sub_title);
            toolbarTitle.setText(title);
            toolbarSubTitle.setText(subTitle);
        } else {
            ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, "",
                    R.drawable.ic_previous, view -> {
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }, getActivity(), subTitle);
        }
    }

    /**
     * Hides the soft keyboard when the screen is left, if the view still exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            Utils.hideKeyboard(getView());
        }
    }

    /**
     * Only the send button is registered, so every click is a send; an empty reply field does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        String message = messageReply.getText().toString();
        if (!message.isEmpty()) {
            sendMessageBroadcast();
        }
    }

    /**
     * Starts the user walk at the first contact; without a basic chat client nothing starts.
     */
    private void verifyUserExistence() {
        if (basicChatClient != null) {
            verifyUserInRealmCreateUserTwilio(0);
        }
    }

    /**
     * Walks the contacts one at a time, each step started from the previous step's callback. A
     * contact already stored by identity is skipped. Otherwise the user is fetched and stored; on
     * 404 it is created from the contact's names and level and then stored. Every other failure
     * moves on as well, so one contact cannot end the walk. Past the last index the progress
     * dialog is dismissed.
     */
    private void verifyUserInRealmCreateUserTwilio(@NonNull int indexUser) {
        if (indexUser < peopleContactBroadCast.size()) {
            Contact peopleItem = peopleContactBroadCast.get(indexUser);
            // The lookup is by identity, which is the contact id sent to the service.
            Realm realm = Realm.getDefaultInstance();
            UserAttributeRealm userAttributeRealm =
                    realm.where(UserAttributeRealm.class).equalTo("identity", peopleItem.getId())
                            .findFirst();
            if (userAttributeRealm == null) {
                basicChatClient.getUser(113, peopleItem.getId(), new
                        BasicChatClient.OnResponseListener<UserResponse>() {
                            @Override
                            public void onResponseSuccess(int typeService, UserResponse response) {
                                saveUserOnRealm(response);
                                verifyUserInRealmCreateUserTwilio(indexUser + 1);
                            }

                            @Override
                            public void onResponseFailure(int errorCode, @NotNull String
                                    errorMessage) {
                                // Only a 404 leads to creating the user; any other code skips this
                                // contact.
                                if (errorCode == 404) {
                                    UserRequest userRequest = getUserRequest(peopleItem);
                                    basicChatClient.createUser(103, userRequest,
                                            new BasicChatClient.OnResponseListener<UserResponse>
                                                    () {
                                                @Override
                                                public void onResponseSuccess(int typeService,
                                                        UserResponse response) {
                                                    saveUserOnRealm(response);
                                                    verifyUserInRealmCreateUserTwilio
                                                            (indexUser + 1);
                                                }

                                                @Override
                                                public void onResponseFailure(int errorCode, @NotNull
                                                        String errorMessage) {
                                                    Log.d("ChatService",
                                                            errorMessage);
                                                    verifyUserInRealmCreateUserTwilio
                                                            (indexUser + 1);
                                                }
                                            });
                                } else {
                                    verifyUserInRealmCreateUserTwilio(indexUser + 1);
                                }
                            }
                        });
            } else {
                verifyUserInRealmCreateUserTwilio(indexUser + 1);
            }
        } else {
            // The walk ends here, and this is where it closes the dialog opened in onViewCreated.
            if (progress != null) {
                progress.dismiss();
            }
        }
    }

    /**
     * Parses the user's attribute JSON and falls back to an empty AttributePojo when Gson yields
     * null. Sid and identity are set from the response so the identity lookup in the user walk
     * finds the row. The write is asynchronous, and the walk moves on without waiting for it.
     */
    private void saveUserOnRealm(UserResponse response) {
        List<UserAttributeRealm> userAttributesRealm = new ArrayList<>();
        AttributePojo attributePojo = gson.fromJson(response.getAttributes(), AttributePojo.class);
        if (attributePojo == null) {
            attributePojo = new AttributePojo();
        }
        attributePojo.setSid(response.getSid());
        attributePojo.setIdentity(response.getIdentity());
        userAttributesRealm.add(new UserAttributeRealm(attributePojo));
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> realm1.insertOrUpdate(userAttributesRealm));
    }

    /**
     * Fetches the page of users after pageToken. On success the page is saved, and
     * saveUsersOnRealm decides whether to fetch more. A failure logs and closes the dialog, which
     * ends the paging.
     */
    private void getUsersNextPageFromTwilio(final @NonNull String pageToken, @NonNull String
            pageSize,
            @NonNull String page) {
        basicChatClient
                .getUsersNextPage(102, pageToken, pageSize, page, new
                        BasicChatClient.OnResponseListener<GetUsersResponse>() {
                            @Override
                            public void onResponseSuccess(int typeService,
                                    GetUsersResponse response) {
                                saveUsersOnRealm(response);
                            }

                            @Override
                            public void onResponseFailure(int errorCode, @NotNull String
                                    errorMessage) {
                                Log.e("ChatService", errorMessage);
                                if (progress != null) {
                                    progress.dismiss();
                                }
                            }
                        });
    }

    /**
     * Converts each user of the page the same way as saveUserOnRealm and writes them all in one
     * asynchronous transaction. From inside that transaction it either requests the next page with
     * the meta values or, after the last page, restarts the user walk at index 0.
     */
    private void saveUsersOnRealm(@NotNull GetUsersResponse response) {
        List<UserAttributeRealm> userAttributesRealm = new ArrayList<>();
        for (UserResponse userResponse : response.getUsers()) {
            AttributePojo attributePojo = gson.fromJson(userResponse.getAttributes(),
                    AttributePojo.class);
            if (attributePojo == null) {
                attributePojo = new AttributePojo();
            }
            attributePojo.setSid(userResponse.getSid());
            attributePojo.setIdentity(userResponse.getIdentity());
            userAttributesRealm.add(new UserAttributeRealm(attributePojo));
        }
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> {
            realm1.insertOrUpdate(userAttributesRealm);
            if (response.hasNextPage()) {
                getUsersNextPageFromTwilio(response.getMeta().getTokenPage(),
                        response.getMeta().getPageSize(), response.getMeta().getPage());
            } else {
                verifyUserInRealmCreateUserTwilio(0);
            }
        });
    }

    /**
     * Starts a send. It clears the retry flag so this send may refresh the token once, opens a new
     * progress dialog, and reads the text once for the broadcast request.
     */
    private void sendMessageBroadcast() {
        retriedAfterRefresh = false;
        progress = MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);
        String message = messageReply.getText().toString();
        sendBraodcast(message);

    }

    /**
     * Sends one request that carries the sender, all contacts and the text. On HTTP 200 the
     * message is also recorded on Level. HTTP 204 and 400 show their own errors while the screen
     * is still there; any other status, and any failure, only closes the dialog.
     */
    private void sendBraodcast(String messgae) {
        // The sender id, the full contact list and the text go into one model, and a token is
        // fetched for each send.
        BroadcastMessageModel model = new BroadcastMessageModel(getUserMemberId(),
                peopleContactBroadCast, messgae);
        String authToken = getToken();
        basicChatClient.broadcastMessage(authToken, model, 115, new
                BasicChatClient.OnResponseListener<BaseCloudChatResponse>() {
                    @Override
                    public void onResponseSuccess(int typeService, BaseCloudChatResponse response) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        // Only 200 continues, to the Level record. That step reads the reply field
                        // again, so the text it records is whatever the field holds when it runs.
                        if (response.getStatusCode() == 200) {
                            sendMessageToLevel();
                        } else if (response.getStatusCode() == 204 && getContext() != null) {
                            showError(getString(R.string.level_cloud_chat_error_broadcast));
                        } else if (response.getStatusCode() == 400 && getContext() != null) {
                            showError(getString(R.string.level_cloud_chat_error_send_message));
                        }
                    }

                    @Override
                    public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                    }
                });
    }

    /**
     * Builds the create-user request. The attributes are a JSON string with firstName, lastName
     * and the payout level name under "level", and the identity is the contact id. If a put
     * throws, the trace is printed and the request carries the keys set before it.
     */
    private UserRequest getUserRequest(@NonNull Contact peopleItem) {
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("firstName", peopleItem.getFirstName());
            attributes.put("lastName", peopleItem.getLastName());
            attributes.put("level", peopleItem.getPayoutLevelName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UserRequest(attributes.toString(), peopleItem.getId());
    }

    /**
     * Records the current reply text on Level for this broadcast, with the sender id and the sent
     * date from Utils. It is reached from a 200 broadcast, from the end of either channel walk,
     * and from a token refresh. Each of these reads the field anew.
     */
    private void sendMessageToLevel() {
        String message = messageReply.getText().toString();
        String authToken = getToken();
        basicChatClient.sendMessageToLevel(authToken, 101,
                getUserMemberId(), broadcast.getBroadcastId(), message, Utils.getSentDate(), new
                        BasicChatClient
                                .OnResponseListener<SendMessageBroadcastResponse>() {
                            @Override
                            public void onResponseSuccess(int typeService,
                                    SendMessageBroadcastResponse response) {
                                Log.d("ChatService",
                                        response.getResult().getText());
                                // The field is cleared only after success, because a 401 retry
                                // reads the same field to resend.
                                messageReply.setText("");
                                // The server's stored result, not the typed text, is mapped and
                                // appended, and the list then scrolls to it.
                                chatRoomMessagesAdapter.addMessageFromTwilio(messageMapper.map
                                        (response.getResult()));
                                recyclerView
                                        .scrollToPosition(
                                                chatRoomMessagesAdapter.getItemCount() - 1);
                                if (progress != null) {
                                    progress.dismiss();
                                }
                                // Any failure left in errorCount by a channel walk is reported now
                                // with the generic broadcast error, even though the Level record
                                // itself succeeded. The count is reset so the report shows once.
                                if (errorCount >= 1) {
                                    errorCount = 0;
                                    showError();
                                }
                            }

                            @Override
                            public void onResponseFailure(int errorCode, @NotNull String
                                    errorMessage) {
                                if (progress != null) {
                                    progress.dismiss();
                                }

                                // HTTP 401 refreshes the token and then repeats only this
                                // request; the contacts do not get the broadcast again. No error
                                // is shown once the user has left the screen.
                                if (errorCode == 401) {
                                    updateTokenExpired();
                                } else if (getContext() != null) {
                                    errorDialog(getString(R.string.stencil__error_level_request));
                                }

                            }

                        });
    }

    /**
     * On success the Level request is repeated with the text still in the reply field. A send
     * that fails again after its retry shows the generic request error instead of refreshing once
     * more, unless the user has left the screen.
     */
    private void updateTokenExpired() {
        // retriedAfterRefresh is set only after a refresh succeeds, so the first 401 of a send
        // reaches the refresh and the next one stops here.
        if (retriedAfterRefresh) {
            if (getContext() != null) {
                errorDialog(getString(R.string.stencil__error_level_request));
            }
            return;
        }
        AuthUser.updateToken(mobileLibraryManager, authenticatorService, basicChatClient,
                new BasicChatClient.OnResponseListener<AuthTokenResponse>() {
                    @Override
                    public void onResponseSuccess(int typeService,
                            AuthTokenResponse response) {
                        // The flag is set right after the repeated request is issued; it is read
                        // again only if that request fails with 401.
                        sendMessageToLevel();
                        retriedAfterRefresh = true;
                    }

                    @Override
                    public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                        // A failed refresh logs and shows the request error if the screen is still
                        // there; the flag stays false.
                        Log.d("ChatService", errorMessage);
                        if (getContext() != null) {
                            errorDialog(getString(R.string.stencil__error_level_request));
                        }
                    }
                });
    }

    /**
     * First channel walk. For each contact other than the sender it finds the pair channel by
     * unique name in Realm and does one of three things: creates it, joins its two members when
     * the stored copy has none, or sends the text to it. Each branch continues at index + 1 from
     * its own callback. Past the last contact, a stored pair channel with an empty member list
     * sends control to the join pass addMembersToChannels; otherwise the walk ends with the Level
     * record.
     */
    private void createChannelSendMessageBroadCastWithType(@NonNull String message, @NonNull
            int indexToPeopleContact) {
        // Every channel created in this walk gets isBroadcast true in its attributes.
        JSONObject attrs = new JSONObject();
        try {
            attrs.put("isBroadcast", true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        String currentMember = getUserMemberId();
        if (chatClient != null) {
            if (indexToPeopleContact < totalPeopleToListBroadcast) {
                Contact peopleItem = peopleContactBroadCast.get(indexToPeopleContact);
                // The sender's own entry has no pair channel and is skipped.
                if (!peopleItem.getId().equals(currentMember)) {
                    String uniqueName = getUniqueName(currentMember, peopleItem.getId());
                    Realm realm = Realm.getDefaultInstance();
                    ChannelRealm channelRealm =
                            realm.where(ChannelRealm.class).equalTo("uniqueName", uniqueName)
                                    .findFirst();
                    if (channelRealm == null) {
                        createChannelByUniqueName(attrs, uniqueName, message, indexToPeopleContact);
                    } else {
                        // An empty stored member list means the channel is known but its members
                        // are not, so they are added before the message is sent.
                        if (channelRealm.getMembers().isEmpty()) {
                            addMemberChannel(channelRealm, indexToPeopleContact);
                        } else {
                            sendMessageToChannelRealm(channelRealm, message, indexToPeopleContact);
                        }
                    }
                } else {
                    createChannelSendMessageBroadCastWithType(message, indexToPeopleContact + 1);
                }
            } else {
                // verifyMemberToChannelsBroadcast returns false when some stored pair channel
                // still has no members. That starts the join pass, whose end sends to every
                // channel and then records on Level.
                if (!verifyMemberToChannelsBroadcast()) {
                    addMembersToChannels(0);
                } else {
                    sendMessageToLevel();
                }
            }
        }
    }

    /**
     * Orders the two ids numerically so both sides give a pair the same name: sender 42 with
     * contact 7 gives "7|42", and sender 7 with contact 42 gives the same. Both ids must parse as
     * int, or Integer.valueOf throws NumberFormatException. The bar is the separator that
     * addMembersToChannels and addMemberChannel split on.
     */
    private String getUniqueName(@NonNull String currentMember, @NonNull String id) {
        String uniqueName;
        if (Integer.valueOf(currentMember) < Integer.valueOf(id)) {
            uniqueName = String.format(Locale.getDefault(), "%s|%s", currentMember, id);
        } else {
            uniqueName = String.format(Locale.getDefault(), "%s|%s", id, currentMember);
        }
        return uniqueName;
    }

    /**
     * Returns false as soon as one contact's stored pair channel has a non-null, empty member
     * list. Missing channels and null lists do not count, so with no channels stored the result is
     * true. The sender's own entry is checked too, under the name "id|id".
     */
    private boolean verifyMemberToChannelsBroadcast() {
        Realm realm = Realm.getDefaultInstance();
        String currentMember = getUserMemberId();
        boolean channelsWithMembers = true;
        for (Contact peopleItem : peopleContactBroadCast) {
            String uniqueName = getUniqueName(currentMember, peopleItem.getId());
            ChannelRealm channelRealm =
                    realm.where(ChannelRealm.class).equalTo("uniqueName", uniqueName).findFirst();
            if (channelRealm != null) {
                if (channelRealm.getMembers() != null) {
                    if (channelRealm.getMembers().isEmpty()) {
                        channelsWithMembers = false;
                        break;
                    }
                }
            }

        }
        return channelsWithMembers;
    }

    /**
     * Walks the contacts. For each stored pair channel whose member list is empty, it fetches the
     * channel from the service and destroys it, then goes to the next index whether the destroy
     * succeeds or fails. A contact whose stored channel has members, or a failed lookup, does not
     * call the next step.
     */
    private void verifyMemberInChannelsBroadcast(@NonNull int indexToPeopleInBroadcast) {
        Realm realm = Realm.getDefaultInstance();
        String currentMember = getUserMemberId();
        if (indexToPeopleInBroadcast < peopleContactBroadCast.size()) {
            Contact peopleItem = peopleContactBroadCast.get(indexToPeopleInBroadcast);
            String uniqueName = getUniqueName(currentMember, peopleItem.getId());
            ChannelRealm channelRealm = realm.where(ChannelRealm.class).equalTo("uniqueName",
                    uniqueName).findFirst();
            if (channelRealm.getMembers().isEmpty()) {
                Channels channelsObject = chatClient.getChannels();
                if (channelsObject != null) {
                    channelsObject.getChannel(channelRealm.getSid(), new CallbackListener<Channel>
                            () {
                        @Override
                        public void onSuccess(Channel foundChannel) {
                            foundChannel.destroy(new StatusListener() {
                                @Override
                                public void onSuccess() {
                                    verifyMemberInChannelsBroadcast(indexToPeopleInBroadcast + 1);
                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);
                                    verifyMemberInChannelsBroadcast(indexToPeopleInBroadcast + 1);
                                }
                            });
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            super.onError(errorInfo);
                            Log.e("ChatService",
                                    errorInfo.getMessage());
                        }
                    });
                }

            }
        }
    }

    /**
     * Builds a public channel named by the pair and marked as broadcast, through channelObservable
     * so that failures arrive as LeapException. On success the channel is stored, and the save
     * callback moves to the next contact. Error code 50307 is handled as a name already in use:
     * the channel is fetched and stored instead. Any other code is counted by countError.
     */
    private void createChannelByUniqueName(@NonNull JSONObject attrs, @NonNull String uniqueName,
            @NonNull
            String message, int indexToContactBroadcast) {
        Channels channels = chatClient.getChannels();
        Channels.ChannelBuilder builder = channels.channelBuilder().withFriendlyName("Created by Android")
                .withUniqueName(uniqueName).withType(Channel.ChannelType.PUBLIC).withAttributes(attrs);
        channelObservable(builder).subscribe(new DefaultObserver<Channel>() {
            @Override
            public void onNext(Channel channel) {
                if (errorCount > 0) {
                    errorCount = 1;
                }
                saveChannel(channel, message, indexToContactBroadcast);
            }

            @Override
            public void onError(Throwable e) {
                // channelObservable only emits LeapException as an error, so this cast holds for
                // failures of the build.
                LeapException leapException = (LeapException) e;
                if (leapException.code != 50307) {
                    countError(message, indexToContactBroadcast);
                } else {
                    //exists
                    createChannelRealm(uniqueName, message, indexToContactBroadcast);
                }
            }
        });
    }

    /**
     * Fetches an existing channel by its unique name and stores the mapped copy in an asynchronous
     * transaction. The walk continues only from the transaction's success callback. A failed fetch
     * is counted, and without a Channels object nothing continues.
     */
    private void createChannelRealm(@NonNull String uniqueName, @NonNull
            String message, int indexToContactBroadcast) {
        Realm realm = Realm.getDefaultInstance();
        Channels channelsObject = chatClient.getChannels();
        if (channelsObject != null) {
            channelsObject.getChannel(uniqueName, new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel foundChannel) {
                    realm.executeTransactionAsync(realm1 ->
                            {
                                if (channelMapper != null) {
                                    realm1.insertOrUpdate(channelMapper.map(foundChannel));
                                }
                            }
                            , () -> createChannelSendMessageBroadCastWithType
                                    (message, indexToContactBroadcast + 1));
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    countError(message, indexToContactBroadcast);
                }
            });
        }
    }

    /**
     * Shared failure step of the first channel walk. Below the limit it counts the failure and
     * skips to the next contact. At the limit it resets the count, closes the dialog, shows the
     * generic error and ends the walk, so no Level record is made.
     */
    private void countError(@NonNull String message, @NonNull int indexToContactBroadcast) {
        if (errorCount >= limitErrors) {
            errorCount = 0;
            dismissProgressDialog();
            showError();
        } else {
            errorCount += 1;
            createChannelSendMessageBroadCastWithType(message, indexToContactBroadcast + 1);
        }
    }

    /**
     * Sends the text to a stored pair channel fetched by its sid. On success the count is lowered,
     * the message and members are appended to the stored copy, and the walk moves on. A failed
     * send is counted through countError.
     */
    private void sendMessageToChannelRealm(@NonNull ChannelRealm channelRealm, @NonNull
            String messageToSend,
            @NonNull int indexToPeopleContact) {
        Channels channelsObject = chatClient.getChannels();
        if (channelsObject != null) {
            channelsObject.getChannel(channelRealm.getSid(), new CallbackListener<Channel>() {

                @Override
                public void onSuccess(Channel foundChannel) {
                    if (foundChannel.getMessages() != null) {
                        foundChannel.getMessages().sendMessage(
                                Message.options().withBody(messageToSend),
                                new CallbackListener<Message>() {
                                    @Override
                                    public void onSuccess(Message message) {
                                        if (errorCount > 0) {
                                            errorCount = 1;
                                        }
                                        saveChannel(foundChannel, message);
                                        createChannelSendMessageBroadCastWithType(messageToSend,
                                                indexToPeopleContact + 1);
                                    }

                                    @Override
                                    public void onError(ErrorInfo errorInfo) {
                                        super.onError(errorInfo);
                                        countError(messageToSend, indexToPeopleContact);
                                    }
                                });
                    }

                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    // A failed channel lookup is counted and its contact skipped, until the limit is
                    // reached.
                    if (errorCount >= limitErrors) {
                        Log.e("ChatService", errorInfo.getMessage());
                        errorCount = 0;
                        dismissProgressDialog();
                        showError();
                    } else {
                        errorCount += 1;
                        createChannelSendMessageBroadCastWithType(messageToSend,
                                indexToPeopleContact + 1);
                    }
                }
            });
        }
    }

    /*verify members to new channels*/
    private void addMembersToChannels(@NonNull int indexToAddMembersToChannel) {
        if (indexToAddMembersToChannel < peopleContactBroadCast.size()) {
            String currentMember = getUserMemberId();
            Contact peopleItem = peopleContactBroadCast.get(indexToAddMembersToChannel);
            if (!peopleItem.getId().equals(currentMember)) {
                String uniqueName = getUniqueName(currentMember, peopleItem.getId());
                Realm realm = Realm.getDefaultInstance();
                ChannelRealm channelRealm =
                        realm.where(ChannelRealm.class).equalTo("uniqueName", uniqueName)
                                .findFirst();
                // A stored channel that already has members, or no stored channel at all, needs no
                // join here.
                if (channelRealm != null && channelRealm.getMembers().isEmpty()) {
                    Channels channelsObject = chatClient.getChannels();
                    if (channelsObject != null) {
                        channelsObject.getChannel(channelRealm.getSid(),
                                new CallbackListener<Channel>() {
                                    @Override
                                    public void onSuccess(Channel channel) {
                                        if (errorCount > 0) {
                                            errorCount = 1;
                                        }
                                        // Both ids come from the unique name, so the sender is
                                        // added too: "7|42" adds 7, then 42.
                                        membersToChannel = uniqueName.split("\\|");
                                        addMember(channel, 0, indexToAddMembersToChannel);

                                    }

                                    @Override
                                    public void onError(ErrorInfo errorInfo) {
                                        super.onError(errorInfo);
                                        Log.e("ChatService",
                                                errorInfo.getMessage());
                                        if (errorCount >= limitErrors) {
                                            errorCount = 0;
                                            dismissProgressDialog();
                                            showError();
                                        } else {
                                            errorCount += 1;
                                            addMembersToChannels(indexToAddMembersToChannel + 1);
                                        }
                                    }
                                });
                    }
                } else {
                    // go to next person
                    addMembersToChannels(indexToAddMembersToChannel + 1);
                }
            } else {
                addMembersToChannels(indexToAddMembersToChannel + 1);
            }
        } else {
            sendMessageToEveryChannelToBroadcast(0);
        }
    }

    /**
     * Used by the first walk when a stored pair channel has no members. It fetches the channel,
     * splits its unique name into the two ids and adds them with addMemberAndSendMessage, which
     * then sends the text. A failed fetch goes to countError with the reply text read from the
     * field.
     */
    private void addMemberChannel(@NonNull ChannelRealm channelRealm,
            @NonNull int indexToAddMembersToChannel) {
        Channels channelsObject = chatClient.getChannels();
        if (channelsObject != null) {
            channelsObject.getChannel(channelRealm.getSid(),
                    new CallbackListener<Channel>() {
                        @Override
                        public void onSuccess(Channel channel) {
                            membersToChannel = channelRealm.getUniqueName().split("\\|");
                            addMemberAndSendMessage(channel, 0, indexToAddMembersToChannel);
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            super.onError(errorInfo);
                            countError(messageReply.getText().toString(),
                                    indexToAddMembersToChannel);
                        }
                    });
        }
    }

    /**
     * Adds each id in membersToChannel in order. A failed add is logged and the next id is tried,
     * so both ids are attempted. After the last id the join pass continues with the next contact.
     */
    private void addMember(@NonNull Channel channel, @NonNull int indexMembers,
            @NonNull int indexToAddMembersToChannel) {
        if (indexMembers < membersToChannel.length) {
            String memberId = membersToChannel[indexMembers];
            channel.getMembers().addByIdentity(memberId, new StatusListener() {
                @Override
                public void onSuccess() {
                    addMember(channel, indexMembers + 1, indexToAddMembersToChannel);

                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    Log.e("ChatService", errorInfo.getMessage());
                    addMember(channel, indexMembers + 1, indexToAddMembersToChannel);
                }
            });
        } else {
            /*go to next people*/
            addMembersToChannels(indexToAddMembersToChannel + 1);
        }
    }

    /**
     * Takes the ids in the same order as addMember. After each successful add, the stored copy is
     * refreshed before the next id. After the last id, the text is sent to the channel, which
     * continues the first walk. A failed add is logged and skipped.
     */
    private void addMemberAndSendMessage(@NonNull Channel channel, @NonNull int indexMembers,
            @NonNull
                    int indexToAddMembersToChannel) {
        if (indexMembers < membersToChannel.length) {
            String memberId = membersToChannel[indexMembers];
            channel.getMembers().addByIdentity(memberId, new StatusListener() {
                @Override
                public void onSuccess() {
                    // After a successful add, the stored copy is refreshed through
                    // saveMembersFromChannel, which comes back here for the rest of the ids.
                    saveMembersFromChannel(channel.getSid(), indexMembers + 1,
                            indexToAddMembersToChannel);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    Log.e("ChatService", errorInfo.getMessage());
                    addMemberAndSendMessage(channel, indexMembers + 1,
                            indexToAddMembersToChannel);
                }
            });
        } else {
            /*go to send message*/
            sendMessageToChannel(channel, indexToAddMembersToChannel);
        }
    }

    /**
     * Runs after the join pass. It sends the text to each contact's stored pair channel in order
     * and finishes with the Level record. The text is read from the reply field at every step.
     */
    private void sendMessageToEveryChannelToBroadcast(@NonNull int indexToPeopleContact) {
        String message = messageReply.getText().toString();
        if (indexToPeopleContact < peopleContactBroadCast.size()) {
            String currentMember = getUserMemberId();
            Contact peopleItem = peopleContactBroadCast.get(indexToPeopleContact);
            // The stored channel is looked up by the pair name. A contact without one, whose
            // channel failed in the first pass and was counted there, is passed over.
            if (!peopleItem.getId().equals(currentMember)) {
                String uniqueName = getUniqueName(currentMember, peopleItem.getId());
                Realm realm = Realm.getDefaultInstance();
                ChannelRealm channelRealm =
                        realm.where(ChannelRealm.class).equalTo("uniqueName", uniqueName)
                                .findFirst();
                Channels channelsObject = chatClient.getChannels();
                if (channelRealm == null) {
                    sendMessageToEveryChannelToBroadcast(indexToPeopleContact + 1);
                } else if (channelsObject != null) {
                    channelsObject.getChannel(channelRealm.getSid(),
                            new CallbackListener<Channel>() {
                                @Override
                                public void onSuccess(Channel foundChannel) {
                                    if (foundChannel.getMessages() != null) {
                                        foundChannel.getMessages().sendMessage(Message.options()
                                                        .withBody(message),
                                                new CallbackListener<Message>() {
                                                    @Override
                                                    public void onSuccess(Message message) {
                                                        // Here message is the sent Message from the
                                                        // callback, which shadows the outer text;
                                                        // saveChannel appends it to the stored channel.
                                                        saveChannel(foundChannel, message);
                                                        if (errorCount > 0) {
                                                            errorCount = 1;
                                                        }
                                                        sendMessageToEveryChannelToBroadcast
                                                                (indexToPeopleContact + 1);
                                                    }

                                                    @Override
                                                    public void onError(ErrorInfo errorInfo) {
                                                        super.onError(errorInfo);
                                                        Log.e("ChatService", errorInfo
                                                                .getMessage());
                                                        // A failed send follows the same limit as countError
                                                        // but advances within this pass; reaching the limit
                                                        // ends the pass with no Level record.
                                                        if (errorCount >= limitErrors) {
                                                            errorCount = 0;
                                                            dismissProgressDialog();
                                                            showError();
                                                        } else {
                                                            errorCount += 1;
                                                            sendMessageToEveryChannelToBroadcast
                                                                    (indexToPeopleContact + 1);
                                                        }
                                                    }
                                                });
                                    }
                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    super.onError(errorInfo);
                                    Log.d("ChatService",
                                            errorInfo.getMessage());
                                    // A failed channel lookup is counted without the limit check
                                    // and skipped, so the count can pass limitErrors. The next
                                    // check that reads the count then stops the chain.
                                    errorCount += 1;
                                    sendMessageToEveryChannelToBroadcast(indexToPeopleContact + 1);
                                }
                            });
                }
            } else {
                sendMessageToEveryChannelToBroadcast(indexToPeopleContact + 1);
            }
        } else {
            // All contacts are handled. The Level record also reports any failures left in
            // errorCount.
            sendMessageToLevel();
        }
    }

    /**
     * Last step of a join in the first walk. It sends the reply text to the channel, updates the
     * stored copy with the message and members, and continues with the next contact; a failure
     * goes to countError.
     */
    private void sendMessageToChannel(@NonNull Channel channel,
            @NonNull int indexToAddMembersToChannel) {
        String sendMessage = messageReply.getText().toString();
        if (channel.getMessages() != null) {
            channel.getMessages().sendMessage(Message.options().withBody(sendMessage),
                    new CallbackListener<Message>() {
                        @Override
                        public void onSuccess(Message message) {
                            if (errorCount > 0) {
                                errorCount = 1;
                            }
                            saveChannel(channel, message);
                            createChannelSendMessageBroadCastWithType(sendMessage,
                                    indexToAddMembersToChannel + 1);
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            super.onError(errorInfo);
                            countError(sendMessage, indexToAddMembersToChannel);
                        }
                    });
        }
    }

    /**
     * Shows an error dialog with the given text and an OK button. Callers check getContext before
     * calling, since they build the text with getString.
     */
    private void showError(String message) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                1, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, message,
                getString(android.R.string.ok),
                null, null);
        showDialogOnTop(dialog);
    }

    private void showError() {
        // Nothing is shown once the user has left the screen.
        if (getContext() == null) {
            return;
        }
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                1, MyAlertDialogFragment.ARG_DIALOG_ERROR, null,
                getString(R.string.level_cloud_chat_error_broadcast),
                getString(android.R.string.ok),
                null, null);
        showDialogOnTop(dialog);
    }

    /*Channels*/
    Observable<Channel> channelObservable(Channels.ChannelBuilder builder) {
        return Observable.create(e -> {
            CallbackListener<Channel> channelCallbackListener = new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel channel) {
                    e.onNext(channel);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    LeapException leapException = new LeapException();
                    leapException.code = errorInfo.getCode();
                    leapException.description = errorInfo.getMessage();
                    e.onError(leapException);
                }
            };
            builder.build(channelCallbackListener);
        });
    }

    /**
     * Stores the newly created channel. The first walk continues at the next contact only from the
     * transaction's success callback.
     */
    private void saveChannel(@NonNull Channel channel, @NonNull String message,
            @NonNull int indexToContactBroadcast) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 -> realm1.insertOrUpdate(channelMapper.map(channel)),
                () -> createChannelSendMessageBroadCastWithType(message,
                        indexToContactBroadcast + 1));
    }

    /**
     * Appends a sent message and the channel's current members to the stored channel with the same
     * unique name. The member rows and their attribute strings are built on the calling thread,
     * from stored user attributes, before the asynchronous write. Inside the write, the message is
     * added only when no stored message has its sid, so a repeat is not duplicated. If no channel
     * is stored under the name, nothing is written.
     */
    private void saveChannel(@NonNull Channel channel, @NonNull Message message) {
        Realm realm = Realm.getDefaultInstance();
        RealmList<MessageRealm> messagesRealm = new RealmList<>();
        if (message != null) {
            MessageRealm messageRealm = new MessageRealm(message);
            messagesRealm.add(messageRealm);
        }
        RealmList<MemberRealm> memberRealmRealmList = new RealmList<>();
        Members members = channel.getMembers();
        if (members != null) {
            for (Member member : members.getMembersList()) {
                MemberRealm memberRealm = new MemberRealm(member);
                UserAttributeRealm userAttributeRealm =
                        realm.where(UserAttributeRealm.class)
                                .equalTo("identity", member.getIdentity())
                                .findFirst();
                if (userAttributeRealm != null) {
                    // The stored user attributes are copied as their toString form.
                    memberRealm.setAttributes(userAttributeRealm.toString());
                }
                memberRealmRealmList.add(memberRealm);
            }
        }
        realm.executeTransactionAsync(realm1 -> {
            ChannelRealm channelRealm =
                    realm1.where(ChannelRealm.class)
                            .equalTo("uniqueName", channel.getUniqueName()).findFirst();
            if (channelRealm != null) {
                MessageRealm findMessageRealm = realm1.where(MessageRealm.class)
                        .equalTo("sid", message.getSid()).findFirst();
                if (findMessageRealm == null) {
                    channelRealm.getMessages().addAll(messagesRealm);
                }
                channelRealm.getMembers().addAll(memberRealmRealmList);
            }
        });
    }

    /**
     * Refreshes the channel from the server, replaces the stored copy with its current member
     * list, and continues with the next id. The transaction is synchronous, and
     * addMemberAndSendMessage is called inside it.
     */
    private void saveMembersFromChannel(@NonNull String channelSid,
            @NonNull int indexMembers, @NonNull int indexToAddMembersToChannel) {
        Channels channelsObject = chatClient.getChannels();
        if (channelsObject != null) {
            channelsObject.getChannel(channelSid, new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel channel) {
                    Realm realm = Realm.getDefaultInstance();
                    RealmList<MemberRealm> memberRealmRealmList = new RealmList<>();
                    Members members = channel.getMembers();

                    if (members != null) {
                        for (Member member : members.getMembersList()) {
                            memberRealmRealmList.add(new MemberRealm(member));
                        }
                        // The mapped channel with the fresh member list replaces the stored row,
                        // so later checks see a non-empty list.
                        ChannelRealm channelRealm = channelMapper.map(channel);
                        channelRealm.setMembers(memberRealmRealmList);
                        // This write runs on the calling thread, so the next add starts from
                        // within it.
                        realm.executeTransaction(realm1 -> {
                            realm1.insertOrUpdate(channelRealm);
                            addMemberAndSendMessage(channel, indexMembers,
                                    indexToAddMembersToChannel);
                        });
                    }

                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    super.onError(errorInfo);
                    countError(messageReply.getText().toString(), indexToAddMembersToChannel);
                }
            });
        }
    }

    /**
     * Replaces the member list of the channel stored under sid in an asynchronous write, clearing
     * the list first so no old rows remain. A failed write is only logged, and a missing channel
     * is left as it is.
     */
    private void saveMembersOnRealm(@NonNull String sid, @NonNull RealmList<MemberRealm>
            memberRealms) {

        Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(realm1 ->
                {
                    ChannelRealm mChannelRealm = realm1.where(ChannelRealm.class)
                            .equalTo("sid", sid)
                            .findFirst();
                    if (mChannelRealm != null) {
                        mChannelRealm.getMembers().clear();
                        mChannelRealm.getMembers().addAll(memberRealms);
                    }
                },
                error -> Log.d("ChatService", "Error AsyncTask: " + error.getMessage()));
    }

    /**
     * Dismisses the latest progress dialog, if one was created.
     */
    private void dismissProgressDialog() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * The sender id for every request, and one half of each channel's pair name. getUniqueName
     * requires it to be numeric. It is read with the library's context, so a send that answers
     * after the user has left the screen is still recorded on Level.
     */
    private String getUserMemberId() {
        return Utils.getCurrentMemberId(mobileLibraryManager.getContext(), mobileLibraryManager);
    }

    /**
     * Gets the auth token through AuthUser for each broadcast or Level request, using the injected
     * library manager and authenticator with the basic client.
     */
    private String getToken() {
        return AuthUser
                .getAuthToken(mobileLibraryManager, authenticatorService, basicChatClient);
    }
}
