/*
 * Wires the director layer into Guice. DirectorService and TTAHelper go to their package
 * implementations, and Guice builds the lite-content, virtual-tables, clickthrough and messaging
 * managers itself. The library and feeding managers come from the library's factories through
 * provider methods. Every binding is a singleton, so each type is created at most once per
 * injector.
 */
package com.nordenia.stencil.lib.core.director;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.clickthrough.api.ClickthroughModuleManager;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.litecontent.api.LiteContentMModuleManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.virtualtables.VirtualTablesModuleManager;

/**
 * The director, the tta helper and the leap library managers, one instance each.
 */
public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(DirectorService.class).to(DirectorServiceImpl.class).in(Scopes.SINGLETON);
        bind(TTAHelper.class).to(TTAHelperImpl.class).in(Scopes.SINGLETON);
        // Binding a concrete class with no target makes Guice construct it directly; the scope
        // keeps one shared instance for every injection.
        bind(LiteContentMModuleManager.class).in(Scopes.SINGLETON);
        bind(VirtualTablesModuleManager.class).in(Scopes.SINGLETON);
        bind(ClickthroughModuleManager.class).in(Scopes.SINGLETON);
        bind(MessagingModuleManager.class).in(Scopes.SINGLETON);
    }

    /**
     * The library's own singleton, so code that reaches it through the factory sees the same one.
     */
    @Provides
    @Singleton
    MobileLibraryManager provideMobileLibraryManager() {
        return MobileLibraryFactory.getInstance();
    }

    @Provides
    @Singleton
    FeedingModuleManager provideFeedingModuleManager() {
        return FeedingModuleFactory.getInstance();
    }
}
