/*
 * Turns each incoming Firebase push into a system notification and a pending action stored in
 * NotificationMessageManager. onMessageReceived sorts chat payloads from generic ones. Both kinds
 * go through showNotification and setUpNotificationByAction, which builds an {"action","data"}
 * JSON text. Tapping or dismissing the notification fires a broadcast to the nested receiver. The
 * receiver records in the default SharedPreferences whether the app was opened from a push, then
 * hands off to the running main activity or starts the splash screen. onHandleIntent does the same
 * work from an intent's extras and then reports completion to GCMBroadcastReceiver.
 */
package com.nordenia.level.app.notifications;

import android.app.Activity;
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
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nordenia.level.R;
import com.nordenia.level.app.LevelApplication;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.core.push.GCMBroadcastReceiver;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.twilio.chat.NotificationPayload;

import java.util.Map;

import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {

	/**
	 * Keys in the default SharedPreferences; the receiver sets both to true on tap and both to
	 * false on dismiss.
	 */
	public static final String FROM_PUSH = "FROM_PUSH";
	public static final String FROM_MESSAGE_PUSH = "FROM_MESSAGE_PUSH";
	/**
	 * Serves both as the channel id and as the channel's visible name on Android O and up.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "10001";

	/**
	 * Every notification is posted under this one id, so a new push replaces the previous one
	 * rather than stacking.
	 */
	private static final int NOTIF_ALERTA_ID = 1;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Messages whose data map is empty are ignored entirely, with no notification and no
		// action.
		if (remoteMessage != null && !remoteMessage.getData().isEmpty()) {
			NotificationPayload notificationPayload = new NotificationPayload(remoteMessage.getData());
			NotificationPayload.Type mType = notificationPayload.getType();
			// Any type other than UNKNOWN means a chat payload. The action and data are built here
			// so chat pushes match the generic path; for example, channel sid CH1 gives the data
			// text {"channelSid":"CH1"}.
			if (mType != NotificationPayload.Type.UNKNOWN) {
				Bundle bundle = new Bundle();
				bundle.putString("channel_sid", notificationPayload.getChannelSid());
				bundle.putString("action", "TwilioNewMessage");
				bundle.putString("data", "{\"channelSid\":\""
								+ notificationPayload.getChannelSid() + "\"}");
				showNotification(notificationPayload.getBody());
				setUpNotificationByAction(bundle);
			} else {
				// Generic pushes carry the visible text, the action name and the action's JSON
				// data text under the keys alert, action and data.
				Map<String, String> dataMap = remoteMessage.getData();
				showNotification(dataMap.get("alert"));
				Bundle bundle = new Bundle();
				bundle.putString("action", dataMap.get("action"));
				bundle.putString("data", dataMap.get("data"));
				setUpNotificationByAction(bundle);
			}
		}
	}

	/**
	 * A twi_message_type extra marks a chat push. The extras bundle is changed in place to add
	 * action and data, and a fixed text is shown instead of a server-supplied one.
	 */
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			extras.getString("data");
			if (extras.containsKey("twi_message_type")) {
				String channels = extras.getString("channel_sid");
				extras.getString("message_id");
				String action = "TwilioNewMessage";
				extras.putString("action", action);
				extras.putString("data", "{\"channelSid\":\"" + channels + "\"}");
				showNotification("Nuevo mensaje!");
				setUpNotificationByAction(extras);
			} else {
				String alert_msg = extras.getString("alert");
				showNotification(alert_msg);
				setUpNotificationByAction(extras);
			}
		}
		// Reached whether or not the intent had extras.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Nothing is stored when the action is missing or empty. The data text must parse as a JSON
	 * object. If parsing or NotificationMessageManager throws, the catch prints the error and the
	 * previously stored action is left as it was.
	 */
	private void setUpNotificationByAction(@NonNull Bundle bundle) {
		String action = bundle.getString("action");
		String data = bundle.getString("data");
		if (!TextUtils.isEmpty(action)) {
			JSONObject notificationInfo = new JSONObject();
			try {
				notificationInfo.put("action", action);
				notificationInfo.put("data", new JSONObject(data));
				NotificationMessageManager.newInstance(notificationInfo.toString());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the notification; both its tap and dismiss targets point at
	 * NotificationBroadcastReceiver rather than an activity.
	 */
	private void showNotification(String alert_msg) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String title = getString(R.string.GCMNotificationTitle);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,
						NOTIFICATION_CHANNEL_ID)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(alert_msg))
						.setContentText(alert_msg);

		// Before Lollipop the coloured logo is used. From Lollipop on, the white logo is used with
		// an accent colour instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setSmallIcon(R.drawable.stencil__notification_logo);
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
							R.drawable.stencil__notification_logo));
		} else {
			mBuilder.setSmallIcon(R.drawable.stencil__notification_logo_white);
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
							R.drawable.stencil__notification_logo_white));
			mBuilder.setColor(ContextCompat.getColor(this, R.color.stencil__notification));
		}
		mBuilder.setAutoCancel(true);
		// Vibration pattern: wait 1000 ms, then vibrate for 2000 ms.
		mBuilder.setVibrate(new long[] { 1000, 2000 });
		// LED pattern: white light, on for 1000 ms and off for 2000 ms.
		mBuilder.setLights(Color.WHITE, 1000, 2000);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(alarmSound);
		mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
		mBuilder.setContentIntent(getLaunchIntent());
		mBuilder.setDeleteIntent(getDeleteIntent());

		if (mNotificationManager != null) {
			// From O on, a notification needs a channel, so the channel is created before every
			// post. Creating a channel that already exists leaves its importance unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String description = "Level Channel";
				int importance = NotificationManager.IMPORTANCE_DEFAULT;

				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
								NOTIFICATION_CHANNEL_ID, importance);
				channel.setDescription(description);
				mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
				mNotificationManager.createNotificationChannel(channel);
			}
			mNotificationManager.notify(NOTIF_ALERTA_ID, mBuilder.build());
		}
	}

	/**
	 * Both PendingIntents use request code 0 with FLAG_CANCEL_CURRENT. They stay distinct because
	 * their actions differ, and each new notification replaces the previous intent with the same
	 * action.
	 */
	protected PendingIntent getDeleteIntent() {
		Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
		intent.setAction("notification_cancelled");

		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	protected PendingIntent getLaunchIntent() {
		Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
		intent.setAction("notification_open");

		return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Handles the broadcasts from the notification's tap and dismiss intents; any other action is
	 * ignored.
	 */
	public static class NotificationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				if (action.equals("notification_cancelled")) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putBoolean(GCMIntentService.FROM_PUSH, false);
					prefEditor.putBoolean(GCMIntentService.FROM_MESSAGE_PUSH, false);
					prefEditor.apply();
				} else if (action.equals("notification_open")) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putBoolean(GCMIntentService.FROM_PUSH, true);
					prefEditor.putBoolean(GCMIntentService.FROM_MESSAGE_PUSH, true);
					prefEditor.apply();

					// The app-wide flag is set before dispatch. If the foreground activity is one
					// of the two main activities, it is told directly to set up the notification
					// action. Otherwise the splash screen is launched like a launcher start.
					LevelApplication.get().setIsFromNotification(true);
					LevelApplication application = (LevelApplication) context.getApplicationContext();
					Activity currentActivity = application.getCurrentActivity();
					if (currentActivity instanceof LevelMainActivity) {
						LevelMainActivity mActivity = (LevelMainActivity) currentActivity;
						mActivity.setUpNotificationAction();
					} else if (currentActivity instanceof WSHMainActivity) {
						WSHMainActivity wshActivity = (WSHMainActivity) currentActivity;
						wshActivity.setUpNotificationAction();
					} else {
						Intent mIntent = new Intent(context, SplashActivity.class);
						mIntent.setAction(Intent.ACTION_MAIN);
						mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						// NEW_TASK is needed because a receiver's context is not an activity.
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mIntent);
					}
				}
			}
		}
	}
}
