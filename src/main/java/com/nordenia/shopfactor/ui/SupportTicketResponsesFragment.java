/*
 * Shows a single support ticket as a chat thread, lets the member post replies, and switches the
 * ticket between open and resolved. onViewCreated takes the ticket from the arguments and sends
 * "getAvailableSupportMethod"; a successful reply both requests "GetTicket" to load the thread
 * and, depending on whether support is closed, either builds the action bar with the status button
 * and reply box or shows the closing message and hides the box. Replies go out as "UpsertTicket",
 * and status changes go out as "UpdateTicketStatus" after a confirmation dialog. onResponse drops
 * unsuccessful replies and dispatches the rest by tag. The ticket field holds the latest copy from
 * the server and drives the labels, request bodies and the status to send.
 */
package com.nordenia.shopfactor.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.manager.TTAManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.shopfactor.data.GetAvailableSupportResponse;
import com.nordenia.shopfactor.data.SupportAvailableData;
import com.nordenia.shopfactor.data.Ticket;
import com.nordenia.shopfactor.data.TicketChat;
import com.nordenia.shopfactor.data.TicketResponse;
import com.nordenia.shopfactor.data.base.BaseTicketResponse;
import com.nordenia.shopfactor.ui.adapter.ResponsesAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportTicketResponsesFragment extends BaseFragment
        implements TaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * The caller stores the Ticket parcelable under this key; SupportHistoryFragment.onItemClick
     * uses it.
     */
    public static final String EXTRA_TICKET_ITEM = "extra_ticket_item";

    /**
     * Dialog type codes given to MyAlertDialogFragment and passed back to onPositiveClick; only
     * SEND_REPLY_TICKET has a positive action there.
     */
    private static final int NOT_SERVICE_AVAILABLE = 101;
    private static final int SEND_REPLY_TICKET     = 102;

    /**
     * Backing list shared with responsesAdapter: rows are appended here and the adapter is then
     * notified, so the list object must not be replaced once the adapter holds it.
     */
    private List<TicketChat> ticketChatList;
    private ResponsesAdapter responsesAdapter;
    private Ticket ticket;
    /**
     * True only around the setupActionBar call for an UpdateTicketStatus reply, so the status log
     * is sent for confirmed changes and not when the bar is first built.
     */
    private boolean logStatusChange;

    @Inject
    protected MobileLibraryManager mobileLibraryManager;

    /*View variables*/
    private LinearLayout containerSendReport;
    private PopupEditText inputSendReply;

    @NonNull
    public static SupportTicketResponsesFragment newInstance(@NonNull Bundle args) {
        final SupportTicketResponsesFragment supportTicketResponsesfragment = new SupportTicketResponsesFragment();
        supportTicketResponsesfragment.setArguments(args);
        return supportTicketResponsesfragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_support_ticket_responses, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments is dereferenced directly; newInstance always sets a bundle.
        final Ticket ticketResponse = getArguments().getParcelable(EXTRA_TICKET_ITEM);
        RecyclerView recyclerChatResponses = view.findViewById(R.id.recycler_support_ticket_responses);

        containerSendReport = view.findViewById(R.id.container_send_report);
        inputSendReply = view.findViewById(R.id.chat_input_reply);

        // The list is created before the adapter that wraps it.
        ticketChatList = new ArrayList<>();

        responsesAdapter = new ResponsesAdapter(ticketChatList);
        recyclerChatResponses.setAdapter(responsesAdapter);

        // With no ticket in the arguments, the ticket field stays null and the GetTicket body
        // carries an empty TicketID.
        if(ticketResponse != null) {
            this.ticket = ticketResponse;
            setupActionBarWithBackButton(ticketResponse.subject);
        }

        view.findViewById(R.id.chat_send_reply).setOnClickListener(v -> {
            // A reply is sent only when check(true) passes and the input has text; in every other
            // case the input's validate() runs instead.
            if(check(true) && !TextUtils.isEmpty(inputSendReply.getString())) {
                // Passes the ticket from the arguments, not the field, so the TicketID always
                // comes from the original argument.
                sendReply(inputSendReply.getString(), ticketResponse);
            } else {
                inputSendReply.validate();
            }
        });

        // Starts the chain: the thread is loaded only once this availability reply comes back
        // successfully.
        MessengerTask.execute(getActivity(), this, "{}", "getAvailableSupportMethod");

    }

    /*Sets the action bar and the reply box for the ticket's open state*/
    public void setupActionBar(@NonNull Ticket ticketResponse) {
        // Stores the given ticket first, so the labels here and any later dialog or status request
        // use the newest state.
        this.ticket = ticketResponse;

        // An open ticket gets a "Resolved" button and a visible reply box; a closed one gets
        // "Reopen" and the box is hidden. The subtitle is "#" plus the id, so id 57 gives "#57".
        String nextButtonText = ticket.isOpen ? "Resolved" : "Reopen";
        String subTittle = String.format(Locale.getDefault(), "#%d", ticket.getId());
        containerSendReport.setVisibility(ticket.isOpen ? View.VISIBLE : View.GONE);
        // The bar button opens a confirmation dialog instead of changing the status directly.
        ActionBarCustomizationUtil.makeActionBar(ticket.subject, nextButtonText, 0, view -> {
            validateSendReopenTicket();
        }, getString(R.string.stencil__back), 0,
                v -> getFragmentManager().popBackStack(),
                getActivity(), subTittle);

        // This logs REOPEN when the ticket is open and CLOSE otherwise. It runs only after a
        // status change, not after the availability check.
        if(ticket != null && logStatusChange) {
            TTAManager
                    .get(ttaHelper)
                    .sendLogFeatureWithAction((ticket.isOpen ? TTAManager.TTA_ACTION_PARAMETERS_REOPEN
                            : TTAManager.TTA_ACTION_PARAMETERS_CLOSE),
                            Utils.getCurrentMemberId(getContext(), mobileLibraryManager),
                            String.valueOf(ticket.getId()));
        }
    }

    private void validateSendReopenTicket() {
        // Message and positive label follow the current state: an open ticket shows the close
        // message with "Close", a closed one shows the reopen message with "Reopen".
        String alertMsg = ticket.isOpen ? getString(R.string.stencil__my_account_response_close_message) :
                getString(R.string.stencil__my_account_response_reopen_message);

        final String positiveButtonText = ticket.isOpen ? "Close" : "Reopen";
        // Tagged SEND_REPLY_TICKET so that onPositiveClick sends the status change.
        DialogFragment alert = MyAlertDialogFragment.newInstance(this, SEND_REPLY_TICKET, MyAlertDialogFragment.ARG_DIALOG_INFO,
                getString(R.string.stencil__poll_sent), alertMsg, positiveButtonText, getString(R.string.cancel), null);
        showDialogOnTop(alert);
    }

    private void sendReopenReport(long ticketId, @NonNull final String status) {
        // The body is {"UserId", "TicketID", "Status"}; the reply, tagged UpdateTicketStatus,
        // carries the ticket that rebuilds the action bar.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("UserId", Utils.getCurrentMemberId(getActivity(), mobileLibraryManager));
            jsonObject.put("TicketID", ticketId);
            jsonObject.put("Status", status);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        MessengerTask.execute(getActivity(), this, jsonObject, "UpdateTicketStatus");
    }

    private void sendReply(@NonNull String reply, @Nullable Ticket ticketResponse) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("UserId", Utils.getCurrentMemberId(getActivity(), mobileLibraryManager));
            // When there is no ticket, TicketID is sent as an empty string.
            jsonObject.put("TicketID", ticketResponse == null ? "" : ticketResponse.getId());
            jsonObject.put("TicketBody", reply);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Tagged UpsertTicket; onResponse then appends the newest history entry of the returned
        // ticket.
        MessengerTask.execute(getActivity(), this, jsonObject, "UpsertTicket");
    }

    @Override
    public void onDialogShow(DialogFragment alert) {
        showDialogOnTop(alert);
    }

    @Override
    public void onDialogDismis(DialogFragment alert) {
        dismissDialogOnTop(alert);
    }

    @Override
    public void onResponse(String tag, String result) {
        final BaseTicketResponse baseTicketResponse = gson.fromJson(result, BaseTicketResponse.class);
        // Unsuccessful replies are dropped for every tag, leaving the screen unchanged.
        if(baseTicketResponse.isSuccessful()) {
            switch (tag) {
                case "GetTicket":
                    setResponsesWithAdapter(gson.fromJson(result, TicketResponse.class).getTicket());
                    break;
                case "UpdateTicketStatus":
                    final Ticket ticket = gson.fromJson(result, TicketResponse.class).getTicket();
                    // Set and reset around setupActionBar so that only this path logs the status
                    // change.
                    logStatusChange = true;
                    setupActionBar(ticket);
                    logStatusChange = false;
                    break;
                case "UpsertTicket":
                    final Ticket sendTicketReply = gson.fromJson(result, TicketResponse.class).getTicket();
                    sendLogTicketUpdateAndAddTicketToChat(sendTicketReply);
                    break;
                case "getAvailableSupportMethod":
                    // GetTicket is sent before the availability data is read, so the thread loads
                    // whether or not support is closed.
                    MessengerTask.execute(getActivity(), this, getTicketsRequest(), "GetTicket");
                    final GetAvailableSupportResponse availableSupportResponse = gson.fromJson(result, GetAvailableSupportResponse.class);
                    validateAvailableSupport(availableSupportResponse.getData());
                    break;
            }
        }
    }

    @Override
    public void onError(String tag, Exception exception) {

    }

    private void setResponsesWithAdapter(@NonNull final Ticket ticketResponse) {
        // The ticket itself becomes a row with the flag true, followed by its history in order.
        // Rows are appended without clearing, so each GetTicket reply adds to what is already
        // shown.
        this.ticketChatList.add(new TicketChat(ticketResponse, true));
        if(ticketResponse.getHistory() != null) {
            this.ticketChatList.addAll(ticketResponse.getHistory());
        }

        responsesAdapter.notifyDataSetChanged();
    }

    @NonNull
    private JSONObject getTicketsRequest() {
        final JSONObject jsonObject = new JSONObject();

        try {
            // The body is {"TicketID": id}, or an empty string when no ticket is held.
            jsonObject.put("TicketID", ticket == null ? "" : ticket.getId());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return jsonObject;
    }

    /*This is called whenever we send a message */
    private void sendLogTicketUpdateAndAddTicketToChat(@NonNull Ticket ticketResponse) {
        // The input is cleared first, so it empties even if appending fails below.
        inputSendReply.setText("");
        try {
            // Only the last history entry is added, taken to be the reply just sent. An empty
            // history throws IndexOutOfBoundsException, which is caught so the update log below
            // still runs.
            ticketChatList.add(ticketResponse.getHistory().get(ticketResponse.getHistory().size() - 1));
            responsesAdapter.notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // Logged with the UPDATE action, the member id and the ticket id as text.
        TTAManager
                .get(ttaHelper)
                .sendLogFeatureWithAction(TTAManager.TTA_ACTION_PARAMETERS_UPDATE,
                        Utils.getCurrentMemberId(getContext(), mobileLibraryManager),
                        String.valueOf(ticketResponse.getId()));
    }

    private void validateAvailableSupport(@NonNull SupportAvailableData responseData) {

        // With support open, the full action bar with the status button is built from the current
        // ticket.
        if(!responseData.isClosed()) {

            setupActionBar(ticket);

        } else {
            // With support closed, a plain back-button bar with the subject is shown and there is
            // no status button.
            setupActionBarWithBackButton(ticket.subject);

            /*Support is closed: show its message and hide the reply box*/
            DialogFragment alert = MyAlertDialogFragment.newInstance(this, NOT_SERVICE_AVAILABLE,
                    MyAlertDialogFragment.ARG_DIALOG_INFO
                    , getString(R.string.stencil__poll_alert),
                    responseData.getMessage(),
                    getString(android.R.string.ok),
                    null, null);
            showDialogOnTop(alert);

            // The reply box is hidden so no reply can be typed while support is closed.
            containerSendReport.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPositiveClick(int type) {
        switch (type) {
            case SEND_REPLY_TICKET:
                // The status sent comes from the current state: an open ticket sends "Resolved", a
                // closed one sends "Open". The returned ticket then flips isOpen and the labels
                // through setupActionBar.
                sendReopenReport(ticket.getId(), ticket.isOpen ? "Resolved" : "Open");
                break;
        }
    }

    @Override
    public void onNegativeClick(int type) {

    }

    @Override
    public void onHelpClick(int type) {

    }
}
