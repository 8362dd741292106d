/*
 * Menu entry that opens the vertical catalogs screen and shows an unread badge fed by
 * CatalogsService. The click handler shows one fragment that it keeps for this item. Calls to
 * subscribe and unsubscribe register and remove this item as an observer of the service. Each
 * notification the service sends reaches update, which sets the unread state.
 */
package com.nordenia.shopfactor.vcatalogs;

import android.content.Context;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.adapter.MenuAdapter;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.Observable;

public class VerticalCatalogMenuItem extends MenuItem {
    /**
     * Passed to setTtaTitle in the constructor.
     */
    private final String ttaTitle = "Catalogs";
    private final CatalogsService catalogsService;

    /**
     * Created on the first click and kept, so later clicks show the same instance, and its tablet
     * flag is fixed on that first click.
     */
    private VerticalCatalogsFragment catalogFragment;

    public VerticalCatalogMenuItem(CatalogsService catalogsService, Context ctx) {
        super(R.layout.stencil__view_menuitem_type2, R.drawable.stencil__menu_countbgread, R.drawable.ic_badge,
                0, 0, R.color.stencil__menu_item_text,
                0);
        setIcons(R.drawable.ic_home, R.drawable.ic_home_on);
        setTitle(R.string.stencil__item_home);
        setTtaTitle(ttaTitle);

        this.catalogsService = catalogsService;
    }

    @Override
    public void click(Context context) {
        // The context must be a MainActivity; any other context fails this cast with a
        // ClassCastException.
        MainActivity act = (MainActivity) context;
        if (catalogFragment == null) {
            catalogFragment = VerticalCatalogsFragment.createNewInstance(act.isTablet());
        }
        act.replaceFragment(catalogFragment);

        // If an adapter is attached, it is told to redraw every menu row after the fragment is
        // swapped.
        MenuAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void subscribe() {
        catalogsService.registerObserver(this);
    }

    @Override
    public void unsubscribe() {
        catalogsService.unregisterObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The data is assumed to be a CatalogsService.Notification, and its hasUnread result
        // decides whether the badge shows as unread.
        CatalogsService.Notification notification = (CatalogsService.Notification) data;
        setUnreaded(notification.hasUnread());
    }
}
