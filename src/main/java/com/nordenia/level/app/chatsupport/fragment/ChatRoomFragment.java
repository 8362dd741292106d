/*
 * Shows one chat channel. It reads the channel row from the default Realm by sid, puts the other
 * member's name and level in the toolbar, and lists the stored messages in a RecyclerView with
 * date headers and a "new messages" separator. When the Twilio Channel arrives asynchronously, the
 * fragment registers itself for typing events. It also adds a second listener that copies incoming
 * messages into the channel's Realm list, and it marks every message as read. Realm change
 * listeners on two long-lived instances then rebuild or extend the adapter after each commit, so
 * incoming messages reach the list through a Realm write rather than directly. Sending goes
 * through the Twilio channel and then clears the broadcast flag in both Realm and the channel
 * attributes; onStop and onDestroyView release the listeners and Realms.
 */
package com.nordenia.level.app.chatsupport.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.util.CollectionUtils;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.level.R;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.chatsupport.ChannelLevelListener;
import com.nordenia.level.app.chatsupport.adapter.ChatRoomMessagesAdapter;
import com.nordenia.level.app.chatsupport.adapter.itemdecorator.StickHeaderItemDecoration;
import com.nordenia.level.app.chatsupport.entity.MessageModel;
import com.nordenia.level.app.chatsupport.manager.TwilioManager;
import com.nordenia.level.app.chatsupport.mapper.MessageMapper;
import com.nordenia.level.app.chatsupport.mapper.MessageTwilioMapper;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
import com.nordenia.level.app.chatsupport.model.MessageRealm;
import com.nordenia.level.app.chatsupport.model.UserAttributeRealm;
import com.nordenia.level.app.notifications.NotificationMessageManager;
import com.nordenia.notification.action.base.NotificationAction;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.StatusListener;
import com.twilio.chat.UserDescriptor;
import com.twilio.twiliochat.BasicChatClient;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the send button's click handler, as its own alert-dialog listener, and as a Twilio
 * ChannelListener whose only non-empty callbacks are typing started and typing ended.
 */
