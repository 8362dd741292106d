/*
 * Binds PresentationService to PresentationServiceImpl as a singleton, so every injection point
 * shares one instance.
 */
package com.nordenia.stencil.lib.core.presentations;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {

    	bind(PresentationService.class).to(PresentationServiceImpl.class).in(Scopes.SINGLETON);

    }

}
