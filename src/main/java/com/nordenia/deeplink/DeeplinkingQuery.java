package com.nordenia.deeplink;

/**
 * Columns read from the deeplinking_actions table.
 */
public interface DeeplinkingQuery {
    String[] PROJECTION = {
            "_id",
            "action",
            "login",
            "parameters",
            "delay",
            "module",
            "executed"
    };
}
