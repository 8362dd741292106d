package com.nordenia.stencil.lib.core.executor;

/**
 * A unit of work run by the Executor.
 */
public interface Command {

    void execute();
}
