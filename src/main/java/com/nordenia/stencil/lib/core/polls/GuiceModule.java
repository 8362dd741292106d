/*
 * Guice configuration that binds PollsService to PollsServiceImpl in singleton scope, giving all
 * injection points one shared instance.
 */
package com.nordenia.stencil.lib.core.polls;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(PollsService.class).to(PollsServiceImpl.class).in(Scopes.SINGLETON);
    }
}
