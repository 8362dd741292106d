/*
 * Binds CommonsService to CommonsServiceImpl as a singleton; every injection shares that one
 * instance.
 */
package com.nordenia.stencil.lib.core.commons;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(CommonsService.class).to(CommonsServiceImpl.class).in(Scopes.SINGLETON);
    }
}
