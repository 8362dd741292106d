/*
 * Parses the combined action JSON with Gson and keeps one NotificationAction in a static field
 * that is shared for the process. newInstance reads only the "action" field first, then parses the
 * same string again into the model for that action and builds the matching action object.
 * getNotificationAction returns that object until clearAll runs or a later recognised message
 * replaces it. Unrecognised action names leave the current value unchanged.
 */
package com.nordenia.notification;

import static com.nordenia.notification.NotificationActionConstants.OPEN_DETAIL_ACTION;
import static com.nordenia.notification.NotificationActionConstants.OPEN_TICKET_DETAIL_ACTION;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordenia.notification.action.NotificationMenuAction;
import com.nordenia.notification.action.TicketDetailAction;
import com.nordenia.notification.action.base.NotificationAction;
import com.nordenia.notification.model.BaseMessageData;
import com.nordenia.notification.model.NotificationMenuData;
import com.nordenia.notification.model.NotificationMessageData;
import com.nordenia.notification.model.TicketDetailData;

import java.lang.reflect.Type;

public class NotificationMessageManager {

  private static final Gson gson = new Gson();
  private static NotificationMessageManager instance;
  /**
   * Null until the first recognised message arrives and again after clearAll.
   */
  private static NotificationAction notificationAction;

  public static void newInstance(@NonNull String data) {
    if (instance == null) {
      instance = new NotificationMessageManager();
    }

    setCompleteActionData(data);
  }

  public static NotificationAction getNotificationAction() {
    return notificationAction;
  }

  private static void setCompleteActionData(@NonNull String data) {
    BaseMessageData messageData = gson.fromJson(data, BaseMessageData.class);

    // A payload without "action" makes this String switch throw; the service's catch absorbs it.
    switch (messageData.getAction()) {
      case OPEN_TICKET_DETAIL_ACTION:
        setTicketDetailAction(data);
        break;
      case OPEN_DETAIL_ACTION:
        setNotificationMenuAction(data);
        break;
    }
  }

  private static void setTicketDetailAction(@NonNull String data) {
    // The anonymous TypeToken subclass keeps the generic argument, so Gson fills data as a
    // TicketDetailData instead of a generic map.
    Type collectionType =
        new TypeToken<NotificationMessageData<TicketDetailData>>() {

        }.getType();

    NotificationMessageData<TicketDetailData> notificationMessageData =
        gson.fromJson(data, collectionType);

    notificationAction = TicketDetailAction.newInstance(notificationMessageData.getData());
  }

  private static void setNotificationMenuAction(@NonNull String data) {
    NotificationMenuData notificationMessageData = gson.fromJson(data, NotificationMenuData.class);

    notificationAction = NotificationMenuAction.newInstance(notificationMessageData.getData());
  }

  public static void clearAll() {
    notificationAction = null;
  }
}
