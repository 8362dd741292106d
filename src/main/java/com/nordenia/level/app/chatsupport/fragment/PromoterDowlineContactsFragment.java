/*
 * Shows one promoter contact, passed in through newInstance, as a header with name and payout
 * level, and lists that contact's downline below it. Each onResume requests the promoter's contact
 * groups and hands the group whose broadcast id is "DWN" to the adapter. Tapping a downline
 * contact that has children stacks another instance of this screen for that contact. Tapping a
 * childless contact or the header runs the chat path: a permission check, a token refresh with one
 * retry on 401, a channel lookup in Realm and Twilio, then the chat room. The progress field is
 * shared by the contact load and each permission check, and every callback dismisses whichever
 * dialog is stored there when it runs.
 */
package com.nordenia.level.app.chatsupport.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.level.R;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.chatsupport.adapter.ContactsAdapter;
import com.nordenia.level.app.chatsupport.adapter.viewholder.ContactsViewHolder;
import com.nordenia.level.app.chatsupport.manager.TwilioManager;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
import com.nordenia.level.app.chatsupport.utils.AuthUser;
import com.nordenia.level.app.chatsupport.utils.DefaultObserver;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.DividerItemDecoration;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Channels;
import com.twilio.chat.ChatClient;
import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.models.retrofit.UserRequest;
import com.twilio.twiliochat.models.services.AuthTokenResponse;
import com.twilio.twiliochat.models.services.Contact;
import com.twilio.twiliochat.models.services.ContactsByRank;
import com.twilio.twiliochat.models.services.GetAbleSendMessage;
import com.twilio.twiliochat.models.services.GetContactsListResponse;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Locale;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item listener of the downline adapter and as the click listener of the promoter
 * header container.
 */
