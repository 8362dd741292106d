/*
 * Shows the signed-in member's contacts, with upline contacts in a list and a downline count that
 * opens the full downline list, and opens a chat when a contact is tapped. onResume starts the
 * contacts request. A tap first asks the backend whether sending to that contact is allowed, then
 * looks in Realm for a channel named after both member ids. A cached channel is fetched from the
 * chat client. Otherwise TwilioManager checks for the channel or creates it, and goToChatRoom then
 * opens the room. A 401 from either backend request refreshes the token and repeats that request
 * once, guarded by retriedAfterRefresh.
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
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.common.util.CollectionUtils;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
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
import com.twilio.chat.ErrorInfo;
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

public class ContactsLevelFragment extends BaseFragment implements ContactsViewHolder.OnContactItemClickListener,
        View.OnClickListener {

    /**
     * Replaced by a fresh adapter on each load that has upline contacts, so a reload does not
     * append to the old list.
     */
    private ContactsAdapter conversationsAdapter;
    private BasicChatClient basicChatClient;
    /**
     * The most recent progress dialog. Each tap on a contact replaces it, and every success, error
     * and early-exit path dismisses it.
     */
    private DialogFragment progress;

    /**
     * Set when the request in flight is the retry after a token refresh, so a second 401 is not
     * refreshed again. Each request clears it when it starts.
     */
    private boolean retriedAfterRefresh;
    private TextView uplineView;
    private RelativeLayout downlineContainer;
    private RecyclerView recyclerViewContacts;
    private TextView quantityDownline;
    /**
     * Assigned only in the branch that also makes the downline container visible, and onClick
     * reads it from there.
     */
    private ArrayList<Contact> contactsArrayList;

    @Inject
    protected MobileLibraryManager mobileLibraryManager;

    @Inject
    protected AuthenticatorService authenticatorService;

    public static ContactsLevelFragment newInstance() {
        return new ContactsLevelFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__contacts_level_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        final String title = getString(R.string.level_cloud_chat_contacts);

        ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, "",
                R.drawable.ic_previous, v -> {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());

        downlineContainer = (RelativeLayout) view.findViewById(R.id.contact_downline_container);
        downlineContainer.setOnClickListener(this);
        quantityDownline = (TextView) view.findViewById(R.id.contact_downline_quantity);
        uplineView = (TextView) view.findViewById(R.id.contact_upline);
        recyclerViewContacts = (RecyclerView) view.findViewById(R.id.recycler_contacts_upline);

        // A placeholder adapter lets the RecyclerView show something until loadContacts installs
        // the real one.
        conversationsAdapter = new ContactsAdapter(new ArrayList<>(), true);
        conversationsAdapter.setOnContactItemClickListener(this);

        if (context != null) {
            recyclerViewContacts.addItemDecoration(new DividerItemDecoration(context, 1));
        }
        recyclerViewContacts.setAdapter(conversationsAdapter);

        basicChatClient = LevelApplication.get().getBasicClient();

        // The token is fetched here only to log whether it is present. Its value never reaches the
        // log.
        final String token = AuthUser.getAuthToken(mobileLibraryManager, authenticatorService, basicChatClient);
        Log.d("ChatService", "AuthTokenContacts => " + (token != null && !token.isEmpty() ? "present" : "missing"));

        // Setup the action bar.
        final View actionBar = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());

        final SearchView searchView = actionBar.findViewById(R.id.stencil__dynamic_catalog_search);
        searchView.setVisibility(View.VISIBLE);
        searchView.setQueryHint("Search contact of category");
        // Tapping the search field opens the search screen instead of filtering this list in
        // place.
        searchView.setOnSearchClickListener(v -> addFragmentWithAnimation(ContactsSearchFragment.newInstance()));

        // Dismissed in onResume when offline, or by the load started there, on success, failure or an empty member id.
        progress = MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When offline, the dialog opened in onViewCreated is closed here, because no request will
        // run to close it.
        if (!DeviceConnection.networkReachable()) {
            if (progress != null) progress.dismiss();
            errorDialog(getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION));
        } else {
            loadContacts();
        }
    }

    private void loadContacts() {
        // Each fresh load clears the retry flag, so a later 401 may refresh the token once again.
        retriedAfterRefresh = false;
        if (basicChatClient != null) {
            final String userId = getUserMemberId();

            // A null or empty member id stops the load before any request is made, and the dialog
            // is closed here.
            if (userId == null || userId.isEmpty()) {
                if (progress != null) progress.dismiss();
                errorDialog("Invalid UserId");
                return;
            }

            // The 104 passed here comes back as the type for updateTokenExpired, which uses it to
            // rerun this method after a refresh.
            basicChatClient.getContactsUser(getToken(), userId, 104,
                    new BasicChatClient.OnResponseListener<GetContactsListResponse>() {
                        @Override
                        public void onResponseSuccess(final int typeService, final GetContactsListResponse response) {
                            progress.dismiss();
                            final ArrayList<ContactsByRank> contactsByRanks = response.getResult();
                            // The result is read by position: entry 0 holds the upline contacts
                            // and entry 1 holds the downline contacts.
                            if (!CollectionUtils.isEmpty(contactsByRanks)) {
                                final ArrayList<Contact> contactsUpline = contactsByRanks.get(0).getContacts();
                                final ArrayList<Contact> contactsDownline = contactsByRanks.get(1).getContacts();

                                // An empty downline hides the container, so onClick cannot be
                                // reached with contactsArrayList unset on a first load.
                                if (CollectionUtils.isEmpty(contactsDownline)) {
                                    downlineContainer.setVisibility(View.GONE);
                                } else {
                                    downlineContainer.setVisibility(View.VISIBLE);
                                    quantityDownline.setText(getString(R.string.level_cloud_chat_downline_quantity,
                                            String.valueOf(contactsDownline.size())));
                                    contactsArrayList = contactsDownline;
                                }

                                if (!CollectionUtils.isEmpty(contactsUpline)) {
                                    uplineView.setVisibility(View.VISIBLE);
                                    recyclerViewContacts.setVisibility(View.VISIBLE);
                                    conversationsAdapter = new ContactsAdapter(new ArrayList<>(), true);
                                    conversationsAdapter.setOnContactItemClickListener(ContactsLevelFragment.this);
                                    recyclerViewContacts.setAdapter(conversationsAdapter);
                                    conversationsAdapter.addContacts(contactsUpline);
                                }
                            }
                        }

                        @Override
                        public void onResponseFailure(final int errorCode, @NotNull final String errorMessage) {
                            progress.dismiss();

                            // Only a 401 leads to a token refresh. Every other code shows the
                            // generic request error.
                            if (errorCode == 401) {
                                updateTokenExpired(104);
                            } else {
                                errorDialog(getString(R.string.stencil__error_level_request));
                            }
                        }
                    });
        }
    }

    @Override
    public void onContactItemClick(@NonNull final Contact contact) {
        // Without a chat client there is no way to open a channel, so the tap is ignored.
        if (basicChatClient != null && basicChatClient.getChatClient() != null) {
            verifyUserSendMessageToAnotherUser(contact);
        }
    }

    private void verifyUserSendMessageToAnotherUser(@NonNull final Contact contact) {
        // A tap is a new request, so the retry guard is cleared before it starts. The tap retried
        // after a token refresh also comes through here.
        retriedAfterRefresh = false;
        if (!DeviceConnection.networkReachable()) {
            errorDialog(getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION));
        } else {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);

            final String memberId = getUserMemberId();

            if (memberId == null || memberId.isEmpty()) {
                progress.dismiss();
                errorDialog("Invalid UserId");
            } else {

                // The 111 passed here comes back as the type for updateTokenExpired, which reruns
                // this method with the same contact.
                basicChatClient.canUserSendMessageToAnotherUser(getToken(), memberId, contact.getId(),
                        111, new BasicChatClient.OnResponseListener<GetAbleSendMessage>() {
                            @Override
                            public void onResponseSuccess(final int typeService, final GetAbleSendMessage response) {
                                // Tapping your own entry closes the dialog and opens nothing. Any
                                // other contact goes on to channel lookup, carrying the backend's
                                // send permission.
                                if (!contact.getId().equals(memberId)) {
                                    final ChatClient chatClient = basicChatClient.getChatClient();
                                    if (chatClient != null) {
                                        validateChannel(memberId, contact, chatClient,response.getResult());
                                    } else {
                                        progress.dismiss();
                                    }
                                } else {
                                    progress.dismiss();
                                }
                            }

                            @Override
                            public void onResponseFailure(final int errorCode, @NotNull final String errorMessage) {
                                progress.dismiss();

                                // An error code of 0 only closes the dialog and shows nothing to
                                // the user.
                                if (errorCode != 0) {
                                    if (errorCode == 401) {
                                        updateTokenExpired(111, contact);
                                    } else {
                                        errorDialog(getString(R.string.stencil__error_level_request));
                                    }
                                }
                            }
                        });
            }
        }
    }

    private void validateChannel(@NonNull final String member, @NonNull final Contact contact, @NonNull final ChatClient chatClient, final boolean canSendMessage) {
        // The channel name is built from both ids, ordered the same way whichever side taps, so
        // both members find the same channel.
        final String channelName = getUniqueName(member, contact.getId());
        final Realm realm = Realm.getDefaultInstance();
        final ChannelRealm channelRealm = realm.where(ChannelRealm.class)
                .equalTo("uniqueName", channelName)
                .findFirst();
        // The sid is copied out before the Realm is closed, because a managed Realm object cannot
        // be read after its Realm closes. Later code uses only cachedSid.
        final String cachedSid = channelRealm != null ? channelRealm.getSid() : null;
        realm.close();

        if (channelRealm != null) {

            final Channels channelsObject = chatClient.getChannels();
            channelsObject.getChannel(cachedSid, new CallbackListener<Channel>() {
                @Override
                public void onSuccess(final Channel foundChannel) {
                    // A channel with a single member goes through
                    // validateUserExistTwilioWithChannelCreated first. A channel with more members
                    // opens straight away.
                    if (foundChannel.getMembers().getMembersList().size() == 1) {
                        TwilioManager.getInstance(chatClient)
                                .setContactMemberId(contact.getId())
                                .setChannelMapper(member)
                                .setUserRequest(getUserRequest(contact))
                                .validateUserExistTwilioWithChannelCreated(cachedSid, new DefaultObserver<String>() {
                                    @Override
                                    public void onNext(final String sid) {
                                        super.onNext(sid);
                                        // The sid emitted by the observer is ignored, and the room
                                        // opens with the sid read from Realm.
                                        goToChatRoom(cachedSid, member, canSendMessage);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        Log.d("chatService", e.getLocalizedMessage());
                                        if (progress != null) progress.dismiss();
                                        errorDialog(getString(R.string.stencil__error_level_request));
                                    }
                                });
                    } else {
                        goToChatRoom(cachedSid, member, canSendMessage);
                    }
                }

                @Override
                public void onError(final ErrorInfo errorInfo) {
                    if (progress != null) progress.dismiss();
                    errorDialog(getString(R.string.stencil__error_level_request));
                }
            });
        } else {
            // With no cached channel, TwilioManager is given the contact, this member and the
            // contact's attributes, and the sid it emits opens the room.
            TwilioManager.getInstance(chatClient)
                    .setContactMemberId(contact.getId())
                    .setChannelMapper(member)
                    .setUserRequest(getUserRequest(contact))
                    .validateChannelsExistsToCreate(channelName, new DefaultObserver<String>() {
                        @Override
                        public void onNext(final String channelSid) {
                            goToChatRoom(channelSid, member, canSendMessage);
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            Log.d("chatService", e.getLocalizedMessage());
                            if (progress != null) progress.dismiss();
                            errorDialog(getString(R.string.stencil__error_level_request));
                        }
                    });
        }
    }

    /**
     * Both channel lookup paths end here, and this is where their progress dialog is dismissed.
     */
    private void goToChatRoom(@NonNull final String channelSid, @NonNull final String member, final boolean canSendMessage) {
        if (progress != null) {
            progress.dismiss();
        }

        // On tablets this screen is replaced by a new CloudChatFragment, and its onCreate passes
        // the channel_sid bundle on to the conversations page. Phones push a standalone
        // ChatRoomFragment instead.
        if (isTablet()) {
            final CloudChatFragment cloudChatFragment = CloudChatFragment.newInstance();
            final Bundle bundle = new Bundle();
            bundle.putString("channel_sid", channelSid);
            cloudChatFragment.setArguments(bundle);
            replaceFragmentWithAnimation(cloudChatFragment);
        } else {
            addFragmentWithAnimation(ChatRoomFragment.newInstance(member, channelSid, canSendMessage));
        }
    }


    private String getUniqueName(@NonNull final String myMemberId, @NonNull final String contactId) {
        // The ids are compared as integers, not as text, so both must parse as int or
        // Integer.valueOf throws. For example, members "42" and "7" give "7|42" whichever of them
        // taps, although "42" sorts before "7" as text.
        return Integer.valueOf(myMemberId) < Integer.valueOf(contactId)
                ? String.format(Locale.getDefault(), "%s|%s", myMemberId, contactId)
                : String.format(Locale.getDefault(), "%s|%s", contactId, myMemberId);
    }

    private UserRequest getUserRequest(@NonNull final Contact contact) {
        final JSONObject attributes = new JSONObject();

        // A failed put is only printed, so the attribute JSON can lack later fields while the
        // request is still built.
        try {
            attributes.put("firstName", contact.getFirstName());
            attributes.put("lastName", contact.getLastName());
            attributes.put("level", contact.getPayoutLevelName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new UserRequest(attributes.toString(), contact.getId());
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.contact_downline_container:
                // The downline list is passed as an array, as a snapshot of the last load.
                addFragmentWithAnimation(MyDownlineContactsFragment.newInstance(contactsArrayList.toArray(new Contact[0])));
                break;
            default:
                break;
        }
    }

    private String getUserMemberId() {
        return Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
    }


    private String getToken() {
        return AuthUser.getAuthToken(mobileLibraryManager, authenticatorService, basicChatClient);
    }

    /**
     * Used for requests that carry no contact. The contacts load passes 104.
     */
    private void updateTokenExpired(final int type) {
        updateTokenExpired(type, null);
    }

    /**
     * A call that fails again after its retry shows the generic request error instead of
     * refreshing once more.
     */
    private void updateTokenExpired(final int type, @Nullable final Contact contact) {
        // A refresh already done for this request means the retried call failed again, so the
        // error is shown instead of looping.
        if (retriedAfterRefresh) {
            errorDialog(getString(R.string.stencil__error_level_request));
            return;
        }
        AuthUser.updateToken(mobileLibraryManager, authenticatorService, basicChatClient, new BasicChatClient.OnResponseListener<AuthTokenResponse>() {
            @Override
            public void onResponseSuccess(final int typeService, final AuthTokenResponse response) {
                // The type picks which request to repeat: 104 reloads contacts and 111 repeats the
                // send check for the saved contact. Any other value only sets the flag.
                switch (type) {
                    case 104:
                        loadContacts();
                        break;
                    case 111:
                        verifyUserSendMessageToAnotherUser(contact);
                        break;
                    default:
                        break;
                }
                // This is set after the retry starts, because loadContacts and
                // verifyUserSendMessageToAnotherUser clear the flag at their start. Their response
                // arrives later, so a second 401 still sees true.
                retriedAfterRefresh = true;
            }

            @Override
            public void onResponseFailure(final int errorCode, @NotNull final String errorMessage) {
                // When the refresh itself fails, the error is logged and shown, and the original
                // request is not repeated.
                Log.d("ChatService", errorMessage);
                errorDialog(getString(R.string.stencil__error_level_request));
            }
        });
    }
}
