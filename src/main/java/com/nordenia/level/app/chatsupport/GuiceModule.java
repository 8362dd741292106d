package com.nordenia.level.app.chatsupport;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // One shared ChatServiceImpl serves every ChatService injection, so it registers with the
        // director once.
        bind(ChatService.class).to(ChatServiceImpl.class).in(Scopes.SINGLETON);
    }

}
