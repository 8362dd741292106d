/*
 * Lists the downline contacts passed in as an array argument, and opens a chat with one of them.
 * onCreate copies the array into a list, onViewCreated binds it to a RecyclerView through a
 * ContactsAdapter and takes the application's BasicChatClient, and a tapped row pushes a
 * PromoterDowlineContactsFragment for that contact. The chat path starts in
 * verifyUserSendMessageToAnotherUser: a server permission check, with one token refresh and retry
 * on a 401. validateChannel then finds or creates the two-person channel, and goToChatRoom opens
 * it. These asynchronous callbacks share the progress dialog and the retry flag.
 */
package com.nordenia.level.app.chatsupport.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.twilio.twiliochat.models.services.GetAbleSendMessage;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the adapter's row click listener in onViewCreated, so taps arrive in
 * onContactItemClick.
 */
public class MyDownlineContactsFragment extends BaseFragment implements ContactsViewHolder.OnContactItemClickListener {

    /**
     * Filled from the arguments in onCreate; onViewCreated puts an empty list in its place if it
     * is still null, so the adapter never gets null.
     */
    private ArrayList<Contact> contactArrayList;
    /**
     * Bundle key under which newInstance stores the Contact array and onCreate reads it back.
     */
    private static final String EXTRA_CONTACTS_LIST = "extra_contact_list";
    /**
     * Supplies the current member id and, together with authenticatorService, the chat service
     * token and its refresh.
     */
    @Inject
    protected MobileLibraryManager mobileLibraryManager;
    @Inject
    protected AuthenticatorService authenticatorService;

    /**
     * Taken from the application in onViewCreated; the permission check and the token calls
     * dereference it, so they must not run before the view exists.
     */
    private BasicChatClient basicChatClient;
    /**
     * Dialog for the current chat attempt; each permission check creates a new one, and the
     * failure, error and navigation paths dismiss it.
     */
    private DialogFragment progress;

    /**
     * Set when the request in flight is the retry after a token refresh, so a second 401 is not
     * refreshed again. Each request clears it when it starts.
     */
    private boolean retriedAfterRefresh;

    public MyDownlineContactsFragment() {
        //  Default constructor
    }

    /**
     * Stores the array itself as a Serializable, so onCreate must cast it back to Contact[] rather
     * than to a list.
     */
    public static MyDownlineContactsFragment newInstance(@NonNull Contact[] contactArrayList) {
        MyDownlineContactsFragment myDownlineContactsFragment = new MyDownlineContactsFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_CONTACTS_LIST, contactArrayList);
        myDownlineContactsFragment.setArguments(args);
        return myDownlineContactsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields null here, which leaves the list null until onViewCreated
            // replaces it.
            Contact[] contacts = (Contact[]) getArguments().getSerializable(EXTRA_CONTACTS_LIST);
            if (contacts != null) {
                // Arrays.asList returns a fixed-size view, so it is copied into a resizable
                // ArrayList for the adapter.
                contactArrayList = new ArrayList<>(Arrays.asList(contacts));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__my_downline_contacts_level_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String title = getString(R.string.level_cloud_chat_downline_contacts);

        ActionBarCustomizationUtil.makeActionBar(
                title,
                "",
                0, null, "", R.drawable.ic_previous,
                (v) -> {
                    // getFragmentManager is null once the fragment is detached, so the back arrow
                    // then does nothing.
                    if (getFragmentManager() != null)
                        getFragmentManager().popBackStack();
                },
                getActivity());

        Context context = getContext();
        if (contactArrayList == null){
            contactArrayList = new ArrayList<>();
        }
        ContactsAdapter contactsAdapter = new ContactsAdapter(contactArrayList, true);
        RecyclerView recyclerViewContacts = view.findViewById(R.id.recycler_contacts_downline);
        // Only the divider needs a Context, so the list is still bound when getContext returns
        // null.
        if(context != null) {
            recyclerViewContacts.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        }
        recyclerViewContacts.setAdapter(contactsAdapter);
        contactsAdapter.setOnContactItemClickListener(this);
        // Must be set before any chat request, because getToken and the permission check both use
        // this client.
        basicChatClient = LevelApplication.get().getBasicClient();
    }

