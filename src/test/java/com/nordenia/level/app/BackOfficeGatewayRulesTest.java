/*
 * Feeds fixed back-office JSON answers straight to the level gateway's parsing methods, with no
 * screens or server involved, and checks the entities they return: order totals and items, the
 * Prop 65 flag and saved cards. CARTS pairs a Regular cart with an Autoship cart whose numbers all
 * differ, so each assertion shows which cart a value came from.
 */
package com.nordenia.level.app;

import com.nordenia.level.app.impl.ComunicationGatewayInterfaceImpl;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** How the level back-office gateway reads the back office's answers. */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeGatewayRulesTest {

    private static final String CARTS = "["
            + "{\"Type\":\"Regular\",\"SubTotal\":10.0,\"Tax\":0.7,\"Shipping\":5.0,\"OrderTotal\":15.7,\"Volume\":8.0,"
            + "\"HasProp65Items\":true,\"Products\":[{\"Quantity\":1,\"Product\":{\"ProductSKU\":\"SP-1\",\"Price\":10.0,\"QV_PCT\":0.8}}]},"
            + "{\"Type\":\"Autoship\",\"SubTotal\":90.0,\"Tax\":6.3,\"Shipping\":7.95,\"OrderTotal\":104.25,\"Volume\":72.0,"
            + "\"RewardsAvailable\":25.0,\"RewardsApplied\":5.0,\"HasProp65Items\":false,"
            + "\"Products\":[{\"Quantity\":2,\"Product\":{\"ProductSKU\":\"LV-100\",\"Price\":45.0,\"QV_PCT\":0.8,\"PackageNumber\":3}}]}]";

    private final ComunicationGatewayInterfaceImpl gateway = new ComunicationGatewayInterfaceImpl();

    @Test
    public void autoshipTotalsAndItemsComeFromTheAutoshipCartOnly() {
        // Every total and both credit amounts match the Autoship cart, not the Regular cart's 15.7
        // total; RewardsAvailable and RewardsApplied become AvailableCredits and AppliedCredits.
        OrderTotal totals = gateway.processResponseGetTotals(CARTS);
        assertEquals(90.0, totals.SubtotalAmount, 0.001);
        assertEquals(6.3, totals.TaxAmount, 0.001);
        assertEquals(7.95, totals.ShippingCost, 0.001);
        assertEquals(104.25, totals.TotalAmount, 0.001);
        assertEquals(25.0, totals.AvailableCredits, 0.001);
        assertEquals(5.0, totals.AppliedCredits, 0.001);

        List<OrderItem> items = gateway.updateItemsAutoship(CARTS);
        assertEquals(1, items.size());
        assertEquals("LV-100", items.get(0).Sku);
        // PV 36.0 is the line's Price 45.0 times QV_PCT 0.8 for one unit; the line's Quantity of 2
        // does not multiply it.
        assertEquals(36.0, items.get(0).PV, 0.001);

        // no autoship cart in the answer: nothing is read from the other carts
        assertEquals(0.0, gateway.processResponseGetTotals("[" + CARTS.substring(1, CARTS.indexOf(",{\"Type\":\"Autoship\"")) + "]").TotalAmount, 0.001);
    }

    @Test
    public void prop65WarningWhenAnyCartHasSuchItems() {
        // Only the Regular cart has HasProp65Items true, so a true result shows that a flag on any
        // cart counts; a single cart with false gives false.
        assertTrue(gateway.showProp65Warning(CARTS));
        assertFalse(gateway.showProp65Warning("[{\"Type\":\"Autoship\",\"HasProp65Items\":false}]"));
    }

    @Test
    public void savedCardsAreReadFromThePaymentMethods() {
        Payment payment = gateway.getPayments("[{\"Id\":\"PM-7\",\"UserID\":1001,\"CardType\":\"Visa\",\"NameOnCard\":\"Dana Demo\","
                + "\"Expiration\":\"1130\",\"Last4\":\"1111\",\"BillAddress\":{\"Street1\":\"1 Main St\",\"City\":\"Salt Lake City\","
                + "\"State\":\"UT\",\"PostalCode\":\"84101\",\"Country\":\"US\"}}]");
        // The numeric UserID 1001 comes back as the string MemberId "1001".
        assertEquals("1001", payment.MemberId);
        Card card = payment.Cards.get(0);
        assertEquals("PM-7", card.PaymentToken);
        // The masked number is eleven X characters followed by Last4.
        assertEquals("XXXXXXXXXXX1111", card.NumberMasked);
        // Expiration "1130" splits into month "11" and the two-digit year "30", which is returned
        // as "2030".
        assertEquals("11", card.ExpirationMonth);
        assertEquals("2030", card.ExpirationYear);
        assertEquals("84101", card.Address_2.Zip);
        // An empty list of payment methods gives a Payment whose card list is empty rather than
        // null.
        assertTrue(gateway.getPayments("[]").Cards.isEmpty());
    }
}
