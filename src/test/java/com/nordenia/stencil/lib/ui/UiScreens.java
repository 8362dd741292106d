package com.nordenia.stencil.lib.ui;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.level.Host;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CreateCartDialogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicViewItem;

import java.util.List;

/** Steps on the main screen the ui jobs share: the side menu, the fragment shown, a text tapped. */
public final class UiScreens {

    private UiScreens() {
    }

    /** Taps the side-menu entry whose item class has the given simple name. */
    public static void menu(Host host, Activity main, String itemType) {
        ListView list = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).getClass().getSimpleName().equals(itemType)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                host.pump();
                return;
            }
        }
        throw new AssertionError("no menu entry " + itemType);
    }

    /** Waits until the screen holds a resumed fragment (or shown dialog) of the given type. */
    public static <T extends Fragment> T fragment(Host host, Activity screen, Class<T> type) {
        final Fragment[] found = new Fragment[1];
        if (!host.waitFor(() -> (found[0] = find(((FragmentActivity) screen).getSupportFragmentManager().getFragments(), type)) != null, 120000)) {
            throw new AssertionError("expected " + type.getSimpleName() + "\n" + Host.screen(screen));
        }
        return type.cast(found[0]);
    }

    private static Fragment find(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            if (f == null) {
                continue;
            }
            if (type.isInstance(f) && f.isResumed()
                    && (!(f instanceof DialogFragment) || ((DialogFragment) f).getDialog() == null || ((DialogFragment) f).getDialog().isShowing())) {
                return f;
            }
            Fragment child = find(f.getChildFragmentManager().getFragments(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Waits until the feed's assets are stored on the device (the feeds synced from the stand-in). */
    public static void synced(Host host, Activity screen, String feedId) {
        StencilContentUri uri = new StencilContentUri(screen);
        if (!host.waitFor(() -> {
            try (Cursor c = screen.getContentResolver().query(uri.getAssetUri(), null, "feedid=?", new String[]{feedId}, null)) {
                return c != null && c.getCount() > 0;
            }
        }, 120000)) {
            throw new AssertionError("feed " + feedId + " not synced");
        }
    }

    /** Waits until a shown view under root reads the text; returns it. */
    public static TextView text(Host host, View root, String text) {
        final TextView[] found = new TextView[1];
        if (!host.waitFor(() -> (found[0] = find(root, text)) != null, 120000)) {
            throw new AssertionError("no \"" + text + "\" on screen\n" + Host.screen(host.current()));
        }
        return found[0];
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the list or grid that holds the view, as a finger on it does. */
    public static void tapRow(Host host, View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.pump();
    }

    /**
     * Waits until the catalog's products have their base prices on the device, then taps the
     * catalog's action on the main screen's catalog list once it is shown (the catalog downloaded);
     * returns the catalog screen.
     */
    public static Activity openCatalog(Host host, Activity main, String catalogId) {
        StencilContentUri uri = new StencilContentUri(main);
        if (!host.waitFor(() -> {
            try (Cursor c = main.getContentResolver().query(uri.getProductPriceUri(), ProductsQuery.PROJECTION,
                    "products.catalogId=? AND prices_lists.priceList=?", new String[]{catalogId, "Base"}, null)) {
                return c != null && c.getCount() > 0;
            }
        }, 120000)) {
            throw new AssertionError("products of " + catalogId + " not synced");
        }
        RecyclerView list = fragment(host, main, VerticalCatalogsFragment.class).getView().findViewById(R.id.gridview);
        if (!host.waitFor(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.stencil__catalog_action).getVisibility() == View.VISIBLE, 30000)) {
            throw new AssertionError("no catalog listed\n" + Host.screen(main));
        }
        list.getChildAt(0).findViewById(R.id.stencil__catalog_action).performClick();
        return host.follow(30000);
    }

    /** Taps the first product's add-to-cart and names the new cart the dialog asks for. */
    public static void addToNewCart(Host host, Activity catalog, String cartName) {
        DynamicCatalogFragment shop = fragment(host, catalog, DynamicCatalogFragment.class);
        GridView products = shop.getView().findViewById(R.id.stencil__dynamic_catalog_grid);
        if (!host.waitFor(() -> products.getChildCount() > 0, 30000)) {
            throw new AssertionError("no product shown\n" + Host.screen(catalog));
        }
        ((DynamicViewItem) products.getChildAt(0)).imgAddItemCart.performClick();
        host.pump();
        View dialog = fragment(host, catalog, CreateCartDialogFragment.class).getView();
        ((EditText) dialog.findViewById(R.id.stencil__shoppingcart_name)).setText(cartName);
        dialog.findViewById(R.id.stencil__shoppingcart_save_button).performClick();
        host.pump();
    }

    /** Scrolls the catalog's grid to the product at the position and taps its add-to-cart. */
    public static void addProduct(Host host, Activity catalog, int position, String name) {
        GridView products = fragment(host, catalog, DynamicCatalogFragment.class).getView().findViewById(R.id.stencil__dynamic_catalog_grid);
        // the grid shows a product or two at a time: the member scrolls to it
        products.setSelection(position);
        View shown = text(host, products, name);
        while (!(shown instanceof DynamicViewItem)) {
            shown = (View) shown.getParent();
        }
        ((DynamicViewItem) shown).imgAddItemCart.performClick();
    }

    /** Taps the selected cart on the catalog's cart strip, which opens the cart screen. */
    public static void openCart(Host host, Activity catalog, String cartName) {
        DynamicCatalogFragment shop = fragment(host, catalog, DynamicCatalogFragment.class);
        ViewGroup strip = shop.getView().findViewById(R.id.stencil__linear_cart_selected);
        text(host, strip, cartName);
        strip.getChildAt(0).performClick();
        host.pump();
    }
}
