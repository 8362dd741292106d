package com.nordenia.level.app;

import com.twilio.twiliochat.BasicChatClient;
import com.twilio.twiliochat.TwilioApplication;

import io.realm.Realm;

/**
 * Application of the Level flavour: it starts the chat's Realm and owns the one chat client that
 * every screen and the chat service share.
 */
public class LevelApplication extends TwilioApplication {

    private static LevelApplication instance;
    private BasicChatClient basicClient;

    /**
     * Returns null until onCreate has run.
     */
    public static LevelApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
        basicClient = new BasicChatClient(this);
    }

    public BasicChatClient getBasicClient() {
        return basicClient;
    }
}
