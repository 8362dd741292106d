package com.nordenia.networkbuilder.ui.tasks;

import android.support.v4.app.DialogFragment;

/**
 * Receives the reply of a MessengerTask and the progress dialog to show while it runs.
 */
public interface TaskListener {

    void onResponse(String messageType, String response);

    void onError(String messageType, Exception e);

    void onDialogShow(DialogFragment dialog);

    void onDialogDismis(DialogFragment dialog);
}
