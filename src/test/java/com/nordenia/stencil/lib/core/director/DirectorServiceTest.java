/*
 * Registers three modules on the DirectorService instance that RoboGuice provides before the app
 * starts, then lets the start reach the login screen. Each module's prepare must have run in
 * ascending priority order, with modules of equal priority kept in the order they were added.
 * Adding a module after the start must throw.
 */
package com.nordenia.stencil.lib.core.director;

import android.app.Activity;

import com.nordenia.level.Host;
import com.nordenia.level.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The app's director: modules join before the start and are prepared by priority. */
@RunWith(RobolectricTestRunner.class)
public class DirectorServiceTest {

    /**
     * Records the order of prepare calls; the anonymous modules built by module() append to this
     * list.
     */
    private final List<String> prepared = new ArrayList<>();

    private Module module(final String name, int priority) {
        return new Module(priority) {
            @Override
            public void prepare() {
                prepared.add(name);
            }

            @Override
            public void notifyLogin(String subscriberId) {
            }

            @Override
            public void executePoissonPill(String subscriberId) {
            }
        };
    }

    @Test
    public void modulesArePreparedByPriorityAndNoneJoinsAfterTheStart() {
        Host host = new Host();
        DirectorService director = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(DirectorService.class);
        director.addModule(module("low", 1000));
        // A lower number is prepared first, so -1000 runs before 1000.
        director.addModule(module("high", -1000));
        // This module has the same priority as low and must come after it, so equal priorities
        // keep insertion order.
        director.addModule(module("low, added later", 1000));

        Activity reached = StartApp.start(host, false);

        assertEquals("LoginActivity", reached.getClass().getSimpleName());
        assertEquals(Arrays.asList("high", "low", "low, added later"), prepared);
        try {
            // Any RuntimeException passes; neither its type nor its message is checked.
            director.addModule(module("late", 0));
            fail("a module was added after the start");
        } catch (RuntimeException expected) {
        }
    }
}
