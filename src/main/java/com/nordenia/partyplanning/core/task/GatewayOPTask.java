/*
 * Runs one card-gateway call as a background task. call builds the URL from the configured base,
 * posts the request as JSON and parses the reply body into a Response. onPreExecute gives a
 * progress dialog to the listener to show, and both onSuccess and onException hand the same dialog
 * back for dismissal. The listener gets index and the operation name with each response, so one
 * listener can serve several cards.
 */
package com.nordenia.partyplanning.core.task;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.google.gson.Gson;
import com.nordenia.gateway.optimal.entity.Request;
import com.nordenia.gateway.optimal.entity.Response;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import roboguice.util.RoboAsyncTask;

/**
 * Posts one card request to the card-payments gateway off the UI thread: "auths" creates an
 * authorisation, "settlements" and "voidauths" act on the authorisation id. The gateway's JSON
 * reply (an error reply too) becomes the Response handed to the listener.
 */
public class GatewayOPTask extends RoboAsyncTask<Response> {
    private final GatewayOPListener listener;
    /**
     * Passed back unchanged in onResponse to tell which card the reply is for.
     */
    private final int index;
    /**
     * Authorisation id; null or empty means a new authorisation is posted to the base auths path.
     */
    private final String id;
    private final String operation;
    private final Request request;
    private DialogFragment progress;

    public GatewayOPTask(Context context, GatewayOPListener listener, int index, String id, String operation, Request request) {
        super(context);
        this.listener = listener;
        this.index = index;
        this.id = id;
        this.operation = operation;
        this.request = request;
    }

    @Override
    public Response call() throws Exception {
        Gson gson = new Gson();
        String url = getContext().getString(R.string.OPTIMAL_PAYMENTS_URL) + "auths";
        // For example, id "A1" with operation "settlements" gives base + "auths/A1/settlements";
        // without an id, the operation is not part of the URL.
        if (id != null && id.length() > 0) {
            url += "/" + id + "/" + operation;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        OutputStream out = null;
        InputStream in = null;
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            out = connection.getOutputStream();
            // The whole request is serialised by Gson and sent as UTF-8.
            out.write(gson.toJson(request).getBytes("UTF-8"));
            out.close();
            in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // Status 400 and above reads the error stream instead of the input stream, so a
            // gateway error body is still parsed into a Response rather than thrown.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // A null stream leaves the body empty, and Gson then parses the empty text to null.
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return gson.fromJson(body.toString("UTF-8"), Response.class);
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }

    @Override
    protected void onPreExecute() {
        // The listener decides how to show the dialog; the task only keeps it for dismissal.
        progress = MyProgressDialogFragment.newInstance("");
        listener.onDialogShow(progress);
    }

    @Override
    protected void onSuccess(Response response) {
        // The dialog is dismissed before the listener reacts to the reply.
        listener.onDialogDismis(progress);
        listener.onResponse(index, operation, response);
    }

    @Override
    protected void onException(Exception e) {
        // A failure brings no onResponse; the user sees the exception message in an alert built
        // from the task's context.
        listener.onDialogDismis(progress);
        new AlertDialog.Builder(getContext())
                .setMessage(e.getMessage())
                .setTitle(R.string.stencil__dialog_Error)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