public class ChatRoomFragment extends BaseFragment implements  View.OnClickListener,
                                                               MyAlertDialogFragment.MyAlertDialogFragmentListener,
                                                               ChannelListener{

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String EXTRAS_CHANNEL_SID = "extras_channel_sid";
    private static final String EXTRAS_USER_SID = "extras_user_sid";
    private static final String EXTRAS_CAN_SEND_MESSAGE = "extras_can_send_message";
    /**
     * Dialog id that onPositiveClick compares against before it finishes the fragment.
     */
    private static final int DIALOG_INFO_ABLE_MESSAGE = 101;
    /**
     * Key for every ChannelRealm lookup and for fetching the Twilio Channel.
     */
    private String channelSid;
    /**
     * Own identity, stripped from the channel's unique name to find the other member and handed to
     * the adapter.
     */
    private String currentUserSid;
    private RecyclerView recyclerView;
    private EditText textMessageReply;
    /**
     * Holds an unmanaged copy after setUpView and the managed row after the view change listener
     * runs; validateMessages reads its message list.
     */
    private ChannelRealm channelRealm;
    /**
     * Null until getChannel succeeds, so the send and typing paths check it first.
     */
    private Channel currentChannel;
    /**
     * Kept so that onTypingEnded can put back the normal subtitle after onTypingStarted has shown
     * the typing text.
     */
    private String title;
    private String subTitle;
    /**
     * Root view saved for the change listener and the typing callbacks, which run outside
     * onViewCreated.
     */
    private View currentView;
    /**
     * Both are taken from the application in onViewCreated; chatClient stays null when there is no
     * basic client.
     */
    private BasicChatClient basicChatClient;
    private ChatClient chatClient;
    /**
     * Shown in onViewCreated and dismissed when the adapter is built with no pending notification
     * action, when the adapter listener runs, or when there is no chat client.
     */
    private DialogFragment progress;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Decides which one of the send bar and the cannot-reply notice is visible.
     */
    private boolean canSendMessage;
    private MessageMapper messageMapper;
    @Inject
    protected MobileLibraryManager mobileLibraryManager;
    /**
     * Written by validateMessages only; read by onPositiveClick.
     */
    private boolean isEmptyMessages;

    private ChatRoomMessagesAdapter chatRoomMessagesAdapter;
    /**
     * Each Realm below is paired with the listener registered on it, and onDestroyView releases
     * each pair together.
     */
    private Realm viewRealm;
    private RealmChangeListener<Realm> viewChangeListener;
    private Realm adapterRealm;
    private RealmChangeListener<Realm> adapterChangeListener;
    /**
     * Second listener on the channel that only forwards added messages to messageAdded; it
     * outlives onStop and is removed in onDestroyView.
     */
    private ChannelLevelListener messageListener;

    /**
     * Stores the three values as arguments so they survive re-creation of the fragment; onCreate
     * reads them back.
     */
    public static ChatRoomFragment newInstance(@NonNull String currentUserSid, @NonNull String channelSid, boolean canSendMessage){
        ChatRoomFragment chatRoomFragment = new ChatRoomFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRAS_CHANNEL_SID, channelSid);
        bundle.putString(EXTRAS_USER_SID, currentUserSid);
        bundle.putBoolean(EXTRAS_CAN_SEND_MESSAGE, canSendMessage);
        chatRoomFragment.setArguments(bundle);
        return chatRoomFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four fields depend on the arguments; without them they keep their default values.
        if (getArguments() != null) {
            channelSid = this.getArguments().getString(EXTRAS_CHANNEL_SID);
            currentUserSid = this.getArguments().getString(EXTRAS_USER_SID);
            canSendMessage = this.getArguments().getBoolean(EXTRAS_CAN_SEND_MESSAGE);
            // getMessageList uses this mapper to turn the stored MessageRealm list into
            // MessageModel items.
            messageMapper = new MessageMapper(new MessageTwilioMapper());

        }
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.stencil__fragment_chat_room, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentView = view;
        // Kept open: the change listener below stays registered on this instance
        Realm realm = viewRealm = Realm.getDefaultInstance();
        basicChatClient =  LevelApplication.get().getBasicClient();
        if(basicChatClient != null){
            chatClient = basicChatClient.getChatClient();
        }
        // The dialog goes up before any lookup and stays until the adapter is in place or the
        // adapter listener fires.
        progress =  MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);
        // Short-lived instance for the first lookup only; executeTransaction runs synchronously,
        // so setUpView runs right away if the row already exists.
        try(Realm realm1 = Realm.getDefaultInstance()) {
                realm1.executeTransaction(inRealm -> {
                    ChannelRealm channelRealm =  realm1.where(ChannelRealm.class)
                            .equalTo("sid", channelSid)
                            .findFirst();
                    // When the row is missing nothing is built here; the view change listener
                    // calls setUpView after a commit stores it.
                    if(channelRealm != null){
                        setUpView(realm.copyFromRealm(channelRealm), view);
                    }
                });
        }
        // Runs after every commit on the default Realm and swaps the channelRealm field for the
        // managed row. It refills the existing adapter, runs setUpView if the row was missing at
        // open, or else creates the adapter.
        viewChangeListener = realm22 -> {
            channelRealm = realm.where(ChannelRealm.class)
                    .equalTo("sid", channelSid)
                    .findFirst();
            if(channelRealm != null){
                if(chatRoomMessagesAdapter != null){
                    chatRoomMessagesAdapter.addAllItems(validateMessages());
                } else if(recyclerView == null){
                    setUpView(realm.copyFromRealm(channelRealm), currentView);
                } else{
                    setAdapterWithRecycler(validateMessages());
                }
            }
        };
        realm.addChangeListener(viewChangeListener);
        // A pending lockApp flag is used only once: it is reset to false first, then the user is
        // sent to the unlock screen with SessionExpired set.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        Boolean lock = mPrefs.getBoolean("lockApp", false);
        if (lock) {
            SharedPreferences.Editor prefEditor = mPrefs.edit();
            prefEditor.putBoolean("lockApp", false);
            prefEditor.apply();
            Intent i = loadActivityFromMetadata(getActivity(), "com.nordenia.stencil.UnlockActivity");
            // When the metadata lookup gives no intent, the library UnlockActivity is used
            // instead.
            if (i == null) {
                i = new Intent(getActivity(), UnlockActivity.class);
            }
            i.putExtra("SessionExpired", true);
            startActivity(i);
        }
    }


    /**
     * Index of the last message read before this screen opened. getMessageList puts the "new
     * messages" separator after it. It stays 0 until the channel loads and moves to the sent
     * message's index after each send.
     */
    private long lastMessageConsumed = 0;
    /**
     * Builds the toolbar, list and input from the row, then asks Twilio for the channel; the
     * adapter is normally created in that success callback, so the list has no adapter until then.
     */
    private void setUpView(@NonNull ChannelRealm channelRealm, @NonNull View view){
        this.channelRealm = channelRealm;
        setActionbar(view);
        initRecyclerView(view);
        // Reads the client again instead of using the fields. Without a chat client it only drops
        // the progress dialog and leaves the list without an adapter.
        BasicChatClient basicChatClient =  LevelApplication.get().getBasicClient();
        ChatClient chatClient = basicChatClient != null ? basicChatClient.getChatClient() : null;
        if(chatClient != null){
            Channels channelsObject = chatClient.getChannels();
            channelsObject.getChannel(channelSid, new CallbackListener<Channel>(){
                @Override
                public void onSuccess(Channel channel) {
                    currentChannel = channel;
                    // The fragment itself is the listener for typing start and end.
                    currentChannel.addListener(ChatRoomFragment.this);
                    // The read position is taken before everything is marked consumed below, so
                    // the separator marks what was read before opening; e.g. last consumed 7 with
                    // messages 0 to 10 puts it after message 7.
                    if(currentChannel.getMessages() != null &&
                            currentChannel.getMessages().getLastConsumedMessageIndex() != null){
                        lastMessageConsumed = currentChannel.getMessages().getLastConsumedMessageIndex();
                    }
                    if(currentChannel.getMessages() != null){
                        // The count returned is stored in the channel row by an async transaction,
                        // whose commit then notifies the change listeners on this thread's Realm
                        // instances.
                        currentChannel.getMessages().setAllMessagesConsumedWithResult(new CallbackListener<Long>() {
                            @Override
                            public void onSuccess(Long unreadConsumed) {
                                try(Realm realm = Realm.getDefaultInstance()) {
                                realm.executeTransactionAsync(realm22 -> {
                                    ChannelRealm channelRealm =  realm22.where(ChannelRealm.class)
                                            .equalTo("sid", channelSid)
                                            .findFirst();
                                    if(channelRealm != null){
                                        channelRealm.setUnconsumedMessagesCount(unreadConsumed);
                                    }
                                });
                                }
                            }
                        });
                    }
                    // Only additions are handled here, by copying them into Realm; the list then
                    // updates through the resulting change notifications.
                    messageListener = new ChannelLevelListener(){
                        @Override
                        public void onMessageAdded(Message message) {
                            messageAdded(message);
                        }
                    };
                    channel.addListener(messageListener);
                    // First adapter, built from the rows on hand; validateMessages also records
                    // whether there are none.
                    setAdapterWithRecycler(validateMessages());

                }
            });
        } else {
            dismissDialogOnTop(progress);
        }

    }

    private void initRecyclerView(@NonNull View view){
        // Neither reversed nor stacked from the end, so the oldest message sits at the top and the
        // scroll calls bring the newest into view.
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setReverseLayout(false);
        linearLayoutManager.setStackFromEnd(false);
        recyclerView = view.findViewById(R.id.recycler_messages);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Exactly one of the two containers is visible, depending on canSendMessage.
        view.findViewById(R.id.container_send_message).setVisibility(canSendMessage ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.container_cant_reply).setVisibility(canSendMessage ? View.GONE : View.VISIBLE);
        textMessageReply = (EditText) view.findViewById(R.id.text_message_reply);
        // Every text change reports typing on the channel, including the clearing that onClick
        // does after a send.
        textMessageReply.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The channel is loaded asynchronously and may not be available yet
                if(currentChannel != null){
                    currentChannel.typing();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        view.findViewById(R.id.btn_send_message).setOnClickListener(this);
    }

    /**
     * Prefers member attributes cached by TwilioManager and fetches the other member's
     * UserDescriptor when they are absent or have an empty first name.
     */
    private void setActionbar(@NonNull View view){
        UserAttributeRealm userAttributeRealm = TwilioManager.getAttrsMemberChannel(currentUserSid, channelRealm.getUniqueName());
        if(userAttributeRealm != null){
            if(userAttributeRealm.getFirstName() != null &&
                    !userAttributeRealm.getFirstName().isEmpty()){
                // The title is the first and last name joined by a space, and the subtitle is the
                // level.
                title = String.format(Locale.getDefault(), "%s %s", userAttributeRealm.getFirstName(), userAttributeRealm.getLastName());
                subTitle = userAttributeRealm.getLevel();
                setTitleAndSubtitleActionBar(currentView, title, subTitle, getResources().getColor(R.color.stencil_color_link_light));
            } else {
                setDataInActionBar(view);
            }
        } else {
            setDataInActionBar(view);
        }
    }

    private void setDataInActionBar(@NonNull View view){
        // The other member's id is the unique name with the own sid and every pipe removed; e.g.
        // "abc|xyz" with own sid "abc" gives "|xyz", then "xyz".
        String userMemberId = channelRealm.getUniqueName().replace(currentUserSid, "").replace("|", "");
        basicChatClient.getChatClient().getUsers().getUserDescriptor(userMemberId, new CallbackListener<UserDescriptor>() {
            @Override
            public void onSuccess(UserDescriptor userDescriptor) {
                try {
                    String firstName = "";
                    String lastName = "";
                    String level = "";
                    // Missing attributes stay empty strings, so a user with neither name gets a
                    // title of a single space.
                    if (userDescriptor.getAttributes().has("firstName")) {
                        firstName = userDescriptor.getAttributes().getString("firstName");
                    }
                    if (userDescriptor.getAttributes().has("lastName")) {
                        lastName = userDescriptor.getAttributes().getString("lastName");
                    }
                    if (userDescriptor.getAttributes().has("level")) {
                        level = userDescriptor.getAttributes().getString("level");
                    }
                    subTitle = level;
                    title = String.format(Locale.getDefault(), "%s %s", firstName, lastName);
                    setTitleAndSubtitleActionBar(view, title, level, getResources().getColor(R.color.stencil_color_link_light));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * On tablets it writes the fragment's own toolbar views; on phones it rebuilds the activity
     * action bar with a back icon that finishes the fragment. The typing callbacks use the color
     * to switch between the typing look and the normal look.
     */
    private void setTitleAndSubtitleActionBar(@NonNull View view, @NonNull String title, @NonNull String subTitle, int color){
        if(isTablet()){
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
            TextView toolbarSubTitle = toolbar.findViewById(R.id.toolbar_sub_title);
            toolbarTitle.setText(title);
            toolbarSubTitle.setText(subTitle);
            toolbarSubTitle.setTextColor(color);
        } else{
            ActionBarCustomizationUtil.makeActionBarWithColor(title, "", 0, null, "", R.drawable.ic_previous, v -> {
                onFinishFragment();
            }, getActivity(), subTitle, color);
        }
    }


    /**
     * Called by the adapter listener after each commit and pushes the row's whole list again; a
     * null row leaves the list as it is, and unlike validateMessages it does not update
     * isEmptyMessages.
     */
    private void addMessages(@Nullable ChannelRealm channelRealm){
        if(channelRealm != null){
            chatRoomMessagesAdapter.addAllItems(getMessageList(channelRealm.getMessages()));
        }
    }

    /**
     * Reads the channelRealm field, so setUpView or the view listener must have set it first.
     */
    private List<MessageModel> validateMessages(){
        List<MessageModel> messageModelList = getMessageList(channelRealm.getMessages());
        isEmptyMessages = CollectionUtils.isEmpty(messageModelList);
        return messageModelList;
    }

    /**
     * Replaces any earlier adapter, registers the scroll observer on the new one, and scrolls to
     * the end. The Realm listener is attached only on the first call, guarded by adapterRealm, so
     * later calls don't add it again.
     */
    private void setAdapterWithRecycler(@NonNull List<MessageModel> messageModelList){
        chatRoomMessagesAdapter = new ChatRoomMessagesAdapter(currentUserSid, messageModelList);
        recyclerView.setAdapter(chatRoomMessagesAdapter);
        recyclerView.scrollToPosition(messageModelList.size());
        recyclerView.addItemDecoration(new StickHeaderItemDecoration(chatRoomMessagesAdapter));
        chatRoomMessagesAdapter.registerAdapterDataObserver(adapterDataObserver);
        if(adapterRealm == null){
            adapterRealm = Realm.getDefaultInstance();
            // After each commit on the default Realm, the listener looks up the row again, refills
            // the adapter and dismisses the progress dialog.
            adapterChangeListener = realm1 -> {
                addMessages(realm1.where(ChannelRealm.class)
                        .equalTo("sid", channelSid)
                        .findFirst());
                dismissDialogOnTop(progress);
            };
            adapterRealm.addChangeListener(adapterChangeListener);
        }
        // While NotificationMessageManager holds an action, the dialog is left for the adapter
        // listener to dismiss on the next commit.
        NotificationAction notificationAction = NotificationMessageManager.getNotificationAction();
        if(notificationAction == null){
            dismissDialogOnTop(progress);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        NotificationMessageManager.clearAll();
        if(currentChannel != null){
            currentChannel.removeListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        if(currentChannel != null && messageListener != null){
            currentChannel.removeListener(messageListener);
            messageListener = null;
        }
        if(viewRealm != null){
            viewRealm.removeChangeListener(viewChangeListener);
            viewRealm.close();
            viewRealm = null;
        }
        if(adapterRealm != null){
            adapterRealm.removeChangeListener(adapterChangeListener);
            adapterRealm.close();
            adapterRealm = null;
        }
        super.onDestroyView();
    }

    /**
     * On any reported insert, smoothly scrolls to the end of the list so the newest item becomes
     * visible.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            linearLayoutManager.smoothScrollToPosition(recyclerView, null, chatRoomMessagesAdapter.getItemCount() );
        }
    };

    /**
     * Goes through the mapped messages in order and adds two kinds of synthetic items: a date
     * header before the first message of each day that Utils.isAfterYesterday accepts, and the
     * new-messages separator after the message whose index equals lastMessageConsumed.
     */
    private List<MessageModel> getMessageList(@NonNull RealmList<MessageRealm> messageRealms){
        List<MessageModel> messageModelList = new ArrayList<>();
        // Holds the date of the last header; the comparison below is skipped until a header has
        // set it, so its first value is never compared.
        Date dateCreatedCurrent = new Date();
        try {
            boolean isAfterYesterday = false;
            List<MessageModel> messageModelArray = messageMapper.map(messageRealms);
            for(int i = 0; i < messageModelArray.size(); i++){
                MessageModel messageModel = messageModelArray.get(i);
                // A day change after a header clears the flag so the next qualifying message opens
                // a new header; e.g. days A, A, B give header A, A, A, header B, B when both days
                // qualify.
                if(isAfterYesterday &&
                        !Utils.getMyPrettyDate(dateCreatedCurrent.getTime())
                                .equals((Utils.getMyPrettyDate(messageModel.getDateCreated().getTime())))){
                    isAfterYesterday = false;
                }
                if(!isAfterYesterday && Utils.isAfterYesterday(messageModel.getDateCreated())){
                    MessageModel messageModel1 = new MessageModel();
                    messageModel1.setMessageBody(Utils.getMyPrettyDate(messageModel.getDateCreated().getTime()));
                    // date header item
                    messageModel1.setType(MessageModel.TYPE_HEADER);
                    messageModelList.add(messageModel1);
                    isAfterYesterday = true;
                    dateCreatedCurrent = messageModel.getDateCreated();
                }
                messageModelList.add(messageModel);
                // With lastMessageConsumed 3 and messages 0 to 5 the separator follows message 3;
                // if 5 were the read one, no separator appears because it is last.
                if(messageModel.getMessageIndex() == lastMessageConsumed  && i != messageModelArray.size() -1){
                    MessageModel messageModel1 = new MessageModel();
                    messageModel1.setMessageBody(getString(R.string.level_cloud_chat_new_message));
                    // "new messages" separator item
                    messageModel1.setType(MessageModel.TYPE_NEW_MESSAGE_HEADER);
                    messageModelList.add(messageModel1);
                }

            }
        } catch (Exception e) {
            Log.d("ChatService", e.getLocalizedMessage());
        }
        return messageModelList;
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getView() != null){
            Utils.hideKeyboard(getView());
        }
    }

    /**
     * Sends only when the network is reachable, the text isn't empty and the channel has loaded;
     * the field is cleared as soon as the request is issued, not after it succeeds.
     */
    @Override
    public void onClick(View view) {
        if (!DeviceConnection.networkReachable()) {
            errorDialog(getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION));
        } else {
            String message = textMessageReply.getText().toString();
            if (!message.isEmpty() && currentChannel != null) {
                currentChannel.getMessages().sendMessage(Message.options().withBody(message), new CallbackListener<Message>() {
                    @Override
                    public void onSuccess(Message message) {
                        // After our own send, everything counts as read, and the next rebuild uses
                        // the sent message's index.
                        lastMessageConsumed = message.getMessageIndex();
                        Log.d("ChatService", "message send"+ message.getMessageBody());
                        // Marks everything read on the server and only then updates the broadcast
                        // attribute.
                        currentChannel.getMessages().setAllMessagesConsumedWithResult(new CallbackListener<Long>() {
                            @Override
                            public void onSuccess(Long aLong) {
                                Log.d("ChatService", "all messages seen");
                                updateAtributeChannel();
                            }
                        });

                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        super.onError(errorInfo);
                        // A failed send shows an error dialog; the text has already been cleared
                        // by then.
                        showError();
                    }
                });
                textMessageReply.setText("");
            }
        }
    }

    /**
     * Clears the broadcast flag when isBroadcast is true and the channel was created by someone
     * other than the current member: first in the Realm row, then in the Twilio channel
     * attributes.
     */
    private void updateAtributeChannel() {
        if (!DeviceConnection.networkReachable()) {
            errorDialog(getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION));
        } else {
            try {
                // JSONObject.getBoolean throws when the key is absent, which lands in the catch
                // below and skips the update.
                boolean isBroadcast = currentChannel.getAttributes().getBoolean("isBroadcast");
                if (!currentChannel.getCreatedBy().equals(getUserMemberId())&& isBroadcast) {
                    try(Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransactionAsync(realm1 -> {
                        ChannelRealm channelRealm = realm1.where(ChannelRealm.class)
                                .equalTo("sid", currentChannel.getSid())
                                .findFirst();
                        if (channelRealm != null) {
                            channelRealm.setBroadCast(false);
                            realm1.insertOrUpdate(channelRealm);
                            // The attributes object passed to setAttributes holds only isBroadcast
                            // set to false.
                            JSONObject attrs = new JSONObject();
                            try {
                                attrs.put("isBroadcast", false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Channels channelsObject = chatClient.getChannels();
                            if (channelsObject != null) {
                                channelsObject.getChannel(channelRealm.getSid(), new CallbackListener<Channel>() {
                                    @Override
                                    public void onSuccess(Channel channel) {
                                        channel.setAttributes(attrs, new StatusListener() {
                                            @Override
                                            public void onSuccess() {
                                                Log.d("ChatService", "Update Channels Attribute");
                                            }

                                            @Override
                                            public void onError(ErrorInfo errorInfo) {
                                                super.onError(errorInfo);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(ErrorInfo errorInfo) {
                                        super.onError(errorInfo);
                                    }
                                });
                            }
                        }
                    });
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void showError() {
        // Dialog id 0, so onPositiveClick does nothing when its OK button is pressed.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                null, getString(R.string.level_cloud_chat_error_send_message), getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    /**
     * Empty because messageListener handles added messages instead.
     */
    @Override
    public void onMessageAdded(Message message) {

    }

    @Override
    public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {

    }

    @Override
    public void onMessageDeleted(Message message) {

    }

    @Override
    public void onMemberAdded(Member member) {

    }

    @Override
    public void onMemberUpdated(Member member, Member.UpdateReason updateReason) {

    }

    @Override
    public void onMemberDeleted(Member member) {

    }

    /**
     * Replaces only the subtitle with the typing text in blue and keeps the stored title.
     */
    @Override
    public void onTypingStarted(Channel channel, Member member) {
       if(member != null){
           setTitleAndSubtitleActionBar(currentView, title, getString(R.string.chat_typing),  getResources().getColor(R.color.stencil__blue));
       }
    }

    @Override
    public void onTypingEnded(Channel channel, Member member) {
        if(member != null){
            setTitleAndSubtitleActionBar(currentView, title, subTitle,  getResources().getColor(R.color.stencil_color_link_light));
        }
    }

    @Override
    public void onSynchronizationChanged(Channel channel) {

    }

    /**
     * Checks by message sid before appending to the channel's list, so a message that is already
     * stored is not added twice. It runs asynchronously, and its commit triggers the change
     * listeners that refresh the adapter.
     */
    public void messageAdded(@NonNull Message message){
        try(Realm realm = Realm.getDefaultInstance()) {
        realm.executeTransactionAsync(realm1 -> {
            MessageRealm findMessageRealm = realm1.where(MessageRealm.class)
                    .equalTo("sid", message.getSid()).findFirst();
            if(findMessageRealm  == null){
                ChannelRealm channelRealm =  realm1.where(ChannelRealm.class)
                        .equalTo("sid", channelSid)
                        .findFirst();
                if(channelRealm != null){
                    // Nothing is stored if the channel row is missing.
                    MessageRealm messageRealm = new MessageRealm(message);
                    channelRealm.getMessages().add(messageRealm);
                }

            }

        });
        }
    }

    /**
     * Compared with the channel creator in updateAtributeChannel.
     */
    private String getUserMemberId(){
        return Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
    }

    @Override
    public void onPositiveClick(int id) {
        if(id == DIALOG_INFO_ABLE_MESSAGE && isEmptyMessages){
            onFinishFragment();
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }
}
