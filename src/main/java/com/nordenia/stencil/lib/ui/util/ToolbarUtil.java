/*
 * Wires a toolbar's navigation button to toggle the start drawer of the hosting activity, which
 * must implement IMenuActivity.
 */
package com.nordenia.stencil.lib.ui.util;

import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;

import com.nordenia.stencil.lib.ui.interfaces.IMenuActivity;

/**
 * Class that util for toolbar
 */

public class ToolbarUtil {

    /**
     * At set a click on toolbar
     * @param toolbar
     */
    public static void setDrawerMenu(@NonNull Toolbar toolbar){
        // A context that does not implement IMenuActivity throws ClassCastException here; the null
        // check only covers a null context.
        IMenuActivity iMenuActivity = (IMenuActivity) toolbar.getContext();
        if (iMenuActivity != null) {
            DrawerLayout drawerLayout = iMenuActivity.getDrawerLayout();
            if (drawerLayout != null) {
                toolbar.setNavigationOnClickListener(v -> {
                    drawerLayout.closeDrawers();
                    // Toggles the start-side drawer: it closes when visible, otherwise it opens.
                    if (drawerLayout.isDrawerVisible(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    } else {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                });
            }
        }
    }
}
