/*
 * Queues commands on one worker thread, so they run one at a time in the order add was called and
 * never on the caller's thread.
 */
package com.nordenia.stencil.lib.core.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExecutorImpl implements Executor {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutorImpl.class);

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void add(final Command command) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    command.execute();
                } catch (RuntimeException e) {
                    LOG.error("command failed", e);
                }
            }
        });
    }
}