public class PromoterDowlineContactsFragment extends BaseFragment implements ContactsViewHolder.OnContactItemClickListener, View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the serializable Contact and onCreate reads it
     * back.
     */
    private static final String EXTRA_CONTACT = "extra_contact";

    @Inject
    protected MobileLibraryManager mobileLibraryManager;

    @Inject
    protected AuthenticatorService authenticatorService;

    private RecyclerView recyclerViewDonwlineContacts;
    private TextView downlineContactText;
    private ContactsAdapter contactDownlineAdapter;
    private RelativeLayout containerPromoter;

    private BasicChatClient basicChatClient;

    /**
     * Latest progress dialog; onViewCreated and every permission check replace it, so each dismiss
     * call acts on the most recent one.
     */
    private DialogFragment progress;

    /**
     * Set when the request in flight is the retry after a token refresh, so a second 401 is not
     * refreshed again. Each request clears it when it starts.
     */
    private boolean retriedAfterRefresh;

    /**
     * Promoter whose downline is listed; it stays null unless the arguments carry a contact, and
     * onViewCreated dereferences it without a check.
     */
    private Contact currentContact;

    /**
     * The way to build this screen so that onCreate finds a contact, which onViewCreated and
     * loadContacts need.
     */
    public static PromoterDowlineContactsFragment newInstance(@NonNull Contact contact) {
        PromoterDowlineContactsFragment promoterDowlineContactsFragment = new PromoterDowlineContactsFragment();
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_CONTACT, contact);
        promoterDowlineContactsFragment.setArguments(extras);
        return promoterDowlineContactsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            Contact contactArguments = (Contact) getArguments().getSerializable(EXTRA_CONTACT);
            if(contactArguments != null){
                this.currentContact = contactArguments;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__promoter_contact_level_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Joins first and last name with a space, e.g. "Ana" and "Ruiz" give "Ana Ruiz";
        // String.format prints a null part as "null".
        String namePromoter = String.format(Locale.getDefault(), "%s %s", currentContact.getFirstName(), currentContact.getLastName());
        ActionBarCustomizationUtil.makeActionBar(
                namePromoter,
                "",
                0,
                null,
                "",
                R.drawable.ic_previous,
                view1 -> {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                },
                getActivity());

        final Context context = getContext();

        // Shown before the view is filled in; either loadContacts callback dismisses it once
        // onResume has started the request.
        progress = MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);

        // Chat client held by the application; loadContacts and createChannelAndGoToChatRoom check
        // it for null before use.
        basicChatClient = LevelApplication.get().getBasicClient();

        containerPromoter = view.findViewById(R.id.contact_promoter_container);
        containerPromoter.setOnClickListener(this);
        TextView namePromoterTV = view.findViewById(R.id.contact_promoter_name);
        namePromoterTV.setText(namePromoter);
        TextView levelPromoterTV = view.findViewById(R.id.contact_promoter_level);
        levelPromoterTV.setText(currentContact.getPayoutLevelName());

        downlineContactText = view.findViewById(R.id.contact_promoter_downline_title);

        // The adapter starts empty and gets the downline only when the contacts response arrives.
        ArrayList<Contact> contactDownlineArrayList = new ArrayList<>();

        contactDownlineAdapter = new ContactsAdapter(contactDownlineArrayList, false);

        recyclerViewDonwlineContacts = view.findViewById(R.id.recycler_contacts_promoter_donwline_list);
        if(context != null) {
            recyclerViewDonwlineContacts.addItemDecoration(new DividerItemDecoration(context, 1));
        }
        recyclerViewDonwlineContacts.setAdapter(contactDownlineAdapter);

        contactDownlineAdapter.setOnContactItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a stacked downline screen or a chat
        // room, so the contacts are requested each time.
        loadContacts();
    }

    @Override
    public void onContactItemClick(@NonNull Contact contact) {
        // Contacts with their own downline open another screen of this type on top, so the
        // hierarchy is walked one level per screen; the rest open a chat.
        if(contact.getHasChildren()){
            addFragmentWithAnimation(newInstance(contact));
        }else{
            createChannelAndGoToChatRoom(contact);
        }
    }

    @Override
    public void onClick(View view) {
        if(view == containerPromoter){
            createChannelAndGoToChatRoom(currentContact);
        }
    }

    private void createChannelAndGoToChatRoom(@NonNull Contact contact){
        // With no chat client or no inner ChatClient the tap is ignored and no message is shown.
        if(basicChatClient != null && basicChatClient.getChatClient() != null){
            verifyUserSendMessageToAnotherUser(contact);
        }
    }

    /**
     * Each call shows a new progress dialog and stores it in the shared field, so both callbacks
     * dismiss the most recent dialog. A 401 refreshes the token and calls this method again;
     * a 401 on that retry shows the generic request error instead of refreshing once more.
     */
    private void verifyUserSendMessageToAnotherUser(@NonNull final Contact contact){
        retriedAfterRefresh = false;
        progress = MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);

        // Sends the signed-in member id and the contact id with type code 111; getToken is
        // evaluated on each call, so the retry after a refresh asks AuthUser for the token again.
        basicChatClient.canUserSendMessageToAnotherUser(getToken(), getUserMemberId(), contact.getId(), 111, new BasicChatClient.OnResponseListener<GetAbleSendMessage>() {
            @Override
            public void onResponseSuccess(int typeService, GetAbleSendMessage response) {
                progress.dismiss();
                // The inner ChatClient is checked again here because only its state at tap time
                // was checked before the request started.
                if(basicChatClient.getChatClient() != null) {
                    validateChannel(contact, basicChatClient.getChatClient(), response.getResult());
                }
            }

            @Override
            public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                progress.dismiss();
                // 401: the auth token expired, refresh it and retry
                if(errorCode == 401) {
                    updateTokenExpired(contact);
                }else {
                    errorDialog(getString(R.string.stencil__error_level_request));
                }
            }
        });
    }

    /**
     * The channel's unique name pairs the signed-in member with the contact, so a cached channel
     * is reused only for that same pair.
     */
    private void validateChannel(@NonNull final Contact contact, @NonNull final ChatClient chatClient, final boolean canSendMessage){
        final String member = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        // For member "M1" and contact id 42 the unique name is "M1|42".
        String uniqueName = String.format(Locale.getDefault(), "%s|%s", member, contact.getId());
        Realm realm = Realm.getDefaultInstance();
        final ChannelRealm managedChannelRealm = realm.where(ChannelRealm.class)
                .equalTo("uniqueName", uniqueName)
                .findFirst();
        // The match is copied out of Realm before close, because a managed object cannot be read
        // once its Realm instance is closed.
        final ChannelRealm channelRealm = managedChannelRealm != null ? realm.copyFromRealm(managedChannelRealm) : null;
        realm.close();
        if(channelRealm != null){
            Channels channelsObject = chatClient.getChannels();
            channelsObject.getChannel(channelRealm.getSid(), new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel foundChannel) {
                    // A channel with exactly one member first goes through TwilioManager to
                    // validate the contact's Twilio user for that channel; with any other count
                    // the chat opens directly.
                    if(foundChannel.getMembers().getMembersList().size() == 1) {
                        TwilioManager.getInstance(chatClient)
                                .setContactMemberId(contact.getId())
                                .setChannelMapper(member)
                                .setUserRequest(getUserRequest(contact))
                                .validateUserExistTwilioWithChannelCreated(channelRealm.getSid(), new DefaultObserver<String>() {
                                    @Override
                                    public void onNext(String channelSid) {
                                        super.onNext(channelSid);
                                        // Opens the cached sid from Realm rather than the value
                                        // emitted by the observer.
                                        goToChatRoom(channelRealm.getSid(), member, canSendMessage);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        Log.d("chatService", e.getLocalizedMessage());
                                        errorDialog(getString(R.string.stencil__error_level_request));
                                    }
                                });
                    }else{
                        goToChatRoom(channelRealm.getSid(), member, canSendMessage);
                    }
                }
            });

        }else{
            // No cached channel for this pair: TwilioManager checks for a channel under the unique
            // name or creates one, and onNext supplies the sid to open.
            TwilioManager.getInstance(chatClient)
                    .setContactMemberId(contact.getId())
                    .setChannelMapper(member)
                    .setUserRequest(getUserRequest(contact))
                    .validateChannelsExistsToCreate(uniqueName, new DefaultObserver<String>() {
                        @Override
                        public void onNext(String channelSid) {
                            goToChatRoom(channelSid, member, canSendMessage);
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            Log.d("chatService", e.getLocalizedMessage());
                            errorDialog(getString(R.string.stencil__error_level_request));
                        }
                    });
        }
    }

    private void goToChatRoom(@NonNull String channelSid, @NonNull String member, boolean canSendMessage){
        // Tablets replace the current fragment with the cloud chat screen and pass only the
        // channel sid in its arguments; phones stack a chat room that also receives the member id
        // and the send permission.
        if(isTablet()) {
            CloudChatFragment cloudChatFragment = CloudChatFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("channel_sid", channelSid);
            cloudChatFragment.setArguments(bundle);
            replaceFragmentWithAnimation(cloudChatFragment);
        }else{
            addFragmentWithAnimation(ChatRoomFragment.newInstance(member, channelSid, canSendMessage));
        }
    }

    private UserRequest getUserRequest(@NonNull Contact contact){
        // The contact's name and payout level go into the Twilio user request as a JSON attribute
        // string, keyed by the contact id.
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("firstName", contact.getFirstName());
            attributes.put("lastName", contact.getLastName());
            attributes.put("level", contact.getPayoutLevelName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new UserRequest(attributes.toString(), contact.getId());
    }

    private void loadContacts(){
        if(basicChatClient != null){
            // Requests the groups of the displayed promoter, not of the signed-in user, with type
            // code 104; nothing is requested and the first dialog stays up when the client is
            // null.
            basicChatClient.getContactsUser(getToken(), currentContact.getId(), 104, new BasicChatClient.OnResponseListener<GetContactsListResponse>() {
                @Override
                public void onResponseSuccess(int typeService, GetContactsListResponse response) {
                    progress.dismiss();
                    // Only the "DWN" group is shown; if the response has none, the title and list
                    // keep the visibility the layout gives them.
                    ContactsByRank contactsByRank = getDownLine(response.getResult());
                    if(contactsByRank != null){
                        downlineContactText.setVisibility(View.VISIBLE);
                        recyclerViewDonwlineContacts.setVisibility(View.VISIBLE);
                        contactDownlineAdapter.addContacts(contactsByRank.getContacts());
                    }
                }

                @Override
                public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                    // A failed load only dismisses the dialog, leaving the list as it was with no
                    // error shown.
                    progress.dismiss();
                }
            });
        }
    }

    // Returns the downline group ("DWN") of the contacts, or null if there is none
    @Nullable
    private ContactsByRank getDownLine(@NonNull ArrayList<ContactsByRank> contactsByRankArrayList) {
        // Linear scan that returns the first group with a matching id; an empty list or no match
        // gives null.
        for (ContactsByRank contactsByRank : contactsByRankArrayList) {
            if (contactsByRank.getBroadcastListId().equals("DWN")) {
                return contactsByRank;
            }
        }
        return null;
    }

    private String getUserMemberId(){
        return Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
    }

    private String getToken(){
        return AuthUser.getAuthToken(mobileLibraryManager, authenticatorService, basicChatClient);
    }

    private void updateTokenExpired(@NonNull final Contact contact){
        // A 401 on the retry lands here with the flag set, so the token is refreshed only once per
        // tap.
        if (retriedAfterRefresh) {
            errorDialog(getString(R.string.stencil__error_level_request));
            return;
        }
        AuthUser.updateToken(mobileLibraryManager, authenticatorService, basicChatClient, new BasicChatClient.OnResponseListener<AuthTokenResponse>() {
            @Override
            public void onResponseSuccess(int typeService, AuthTokenResponse response) {
                // The retry call clears the flag when it starts, so it is set afterwards to mark
                // the request now in flight as the retry.
                verifyUserSendMessageToAnotherUser(contact);
                retriedAfterRefresh = true;
            }

            @Override
            public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                // A failed refresh ends the chat attempt with the same generic request error as
                // other failures.
                Log.d("ChatService", errorMessage);
                errorDialog(getString(R.string.stencil__error_level_request));
            }
        });
    }
}
