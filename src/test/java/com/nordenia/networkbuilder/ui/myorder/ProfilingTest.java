/*
 * Opens the profiling questionnaire from My Order's products step and answers it by calling the
 * page's JavaScript bridge directly, as the page script would. The test then polls two places.
 * PartyPlanningMessages' PROFILES map, keyed by member, must hold the two answers. Some
 * LeapCentral subscriber's extensions must gain a profilingDetails value that contains TOLERANT.
 * Each poll allows 30 seconds and reads under the same class lock as the final reads.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.nordenia.level.Flows;
import com.nordenia.level.Host;
import com.nordenia.level.app.impl.FactoryMenuImpl;
import com.nordenia.level.app.ui.fragments.MyOrdersProductsFragment;
import com.nordenia.profiling.core.interfaces.WebAppInterface;
import com.nordenia.profiling.ui.fragment.ProfilingFragment;
import com.nordenia.stencil.lib.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.leap.LeapCentral;
import standin.pp.PartyPlanningMessages;

import static com.nordenia.networkbuilder.NbScreens.waitForProducts;
import static com.nordenia.networkbuilder.NbScreens.waitForStep;
import static com.nordenia.partyplanning.PpScreens.menu;
import static com.nordenia.stencil.lib.ui.UiScreens.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Answering the profiling questions from My Order's products step. */
@RunWith(RobolectricTestRunner.class)
public class ProfilingTest {

    @Test
    public void memberAnswersTheProfilingQuestions() throws Exception {
        Host host = new Host();
        Activity main = Flows.toMainScreen(host, false);
        waitForProducts(host, main, "products.custom1 like 'o::%' AND prices_lists.priceList = 'Promoter'");
        menu(host, main, FactoryMenuImpl.MyOrderMenuItem.class);
        View button = waitForStep(host, main, MyOrdersProductsFragment.class).getView().findViewById(R.id.layout_profiling_button);
        // The button is clicked only once it is shown, which may take up to 10 seconds after the
        // step opens.
        assertTrue(host.waitFor(button::isShown, 10000));
        button.performClick();
        host.pump();

        // the questionnaire page hands the member's answers to the app through its bridge
        WebView page = fragment(host, main, ProfilingFragment.class).getView().findViewById(R.id.webView);
        // Robolectric's WebView shadow keeps each object added with addJavascriptInterface under
        // its name, so the bridge registered as Android can be fetched and called without running
        // any JavaScript.
        WebAppInterface bridge = (WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        // Two answers, Q1 and Q2, so the saved Preferences array is expected to hold 2 entries.
        bridge.processPreferences("email=" + Flows.MEMBER + ",Q1=2,Q2=4");

        // the back office keeps the answers and classifies them; the app keeps the result in the member's profile
        Map<String, JSONObject> profiles = ReflectionHelpers.getStaticField(PartyPlanningMessages.class, "PROFILES");
        assertTrue("answers not saved", host.waitFor(() -> {
            synchronized (PartyPlanningMessages.class) {
                return profiles.containsKey(Flows.MEMBER);
            }
        }, 30000));
        synchronized (PartyPlanningMessages.class) {
            assertEquals(2, profiles.get(Flows.MEMBER).getJSONArray("Preferences").length());
        }
        assertTrue("not in the profile", host.waitFor(() -> profilingDetails().contains("TOLERANT"), 30000));
    }

    /** The member's profile extension "profilingDetails" at LeapCentral. */
    private static String profilingDetails() {
        Map<String, Object> subscribers = ReflectionHelpers.getStaticField(LeapCentral.class, "SUBSCRIBERS");
        synchronized (LeapCentral.class) {
            // Scans every subscriber, not only the member, and returns the first extension whose
            // Key is profilingDetails.
            for (Object subscriber : subscribers.values()) {
                JSONArray extensions = ReflectionHelpers.getField(subscriber, "extensions");
                for (int i = 0; i < extensions.length(); i++) {
                    if ("profilingDetails".equals(extensions.optJSONObject(i).optString("Key"))) {
                        return extensions.optJSONObject(i).optString("Value");
                    }
                }
            }
        }
        // An empty string, not null, so the caller's contains check simply fails until the
        // extension appears.
        return "";
    }
}
