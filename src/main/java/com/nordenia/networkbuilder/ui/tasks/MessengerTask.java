/*
 * Runs one JSON request of a named message type off the main thread and hands the reply string to
 * a TaskListener. onPreExecute asks the listener to show a progress dialog. call then tries the
 * communication gateway and, when it returns null or forceIEPCall is set, posts the request
 * through the messaging service. onSuccess, onException and onFinally pass the reply, the error
 * and the dialog to dismiss back to the listener. A null listener turns every callback off, which
 * is how syncExecute runs it.
 */
package com.nordenia.networkbuilder.ui.tasks;

import android.content.Context;

import com.google.inject.Inject;
import com.nordenia.comunication.ComunicationGatewayInterface;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import java.util.Date;

import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

/**
 * Sends a typed JSON request and returns the JSON reply. The back office gateway answers the
 * types it knows; every other type, or any type when forceIEPCall is set, goes out as a leap
 * library message.
 */
public class MessengerTask extends RoboAsyncTask<String> {

    @Inject
    private ComunicationGatewayInterface comunicationGateway;
    @Inject
    private MessagingModuleManager messagingModuleManager;

    private final TaskListener listener;
    private final String json;
    private final String messageType;
    /**
     * When true the gateway is skipped and the request always goes out as a message.
     */
    private final boolean forceIEPCall;
    private MyProgressDialogFragment progress;

    public MessengerTask(Context context, TaskListener listener, String json, String messageType) {
        this(context, listener, json, messageType, false);
    }

    public MessengerTask(Context context, TaskListener listener, JSONObject json, String messageType) {
        // The JSONObject is turned into a string once, at construction.
        this(context, listener, json.toString(), messageType, false);
    }

    public MessengerTask(Context context, TaskListener listener, String json, String messageType, boolean forceIEPCall) {
        super(context);
        this.listener = listener;
        this.json = json;
        this.messageType = messageType;
        this.forceIEPCall = forceIEPCall;
    }

    public static void execute(Context context, TaskListener listener, String json, String messageType) {
        new MessengerTask(context, listener, json, messageType).execute();
    }

    public static void execute(Context context, TaskListener listener, JSONObject json, String messageType) {
        execute(context, listener, json.toString(), messageType);
    }

    public static void execute(Context context, TaskListener listener, String json, String messageType, boolean forceIEPCall) {
        new MessengerTask(context, listener, json, messageType, forceIEPCall).execute();
    }

    /**
     * Sends on the calling thread and returns the reply; failures are LeapExceptions.
     */
    public static String syncExecute(Context context, String json, String messageType) throws LeapException {
        MessengerTask task = new MessengerTask(context, null, json, messageType);
        // call runs directly on the calling thread, so no dialog is shown and no listener callback
        // fires.
        return task.call();
    }

    @Override
    protected void onPreExecute() throws Exception {
        if (listener != null) {
            // The dialog is built only when there is a listener, which both shows it here and
            // later dismisses it.
            progress = MyProgressDialogFragment.newInstance("");
            listener.onDialogShow(progress);
        }
    }

    @Override
    public String call() throws LeapException {
        String reply = null;
        if (!forceIEPCall) {
            try {
                reply = comunicationGateway.comunicationGateway(messageType, json, getContext());
            } catch (Exception e) {
                // Listeners read every failure as a LeapException.
                throw new LeapException(0, "Gateway", e);
            }
        }
        // A null reply, either from the skipped gateway or from a gateway that does not handle the
        // type, falls through to the messaging service.
        if (reply == null) {
            reply = sendMessage();
        }
        return reply;
    }

    private String sendMessage() throws LeapException {
        // The message id is a guid built from the low 32 bits of the clock.
        long key = System.currentTimeMillis() % 4294967296L;
        SubscriberMessageVO message = new SubscriberMessageVO();
        message.setId(new GUID(key).toString());
        message.setMessageType(messageType);
        message.setTtl(0);
        message.setMessageEncoding("json");
        message.setContent(json);
        message.setPostedAt(new Date());
        MessagingServiceImpl messagingService = messagingModuleManager.getMessagingService();
        StagedMessageVO result = messagingService.sendMessage(message);
        // The reply is the text of the staged message that the service returns.
        return result.getMessage();
    }

    @Override
    protected void onSuccess(String response) throws Exception {
        if (listener != null) listener.onResponse(messageType, response);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        if (listener != null) listener.onError(messageType, e);
    }

    @Override
    protected void onFinally() throws RuntimeException {
        // progress is non-null only if onPreExecute ran with a listener, so only a dialog that was
        // shown gets dismissed.
        if (listener != null && progress != null) listener.onDialogDismis(progress);
    }
}
