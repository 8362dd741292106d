package com.nordenia.partyplanning.core.task;

import android.support.v4.app.DialogFragment;

import com.nordenia.gateway.optimal.entity.Response;

/**
 * Hears the card gateway's reply to one GatewayOPTask; index is the card the call was for.
 */
public interface GatewayOPListener {
    void onResponse(int index, String typeMessage, Response response);

    void onDialogShow(DialogFragment dialog);

    void onDialogDismis(DialogFragment dialog);
}
