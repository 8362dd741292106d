/*
 * Binds CatalogsService to CatalogsServiceImpl as a singleton, giving every injection point the
 * same instance.
 */
package com.nordenia.stencil.lib.core.catalogs;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(CatalogsService.class).to(CatalogsServiceImpl.class).in(Scopes.SINGLETON);
    }
}
