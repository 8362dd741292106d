/*
 * Shows the member's support tickets and, when it was built with a ticket id, opens that ticket's
 * responses screen once the ticket appears in the list. On every resume it either requests
 * "GetTickets" at once or, when a ticket id is held, first requests "getAvailableSupportMethod",
 * whose reply then triggers "GetTickets". Replies arrive in onResponse keyed by the tag string
 * given to MessengerTask, so the tags in requests and in the switch must match. Choosing a ticket,
 * by tap or by id match, pushes a SupportTicketResponsesFragment that carries the Ticket as a
 * parcelable.
 */
package com.nordenia.shopfactor.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.shopfactor.data.GetAvailableSupportResponse;
import com.nordenia.shopfactor.data.SupportAvailableData;
import com.nordenia.shopfactor.data.Ticket;
import com.nordenia.shopfactor.data.TicketsResponse;
import com.nordenia.shopfactor.data.base.BaseTicketResponse;
import com.nordenia.shopfactor.ui.adapter.TicketsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportHistoryFragment extends BaseFragment
       implements TaskListener, TicketsAdapter.OnItemClickListener {

    @Inject
    protected MobileLibraryManager mobileLibraryManager;

    private RecyclerView recyclerSupportHistory;
    /**
     * Read from the arguments in onViewCreated; null or empty means plain list mode. It is set to
     * "" after the matching ticket is opened, so later resumes do not open it again.
     */
    private String ticketId;
    public static final  String EXTRA_TICKET_ID = "extra_ticket_id";

    /**
     * The arguments may be null; ticketId then stays null and the fragment only lists tickets.
     */
    @NonNull
    public static SupportHistoryFragment newInstance(@Nullable Bundle args) {
        final SupportHistoryFragment supportHistoryFragment = new SupportHistoryFragment();
        supportHistoryFragment.setArguments(args);
        return supportHistoryFragment;
    }

    /**
     * Stores the id under EXTRA_TICKET_ID, the key onViewCreated reads it back from.
     */
    public static SupportHistoryFragment newInstance(@NonNull String ticketId) {
        final Bundle args = new Bundle();
        args.putString(EXTRA_TICKET_ID, ticketId);
        return newInstance(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_contact_support_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupActionBarWithBackButton(getString(R.string.stencil__my_account_support_history_text));
        recyclerSupportHistory = view.findViewById(R.id.recycler_support_history);
        recyclerSupportHistory.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        final Bundle bundle = getArguments();
        if(bundle != null) {
            ticketId = bundle.getString(EXTRA_TICKET_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Traced: with ticketId "42" the availability request goes first and its reply starts
        // GetTickets; with null or "" the list is fetched directly. Because this runs on each
        // resume, coming back from the responses screen reloads the list.
        if(TextUtils.isEmpty(ticketId)) {
            MessengerTask.execute(getActivity(), this, getTicketsRequest(), "GetTickets");
        } else {
            // "{}" is an empty JSON body, as this request takes no parameters.
            MessengerTask.execute(getActivity(), this,"{}", "getAvailableSupportMethod");
        }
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

        // Each reply is parsed twice: once as BaseTicketResponse for the success flag, then as the
        // type that matches the tag.
        final BaseTicketResponse baseTicketResponse = gson.fromJson(result, BaseTicketResponse.class);
        switch (tag) {
            case "GetTickets":
                // On an unsuccessful reply nothing changes and the list keeps its previous
                // adapter.
                if(baseTicketResponse.isSuccessful()) {
                    setListAdapterTicket(gson.fromJson(result, TicketsResponse.class).getTickets());
                }
                break;
            case "getAvailableSupportMethod":
                final GetAvailableSupportResponse availableSupportResponse = gson.fromJson(result, GetAvailableSupportResponse.class);
                validateAvailableSupport(availableSupportResponse.getData());
                break;
        }
    }

    private void setListAdapterTicket(@NonNull final List<Ticket> tickets) {

        /*Opens the ticket given in the arguments, if it is in the list*/
        getActivity().runOnUiThread(() -> {
            // The match runs in a posted Runnable, so it reads ticketId as it is when the Runnable
            // runs, not when it was posted.
            if(TextUtils.isEmpty(ticketId)) {
                return;
            }
            for (Ticket ticket : tickets) {
                // The ticket id is turned into text before comparing, so a ticket with id 42
                // matches ticketId "42".
                if (ticketId.equals(String.valueOf(ticket.getId()))) {
                    // Both the argument and the field are cleared, so neither a later onResume nor
                    // a recreated fragment reading its arguments opens the same ticket again.
                    getArguments().putString(EXTRA_TICKET_ID, "");
                    ticketId = "";
                    // Goes through the tap handler so an auto-opened ticket uses the same
                    // navigation as a tap.
                    SupportHistoryFragment.this.onItemClick(ticket);
                    return;
                }
            }
        });

        // A new adapter replaces any earlier one on each successful GetTickets reply; taps come
        // back to this fragment's onItemClick.
        final TicketsAdapter adapter = new TicketsAdapter(tickets);
        adapter.setOnItemClickListener(this);
        recyclerSupportHistory.setAdapter(adapter);

    }

    @Override
    public void onError(String tag, Exception exception) {

    }

    private void validateAvailableSupport(@NonNull SupportAvailableData responseData) {

        // Follows the availability reply by requesting the ticket list with the same body onResume
        // uses.
        MessengerTask.execute(getActivity(), this, getTicketsRequest(), "GetTickets");
    }

    @NonNull
    private JSONObject getTicketsRequest() {
        final JSONObject jsonObject = new JSONObject();

        try {
            // The body is {"UserId": current member id}; if put throws, the trace is printed and
            // an object without UserId is returned and sent.
            jsonObject.put("UserId", Utils.getCurrentMemberId(getActivity(), mobileLibraryManager));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void onItemClick(@NonNull Ticket ticket) {
        final Bundle bundle = new Bundle();
        // Uses the key that SupportTicketResponsesFragment reads in its onViewCreated.
        bundle.putParcelable(SupportTicketResponsesFragment.EXTRA_TICKET_ITEM, ticket);
        addFragmentWithAnimation(SupportTicketResponsesFragment.newInstance(bundle));
    }
}
