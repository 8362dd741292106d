/*
 * Lets the user search contacts from the action bar and open a chat with the contact they tap. A
 * submitted query is checked locally for allowed characters and length, then sent to the chat
 * backend's contact search, and the contacts of the "DWN" group are handed to the adapter. Tapping
 * a contact first asks the backend whether the user may message that contact. On a 401 it
 * refreshes the auth token and repeats that check once. It then finds the channel through the
 * Realm cache or TwilioManager and opens a chat screen. The progress dialog field is shared by
 * both flows, and most callback paths dismiss it before showing a result or an error.
 */
package com.nordenia.level.app.chatsupport.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.level.R;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.chatsupport.adapter.ContactsSearchAdapter;
import com.nordenia.level.app.chatsupport.adapter.viewholder.ContactsViewHolder;
import com.nordenia.level.app.chatsupport.manager.TwilioManager;
import com.nordenia.level.app.chatsupport.model.ChannelRealm;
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
import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.models.retrofit.UserRequest;
import com.twilio.twiliochat.models.services.AuthTokenResponse;
import com.twilio.twiliochat.models.services.Contact;
import com.twilio.twiliochat.models.services.ContactsByRank;
import com.twilio.twiliochat.models.services.GetAbleSendMessage;
import com.twilio.twiliochat.models.services.SearchContactResponse;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Locale;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the SearchView query listener and the adapter's item click listener, so typing,
 * submitting and tapping all land in this fragment.
 */
public class ContactsSearchFragment extends BaseFragment implements SearchView.OnQueryTextListener, ContactsViewHolder.OnContactItemClickListener {

    /**
     * Injected by the hosting component. Together with the chat client, these two are used to read
     * the auth token and member id and to refresh the token.
     */
    @Inject
    protected MobileLibraryManager mobileLibraryManager;
    @Inject
    protected AuthenticatorService authenticatorService;

    private SearchView searchView;
    private RecyclerView recyclerViewContacts;
    private ContactsSearchAdapter contactsSearchAdapter;
    private TextView noResults;
    /**
     * Progress dialog of the latest request. Each new search or contact check replaces it, so
     * later callbacks dismiss whichever dialog the field holds at that moment.
     */
    private DialogFragment progress;

    /**
     * Set when the request in flight is the retry after a token refresh, so a second 401 is not
     * refreshed again. Each request clears it when it starts.
     */
    private boolean retriedAfterRefresh;

    /**
     * Taken from the application in onViewCreated. No search request is sent and contact taps are
     * ignored while it is null.
     */
    private BasicChatClient basicChatClient;

    public static ContactsSearchFragment newInstance() {
        return new ContactsSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts_search2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String title = getString(R.string.level_cloud_chat_contacts);

        // The back arrow pops this fragment off the back stack. The null check skips this when no
        // fragment manager is available.
        ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, "",
                R.drawable.ic_previous, backView -> {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());

        // The search field lives in the activity's custom action bar, not in this fragment's
        // layout, so it is looked up there and shown for this screen.
        searchView = (SearchView)ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.stencil__dynamic_catalog_search);
        searchView.setVisibility(View.VISIBLE);
        searchView.setQueryHint(getString(R.string.search_contact_hint));
        searchView.setOnQueryTextListener(this);
        // Closing the search field leaves the screen, like the back arrow. Returning false lets
        // the SearchView run its own close handling too.
        searchView.setOnCloseListener(() -> {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
            return false;
        });

