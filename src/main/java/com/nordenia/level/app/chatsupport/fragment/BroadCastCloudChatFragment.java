/*
 * Lists the member's broadcasts, opens a chosen one as a broadcast chat room and creates zip-code
 * broadcasts from a dialog. onViewCreated must run first, since it sets the client, adapter and
 * mapper that onResume and every request use. onResume loads the list, a broadcast row click loads
 * its contacts, and a submitted zip code sends a create request, each reading token and member id
 * afresh. A 401 from any request goes to updateTokenExpired, which refreshes the token and
 * reissues the request named by its code, 106, 105 or 107. retriedAfterRefresh and tempBroadcast
 * carry state from a request into its retry.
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

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.level.R;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.chatsupport.OnItemCloudChatListener;
import com.nordenia.level.app.chatsupport.adapter.BroadcastListAdapter;
import com.nordenia.level.app.chatsupport.adapter.viewholder.Base.BaseViewHolder;
import com.nordenia.level.app.chatsupport.entity.Broadcast;
import com.nordenia.level.app.chatsupport.mapper.BroadcastMapper;
import com.nordenia.level.app.chatsupport.utils.AuthUser;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.models.services.AuthTokenResponse;
import com.twilio.twiliochat.models.services.BroadcastContactListData;
import com.twilio.twiliochat.models.services.BroadcastListItem;
import com.twilio.twiliochat.models.services.GetZipCodeBroadCastResponse;
import com.twilio.twiliochat.models.services.ZipCodeBroadcastModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * {@link Fragment} to list broadcast from the cloud.
 */
