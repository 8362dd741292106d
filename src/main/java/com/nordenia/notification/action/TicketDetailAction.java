/*
 * Opens a support ticket from a push. It keeps the TicketDetailData parsed by
 * NotificationMessageManager and supplies a one-fragment sequence showing that ticket's history.
 */
package com.nordenia.notification.action;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.nordenia.notification.action.base.NotificationAction;
import com.nordenia.notification.model.BaseMessageData;
import com.nordenia.notification.model.TicketDetailData;
import com.nordenia.shopfactor.ui.SupportHistoryFragment;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class TicketDetailAction extends NotificationAction {

  private TicketDetailData ticketDetailData;

  public static TicketDetailAction newInstance(@NonNull TicketDetailData ticketDetailData) {
    TicketDetailAction ticketDetailAction = new TicketDetailAction();
    ticketDetailAction.setTicketDetailData(ticketDetailData);
    return ticketDetailAction;
  }

  private void setTicketDetailData(@NonNull TicketDetailData ticketDetailData) {
    this.ticketDetailData = ticketDetailData;
  }

  @Override
  public List<Fragment> getSequencesScreen() {
    List<Fragment> fragmentList = new ArrayList<>();
    fragmentList.add(SupportHistoryFragment.newInstance(ticketDetailData.getTicketId()));
    return fragmentList;
  }

  @Override
  public int getPositionMenu() {
    // Fixed index 8, whatever the menu holds; the list-based overload below always returns 0.
    return 8;
  }

  @Override
  public int getPositionMenu(List<MenuItem> menuItems) {
    return 0;
  }

  @Override
  public BaseMessageData getMessageData() {
    return null;
  }
}
