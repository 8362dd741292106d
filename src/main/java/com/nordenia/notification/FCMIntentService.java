/*
 * Receives Firebase push messages, stores any "action" and "data" payload as a pending
 * notification action, and posts a system notification showing the "alert" text. Tapping or
 * dismissing that notification sends a broadcast to the nested receiver, which records in the
 * default shared preferences whether the app was opened from a push. On a tap it also starts the
 * splash screen, flags the application object and, if a visible WSHMainActivity is current, asks
 * it to run the pending action. The payload must be stored before the tap, since the receiver
 * carries none of it and only signals the activity.
 */
package com.nordenia.notification;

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
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;

import java.util.Map;

import org.json.JSONObject;

public class FCMIntentService extends FirebaseMessagingService {

  private static final int NOTIF_ALERTA_ID = 1;
  public static final String FROM_PUSH = "FROM_PUSH";
  public static final String FROM_MESSAGE_PUSH = "FROM_MESSAGE_PUSH";
  /**
   * Doubles as the channel id and the user-visible channel name on Android O and later, and as the
   * builder's channel id.
   */
  public static final String NOTIFICATION_DEEPLINK_ID = "10001";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    if (message != null) {
      Map<String, String> properties = message.getData();
      String data = properties.get("data");
      String action = properties.get("action");

      String msg = properties.get("alert");

      // Both keys must be present to set an action; otherwise the action stored by an earlier
      // message in NotificationMessageManager stays in place.
      if (data != null && action != null) {
        setUpNotificationByAction(data, action);
      }

      // Runs even when "alert" is missing, so msg may be null here.
      showNotification(msg);
    }
  }

  /**
   * Wraps the action name and the parsed "data" object into one JSON document of the form
   * {"action":..., "data":{...}} so the manager can read the action and the typed payload from the
   * same string.
   */
  private void setUpNotificationByAction(@NonNull String data, @NonNull String action) {

    JSONObject notificationData = new JSONObject();

    try {
      notificationData.put("action", action);
      // Throws if data is not a JSON object string; the catch below only logs it, so a bad payload
      // leaves the previous action untouched and the notification is still shown.
      notificationData.put("data", new JSONObject(data));

      NotificationMessageManager.newInstance(notificationData.toString());

    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Shows a notification with the given message.
   */

  private void showNotification(String msg) {

    // May be null, in which case the builder is still filled but nothing is posted.
    NotificationManager mNotificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    String title = getString(R.string.GCMNotificationTitle);

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_DEEPLINK_ID)
        .setContentTitle(title)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        .setContentText(msg);

    // From Lollipop on, small icons are drawn as white masks, so the white logo and an accent
    // colour are used there instead of the coloured logo.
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
    // Waits 1000 ms and then vibrates for 2000 ms; the lights below stay on for 1000 ms and off
    // for 2000 ms.
    mBuilder.setVibrate(new long[]{1000, 2000});
    mBuilder.setLights(Color.WHITE, 1000, 2000);
    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    mBuilder.setSound(alarmSound);
    // Hides the message text on a secure lock screen.
    mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    // Both a tap and a swipe go to NotificationBroadcastReceiver rather than straight to an
    // activity, so the preference flags are set before anything opens.
    mBuilder.setContentIntent(getLaunchIntent());
    mBuilder.setDeleteIntent(getDeleteIntent());

    if (mNotificationManager != null) {

      // On O and later a notification whose channel does not exist is not shown; creating a
      // channel with the same id on every message does not duplicate it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        String description = "Level Channel";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new
            NotificationChannel(NOTIFICATION_DEEPLINK_ID,
            NOTIFICATION_DEEPLINK_ID, importance);

        channel.setDescription(description);

        mBuilder.setChannelId(NOTIFICATION_DEEPLINK_ID);

        mNotificationManager.createNotificationChannel(channel);
      }

      // The fixed id 0 makes each new push replace the previous notification instead of stacking.
      mNotificationManager.notify(0, mBuilder.build());
    }
  }

  /**
   * Both pending intents use request code 0 and the same receiver, but they differ by action, so
   * they stay distinct; FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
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
   * Static so the system can create the receiver without an instance of the service.
   */
  public static class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String intentAction = intent.getAction();

      // Broadcasts with a null or empty action are ignored.
      if (!TextUtils.isEmpty(intentAction)) {
        // A dismissed notification resets both flags to false.
        if (intentAction.equals("notification_cancelled")) {

          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
          SharedPreferences.Editor prefEditor = prefs.edit();
          prefEditor.putBoolean(FROM_PUSH, false);
          prefEditor.putBoolean(FROM_MESSAGE_PUSH, false);
          prefEditor.apply();

        } else if (intentAction.equals("notification_open")) {

          // Both flags are set to true before the launch so the started screens can read them.
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
          SharedPreferences.Editor prefEditor = prefs.edit();
          prefEditor.putBoolean(FROM_PUSH, true);
          prefEditor.putBoolean(FROM_MESSAGE_PUSH, true);
          prefEditor.apply();

          // Starts the splash screen the way the launcher does; FLAG_ACTIVITY_NEW_TASK is required
          // because a receiver context is not an activity.
          Intent notifyIntent = new Intent(context,
              SplashActivity.class);
          notifyIntent.setAction(Intent.ACTION_MAIN);
          notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
          notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(notifyIntent);

          ApplicationBack.get().setIsFromNotification(true);

          // Only a WSHMainActivity is used here. Any other type is treated as null.
          Object current = ((ApplicationBack) context.getApplicationContext()).getCurrentActivity();
          WSHMainActivity currentActivity =
              current instanceof WSHMainActivity ? (WSHMainActivity) current : null;

          // The pending action runs at once only when the main activity is already visible;
          // otherwise nothing here consumes it.
          if(currentActivity != null && currentActivity.isActivityIsVisible()){
            currentActivity.setUpNotificationAction();
          }
        }
      }
    }
  }
}