public class BroadCastCloudChatFragment extends BaseFragment
        implements BaseViewHolder.OnBroadcastItemClickListener, CreateZipCodesDialogFragment.OnCreateZipCodeListener {

    /**
     * Both injected services feed getToken, getMemberId and the token refresh in
     * updateTokenExpired.
     */
    @Inject
    protected AuthenticatorService authenticatorService;
    @Inject
    protected MobileLibraryManager mobileLibraryManager;

    private BroadcastMapper broadcastMapper;
    private BroadcastListAdapter broadcastListAdapter;
    private BasicChatClient basicChatClient;
    /**
     * Only the latest progress dialog is held; each request replaces it before its callback
     * dismisses it, and onPause dismisses whichever is current.
     */
    private DialogFragment progress;

    /**
     * Set when the request in flight is the retry after a token refresh, so a second 401 is not
     * refreshed again. Each request clears it when it starts.
     */
    private boolean retriedAfterRefresh;
    /**
     * The broadcast whose contacts were last requested; openChatBroadcastWithData hands it to the
     * chat room and a 105 retry reloads its id.
     */
    private Broadcast tempBroadcast;

    /**
     * Used only on tablets; when it is null the chat room is pushed as a fragment instead.
     */
    private OnItemCloudChatListener onItemCloudChatListener;

    @NonNull
    public static BroadCastCloudChatFragment newInstance() {
        // Takes no arguments; the tablet listener, if any, is set afterwards through
        // setOnItemCloudChatListener.
        return new BroadCastCloudChatFragment();
    }

    public void setOnItemCloudChatListener(OnItemCloudChatListener onItemCloudChatListener) {
        this.onItemCloudChatListener = onItemCloudChatListener;
    }

    //region Life-cycle methods

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__base_cloud_chat_broadcast_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();

        RecyclerView recyclerViewBroadCast = (RecyclerView) view.findViewById(R.id.recycler_base_cloud_chat_broadcast);
        // May be null, in which case onResume loads nothing and no request is ever started.
        basicChatClient = LevelApplication.get().getBasicClient();

        // The adapter starts empty and is filled by getBroadCastListData once the list request
        // succeeds.
        broadcastListAdapter = new BroadcastListAdapter(new ArrayList<Broadcast>());
        broadcastListAdapter.setOnBroadcastItemClickListener(this);
        recyclerViewBroadCast.setAdapter(broadcastListAdapter);
        if (context != null) {
            // Without a context the divider is skipped; the list still works.
            recyclerViewBroadCast.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        }
        broadcastMapper = new BroadcastMapper();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no network an error dialog is shown and nothing is sent; otherwise each resume
        // requests the list again.
        if (!DeviceConnection.networkReachable()) {

            errorDialog(getString(R.string.LFDK_ERROR__NO_INTERNET_CONNECTION));

        } else if (basicChatClient != null) {

            getBroadCastListDataWithToken();

        }
    }

    private void getBroadCastListDataWithToken() {
        // Cleared so a 401 on this request leads to a refresh; a retry started by
        // updateTokenExpired also passes here and relies on the flag being set again after the
        // call.
        retriedAfterRefresh = false;

        final String authToken = getToken();

        // An empty token sends nothing and shows neither progress nor error.
        if (!authToken.isEmpty()) {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);

            final String memberId = getMemberId();
            if (memberId == null || memberId.isEmpty()) {
                errorDialog("Invalid UserId");
            }

            // 106 is the code updateTokenExpired uses to find this request again for a retry.
            basicChatClient.getBroadcastListData(authToken, memberId, 106, new BasicChatClient.OnResponseListener<List<BroadcastListItem>>() {
                @Override
                public void onResponseSuccess(int typeService, List<BroadcastListItem> response) {
                    progress.dismiss();
                    getBroadCastListData(response);
                }

                @Override
                public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                    progress.dismiss();

                    Log.e("ChatService", errorMessage);

                    // 401 means the token expired: refresh it, then resend this same request.
                    // getContext() is null once the user has left the screen, so no error is shown.
                    if (errorCode == 401) {
                        updateTokenExpired(106);
                    } else if (getContext() != null) {
                        errorDialog(getString(R.string.stencil__error_level_request));
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses the current dialog so it does not stay over the paused screen; a request still
        // in flight calls dismiss on it again when it answers.
        if (progress != null) {
            progress.dismiss();
        }
    }
    //endregion

    //region BaseFragment
    @Override
    @NonNull
    public String getTitleFragment() {
        return "Broadcast";
    }
    //endregion

    private void getBroadCastListData(@NonNull List<BroadcastListItem> response) {
        // Flattens the response into rows: for each item, its own mapped row, then a zip-code
        // creation row if its type contains ZIP_CODE, then the mapped rows of its lists. For
        // example, items A (type without the marker) and B (type containing it) give A, A's lists,
        // B, the zip-code row, B's lists.
        List<Broadcast> broadcastList = new ArrayList<>();
        boolean isEmptyCustomZip = true;

        for (BroadcastListItem broadcastListItem : response) {
            broadcastList.add(broadcastMapper.map(broadcastListItem));

            if (broadcastListItem.getType().contains(Broadcast.ZIP_CODE)) {
                Broadcast broadcast = new Broadcast();
                broadcast.setType(Broadcast.BROADCAST_ZIP_CODE_ITEM);

                broadcastList.add(broadcast);
                isEmptyCustomZip = false;
            }

            broadcastList.addAll(broadcastMapper.map(broadcastListItem.getLists()));
        }
        // No item carried the marker, so a row mapped from a synthetic ZIP_CODE item with no
        // lists, followed by the zip-code row, is added at the end; the create row is thus present
        // even for an empty response.
        if (isEmptyCustomZip) {
            BroadcastListItem broadcastListItem = new BroadcastListItem(Broadcast.ZIP_CODE, new ArrayList<>());
            broadcastList.add(broadcastMapper.map(broadcastListItem));

            Broadcast broadcast = new Broadcast();
            broadcast.setType(Broadcast.BROADCAST_ZIP_CODE_ITEM);

            broadcastList.add(broadcast);
        }
        broadcastListAdapter.addAllItems(broadcastList);
    }

    //region OnBroadcastItemClickListener

    @Override
    public void onBroadcastItemClick(@NonNull Broadcast broadcast) {
        // Only item and zip-code rows react; header rows and any other type are ignored.
        switch (broadcast.getType()) {
            case Broadcast.BROADCAST_ITEM:
                getBroadcastList(broadcast);
                break;

            case Broadcast.BROADCAST_ZIP_CODE_ITEM:
                showDialogZipCode();
                break;
        }
    }
    //endregion

    private void getBroadcastList(@NonNull Broadcast broadcast) {
        // Stored before the request so the success callback and a token retry can find this
        // broadcast.
        tempBroadcast = broadcast;
        getBroadcastContactsListById(broadcast.getBroadcastId());
    }

    private void openChatBroadcastWithData(@NonNull BroadcastContactListData response) {
        Fragment fragment = ChatRoomBroadcastFragment.newInstance(tempBroadcast, response);
        // On a tablet with a listener the chat room goes to the listener; on a phone, or a tablet
        // with no listener, it is pushed with an animation.
        if (isTablet() && onItemCloudChatListener != null) {
            onItemCloudChatListener.onItemCloudChat(fragment);
        } else {
            addFragmentWithAnimation(fragment);
        }
    }

    //region dialog with zip codes
    private void showDialogZipCode() {
        CreateZipCodesDialogFragment createZipCodesDialogFragment = new CreateZipCodesDialogFragment();
        // Entered zip codes come back to this fragment through onNewZipCode.
        createZipCodesDialogFragment.setOnCreateZipCodeListener(this);
        showDialogOnTop(createZipCodesDialogFragment);
    }

    @Override
    public void onNewZipCode(@NotNull final ZipCodeBroadcastModel zipCodeBroadcastModel) {
        // Cleared like every request entry point; a 107 retry reenters here with the same model,
        // so the duplicate-name check runs again before resending.
        retriedAfterRefresh = false;
        if (basicChatClient != null) {
            // A name already on any list row is rejected with an error and no request.
            if (existZipBroadCast(zipCodeBroadcastModel.getName())) {
                errorDialog(getString(R.string.level_cloud_broadcast_exist));
            } else {
                progress = MyProgressDialogFragment.newInstance("");
                showDialogOnTop(progress);
                // The current member id is written into the model before sending, so a retried
                // model already carries it and it is simply overwritten.
                zipCodeBroadcastModel.setUserId(getMemberId());
                basicChatClient.createBroadcastWithZipCode(getToken(), zipCodeBroadcastModel, 107, new BasicChatClient.OnResponseListener<GetZipCodeBroadCastResponse>() {
                    @Override
                    public void onResponseSuccess(int typeService, GetZipCodeBroadCastResponse response) {
                        progress.dismiss();

                        ZipCodeBroadcastModel result = response.getResult();
                        Broadcast broadcast = new Broadcast();
                        // Only id, name and type come from the result; peopleQty stays 0.
                        broadcast.setBroadcastId(result.getId());
                        broadcast.setName(result.getName());
                        broadcast.setType(Broadcast.BROADCAST_ITEM);
                        // The new broadcast is appended and opened immediately, unless the user
                        // has left the screen.
                        broadcastListAdapter.addItem(broadcast);

                        if (getContext() != null) {
                            getBroadcastList(broadcast);
                        }
                    }

                    @Override
                    public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                        progress.dismiss();

                        Log.e("ChatService", errorMessage);

                        if (errorCode == 401) {
                            updateTokenExpired(107, zipCodeBroadcastModel);
                        } else if (getContext() != null) {
                            errorDialog(getString(R.string.stencil__error_level_request));
                        }
                    }
                });
            }
        }
    }

    private boolean existZipBroadCast(@NonNull String nameBroadcast) {
        // Linear scan over every adapter row, headers included; nameless rows such as zip-code
        // creation rows are skipped, and names must match exactly, case included.
        boolean existBroadName = false;

        List<Broadcast> zipBroadcast = broadcastListAdapter.getItems();

        for (Broadcast broadcast : zipBroadcast) {
            if (broadcast.getName() != null) {
                if (broadcast.getName().equals(nameBroadcast)) {
                    existBroadName = true;
                    break;
                }
            }
        }
        return existBroadName;
    }

    private void getBroadcastContactsListById(@NonNull String broadcastId) {
        retriedAfterRefresh = false;
        final String token = getToken();
        // Nothing is sent when there is no client or the token is empty.
        if (basicChatClient != null && !token.isEmpty()) {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);

            final String memberId = getMemberId();
            if (memberId == null || memberId.isEmpty()) {
                errorDialog("Invalid UserId");
            }

            // 105 lets updateTokenExpired find this request again; on a retry the broadcast id
            // comes from tempBroadcast.
            basicChatClient.getBroadcastContactsListById(token, memberId, broadcastId, 105, new BasicChatClient.OnResponseListener<BroadcastContactListData>() {

                @Override
                public void onResponseSuccess(int typeService, BroadcastContactListData response) {
                    progress.dismiss();
                    // A broadcast with no contacts, or a screen the user has left, opens no chat
                    // and shows no message.
                    if (getContext() != null && response.getResult().getContacts().size() > 0) {
                        openChatBroadcastWithData(response);
                    }
                }

                @Override
                public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                    progress.dismiss();

                    Log.e("ChatService", errorMessage);
                    if (errorCode == 401) {
                        updateTokenExpired(105);
                    } else if (getContext() != null) {
                        errorDialog(getString(R.string.stencil__error_level_request));
                    }
                }
            });
        }
    }

    //endregion

    private void updateTokenExpired(final int type) {
        // Serves the list and contacts requests, which need no extra data; with a null model a 107
        // could not be retried through this overload.
        updateTokenExpired(type, null);
    }

    /**
     * Refreshes the auth token and retries the request identified by {@code type}. A call that
     * fails again after its retry shows the generic request error instead of refreshing once more.
     * Once the user has left the screen nothing is refreshed, retried or shown.
     */
    private void updateTokenExpired(final int type, @Nullable final com.twilio.twiliochat.models.services.ZipCodeBroadcastModel zipCodeBroadcastModel) {
        if (getContext() == null) {
            return;
        }
        if (retriedAfterRefresh) {
            errorDialog(getString(R.string.stencil__error_level_request));
            return;
        }
        // Each retry reads the token again through getToken instead of taking it from this
        // response.
        AuthUser.updateToken(mobileLibraryManager, authenticatorService, basicChatClient, new BasicChatClient.OnResponseListener<AuthTokenResponse>() {
            @Override
            public void onResponseSuccess(int typeService, AuthTokenResponse response) {
                if (getContext() == null) {
                    return;
                }
                // Dispatches on the code the failed request passed; an unknown code, or 107
                // without a model, retries nothing but still sets the flag.
                switch (type) {
                    case 106:
                        getBroadCastListDataWithToken();
                        break;
                    case 105:
                        // tempBroadcast is set whenever a 105 request exists, because
                        // getBroadcastList stores it before the first such request.
                        getBroadcastContactsListById(tempBroadcast.getBroadcastId());
                        break;
                    case 107:
                        if (zipCodeBroadcastModel != null) {
                            onNewZipCode(zipCodeBroadcastModel);
                        }
                        break;
                }
                // Set after the retry is issued because each request method clears the flag on
                // entry; the retry's 401 sees true only if its response arrives after this line.
                retriedAfterRefresh = true;
            }

            @Override
            public void onResponseFailure(int errorCode, @NotNull String errorMessage) {
                // A failed refresh is logged at debug level and shown as the generic error; the
                // original request is not retried.
                Log.d("ChatService", errorMessage);
                if (getContext() != null) {
                    errorDialog(getString(R.string.stencil__error_level_request));
                }
            }
        });
    }

    private String getMemberId() {
        return Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
    }

    private String getToken() {
        // Read on each call instead of stored, so a retry asks AuthUser again after the refresh.
        return AuthUser.getAuthToken(mobileLibraryManager, authenticatorService, basicChatClient);
    }
}
