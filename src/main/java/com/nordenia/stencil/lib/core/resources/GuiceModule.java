/*
 * Guice configuration binding ResourcesService to ResourcesServiceImpl in singleton scope, so
 * every injection point shares one instance.
 */
package com.nordenia.stencil.lib.core.resources;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ResourcesService.class).to(ResourcesServiceImpl.class).in(Scopes.SINGLETON);
    }
}
