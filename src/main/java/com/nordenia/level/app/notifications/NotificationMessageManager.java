/*
 * Parses the JSON text built by GCMIntentService and keeps a single pending NotificationAction in
 * static state until something reads it or clears it. newInstance first reads only the action
 * name. It then parses the whole message again into a NotificationMessageData typed for that
 * action, and replaces the stored action. An action name that matches no case leaves the previous
 * action in place.
 */
package com.nordenia.level.app.notifications;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordenia.notification.action.TicketDetailAction;
import com.nordenia.notification.action.base.NotificationAction;
import com.nordenia.notification.model.BaseMessageData;
import com.nordenia.notification.model.NotificationMessageData;
import com.nordenia.notification.model.TicketDetailData;

import java.lang.reflect.Type;

public class NotificationMessageManager {

	private static final Gson gson = new Gson();
	private static final String OPEN_CHAT_ACTION = "TwilioNewMessage";
	private static NotificationMessageManager instance;
	/**
	 * Shared static state: the latest recognized push overwrites it, and clearAll sets it back to
	 * null.
	 */
	private static NotificationAction notificationAction;

	public static void newInstance(@NonNull String message) {
		if (instance == null) {
			instance = new NotificationMessageManager();
		}
		setCompleteActionData(message);
	}

	public static NotificationAction getNotificationAction() {
		return notificationAction;
	}

	private static void setCompleteActionData(@NonNull String message) {
		BaseMessageData baseMessageData = gson.fromJson(message, BaseMessageData.class);
		// Only OpenTicketDetail and TwilioNewMessage produce an action; any other name falls
		// through with no change.
		switch (baseMessageData.getAction()) {
			case "OpenTicketDetail":
				setTicketDetailAction(message);
				break;
			case OPEN_CHAT_ACTION:
				setChatMessageAction(message);
				break;
		}
	}

	private static void setTicketDetailAction(@NonNull String message) {
		// The anonymous TypeToken subclass keeps the generic argument, so Gson builds data as
		// TicketDetailData rather than a generic map.
		Type type = new TypeToken<NotificationMessageData<TicketDetailData>>() {
		}.getType();
		NotificationMessageData<TicketDetailData> notificationMessageData =
						gson.fromJson(message, type);
		notificationAction = TicketDetailAction.newInstance(notificationMessageData.getData());
	}

	private static void setChatMessageAction(@NonNull String message) {
		Type type = new TypeToken<NotificationMessageData<MessageData>>() {
		}.getType();
		NotificationMessageData<MessageData> notificationMessageData =
						gson.fromJson(message, type);
		notificationAction = OpenMessageNotificationAction.newInstance(notificationMessageData.getData());
	}

	public static void clearAll() {
		notificationAction = null;
	}
}
