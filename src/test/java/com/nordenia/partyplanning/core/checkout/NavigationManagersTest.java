/*
 * Builds each wizard's navigation manager on the application context and checks its step order
 * without showing anything. The checkout manager is read by index. The sampler-order and
 * party-closing managers are walked with next and prev. Passing null means before the first step,
 * and getting null back means there is no further step.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.nordenia.level.app.ui.fragments.CheckOutCartAutoShipFragment;
import com.nordenia.level.app.ui.fragments.CheckOutCartPaymentFragment;
import com.nordenia.level.app.ui.fragments.CheckOutCartSummaryFragment;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.PartySamplerOrderNavigationManager;
import com.nordenia.partyplanning.ui.NewPartyClosingPaymentFragment;
import com.nordenia.partyplanning.ui.PartyClosingHostCartFragment;
import com.nordenia.partyplanning.ui.SamplerOrderInfoFragment;
import com.nordenia.partyplanning.ui.SamplerOrderPaymentFragment;
import com.nordenia.partyplanning.ui.SamplerOrderProductsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The order in which the checkout, sampler-order and party-closing wizards walk their steps. */
@RunWith(RobolectricTestRunner.class)
public class NavigationManagersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void checkoutWalksInfoAutoshipSummaryPaymentEachWithItsTitle() {
        CheckOutNavigationManager manager = new CheckOutNavigationManager(context);
        // size() counts the checkout steps, and the four checked below are all of them.
        assertEquals(4, manager.size());
        assertTrue(manager.getFragmentPosition(0) instanceof CheckOutCartInfoFragment);
        assertTrue(manager.getFragmentPosition(1) instanceof CheckOutCartAutoShipFragment);
        assertTrue(manager.getFragmentPosition(2) instanceof CheckOutCartSummaryFragment);
        assertTrue(manager.getFragmentPosition(3) instanceof CheckOutCartPaymentFragment);
        for (int i = 0; i < manager.size(); i++) {
            assertNotNull(manager.getFragmentTitle(i));
            // isLastFragment is false for every real index and true for index 4, which equals
            // size(), so "last" here means one past the final step.
            assertFalse(manager.isLastFragment(i));
        }
        assertTrue(manager.isLastFragment(manager.size()));
    }

    @Test
    public void samplerOrderGoesProductsInfoPaymentAndBack() {
        PartySamplerOrderNavigationManager manager = new PartySamplerOrderNavigationManager(context);
        // Each next call is handed the step it just returned, so the chain products, info, payment
        // follows from next(null).
        Fragment products = manager.next(null);
        Fragment info = manager.next(products);
        Fragment payment = manager.next(info);
        assertTrue(products instanceof SamplerOrderProductsFragment);
        assertTrue(info instanceof SamplerOrderInfoFragment);
        assertTrue(payment instanceof SamplerOrderPaymentFragment);
        // Past payment there is nothing, and before products prev gives null, so both ends of the
        // wizard are closed.
        assertNull(manager.next(payment));
        assertTrue(manager.prev(payment) instanceof SamplerOrderInfoFragment);
        assertNull(manager.prev(products));
        assertEquals("Payment", manager.getFragmentTitle(payment));
    }

    @Test
    public void partyClosingRunsFromHostCartToPaymentThenEnds() {
        PartyClosingNavigationManager manager = new PartyClosingNavigationManager(context);
        List<Fragment> steps = new ArrayList<>();
        // Collects steps until next gives null, checking that each has a title; seven steps run
        // from the host cart to payment.
        for (Fragment step = manager.next(null); step != null; step = manager.next(step)) {
            assertNotNull(manager.getFragmentTitle(step));
            steps.add(step);
        }
        assertEquals(7, steps.size());
        assertTrue(steps.get(0) instanceof PartyClosingHostCartFragment);
        assertTrue(steps.get(6) instanceof NewPartyClosingPaymentFragment);
        // A fragment that is not one of the manager's steps also gets null from next.
        assertNull(manager.next(new Fragment()));
    }
}
