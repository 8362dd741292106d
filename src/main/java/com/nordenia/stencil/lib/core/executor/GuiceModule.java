/*
 * Binds Executor to ExecutorImpl as a singleton, so every caller shares one worker queue.
 */
package com.nordenia.stencil.lib.core.executor;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Executor.class).to(ExecutorImpl.class).in(Scopes.SINGLETON);
    }
}
