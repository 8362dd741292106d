package com.nordenia.stencil.lib.core.director;

/**
 * Base of every service module the director prepares, notifies of logins and hands poison pills
 * to. Lower priorities run first.
 */
public abstract class Module {

    private final int priority;

    public Module(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Registers the module's library managers and listeners; runs before the library starts.
     */
    public abstract void prepare();

    public abstract void notifyLogin(String subscriberId);

    public abstract void executePoissonPill(String subscriberId);
}
