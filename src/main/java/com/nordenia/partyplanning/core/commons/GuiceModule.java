package com.nordenia.partyplanning.core.commons;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

/**
 * This class provides the necessary bindings for interface PartyPlanningService using the default implementation.
 */
public class GuiceModule extends AbstractModule {
    @Override
    protected void configure() {
        // Every injection shares one PartyPlanningServiceImpl instance.
        bind(PartyPlanningService.class).to(PartyPlanningServiceImpl.class).in(Scopes.SINGLETON);
    }
}
