package com.nordenia.stencil.lib.ui.interfaces;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

/**
 * Activity that provides a navigation drawer layout and a toolbar.
 */
public interface IMenuActivity
{
	/**
	 * Gets reference to {@link DrawerLayout} of the current activity
	 * @return reference to {@link DrawerLayout}
	 */
	public DrawerLayout getDrawerLayout();

	/**
	 * Gets a {@link Toolbar} of the current activity
	 * @return {@link Toolbar} reference
	 */
	public Toolbar getToolBar();
}