        TextView title1 = (TextView)ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.actionbar_title);

        // On tablets the title stays, left-aligned and indented by the width of the left action
        // bar view. On phones the title is hidden and the search field is shifted by that same
        // width instead.
        if (isTablet()) {
            title1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            title1.setPadding(ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.actionbar_left).getWidth(),0,0, 0);
        } else {
            title1.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
            params.setMargins(ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.actionbar_left).getWidth(), 0, 0, 0);
            searchView.setLayoutParams(params);
        }

        // Expands the search field so its text box is shown and ready for input at once.
        searchView.setIconified(false);
        basicChatClient = LevelApplication.get().getBasicClient();

        // The list starts empty and is filled only by a successful search.
        contactsSearchAdapter = new ContactsSearchAdapter(new ArrayList<>());
        recyclerViewContacts = (RecyclerView)view.findViewById(R.id.recycler_contacts_result);
        recyclerViewContacts.setAdapter(contactsSearchAdapter);
        contactsSearchAdapter.setOnContactItemClickListener(this);

        noResults = (TextView)view.findViewById(R.id.id_no_result);
    }

    /**
     * Accepts only letters, digits, space, '.', apostrophe, '-' and ','. For example "O'Neil, J."
     * passes, while "a_b" fails on the underscore. An empty string passes, because length is
     * checked by the caller.
     */
    boolean isQueryTextValid(String query) {
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (Character.isLetterOrDigit(c) || (c == ' ') || (c == '.') || (c == '\'') || (c == '-') || (c == ',')) {
                // The listed characters count as letters for isLetterOrDigit, so they pass the
                // first test and need this second check. Letters not listed here, such as 'Á',
                // still pass.
                switch (c)  { // Spanish accented characters are rejected
                    case 'á':
                    case 'é':
                    case 'í':
                    case 'ó':
                    case 'ú':
                    case 'Ñ':
                    case 'ñ':
                        return false;
                    default:
                        break;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Characters are checked before length, so "ñ" reports the character error rather than the
     * too-short error.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        if (!isQueryTextValid(query)) {
            showShortCriteriaCharsError();
            // Returning true marks the submit as handled, so the SearchView does nothing further
            // with an invalid query.
            return true;
        } else if (query.length() < 3) {
            showShortCriteriaError();
            return true;
        }
        // The query is kept in the adapter so matching text can be highlighted in the results.
        contactsSearchAdapter.setTextToHighlight(query);
        progress = MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);
        if (basicChatClient != null) {
            String memberId = getUserMemberId();
            // A missing member id stops the search before any request and closes the progress
            // dialog.
            if (memberId == null || memberId.isEmpty()) {
                dismissDialogOnTop(progress);
                errorDialog("Invalid UserId");
                return true;
            }
            // 114 is the request type passed to the client. Unlike the contact check, a failure
            // here has no token refresh.
            basicChatClient.searchContacts(getToken(), memberId, query, 114, new BasicChatClient.OnResponseListener<SearchContactResponse>() {
                @Override
                public void onResponseSuccess(int typeService, SearchContactResponse response) {
                    dismissDialogOnTop(progress);
                    ArrayList<ContactsByRank> contactsByRank = response.getResult();
                    ArrayList<Contact> contacts = new ArrayList<>();
                    // Only groups whose broadcast list id is "DWN" are used, and if several match,
                    // the last one wins. With no match the list stays empty and the no-results
                    // label is shown.
                    for (ContactsByRank cbr:contactsByRank) {
                        if (cbr.getBroadcastListId().equals("DWN")) {
                            contacts = cbr.getContacts();
                        }
                    }

                    contactsSearchAdapter.addContacts(contacts);

                    if (contacts.size() > 0) {
                        noResults.setVisibility(View.INVISIBLE);
                    } else {
                        noResults.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                    dismissDialogOnTop(progress);
                    noResults.setVisibility(View.INVISIBLE);
                }
            });
        }
        // Returning false lets the SearchView carry out its default submit handling after the
        // request is started.
        return  false;
    }

    private void showShortCriteriaError() {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_ERROR, null,
                getString(R.string.search_contac_criteria_error), getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    private void showShortCriteriaCharsError() {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_ERROR, null,
                getString(R.string.search_contac_criteria_chars_error), getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    /**
     * Clearing the text empties the result list. Non-empty text changes do nothing until the query
     * is submitted.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText.isEmpty()) {
            contactsSearchAdapter.addContacts(new ArrayList<>());
        }
        return false;
    }

    @Override
    public void onContactItemClick(@NonNull Contact contact) {
        if (basicChatClient != null && basicChatClient.getChatClient() != null) {
            verifyUserSendMessageToAnotherUser(contact);
        }
    }

    private void verifyUserSendMessageToAnotherUser(@NonNull Contact contact) {
        // Cleared at the start of every check, so a fresh tap may refresh the token again even if
        // an earlier tap already used its retry.
        retriedAfterRefresh = false;
        progress = MyProgressDialogFragment.newInstance("");
        showDialogOnTop(progress);
        String memberId = getUserMemberId();
        if (memberId == null || memberId.isEmpty()) {
            dismissDialogOnTop(progress);
            errorDialog("Invalid UserId");
            return;
        }

        // 111 is also the type given to updateTokenExpired on a 401, which tells the refresh to
        // repeat this check.
        basicChatClient.canUserSendMessageToAnotherUser(getToken(), contact.getId(), memberId, 111, new BasicChatClient.OnResponseListener<GetAbleSendMessage>() {
            @Override
            public void onResponseSuccess(int typeService, GetAbleSendMessage response) {
                dismissDialogOnTop(progress);
                // Tapping one's own entry only closes the progress dialog, and no chat is opened.
                if (!contact.getId().equals(memberId)) {
                    ChatClient chatClient = basicChatClient.getChatClient();

                    if (chatClient != null) {
                        // The backend's result says whether the user may send messages. It is
                        // passed through unchanged to the chat room.
                        validateChannel(memberId, contact, chatClient, response.getResult());
                    }
                }
            }

            @Override
            public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                dismissDialogOnTop(progress);
                // Only a 401 triggers a token refresh. Any other failure shows the generic request
                // error.
                if (errorCode == 401) {
                    updateTokenExpired(111, contact);
                } else {
                    errorDialog(getString(R.string.stencil__error_level_request));
                }
            }
        });
    }

    /**
     * Opens the chat for the pair identified by getUniqueName. It uses the cached channel when
     * Realm has one, and otherwise lets TwilioManager find or prepare a channel under that name.
     */
    private void validateChannel(@NonNull String member, @NonNull Contact contact, @NonNull ChatClient chatClient, boolean canSendMessage) {
        String uniqueName = getUniqueName(member, contact.getId());
        Realm realm = Realm.getDefaultInstance();
        ChannelRealm storedChannel = realm.where(ChannelRealm.class).equalTo("uniqueName", uniqueName).findFirst();
        // copyFromRealm detaches the record, so its sid stays readable inside the async callbacks
        // after the Realm instance is closed on the next line.
        ChannelRealm channelRealm = storedChannel != null ? realm.copyFromRealm(storedChannel) : null;
        realm.close();
        if (channelRealm != null) {
            Channels channelsObject = chatClient.getChannels();
            channelsObject.getChannel(channelRealm.getSid(), new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel foundChannel) {
                    // With exactly one member in the channel, TwilioManager validates the
                    // contact's user against the existing channel before the room opens. With any
                    // other count the room opens at once.
                    if (foundChannel.getMembers().getMembersList().size() == 1) {
                        TwilioManager.getInstance(chatClient)
                                .setContactMemberId(contact.getId())
                                .setChannelMapper(member)
                                .setUserRequest(getUserRequest(contact))
                                .validateUserExistTwilioWithChannelCreated(channelRealm.getSid(), new DefaultObserver<String>() {
                                    @Override
                                    public void onNext(String channelSid) {
                                        super.onNext(channelSid);
                                        // Opens with the cached sid, not the value emitted by the
                                        // observer.
                                        goToChatRoom(channelRealm.getSid(), member, canSendMessage);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                        Log.d("chatService", e.getLocalizedMessage());
                                        if (progress != null) {
                                            dismissDialogOnTop(progress);
                                        }
                                        errorDialog(getString(R.string.stencil__error_level_request));
                                    }
                                });
                    } else {
                        goToChatRoom(channelRealm.getSid(), member, canSendMessage);
                    }
                }
            });
        } else {
            // This scenario is when a channel is not created yet
            TwilioManager.getInstance(chatClient)
                    .setContactMemberId(contact.getId())
                    .setChannelMapper(member)
                    .setUserRequest(getUserRequest(contact))
                    .validateChannelsExistsToCreate(uniqueName, new DefaultObserver<String>() {
                        @Override
                        public void onNext(String channelSid) {
                            // No cached sid exists on this path, so the room opens with the sid
                            // emitted by TwilioManager.
                            goToChatRoom(channelSid, member, canSendMessage);
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            Log.d("chatService", e.getLocalizedMessage());
                            if (progress != null) {
                                dismissDialogOnTop(progress);
                            }
                            errorDialog(getString(R.string.stencil__error_level_request));
                        }
                    });
        }
    }

    /**
     * Tablets replace the current fragment with CloudChatFragment, given only the sid under
     * "channel_sid". Phones add a ChatRoomFragment that also receives the member id and the send
     * permission.
     */
    private void goToChatRoom(@NonNull String channelSid, @NonNull String member, boolean canSendMessage) {
        if (progress != null) {
            dismissDialogOnTop(progress);
        }
        if (isTablet()) {
            CloudChatFragment cloudChatFragment = CloudChatFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("channel_sid", channelSid);
            cloudChatFragment.setArguments(bundle);
            replaceFragmentWithAnimation(cloudChatFragment);
        } else {
            addFragmentWithAnimation(ChatRoomFragment.newInstance(member, channelSid, canSendMessage));
        }
    }

    /**
     * Builds one channel name for a pair that is the same whichever of the two opens it, by
     * putting the numerically smaller id first. For example, "I200" and "I35" give "I35|I200".
     */
    private String getUniqueName(@NonNull String currentMember, @NonNull String peopleId) {
        String uniqueName;
        // Every "I" is removed before parsing. Any other non-digit left over makes Integer.valueOf
        // throw a NumberFormatException.
        int member1 = Integer.valueOf(currentMember.replace("I", ""));
        int member2 = Integer.valueOf(peopleId.replace("I", ""));

        // The ids are compared as numbers, not strings: as strings, "I200" would sort before
        // "I35". Equal ids take the else branch and give "x|x".
        if (member1 < member2) {
            uniqueName = String.format(Locale.getDefault(), "%s|%s", currentMember, peopleId);
        } else {
            uniqueName = String.format(Locale.getDefault(), "%s|%s", peopleId, currentMember);
        }
        return  uniqueName;
    }

    /**
     * Packs the contact's first name, last name and payout level name into a JSON string and sends
     * it with the contact id as the chat user request.
     */
    private UserRequest getUserRequest(@NonNull Contact contact) {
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

    /**
     * After a token refresh, type selects which request to repeat. Only 111 is handled, so other
     * types refresh the token without retrying. A check that fails again after its retry shows
     * the generic request error instead of refreshing once more.
     */
    private void updateTokenExpired(int type, @Nullable Contact contact) {
        if (retriedAfterRefresh) {
            errorDialog(getString(R.string.stencil__error_level_request));
            return;
        }
        AuthUser.updateToken(mobileLibraryManager, authenticatorService, basicChatClient, new BasicChatClient.OnResponseListener<AuthTokenResponse>() {
            @Override
            public void onResponseSuccess(int typeService, AuthTokenResponse response) {
                // Type 111 repeats verifyUserSendMessageToAnotherUser for the same contact.
                switch (type) {
                    case 111:
                        verifyUserSendMessageToAnotherUser(contact);
                        break;
                }
                // Set after the retry call, because verifyUserSendMessageToAnotherUser clears the
                // flag on entry. If it were set before the call, the retry would clear it and a
                // second 401 would refresh again.
                retriedAfterRefresh = true;
            }

            @Override
            public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                // A failed refresh logs the message and shows the generic error, with no retry.
                Log.d("ChatService", errorMessage);
                errorDialog((getString(R.string.stencil__error_level_request)));
            }
        });
    }

    /**
     * Called for every request instead of being kept in a field, so a retry after updateToken uses
     * whatever AuthUser returns at that time.
     */
    private String getToken() {
        return  AuthUser.getAuthToken(mobileLibraryManager, authenticatorService, basicChatClient);
    }

    /**
     * Callers treat a null or empty result as an invalid user and stop before any request.
     */
    private String getUserMemberId() {
        return Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
    }
}
