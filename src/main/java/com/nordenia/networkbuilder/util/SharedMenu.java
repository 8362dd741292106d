package com.nordenia.networkbuilder.util;

import android.content.Context;

/**
 * The menu entry the current screen was opened from, kept in the "Session" preferences under
 * "menuShared" ("" when none was recorded).
 */
public class SharedMenu {

	private final Context context;

	public SharedMenu(Context context) {
		this.context = context;
	}

	public String getMenuShared() {
		return context.getSharedPreferences("Session", Context.MODE_PRIVATE).getString("menuShared", "");
	}
}
