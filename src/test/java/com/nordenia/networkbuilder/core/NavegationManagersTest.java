/*
 * Tests the wizards' navigation managers on their own, without driving any screen. A manager hands
 * out its step fragments in order, starting from next(null), gives a title for each of its steps,
 * and returns null after its last step or for a step that is not its own. walk collects the
 * classes of every step by following a manager's next through the Step callback until it returns
 * null. The enrol test checks that a step carries its own manager in its arguments, and that a
 * copy read back from a parcel keeps the same steps and titles. The last test shows that all three
 * manager types read and write one wizard JSON value.
 */
package com.nordenia.networkbuilder.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;

import com.nordenia.level.app.ui.fragments.AutoShipsFragment;
import com.nordenia.level.app.ui.fragments.AutoshipPaymentFragment;
import com.nordenia.level.app.ui.fragments.MyOrderPaymentFragment;
import com.nordenia.level.app.ui.fragments.MyOrderSummaryFragment;
import com.nordenia.level.app.ui.fragments.MyOrdersInfoFragment;
import com.nordenia.level.app.ui.fragments.MyOrdersProductsFragment;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.ui.autoship.AutoShipFragment;
import com.nordenia.networkbuilder.ui.autoship.InfoFragment;
import com.nordenia.networkbuilder.ui.autoship.SummaryFragment;
import com.nordenia.networkbuilder.ui.enroll.PaymentFragment;
import com.nordenia.networkbuilder.ui.enroll.PersonalInformationFragment;
import com.nordenia.stencil.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The wizards' step order, their titles and the wizard data they share. */
@RunWith(RobolectricTestRunner.class)
public class NavegationManagersTest {

    /**
     * The Robolectric application, passed to every manager these tests build, including those
     * built from the resource arrays of step classes and titles.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts with next(null) for the first step, then feeds each fragment back in. The list holds
     * the step classes in order and leaves out the null that ends the walk.
     */
    private static List<Class<?>> walk(Step step) throws Exception {
        List<Class<?>> steps = new ArrayList<>();
        for (Fragment f = step.next(null); f != null; f = step.next(f)) {
            steps.add(f.getClass());
        }
        return steps;
    }

    /**
     * Lets walk accept the next method of each manager class as a method reference; the throws
     * clause lets references whose next throws checked exceptions fit.
     */
    private interface Step {
        Fragment next(Fragment current) throws Exception;
    }

    @Test
    public void myOrderGoesProductsInfoSummaryPaymentThenEnds() throws Exception {
        final MyOrderNavegationManager manager = new MyOrderNavegationManager(context);
        List<Class<?>> steps = walk(manager::next);
        // Four steps in this order; next after the payment step gives null, which ends the walk.
        assertEquals(Arrays.<Class<?>>asList(MyOrdersProductsFragment.class, MyOrdersInfoFragment.class,
                MyOrderSummaryFragment.class, MyOrderPaymentFragment.class), steps);
        assertEquals("Summary", manager.getFragmentTitle(new MyOrderSummaryFragment()));
        // a step of another wizard has no next step and no title here
        assertNull(manager.next(new SummaryFragment()));
        assertNull(manager.getFragmentTitle(new SummaryFragment()));
    }

    @Test
    public void autoshipGoesListProductsInfoSummaryPaymentThenEnds() throws Exception {
        AutoshipNavegationManager manager = new AutoshipNavegationManager(context);
        assertEquals(Arrays.<Class<?>>asList(AutoShipsFragment.class, AutoShipFragment.class, InfoFragment.class,
                SummaryFragment.class, AutoshipPaymentFragment.class), walk(manager::next));
        // Titles are matched by step class: a new InfoFragment gets the shipping title even though
        // the wizard never created it.
        assertEquals("Shipping Information", manager.getFragmentTitle(new InfoFragment()));
        assertNull(manager.next(new MyOrdersInfoFragment()));
    }

    @Test
    public void enrolStepCarriesItsManagerWithTheSameStepsAndTitles() {
        // A generic manager built from the enrol arrays, one holding step classes and one holding
        // their titles.
        NavegationManager manager = new NavegationManager(context, R.array.enroll_fragments, R.array.enroll_fragments_titles);
        // This overload, given null, an index and a bundle, returns the personal-information step
        // for these arrays.
        Fragment personal = manager.next(null, 2, new Bundle());
        assertEquals(PersonalInformationFragment.class, personal.getClass());
        NavegationManager carried = personal.getArguments().getParcelable(NavegationManager.ARG_KEY);
        // assertSame shows the step's arguments hold this exact manager instance under ARG_KEY,
        // not an equal copy.
        assertSame(manager, carried);

        // as the system hands it back after a restart: written to a parcel and read again
        Parcel parcel = Parcel.obtain();
        // The manager is written, the parcel is rewound to position 0 so the read starts at the
        // beginning, and it is read back with NavegationManager's class loader. The result is a
        // separate instance built only from the parcelled state.
        parcel.writeParcelable(manager, 0);
        parcel.setDataPosition(0);
        NavegationManager restored = parcel.readParcelable(NavegationManager.class.getClassLoader());
        // The parcel goes back to the pool only after the read, since a recycled parcel must not
        // be used again.
        parcel.recycle();
        assertEquals("Personal Information", restored.getFragmentTitle(personal));
        // Two nexts from the personal step reach PaymentFragment, so exactly one step lies between
        // them. A payment step then has no successor.
        assertEquals(PaymentFragment.class, restored.next(restored.next(personal, new Bundle()), new Bundle()).getClass());
        assertNull(restored.next(new PaymentFragment(), new Bundle()));
    }

    @Test
    public void wizardDataIsOneSharedValueThatStartsEmpty() {
        MyOrderNavegationManager myOrder = new MyOrderNavegationManager(context);
        AutoshipNavegationManager autoship = new AutoshipNavegationManager(context);
        EnrollNavegationManager cashCarry = new EnrollNavegationManager(context);
        // No manager has set data yet, so the shared value reads as an empty JSON object.
        assertEquals("{}", autoship.getJsonData());
        myOrder.setJsonData("{\"order\":{\"CartID\":7}}");
        // A value set through the MyOrder manager is read unchanged through the autoship and
        // cash-carry managers. The data therefore lives in one place shared by all three types,
        // not in each instance.
        assertEquals("{\"order\":{\"CartID\":7}}", autoship.getJsonData());
        assertEquals("{\"order\":{\"CartID\":7}}", cashCarry.getJsonData());
    }
}
