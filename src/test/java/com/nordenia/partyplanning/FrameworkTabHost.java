package com.nordenia.partyplanning;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run, as on a phone. Robolectric's ShadowTabHost keeps the tabs
 * and the current tab in its own fields, so TabHost.getCurrentTabView() (not shadowed) stays null
 * after the first addTab, where a phone makes tab 0 current. Use with
 * {@code @Config(shadows = {FrameworkTabHost.class, FrameworkTabHost.Spec.class})}.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    /** The framework's own TabSpec (the indicator and content strategies addTab needs). */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