    @Override
    public void onContactItemClick(@NonNull Contact contact) {
        addFragmentWithAnimation(PromoterDowlineContactsFragment.newInstance(contact));
    }

    /**
     * Asks the server whether the current member may message this contact. The returned result
     * becomes canSendMessage for the chat room. Clearing the flag first marks a request as a first
     * attempt.
     */
    private void verifyUserSendMessageToAnotherUser(@NonNull Contact contact) {
        retriedAfterRefresh = false;
        progress = MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);
        basicChatClient.canUserSendMessageToAnotherUser(getToken(), getUserMemberId(), contact.getId(), 111, new BasicChatClient.OnResponseListener<GetAbleSendMessage>() {
            @Override
            public void onResponseSuccess(int typeService, GetAbleSendMessage response) {
                // Continues only when a ChatClient exists, since validateChannel needs it to look
                // up or create the channel.
                if (basicChatClient.getChatClient() != null)
                    validateChannel(contact, basicChatClient.getChatClient(), response.getResult());
            }

            @Override
            public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                // The dialog is dismissed before branching because the retry, if any, opens a new
                // one.
                progress.dismiss();
                // A 401 refreshes the token and then repeats the whole check once; a 401 on that
                // retry, like any other code, shows the generic error.
                if(errorCode == 401){
                    updateTokenExpired(contact);
                } else {
                    errorDialog(getString(R.string.stencil__error_level_request));
                }
            }


        });

    }

    /**
     * Opens the channel for this member and contact, keyed by the ordered id pair from
     * getUniqueName. It prefers a channel cached in Realm and checks it on Twilio, or else has
     * TwilioManager resolve one by name. Every success path ends in goToChatRoom.
     */
    private void validateChannel(@NonNull Contact contact, @NonNull ChatClient chatClient, boolean canSendMessage) {
        final String member = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        final String uniqueName = getUniqueName(member, contact.getId());

        // Cached channels are looked up by unique name, so a conversation opened before reuses its
        // stored sid.
        Realm realm = Realm.getDefaultInstance();
        final ChannelRealm channelRealm = realm.where(ChannelRealm.class)
                .equalTo("uniqueName", uniqueName)
                .findFirst();


        if (channelRealm != null) {
            // Validate channel exists on Twilio.
            Channels channelsObject = chatClient.getChannels();
            channelsObject.getChannel(channelRealm.getSid(), new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel foundChannel) {
                    // A channel with a single member goes through TwilioManager with the contact's
                    // id and profile, which validates the contact's user against that channel
                    // before the room opens. Any larger member count opens the room directly.
                    if (foundChannel.getMembers().getMembersList().size() == 1) {
                        TwilioManager.getInstance(chatClient)
                                .setContactMemberId(contact.getId())
                                .setChannelMapper(member)
                                .setUserRequest(getUserRequest(contact))
                                .validateUserExistTwilioWithChannelCreated(channelRealm.getSid(),
                                        new DefaultObserver<String>() {
                                            @Override
                                            public void onNext(String sid) {
                                                super.onNext(sid);
                                                // Opens the cached sid; the sid emitted by the
                                                // observer is not used here.
                                                goToChatRoom(channelRealm.getSid(), member, canSendMessage);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                super.onError(e);
                                                Log.d("ChatService", e.getLocalizedMessage());
                                                if (progress != null)
                                                    progress.dismiss();
                                                errorDialog(getString(R.string.stencil__error_level_request));
                                            }
                                        });
                    } else {
                        goToChatRoom(channelRealm.getSid(), member, canSendMessage);
                    }
                }
            });
        } else {
            // Without a cached channel, TwilioManager resolves the unique name to a channel sid
            // and emits it to onNext.
            TwilioManager.getInstance(chatClient)
                    .setContactMemberId(contact.getId())
                    .setChannelMapper(member)
                    .setUserRequest(getUserRequest(contact))
                    .validateChannelsExistsToCreate(uniqueName,
                            new DefaultObserver<String>() {
                                @Override
                                public void onNext(final String channelSid) {
                                    goToChatRoom(channelSid, member, canSendMessage);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    Log.d("ChatService", e.getLocalizedMessage());
                                    if (progress != null)
                                        progress.dismiss();
                                    errorDialog(getString(R.string.stencil__error_level_request));
                                }
                            }
                    );
        }
    }

    /**
     * Tablets replace this fragment with a CloudChatFragment that gets the sid under
     * "channel_sid". Phones add a ChatRoomFragment with the member and the send permission on top,
     * so back returns to this list.
     */
    private void goToChatRoom(@NonNull String sid, @NonNull String member, boolean canSendMessage) {
        if (progress != null)
            progress.dismiss();

        if (isTablet()) {
            CloudChatFragment cloudChatFragment = CloudChatFragment.newInstance();
            Bundle arg = new Bundle();
            arg.putString("channel_sid", sid);
            cloudChatFragment.setArguments(arg);
            replaceFragmentWithAnimation(cloudChatFragment);
        } else {
            addFragmentWithAnimation(ChatRoomFragment.newInstance(member, sid, canSendMessage));
        }
    }

    /**
     * Both ids are parsed with Integer.valueOf, which throws NumberFormatException for non-numeric
     * ids. The smaller id goes first, so both users get the same name. Member "42" with contact
     * "7" gives "7|42", and so does member "7" with contact "42". The comparison is numeric, not
     * textual: "100" and "99" give "99|100".
     */
    private String getUniqueName(@NonNull String member, @NonNull String contactId) {
        return (Integer.valueOf(member) < Integer.valueOf(contactId)) ?
                String.format(Locale.getDefault(), "%s|%s", member, contactId) :
                String.format(Locale.getDefault(), "%s|%s", contactId, member);
    }

    /**
     * Builds the contact's profile JSON for TwilioManager. If a put throws, the exception is only
     * printed, and the request carries the fields added before it together with the contact id.
     */
    private UserRequest getUserRequest(@NonNull Contact contact) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("firstName", contact.getFirstName());
            jsonObject.put("lastName", contact.getLastName());
            jsonObject.put("level", contact.getPayoutLevelName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new UserRequest(jsonObject.toString(), contact.getId());
    }

    /**
     * Same lookup that validateChannel does inline; it is sent as the sender in the permission
     * check.
     */
    private String getUserMemberId() {
        return Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
    }

    /**
     * The token comes through AuthUser from the injected managers and the chat client, and
     * updateTokenExpired refreshes it after a 401.
     */
    private String getToken() {
        return AuthUser.getAuthToken(mobileLibraryManager, authenticatorService, basicChatClient);
    }

    /**
     * Refreshes the token and repeats the whole permission check once. A refresh asked for while
     * the retry is in flight shows the error instead.
     */
    private void updateTokenExpired(@NonNull Contact contact){
        if (retriedAfterRefresh) {
            errorDialog(getString(R.string.stencil__error_level_request));
            return;
        }
        AuthUser.updateToken(mobileLibraryManager, authenticatorService, basicChatClient, new BasicChatClient.OnResponseListener<AuthTokenResponse>() {
            @Override
            public void onResponseSuccess(int typeService, AuthTokenResponse response) {
                verifyUserSendMessageToAnotherUser(contact);
                // The flag is set after the call because verifyUserSendMessageToAnotherUser clears
                // it on entry; setting it earlier would be undone. This relies on the retried
                // response arriving after this call returns.
                retriedAfterRefresh = true;
            }

            @Override
            public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                // A failed refresh shows the generic error and ends the attempt without retrying.
                Log.d("ChatService", errorMessage);
                errorDialog(getString(R.string.stencil__error_level_request));
            }
        });
    }
}
