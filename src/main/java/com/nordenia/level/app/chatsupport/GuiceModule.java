package com.nordenia.level.app.chatsupport;

import com.google.inject.AbstractModule;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // One shared ChatServiceImpl serves every ChatService injection, so it registers with the
        // director once; it is made with the injector, before the director starts.
        bind(ChatService.class).to(ChatServiceImpl.class).asEagerSingleton();
    }

}
