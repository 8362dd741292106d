/*
 * Binds DynamicCatalogService to DynamicCatalogServiceImpl as a singleton, so one instance serves
 * all injections.
 */
package com.nordenia.stencil.lib.core.dynamiccatalogs;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(DynamicCatalogService.class).to(DynamicCatalogServiceImpl.class).in(Scopes.SINGLETON);
    }
}
