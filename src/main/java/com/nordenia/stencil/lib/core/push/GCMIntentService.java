/*
 * Handles incoming GCM push messages as a JobIntentService. enqueueWork schedules an intent under
 * a fixed job id. onHandleWork then shows a notification with the "alert" text, passes any
 * "action"/"data" payload to NotificationMessageManager, and calls
 * GCMBroadcastReceiver.completeWakefulIntent. Tapping or dismissing the notification sends a
 * broadcast to the nested NotificationBroadcastReceiver. That receiver stores the FROM_PUSH flag
 * in the default shared preferences and, on a tap, starts SplashActivity. On Android O and later,
 * a channel with the shared id is created before each notification is posted.
 */
package com.nordenia.stencil.lib.core.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nordenia.notification.NotificationMessageManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;

import org.json.JSONObject;

/**
 * Service para manejo de mensajes GCM.
 */

public class GCMIntentService extends JobIntentService {
	/**
	 * Fixed id, so each new push replaces the previous push notification instead of stacking
	 * beside it.
	 */
	private static final int NOTIF_ALERTA_ID = 1;
    /**
     * Both showNotification and createNotification post to this one channel id.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
	/**
	 * JobIntentService expects the same job id for all work enqueued for this service class.
	 */
	static final int JOB_ID = 42;
	/**
	 * Preference key written by NotificationBroadcastReceiver: true after the notification is
	 * tapped, false after it is dismissed.
	 */
	public static final String FROM_PUSH = "FROM_PUSH";

	/**
	 * Work queued here runs later on a background thread in onHandleWork.
	 */
	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, GCMIntentService.class, JOB_ID, work);
	}

    /**
     * A notification is produced only for regular messages (MESSAGE_TYPE_MESSAGE) that carry
     * extras; other message types are dropped. completeWakefulIntent sits after the if, so it is
     * reached whether or not a notification was shown.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                .equals(messageType)) {
            showNotification(extras.getString("alert"));
            setUpNotificationByAction(extras);
        }
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Nothing happens without an "action" extra. The "data" extra must be a JSON object string; if
     * it is null or not valid JSON, the constructor throws, the catch logs the error, and
     * NotificationMessageManager is not called. For example, action "open" with data {"id":5} is
     * forwarded as {"action":"open","data":{"id":5}}.
     */
    private void setUpNotificationByAction(@NonNull Bundle extras) {
        String actionPush = extras.getString("action");
        String dataPush = extras.getString("data");
        if (!TextUtils.isEmpty(actionPush)) {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("action", actionPush);
                jsonData.put("data", new JSONObject(dataPush));
                NotificationMessageManager.newInstance((jsonData.toString()));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Builds a big-text notification titled with GCMNotificationTitle, adds vibration, lights, the
     * default notification sound and private lock-screen visibility, and posts it under
     * NOTIF_ALERTA_ID.
     */
    private void showNotification(String msg) {
		NotificationManager mNotificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		String title = getString(R.string.GCMNotificationTitle);

		NotificationCompat.Builder mBuilder= new NotificationCompat.Builder(this
                , NOTIFICATION_CHANNEL_ID)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

        // Before Lollipop the coloured logo is used. From Lollipop on, the white variant plus an
        // accent colour is used, because the system draws small icons as a flat silhouette.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.stencil__notification_logo);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.stencil__notification_logo));
        } else {
            mBuilder.setSmallIcon(R.drawable.stencil__notification_logo_white);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.stencil__notification_logo_white));
            mBuilder.setColor(ContextCompat.getColor(this, R.color.stencil__notification));
        }

        mBuilder.setAutoCancel(true);
        // The vibration pattern waits 1000 ms, vibrates for 1000 ms, then pauses 1000 ms. The
        // light flashes white, on for 1000 ms and off for 2000 ms.
        mBuilder.setVibrate(new long[] {1000, 1000, 1000});
        mBuilder.setLights(Color.WHITE, 1000, 2000);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(alarmSound);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

		// Tap and dismiss both go through NotificationBroadcastReceiver rather than straight to an
		// activity, so FROM_PUSH is recorded first.
		final PendingIntent intentOpenApp=getLaunchIntent();
		mBuilder.setContentIntent(intentOpenApp);
        mBuilder.setDeleteIntent(getDeleteIntent());

        // From Android O on, a notification posted without a registered channel is not shown, so
        // the channel is created here on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = NOTIFICATION_CHANNEL_ID;// The user-visible name of the channel.
            String description = "Level Channel";// The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);

            mNotificationManager.createNotificationChannel(channel);
        }

        mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
    }

    /**
     * Posts a plain notification with the given text under id 0. Because that differs from
     * NOTIF_ALERTA_ID, it does not replace a push notification. With autoCancel off, it stays in
     * the shade after a tap.
     */
    public void createNotification(String message) {
        String title = getString(R.string.GCMNotificationTitle);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.stencil__notification_logo_white);
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(false)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(getLaunchIntent());

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel;

        // bypass creating a notification channel in versions below SDK 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_NAME = "NOTIFICATION_CHANNEL_NAME";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Values alternate between delay and vibration lengths in milliseconds, starting with
            // a 100 ms delay.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            assert mNotificationManager != null;
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        assert mNotificationManager != null;
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Both PendingIntents use request code 0 and the same receiver. Their different actions keep
     * them distinct, and FLAG_CANCEL_CURRENT replaces any earlier one that has the same action.
     */
    protected PendingIntent getDeleteIntent(){
        Intent intent= new Intent(this, NotificationBroadcastReceiver.class);
        intent.setAction("notification_cancelled");
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    protected PendingIntent getLaunchIntent(){
        Intent intent= new Intent(this, NotificationBroadcastReceiver.class);
        intent.setAction("notification_open");
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

   /**
    * Ignores broadcasts whose action is empty or unknown. FLAG_ACTIVITY_NEW_TASK is needed because
    * the activity is started from a receiver context rather than from an activity. The
    * MAIN/LAUNCHER pair starts SplashActivity the same way the launcher would.
    */
   public static class NotificationBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action= intent.getAction();
            if(!TextUtils.isEmpty(action)){
                if(action.equals("notification_cancelled")){
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putBoolean(GCMIntentService.FROM_PUSH, false);
                    prefEditor.apply();
                }else if(action.equals("notification_open")){
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor prefEditor = prefs.edit();
                    prefEditor.putBoolean(GCMIntentService.FROM_PUSH, true);
                    prefEditor.apply();

                    Intent notifyIntent = new Intent(context, SplashActivity.class);
                    notifyIntent.setAction(Intent.ACTION_MAIN);
                    notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(notifyIntent);
                }
            }
        }
    }
}
