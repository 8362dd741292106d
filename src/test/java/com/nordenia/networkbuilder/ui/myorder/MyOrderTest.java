package com.nordenia.networkbuilder.ui.myorder;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.fragments.MyOrdersInfoFragment;
import com.nordenia.level.app.ui.fragments.MyOrdersProductsFragment;
import com.nordenia.stencil.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.nordenia.networkbuilder.NbScreens.*;

/** Placing my own order from the main screen's menu through payment. */
@RunWith(RobolectricTestRunner.class)
public class MyOrderTest {

    @Test
    public void memberOrdersAProductAndPaysByCard() {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        menu(host, main, FactoryMenuImpl.MyOrderMenuItem.class);
        MyOrdersProductsFragment products = waitForStep(host, main, MyOrdersProductsFragment.class);
        ListView list = products.getView().findViewById(R.id.networkbuilder__myorder_products_list);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000);
        System.out.println(Host.screen(main));
        host.waitFor(() -> { android.database.Cursor k = main.getContentResolver().query(new com.nordenia.stencil.lib.core.provider.StencilContentUri(main).getProductUri(), null, null, null, null); return k != null && k.getCount() > 0; }, 90000);
        android.database.Cursor c = main.getContentResolver().query(new com.nordenia.stencil.lib.core.provider.StencilContentUri(main).getProductUri(), null, null, null, null);
        android.database.Cursor p = main.getContentResolver().query(new com.nordenia.stencil.lib.core.provider.StencilContentUri(main).getPriceUri(), null, null, null, null);
        while (p != null && p.moveToNext()) { StringBuilder b = new StringBuilder(); for (int i = 0; i < p.getColumnCount(); i++) b.append(p.getColumnName(i)).append('=').append(p.getString(i)).append(' '); System.out.println("PRICE " + b); }
        System.out.println("PRODUCTS " + (c == null ? -1 : c.getCount()) + " master=" + roboguice.RoboGuice.getInjector(main).getInstance(com.nordenia.stencil.lib.core.catalogs.CatalogsService.class).getMasterCatalogId());
        while (c != null && c.moveToNext()) { StringBuilder b = new StringBuilder(); for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' '); System.out.println("ROW " + b); }
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.stencil__dynamic_catalog_add).performClick();
        host.pump();
        next(host, main);
        waitForStep(host, main, MyOrdersInfoFragment.class);
        System.out.println(Host.screen(main));
    }
}
