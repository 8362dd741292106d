/*
 * Binds the party-planning service and the form and payment interfaces to concrete classes for
 * Guice injection.
 */
package com.nordenia.partyplanning.core.commons;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.nordenia.partyplanning.core.checkout.CheckOutPaymentInterface;
import com.nordenia.partyplanning.core.impl.CardPaymentInfoImpl;
import com.nordenia.partyplanning.core.impl.PartyInfoImpl;
import com.nordenia.partyplanning.core.impl.SamplerOrderInfoImpl;
import com.nordenia.partyplanning.core.interfaces.PartyInfoInterface;
import com.nordenia.partyplanning.core.interfaces.SamplerOrderInfoInterface;
import com.nordenia.partyplanning.core.interfaces.SamplerOrderPaymentInfoInterface;
import com.nordenia.profiling.core.impl.ProfilingInfoImpl;
import com.nordenia.profiling.core.interfaces.ProfilingInfoInterface;

/**
 * This class provides the necessary bindings for interface PartyPlanningService using the default
 * implementation, and for the party-planning form interfaces; each screen gets its own form.
 */
public class GuiceModule extends AbstractModule {
    @Override
    protected void configure() {
        // The service is bound as a singleton, so every injection point shares one
        // PartyPlanningServiceImpl. The other bindings are unscoped, so Guice builds a fresh
        // instance for each injection.
        bind(PartyPlanningService.class).to(PartyPlanningServiceImpl.class).in(Scopes.SINGLETON);
        bind(PartyInfoInterface.class).to(PartyInfoImpl.class);
        bind(SamplerOrderInfoInterface.class).to(SamplerOrderInfoImpl.class);
        // CardPaymentInfoImpl backs both payment interfaces. Because the binding is unscoped,
        // injecting one interface and then the other yields two separate objects, not one shared
        // instance.
        bind(SamplerOrderPaymentInfoInterface.class).to(CardPaymentInfoImpl.class);
        bind(CheckOutPaymentInterface.class).to(CardPaymentInfoImpl.class);
        bind(ProfilingInfoInterface.class).to(ProfilingInfoImpl.class);
    }
}
