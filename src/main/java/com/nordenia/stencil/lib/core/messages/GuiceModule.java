/*
 * Guice configuration that binds MessagesService to MessagesServiceImpl in singleton scope, so one
 * shared instance serves every injection point.
 */
package com.nordenia.stencil.lib.core.messages;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(MessagesService.class).to(MessagesServiceImpl.class).in(Scopes.SINGLETON);
    }
}
