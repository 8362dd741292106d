package com.nordenia.networkbuilder.ui.autoship;

import android.app.Activity;
import android.view.View;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.fragments.AutoShipsFragment;
import com.nordenia.stencil.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.nordenia.networkbuilder.NbScreens.*;
import static com.nordenia.partyplanning.PpScreens.menu;
import static org.junit.Assert.assertTrue;

/** Starting an autoship from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AutoshipTest {

    @Test
    public void memberStartsAnAutoship() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        waitForProducts(host, main, "products.custom1 like 'A::%' AND prices_lists.priceList = 'Promoter'");
        // the autoship entry's class is private to the menu factory
        menu(host, main, Class.forName(FactoryMenuImpl.class.getName() + "$AutoShipMenuItem"));
        waitForStep(host, main, AutoShipsFragment.class);
        waitForText(host, main, "Autoship status activated");
        next(host, main);
        AutoShipFragment products = waitForStep(host, main, AutoShipFragment.class);
        View waiting = products.getView().findViewById(R.id.limu_initial_order_emptyview_tv);
        // the waiting text goes once the catalogue's autoship products ('A::') are listed
        assertTrue(host.waitFor(() -> waiting.getVisibility() != View.VISIBLE, 20000));
    }
}
