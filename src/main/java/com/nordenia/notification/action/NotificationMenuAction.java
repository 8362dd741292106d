/*
 * Turns a menu-section notification into screens. It holds the NotificationMenuItemData parsed
 * from the push and uses its menu item name both to build the fragments for that section and to
 * find which menu row to select. getSequencesScreen casts its context to WSHMainActivity, so it
 * must be called with that activity. The no-argument getPositionMenu always returns 0.
 */
package com.nordenia.notification.action;

import static com.nordenia.notification.NotificationActionConstants.OPEN_SECTION_DOCUMENTS;
import static com.nordenia.notification.NotificationActionConstants.OPEN_SECTION_HOME;
import static com.nordenia.notification.NotificationActionConstants.OPEN_SECTION_MESSAGES;
import static com.nordenia.notification.NotificationActionConstants.OPEN_SECTION_ORDERS;
import static com.nordenia.notification.NotificationActionConstants.OPEN_SECTION_SETTINGS;
import static com.nordenia.notification.NotificationActionConstants.OPEN_SECTION_VIDEOS;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.notification.action.base.NotificationAction;
import com.nordenia.notification.model.BaseMessageData;
import com.nordenia.notification.model.NotificationMenuItemData;
import com.nordenia.shopfactor.settings.SettingsFragment;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogsFragment;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
import com.nordenia.stencil.lib.ui.message.MessagesFragment;
import com.nordenia.stencil.lib.ui.resource.CategoryTreeFragment;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.videos.VideosFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class NotificationMenuAction extends NotificationAction {

  /**
   * Set only through newInstance; every override except getMessageData and the no-argument
   * getPositionMenu dereferences it.
   */
  private NotificationMenuItemData notificationMenuItemData;

  public static NotificationMenuAction newInstance(@NonNull NotificationMenuItemData notificationManagerData) {
    NotificationMenuAction notificationManagerAction = new NotificationMenuAction();
    notificationManagerAction.setNotificationMenuItemData(notificationManagerData);
    return notificationManagerAction;
  }

  private void setNotificationMenuItemData(@NonNull NotificationMenuItemData notification) {
    notificationMenuItemData = notification;
  }

  @Override
  public List<Fragment> getSequencesScreen(@NonNull Context c, boolean isAnonymousUser) {

    // The cast runs before the switch, so a context of any other type throws for every section.
    WSHMainActivity act = (WSHMainActivity) c;

    List<Fragment> fragmentList;
    fragmentList = new ArrayList<>();

    // Names without a matching case produce an empty list.
    switch (notificationMenuItemData.getMenuItemName()) {

      case OPEN_SECTION_HOME: {
        fragmentList.add(VerticalCatalogsFragment.createNewInstance(act.isTablet()));
      }
      break;

      case OPEN_SECTION_MESSAGES: {
        MessagesFragment messages = new MessagesFragment();
        fragmentList.add(messages);
      }
      break;

      case OPEN_SECTION_VIDEOS: {
        // Tablets get the category tree of videos, and phones get the flat video list.
        if (Utils.isTablet(c)) {
          fragmentList.add(CategoryTreeFragment.newInstance(ResourceType.VIDEO));
        } else {
          fragmentList.add(VideosFragment.newInstance(ResourceType.VIDEO));
        }
      }
      break;

      case OPEN_SECTION_DOCUMENTS: {
        fragmentList.add(CategoryTreeFragment.newInstance(ResourceType.DOCUMENT));
      }
      break;

      case OPEN_SECTION_SETTINGS: {
        SettingsFragment settingsFragment = new SettingsFragment();

        fragmentList.add(settingsFragment);
      }
      break;

      // Anonymous users get an empty list for Orders. For other users the list is built by the
      // order navigation manager from an empty JSON object, and any of the four caught exceptions
      // is only logged, leaving the list empty.
      case OPEN_SECTION_ORDERS:if (!isAnonymousUser) {
        try {
          MyOrderNavegationManager enm = new MyOrderNavegationManager(c);
          enm.setJsonData("{}");
          Fragment fragment = enm.next(null);
          Bundle extra = new Bundle();
          extra.putString("MemberType", "Promoter");
          fragment.setArguments(extra);

          fragmentList.add(fragment);
        } catch (JSONException e) {
          e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
      break;
    }

    return fragmentList;
  }

  @Override
  public BaseMessageData getMessageData() {
    // This action keeps no message data, so callers get null.
    return null;
  }

  @Override
  public int getPositionMenu(List<MenuItem> menuItems) {

    // Stays 0 when the list is empty or no title matches.
    int positionMenu = 0;

    for (int i = 0; i < menuItems.size(); i++) {
      MenuItem menuItem = menuItems.get(i);

      // Home always maps to row 0. For other names the first exact, case-sensitive title match
      // wins: with titles [Home, Messages, Videos] and the name "Videos", the loop stops at i = 2
      // and returns 2.
      if (notificationMenuItemData.getMenuItemName().equals(OPEN_SECTION_HOME)) {
        positionMenu = 0;
        break;
      } else {
        // Items with a null title are skipped.
        if (menuItem.getTtaTitle() != null &&
            menuItem.getTtaTitle().equals(notificationMenuItemData.getMenuItemName())) {

          positionMenu = i;
          break;
        }
      }
    }

    return positionMenu;
  }

  @Override
  public int getPositionMenu() {
    return 0;
  }
}
