package com.nordenia.stencil.lib.core.executor;

/**
 * Runs commands one after another, in the order they were added, off the calling thread.
 */
public interface Executor {

    void add(Command command);
}
