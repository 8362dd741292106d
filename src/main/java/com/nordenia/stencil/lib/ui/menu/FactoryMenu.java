/*
 * Supplies a navigation menu: its items and header view for a context, an initial item, and a
 * per-position getApertureSize value.
 */
package com.nordenia.stencil.lib.ui.menu;

import android.content.Context;
import android.view.View;

import java.util.List;

public interface FactoryMenu
{
 List<MenuItem> getItems(Context context);
 View getHeader(Context context);
 View getHeaderView();
 int getInitialItem();
 int getApertureSize(int position);

}
