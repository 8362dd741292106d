/*
 * Runs a support form in three server steps through MessengerTask, with every reply arriving in
 * onResponse keyed by its message type. First it checks whether support is available: if closed,
 * it shows the server's message and pops the back stack on OK; if open, it requests ticket types
 * for the current member and fills the subject popup. Submit sends the user id, body and subject
 * as "UpsertTicket"; on success it shows a confirmation dialog and logs the new ticket id. userId
 * is filled in only when ticket types are requested, so submission relies on the availability
 * check having reported open.
 */
package com.nordenia.shopfactor.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.manager.TTAManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.shopfactor.data.GetAvailableSupportResponse;
import com.nordenia.shopfactor.data.SupportAvailableData;
import com.nordenia.shopfactor.data.Ticket;
import com.nordenia.shopfactor.data.TicketResponse;
import com.nordenia.shopfactor.data.TicketTypesResponse;
import com.nordenia.shopfactor.data.base.BaseTicketResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactSupportFragment extends BaseFragment implements TaskListener, View.OnClickListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Dialog ids read back in onPositiveClick; both close this fragment.
     */
    private static final int NOT_SERVICE_AVAILABLE = 101;
    private static final int SEND_REPLY = 102;

    @Inject
    protected MobileLibraryManager mobileLibraryManager;
    private String userId;
    private PopupEditAdapter ticketTypesAdapter;
    private PopupEditText reportBody;


    public static ContactSupportFragment newInstance(@Nullable Bundle extras) {

        ContactSupportFragment contactSupportFragment = new ContactSupportFragment();
        contactSupportFragment.setArguments(extras);
        return contactSupportFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window resizes when the soft keyboard shows, so the form stays reachable while
        // typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_contact_support, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupActionBar();
        ticketTypesAdapter = (PopupEditAdapter) view.findViewById(R.id.stencil__ticket_types_adapter);
        reportBody = (PopupEditText) view.findViewById(R.id.stencil__report_body);
        view.findViewById(R.id.stencil_send_report_submit).setOnClickListener(this);
        view.findViewById(R.id.stencil__support_faq).setOnClickListener(this);
        // Starts the chain with an empty JSON payload; the reply goes to validateAvailableSupport.
        MessengerTask.execute(getActivity(), this, "{}", "getAvailableSupportMethod");
    }

    private void setupActionBar() {
        String title = getString(R.string.stencil__my_account_contact_support_text);
        // The back action pops this fragment off the back stack.
        ActionBarCustomizationUtil.makeActionBar(title, "", 0, null, getString(R.string.stencil__back), 0, v -> getFragmentManager().popBackStack(), getActivity());
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messageType, String msg) {
        // Parsed for every message type, though only the "UpsertTicket" branch reads isSuccessful.
        BaseTicketResponse baseTicketResponse = gson.fromJson(msg, BaseTicketResponse.class);
        switch (messageType) {
            case "getAvailableTicketsMethod":

                getTicketTypes(gson.fromJson(msg, TicketTypesResponse.class).getTicketTypes());
                break;

            case "UpsertTicket":
                // An unsuccessful upsert shows nothing and leaves the form filled in.
                if (baseTicketResponse.isSuccessful()) {
                    final String message = getString(R.string.stencil__my_account_success_inquiry_message);
                    final DialogFragment dialog = MyAlertDialogFragment.newInstance(this, SEND_REPLY, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL,
                        getString(R.string.stencil__poll_sent), message, getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                    // The reply is parsed again as TicketResponse to get the ticket id for
                    // logging.
                    sendLogData(gson.fromJson(msg, TicketResponse.class).getTicket());
                }
                break;

            case "getAvailableSupportMethod":
                validateAvailableSupport(gson.fromJson(msg, GetAvailableSupportResponse.class).getData());
                break;
        }
    }

    private void sendLogData(@NonNull Ticket ticket) {
        // Logs the create action with the current member id and the ticket id as a string.
        TTAManager.get(ttaHelper).sendLogFeatureWithAction(TTAManager.TTA_ACTION_PARAMETERS_CREATE,
                Utils.getCurrentMemberId(getContext(), mobileLibraryManager), String.valueOf(ticket.getId()));
    }

    @Override
    public void onError(String messageType, Exception e) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.stencil__support_faq) {
            // Hides the keyboard before the FAQ fragment is pushed over this one.
            Utils.hideKeyboard(view);
            addFragmentWithAnimation(FAQSupportFragment.newInstance(null));
        } else if (view.getId() == R.id.stencil_send_report_submit) {
            validateAndSendReport();

        }
    }

    /**
     * Each type string serves as the item's id, title and tag.
     */
    private void getTicketTypes(@NonNull List<String> listTypes) {
        int idx = 0;
        PopUpMenuItem[] items = new PopUpMenuItem[listTypes.size()];

        for (String listItem : listTypes) {
            PopUpMenuItem item = new PopUpMenuItem();
            item.setId(listItem);
            item.setTitle(listItem);
            item.setTag(listItem);
            items[idx++] = item;
        }

        ticketTypesAdapter.setPopUpMenu(items);
        // Preselects the last entry: three types give index 2, and an empty list passes -1.
        ticketTypesAdapter.setItemPopUpMenu(listTypes.size() - 1);
    }

    /**
     * Sends the support ticket (user id, body and subject) to the server.
     */
    private void validateAndSendReport() {
        // Sends only when check(true) returns true.
        if (check(true)) {
            JSONObject sendReport = new JSONObject();
            try {
                sendReport.put("UserId", userId);
                sendReport.put("TicketBody", reportBody.getString());
                sendReport.put("Subject", ticketTypesAdapter.getString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MessengerTask.execute(getActivity(), this, sendReport, "UpsertTicket");
        }

    }

    @NonNull
    private JSONObject getTicketsRequest() {
        JSONObject getTicketsRequest = new JSONObject();
        // Side effect: sets the userId field that validateAndSendReport sends later.
        userId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        try {
            getTicketsRequest.put("MemberId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getTicketsRequest;
    }

    private void validateAvailableSupport(@NonNull SupportAvailableData supportAvailableData) {
        // Closed support stops the chain here, and no ticket types are loaded.
        if (supportAvailableData.isClosed()) {
            final DialogFragment dialog = MyAlertDialogFragment.newInstance(this, NOT_SERVICE_AVAILABLE, MyAlertDialogFragment.ARG_DIALOG_INFO,
                    getString(R.string.stencil__poll_alert), supportAvailableData.getMessage(), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else {
            MessengerTask.execute(getActivity(), this, getTicketsRequest(), "getAvailableTicketsMethod");
        }

    }

    @Override
    public void onPositiveClick(int id) {
        // Other dialog ids are ignored.
        switch (id) {
            case NOT_SERVICE_AVAILABLE:
            case SEND_REPLY:
                getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }
}
