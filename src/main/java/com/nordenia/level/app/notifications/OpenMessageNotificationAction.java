/*
 * NotificationAction for chat pushes. It carries the MessageData that NotificationMessageManager
 * parsed, and when applied its screen sequence is a single new CloudChatFragment. Each call to
 * getSequencesScreen builds a fresh fragment list.
 */
package com.nordenia.level.app.notifications;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.nordenia.level.app.chatsupport.fragment.CloudChatFragment;
import com.nordenia.notification.action.base.NotificationAction;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class OpenMessageNotificationAction extends NotificationAction {

	MessageData messageData;

	public OpenMessageNotificationAction() {
	}

	public static OpenMessageNotificationAction newInstance(@NonNull MessageData messageData) {
		OpenMessageNotificationAction ticketDetailAction = new OpenMessageNotificationAction();
		ticketDetailAction.setMessageData(messageData);
		return ticketDetailAction;
	}

	public void setMessageData(MessageData messageData) {
		this.messageData = messageData;
	}

	@Override
	public MessageData getMessageData() {
		return messageData;
	}

	@Override
	public List<Fragment> getSequencesScreen() {
		List<Fragment> fragments = new ArrayList<>();
		fragments.add(CloudChatFragment.newInstance());
		return fragments;
	}

	@Override
	public int getPositionMenu() {
		// A fixed value that ignores any menu; the overload that takes a menu list always returns
		// 0.
		return 8;
	}

	@Override
	public int getPositionMenu(List<MenuItem> menuItemList) {
		return 0;
	}
}
