/*
 * Broadcast receiver that hands each received intent to GCMIntentService.enqueueWork and then sets
 * the broadcast result code to Activity.RESULT_OK, doing no other work itself.
 */
package com.nordenia.stencil.lib.core.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands them to GCMIntentService.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GCMIntentService.enqueueWork(context, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
