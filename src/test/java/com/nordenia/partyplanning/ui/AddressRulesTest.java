/*
 * Covers two address failures on the party screens. A zip the lookup can't resolve shows its error
 * dialog and leaves the city empty. A sampler order whose state doesn't match its prefilled zip is
 * refused by the back office, which keeps the wizard on the shipping step. Each check waits up to
 * 20 seconds and prints the screen when no dialog appears.
 */
package com.nordenia.partyplanning.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.nordenia.level.Host;
import com.nordenia.partyplanning.PpScreens;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.UiScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the party form does with an address the back office doesn't know. */
@RunWith(RobolectricTestRunner.class)
public class AddressRulesTest {

    @Test
    public void unknownZipShowsTheLookupErrorAndFillsNothing() {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        View v = PartyTest.newPartyForm(host, main).getView();
        PartyTest.type(v, R.id.partyplanning__host_ship_zip, "00000");
        v.findViewById(R.id.partyplanning_host_shipping_lookup_zip).performClick();
        String expected = main.getString(R.string.party_planning_zipcode_lookup_invalid);
        assertTrue("no error shown\n" + Host.screen(main), host.waitFor(() -> expected.equals(PpScreens.dialogMessage(main)), 20000));
        // The city stays empty, so a failed lookup writes nothing into the form.
        assertEquals("", ((EditText) v.findViewById(R.id.partyplanning__host_ship_city)).getText().toString());
    }

    @Test
    public void addressTheBackOfficeRejectsKeepsTheSamplerOrderOnItsShippingStep() {
        Host host = new Host();
        Activity main = PpScreens.toMainScreen(host);
        PartyTest.createParty(host, main, "Address tasting");
        Activity sampler = PartyTest.toSamplerInfo(host, main);
        SamplerOrderInfoFragment info = (SamplerOrderInfoFragment) UiScreens.fragment(host, sampler, SamplerOrderInfoFragment.class);
        // Only the state is changed; the zip comes from the form as it was filled, and the
        // expected message names it.
        PartyTest.type(info.getView(), R.id.partyplanning__sampler_ship_state, "TX");
        PartyTest.next(host, sampler);
        assertTrue("no error shown\n" + Host.screen(sampler), host.waitFor(
                () -> "Zip code 60601 is not in TX".equals(PpScreens.dialogMessage(sampler)), 20000));
        // Still resumed means next did not move on to the payment step.
        assertTrue(UiScreens.fragment(host, sampler, SamplerOrderInfoFragment.class).isResumed());
    }
}
