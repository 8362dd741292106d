/*
 * Contract for a navigation drawer's list click handler. init receives the context, drawer, menu
 * items, list view and starting position. Items can then be selected by position or by the current
 * selection, and navigation can be allowed or blocked.
 */
package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public interface DrawerItemClickListener extends AdapterView.OnItemClickListener
{
	void init (Context context, DrawerLayout drawerLayout, List<MenuItem> menuItemsList, ListView drawerList, int initialItemPos);
	public void selectItem(int position);
	public void selectItem();
	public int getLastClickedPosition();
	public MenuItem getCurrentMenuItem();
	public boolean isNavigationAllowed();
	public void setNavigationAllowed(boolean allow);
	public void setLastItemSelected(int drawerItemSelected);
}
